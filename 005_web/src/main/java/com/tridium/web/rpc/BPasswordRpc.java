/*
 * Exposes box-transport RPCs that write a password, or a certificate alias and password, into a
 * named property of a component resolved from an ORD, plus one that reports the default password
 * strength. Both setters first run securityCheck, which rejects the call unless the context's
 * isSecure facet is true or insecure password changes are allowed by the web service, or there is
 * no web service. Any failure while resolving or setting becomes a JSONParseableException whose
 * message names only the slot.
 */
package com.tridium.web.rpc;

import com.tridium.nre.security.SecurityInitializer;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.security.BPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.web.BWebService;

@NiagaraType
public class BPasswordRpc
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPasswordRpc.class);

//region  RPCs

  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static void setPassword(String pwd,
                                              String slotName,
                                              String baseOrd,
                                              boolean useDefault,
                                              Context cx)
    throws BChangeUserPasswordRpc.JSONParseableException
  {
    securityCheck(cx);

    // A null or empty base ORD makes the call return without setting anything and without error,
    // after the security check has already run.
    if (baseOrd != null && !baseOrd.isEmpty())
    {
      try
      {
        BComplex target = BOrd.make(baseOrd).resolve(null, cx).get().asComplex();

        // When the slot does not exist, pwdProp is null and nothing is set, so the call returns
        // normally.
        Property pwdProp = target.getProperty(slotName);

        // set the password
        if (pwdProp != null)
        {
          // useDefault takes precedence, and pwd is then ignored.
          if (useDefault)
          {
            target.set(pwdProp, BPassword.DEFAULT, cx);
          }
          else
          {
            target.set(pwdProp, BPassword.make(pwd, cx), cx);
          }
        }
      }
      catch (Exception e)
      {
        // The caught exception is not passed on; the client sees only this message naming the
        // slot.
        throw new BChangeUserPasswordRpc.JSONParseableException("Error trying to set password of " + slotName);
      }
    }
  }

  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static void setCertificateAliasAndPassword(String alias,
                                             String pwd,
                                             String slotName,
                                             String baseOrd,
                                             boolean useDefault,
                                             boolean setAlias,
                                             boolean setPassword,
                                             Context cx)
    throws BChangeUserPasswordRpc.JSONParseableException
  {
    securityCheck(cx);

    if (baseOrd != null && !baseOrd.isEmpty())
    {
      try
      {
        BComplex target = BOrd.make(baseOrd).resolve(null, cx).get().asComplex();
        Property prop = target.getProperty(slotName);
        BPassword password = null;

        // password stays null when setPassword is false; it is only read in branches that also
        // require setPassword.
        if (setPassword)
        {
          if (useDefault)
          {
            password = BPassword.DEFAULT;
          }
          else
          {
            password = BPassword.make(pwd, cx);
          }
        }

        // With both flags, the property is replaced by a new alias-and-password value. With only
        // one flag, the existing value is cast and updated in place, so the property must already
        // hold a BCertificateAliasAndPassword, or the resulting exception is reported as the
        // generic error. With neither flag, nothing changes.
        if (setPassword && setAlias)
        {
          BCertificateAliasAndPassword aliasAndPassword = new BCertificateAliasAndPassword(alias, password);
          target.set(prop, aliasAndPassword, cx);
        }
        else if (setPassword)
        {
          BCertificateAliasAndPassword aliasAndPassword = (BCertificateAliasAndPassword)target.get(prop);
          aliasAndPassword.set(BCertificateAliasAndPassword.password, password, cx);
        }
        else if (setAlias)
        {
          BCertificateAliasAndPassword aliasAndPassword = (BCertificateAliasAndPassword) target.get(prop);
          aliasAndPassword.set(BCertificateAliasAndPassword.alias, BString.make(alias), cx);
        }
      }
      catch (Exception e)
      {
        throw new BChangeUserPasswordRpc.JSONParseableException("Error trying to set password of " + slotName);
      }
    }

  }

  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static BPasswordStrength getDefaultPasswordStrength(Context context)
  {
    // FIPS mode selects the FIPS_1 strength; otherwise DEFAULT is returned.
    return SecurityInitializer.getInstance().isFips() ? BPasswordStrength.FIPS_1 : BPasswordStrength.DEFAULT;
  }

//endregion
//region  Private/utility

  private static void securityCheck(Context cx)
    throws BChangeUserPasswordRpc.JSONParseableException
  {
    // A missing isSecure facet counts as insecure, because getb falls back to false.
    if (!cx.getFacets().getb("isSecure", false) && !canChangeInsecurely())
    {
      throw new BChangeUserPasswordRpc.JSONParseableException("HTTPS connection required for setting passwords.");
    }
  }

  /**
   * This method is used to check whether passwords may be set over an insecure connection.
   * This is allowed when there is no web service, or when its requireHttpsForPasswords
   * property is false.
   *
   * @return true when an insecure connection is allowed.
   */
  private static boolean canChangeInsecurely()
  {
    BWebService webService;
    try
    {
      webService = (BWebService) Sys.getService(BWebService.TYPE);
    }
    catch (ServiceNotFoundException e)
    {
      // With no web service registered, no HTTPS requirement applies, so insecure changes are
      // allowed.
      return true;
    }

    return !webService.getRequireHttpsForPasswords();
  }

//endregion
}
