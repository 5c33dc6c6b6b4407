// Stand-in for the host framework: an element of a parsed XML document.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XElem
{
  XElem(Element element) { this.element = element; }

  /**
   * @return the attribute's value, or null when the element has no such attribute
   */
  public String get(String attribute)
  {
    return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
  }

  /**
   * @return the first child element with the given name, or null
   */
  public XElem elem(String name)
  {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && ((Element)n).getTagName().equals(name)) return new XElem((Element)n);
    }
    return null;
  }

  /**
   * @return the child elements with the given name, in document order
   */
  public XElem[] elems(String name)
  {
    List<XElem> elems = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && ((Element)n).getTagName().equals(name)) elems.add(new XElem((Element)n));
    }
    return elems.toArray(new XElem[0]);
  }

  private final Element element;
}
