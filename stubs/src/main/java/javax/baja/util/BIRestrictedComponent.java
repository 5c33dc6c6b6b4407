// Stand-in for the host framework: a component that checks the parent it is placed under.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIRestrictedComponent
  extends BInterface
{
  /**
   * Throws to refuse the parent; by default any parent is taken.
   */
  default void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
  }
}
