// Stand-in for the host framework: the root of every framework object type.
package javax.baja.sys;

public interface BIObject
{
  Type getType();
}
