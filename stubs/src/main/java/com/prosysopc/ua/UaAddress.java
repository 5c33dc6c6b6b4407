// Stand-in for the OPC UA stack: a server address such as opc.tcp://host:4840.
package com.prosysopc.ua;

import java.net.URI;

public class UaAddress
{
  public UaAddress(String address)
  {
    URI uri = URI.create(address);
    host = uri.getHost();
    port = uri.getPort() < 0 ? 4840 : uri.getPort();
  }

  public String getHost() { return host; }

  public int getPort() { return port; }

  private final String host;
  private final int port;
}
