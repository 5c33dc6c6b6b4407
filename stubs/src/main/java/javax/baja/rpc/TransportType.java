// Stand-in for the host framework: the kinds of RPC transport.
package javax.baja.rpc;

public enum TransportType
{
  box
}
