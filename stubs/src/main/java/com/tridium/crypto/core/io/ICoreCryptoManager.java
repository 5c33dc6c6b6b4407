// Stand-in for the host framework's crypto core: the crypto manager's view for its callers.
package com.tridium.crypto.core.io;

public interface ICoreCryptoManager
{
  CoreKeyStore getKeyStore() throws Exception;
}
