// Stand-in for the OPC UA stack: an application instance certificate.
package com.prosysopc.ua.stack.transport.security;

import java.security.cert.X509Certificate;

public class Cert
{
  public Cert(X509Certificate certificate) { this.certificate = certificate; }

  public X509Certificate getCertificate() { return certificate; }

  private final X509Certificate certificate;
}
