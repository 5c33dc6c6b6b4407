// Stand-in for the host framework: reads back a value that ValueDocEncoder wrote.
package javax.baja.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ValueDocDecoder
  implements AutoCloseable
{
  public ValueDocDecoder(File file) throws IOException
  {
    in = new FileInputStream(file);
  }

  public BValue decodeDocument() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return decode(factory.newDocumentBuilder().parse(in).getDocumentElement(), null);
  }

  /**
   * A simple is decoded by the default value of its frozen slot.
   */
  private static BValue decode(Element e, BValue slotValue) throws IOException
  {
    if (e.hasAttribute("v"))
    {
      // A dynamic simple slot has no frozen default here, so it throws; the host framework's
      // decoder reads such slots by their type.
      if (!(slotValue instanceof BSimple)) throw new IOException("No simple slot for " + e.getAttribute("n"));
      return ((BSimple)slotValue).decodeFromString(e.getAttribute("v"));
    }
    BComplex complex = (BComplex)Sys.getType(e.getAttribute("t")).getInstance();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element)) continue;
      Element child = (Element)n;
      String name = child.getAttribute("n");
      if (child.hasAttribute("d")) ((BComponent)complex).add(name, decode(child, null));
      else complex.set(name, decode(child, complex.get(name)));
    }
    return complex;
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }

  private final InputStream in;
}
