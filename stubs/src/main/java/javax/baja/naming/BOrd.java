// Stand-in for the host framework: an ord, a chain of scheme:body queries joined by '|'.
// station: resolves to the running station and slot:/a/b to a component by its slot path.
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd
  extends BSimple
{
  public static BOrd make(String ord) { return new BOrd(ord.trim()); }

  private BOrd(String ord) { this.ord = ord; }

  public OrdTarget resolve(BObject base, Context cx)
  {
    BObject target = base;
    for (String query : ord.split("\\|"))
    {
      int colon = query.indexOf(':');
      String scheme = query.substring(0, colon);
      String body = query.substring(colon + 1);
      if (scheme.equals("station"))
      {
        target = Sys.getStation();
        if (target == null) throw new BajaRuntimeException("No station is running: " + ord);
      }
      else if (scheme.equals("slot"))
      {
        target = resolveSlotPath(target, body);
      }
      else
      {
        throw new BajaRuntimeException("Unknown ord scheme " + scheme + ": " + ord);
      }
    }
    return new OrdTarget(target);
  }

  private BObject resolveSlotPath(BObject base, String path)
  {
    BObject target = base;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      BObject child = (target instanceof BComplex) ? ((BComplex)target).get(name) : null;
      if (child == null) throw new BajaRuntimeException("Unresolved ord " + ord + " at " + name);
      target = child;
    }
    return target;
  }

  /**
   * Station ords hold no host or session part, so they stay as they are.
   */
  public BOrd relativizeToSession() { return this; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }

  @Override
  public String toString() { return ord; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;
}
