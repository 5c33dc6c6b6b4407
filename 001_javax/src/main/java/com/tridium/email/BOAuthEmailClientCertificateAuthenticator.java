/*
 * Builds the OAuth2 token request for an email account that signs in with a client certificate
 * from the crypto manager's key store. The clientCertificate value is a key store alias that
 * selects both the certificate and its private key. privateKeyPassword unlocks that key unless it
 * is left at its default. useJWTBearerAssertion picks a JWT bearer grant or a client credentials
 * grant, and both get the same server metadata, client id, scope, certificate and key. listConfig
 * appends these three properties to the base class's configurable list.
 */
package com.tridium.email;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.nre.security.SecretChars;
import com.tridium.oauth2.OAuth2AuthorizationException;
import com.tridium.oauth2.OAuth2AuthorizationRequest;
import com.tridium.oauth2.OAuth2AuthorizationServerMetadata;
import com.tridium.oauth2.clientcredentials.OAuth2ClientCredentialsGrantRequest;
import com.tridium.oauth2.jwt.OAuth2JWTBearerGrantRequest;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    // The value is a key store alias, chosen with certificate alias editors in both the workbench
    // and web UIs, and the security facet marks it as sensitive.
    @NiagaraProperty(
      name = "clientCertificate",
      type = "String",
      defaultValue = "",
      facets = {
        @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"workbench:CertificateAliasFE\"))"),
        @Facet("BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:CertificateAliasEditor\"))"),
        @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)"),
      }
    ),
    @NiagaraProperty(
      name = "privateKeyPassword",
      type = "BPassword",
      defaultValue = "BPassword.DEFAULT"
    ),
    @NiagaraProperty(
      name = "useJWTBearerAssertion",
      type = "boolean",
      defaultValue = "false"
    ),
  }
           )
public class BOAuthEmailClientCertificateAuthenticator
  extends BAbstractOAuthEmailAuthenticator
{
  public String getClientCertificate()
  {
    return getString(clientCertificate);
  }

  public void setClientCertificate(String v)
  {
    setString(clientCertificate, v, null);
  }

  // The runtime Property matches the annotation, with the three facets merged by nested
  // BFacets.make calls.
  public static final Property clientCertificate = newProperty(0, "",
    BFacets.make(BFacets.make(BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:CertificateAliasFE")),
                              BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make("webEditors:CertificateAliasEditor"))),
                 BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));

  public BPassword getPrivateKeyPassword()
  {
    return (BPassword)get(privateKeyPassword);
  }

  public void setPrivateKeyPassword(BPassword v)
  {
    set(privateKeyPassword, v, null);
  }

  // When this stays at BPassword.DEFAULT, getAuthorizationRequest passes a null password to the
  // key store rather than the default's characters.
  public static final Property privateKeyPassword = newProperty(0, BPassword.DEFAULT, null);

  public boolean getUseJWTBearerAssertion()
  {
    return getBoolean(useJWTBearerAssertion);
  }

  public void setUseJWTBearerAssertion(boolean v)
  {
    setBoolean(useJWTBearerAssertion, v, null);
  }

  // False, the default, makes getAuthorizationRequest build a client credentials grant, and true
  // makes it build a JWT bearer grant.
  public static final Property useJWTBearerAssertion = newProperty(0, false, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOAuthEmailClientCertificateAuthenticator.class);


  //////////////////////////////////////////////////////////////////////////
  // Abstract method implementations
  //////////////////////////////////////////////////////////////////////////

  @Override
  protected OAuth2AuthorizationRequest getAuthorizationRequest()
    throws OAuth2AuthorizationException
  {
    try
    {
      final ICoreCryptoManager ccm = CoreCryptoManager.get();
      // The certificate is looked up by the same alias used for the private key below, so one
      // alias must name both entries.
      final X509Certificate certificate = ccm.getKeyStore().getCertificate(getClientCertificate());
      // Checked exceptions thrown while reading the key leave doPrivileged wrapped in
      // PrivilegedActionException, which the first catch turns into a certificate-or-key failure.
      final PrivateKey privateKey = AccessController.doPrivileged(
        (PrivilegedExceptionAction<PrivateKey>)() -> {
          // The secret characters are closed as soon as getKey returns, whether or not it
          // succeeds.
          try (final SecretChars passwordChars = getPrivateKeyPassword().getSecretChars())
          {
            // A default password is passed as null, so an alias whose key has no password can be
            // loaded by leaving the password unset.
            return (PrivateKey)ccm.getKeyStore().getKey(getClientCertificate(),
                                                        getPrivateKeyPassword().isDefault() ? null : passwordChars.get());
          }
        });

      final OAuth2AuthorizationServerMetadata authServerMetadata = getAuthServerMetadata();
      final String clientId = getClientId();
      // The whole scope string becomes one array element and is not split on spaces.
      final String[] scope = {getScope()};

      return getUseJWTBearerAssertion()
        ? new OAuth2JWTBearerGrantRequest(authServerMetadata, clientId, certificate, privateKey, scope)
        : new OAuth2ClientCredentialsGrantRequest(authServerMetadata, clientId, certificate, privateKey, scope);
    }
    catch (PrivilegedActionException e)
    {
      // The wrapped cause is passed on so the key store's own error stays visible.
      throw new OAuth2AuthorizationException("Failed to obtain either the client certificate or corresponding private key", e.getCause());
    }
    catch (Exception e)
    {
      // Any other failure, including the certificate lookup outside the privileged block, is
      // wrapped without a custom message.
      throw new OAuth2AuthorizationException(e);
    }
  }

  @Override
  public String[] listConfig()
  {
    // Subclass properties are appended after the base class entries, so their order follows the
    // base list.
    return (String[])ArrayUtil.add(super.listConfig(), CONFIGURABLE_PROPERTIES);
  }
  private static final String[] CONFIGURABLE_PROPERTIES =
    {
      clientCertificate.getName(),
      privateKeyPassword.getName(),
      useJWTBearerAssertion.getName(),
    };
}
