// Stand-in for the host framework's OAuth 2.0 client: a failed authorization.
package com.tridium.oauth2;

public class OAuth2AuthorizationException
  extends RuntimeException
{
  public OAuth2AuthorizationException(String message) { super(message); }

  public OAuth2AuthorizationException(String message, Throwable cause) { super(message, cause); }

  public OAuth2AuthorizationException(Throwable cause) { super(cause); }
}
