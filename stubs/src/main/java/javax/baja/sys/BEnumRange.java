// Stand-in for the host framework: the constants of a frozen enum class, by ordinal and by tag.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BEnumRange
  extends BSimple
{
  /**
   * Builds ranges only from one frozen enum class's public static constants, cached per class; the
   * host framework can also make ranges from given ordinals and tags.
   */
  static BEnumRange of(Class<?> cls)
  {
    return RANGES.computeIfAbsent(cls, BEnumRange::new);
  }

  private BEnumRange(Class<?> cls)
  {
    for (Field f : cls.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (Modifier.isPublic(m) && Modifier.isStatic(m) && f.getType() == cls)
      {
        BFrozenEnum e = (BFrozenEnum)Slot.valueOf(f);
        if (!tags.containsValue(e)) tags.put(f.getName(), e);
      }
    }
  }

  String tagOf(BFrozenEnum e)
  {
    for (Map.Entry<String, BFrozenEnum> entry : tags.entrySet())
    {
      if (entry.getValue() == e) return entry.getKey();
    }
    return String.valueOf(e.getOrdinal());
  }

  /**
   * @param nullIfUnknown with true an unknown ordinal gives null, else it throws
   */
  public BEnum get(int ordinal, boolean nullIfUnknown)
  {
    for (BFrozenEnum e : tags.values())
    {
      if (e.getOrdinal() == ordinal) return e;
    }
    if (nullIfUnknown) return null;
    throw new IllegalArgumentException("Unknown ordinal " + ordinal);
  }

  public BEnum get(String tag)
  {
    BEnum e = tags.get(tag);
    if (e == null) throw new IllegalArgumentException("Unknown tag " + tag);
    return e;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private static final Map<Class<?>, BEnumRange> RANGES = new ConcurrentHashMap<>();
  private final Map<String, BFrozenEnum> tags = new LinkedHashMap<>();
}
