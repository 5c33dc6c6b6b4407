// Stand-in for the host framework: checks a proposed property value; throwing refuses the set.
package javax.baja.sys;

import java.util.Collections;

public interface IPropertyValidator
{
  void validateSet(Validatable validatable, Context cx);

  default void validateSet(BComplex container, Property property, BValue newValue, Context cx)
  {
    validateSet(new Validatable(container, Collections.singletonMap(property.getName(), newValue)), cx);
  }
}
