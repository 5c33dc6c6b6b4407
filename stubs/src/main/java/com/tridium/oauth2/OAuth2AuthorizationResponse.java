// Stand-in for the host framework's OAuth 2.0 client: the answer of a token endpoint.
package com.tridium.oauth2;

import java.util.Map;

public final class OAuth2AuthorizationResponse
{
  public enum Result { SUCCESS, ERROR }

  OAuth2AuthorizationResponse(Result result, Map<String, String> fields)
  {
    this.result = result;
    this.fields = fields;
  }

  public Result getResultStatus() { return result; }

  /**
   * @return the answer's field, or null
   */
  public String get(String name) { return fields.get(name); }

  private final Result result;
  private final Map<String, String> fields;
}
