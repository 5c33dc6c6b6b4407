// Stand-in for the OPC UA stack: decides on a certificate from the checks it passed.
package com.prosysopc.ua.stack.cert;

import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.transport.security.Cert;

import java.util.EnumSet;

public interface DefaultCertificateValidatorListener
{
  ValidationResult onValidate(Cert certificate, ApplicationDescription applicationDescription, EnumSet<CertificateCheck> passedChecks);
}
