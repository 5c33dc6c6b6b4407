package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The attachments of an email, each a dynamic child part, in the order added.
 */
@NiagaraType
public class BEmailPartList
  extends BComponent
{
  public BEmailPart[] getParts() { return getChildren(BEmailPart.class); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailPartList.class);
}
