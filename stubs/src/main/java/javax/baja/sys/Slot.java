// Stand-in for the host framework: a named member of a complex. A frozen slot takes its name from
// the static field that holds it; a dynamic slot is named when it is added.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Slot
{
  Slot(Class<?> declaringClass, String name, int flags, BFacets facets)
  {
    this.declaringClass = declaringClass;
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getName()
  {
    if (name == null)
    {
      for (Field f : declaringClass.getDeclaredFields())
      {
        if (Modifier.isStatic(f.getModifiers()) && Slot.class.isAssignableFrom(f.getType()) && valueOf(f) == this)
        {
          name = f.getName();
        }
      }
    }
    return name;
  }

  static Object valueOf(Field f)
  {
    try
    {
      f.setAccessible(true);
      return f.get(null);
    }
    catch (IllegalAccessException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public int getFlags() { return flags; }

  public BFacets getFacets() { return facets; }

  public boolean isDynamic() { return declaringClass == null; }

  private final Class<?> declaringClass;
  private String name;
  private final int flags;
  private final BFacets facets;
}
