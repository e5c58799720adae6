package com.elnoza;

import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.Process;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds processes and example sets for the tests.
 */
public final class ProcessTests {

	private ProcessTests() {
	}

	/** A started host and a process whose main subprocess holds the given operators and connections. */
	public static Process process(String innerXml) throws Exception {
		RapidMiner.init();
		return new Process("<process version=\"9.10\"><operator class=\"process\" name=\"Process\"><process>" + innerXml
				+ "</process></operator></process>");
	}

	/**
	 * An example set: the first row names the columns as name:type (type as in Ontology's names),
	 * the other rows hold the values, comma-separated; "?" is missing.
	 */
	public static ExampleSet data(String header, String... rows) throws Exception {
		String[] columns = header.split(",");
		String[] names = new String[columns.length];
		int[] types = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			names[i] = columns[i].split(":")[0];
			types[i] = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(columns[i].split(":")[1]);
		}
		ExampleSetCreator creator = new ExampleSetCreator(names, types, false);
		for (String row : rows) {
			String[] cells = row.split(",", -1);
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].equals("?")) {
					creator.setMissing(names[i]);
				} else {
					creator.setStringValue(names[i], cells[i]);
				}
			}
			creator.commit();
		}
		return creator.finish();
	}

	/** The values of a column as text. */
	public static List<String> column(ExampleSet set, String name) {
		Attribute attribute = set.getAttributes().get(name);
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getValueAsString(attribute));
		}
		return values;
	}
}
