// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import java.util.Comparator;
import java.util.stream.IntStream;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;

/**
 * A view of the rows of an example set ordered by the values of one attribute; a missing value counts
 * as the largest.
 */
public class SortedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	public static final int INCREASING = 0;
	public static final int DECREASING = 1;

	private final ExampleSet parent;
	private final int[] rows;

	public SortedExampleSet(ExampleSet exampleSet, Attribute sortingAttribute, int sortingDirection) {
		this.parent = (ExampleSet) exampleSet.clone();
		Comparator<Integer> order = Comparator.comparingDouble(row -> parent.getExample(row).getValue(sortingAttribute));
		this.rows = IntStream.range(0, parent.size()).boxed().sorted(sortingDirection == DECREASING ? order.reversed() : order)
				.mapToInt(Integer::intValue).toArray();
	}

	public SortedExampleSet(SortedExampleSet exampleSet) {
		this.parent = (ExampleSet) exampleSet.parent.clone();
		this.rows = exampleSet.rows;
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public int size() {
		return rows.length;
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(rows[index]).getDataRow(), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}
}
