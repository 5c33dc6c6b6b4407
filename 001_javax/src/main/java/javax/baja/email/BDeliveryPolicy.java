/*
 * Defines three frozen enum values, delete, markAsRead and markAsUnread, with ordinals 0, 1 and 2.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What an incoming account does with a message once it has read it.
 */
@NiagaraType
public final class BDeliveryPolicy
  extends BFrozenEnum
{
  public static final BDeliveryPolicy delete = new BDeliveryPolicy(0);
  public static final BDeliveryPolicy markAsRead = new BDeliveryPolicy(1);
  public static final BDeliveryPolicy markAsUnread = new BDeliveryPolicy(2);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeliveryPolicy.class);

  /**
   * Private, so the three constants above are the only instances of this type.
   */
  private BDeliveryPolicy(int ordinal)
  {
    super(ordinal);
  }
}
