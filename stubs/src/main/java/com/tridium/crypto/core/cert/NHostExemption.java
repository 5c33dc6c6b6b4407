// Stand-in for the crypto core: a host (host:port) allowed to present a certificate once approved.
package com.tridium.crypto.core.cert;

public final class NHostExemption
{
  public static NHostExemption make(NX509Certificate certificate, String hostKey, boolean approved)
  {
    return new NHostExemption(certificate, hostKey, approved);
  }

  private NHostExemption(NX509Certificate certificate, String hostKey, boolean approved)
  {
    this.certificate = certificate;
    this.hostKey = hostKey;
    this.approved = approved;
  }

  public NX509Certificate getCertificate() { return certificate; }

  public String getHostKey() { return hostKey; }

  public boolean isApproved() { return approved; }

  @Override
  public String toString()
  {
    return hostKey + (approved ? " approved " : " not approved ") + certificate.getX509Certificate().getSubjectX500Principal();
  }

  private final NX509Certificate certificate;
  private final String hostKey;
  private final boolean approved;
}
