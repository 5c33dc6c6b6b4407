// Stand-in for the host framework: a slot that holds a value.
package javax.baja.sys;

public final class Property
  extends Slot
{
  Property(Class<?> declaringClass, String name, int flags, BValue defaultValue, BFacets facets)
  {
    super(declaringClass, name, flags, facets);
    this.defaultValue = defaultValue;
  }

  public BValue getDefaultValue() { return defaultValue; }

  private final BValue defaultValue;
}
