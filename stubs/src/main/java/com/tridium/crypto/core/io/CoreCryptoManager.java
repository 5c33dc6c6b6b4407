// Stand-in for the crypto core: the trust store of CA certificates (PEM file named by the setting
// niagara.truststore, default truststore.pem) and the exemption store (properties file named by
// niagara.exemptions, default exemptions.properties: host\:port=<approved> <base64 DER>).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class CoreCryptoManager
  implements ICoreCryptoManager
{
  public static CoreCryptoManager get() { return INSTANCE; }

  private CoreCryptoManager()
  {
    try
    {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);
      File trusted = new File(System.getProperty("niagara.truststore", "truststore.pem"));
      if (trusted.exists())
      {
        try (InputStream in = new FileInputStream(trusted))
        {
          for (Certificate c : factory.generateCertificates(in))
          {
            trustStore.setCertificateEntry("ca" + trustStore.size(), c);
          }
        }
      }
      exemptionStore = new ExemptionStore(new File(System.getProperty("niagara.exemptions", "exemptions.properties")), factory);
    }
    catch (IOException | GeneralSecurityException e)
    {
      throw new IllegalStateException("Cannot read the certificate stores", e);
    }
  }

  public KeyStore getTrustStore() { return trustStore; }

  @Override
  public ICoreExemptionStore getExemptionStore() { return exemptionStore; }

  private static final class ExemptionStore
    implements ICoreExemptionStore
  {
    ExemptionStore(File file, CertificateFactory factory) throws IOException, GeneralSecurityException
    {
      this.file = file;
      if (!file.exists()) return;
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
        p.load(in);
      }
      for (String hostKey : p.stringPropertyNames())
      {
        String[] value = p.getProperty(hostKey).split(" ");
        X509Certificate cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(value[1])));
        setExemption(NHostExemption.make(NX509Certificate.make(cert), hostKey, Boolean.parseBoolean(value[0])));
      }
    }

    @Override
    public NHostExemption getExemption(String hostKey) { return exemptions.get(hostKey); }

    @Override
    public Collection<NHostExemption> getExemptions() { return exemptions.values(); }

    @Override
    public void setExemption(NHostExemption exemption) { exemptions.put(exemption.getHostKey(), exemption); }

    @Override
    public synchronized void save() throws IOException, CertificateEncodingException
    {
      Properties p = new Properties();
      for (NHostExemption e : exemptions.values())
      {
        byte[] der = e.getCertificate().getX509Certificate().getEncoded();
        p.setProperty(e.getHostKey(), e.isApproved() + " " + Base64.getEncoder().encodeToString(der));
      }
      try (OutputStream out = new FileOutputStream(file))
      {
        p.store(out, "host exemptions");
      }
    }

    private final File file;
    private final Map<String, NHostExemption> exemptions = new ConcurrentHashMap<>();
  }

  private static final CoreCryptoManager INSTANCE = new CoreCryptoManager();
  private final KeyStore trustStore;
  private final ICoreExemptionStore exemptionStore;
}
