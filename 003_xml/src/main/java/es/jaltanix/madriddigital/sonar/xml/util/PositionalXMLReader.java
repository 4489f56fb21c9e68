/*
 * Builds a W3C DOM tree from SAX events so that each element can be stamped with the line that the
 * parser's Locator reports at its start tag. A stack holds the open elements. Each element is
 * created and pushed at its start tag, then popped at its end tag and attached to its parent, or
 * to the document once the stack is empty. Character data collects in one buffer and becomes a
 * single text node of the innermost open element when the next start or end tag arrives.
 */
package es.jaltanix.madriddigital.sonar.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lee un XML a DOM y guarda en cada elemento, como user data "lineNumber", la línea de su etiqueta
 * de apertura (String), que usa XmlSensor.createIssueOnFile.
 */
public final class PositionalXMLReader {

    private PositionalXMLReader() {
    }

    /**
     * Parse errors, including a file cut off before its root closes, come out of parse as
     * SAXException, and no partial document is returned.
     */
    public static Document readXML(InputStream is) throws IOException, SAXException {
        final Document doc;
        SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // A DOCTYPE (old Spring descriptors) must not make the parser download its DTD.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser = factory.newSAXParser();
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }

        final Deque<Element> elementStack = new ArrayDeque<>();
        final StringBuilder textBuffer = new StringBuilder();
        parser.parse(is, new DefaultHandler() {
            // Locator line numbers refer to where the current event ends, so a start tag spread
            // over several lines is stamped with its last line.
            private Locator locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                addText();
                Element element = doc.createElement(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    element.setAttribute(attributes.getQName(i), attributes.getValue(i));
                }
                element.setUserData("lineNumber", String.valueOf(locator.getLineNumber()), null);
                elementStack.push(element);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                addText();
                Element closed = elementStack.pop();
                // An empty stack after the pop means the root has just closed, so it becomes the
                // document element.
                if (elementStack.isEmpty()) {
                    doc.appendChild(closed);
                } else {
                    elementStack.peek().appendChild(closed);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                textBuffer.append(ch, start, length);
            }

            // Text outside the root element is dropped.
            private void addText() {
                if (textBuffer.length() > 0 && !elementStack.isEmpty()) {
                    elementStack.peek().appendChild(doc.createTextNode(textBuffer.toString()));
                }
                // The buffer is cleared even when the text was dropped, so that text cannot reach
                // the next element.
                textBuffer.setLength(0);
            }
        });
        // Comments, processing instructions and the DOCTYPE raise no events that are handled here,
        // so the tree holds only elements, attributes and text.
        return doc;
    }

}
