// Stand-in for the host framework: a station user, named by its slot in the user service. Its
// permissions map lists, per component name (such as an alarm class), the permission letters
// held: r/w operator read/write, R/W admin read/write, e.g. "Alarms=rwRW".
package javax.baja.user;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  public static final Property email = newProperty(0, "", null);
  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property permissions = newProperty(0, "", null);
  public void setPermissions(String v) { setString(permissions, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  public String getUsername() { return getName(); }

  public BPermissions getPermissionsFor(BComponent target)
  {
    for (String entry : getString(permissions).split(","))
    {
      String[] kv = entry.trim().split("=", 2);
      if (kv.length == 2 && target != null && kv[0].equals(target.getName())) return BPermissions.make(kv[1]);
    }
    return BPermissions.none;
  }
}
