// Stand-in for the host framework: walks the slots of one complex.
package javax.baja.sys;

import java.util.Iterator;

public final class SlotCursor<T extends Slot>
{
  SlotCursor(BComplex owner, Iterator<T> slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  public boolean next()
  {
    if (!slots.hasNext()) return false;
    slot = slots.next();
    return true;
  }

  /**
   * Moves to the next property whose value is an instance of the given class.
   */
  public boolean next(Class<?> cls)
  {
    while (next())
    {
      if (slot instanceof Property && cls.isInstance(get())) return true;
    }
    return false;
  }

  public T slot() { return slot; }

  public BValue get() { return owner.get((Property)slot); }

  private final BComplex owner;
  private final Iterator<T> slots;
  private T slot;
}
