// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;

/**
 * A view of the rows of one part of a partitioned example set.
 */
public class SplittedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final Partition partition;
	private int[] selectedRows = new int[0];

	public SplittedExampleSet(ExampleSet exampleSet, Partition partition) {
		this.parent = (ExampleSet) exampleSet.clone();
		this.partition = partition;
	}

	/** A copy that keeps the current selection, whatever the original selects later. */
	public SplittedExampleSet(SplittedExampleSet exampleSet) {
		this.parent = (ExampleSet) exampleSet.parent.clone();
		this.partition = exampleSet.partition;
		this.selectedRows = exampleSet.selectedRows;
		getAnnotations().putAll(exampleSet.getAnnotations());
	}

	/** Shows the rows of this part only. */
	public void selectSingleSubset(int index) {
		selectedRows = partition.getRows(index);
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public int size() {
		return selectedRows.length;
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(selectedRows[index]).getDataRow(), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}
}
