// Stand-in for the host framework's OAuth 2.0 client: fetches an authorization server's metadata
// document (RFC 8414) and reads its token endpoint.
package com.tridium.oauth2;

import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.net.URL;

public class OAuth2AuthorizationServerMetadataResolver
{
  public OAuth2AuthorizationServerMetadata resolve(URL metadataUrl) throws Exception
  {
    HTTPResponse response = new HTTPRequest(HTTPRequest.Method.GET, metadataUrl).send();
    response.ensureStatusCode(200);
    AuthorizationServerMetadata metadata = AuthorizationServerMetadata.parse(response.getContent());
    if (metadata.getTokenEndpointURI() == null) throw new OAuth2AuthorizationException("No token_endpoint in " + metadataUrl);
    return new OAuth2AuthorizationServerMetadata(metadata.getTokenEndpointURI());
  }
}
