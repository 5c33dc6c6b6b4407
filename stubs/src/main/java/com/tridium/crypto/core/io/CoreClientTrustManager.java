// Stand-in for the crypto core: checks a server's certificate chain (PKIX, no revocation) against
// the trust store of CoreCryptoManager; the security info and exemption approver play no part.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.baja.nre.security.ExemptionApprover;

public final class CoreClientTrustManager
{
  public static CoreClientTrustManager make(ISecurityInfoProvider securityInfo, Supplier<ExemptionApprover> approver)
  {
    return new CoreClientTrustManager(CoreCryptoManager.get().getTrustStore());
  }

  private CoreClientTrustManager(KeyStore trustStore) { this.trustStore = trustStore; }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      PKIXParameters parameters = new PKIXParameters(trustStore);
      parameters.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
    }
    catch (GeneralSecurityException e)
    {
      throw new CertificateException("Certificate chain not trusted: " + e.getMessage(), e);
    }
  }

  private final KeyStore trustStore;
}
