// Stand-in for the host framework: the TLS settings of a client connection (its minimum protocol).
package javax.baja.nre.security;

public final class ClientTlsParameters
{
  public ClientTlsParameters(String minimumProtocol) { this.minimumProtocol = minimumProtocol; }

  public String getMinimumProtocol() { return minimumProtocol; }

  private final String minimumProtocol;
}
