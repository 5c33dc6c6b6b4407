// Stand-in for the host framework: what the registry knows of a type.
package javax.baja.registry;

import javax.baja.sys.Type;

public final class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public boolean is(Type t) { return type.is(t); }

  private final Type type;
}
