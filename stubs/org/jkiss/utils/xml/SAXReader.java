// Stand-in of the host application's SAX reader, on the JDK's SAX parser.
package org.jkiss.utils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML stream and hands its elements and text to a listener.
 */
public class SAXReader {

    private final InputStream inputStream;

    public SAXReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void parse(SAXListener listener) throws IOException, XMLException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Listeners read local names and attributes by local name, which only namespaces fill.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(inputStream, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    try {
                        listener.saxStartElement(SAXReader.this, uri, localName, attributes);
                    } catch (XMLException e) {
                        throw new SAXException(e);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    try {
                        listener.saxEndElement(SAXReader.this, uri, localName);
                    } catch (XMLException e) {
                        throw new SAXException(e);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    listener.saxText(SAXReader.this, new String(ch, start, length));
                }
            });
        } catch (SAXException e) {
            // A listener's own error comes out as itself.
            if (e.getException() instanceof XMLException listenerError) {
                throw listenerError;
            }
            throw new XMLException("Malformed XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new XMLException("No SAX parser", e);
        }
    }
}
