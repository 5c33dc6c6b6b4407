// Stand-in for the host framework: what the registry knows of a type.
package javax.baja.registry;

import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public final class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public boolean is(Type t) { return type.is(t); }

  public BTypeSpec getTypeSpec() { return type.getTypeSpec(); }

  @Override
  public String toString() { return type.toString(); }

  private final Type type;
}
