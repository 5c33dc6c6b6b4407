// Stand-in for the host framework's crypto core: the JSSE protocol names each minimum protocol
// choice allows, from that minimum up.
package com.tridium.crypto.core.io;

import java.util.List;
import java.util.Map;

public final class CryptoSupport
{
  public static final Map<String, List<String>> TYPE_LISTS = Map.of(
    "sslv3", List.of("SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"),
    "tlsv1", List.of("TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"),
    "tlsv1_1", List.of("TLSv1.1", "TLSv1.2", "TLSv1.3"),
    "tlsv1_2", List.of("TLSv1.2", "TLSv1.3"),
    "tlsv1_3", List.of("TLSv1.3"));

  private CryptoSupport() {}
}
