// Stand-in for the host framework: a string value.
package javax.baja.sys;

public final class BString
  extends BSimple
{
  public static BString make(String s) { return new BString(s); }

  private BString(String s) { this.s = s; }

  public String getString() { return s; }

  @Override
  public String toString() { return s; }

  @Override
  public BSimple decodeFromString(String s) { return make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String s;
}
