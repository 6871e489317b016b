/*
 * Parses an XML raw resource with SAX and returns the elements below the root as name and text
 * pairs. parse builds a fresh instance because elements, current and text are instance state that
 * ElementHandler, an inner class, fills as callbacks arrive. The first startElement only creates
 * the list, so the root element is never recorded; each later element becomes current and is
 * stored when it ends, with its collected character data as value.
 */
package com.zenrivio.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser of elements
 */
public class XmlElementParser {
    ArrayList<NamedValue> elements = null;
    NamedValue current = null;
    String text = "";

    /**
     * Static parse function
     *
     * @param context Context to use
     * @param id Resource Identifier
     * @return array of elements found in document
     */
    public static NamedValue[] parse(Context context, int id) {
        XmlElementParser parser = new XmlElementParser();
        return parser.parseResource(context, id);
    }

    private NamedValue[] parseResource(Context context, int id) {

        InputStream resourceStream = context.getResources().openRawResource(id);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            ElementHandler handler = new ElementHandler();
            xmlReader.setContentHandler(handler);
            // Parse errors are swallowed, so the result holds whatever elements were collected
            // before the failure.
            xmlReader.parse(new InputSource(resourceStream));
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
        } catch (IOException e) {
        } finally {
            try {
                resourceStream.close();
            } catch (Exception e) {
                // cleanup
            }
        }

        return elements.toArray(new NamedValue[elements.size()]);
    }

    public class ElementHandler extends DefaultHandler {
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Append any character data
            if (current != null) {
                if (ch != null && length > 0) {
                    // Copies only the slice from start to start plus length, since SAX may split
                    // one element's text across several calls; the pieces are joined.
                    text = text + new String(ch).substring(start, start + length);
                }

                super.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // End of element
            if (current != null) {

                if (text != "") {
                    current.value = text;
                    text = "";
                }

                // A nested element replaces current when it starts, so the outer element's end
                // finds current null and is not stored: for <a><b>x</b></a> below the root only b
                // with value "x" is kept.
                elements.add(current);
                current = null;
            }
            super.endElement(uri, localName, name);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

            if (elements == null) {
                elements = new ArrayList<NamedValue>();

            } else {
                // The local name becomes the name; value starts empty and stays so if no character
                // data arrives.
                current = new NamedValue(localName, "");
                super.startElement(uri, localName, name, attributes);
            }

        }
    }
}
