package com.tridium.email;

import com.tridium.oauth2.OAuth2AuthorizationException;
import com.tridium.oauth2.OAuth2AuthorizationRequest;
import com.tridium.oauth2.OAuth2AuthorizationResponse;
import com.tridium.oauth2.OAuth2AuthorizationServerMetadata;
import com.tridium.oauth2.OAuth2AuthorizationServerMetadataResolver;
import com.tridium.util.ArrayUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.email.BIIncomingAccountClientAuthenticator;
import javax.baja.email.BIOutgoingAccountClientAuthenticator;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.Transport;

@NiagaraType
@NiagaraProperties({
   @NiagaraProperty(
      name="authServerMetadataEndpoint",
      type="String",
      defaultValue="https://endpoint.server.com/path/to/endpoint"
   ),
   @NiagaraProperty(
      name="account",
      type="String",
      defaultValue=""
   ),
   @NiagaraProperty(
      name="clientId",
      type="String",
      defaultValue=""
   ),
   @NiagaraProperty(
      name="scope",
      type="String",
      defaultValue=""
   )
})
public abstract class BAbstractOAuthEmailAuthenticator extends BEmailClientAuthenticator implements BIIncomingAccountClientAuthenticator, BIOutgoingAccountClientAuthenticator
{
  public static final Property authServerMetadataEndpoint = newProperty(0, "https://endpoint.server.com/path/to/endpoint", null);
  
  public String getAuthServerMetadataEndpoint() { return getString(authServerMetadataEndpoint); }
  
  public void setAuthServerMetadataEndpoint(String v) { setString(authServerMetadataEndpoint, v, null); }
  
  public static final Property account = newProperty(0, "", null);
  
  public String getAccount() { return getString(account); }
  
  public void setAccount(String v) { setString(account, v, null); }
  
  public static final Property clientId = newProperty(0, "", null);
  
  public String getClientId() { return getString(clientId); }
  
  public void setClientId(String v) { setString(clientId, v, null); }
  
  public static final Property scope = newProperty(0, "", null);
  
  public String getScope() { return getString(scope); }
  
  public void setScope(String v) { setString(scope, v, null); }
  
  
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  // Called only after metadata resolution has returned without throwing, so implementations can
  // read the cache through getAuthServerMetadata.
  protected abstract OAuth2AuthorizationRequest getAuthorizationRequest() throws OAuth2AuthorizationException;
  
  public static final Type TYPE = Sys.loadType(BAbstractOAuthEmailAuthenticator.class);
  
  /**
   * Performs an OAuth2 Authorization Request to obtain an Access Token from an Authorization
   * Server.  Only one attempt is made to request the Token, this method will not perform any
   * re-tries.
   *
   * @return an access token
   *
   * @throws OAuth2AuthorizationException if the Authorization Attempt is unsuccessful or some other error occurs
   */
  protected String getAccessToken() throws OAuth2AuthorizationException
  {
    // Only resolve server metadata the first time it is needed
    if (getAuthServerMetadata() == null)
    {
      // Metadata is cached and resolved only when the cache is null. A failed resolve leaves the
      // cache null, so the next token request tries again.
      resolveAuthServerMetadata(new OAuth2AuthorizationServerMetadataResolver());
    }

    OAuth2AuthorizationRequest tokenRequest = getAuthorizationRequest();
    
    OAuth2AuthorizationResponse tokenResponse;
    try
    {
      // The cast selects the exception-throwing overload, so checked exceptions from send arrive
      // wrapped in PrivilegedActionException. The request runs with this class's permissions
      // instead of the caller's.
      tokenResponse = AccessController.doPrivileged((PrivilegedExceptionAction<OAuth2AuthorizationResponse>)tokenRequest::send);
    }
    catch (PrivilegedActionException e)
    {
      // Rethrows the exception that send raised, not the privileged-action wrapper.
      throw new OAuth2AuthorizationException("An exception occurred while performing authorization", e.getCause());
    }

    // The constant is on the left so a null result status counts as unsuccessful instead of
    // throwing.
    if (OAuth2AuthorizationResponse.Result.SUCCESS.equals(tokenResponse.getResultStatus()))
    {
      return tokenResponse.get("access_token");
    }
    else
    {
      StringBuilder exceptionMessage = new StringBuilder("OAuth 2.0 Authorization Request unsuccessful");

      String errorResponse;
      // "error" and "error_description" are the OAuth 2.0 error response fields. Either one may be
      // missing. With both present the message reads "OAuth 2.0 Authorization Request
      // unsuccessful, error response: invalid_client, error description: <text>".
      if ((errorResponse = tokenResponse.get("error")) != null)
      {
        exceptionMessage.append(", error response: ").append(errorResponse);
      }

      String errorDescription;
      if ((errorDescription = tokenResponse.get("error_description")) != null)
      {
        exceptionMessage.append(", error description: ").append(errorDescription);
      }

      throw new OAuth2AuthorizationException(exceptionMessage.toString());
    }
  }

  /**
   * Fetch the Authorization Server Metadata from the configured Authorization Server Metadata EndPoint.
   *
   * @param authServerMetadataResolver the {@link OAuth2AuthorizationServerMetadataResolver} to use to fetch the Authorization Server Metadata
   *
   * @throws OAuth2AuthorizationException if no Authorization Server Metadata can be obtained
   */
  protected void resolveAuthServerMetadata(OAuth2AuthorizationServerMetadataResolver authServerMetadataResolver)
  {
    OAuth2AuthorizationServerMetadata newMetadata = null;
    try
    {
      // The URL is rebuilt from the current property value on every resolve.
      URL authServerMetadataURL = new URL(getAuthServerMetadataEndpoint());
      newMetadata = AccessController.doPrivileged(
         (PrivilegedExceptionAction<OAuth2AuthorizationServerMetadata>)() -> authServerMetadataResolver.resolve(authServerMetadataURL));
    }
    catch (MalformedURLException e)
    {
      throw new OAuth2AuthorizationException(
         String.format("Unable to resolve Authorization Server Metadata, '%s' is not a valid URL.", getAuthServerMetadataEndpoint()), e);
    }
    catch (PrivilegedActionException e)
    {
      throw new OAuth2AuthorizationException("Unable to obtain OAuth 2.0 Authorization Server Metadata from URI", e.getCause());
    }
    finally
    {
      // This runs on failure too, so a malformed URL or a failed fetch clears any previously
      // cached metadata.
      authServerMetadata = newMetadata;
    }
  }

  protected OAuth2AuthorizationServerMetadata getAuthServerMetadata()
  {
    return authServerMetadata;
  }

  //region BIOutgoingAccountClientAuthenticator Methods
  /**
   * Utilizes the 'SASL' mechanism for OAuth 2.0 authentication mechanism and disables
   * all other Authentication mechanism supported by {@link Transport}.
   *
   * @param properties the {@link Properties} being used to setup the outgoing mail transport
   *
   * @throws IllegalArgumentException if properties is {@code null}
   */
  @Override public void setOutgoingAuthenticationProperties(Properties properties)
  {
    if (properties == null) { throw new IllegalArgumentException("properties argument must not be null"); }
    // The prefix is "mail.smtp", giving keys like "mail.smtp.sasl.enable". With LOGIN and PLAIN
    // disabled, only the XOAUTH2 SASL mechanism is left to carry the token.
    properties.put(SMTP_PROPERTY_PREFIX + ".sasl.enable", "true");
    properties.put(SMTP_PROPERTY_PREFIX + ".sasl.mechanisms", "XOAUTH2");
    properties.put(SMTP_PROPERTY_PREFIX + ".auth.login.disable", "true");
    properties.put(SMTP_PROPERTY_PREFIX + ".auth.plain.disable", "true");
  }
  //endregion

  //region BIIncomingAccountClientAuthenticator Methods
  /**
   * Utilizes the 'SASL' mechanism for OAuth 2.0 authentication mechanism and disables
   * all other Authentication mechanism supported by {@link  Store}.
   *
   * @param properties the {@link Properties} being used to setup the incoming mail store
   * @param storeType the type of store
   *
   * @throws IllegalArgumentException if properties is {@code null}
   * @throws UnsupportedOperationException if storeType is other than IMAP
   */
  @Override public void setIncomingAuthenticationProperties(Properties properties, String storeType)
  {
    if (properties == null) { throw new IllegalArgumentException("properties argument must not be null"); }
    // The match is exact and case-sensitive. "imaps", "pop3" and null are all rejected.
    if ("imap".equals(storeType))
    {
      String mailStoreTypePropertyPrefix = "mail." + storeType;
      properties.put(mailStoreTypePropertyPrefix + ".sasl.enable", "true");
      properties.put(mailStoreTypePropertyPrefix + ".sasl.mechanisms", "XOAUTH2");
      properties.put(mailStoreTypePropertyPrefix + ".auth.login.disable", "true");
      properties.put(mailStoreTypePropertyPrefix + ".auth.plain.disable", "true");
    }
    else
    {
      throw new UnsupportedOperationException("XOAUTH2 Authentication is only supported for IMAP sessions");
    }
  }
  //endregion

  //region BIOutgoingAccountClientAuthenticator Methods
  /**
   * Connects to the outgoing mail transport using the 'SASL' based OAuth 2.0 authentication mechanism.
   *
   * @param transport the allocated outgoing mail transport
   *
   * @throws MessagingException if an error occurs while attempting to connect to the outgoing mail transport
   */
  @Override public void connectOutgoingSession(Transport transport) throws MessagingException
  {
    // A fresh token is requested on every connect and passed as the password.
    // OAuth2AuthorizationException is unchecked, so doPrivileged does not wrap it and it escapes
    // unchanged. Only checked errors such as MessagingException reach the catch.
    PrivilegedExceptionAction<Void> connectAction = () -> { transport.connect(getAccount(), getAccessToken()); return null; };
    try
    {
      AccessController.doPrivileged(connectAction);
    }
    catch (PrivilegedActionException e)
    {
      throw new MessagingException("Unable to connect to SMTP transport!", e.getException());
    }
  }
  //endregion

  //region BIIncomingAccountClientAuthenticator Methods
  /**
   * Connects to the incoming mail store using the 'SASL' based OAuth 2.0 authentication mechanism.
   *
   * @param messageStore the allocated incoming mail store
   * @param storeType the type of Mail store
   *
   * @throws MessagingException if an error occurs while attempting to connect to the incoming mail store
   * @throws UnsupportedOperationException if storeType is other than IMAP
   */
  @Override public void connectIncomingSession(Store messageStore, String storeType) throws MessagingException
  {
    if ("imap".equals(storeType))
    {
      // As for outgoing sessions, a new token is requested on each connect and token failures
      // propagate unwrapped.
      PrivilegedExceptionAction<Void> connectAction = () -> { messageStore.connect(getAccount(), getAccessToken()); return null; };
      try
      {
        AccessController.doPrivileged(connectAction);
      }
      catch (PrivilegedActionException e)
      {
        throw new MessagingException(String.format("Unable to connect to %s store!", storeType), e.getException());
      }
    }
    else
    {
      throw new UnsupportedOperationException("Incoming mail sessions supported for IMAP sessions");
    }
  }
  //endregion

  @Override
  public void changed(Property property, Context context)
  {
    // Metadata is re-resolved eagerly only while running. Otherwise getAccessToken resolves it on
    // first use. A resolve failure here throws before super.changed is reached.
    if (isRunning())
    {
      if (property == authServerMetadataEndpoint)
      {
        resolveAuthServerMetadata(new OAuth2AuthorizationServerMetadataResolver());
      }
    }
    super.changed(property, context);
  }

  @Override
  public String[] listConfig()
  {
    // Appends this class's property names after the parent's config names.
    return (String[]) ArrayUtil.add(super.listConfig(), CONFIGURABLE_PROPERTIES);
  }
  
  private static final String[] CONFIGURABLE_PROPERTIES =
     {
        authServerMetadataEndpoint.getName(),
        account.getName(),
        clientId.getName(),
        scope.getName()
     };
  
  // Null until a resolve succeeds, and reset to null by a failed one.
  private OAuth2AuthorizationServerMetadata authServerMetadata;
  private static final String SMTP_PROPERTY_PREFIX = "mail.smtp";
}
