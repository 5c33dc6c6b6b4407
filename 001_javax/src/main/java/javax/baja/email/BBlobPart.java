package javax.baja.email;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBlob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A binary part of an email, such as an attached file.
 */
@NiagaraType
@NiagaraProperty(
  name = "blob",
  type = "BBlob",
  defaultValue = "BBlob.make(new byte[0])"
)
public class BBlobPart
  extends BEmailPart
{
  public BBlobPart()
  {
  }

  public BBlobPart(String fileName, BBlob blob)
  {
    setString(BEmailPart.fileName, fileName, null);
    set(BBlobPart.blob, blob, null);
  }

//////////////////////////////////////////////////////////////
// Property "blob"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code blob} property.
   * @see #getBlob
   */
  public static final Property blob = newProperty(0, BBlob.make(new byte[0]), null);

  /**
   * Get the {@code blob} property.
   * @see #blob
   */
  public BBlob getBlob() { return (BBlob)get(blob); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBlobPart.class);
}
