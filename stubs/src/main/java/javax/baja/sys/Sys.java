// Stand-in for the host framework: the type registry, the running station and its services.
package javax.baja.sys;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sys
{
  public static Type loadType(Class<?> cls)
  {
    Type type = TYPES.computeIfAbsent(cls, Type::new);
    SPECS.putIfAbsent(type.toString(), type);
    return type;
  }

  /**
   * Finds the type a spec names: a loaded type, else a B class of the module's packages.
   */
  public static Type getType(String spec)
  {
    Type type = SPECS.get(spec);
    if (type != null) return type;
    int colon = spec.indexOf(':');
    if (colon > 0)
    {
      String module = spec.substring(0, colon);
      String name = "B" + spec.substring(colon + 1);
      for (String pkg : new String[] { "javax.baja." + module, "com.tridium." + module })
      {
        try
        {
          return loadType(Class.forName(pkg + "." + name));
        }
        catch (ClassNotFoundException e)
        {
          // try the next package
        }
      }
    }
    throw new BajaRuntimeException("Type not found: " + spec);
  }

  /**
   * Finds a started service of the given type in the running station.
   */
  public static BComponent getService(Type type)
  {
    BComponent found = station == null ? null : findService(station.getServices(), type);
    if (found == null) throw new ServiceNotFoundException(type.toString());
    return found;
  }

  private static BComponent findService(BComponent folder, Type type)
  {
    for (BComponent c : folder.getChildren(BComponent.class))
    {
      if (c instanceof BAbstractService && c.isRunning() && c.getType().is(type)) return c;
      BComponent inner = findService(c, type);
      if (inner != null) return inner;
    }
    return null;
  }

  public static BStation getStation() { return station; }

  static void setStation(BStation s) { station = s; }

  public static String getHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      return "localhost";
    }
  }

  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static final Map<String, Type> SPECS = new ConcurrentHashMap<>();
  private static volatile BStation station;

  private Sys() {}
}
