// Stand-in for the host framework: a value that a property can hold.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValue.class);

  /**
   * Simples are immutable and return themselves; complexes return a deep copy.
   */
  public BValue newCopy()
  {
    return this;
  }
}
