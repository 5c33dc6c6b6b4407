/*
 * Decides whether an OPC UA server's certificate is accepted when the client connects, by
 * collecting the checks it passed into a set and passing that set to the listener, whose verdict
 * is turned into a status code. Validity comes from the certificate's dates. Trusted and Signature
 * come from the trust manager plus hostname verification, or else from an approved exemption for
 * the host:port. SelfSigned, together with Signature, is added when the certificate verifies
 * against its own key. Host, port and key are fixed at construction, while the crypto manager and
 * its exemption store are static and shared by all instances.
 */
package com.tridium.opcUaClient.util;

import com.prosysopc.ua.UaAddress;
import com.prosysopc.ua.stack.builtintypes.StatusCode;
import com.prosysopc.ua.stack.cert.CertificateCheck;
import com.prosysopc.ua.stack.cert.ValidationResult;
import com.prosysopc.ua.stack.core.ApplicationDescription;
import com.prosysopc.ua.stack.core.StatusCodes;
import com.prosysopc.ua.stack.transport.security.Cert;
import com.prosysopc.ua.stack.transport.security.CertificateValidator;
import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.DefaultExemptionApprover;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.cert.TridiumHostnameVerifier;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.ExemptionApprover;

/**
 * OpcUaCertificateValidator provides validation of server certificates.
 */
public class OpcUaCertificateValidator implements CertificateValidator
{
  /**
   * Constructor stores the host and port of the server address
   * used for hostname verification and exemption lookup.
   */
  public OpcUaCertificateValidator(UaAddress serverAddress)
  {
    // The host and port come from the server address, and hostKey joins them: host h with port
    // 4840 gives "h:4840", the key used both to look up and to create exemptions.
    hostname = serverAddress.getHost();
    port     = serverAddress.getPort();
    hostKey = hostname + ":" + port;
  }

  private boolean isCertificateTrusted(X509Certificate[] x509Chain)
  {
    try
    {
      // The security info provider is fetched inside a privileged block, so the lookup runs with
      // this class's own permissions rather than those of its callers.
      ISecurityInfoProvider secInfo = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
        () ->
        {
          SecurityInitializer initializer= SecurityInitializer.getInstance();
          return initializer.getSecurityInfoProvider();
        });
      // use the default trust manager to check the server certificate
      ExemptionApprover exemptionApprover = new DefaultExemptionApprover();
      // The trust manager throws when the chain is not trusted; that exception skips hostname
      // verification and ends in the catch block, so the method returns false.
      CoreClientTrustManager trustManager = CoreClientTrustManager.make(secInfo, () -> exemptionApprover);
      trustManager.checkServerTrusted(x509Chain, "UNKNOWN");

      // verify the hostname
      TridiumHostnameVerifier hostnameVerifier = new TridiumHostnameVerifier(coreCryptoManager.getExemptionStore());
      // This is reached only after the trust check passes; a false result falls through to the
      // SEVERE log and the final false.
      boolean verified = hostnameVerifier.verify(hostname, x509Chain, port);
      if (verified)
      {
        return true;
      }
      logger.log(Level.SEVERE, String.format("hostname validation failed. Expected <%s>, got <%s>", hostname, x509Chain[0].getSubjectX500Principal().getName()));
    }
    catch (Exception e)
    {
      // At FINE level the exception is logged with its stack trace; otherwise only its message is
      // included.
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.SEVERE, "Certificate " + x509Chain[0].getSubjectX500Principal().getName() + " failed trust validation", e);
      }
      else
      {
        logger.log(Level.SEVERE, "Certificate " + x509Chain[0].getSubjectX500Principal().getName() + " failed trust validation: " + e.getMessage());
      }
    }
    return false;
  }

  /**
   * Create exemption if it doesn't already exist in the exemption store
   * @param x509Chain certificate chain
   */
  private void createExemptionIfNotPresent(X509Certificate[] x509Chain)
  {
    ICoreExemptionStore exemptionStore = coreCryptoManager.getExemptionStore();
    try
    {
      // An existing exemption for the key is left as it is, so repeated rejected connections add
      // at most one entry per host:port.
      NHostExemption exemption = exemptionStore.getExemption(hostKey);
      if (exemption == null)
      {
        logger.info("Attempting to create exemption for host: " + hostKey);
        // The exemption is built from the leaf certificate alone, and save persists the store. Any
        // failure is logged and swallowed, so validation carries on.
        exemptionStore.setExemption(NHostExemption.make(NX509Certificate.make(x509Chain[0]), hostKey, false));
        exemptionStore.save();
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.SEVERE, "Unable to get certificate exemption from exemption store for host: " + hostKey, e);
      }
      else
      {
        logger.log(Level.SEVERE, "Unable to get certificate exemption from exemption store for host: " + hostKey);
      }
    }
  }

  /**
   * Helper method to determine if the hostname is exempted
   * @param x509Chain certificate chain
   * @return true if the host is exempted
   */
  private boolean isHostExempted(X509Certificate[] x509Chain)
  {
    boolean approved = false;
    try
    {
      // Any exception thrown here leaves approved false, so a failed lookup counts as not
      // exempted.
      CertValidationResult result = TridiumCertValidator.validateCertificate(coreCryptoManager, x509Chain, hostname, hostKey);
      if (result.isApproved())
      {
        approved = true;
        logger.log(Level.INFO, "Exemption approved for host: " + hostKey);
      }
      else
      {
        logger.log(Level.WARNING, "Exemption not approved for host: " + hostKey);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.WARNING, "Exemption approval failed.", e);
      }
      else
      {
        logger.log(Level.WARNING, "Exemption approval failed: " + e.getMessage());
      }
    }
    return approved;
  }
  
  /**
   * Validates a Certificate against the local Trust List. 
   */
  @Override
  public StatusCode validateCertificate(ApplicationDescription applicationDescription, Cert cert)
  {
    // This stays BAD unless the listener accepts or one of the specific Reject cases below
    // matches.
    StatusCode statusCode = StatusCode.BAD;

    // Collect all info about the checks into an EnumSet.
    EnumSet<CertificateCheck>  certificateCheckEnumSet = EnumSet.noneOf(CertificateCheck.class);

    X509Certificate certificate = cert.getCertificate();
    // Only the leaf certificate is checked, so x509Chain[0] in the helpers is always this
    // certificate.
    X509Certificate[] certChain = new X509Certificate[] {certificate};

    try
    {
      // When this throws, Validity is never added, and the listener will reject the certificate.
      certificate.checkValidity(); // throws CertificateExpiredException, CertificateNotYetValidException
      certificateCheckEnumSet.add(CertificateCheck.Validity);
    }
    catch (CertificateExpiredException | CertificateNotYetValidException  e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.WARNING, "The certificate is not valid for current date: " + hostKey, e);
      }
    }

    // Trust is tried first. The exemption is consulted only when trust fails, and an exemption is
    // created only when both fail. Either success adds both Trusted and Signature.
    if (isCertificateTrusted(certChain))
    {
      certificateCheckEnumSet.add(CertificateCheck.Trusted);
      certificateCheckEnumSet.add(CertificateCheck.Signature);
    }

    else if (isHostExempted(certChain))
    {
      certificateCheckEnumSet.add(CertificateCheck.Trusted);
      certificateCheckEnumSet.add(CertificateCheck.Signature);
    }
    else
    {
      // the host is neither trusted nor exempted - create an exemption for it
      // if none exists yet

      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        createExemptionIfNotPresent(certChain);
        return null;
      });
    }

    try
    {
      // check whether the certificate is self-signed
      certificate.verify(certificate.getPublicKey());
      certificateCheckEnumSet.add(CertificateCheck.Signature);
      certificateCheckEnumSet.add(CertificateCheck.SelfSigned);
    }
    catch (SignatureException e)
    {
      // SignatureException is expected for certificates that are not self-signed, debug only
      logger.log(Level.FINE, "Certificate not self-signed.", e);
    }
    catch (Exception e)
    {
      // a different type of error - certificate is not properly signed.
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.WARNING, "Certificate not signed properly.", e);
      }
      else
      {
        logger.log(Level.WARNING, "Certificate not signed properly: " + e.getMessage());
      }
    }

    // The listener returns Reject unless Trusted, Signature and Validity are all present;
    // otherwise it returns AcceptPermanently, which maps to GOOD.
    OpcUaCertificateValidationListener listener = new OpcUaCertificateValidationListener();
    ValidationResult validationResult = listener.onValidate(cert, applicationDescription, certificateCheckEnumSet);
    switch(validationResult)
    {
      case AcceptPermanently:
      case AcceptOnce:
        statusCode = StatusCode.GOOD;
        break;
      case Reject:
        // A missing Signature takes precedence. An untrusted, non-self-signed, expired certificate
        // yields Bad_SecurityChecksFailed. An untrusted, self-signed certificate with valid dates
        // has both Signature and Validity, so it keeps the plain BAD.
        if (!certificateCheckEnumSet.contains(CertificateCheck.Signature))
        {
          statusCode = StatusCode.valueOf(StatusCodes.Bad_SecurityChecksFailed);
        }
        else if (!certificateCheckEnumSet.contains(CertificateCheck.Validity))
        {
          statusCode = StatusCode.valueOf(StatusCodes.Bad_CertificateTimeInvalid);
        }
        break;
    }

    return statusCode;
  }

  @Override
  public StatusCode validateCertificate(Cert cert)
  {
    // A null certificate returns GOOD without any checks; otherwise validation runs with no
    // application description.
    return cert == null ? StatusCode.GOOD :  // a null cert is accepted
      validateCertificate(null, cert);
  }

  private final String hostname;
  private final int port;
  private final String hostKey;

  /**
   * This manager is shared by every validator instance and supplies the exemption store used for
   * both lookup and creation.
   */
  private static final CoreCryptoManager coreCryptoManager = CoreCryptoManager.get();
  private static final Logger logger = Logger.getLogger("opcUaClient.certificateValidator");

}
