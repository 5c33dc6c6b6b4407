// Stand-in for the framework's JSON library: the error of a bad document or a missing/mistyped value.
package com.tridium.json;

import java.util.function.Supplier;

public class JSONException
  extends RuntimeException
{
  public JSONException(Throwable cause) { super(cause.getMessage(), cause); }

  /**
   * Runs an org.json call, giving its errors as this library's JSONException.
   */
  static <T> T wrap(Supplier<T> call)
  {
    try
    {
      return call.get();
    }
    catch (org.json.JSONException e)
    {
      throw new JSONException(e);
    }
  }
}
