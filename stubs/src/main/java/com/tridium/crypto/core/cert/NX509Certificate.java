// Stand-in for the crypto core: an X.509 certificate held by the certificate stores.
package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

public final class NX509Certificate
{
  public static NX509Certificate make(X509Certificate certificate) { return new NX509Certificate(certificate); }

  private NX509Certificate(X509Certificate certificate) { this.certificate = certificate; }

  public X509Certificate getX509Certificate() { return certificate; }

  private final X509Certificate certificate;
}
