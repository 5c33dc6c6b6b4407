// Stand-in for the host framework: names a type by its spec and holds config values for it, as
// dynamic properties, that make() hands to a new instance of the type.
package javax.baja.util;

import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTypeConfig
  extends BComponent
{
  /**
   * An object whose configuration a type config can take and give back.
   */
  public interface IConfigurable
  {
    String[] listConfig();

    BValue getConfig(String name);

    void setConfig(String name, BValue value);
  }

  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);

  /**
   * Builds an instance of the type that typeSpec names, with the config values held here that it
   * lists (values left from an earlier type are not its own).
   */
  public BObject make()
  {
    BObject instance = getTypeSpec().getResolvedType().getInstance();
    if (instance instanceof IConfigurable)
    {
      IConfigurable configurable = (IConfigurable)instance;
      List<String> names = Arrays.asList(configurable.listConfig());
      SlotCursor<Property> c = getProperties();
      while (c.next())
      {
        // values kept from an earlier type that this type does not list are left out
        if (c.slot().isDynamic() && names.contains(c.slot().getName())) configurable.setConfig(c.slot().getName(), c.get().newCopy());
      }
    }
    return instance;
  }

  /**
   * Takes the config values of an instance.
   */
  public void syncFrom(IConfigurable configurable)
  {
    for (String name : configurable.listConfig())
    {
      BValue value = configurable.getConfig(name).newCopy();
      if (getProperty(name) == null) add(name, value);
      else set(name, value);
    }
  }
}
