/*
 * Defines two frozen enum values, pop3 with ordinal 0 and imap with ordinal 1; the examples pick
 * one by its tag through pop3's range.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The mail store protocol an incoming account reads from.
 */
@NiagaraType
public final class BStore
  extends BFrozenEnum
{
  public static final BStore pop3 = new BStore(0);
  public static final BStore imap = new BStore(1);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStore.class);

  private BStore(int ordinal)
  {
    super(ordinal);
  }
}
