// Stand-in for the host framework: a complex with frozen slots only.
package javax.baja.sys;

public abstract class BStruct
  extends BComplex
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStruct.class);
}
