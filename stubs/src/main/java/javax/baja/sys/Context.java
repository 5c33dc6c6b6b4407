// Stand-in for the host framework: the context of a call (its facets, such as isSecure).
package javax.baja.sys;

public interface Context
{
  BFacets getFacets();

  Context NULL = new BasicContext();
}
