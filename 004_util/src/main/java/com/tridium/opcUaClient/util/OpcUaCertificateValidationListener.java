package com.tridium.opcUaClient.util;

import com.prosysopc.ua.stack.cert.CertificateCheck;
import com.prosysopc.ua.stack.cert.DefaultCertificateValidatorListener;
import com.prosysopc.ua.stack.cert.ValidationResult;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.transport.security.Cert;

import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpcUaCertificateValidationListener implements DefaultCertificateValidatorListener
{
  /**
   * Called when the certificate is validated upon creating a session to the UA
   * Server. Your application should in some way reference the returned values,
   * otherwise ALL UA SERVERS WILL BE ACCEPTED with any kind of certificates.
   *
   * @param certificate
   *          The certificate returned from the Server.
   * @param applicationDescription
   *          The application description, may be null if the description is
   *          not known yet.
   * @param passedChecks
   *          Information about the validation result.
   * @return The result of the validation.
   */
  @Override
  public ValidationResult onValidate(Cert certificate, ApplicationDescription applicationDescription, EnumSet<CertificateCheck> passedChecks)
  {
    if (!passedChecks.contains(CertificateCheck.Trusted) || !passedChecks.contains(CertificateCheck.Signature) || !passedChecks.contains(CertificateCheck.Validity) || passedChecks.contains(CertificateCheck.SelfSigned))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "");
        logger.log(Level.FINE, "*** The Server Certificate : ");
        logger.log(Level.FINE, "");
        logger.log(Level.FINE, "Subject   : " + certificate.getCertificate().getSubjectX500Principal().toString());
        logger.log(Level.FINE, "Issued by : " + certificate.getCertificate().getIssuerX500Principal().toString());
        logger.log(Level.FINE, "Valid from: " + certificate.getCertificate().getNotBefore().toString());
        logger.log(Level.FINE, "        to: " + certificate.getCertificate().getNotAfter().toString());
        logger.log(Level.FINE, "");
      }
    }

    if (!passedChecks.contains(CertificateCheck.Trusted))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "* The certificate is NOT TRUSTED BY THE USER!");
      }
      return ValidationResult.Reject;
    }

    if (!passedChecks.contains(CertificateCheck.Signature))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "* The certificate is NOT SIGNED BY A TRUSTED SIGNER!");
      }
      return ValidationResult.Reject;
    }

    if (!passedChecks.contains(CertificateCheck.Validity))
    {
      Date today = new Date();
      boolean isYoung = certificate.getCertificate().getNotBefore().compareTo(today) > 0;
      boolean isOld = certificate.getCertificate().getNotAfter().compareTo(today) < 0;
      String oldOrYoung = isOld ? "(ANYMORE)" : isYoung ? "(YET)" : "";
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "* The certificate time interval IS NOT VALID " + oldOrYoung + "!");
      }
      return ValidationResult.Reject;
    }

    if (passedChecks.contains(CertificateCheck.SelfSigned) && logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "* The certificate is SELF-SIGNED.");
    }

    return ValidationResult.AcceptPermanently;
  }

  Logger logger = Logger.getLogger("opcUaClient.certificateValidationListener");
}
