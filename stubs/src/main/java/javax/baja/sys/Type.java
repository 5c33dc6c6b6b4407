// Stand-in for the host framework: the type of a framework class. Its spec reads module:Name, the
// module being the package's segment after javax.baja. or com.tridium., the name the class name
// without its leading B.
package javax.baja.sys;

import java.lang.reflect.Constructor;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

public final class Type
{
  Type(Class<?> cls)
  {
    this.cls = cls;
    String pkg = cls.getPackageName();
    String rest = pkg.startsWith("javax.baja.") ? pkg.substring(11) : pkg.startsWith("com.tridium.") ? pkg.substring(12) : pkg;
    this.module = rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest;
    String simple = cls.getSimpleName();
    this.name = simple.startsWith("B") && simple.length() > 1 ? simple.substring(1) : simple;
  }

  public String getModuleName() { return module; }

  public String getTypeName() { return name; }

  /**
   * Follows Java subtyping, interfaces included.
   */
  public boolean is(Type t) { return t.cls.isAssignableFrom(cls); }

  public TypeInfo getTypeInfo() { return new TypeInfo(this); }

  public BTypeSpec getTypeSpec() { return BTypeSpec.make(toString()); }

  public BObject getInstance()
  {
    try
    {
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  @Override
  public String toString() { return module + ":" + name; }

  private final Class<?> cls;
  private final String module;
  private final String name;
}
