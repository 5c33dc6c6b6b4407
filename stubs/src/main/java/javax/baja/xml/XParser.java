// Stand-in for the host framework: parses an XML document into XElem trees.
package javax.baja.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }

  private XParser(InputStream in) { this.in = in; }

  /**
   * @return the document's root element
   */
  public XElem parse() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return new XElem(factory.newDocumentBuilder().parse(in).getDocumentElement());
  }

  private final InputStream in;
}
