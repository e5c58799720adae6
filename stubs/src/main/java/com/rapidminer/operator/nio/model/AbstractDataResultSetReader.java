// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.io.AbstractExampleSource;
import com.rapidminer.operator.nio.file.FileInputPortHandler;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.Tools;

/**
 * A reader that translates the rows of a {@link DataResultSet} into an example set. The file comes
 * from the port "file" or else from the file parameter. The column meta data list may name, drop,
 * type and give roles to columns by index, each as {@code name.selected.value_type.role}; the types
 * of columns it leaves out are taken from the result set or else guessed from the cells.
 */
public abstract class AbstractDataResultSetReader extends AbstractExampleSource {

	public static final String PARAMETER_META_DATA = "data_set_meta_data_information";

	private final InputPort fileInputPort = getInputPorts().createPort("file");

	public AbstractDataResultSetReader(OperatorDescription description) {
		super(description);
		fileInputPort.addPrecondition(new SimplePrecondition(fileInputPort, new MetaData(FileObject.class), false));
	}

	protected abstract DataResultSetFactory getDataResultSetFactory() throws OperatorException;

	/** The format that numbers in text cells are parsed with; null for plain decimal numbers. */
	protected NumberFormat getNumberFormat() throws OperatorException {
		return null;
	}

	protected abstract String getFileParameterName();

	protected abstract String getFileExtension();

	protected String[] getFileExtensions() {
		return new String[] { getFileExtension() };
	}

	public InputPort getFileInputPort() {
		return fileInputPort;
	}

	/** The file at the file port, or else the one the file parameter names. */
	public File getSelectedFile() throws OperatorException {
		FileObject fileObject = getFileInputPort().getDataOrNull(FileObject.class);
		if (fileObject != null) {
			return fileObject.getFile();
		}
		String fileName = getParameterAsString(getFileParameterName());
		if (fileName == null) {
			throw new UndefinedParameterError(getFileParameterName(), this);
		}
		return new File(fileName);
	}

	protected ParameterType makeFileParameterType() {
		return FileInputPortHandler.makeFileParameterType(this, getFileParameterName(), "Name of the file to read the data from.", () -> fileInputPort,
				true, getFileExtensions());
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		try (DataResultSetFactory factory = getDataResultSetFactory()) {
			DataResultSet resultSet = factory.makeDataResultSet(this);
			try {
				return transformDataResultSet(resultSet);
			} finally {
				resultSet.close();
			}
		}
	}

	/** Reads every row the result set still gives, each after moving to it, into an example set. */
	protected ExampleSet transformDataResultSet(DataResultSet dataResultSet) throws OperatorException {
		int columns = dataResultSet.getNumberOfColumns();
		List<Object[]> rows = new ArrayList<>();
		while (dataResultSet.hasNext()) {
			dataResultSet.next(null);
			Object[] row = new Object[columns];
			for (int i = 0; i < columns; i++) {
				if (!dataResultSet.isMissing(i)) {
					row[i] = dataResultSet.getNativeValueType(i) == DataResultSet.ValueType.NUMBER ? dataResultSet.getNumber(i) : dataResultSet.getString(i);
				}
			}
			rows.add(row);
		}
		String[] names = dataResultSet.getColumnNames().clone();
		int[] types = dataResultSet.getValueTypes().clone();
		boolean[] selected = new boolean[columns];
		Arrays.fill(selected, true);
		String[] roles = new String[columns];
		for (String[] entry : getParameterList(PARAMETER_META_DATA)) {
			int column = Integer.parseInt(entry[0].trim());
			String[] parts = entry[1].split("\\.");
			if (column >= columns || parts.length < 4) {
				continue;
			}
			names[column] = String.join(".", Arrays.copyOf(parts, parts.length - 3));
			selected[column] = Boolean.parseBoolean(parts[parts.length - 3]);
			types[column] = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(parts[parts.length - 2]);
			if (types[column] < 0) {
				throw new UserError(this, 112, parts[parts.length - 2]);
			}
			roles[column] = parts[parts.length - 1];
		}
		Attribute[] attributes = new Attribute[columns];
		List<Attribute> selectedAttributes = new ArrayList<>();
		for (int i = 0; i < columns; i++) {
			if (selected[i]) {
				attributes[i] = AttributeFactory.createAttribute(names[i], types[i] == Ontology.ATTRIBUTE_VALUE ? guessType(rows, i) : types[i]);
				selectedAttributes.add(attributes[i]);
			}
		}
		GrowingExampleTable table = ExampleSets.createTableFrom(selectedAttributes);
		NumberFormat format = getNumberFormat();
		for (Object[] row : rows) {
			double[] values = new double[selectedAttributes.size()];
			int index = 0;
			for (int i = 0; i < columns; i++) {
				if (attributes[i] != null) {
					values[index++] = value(attributes[i], row[i], format);
				}
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		ExampleSet result = table.createExampleSet();
		for (int i = 0; i < columns; i++) {
			if (attributes[i] != null && roles[i] != null && !roles[i].equals(Attributes.ATTRIBUTE_NAME)) {
				result.getAttributes().setSpecialAttribute(attributes[i], roles[i]);
			}
		}
		result.setSource(getName());
		return result;
	}

	/** The cell as the attribute stores it; a text that is no number is read as missing. */
	private static double value(Attribute attribute, Object cell, NumberFormat format) {
		if (cell == null) {
			return Double.NaN;
		}
		if (attribute.isNominal()) {
			return attribute.getMapping().mapString(cell instanceof Number ? Tools.formatIntegerIfPossible(((Number) cell).doubleValue()) : (String) cell);
		}
		if (cell instanceof Number) {
			return ((Number) cell).doubleValue();
		}
		try {
			return format == null ? Double.parseDouble((String) cell) : format.parse((String) cell).doubleValue();
		} catch (NumberFormatException | java.text.ParseException e) {
			return Double.NaN;
		}
	}

	/** Integer while every cell is a whole number, real while every cell is a number, else polynominal. */
	private static int guessType(List<Object[]> rows, int column) {
		int type = Ontology.INTEGER;
		for (Object[] row : rows) {
			Object cell = row[column];
			if (cell == null) {
				continue;
			}
			try {
				double value = cell instanceof Number ? ((Number) cell).doubleValue() : Double.parseDouble((String) cell);
				if (value != Math.rint(value) || String.valueOf(cell).contains(".")) {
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
		types.add(makeFileParameterType());
		types.add(new ParameterTypeList(PARAMETER_META_DATA, "Name, whether selected, value type and role of columns by index, as name.true.integer.attribute.",
				new ParameterTypeInt("column_index", "The index of the column.", 0, Integer.MAX_VALUE),
				new ParameterTypeString("attribute_meta_data_information", "The column as name.selected.value_type.role."), true));
		return types;
	}
}
