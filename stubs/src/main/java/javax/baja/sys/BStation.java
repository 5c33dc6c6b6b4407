// Stand-in for the host framework: the station, root of the running component tree, with its
// services folder. Starting it makes it the station that Sys and station ords see.
package javax.baja.sys;

public class BStation
  extends BComponent
{
  public static final Property services = newProperty(0, new BComponent(), null);

  public BComponent getServices() { return (BComponent)get(services); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);

  @Override
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == STARTED) Sys.setStation(this);
    return super.fw(id, a, b, c, d);
  }
}
