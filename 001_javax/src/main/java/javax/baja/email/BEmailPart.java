package javax.baja.email;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A part of an email, its body or an attachment, with a mime type and a file name.
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "fileName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "mimeType",
    type = "String",
    defaultValue = "application/octet-stream"
  )
})
public abstract class BEmailPart
  extends BStruct
{
//////////////////////////////////////////////////////////////
// Property "fileName"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fileName} property.
   * @see #getFileName
   */
  public static final Property fileName = newProperty(0, "", null);

  /**
   * Get the {@code fileName} property.
   * @see #fileName
   */
  public String getFileName() { return getString(fileName); }

//////////////////////////////////////////////////////////////
// Property "mimeType"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code mimeType} property.
   * @see #getMimeType
   */
  public static final Property mimeType = newProperty(0, "application/octet-stream", null);

  /**
   * Get the {@code mimeType} property.
   * @see #mimeType
   */
  public String getMimeType() { return getString(mimeType); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailPart.class);
}
