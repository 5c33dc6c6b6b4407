/*
 * Frozen enum naming the protocol an outgoing account sends with; its single constant, smtp, has
 * ordinal 0, and the private constructor keeps the set fixed.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The protocol an outgoing account sends with.
 */
@NiagaraType
public final class BTransport
  extends BFrozenEnum
{
  public static final BTransport smtp = new BTransport(0);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransport.class);

  private BTransport(int ordinal)
  {
    super(ordinal);
  }
}
