// Stand-in for the host framework: a value made of slots. Frozen slots come from the static slot
// fields of the class and its superclasses; a subclass field under a superclass slot's name
// overrides that slot. Complex defaults are copied per instance.
package javax.baja.sys;

import java.lang.StackWalker.StackFrame;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BComplex
  extends BValue
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplex.class);

////////////////////////////////////////////////////////////////
// Slot declarations
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue def, BFacets facets)
  {
    return new Property(caller(), null, flags, def, facets);
  }

  protected static Property newProperty(int flags, String def, BFacets facets)
  {
    return new Property(caller(), null, flags, BString.make(def), facets);
  }

  protected static Property newProperty(int flags, int def, BFacets facets)
  {
    return new Property(caller(), null, flags, BInteger.make(def), facets);
  }

  protected static Property newProperty(int flags, boolean def, BFacets facets)
  {
    return new Property(caller(), null, flags, BBoolean.make(def), facets);
  }

  /**
   * The parameter default is dropped here, so the Action holds only its declaring class, flags and
   * facets; the framework's Action keeps that default and gives it back as its parameter default.
   */
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets)
  {
    return new Action(caller(), flags, facets);
  }

  protected static Action newAction(int flags, BFacets facets)
  {
    return new Action(caller(), flags, facets);
  }

  protected static Topic newTopic(int flags, BFacets facets)
  {
    return new Topic(caller(), flags, facets);
  }

  private static Class<?> caller()
  {
    return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(s -> s.map(StackFrame::getDeclaringClass).filter(c -> c != BComplex.class).findFirst().get());
  }

  private static Map<String, Slot> frozenSlots(Class<?> cls)
  {
    Map<String, Slot> slots = FROZEN.get(cls);
    if (slots != null) return slots;
    Class<?> sup = cls.getSuperclass();
    slots = (cls == BComplex.class) ? new LinkedHashMap<>() : new LinkedHashMap<>(frozenSlots(sup));
    boolean complete = cls == BComplex.class || FROZEN.containsKey(sup);
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      Slot slot = (Slot)Slot.valueOf(f);
      if (slot == null) complete = false;
      else slots.put(f.getName(), slot);
    }
    if (complete) FROZEN.put(cls, slots);
    return slots;
  }

////////////////////////////////////////////////////////////////
// Slots and values
////////////////////////////////////////////////////////////////

  private Map<String, Slot> slots()
  {
    if (slots == null)
    {
      slots = Collections.synchronizedMap(new LinkedHashMap<>(frozenSlots(getClass())));
      for (Slot s : slots.values())
      {
        if (s instanceof Property && ((Property)s).getDefaultValue() != null)
        {
          place((Property)s, ((Property)s).getDefaultValue().newCopy());
        }
      }
    }
    return slots;
  }

  private void place(Property prop, BValue value)
  {
    if (value == null)
    {
      values.remove(prop.getName());
      return;
    }
    values.put(prop.getName(), value);
    if (value instanceof BComplex)
    {
      ((BComplex)value).parent = this;
      ((BComplex)value).propertyInParent = prop;
    }
  }

  public Slot getSlot(String name) { return slots().get(name); }

  public Property getProperty(String name)
  {
    Slot slot = getSlot(name);
    return (slot instanceof Property) ? (Property)slot : null;
  }

  public SlotCursor<Property> getProperties()
  {
    List<Property> props = new ArrayList<>();
    Map<String, Slot> all = slots();
    synchronized (all)
    {
      for (Slot s : all.values())
      {
        if (s instanceof Property) props.add((Property)s);
      }
    }
    return new SlotCursor<>(this, props.iterator());
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    SlotCursor<Property> c = getProperties();
    while (c.next(cls)) list.add((T)c.get());
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  public BValue get(Property prop) { return get(prop.getName()); }

  public BValue get(String name)
  {
    slots();
    return values.get(name);
  }

  public String getString(Property prop) { return ((BString)get(prop)).getString(); }

  public int getInt(Property prop) { return ((BInteger)get(prop)).getInt(); }

  public boolean getBoolean(Property prop) { return ((BBoolean)get(prop)).getBoolean(); }

  public void set(String name, BValue value) { set(name, value, null); }

  public void set(String name, BValue value, Context cx)
  {
    Property prop = getProperty(name);
    if (prop == null) throw new IllegalArgumentException("No property " + name + " on " + getType());
    set(prop, value, cx);
  }

  public void set(Property prop, BValue value) { set(prop, value, null); }

  /**
   * A running complex asks its property validator first; a refusal leaves the value as it was.
   */
  public void set(Property prop, BValue value, Context cx)
  {
    Property slot = getProperty(prop.getName());
    if (slot == null) throw new IllegalArgumentException("No property " + prop.getName() + " on " + getType());
    if (isRunning())
    {
      IPropertyValidator validator = getPropertyValidator(slot, cx);
      if (validator != null) validator.validateSet(this, slot, value, cx);
    }
    BValue old = values.get(slot.getName());
    adopt(slot, value, cx, () -> place(slot, old));
    if (old instanceof BComplex && old != value)
    {
      ((BComplex)old).parent = null;
      if (old instanceof BComponent) ((BComponent)old).stop();
    }
    changed(slot, cx);
  }

  /**
   * Places a value in its slot, checks a restricted component against its new parent (undoing
   * the placement on refusal) and starts a component placed under a running one.
   */
  void adopt(Property slot, BValue value, Context cx, Runnable undo)
  {
    place(slot, value);
    if (value instanceof javax.baja.util.BIRestrictedComponent && this instanceof BComponent)
    {
      try
      {
        ((javax.baja.util.BIRestrictedComponent)value).checkParentForRestrictedComponent((BComponent)this, cx);
      }
      catch (RuntimeException e)
      {
        ((BComplex)value).parent = null;
        undo.run();
        throw e;
      }
    }
    if (value instanceof BComponent && isRunning()) ((BComponent)value).start();
  }

  Property addSlot(String name, BValue value, Context cx)
  {
    Property prop = new Property(null, name, 0, null, null);
    slots().put(name, prop);
    adopt(prop, value, cx, () -> { slots.remove(name); values.remove(name); });
    return prop;
  }

  public void setString(Property prop, String v, Context cx) { set(prop, BString.make(v), cx); }

  public void setInt(Property prop, int v, Context cx) { set(prop, BInteger.make(v), cx); }

  public void setBoolean(Property prop, boolean v, Context cx) { set(prop, BBoolean.make(v), cx); }

  public int getFlags(Slot slot)
  {
    Integer f = flags.get(slot.getName());
    return f != null ? f : getSlot(slot.getName()).getFlags();
  }

  public void setFlags(Slot slot, int f) { setFlags(slot, f, null); }

  public void setFlags(Slot slot, int f, Context cx) { flags.put(slot.getName(), f); }

  public BFacets getSlotFacets(Slot slot) { return getSlot(slot.getName()).getFacets(); }

  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx) { return null; }

  public IPropertyValidator getPropertyValidator(Property property, Context cx) { return null; }

  public void changed(Property property, Context cx) {}

  public boolean isRunning() { return false; }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }

  public Property getPropertyInParent() { return propertyInParent; }

  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public String getDisplayName(Context cx) { return getName(); }

  @Override
  public BValue newCopy()
  {
    BComplex copy = (BComplex)getType().getInstance();
    SlotCursor<Property> c = getProperties();
    while (c.next())
    {
      Property s = c.slot();
      BValue v = values.get(s.getName());
      if (s.isDynamic()) copy.slots().put(s.getName(), new Property(null, s.getName(), 0, null, null));
      copy.place((Property)copy.getSlot(s.getName()), v == null ? null : v.newCopy());
    }
    copy.flags.putAll(flags);
    return copy;
  }

  private static final Map<Class<?>, Map<String, Slot>> FROZEN = new ConcurrentHashMap<>();

  private Map<String, Slot> slots;
  private final Map<String, BValue> values = new ConcurrentHashMap<>();
  private final Map<String, Integer> flags = new ConcurrentHashMap<>();
  private BComplex parent;
  private Property propertyInParent;
}
