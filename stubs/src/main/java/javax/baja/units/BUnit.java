// Stand-in for the host framework: a unit of measure.
package javax.baja.units;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit
  extends BSimple
{
  public static BUnit make(String name, String symbol, BDimension dimension) { return new BUnit(); }

  private BUnit() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);
}
