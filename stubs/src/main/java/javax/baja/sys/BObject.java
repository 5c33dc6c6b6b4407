// Stand-in for the host framework: the base class of framework objects.
package javax.baja.sys;

public abstract class BObject
  implements BIObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObject.class);

  public BComplex asComplex()
  {
    return (this instanceof BComplex) ? (BComplex)this : null;
  }

  public BIcon getIcon()
  {
    return BIcon.std("object.png");
  }
}
