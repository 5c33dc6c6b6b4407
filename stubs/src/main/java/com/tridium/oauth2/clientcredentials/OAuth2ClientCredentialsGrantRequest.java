// Stand-in for the host framework's OAuth 2.0 client: the client credentials grant, the client
// authenticated by its secret (client_secret_basic) or by a JWT signed with its certificate's
// private key (private_key_jwt).
package com.tridium.oauth2.clientcredentials;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.PrivateKeyJWT;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.tridium.oauth2.OAuth2AuthorizationRequest;
import com.tridium.oauth2.OAuth2AuthorizationServerMetadata;
import com.tridium.oauth2.jwt.OAuth2JWTBearerGrantRequest;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class OAuth2ClientCredentialsGrantRequest
  extends OAuth2AuthorizationRequest
{
  public OAuth2ClientCredentialsGrantRequest(OAuth2AuthorizationServerMetadata metadata, String clientId,
                                             char[] clientSecret, String[] scope)
  {
    super(metadata);
    this.clientId = clientId;
    this.clientSecret = new String(clientSecret);
    this.certificate = null;
    this.privateKey = null;
    this.scope = scope;
  }

  public OAuth2ClientCredentialsGrantRequest(OAuth2AuthorizationServerMetadata metadata, String clientId,
                                             X509Certificate certificate, PrivateKey privateKey, String[] scope)
  {
    super(metadata);
    this.clientId = clientId;
    this.clientSecret = null;
    this.certificate = certificate;
    this.privateKey = privateKey;
    this.scope = scope;
  }

  @Override
  protected TokenRequest toTokenRequest() throws Exception
  {
    ClientID id = new ClientID(clientId);
    ClientAuthentication auth = clientSecret != null
      ? new ClientSecretBasic(id, new Secret(clientSecret))
      : new PrivateKeyJWT(id, metadata.getTokenEndpoint(), JWSAlgorithm.RS256, privateKey,
                          OAuth2JWTBearerGrantRequest.keyId(certificate), null);
    return new TokenRequest(metadata.getTokenEndpoint(), auth, new ClientCredentialsGrant(), Scope.parse(String.join(" ", scope)));
  }

  private final String clientId;
  private final String clientSecret;
  private final X509Certificate certificate;
  private final PrivateKey privateKey;
  private final String[] scope;
}
