// Stand-in for the framework's JSON library: a JSON object, handed on to org.json.
package com.tridium.json;

import static com.tridium.json.JSONException.wrap;

public class JSONObject
{
  public JSONObject(JSONTokener x) { this(wrap(() -> new org.json.JSONObject(x))); }

  JSONObject(org.json.JSONObject object) { this.object = object; }

  public boolean has(String key) { return object.has(key); }

  public String getString(String key) { return wrap(() -> object.getString(key)); }

  public boolean getBoolean(String key) { return wrap(() -> object.getBoolean(key)); }

  public long getLong(String key) { return wrap(() -> object.getLong(key)); }

  public JSONArray getJSONArray(String key) { return new JSONArray(wrap(() -> object.getJSONArray(key))); }

  private final org.json.JSONObject object;
}
