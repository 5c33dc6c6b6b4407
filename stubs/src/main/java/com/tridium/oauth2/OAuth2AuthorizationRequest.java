// Stand-in for the host framework's OAuth 2.0 client: a token request; send POSTs it to the token
// endpoint and returns the fields of the answer.
package com.tridium.oauth2;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class OAuth2AuthorizationRequest
{
  protected OAuth2AuthorizationRequest(OAuth2AuthorizationServerMetadata metadata)
  {
    this.metadata = metadata;
  }

  protected abstract TokenRequest toTokenRequest() throws Exception;

  public OAuth2AuthorizationResponse send() throws Exception
  {
    HTTPResponse response = toTokenRequest().toHTTPRequest().send();
    Map<String, String> fields = new HashMap<>();
    JSONObjectUtils.parse(response.getContent()).forEach((k, v) -> fields.put(k, String.valueOf(v)));
    return new OAuth2AuthorizationResponse(response.indicatesSuccess()
                                             ? OAuth2AuthorizationResponse.Result.SUCCESS
                                             : OAuth2AuthorizationResponse.Result.ERROR, fields);
  }

  protected final OAuth2AuthorizationServerMetadata metadata;
}
