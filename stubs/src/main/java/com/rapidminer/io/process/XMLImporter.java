// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.io.process;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.rapidminer.ProcessContext;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorCreationException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.tools.OperatorService;
import com.rapidminer.tools.XMLException;
import com.rapidminer.tools.container.Pair;

/**
 * Reads the process XML: operators with their parameters, lists and enumerations, nested
 * subprocesses, and the connections between ports.
 */
public class XMLImporter {

	/** The charset of process files. */
	public static final Charset PROCESS_FILE_CHARSET = StandardCharsets.UTF_8;

	/** The root operator of the process the XML describes. */
	public static ProcessRootOperator parseProcess(String xml) throws XMLException, IOException {
		Element root = parse(xml).getDocumentElement();
		Element rootOperator = root.getTagName().equals("process") ? firstChild(root, "operator") : root;
		if (rootOperator == null) {
			throw new XMLException("No root operator in the process");
		}
		ProcessRootOperator processRoot = new ProcessRootOperator();
		readOperator(rootOperator, processRoot);
		return processRoot;
	}

	/**
	 * Puts into the context what the process's &lt;context&gt; element holds: the &lt;location&gt;s of
	 * its &lt;input&gt; and &lt;output&gt;, and the &lt;key&gt; and &lt;value&gt; of each &lt;macro&gt;.
	 */
	public static void readContext(String xml, ProcessContext context) throws XMLException, IOException {
		Element root = parse(xml).getDocumentElement();
		Element element = root.getTagName().equals("process") ? firstChild(root, "context") : null;
		if (element == null) {
			return;
		}
		List<String> inputs = new ArrayList<>();
		List<String> outputs = new ArrayList<>();
		List<Pair<String, String>> macros = new ArrayList<>();
		for (Element part : children(element)) {
			for (Element entry : children(part)) {
				if (part.getTagName().equals("macros")) {
					macros.add(new Pair<>(firstChild(entry, "key").getTextContent(), firstChild(entry, "value").getTextContent()));
				} else {
					(part.getTagName().equals("input") ? inputs : outputs).add(entry.getTextContent());
				}
			}
		}
		context.setInputRepositoryLocations(inputs);
		for (int i = 0; i < outputs.size(); i++) {
			context.setOutputRepositoryLocation(i, outputs.get(i));
		}
		context.setMacros(macros);
	}

	private static Document parse(String xml) throws XMLException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new XMLException("Cannot parse process: " + e.getMessage(), e);
		}
	}

	private static Operator createOperator(Element element) throws XMLException {
		String key = element.getAttribute("class");
		Operator operator;
		try {
			operator = OperatorService.createOperator(key);
		} catch (OperatorCreationException e) {
			throw new XMLException(e.getMessage(), e);
		}
		readOperator(element, operator);
		return operator;
	}

	private static void readOperator(Element element, Operator operator) throws XMLException {
		if (element.hasAttribute("name")) {
			operator.setName(element.getAttribute("name"));
		}
		if (element.hasAttribute("activated")) {
			operator.setEnabled(Boolean.parseBoolean(element.getAttribute("activated")));
		}
		if (element.hasAttribute("compatibility")) {
			String[] parts = element.getAttribute("compatibility").split("\\.");
			operator.setCompatibilityLevel(new com.rapidminer.operator.OperatorVersion(Integer.parseInt(parts[0]),
					parts.length > 1 ? Integer.parseInt(parts[1]) : 0, parts.length > 2 ? Integer.parseInt(parts[2]) : 0));
		}
		int subprocessIndex = 0;
		for (Element child : children(element)) {
			switch (child.getTagName()) {
				case "parameter":
					operator.setParameter(child.getAttribute("key"), child.getAttribute("value"));
					break;
				case "list":
					List<String[]> list = new ArrayList<>();
					for (Element entry : children(child)) {
						list.add(new String[] { entry.getAttribute("key"), entry.getAttribute("value") });
					}
					operator.setListParameter(child.getAttribute("key"), list);
					break;
				case "enumeration":
					List<String> values = new ArrayList<>();
					for (Element entry : children(child)) {
						values.add(entry.getAttribute("value"));
					}
					operator.setParameter(child.getAttribute("key"), com.rapidminer.parameter.ParameterTypeEnumeration.transformEnumeration2String(values));
					break;
				case "process":
					if (!(operator instanceof OperatorChain) || subprocessIndex >= ((OperatorChain) operator).getNumberOfSubprocesses()) {
						throw new XMLException("Operator " + operator.getName() + " has no subprocess " + (subprocessIndex + 1));
					}
					readSubprocess(child, ((OperatorChain) operator).getSubprocess(subprocessIndex++));
					break;
				// Other child elements, such as an operator's description, are skipped in this
				// stub, while RapidMiner's importer reads the description into the operator.
				default:
					break;
			}
		}
	}

	private static void readSubprocess(Element element, ExecutionUnit unit) throws XMLException {
		for (Element child : children(element)) {
			if (child.getTagName().equals("operator")) {
				unit.addOperator(createOperator(child));
			}
		}
		for (Element child : children(element)) {
			if (child.getTagName().equals("connect")) {
				OutputPort from;
				if (child.hasAttribute("from_op")) {
					from = findOperator(unit, child.getAttribute("from_op")).getOutputPorts().getPortByName(child.getAttribute("from_port"));
				} else {
					from = unit.getInnerSources().getPortByName(child.getAttribute("from_port"));
				}
				InputPort to;
				if (child.hasAttribute("to_op")) {
					to = findOperator(unit, child.getAttribute("to_op")).getInputPorts().getPortByName(child.getAttribute("to_port"));
				} else {
					to = unit.getInnerSinks().getPortByName(child.getAttribute("to_port"));
				}
				if (from == null || to == null) {
					throw new XMLException("Unknown port in " + describe(child));
				}
				from.connectTo(to);
			}
		}
	}

	private static Operator findOperator(ExecutionUnit unit, String name) throws XMLException {
		for (Operator operator : unit.getOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		throw new XMLException("Unknown operator " + name);
	}

	private static String describe(Element connect) {
		return "connection " + connect.getAttribute("from_op") + "." + connect.getAttribute("from_port") + " -> " + connect.getAttribute("to_op")
				+ "." + connect.getAttribute("to_port");
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Element firstChild(Element element, String tag) {
		for (Element child : children(element)) {
			if (child.getTagName().equals(tag)) {
				return child;
			}
		}
		return null;
	}
}
