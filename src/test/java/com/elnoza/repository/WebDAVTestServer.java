/*
 * Runs Tomcat with a subclass of its WebDAV servlet, serving a folder read-write at the root of a
 * loopback port, either for the WebDAV repository tests or as a standalone server through main.
 * Each PROPPATCH body is parsed, and every property after the first in a prop element is moved
 * into a set or remove element of its own. The rewritten XML reaches the stock servlet through a
 * request wrapper whose input stream reads the new bytes.
 */
package com.elnoza.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.servlets.WebdavServlet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A real WebDAV server on loopback for the WebDAV repository: Tomcat's WebDAV servlet serving a
 * folder. That servlet keeps only one property of each prop element of a PROPPATCH, so the
 * requests are split into one set per property first. Started by main, it serves the folder on the
 * port until it is stopped: {@code WebDAVTestServer PORT FOLDER}.
 */
public final class WebDAVTestServer {

	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly; an unreferenced
	 * logger could be collected and lose the level set on it.
	 */
	private static final Logger TOMCAT_LOG = Logger.getLogger("org.apache");

	private WebDAVTestServer() {
	}

	/** A started server of the folder on the port of 127.0.0.1, a free one for 0. */
	public static Tomcat start(File folder, int port) throws Exception {
		// Drops Tomcat's messages below WARNING.
		TOMCAT_LOG.setLevel(Level.WARNING);
		Tomcat tomcat = new Tomcat();
		// Tomcat needs a writable base directory for its work files; a new temp directory for each
		// start keeps servers apart.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		// Binds only to loopback, not to every interface.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Context path "" serves the folder at the root, so the repository URL ends in a bare
		// slash.
		Context context = tomcat.addContext("", folder.getAbsolutePath());
		Wrapper servlet = Tomcat.addServlet(context, "dav", new SplittingWebdavServlet());
		// readonly false lets write methods such as PUT, DELETE, MKCOL and PROPPATCH change the
		// folder.
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		context.addServletMappingDecoded("/*", "dav");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		new File(args[1]).mkdirs();
		// args[0] is the port and args[1] the folder, created if absent; await blocks until the
		// server is shut down.
		start(new File(args[1]), Integer.parseInt(args[0])).getServer().await();
	}

	private static class SplittingWebdavServlet extends WebdavServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doProppatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			byte[] body;
			try {
				// Namespace-aware parsing is required for the DAV: lookup below to match.
				Document document = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(req.getInputStream());
				List<Element> properties = new ArrayList<>();
				NodeList props = document.getElementsByTagNameNS("DAV:", "prop");
				// This loop only collects. The NodeList is live, so moving nodes while walking it,
				// or while stepping with getNextSibling, would disturb both loops.
				for (int i = 0; i < props.getLength(); i++) {
					boolean first = true;
					for (Node property = props.item(i).getFirstChild(); property != null; property = property.getNextSibling()) {
						// first stays true through leading text or whitespace nodes and turns
						// false at the first element child. That element stays put and every later
						// element is collected; for example, <prop><a/><b/><c/></prop> yields b
						// and c.
						if (property instanceof Element && !first) {
							properties.add((Element) property);
						}
						first &= !(property instanceof Element);
					}
				}
				for (Element property : properties) {
					Node prop = property.getParentNode();
					// The root gets a shallow clone of the property's set or remove element,
					// holding a shallow clone of prop, and appendChild moves the property into it.
					// In the example, the root ends with three updates, each carrying one of a, b
					// and c.
					document.getDocumentElement().appendChild(prop.getParentNode().cloneNode(false)).appendChild(prop.cloneNode(false)).appendChild(property);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Serializes the rewritten document into the bytes the stock servlet will read.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
				body = out.toByteArray();
			} catch (Exception e) {
				// Any parse or transform failure reaches the container as a ServletException.
				throw new ServletException(e);
			}
			ByteArrayInputStream in = new ByteArrayInputStream(body);
			super.doProppatch(new HttpServletRequestWrapper(req) {

				@Override
				public ServletInputStream getInputStream() {
					// Every call returns a stream over the same buffer, so the rebuilt body can be
					// read only once in total.
					return new ServletInputStream() {

						@Override
						public int read() {
							return in.read();
						}

						@Override
						public boolean isFinished() {
							// Finished once the buffer has no bytes left.
							return in.available() == 0;
						}

						@Override
						public boolean isReady() {
							// Reading from memory never has to wait.
							return true;
						}

						@Override
						public void setReadListener(ReadListener listener) {
							// Asynchronous reading is not offered by this stream.
							throw new UnsupportedOperationException();
						}
					};
				}
			}, resp);
		}
	}
}
