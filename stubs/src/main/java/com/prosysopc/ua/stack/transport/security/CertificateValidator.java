// Stand-in for the OPC UA stack: validates the certificate a peer presents.
package com.prosysopc.ua.stack.transport.security;

import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.core.ApplicationDescription;

public interface CertificateValidator
{
  StatusCode validateCertificate(Cert cert);

  StatusCode validateCertificate(ApplicationDescription applicationDescription, Cert cert);
}
