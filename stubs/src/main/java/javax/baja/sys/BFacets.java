// Stand-in for the host framework: an immutable map of named values attached to slots and contexts.
package javax.baja.sys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets
  extends BSimple
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String UNITS = "units";
  public static final String SECURITY = "security";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String UX_FIELD_EDITOR = "uxFieldEditor";

  public static final BFacets NULL = new BFacets(Collections.emptyMap());

  public static BFacets make(String key, BObject value)
  {
    return new BFacets(Collections.singletonMap(key, value));
  }

  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }

  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }

  public static BFacets make(BFacets a, BFacets b)
  {
    Map<String, BObject> map = new LinkedHashMap<>(a.map);
    map.putAll(b.map);
    return new BFacets(map);
  }

  private BFacets(Map<String, BObject> map) { this.map = map; }

  public BObject get(String key) { return map.get(key); }

  public boolean getb(String key, boolean def)
  {
    BObject v = map.get(key);
    return (v instanceof BBoolean) ? ((BBoolean)v).getBoolean() : def;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BObject> map;
}
