// Stand-in for the host framework: a status as a set of bits.
package javax.baja.status;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus
  extends BSimple
{
  /**
   * Only three bits here; the host framework's BStatus adds alarm, stale, overridden and null.
   */
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;

  public static final BStatus ok = new BStatus(0);

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  public static BStatus make(BStatus status, int bit, boolean set)
  {
    return make(set ? status.bits | bit : status.bits & ~bit);
  }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }

  public boolean isFault() { return (bits & FAULT) != 0; }

  public boolean isDown() { return (bits & DOWN) != 0; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;
}
