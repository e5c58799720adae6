// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.performance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One measure of a performance vector: the mean of a score over the examples, or its root. Built
 * up from several folds, its micro average pools the examples of all folds, while its macro
 * average and standard deviation are taken over the folds' values.
 */
public class PerformanceCriterion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean rootOfMean;
	private double sum;
	private double count;
	private final List<Double> foldValues = new ArrayList<>();

	/** A criterion of one fold: the score summed over count examples. */
	public PerformanceCriterion(String name, double sum, double count, boolean rootOfMean) {
		this.name = name;
		this.rootOfMean = rootOfMean;
		this.sum = sum;
		this.count = count;
		foldValues.add(getMikroAverage());
	}

	public String getName() {
		return name;
	}

	public double getMikroAverage() {
		return rootOfMean ? Math.sqrt(sum / count) : sum / count;
	}

	public double getMakroAverage() {
		return foldValues.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
	}

	public double getMakroStandardDeviation() {
		double mean = getMakroAverage();
		return Math.sqrt(foldValues.stream().mapToDouble(value -> (value - mean) * (value - mean)).average().orElse(Double.NaN));
	}

	public double getAverage() {
		return getMakroAverage();
	}

	public double getStandardDeviation() {
		return getMakroStandardDeviation();
	}

	/** The greater the better: the average, or its negative for an error (a root of a mean). */
	public double getFitness() {
		return rootOfMean ? -getMakroAverage() : getMakroAverage();
	}

	/** Adds the folds of the other criterion to this one. */
	public void buildAverage(PerformanceCriterion other) {
		sum += other.sum;
		count += other.count;
		foldValues.addAll(other.foldValues);
	}

	@Override
	public String toString() {
		return name + ": " + getMakroAverage() + " +/- " + getMakroStandardDeviation() + " (micro average: " + getMikroAverage() + ")";
	}
}
