package com.tridium.opcUaClient.util;

import com.prosysopc.ua.UaAddress;
import com.prosysopc.ua.stack.transport.security.Cert;
import com.prosysopc.ua.stack.transport.security.CertificateValidator;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The OPC UA client's part, for trying the validator: validates the server certificate files given
 * for a server address as the client does when it connects, and prints the exemption store.
 * {@code approve host:port} approves that host's exemption, as the user does.
 */
public final class ValidateServerCertificates
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: ValidateServerCertificates opc.tcp://host:port cert-file...\n"
        + "       ValidateServerCertificates approve host:port");
      System.exit(2);
    }
    ICoreExemptionStore exemptions = CoreCryptoManager.get().getExemptionStore();
    if (args[0].equals("approve"))
    {
      NHostExemption exemption = exemptions.getExemption(args[1]);
      if (exemption == null)
      {
        System.err.println("No exemption for " + args[1]);
        System.exit(1);
      }
      exemptions.setExemption(NHostExemption.make(exemption.getCertificate(), args[1], true));
      exemptions.save();
    }
    else
    {
      CertificateValidator validator = new OpcUaCertificateValidator(new UaAddress(args[0]));
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      for (int i = 1; i < args.length; i++)
      {
        try (InputStream in = new FileInputStream(args[i]))
        {
          Cert cert = new Cert((X509Certificate)factory.generateCertificate(in));
          System.out.println(args[i] + ": " + validator.validateCertificate(cert));
        }
      }
    }
    System.out.println("Exemption store:");
    for (NHostExemption e : exemptions.getExemptions())
    {
      System.out.println("  " + e);
    }
  }
}
