package com.elnoza.operator;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.OperatorService;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Small helpers for operator tests: example sets written as text, operators, and the values at
 * output ports.
 */
public final class OperatorTests {

	private OperatorTests() {
	}

	/**
	 * An example set from ';'-separated lines, the first holding the names. Columns whose name
	 * ends in '$' are nominal, the others real; '?' is missing.
	 */
	public static ExampleSet exampleSet(String header, String... rows) {
		String[] names = header.split(";");
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			types[i] = names[i].endsWith("$") ? Ontology.POLYNOMINAL : Ontology.REAL;
			names[i] = names[i].replace("$", "");
		}
		ExampleSetCreator creator = new ExampleSetCreator(names, types);
		for (String row : rows) {
			String[] cells = row.split(";");
			for (int i = 0; i < names.length; i++) {
				if (types[i] == Ontology.REAL) {
					creator.setValue(names[i], cells[i].equals("?") ? Double.NaN : Double.parseDouble(cells[i]));
				} else {
					creator.setValue(names[i], cells[i]);
				}
			}
			creator.commit();
		}
		return creator.finish();
	}

	/** The operator of the key, with parameters given as key and value in turn. */
	public static Operator operator(String key, String... parameters) throws Exception {
		RapidMiner.init();
		Operator operator = OperatorService.createOperator(key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/** Hands the data to the operator's input port. */
	public static void give(Operator operator, String port, IOObject data) {
		operator.getInputPorts().getPortByName(port).receive(data);
	}

	/** The values of the attribute in the example set at the output port, joined by ','. */
	public static String values(Operator operator, String port, String attribute) throws Exception {
		ExampleSet set = operator.getOutputPorts().getPortByName(port).getDataOrNull(ExampleSet.class);
		return StreamSupport.stream(set.spliterator(), false).map(example -> example.getValueAsString(set.getAttributes().get(attribute)))
				.collect(Collectors.joining(","));
	}
}
