// Stand-in for the host framework: a slot whose fired events reach the actions linked to it.
package javax.baja.sys;

public final class Topic
  extends Slot
{
  Topic(Class<?> declaringClass, int flags, BFacets facets)
  {
    super(declaringClass, null, flags, facets);
  }
}
