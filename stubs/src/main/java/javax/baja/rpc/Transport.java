// Stand-in for the host framework: a transport an RPC is offered on.
package javax.baja.rpc;

public @interface Transport
{
  TransportType type();
}
