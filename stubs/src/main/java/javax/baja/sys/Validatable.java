// Stand-in for the host framework: a complex with the values proposed for some of its properties.
package javax.baja.sys;

import java.util.Map;

public final class Validatable
{
  public Validatable(BComplex existing, Map<String, BValue> proposed)
  {
    this.existing = existing;
    this.proposed = proposed;
  }

  public BComplex getExistingComplex() { return existing; }

  public BValue getProposedValue(Property p)
  {
    return proposed.containsKey(p.getName()) ? proposed.get(p.getName()) : existing.get(p);
  }

  private final BComplex existing;
  private final Map<String, BValue> proposed;
}
