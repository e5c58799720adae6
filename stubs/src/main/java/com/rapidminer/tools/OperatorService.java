// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorCreationException;
import com.rapidminer.operator.OperatorDescription;

/**
 * The registry of operators by key, and of IO object classes by name.
 */
public class OperatorService {

	private static final Map<String, OperatorDescription> OPERATORS = new LinkedHashMap<>();
	private static final Map<String, Class<? extends IOObject>> IO_OBJECTS = new LinkedHashMap<>();

	public static void registerOperator(OperatorDescription description) {
		OPERATORS.put(description.getKey(), description);
	}

	/**
	 * Registers the operators an operators XML lists, each key prefixed with the namespace and ':'
	 * (none when the namespace is null).
	 */
	public static void registerOperators(InputStream operatorsXml, String namespace, ClassLoader classLoader) throws XMLException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(operatorsXml);
			NodeList operators = document.getElementsByTagName("operator");
			for (int i = 0; i < operators.getLength(); i++) {
				Element operator = (Element) operators.item(i);
				String key = text(operator, "key");
				String className = text(operator, "class");
				Class<? extends Operator> operatorClass = Class.forName(className, true, classLoader).asSubclass(Operator.class);
				String name = key.replace('_', ' ');
				// Operator names here come only from the key, with underscores turned into spaces
				// and the first letter raised, so read_csv is named "Read csv". The host takes
				// operator names from the extension's operator documentation instead.
				registerOperator(new OperatorDescription(namespace == null ? key : namespace + ":" + key, operatorClass,
						Character.toUpperCase(name.charAt(0)) + name.substring(1)));
			}
		} catch (Exception e) {
			throw new XMLException("Cannot register operators: " + e, e);
		}
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	public static OperatorDescription getOperatorDescription(String key) {
		return OPERATORS.get(key);
	}

	public static Operator createOperator(String key) throws OperatorCreationException {
		OperatorDescription description = OPERATORS.get(key);
		if (description == null) {
			throw new OperatorCreationException("Unknown operator " + key, null);
		}
		return description.createOperatorInstance();
	}

	/** An operator of the registered class. */
	public static <T extends Operator> T createOperator(Class<T> operatorClass) throws OperatorCreationException {
		for (OperatorDescription description : OPERATORS.values()) {
			if (description.getOperatorClass() == operatorClass) {
				return operatorClass.cast(description.createOperatorInstance());
			}
		}
		throw new OperatorCreationException("Unregistered operator class " + operatorClass.getName(), null);
	}

	public static void registerIOObjectClass(String name, Class<? extends IOObject> ioObjectClass) {
		IO_OBJECTS.put(name, ioObjectClass);
	}

	public static Set<String> getIOObjectsNames() {
		return IO_OBJECTS.keySet();
	}

	public static Class<? extends IOObject> getIOObjectClass(String name) {
		return IO_OBJECTS.get(name);
	}

}
