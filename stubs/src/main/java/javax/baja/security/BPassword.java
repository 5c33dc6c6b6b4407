// Stand-in for the host framework: a password value; the default is the empty password.
package javax.baja.security;

import com.tridium.nre.security.SecretChars;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword
  extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  /**
   * Ignores the context and keeps plain text; the host framework stores passwords encoded.
   */
  public static BPassword make(String value, Context cx) { return new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }

  public SecretChars getSecretChars() { return new SecretChars(value.toCharArray()); }

  public boolean isDefault() { return value.isEmpty(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String value;
}
