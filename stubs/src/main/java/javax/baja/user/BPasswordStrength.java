// Stand-in for the host framework: a password strength rule.
package javax.baja.user;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Decoding is not overridden, so decodeFromString throws, unlike the framework, which decodes a
 * strength.
 */
public final class BPasswordStrength
  extends BSimple
{
  public static final BPasswordStrength DEFAULT = new BPasswordStrength(10);
  public static final BPasswordStrength FIPS_1 = new BPasswordStrength(14);

  private BPasswordStrength(int minimumLength) { this.minimumLength = minimumLength; }

  @Override
  public String toString() { return "minimumLength=" + minimumLength; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordStrength.class);

  private final int minimumLength;
}
