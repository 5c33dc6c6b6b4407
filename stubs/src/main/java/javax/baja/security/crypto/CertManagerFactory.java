// Stand-in for the host framework: gives the station's crypto manager.
package javax.baja.security.crypto;

import com.tridium.crypto.core.io.CoreCryptoManager;

public final class CertManagerFactory
{
  public static ICryptoManager getInstance() { return CoreCryptoManager.get(); }

  private CertManagerFactory() {}
}
