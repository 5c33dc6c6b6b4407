// Stand-in for the host framework: schedules an action of a component at an absolute time.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Clock
{
  public static Ticket schedule(BComponent component, BAbsTime time, Action action, BValue arg)
  {
    long delay = Math.max(0, time.getMillis() - System.currentTimeMillis());
    return new Ticket(TIMER.schedule(() -> component.invoke(action, arg, null), delay, TimeUnit.MILLISECONDS), time);
  }

  public static final class Ticket
  {
    private Ticket(ScheduledFuture<?> future, BAbsTime time)
    {
      this.future = future;
      this.time = time;
    }

    public void cancel() { future.cancel(false); }

    public BAbsTime getTime() { return time; }

    private final ScheduledFuture<?> future;
    private final BAbsTime time;
  }

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });

  private Clock() {}
}
