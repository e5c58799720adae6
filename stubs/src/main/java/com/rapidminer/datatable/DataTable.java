// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.datatable;

/**
 * A named table of numeric rows that a process keeps for logging.
 */
public interface DataTable extends Iterable<SimpleDataTableRow> {

	String getName();

	void add(SimpleDataTableRow row);
}
