// Stand-in for the host framework: the station's crypto manager.
package javax.baja.security.crypto;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.SocketFactory;

public interface ICryptoManager
{
  /**
   * A factory of client TLS sockets that trust the station's trust store and speak no protocol
   * below the parameters' minimum.
   */
  SocketFactory getClientSocketFactory(ClientTlsParameters parameters) throws Exception;
}
