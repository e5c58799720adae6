// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.datatable;

import java.util.Comparator;

/**
 * Orders the rows of a data table by the numbers in one column.
 */
public class DataTableNaturalSortProvider {

	private final Comparator<SimpleDataTableRow> comparator;

	public DataTableNaturalSortProvider(int column, boolean ascending) {
		Comparator<SimpleDataTableRow> byColumn = Comparator.comparingDouble(row -> row.getValue(column));
		this.comparator = ascending ? byColumn : byColumn.reversed();
	}

	public Comparator<SimpleDataTableRow> getComparator() {
		return comparator;
	}
}
