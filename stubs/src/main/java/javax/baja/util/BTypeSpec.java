// Stand-in for the host framework: a module:Name type spec.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Without toString or decoding, encodeToString gives Object's text and decodeFromString throws,
 * unlike the framework's spec text.
 */
public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("");

  public static BTypeSpec make(String spec) { return new BTypeSpec(spec); }

  private BTypeSpec(String spec) { this.spec = spec; }

  public Type getResolvedType() { return Sys.getType(spec); }

  public TypeInfo getTypeInfo() { return getResolvedType().getTypeInfo(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String spec;
}
