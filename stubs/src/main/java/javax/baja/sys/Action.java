// Stand-in for the host framework: a slot that runs the component's doName method when invoked.
package javax.baja.sys;

public final class Action
  extends Slot
{
  Action(Class<?> declaringClass, int flags, BFacets facets)
  {
    super(declaringClass, null, flags, facets);
  }
}
