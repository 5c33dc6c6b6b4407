// Stand-in for the framework's JSON library: a JSON array, handed on to org.json.
package com.tridium.json;

import static com.tridium.json.JSONException.wrap;

public class JSONArray
{
  JSONArray(org.json.JSONArray array) { this.array = array; }

  public int length() { return array.length(); }

  public boolean isEmpty() { return array.isEmpty(); }

  public JSONObject getJSONObject(int index) { return new JSONObject(wrap(() -> array.getJSONObject(index))); }

  private final org.json.JSONArray array;
}
