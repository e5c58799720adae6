// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.tools.Ontology;

/**
 * The host's CSV reader, in its plainest form: each column is typed integer, real or polynominal
 * from its values; empty cells and "?" are missing.
 */
public class CSVExampleSource extends Operator {

	public static final String PARAMETER_CSV_FILE = "csv_file";
	public static final String PARAMETER_COLUMN_SEPARATORS = "column_separators";
	public static final String PARAMETER_FIRST_ROW_AS_NAMES = "first_row_as_names";
	public static final String PARAMETER_META_DATA = "data_set_meta_data_information";

	private final OutputPort output = getOutputPorts().createPort("output");

	public CSVExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(output, ExampleSet.class);
	}

	@Override
	public void doWork() throws OperatorException {
		File file = new File(getParameterAsString(PARAMETER_CSV_FILE));
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					rows.add(line.split(getParameterAsString(PARAMETER_COLUMN_SEPARATORS), -1));
				}
			}
		} catch (IOException e) {
			throw new UserError(this, e, 302, file, e.getMessage());
		}
		if (rows.isEmpty()) {
			output.deliver(ExampleSets.createTableFrom(new ArrayList<>()).createExampleSet());
			return;
		}
		int columns = rows.get(0).length;
		String[] names = new String[columns];
		boolean header = getParameterAsBoolean(PARAMETER_FIRST_ROW_AS_NAMES);
		for (int i = 0; i < columns; i++) {
			names[i] = header ? rows.get(0)[i].trim() : "att" + (i + 1);
		}
		List<String[]> data = header ? rows.subList(1, rows.size()) : rows;
		List<Attribute> attributes = new ArrayList<>();
		for (int i = 0; i < columns; i++) {
			attributes.add(AttributeFactory.createAttribute(names[i], guessType(data, i)));
		}
		GrowingExampleTable table = ExampleSets.createTableFrom(attributes);
		for (String[] row : data) {
			double[] values = new double[columns];
			for (int i = 0; i < columns; i++) {
				String cell = i < row.length ? row[i].trim() : "";
				Attribute attribute = attributes.get(i);
				values[i] = missing(cell) ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(cell) : Double.parseDouble(cell);
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		ExampleSet result = table.createExampleSet();
		// Of each column's entry "name.selected.type.role", the stand-in reads only the role.
		for (String[] entry : getParameterList(PARAMETER_META_DATA)) {
			String role = ParameterTypeTupel.transformString2Tupel(entry[1])[3];
			if (!role.equals(Attributes.ATTRIBUTE_NAME)) {
				result.getAttributes().setSpecialAttribute(result.getAttributes().get(names[Integer.parseInt(entry[0])]), role);
			}
		}
		result.setSource(getName());
		output.deliver(result);
	}

	private static boolean missing(String cell) {
		return cell.isEmpty() || cell.equals("?");
	}

	private static int guessType(List<String[]> rows, int column) {
		int type = Ontology.INTEGER;
		for (String[] row : rows) {
			String cell = column < row.length ? row[column].trim() : "";
			if (missing(cell)) {
				continue;
			}
			try {
				double value = Double.parseDouble(cell);
				if (value != Math.rint(value) || cell.contains(".")) {
					type = Ontology.REAL;
				}
			} catch (NumberFormatException e) {
				return Ontology.POLYNOMINAL;
			}
		}
		return type;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_CSV_FILE, "The CSV file to read."));
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATORS, "Regular expression that separates the columns.", ";"));
		types.add(new ParameterTypeBoolean(PARAMETER_FIRST_ROW_AS_NAMES, "Whether the first row holds the column names.", true));
		types.add(new ParameterTypeList(PARAMETER_META_DATA, "The columns by index, each as name.selected.type.role.", new ParameterTypeString("column_index", "The column."),
				new ParameterTypeString("attribute_meta_data_information", "name.selected.type.role")));
		return types;
	}
}
