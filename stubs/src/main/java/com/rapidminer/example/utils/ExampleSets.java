// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.utils;

import java.util.List;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.table.MemoryExampleTable;

/**
 * Creates example tables and sets.
 */
public class ExampleSets {

	/** A builder of an example set without attributes. */
	public static ExampleSetBuilder from() {
		return new ExampleSetBuilder(new java.util.ArrayList<>());
	}

	/** An empty table with columns for the attributes. */
	public static GrowingExampleTable createTableFrom(List<Attribute> attributes) {
		return new MemoryExampleTable(attributes);
	}
}
