// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.model.AbstractDataResultSetReader;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.DataResultSetFactory;
import com.rapidminer.operator.nio.model.ParseException;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.ProgressListener;

/**
 * The host's CSV reader, in its plainest form: the file is read line by line, and columns the meta
 * data leaves out are typed integer, real or polynominal from their values; empty cells and "?" are
 * missing. With first_row_as_names, the first row the translation meets holds the names and is
 * skipped.
 */
public class CSVExampleSource extends AbstractDataResultSetReader {

	public static final String PARAMETER_CSV_FILE = "csv_file";
	public static final String PARAMETER_COLUMN_SEPARATORS = "column_separators";
	public static final String PARAMETER_FIRST_ROW_AS_NAMES = "first_row_as_names";
	public static final String PARAMETER_META_DATA = "data_set_meta_data_information";

	public CSVExampleSource(OperatorDescription description) {
		super(description);
	}

	@Override
	protected String getFileParameterName() {
		return PARAMETER_CSV_FILE;
	}

	@Override
	protected String getFileExtension() {
		return "csv";
	}

	@Override
	protected DataResultSetFactory getDataResultSetFactory() throws OperatorException {
		return new DataResultSetFactory() {

			@Override
			public DataResultSet makeDataResultSet(Operator operator) throws OperatorException {
				return new CSVResultSet(getSelectedFile());
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	protected ExampleSet transformDataResultSet(DataResultSet dataResultSet) throws OperatorException {
		if (getParameterAsBoolean(PARAMETER_FIRST_ROW_AS_NAMES) && dataResultSet.hasNext()) {
			dataResultSet.next(null);
		}
		return super.transformDataResultSet(dataResultSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Only three parameters are declared here, whereas the host's CSV reader also offers
		// encoding, quoting, comment skipping, trimming, starting row and date format among
		// others.
		types.add(new ParameterTypeString(PARAMETER_COLUMN_SEPARATORS, "Regular expression that separates the columns.", ";"));
		types.add(new ParameterTypeBoolean(PARAMETER_FIRST_ROW_AS_NAMES, "Whether the first row holds the column names.", true));
		types.add(new ParameterTypeList(PARAMETER_META_DATA, "The columns by index, each as name.selected.type.role.", new ParameterTypeString("column_index", "The column."),
				new ParameterTypeString("attribute_meta_data_information", "name.selected.type.role")));
		return types;
	}

	/** The non-blank lines of the file as rows of text cells, the first line included. */
	private class CSVResultSet implements DataResultSet {

		private final File file;
		private final BufferedReader reader;
		private final String separators;
		private final String[] names;
		private String nextLine;
		private String[] row;

		CSVResultSet(File file) throws OperatorException {
			this.file = file;
			separators = getParameterAsString(PARAMETER_COLUMN_SEPARATORS);
			try {
				// The encoding is fixed to UTF-8 in this stub, while the host reads the file in
				// the encoding its parameter selects.
				reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
				nextLine = readLine();
			} catch (IOException e) {
				throw new UserError(CSVExampleSource.this, e, 302, file, e.getMessage());
			}
			String[] first = nextLine == null ? new String[0] : nextLine.split(separators, -1);
			names = new String[first.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = getParameterAsBoolean(PARAMETER_FIRST_ROW_AS_NAMES) ? first[i].trim() : "att" + (i + 1);
			}
		}

		private String readLine() throws IOException {
			String line = reader.readLine();
			while (line != null && line.trim().isEmpty()) {
				line = reader.readLine();
			}
			return line;
		}

		@Override
		public boolean hasNext() {
			return nextLine != null;
		}

		@Override
		public void next(ProgressListener listener) throws OperatorException {
			// Cells are split by the separator regex alone, so a separator inside quotes still
			// splits here, unlike the host, which honors quotes by default.
			row = nextLine.split(separators, -1);
			try {
				nextLine = readLine();
			} catch (IOException e) {
				throw new UserError(CSVExampleSource.this, e, 302, file, e.getMessage());
			}
		}

		@Override
		public int getNumberOfColumns() {
			return names.length;
		}

		@Override
		public String[] getColumnNames() {
			return names;
		}

		@Override
		public boolean isMissing(int columnIndex) {
			String cell = getString(columnIndex);
			return cell.isEmpty() || cell.equals("?");
		}

		@Override
		public Number getNumber(int columnIndex) throws ParseException {
			try {
				return Double.parseDouble(getString(columnIndex));
			} catch (NumberFormatException e) {
				throw new ParseException("Not a number: " + getString(columnIndex));
			}
		}

		@Override
		public String getString(int columnIndex) {
			return columnIndex < row.length ? row[columnIndex].trim() : "";
		}

		@Override
		public Date getDate(int columnIndex) throws ParseException {
			// No date is ever read here, unlike the host, which parses date cells with its date
			// format.
			throw new ParseException("Dates are not read from CSV cells: " + getString(columnIndex));
		}

		@Override
		public ValueType getNativeValueType(int columnIndex) {
			return ValueType.STRING;
		}

		@Override
		public void close() throws OperatorException {
			try {
				reader.close();
			} catch (IOException e) {
				throw new UserError(CSVExampleSource.this, e, 302, file, e.getMessage());
			}
		}

		@Override
		public int[] getValueTypes() {
			return new int[names.length];
		}
	}
}
