// Stand-in for the host framework: a connection to the alarm database.
package javax.baja.alarm;

import java.io.IOException;

import javax.baja.util.BUuid;

public interface AlarmDbConnection
  extends AutoCloseable
{
  /**
   * @return the record with the uuid, or null
   */
  BAlarmRecord getRecord(BUuid uuid) throws IOException;

  void append(BAlarmRecord record) throws IOException;

  @Override
  void close();
}
