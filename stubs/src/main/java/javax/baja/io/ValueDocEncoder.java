// Stand-in for the host framework: writes a value, with all its slots, as an XML document. Each
// slot is a <p> element with its name (n) and type spec (t); a simple carries its encoding (v), a
// complex its slots as child elements, a dynamic slot is marked d="true".
package javax.baja.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueDocEncoder
  implements AutoCloseable
{
  public ValueDocEncoder(File file) throws IOException
  {
    out = new FileOutputStream(file);
  }

  public void encodeDocument(BValue value) throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(encode(doc, "root", value));
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out));
  }

  private static Element encode(Document doc, String name, BValue value)
  {
    Element e = doc.createElement("p");
    e.setAttribute("n", name);
    e.setAttribute("t", value.getType().toString());
    if (value instanceof BSimple)
    {
      e.setAttribute("v", ((BSimple)value).encodeToString());
      return e;
    }
    SlotCursor<Property> c = ((BComplex)value).getProperties();
    while (c.next())
    {
      if (c.get() == null) continue;
      Element child = encode(doc, c.slot().getName(), c.get());
      if (c.slot().isDynamic()) child.setAttribute("d", "true");
      e.appendChild(child);
    }
    return e;
  }

  @Override
  public void close() throws IOException
  {
    out.close();
  }

  private final OutputStream out;
}
