// Stand-in for the host framework's OAuth 2.0 client: an authorization server's metadata.
package com.tridium.oauth2;

import java.net.URI;

public final class OAuth2AuthorizationServerMetadata
{
  OAuth2AuthorizationServerMetadata(URI tokenEndpoint) { this.tokenEndpoint = tokenEndpoint; }

  public URI getTokenEndpoint() { return tokenEndpoint; }

  private final URI tokenEndpoint;
}
