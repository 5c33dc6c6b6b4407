// Stand-in for the crypto core: matches a host name to the certificate's DNS and IP subject
// alternative names, else to its subject's CN (exact, ignoring case; no wildcards).
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class TridiumHostnameVerifier
{
  /** Exemptions are not consulted here: the name check alone decides. */
  public TridiumHostnameVerifier(ICoreExemptionStore exemptionStore) {}

  public boolean verify(String hostname, X509Certificate[] chain, int port) throws CertificateParsingException, InvalidNameException
  {
    List<String> names = new ArrayList<>();
    Collection<List<?>> altNames = chain[0].getSubjectAlternativeNames();
    if (altNames != null)
    {
      for (List<?> altName : altNames)
      {
        if (altName.get(0).equals(DNS) || altName.get(0).equals(IP)) names.add((String)altName.get(1));
      }
    }
    if (names.isEmpty())
    {
      for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns())
      {
        if (rdn.getType().equalsIgnoreCase("CN")) names.add(rdn.getValue().toString());
      }
    }
    return names.stream().anyMatch(hostname::equalsIgnoreCase);
  }

  private static final Integer DNS = 2;
  private static final Integer IP = 7;
}
