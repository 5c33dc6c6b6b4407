/*
 * Builds an OAuth2 client credentials grant request for an email account that authenticates with a
 * client secret. The secret's characters are read in a privileged block and passed to the request
 * with the base class's server metadata, client id and scope. listConfig adds the clientSecret
 * property to the base class's configurable list.
 */
package com.tridium.email;

import com.tridium.nre.security.SecretChars;
import com.tridium.oauth2.OAuth2AuthorizationException;
import com.tridium.oauth2.OAuth2AuthorizationRequest;
import com.tridium.oauth2.clientcredentials.OAuth2ClientCredentialsGrantRequest;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "clientSecret",
  type = "BPassword",
  defaultValue = "BPassword.DEFAULT"
)
public class BOAuthEmailClientSecretAuthenticator
  extends BAbstractOAuthEmailAuthenticator
{
  public BPassword getClientSecret()
  {
    return (BPassword)get(clientSecret);
  }

  public void setClientSecret(BPassword v)
  {
    set(clientSecret, v, null);
  }

  /**
   * A default secret is not replaced by null here, so the default's characters are what the
   * request receives.
   */
  public static final Property clientSecret = newProperty(0, BPassword.DEFAULT, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOAuthEmailClientSecretAuthenticator.class);

  //////////////////////////////////////////////////////////////////////////
  // Abstract method implementations
  //////////////////////////////////////////////////////////////////////////

  @Override
  protected OAuth2AuthorizationRequest getAuthorizationRequest()
    throws OAuth2AuthorizationException
  {
    // The secret characters are read with privileges, and the try-with-resources closes them after
    // the request has been constructed from them.
    try (
      final SecretChars passwordChars = AccessController.doPrivileged((PrivilegedAction<SecretChars>)getClientSecret()::getSecretChars)
    )
    {
      // The scope is sent as a one-element array holding the whole scope string.
      return new OAuth2ClientCredentialsGrantRequest(getAuthServerMetadata(),
                                                     getClientId(),
                                                     passwordChars.get(),
                                                     new String[]{getScope()});
    }
    catch (SecurityException e)
    {
      // Only a SecurityException from reading the secret is turned into an authorization error,
      // and other runtime exceptions pass through unchanged.
      throw new OAuth2AuthorizationException("Unable to obtain clientSecret password characters", e);
    }
  }

  @Override
  public String[] listConfig()
  {
    // The secret property is listed after every property of the base class.
    return (String[])ArrayUtil.add(super.listConfig(), CONFIGURABLE_PROPERTIES);
  }
  private static final String[] CONFIGURABLE_PROPERTIES =
    {
      clientSecret.getName(),
    };
}
