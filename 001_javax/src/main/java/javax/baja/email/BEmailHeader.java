package javax.baja.email;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One header of an email, its name and value.
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "headerName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "value",
    type = "String",
    defaultValue = ""
  )
})
public class BEmailHeader
  extends BStruct
{
  public BEmailHeader()
  {
  }

  public BEmailHeader(String headerName, String value)
  {
    setString(BEmailHeader.headerName, headerName, null);
    setString(BEmailHeader.value, value, null);
  }

//////////////////////////////////////////////////////////////
// Property "headerName"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code headerName} property.
   * @see #getHeaderName
   */
  public static final Property headerName = newProperty(0, "", null);

  /**
   * Get the {@code headerName} property.
   * @see #headerName
   */
  public String getHeaderName() { return getString(headerName); }

//////////////////////////////////////////////////////////////
// Property "value"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code value} property.
   * @see #getValue
   */
  public static final Property value = newProperty(0, "", null);

  /**
   * Get the {@code value} property.
   * @see #value
   */
  public String getValue() { return getString(value); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailHeader.class);
}
