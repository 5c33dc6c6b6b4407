// Stand-in for the host framework's crypto core: the station's crypto manager, over the key store
// (setting niagara.keystore) and the trust store (setting niagara.truststore, its password
// niagara.truststore.password) that client TLS connections trust.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CoreCryptoManager
  implements ICoreCryptoManager, ICryptoManager
{
  public static CoreCryptoManager get() { return INSTANCE; }

  @Override
  public CoreKeyStore getKeyStore() throws Exception
  {
    return new CoreKeyStore(new File(System.getProperty("niagara.keystore", "keystore.p12")),
                            System.getProperty("niagara.keystore.password", "").toCharArray());
  }

  @Override
  public SocketFactory getClientSocketFactory(ClientTlsParameters parameters) throws Exception
  {
    KeyStore trustStore = KeyStore.getInstance(new File(System.getProperty("niagara.truststore", "truststore.p12")),
                                               System.getProperty("niagara.truststore.password", "").toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return new MinimumProtocolSocketFactory(context.getSocketFactory(), CryptoSupport.TYPE_LISTS.get(parameters.getMinimumProtocol()));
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

  private static final CoreCryptoManager INSTANCE = new CoreCryptoManager();
}
