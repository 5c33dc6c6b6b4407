// Stand-in for the host framework: a relative time (a duration) in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
{
  public static BRelTime makeSeconds(int seconds) { return new BRelTime(seconds * 1000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
