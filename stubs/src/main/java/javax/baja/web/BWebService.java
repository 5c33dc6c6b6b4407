// Stand-in for the host framework: the station's web service, with its password-over-https rule.
package javax.baja.web;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebService
  extends BAbstractService
{
  public static final Property requireHttpsForPasswords = newProperty(0, true, null);
  public boolean getRequireHttpsForPasswords() { return getBoolean(requireHttpsForPasswords); }
  public void setRequireHttpsForPasswords(boolean v) { setBoolean(requireHttpsForPasswords, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);
}
