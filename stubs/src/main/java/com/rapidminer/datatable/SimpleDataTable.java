// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A data table that holds its rows in order. A nominal column stores the index of each value
 * mapped to it.
 */
public class SimpleDataTable implements DataTable {

	private final String name;
	private final String[] columnNames;
	private final List<SimpleDataTableRow> rows = new ArrayList<>();
	private final Map<Integer, List<String>> mappings = new HashMap<>();

	public SimpleDataTable(String name, String[] columnNames) {
		this.name = name;
		this.columnNames = columnNames;
	}

	@Override
	public String getName() {
		return name;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public int getNumberOfColumns() {
		return columnNames.length;
	}

	/** Whether the column holds times in milliseconds; none does unless a subclass says so. */
	public boolean isDateTime(int columnIndex) {
		return false;
	}

	/** The index of the value in the column's mapping, added if new. */
	public int mapString(int column, String value) {
		List<String> mapping = mappings.computeIfAbsent(column, c -> new ArrayList<>());
		if (!mapping.contains(value)) {
			mapping.add(value);
		}
		return mapping.indexOf(value);
	}

	@Override
	public synchronized void add(SimpleDataTableRow row) {
		rows.add(row);
	}

	@Override
	public synchronized Iterator<SimpleDataTableRow> iterator() {
		return new ArrayList<>(rows).iterator();
	}
}
