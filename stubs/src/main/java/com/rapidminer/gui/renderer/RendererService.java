// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.renderer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.rapidminer.operator.IOObject;
import com.rapidminer.tools.OperatorService;
import com.rapidminer.tools.XMLException;

/**
 * The renderers registered for each class of result objects.
 */
public class RendererService {

	private static final Map<Class<?>, List<AbstractRenderer>> RENDERERS = new LinkedHashMap<>();

	public static synchronized void registerRenderer(Class<?> objectClass, AbstractRenderer renderer) {
		RENDERERS.computeIfAbsent(objectClass, key -> new ArrayList<>()).add(renderer);
	}

	/** The renderers registered for the object's class or a supertype of it, in their order. */
	public static synchronized List<AbstractRenderer> getRenderers(Object object) {
		List<AbstractRenderer> renderers = new ArrayList<>();
		RENDERERS.forEach((objectClass, list) -> {
			if (objectClass.isInstance(object)) {
				renderers.addAll(list);
			}
		});
		return renderers;
	}

	/**
	 * Registers the IO objects an ioobjects XML lists: each {@code <ioobject name=".." class="..">}
	 * under its name, with the renderers its {@code <renderer>} elements name.
	 */
	public static void registerIOObjects(InputStream ioObjectsXml, ClassLoader classLoader) throws XMLException {
		try {
			NodeList ioObjects = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ioObjectsXml).getElementsByTagName("ioobject");
			for (int i = 0; i < ioObjects.getLength(); i++) {
				Element ioObject = (Element) ioObjects.item(i);
				Class<? extends IOObject> objectClass = Class.forName(ioObject.getAttribute("class"), true, classLoader).asSubclass(IOObject.class);
				OperatorService.registerIOObjectClass(ioObject.getAttribute("name"), objectClass);
				NodeList renderers = ioObject.getElementsByTagName("renderer");
				for (int j = 0; j < renderers.getLength(); j++) {
					registerRenderer(objectClass, (AbstractRenderer) Class.forName(renderers.item(j).getTextContent().trim(), true, classLoader)
							.getConstructor().newInstance());
				}
			}
		} catch (Exception e) {
			throw new XMLException("Cannot register IO objects: " + e, e);
		}
	}

	/**
	 * The name the class is registered under, or else that of its nearest registered superclass or
	 * interface, or else its simple name.
	 */
	public static String getName(Class<?> objectClass) {
		String name = null;
		Class<?> nearest = null;
		for (String candidate : OperatorService.getIOObjectsNames()) {
			Class<?> registered = OperatorService.getIOObjectClass(candidate);
			if (registered.isAssignableFrom(objectClass) && (nearest == null || nearest.isAssignableFrom(registered))) {
				name = candidate;
				nearest = registered;
			}
		}
		return name != null ? name : objectClass.getSimpleName();
	}
}
