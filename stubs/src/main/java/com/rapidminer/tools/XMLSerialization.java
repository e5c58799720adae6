// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes objects as XML: an element naming the class, holding the object's serialized form.
 */
public class XMLSerialization {

	private static final XMLSerialization INSTANCE = new XMLSerialization();

	public static XMLSerialization getXMLSerialization() {
		return INSTANCE;
	}

	public void writeXML(Object object, OutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
			objectOut.writeObject(object);
		}
		String xml = "<object class=\"" + object.getClass().getName() + "\">" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</object>";
		out.write(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads an object written by {@link #writeXML(Object, OutputStream)}. */
	public Object fromXML(InputStream in) throws IOException {
		try {
			String content = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getTextContent();
			try (ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(content.trim())))) {
				return objectIn.readObject();
			}
		} catch (ClassNotFoundException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new IOException("Cannot read object from XML: " + e.getMessage(), e);
		}
	}
}
