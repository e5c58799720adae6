// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.table;

/**
 * An example table that rows can be added to.
 */
public interface GrowingExampleTable extends ExampleTable {

	void addDataRow(DataRow row);
}
