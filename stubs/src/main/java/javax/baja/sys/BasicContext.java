// Stand-in for the host framework: a context holding facets.
package javax.baja.sys;

public class BasicContext
  implements Context
{
  public BasicContext()
  {
    this(BFacets.NULL);
  }

  public BasicContext(BFacets facets)
  {
    this.facets = facets;
  }

  @Override
  public BFacets getFacets() { return facets; }

  private final BFacets facets;
}
