package javax.baja.email;

import java.util.Arrays;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The headers of an email, each a dynamic child header, in the order added.
 */
@NiagaraType
public class BEmailHeaderList
  extends BComponent
{
  public void addHeader(String name, String value)
  {
    add(null, new BEmailHeader(name, value));
  }

  /**
   * The headers with the given name; header names are compared without regard to case.
   */
  public BEmailHeader[] getHeader(String name)
  {
    return Arrays.stream(getHeaders()).filter(h -> h.getHeaderName().equalsIgnoreCase(name)).toArray(BEmailHeader[]::new);
  }

  public BEmailHeader[] getHeaders() { return getChildren(BEmailHeader.class); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailHeaderList.class);
}
