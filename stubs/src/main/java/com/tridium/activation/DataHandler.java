// Stand-in for the host framework: the framework's activation data handler. Its class loader
// serves META-INF/TypeMapper.properties, the content types that incoming email parts may have.
package com.tridium.activation;

public class DataHandler
  extends javax.activation.DataHandler
{
  public DataHandler(Object content, String mimeType) { super(content, mimeType); }
}
