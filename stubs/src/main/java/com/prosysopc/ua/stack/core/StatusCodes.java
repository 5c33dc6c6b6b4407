// Stand-in for the OPC UA stack: status code numbers as the OPC UA specification gives them.
package com.prosysopc.ua.stack.core;

public final class StatusCodes
{
  public static final int Good = 0x00000000;
  public static final int Bad = 0x80000000;
  public static final int Bad_SecurityChecksFailed = 0x80130000;
  public static final int Bad_CertificateTimeInvalid = 0x80140000;

  private StatusCodes() {}
}
