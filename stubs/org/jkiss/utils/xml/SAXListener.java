// Stand-in of the host application's SAX listener type.
package org.jkiss.utils.xml;

import org.xml.sax.Attributes;

/**
 * Takes the elements and text that a SAXReader meets.
 */
public interface SAXListener {

    void saxStartElement(SAXReader reader, String namespaceURI, String localName, Attributes attributes) throws XMLException;

    void saxEndElement(SAXReader reader, String namespaceURI, String localName) throws XMLException;

    void saxText(SAXReader reader, String data);
}
