// Stand-in for the host framework: the base of framework interface types.
package javax.baja.sys;

public interface BInterface
  extends BIObject
{
}
