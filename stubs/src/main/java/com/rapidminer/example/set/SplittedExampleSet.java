// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.tools.RandomGenerator;

/**
 * A view of the rows of one part of a partitioned example set.
 */
public class SplittedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	public static final int LINEAR_SAMPLING = 0;
	public static final int SHUFFLED_SAMPLING = 1;
	public static final int STRATIFIED_SAMPLING = 2;
	public static final String[] SAMPLING_NAMES = { "linear sampling", "shuffled sampling", "stratified sampling", "automatic" };

	private final ExampleSet parent;
	private final Partition partition;
	private int[] selectedRows = new int[0];

	public SplittedExampleSet(ExampleSet exampleSet, Partition partition) {
		this.parent = (ExampleSet) exampleSet.clone();
		this.partition = partition;
	}

	/**
	 * Two parts: part 0 holds the ratio's share of the rows, part 1 the rest. Linear sampling takes
	 * the first rows; the others draw them at random, and stratified or automatic sampling draws
	 * that share from each value of a nominal label.
	 */
	public SplittedExampleSet(ExampleSet exampleSet, double splitRatio, int samplingType, boolean useLocalRandomSeed, int seed) {
		this(exampleSet, new Partition(split(exampleSet, splitRatio, samplingType, RandomGenerator.getRandomGenerator(useLocalRandomSeed, seed)), 2));
	}

	private static int[] split(ExampleSet exampleSet, double splitRatio, int samplingType, Random random) {
		Attribute label = exampleSet.getAttributes().getLabel();
		boolean stratified = samplingType >= STRATIFIED_SAMPLING && label != null && label.isNominal();
		Map<Double, List<Integer>> groups = new LinkedHashMap<>();
		for (int row = 0; row < exampleSet.size(); row++) {
			double group = stratified ? exampleSet.getExample(row).getValue(label) : 0;
			groups.computeIfAbsent(group, g -> new ArrayList<>()).add(row);
		}
		int[] elements = new int[exampleSet.size()];
		for (List<Integer> rows : groups.values()) {
			if (samplingType != LINEAR_SAMPLING) {
				Collections.shuffle(rows, random);
			}
			for (int i = 0; i < rows.size(); i++) {
				elements[rows.get(i)] = i < Math.round(splitRatio * rows.size()) ? 0 : 1;
			}
		}
		return elements;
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

	/** Shows the rows of all parts. */
	public void selectAllSubsets() {
		selectedRows = IntStream.range(0, parent.size()).toArray();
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
