// Stand-in for the crypto core: the station's stores of certificates.
package com.tridium.crypto.core.io;

public interface ICoreCryptoManager
{
  ICoreExemptionStore getExemptionStore();
}
