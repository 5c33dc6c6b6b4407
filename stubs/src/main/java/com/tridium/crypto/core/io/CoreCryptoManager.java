// Stand-in for the crypto core: the station's crypto manager, over the trust store of CA
// certificates (PEM file named by the setting niagara.truststore, default truststore.pem, read
// anew on each use), the key store of certificates and private keys by alias (setting
// niagara.keystore, its password niagara.keystore.password) and the exemption store (properties
// file named by niagara.exemptions, default exemptions.properties: host\:port=<approved> <base64 DER>).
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
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class CoreCryptoManager
  implements ICoreCryptoManager, ICryptoManager
{
  public static CoreCryptoManager get() { return INSTANCE; }

  private CoreCryptoManager()
  {
    try
    {
      exemptionStore = new ExemptionStore(new File(System.getProperty("niagara.exemptions", "exemptions.properties")), FACTORY);
    }
    catch (IOException | GeneralSecurityException e)
    {
      throw new IllegalStateException("Cannot read the exemption store", e);
    }
  }

  public KeyStore getTrustStore()
  {
    try
    {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);
      File trusted = new File(System.getProperty("niagara.truststore", "truststore.pem"));
      if (trusted.exists())
      {
        try (InputStream in = new FileInputStream(trusted))
        {
          for (Certificate c : FACTORY.generateCertificates(in))
          {
            trustStore.setCertificateEntry("ca" + trustStore.size(), c);
          }
        }
      }
      return trustStore;
    }
    catch (IOException | GeneralSecurityException e)
    {
      throw new IllegalStateException("Cannot read the trust store", e);
    }
  }

  @Override
  public CoreKeyStore getKeyStore() throws Exception
  {
    return new CoreKeyStore(new File(System.getProperty("niagara.keystore", "keystore.p12")),
                            System.getProperty("niagara.keystore.password", "").toCharArray());
  }

  /**
   * Client TLS sockets that trust the trust store and speak no protocol below the minimum.
   */
  @Override
  public SocketFactory getClientSocketFactory(ClientTlsParameters parameters) throws Exception
  {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(getTrustStore());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return new MinimumProtocolSocketFactory(context.getSocketFactory(), CryptoSupport.TYPE_LISTS.get(parameters.getMinimumProtocol()));
  }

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

  /**
   * Enables on each socket only the protocols from the minimum up.
   */
  private static final class MinimumProtocolSocketFactory
    extends SSLSocketFactory
  {
    MinimumProtocolSocketFactory(SSLSocketFactory delegate, List<String> protocols)
    {
      this.delegate = delegate;
      this.protocols = protocols;
    }

    private Socket limit(Socket socket)
    {
      SSLSocket ssl = (SSLSocket)socket;
      ssl.setEnabledProtocols(Arrays.stream(ssl.getSupportedProtocols()).filter(protocols::contains).toArray(String[]::new));
      return ssl;
    }

    @Override
    public Socket createSocket() throws IOException { return limit(delegate.createSocket()); }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
      return limit(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException { return limit(delegate.createSocket(host, port)); }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException
    {
      return limit(delegate.createSocket(host, port, local, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException { return limit(delegate.createSocket(host, port)); }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException
    {
      return limit(delegate.createSocket(host, port, local, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

    private final SSLSocketFactory delegate;
    private final List<String> protocols;
  }

  private static final CertificateFactory FACTORY = factory();

  private static CertificateFactory factory()
  {
    try
    {
      return CertificateFactory.getInstance("X.509");
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static final CoreCryptoManager INSTANCE = new CoreCryptoManager();
  private final ICoreExemptionStore exemptionStore;
}
