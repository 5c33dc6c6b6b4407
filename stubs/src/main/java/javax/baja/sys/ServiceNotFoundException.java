// Stand-in for the host framework: no started service of the asked type.
package javax.baja.sys;

public class ServiceNotFoundException
  extends BajaRuntimeException
{
  public ServiceNotFoundException(String type) { super(type); }
}
