// Stand-in for the host framework: a thread-safe FIFO queue.
package javax.baja.util;

import java.util.ArrayDeque;

public class Queue
{
  public synchronized void enqueue(Object o) { items.addLast(o); }

  public synchronized Object dequeue() { return items.pollFirst(); }

  public synchronized boolean isEmpty() { return items.isEmpty(); }

  public synchronized int size() { return items.size(); }

  public synchronized void clear() { items.clear(); }

  private final ArrayDeque<Object> items = new ArrayDeque<>();
}
