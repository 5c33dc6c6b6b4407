// Stand-in for the OPC UA stack: the checks a certificate can pass.
package com.prosysopc.ua.stack.cert;

public enum CertificateCheck
{
  Trusted, Signature, Validity, SelfSigned
}
