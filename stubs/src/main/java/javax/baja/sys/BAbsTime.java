// Stand-in for the host framework: an absolute time in milliseconds; 0 is the null time.
package javax.baja.sys;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class BAbsTime
  extends BSimple
{
  public static final BAbsTime DEFAULT = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public boolean isNull() { return millis == 0; }

  public BAbsTime nextDay() { return make(zoned().plusDays(1).toInstant().toEpochMilli()); }

  public BAbsTime timeOfDay(int hour, int minute, int second, int millisecond)
  {
    LocalDate day = zoned().toLocalDate();
    LocalTime time = LocalTime.of(hour, minute, second, millisecond * 1_000_000);
    return make(ZonedDateTime.of(day, time, ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  private ZonedDateTime zoned() { return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()); }

  @Override
  public String toString() { return isNull() ? "null" : zoned().toString(); }

  /**
   * Writes the bare millisecond count, unlike the framework, which writes ISO 8601 text with an
   * offset; decodeFromString below reads only this millisecond form.
   */
  @Override
  public String encodeToString() { return String.valueOf(millis); }

  @Override
  public BSimple decodeFromString(String s) { return make(Long.parseLong(s)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
}
