// Stand-in for the crypto core: approves a certificate that the host's approved exemption holds.
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreCryptoManager;

import java.security.cert.X509Certificate;

public final class TridiumCertValidator
{
  public static CertValidationResult validateCertificate(ICoreCryptoManager manager, X509Certificate[] chain, String hostname, String hostKey)
  {
    NHostExemption exemption = manager.getExemptionStore().getExemption(hostKey);
    return new CertValidationResult(exemption != null && exemption.isApproved() && exemption.getCertificate().getX509Certificate().equals(chain[0]));
  }

  private TridiumCertValidator() {}
}
