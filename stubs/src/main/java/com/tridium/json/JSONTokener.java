// Stand-in for the framework's JSON library: a tokener over a stream, handed on to org.json.
package com.tridium.json;

import java.io.InputStream;

public class JSONTokener
  extends org.json.JSONTokener
{
  public JSONTokener(InputStream in) { super(in); }
}
