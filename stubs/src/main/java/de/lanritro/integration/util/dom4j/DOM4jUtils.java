/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util.dom4j;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;

import de.lanritro.integration.util.x4documents.X4DocumentFactory;

public final class DOM4jUtils {
  private DOM4jUtils() {
  }

  public static Document createDocumentWithRootElement(String name) {
    return DocumentHelper.createDocument(DocumentHelper.createElement(name));
  }

  /** The document written as XML and parsed again into a namespace-aware DOM. */
  public static org.w3c.dom.Document toDOM(Document document) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    byte[] xml = X4DocumentFactory.createX4Document(document).getAsByteArray();
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  public static Document toDOM4j(org.w3c.dom.Document document) {
    return new DOMReader().read(document);
  }

  public static List<Element> elements(Element element) {
    return element.elements();
  }

  public static List<Attribute> attributes(Element element) {
    return element.attributes();
  }

  public static List<Node> selectNodes(Document document, String xpath) {
    return document.selectNodes(xpath);
  }
}
