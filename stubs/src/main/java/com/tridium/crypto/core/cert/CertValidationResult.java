// Stand-in for the crypto core: the outcome of TridiumCertValidator.
package com.tridium.crypto.core.cert;

public final class CertValidationResult
{
  CertValidationResult(boolean approved) { this.approved = approved; }

  public boolean isApproved() { return approved; }

  private final boolean approved;
}
