/*
 * Stand-in, not part of the app: the device's SAX parser behind android.util.Xml.parse. Robolectric's
 * Android has no native Expat library, so its Xml.parse fails with UnsatisfiedLinkError. Registered
 * as a shadow for every test in src/test/resources/robolectric.properties; parses with the JDK's
 * namespace-aware SAX parser, as Expat does on a device.
 */
package com.velvenia.stubs;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class XmlStandIn {

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            XMLReader r = f.newSAXParser().getXMLReader();
            r.setContentHandler(handler);
            r.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
}
