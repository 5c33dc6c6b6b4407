package javax.baja.email;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A text part of an email; its mime type defaults to text/plain.
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "mimeType",
    type = "String",
    defaultValue = "text/plain",
    override = true
  ),
  @NiagaraProperty(
    name = "text",
    type = "String",
    defaultValue = ""
  )
})
public class BTextPart
  extends BEmailPart
{
  public BTextPart()
  {
  }

  public BTextPart(String text)
  {
    setString(BTextPart.text, text, null);
  }

  public BTextPart(String fileName, String text)
  {
    setString(BEmailPart.fileName, fileName, null);
    setString(BTextPart.text, text, null);
  }

  public BTextPart(String fileName, String text, String mimeType)
  {
    this(fileName, text);
    setString(BTextPart.mimeType, mimeType, null);
  }

  /**
   * The text itself.
   */
  @Override
  public String toString() { return getText(); }

//////////////////////////////////////////////////////////////
// Property "mimeType"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code mimeType} property.
   */
  public static final Property mimeType = newProperty(0, "text/plain", null);

//////////////////////////////////////////////////////////////
// Property "text"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code text} property.
   * @see #getText
   */
  public static final Property text = newProperty(0, "", null);

  /**
   * Get the {@code text} property.
   * @see #text
   */
  public String getText() { return getString(text); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextPart.class);
}
