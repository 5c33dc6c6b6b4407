// Stand-in for the host framework: a certificate alias with the password of its private key.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCertificateAliasAndPassword
  extends BStruct
{
  public static final Property alias = newProperty(0, "", null);
  public String getAlias() { return getString(alias); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }

  public BCertificateAliasAndPassword() {}

  public BCertificateAliasAndPassword(String alias, BPassword password)
  {
    setString(BCertificateAliasAndPassword.alias, alias, null);
    set(BCertificateAliasAndPassword.password, password, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateAliasAndPassword.class);
}
