package com.tridium.email.example;

import com.tridium.email.BAbstractOAuthEmailAuthenticator;
import com.tridium.email.BOAuthEmailClientCertificateAuthenticator;
import com.tridium.email.BOAuthEmailClientSecretAuthenticator;

import javax.baja.email.BEmailAccount;
import javax.baja.security.BPassword;

/**
 * The examples' OAuth 2.0 authenticator, from the settings email.oauth.metadata (the
 * authorization server's metadata URL), email.oauth.clientId, email.oauth.scope and either
 * email.oauth.clientSecret or email.oauth.certificate (an alias in the key store that
 * niagara.keystore names; email.oauth.keyPassword, default the store's password;
 * email.oauth.jwtBearer=true for the JWT bearer grant). The mail login is email.user.
 */
final class OAuthSettings
{
  /**
   * Gives the account the authenticator when email.oauth.metadata is set.
   */
  static void use(BEmailAccount account)
  {
    String metadata = System.getProperty("email.oauth.metadata", "");
    if (metadata.isEmpty()) return;
    String alias = System.getProperty("email.oauth.certificate", "");
    BAbstractOAuthEmailAuthenticator authenticator;
    if (alias.isEmpty())
    {
      BOAuthEmailClientSecretAuthenticator secret = new BOAuthEmailClientSecretAuthenticator();
      secret.setClientSecret(BPassword.make(System.getProperty("email.oauth.clientSecret", ""), null));
      authenticator = secret;
    }
    else
    {
      BOAuthEmailClientCertificateAuthenticator certificate = new BOAuthEmailClientCertificateAuthenticator();
      certificate.setClientCertificate(alias);
      certificate.setPrivateKeyPassword(BPassword.make(System.getProperty("email.oauth.keyPassword", ""), null));
      certificate.setUseJWTBearerAssertion(Boolean.getBoolean("email.oauth.jwtBearer"));
      authenticator = certificate;
    }
    authenticator.setAuthServerMetadataEndpoint(metadata);
    authenticator.setAccount(System.getProperty("email.user", ""));
    authenticator.setClientId(System.getProperty("email.oauth.clientId", ""));
    authenticator.setScope(System.getProperty("email.oauth.scope", ""));
    account.getEmailAuthenticator().setTypeSpec(authenticator.getType().getTypeSpec());
    account.getEmailAuthenticator().syncFrom(authenticator);
  }
}
