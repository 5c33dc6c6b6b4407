// Stand-in for the host framework: a complex with dynamic slots, actions, topics, links and the
// start/running lifecycle. Starting calls fw(11, ...) first; the base fw(11) marks the component
// running and calls started(); children start after their parent.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BOrd;
import javax.baja.util.IFuture;

public class BComponent
  extends BComplex
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  public static final int STARTED = 11;

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  /**
   * Adds a dynamic property; a null name is made from the value's type name.
   */
  public Property add(String name, BValue value)
  {
    if (name == null)
    {
      String base = value.getType().getTypeName();
      name = base;
      for (int i = 1; getSlot(name) != null; i++) name = base + i;
    }
    else if (getSlot(name) != null)
    {
      throw new IllegalArgumentException("Duplicate slot " + name + " on " + getType());
    }
    return addSlot(name, value, null);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void start()
  {
    if (running) return;
    fw(STARTED, null, null, null, null);
    for (BComponent child : getChildren(BComponent.class)) child.start();
  }

  public void stop()
  {
    if (!running) return;
    for (BComponent child : getChildren(BComponent.class)) child.stop();
    running = false;
    try
    {
      stopped();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == STARTED)
    {
      running = true;
      try
      {
        started();
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    return null;
  }

  public void started() throws Exception {}

  public void stopped() throws Exception {}

  @Override
  public boolean isRunning() { return running; }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Runs the action at once on the calling thread and returns null, unlike Niagara, where post
    // queues the action to run later on another thread and returns before it has run.
    doInvoke(action, arg, cx);
    return null;
  }

  /**
   * Runs doName(arg, cx), doName(arg), doName(cx) or doName(), the first that the class has.
   */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    String name = action.getName();
    String methodName = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    Method best = null;
    int bestScore = 0;
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(methodName)) continue;
      Class<?>[] p = m.getParameterTypes();
      int score = p.length == 2 ? 4 : p.length == 0 ? 1 : p[0] == Context.class ? 2 : 3;
      if (score > bestScore)
      {
        best = m;
        bestScore = score;
      }
    }
    if (best == null) throw new IllegalStateException("No method " + methodName + " on " + getType());
    try
    {
      Object[] args = bestScore == 4 ? new Object[] { arg, cx } : bestScore == 3 ? new Object[] { arg }
        : bestScore == 2 ? new Object[] { cx } : new Object[0];
      Object result = best.invoke(this, args);
      return (result instanceof BValue) ? (BValue)result : null;
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new BajaRuntimeException(e.getCause());
    }
    catch (IllegalAccessException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Links a topic of this component to an action of another: each fired value invokes it.
   */
  public void link(Topic topic, BComponent target, Action action)
  {
    links.add(new Object[] { topic.getName(), target, action });
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    for (Object[] link : links)
    {
      if (link[0].equals(topic.getName())) ((BComponent)link[1]).invoke((Action)link[2], event, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Naming
////////////////////////////////////////////////////////////////

  public String getSlotPath()
  {
    // Builds a plain String, with "/" for the root, unlike Niagara, whose getSlotPath returns a
    // SlotPath object.
    StringBuilder path = new StringBuilder();
    for (BComplex c = this; c.getParent() != null; c = c.getParent()) path.insert(0, "/" + c.getName());
    return path.length() == 0 ? "/" : path.toString();
  }

  public BOrd getNavOrd()
  {
    return BOrd.make("station:|slot:" + getSlotPath());
  }

  private volatile boolean running;
  private final List<Object[]> links = new CopyOnWriteArrayList<>();
}
