// Stand-in for the host framework: the alarm database, records kept in memory by uuid.
package javax.baja.alarm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmDatabase
  extends BObject
{
  public AlarmDbConnection getDbConnection(Context cx)
  {
    return new AlarmDbConnection()
    {
      @Override
      public BAlarmRecord getRecord(BUuid uuid) { return records.get(uuid); }

      @Override
      public void append(BAlarmRecord record) { records.put(record.getUuid(), record); }

      @Override
      public void close() {}
    };
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);

  /**
   * Held only in memory here, unlike the framework's alarm database, which persists records.
   */
  private final Map<BUuid, BAlarmRecord> records = new ConcurrentHashMap<>();
}
