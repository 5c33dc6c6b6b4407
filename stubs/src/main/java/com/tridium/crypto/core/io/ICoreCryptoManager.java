// Stand-in for the crypto core: the station's stores of certificates and keys.
package com.tridium.crypto.core.io;

public interface ICoreCryptoManager
{
  ICoreExemptionStore getExemptionStore();

  CoreKeyStore getKeyStore() throws Exception;
}
