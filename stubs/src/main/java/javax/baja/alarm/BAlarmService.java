// Stand-in for the host framework: the alarm service, with its database and its alarm classes
// (its BAlarmClass children, by name).
package javax.baja.alarm;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService
  extends BAbstractService
{
  public BAlarmDatabase getAlarmDb() { return db; }

  /**
   * @return the alarm class of that name, or null
   */
  public BAlarmClass lookupAlarmClass(String name)
  {
    return (getProperty(name) != null && get(name) instanceof BAlarmClass) ? (BAlarmClass)get(name) : null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  private final BAlarmDatabase db = new BAlarmDatabase();
}
