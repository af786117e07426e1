/*
 * Replaces android.util.Xml.parse(String, ContentHandler) under Robolectric with JDK SAX parsing.
 * The XML string is read by a namespace-aware parser, and every event goes to the given handler;
 * parser errors are thrown to the caller.
 */
package com.garrorel.pcradiq;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Host part: Android parses with the native expat library, which Robolectric lacks; the JDK's
 * namespace-aware SAX parser does the same job here.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws Exception {
		// newDefaultInstance takes the JDK's built-in parser and ignores other SAX providers on
		// the classpath.
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		// Without namespace awareness the JDK parser passes an empty localName to startElement and
		// endElement.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
