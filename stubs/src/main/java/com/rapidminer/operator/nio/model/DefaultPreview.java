// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.tools.ProgressListener;

/**
 * The rows of a result set as a table of text.
 */
public class DefaultPreview extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final String[] columnNames;
	private final List<String[]> rows = new ArrayList<>();

	public DefaultPreview(DataResultSet resultSet, ProgressListener listener) throws OperatorException {
		columnNames = resultSet.getColumnNames();
		while (resultSet.hasNext()) {
			resultSet.next(listener);
			String[] row = new String[columnNames.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = resultSet.isMissing(i) ? "?"
						: resultSet.getNativeValueType(i) == DataResultSet.ValueType.NUMBER ? String.valueOf(resultSet.getNumber(i)) : resultSet.getString(i);
			}
			rows.add(row);
		}
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}
}
