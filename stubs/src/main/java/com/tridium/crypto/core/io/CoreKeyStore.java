// Stand-in for the crypto core: the station's certificates and private keys by
// alias, read from the key store file that the setting niagara.keystore names (its password:
// niagara.keystore.password).
package com.tridium.crypto.core.io;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public final class CoreKeyStore
{
  CoreKeyStore(File file, char[] password) throws Exception
  {
    store = KeyStore.getInstance(file, password);
    this.password = password;
  }

  /**
   * @throws IllegalArgumentException for an alias the store does not hold
   */
  public X509Certificate getCertificate(String alias) throws Exception
  {
    X509Certificate certificate = (X509Certificate)store.getCertificate(alias);
    if (certificate == null) throw new IllegalArgumentException("No certificate under the alias " + alias);
    return certificate;
  }

  /**
   * @param password the key's password, or null for a key under the store's password
   */
  public Key getKey(String alias, char[] password) throws Exception
  {
    Key key = store.getKey(alias, password != null ? password : this.password);
    if (key == null) throw new IllegalArgumentException("No key under the alias " + alias);
    return key;
  }

  private final KeyStore store;
  private final char[] password;
}
