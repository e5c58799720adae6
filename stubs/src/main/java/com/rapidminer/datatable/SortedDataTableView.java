// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data table seen in the order a sort provider gives; rows added go to the table behind it.
 */
public class SortedDataTableView implements DataTable {

	private final DataTable table;
	private final DataTableNaturalSortProvider sortProvider;

	public SortedDataTableView(DataTable table, DataTableNaturalSortProvider sortProvider) {
		this.table = table;
		this.sortProvider = sortProvider;
	}

	@Override
	public String getName() {
		return table.getName();
	}

	@Override
	public void add(SimpleDataTableRow row) {
		table.add(row);
	}

	@Override
	public Iterator<SimpleDataTableRow> iterator() {
		List<SimpleDataTableRow> rows = new ArrayList<>();
		table.forEach(rows::add);
		rows.sort(sortProvider.getComparator());
		return rows.iterator();
	}
}
