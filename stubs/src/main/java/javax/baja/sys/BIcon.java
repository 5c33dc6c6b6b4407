// Stand-in for the host framework: an icon named by image files.
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static BIcon std(String image) { return new BIcon(image); }

  public static BIcon make(BIcon base, BIcon badge) { return new BIcon(base.images + "," + badge.images); }

  private BIcon(String images) { this.images = images; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String images;
}
