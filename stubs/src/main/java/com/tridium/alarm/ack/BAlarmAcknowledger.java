// Stand-in for the host framework: the base of components that acknowledge alarms from outside
// messages. Posted invocations run on the acknowledger's own thread; the day's message count and
// the last failure are kept in its properties.
package com.tridium.alarm.ack;

import java.io.IOException;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public abstract class BAlarmAcknowledger
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property totalMessagesReceivedToday = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getTotalMessagesReceivedToday() { return getInt(totalMessagesReceivedToday); }

  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  public BAbsTime getLastFailure() { return (BAbsTime)get(lastFailure); }

  public static final Property lastFailureCause = newProperty(Flags.READONLY, "", null);
  public String getLastFailureCause() { return getString(lastFailureCause); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmAcknowledger.class);

  public BStatus getStatus() { return getEnabled() ? BStatus.ok : BStatus.make(BStatus.DISABLED); }

  /**
   * Runs the invocation on the acknowledger's thread.
   */
  public IFuture post(Invocation invocation)
  {
    worker.execute(invocation);
    return null;
  }

  /**
   * Counts a message; the first one of a new day starts the count again.
   */
  protected void incTotalMessagesReceivedToday()
  {
    LocalDate today = LocalDate.now();
    setInt(totalMessagesReceivedToday, (today.equals(countDay) ? getTotalMessagesReceivedToday() : 0) + 1, null);
    countDay = today;
  }

  protected void doFail(String cause)
  {
    set(lastFailure, BAbsTime.now());
    setString(lastFailureCause, cause, null);
  }

  /**
   * Acknowledges the alarm record in the station's alarm database as the named user.
   */
  protected void ackAlarm(BUuid uuid, String user)
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      BAlarmRecord record = conn.getRecord(uuid);
      if (record == null) doFail("No alarm record " + uuid);
      else record.ackAlarm(user);
    }
    catch (IOException e)
    {
      doFail(e.toString());
    }
  }

  private LocalDate countDay;

  protected static final Logger log = Logger.getLogger("alarm.ack");

  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "AlarmAcknowledger");
    t.setDaemon(true);
    return t;
  });
}
