// Stand-in for the host framework: the physical dimension of a unit.
package javax.baja.units;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDimension
  extends BSimple
{
  public static final BDimension NULL = new BDimension();

  private BDimension() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDimension.class);
}
