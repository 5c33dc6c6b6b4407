// Stand-in for the crypto core: host exemptions (host:port -> a certificate the user may approve).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;

public interface ICoreExemptionStore
{
  NHostExemption getExemption(String hostKey);

  Collection<NHostExemption> getExemptions();

  void setExemption(NHostExemption exemption);

  void save() throws IOException, CertificateEncodingException;
}
