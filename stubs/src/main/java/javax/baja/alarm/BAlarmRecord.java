// Stand-in for the host framework: one alarm in the alarm database.
package javax.baja.alarm;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmRecord
  extends BStruct
{
  public static final Property uuid = newProperty(0, BUuid.make(), null);
  public BUuid getUuid() { return (BUuid)get(uuid); }

  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }

  public static final Property ackTime = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }

  public static final Property user = newProperty(0, "", null);
  public String getUser() { return getString(user); }

  public BAlarmRecord() {}

  public BAlarmRecord(BUuid id, String alarmClassName)
  {
    set(uuid, id);
    setString(alarmClass, alarmClassName, null);
  }

  public boolean isAcknowledged() { return !getAckTime().isNull(); }

  /**
   * Acknowledges the alarm as the named user, now.
   */
  public void ackAlarm(String userName)
  {
    set(ackTime, BAbsTime.now());
    setString(user, userName, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
}
