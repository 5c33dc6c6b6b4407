// Stand-in for the host framework: an int value.
package javax.baja.sys;

/**
 * Without toString or decoding, encodeToString gives Object's text and decodeFromString throws,
 * unlike the framework's decimal form.
 */
public final class BInteger
  extends BSimple
{
  public static BInteger make(int i) { return new BInteger(i); }

  private BInteger(int i) { this.i = i; }

  public int getInt() { return i; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  public static final BInteger MAX = make(Integer.MAX_VALUE);

  private final int i;
}
