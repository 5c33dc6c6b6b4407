// Stand-in for the host framework's OAuth 2.0 client: the JWT bearer grant (RFC 7523), its
// assertion signed with the client certificate's private key.
package com.tridium.oauth2.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.JWTBearerGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.tridium.oauth2.OAuth2AuthorizationRequest;
import com.tridium.oauth2.OAuth2AuthorizationServerMetadata;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

public class OAuth2JWTBearerGrantRequest
  extends OAuth2AuthorizationRequest
{
  public OAuth2JWTBearerGrantRequest(OAuth2AuthorizationServerMetadata metadata, String clientId,
                                     X509Certificate certificate, PrivateKey privateKey, String[] scope)
  {
    super(metadata);
    this.clientId = clientId;
    this.certificate = certificate;
    this.privateKey = privateKey;
    this.scope = scope;
  }

  @Override
  protected TokenRequest toTokenRequest() throws Exception
  {
    Date now = new Date();
    JWTClaimsSet claims = new JWTClaimsSet.Builder()
      .issuer(clientId).subject(clientId).audience(metadata.getTokenEndpoint().toString())
      .issueTime(now).expirationTime(new Date(now.getTime() + 300_000)).jwtID(UUID.randomUUID().toString())
      .build();
    SignedJWT assertion = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId(certificate)).build(), claims);
    assertion.sign(new RSASSASigner(privateKey));
    return new TokenRequest(metadata.getTokenEndpoint(), new ClientID(clientId), new JWTBearerGrant(assertion), Scope.parse(String.join(" ", scope)));
  }

  /**
   * The key id of a certificate: its SHA-256 thumbprint.
   */
  public static String keyId(X509Certificate certificate) throws Exception
  {
    return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toString();
  }

  private final String clientId;
  private final X509Certificate certificate;
  private final PrivateKey privateKey;
  private final String[] scope;
}
