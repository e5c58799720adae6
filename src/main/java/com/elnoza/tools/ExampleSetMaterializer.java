package com.elnoza.tools;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.preprocessing.MaterializeDataInMemory;

/**
 * Copies example sets into tables of their own.
 */
public class ExampleSetMaterializer {

	/**
	 * A copy of the example set in a new table that holds only its rows and attributes. The roles
	 * and annotations are kept; nominal attributes share their mappings with the original.
	 */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet) {
		ExampleSet result = MaterializeDataInMemory.materializeExampleSet(exampleSet);
		result.getAnnotations().putAll(exampleSet.getAnnotations());
		return result;
	}

	/**
	 * A copy of the example set as {@link #materializeExampleSet(ExampleSet)} makes it; its table
	 * lives on the heap, as every table here does.
	 */
	public static ExampleSet materializeExampleSetOnHeap(ExampleSet exampleSet) {
		return materializeExampleSet(exampleSet);
	}
}
