// Stand-in for the host framework: an immutable value with a string encoding.
package javax.baja.sys;

public abstract class BSimple
  extends BValue
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public String encodeToString()
  {
    return toString();
  }

  /**
   * @return the value of this type that the string encodes
   */
  public BSimple decodeFromString(String s)
  {
    throw new UnsupportedOperationException("No string decoding for " + getType());
  }
}
