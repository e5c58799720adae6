// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.performance;

import java.util.ArrayList;
import java.util.List;

import com.rapidminer.operator.ResultObjectAdapter;

/**
 * The performance criteria of a model on test data; the first is the main criterion.
 */
public class PerformanceVector extends ResultObjectAdapter implements Cloneable, Comparable<PerformanceVector> {

	private static final long serialVersionUID = 1L;

	private final List<PerformanceCriterion> criteria = new ArrayList<>();

	public void addCriterion(PerformanceCriterion criterion) {
		criteria.add(criterion);
	}

	/** The first criterion, or null for an empty vector. */
	public PerformanceCriterion getMainCriterion() {
		return criteria.isEmpty() ? null : criteria.get(0);
	}

	public int getSize() {
		return criteria.size();
	}

	public int size() {
		return criteria.size();
	}

	public PerformanceCriterion getCriterion(int index) {
		return criteria.get(index);
	}

	/** The criterion of that name, or null. */
	public PerformanceCriterion getCriterion(String name) {
		return criteria.stream().filter(criterion -> criterion.getName().equals(name)).findFirst().orElse(null);
	}

	public String[] getCriteriaNames() {
		return criteria.stream().map(PerformanceCriterion::getName).toArray(String[]::new);
	}

	/** Averages each criterion with the one of the same name in the other vector. */
	public void buildAverages(PerformanceVector other) {
		for (PerformanceCriterion criterion : criteria) {
			PerformanceCriterion otherCriterion = other.getCriterion(criterion.getName());
			if (otherCriterion != null) {
				criterion.buildAverage(otherCriterion);
			}
		}
	}

	/** The criterion at the index, for its average and standard deviation. */
	public PerformanceCriterion getAveragable(int index) {
		return criteria.get(index);
	}

	/** Compares the fitness of the main criteria: the better vector is the greater. */
	@Override
	public int compareTo(PerformanceVector other) {
		return Double.compare(getMainCriterion().getFitness(), other.getMainCriterion().getFitness());
	}

	/** A deep copy. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("PerformanceVector:");
		for (PerformanceCriterion criterion : criteria) {
			text.append("\n").append(criterion);
		}
		return text.toString();
	}
}
