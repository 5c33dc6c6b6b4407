// Stand-in for the host framework: an enum whose constants are the public static fields of its
// class; the ordinal comes from the constructor, the tag is the name of the first field holding it.
package javax.baja.sys;

public abstract class BFrozenEnum
  extends BEnum
{
  protected BFrozenEnum(int ordinal)
  {
    this.ordinal = ordinal;
  }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag() { return getRange().tagOf(this); }

  @Override
  public BEnumRange getRange() { return BEnumRange.of(getClass()); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  private final int ordinal;
}
