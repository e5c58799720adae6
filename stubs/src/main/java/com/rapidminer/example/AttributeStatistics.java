// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics an attribute keeps: missing values for every attribute, sums, extremes and
 * variance for numerical and date attributes, and value counts for nominal ones.
 */
public class AttributeStatistics implements Statistics {

	private static final long serialVersionUID = 1L;

	private final boolean nominal;
	private long unknown;
	private double sum, sumSquares, weightSum, weightedSum, weightedSumSquares, minimum, maximum;
	private long count;
	private Map<Integer, Long> counts = new HashMap<>();

	public AttributeStatistics(boolean nominal) {
		this.nominal = nominal;
	}

	@Override
	public void startCounting(Attribute attribute) {
		unknown = count = 0;
		sum = sumSquares = weightSum = weightedSum = weightedSumSquares = 0;
		minimum = Double.POSITIVE_INFINITY;
		maximum = Double.NEGATIVE_INFINITY;
		counts = new HashMap<>();
	}

	@Override
	public void count(double value, double weight) {
		if (Double.isNaN(value)) {
			unknown++;
			return;
		}
		if (Double.isNaN(weight)) {
			weight = 1;
		}
		count++;
		if (nominal) {
			counts.merge((int) value, 1L, Long::sum);
			return;
		}
		sum += value;
		sumSquares += value * value;
		weightSum += weight;
		weightedSum += weight * value;
		weightedSumSquares += weight * value * value;
		minimum = Math.min(minimum, value);
		maximum = Math.max(maximum, value);
	}

	@Override
	public boolean handleStatistics(String name) {
		if (UNKNOWN.equals(name)) {
			return true;
		}
		if (nominal) {
			return MODE.equals(name) || LEAST.equals(name) || COUNT.equals(name);
		}
		return AVERAGE.equals(name) || AVERAGE_WEIGHTED.equals(name) || VARIANCE.equals(name) || VARIANCE_WEIGHTED.equals(name)
				|| MINIMUM.equals(name) || MAXIMUM.equals(name) || SUM.equals(name) || SUM_WEIGHTED.equals(name);
	}

	@Override
	public double getStatistics(Attribute attribute, String name, String parameter) {
		if (UNKNOWN.equals(name)) {
			return unknown;
		}
		if (nominal) {
			if (COUNT.equals(name)) {
				int index = parameter == null ? -1 : attribute.getMapping().getIndex(parameter);
				return parameter == null ? count : counts.getOrDefault(index, 0L);
			}
			int best = -1;
			for (Map.Entry<Integer, Long> entry : counts.entrySet()) {
				boolean better = best < 0 || (MODE.equals(name) ? entry.getValue() > counts.get(best) : entry.getValue() < counts.get(best));
				if (better) {
					best = entry.getKey();
				}
			}
			return best < 0 ? Double.NaN : best;
		}
		if (count == 0) {
			return Double.NaN;
		}
		switch (name) {
			case AVERAGE:
				return sum / count;
			case AVERAGE_WEIGHTED:
				return weightedSum / weightSum;
			case VARIANCE:
				return count < 2 ? 0 : Math.max(0, (sumSquares - sum * sum / count) / (count - 1));
			case VARIANCE_WEIGHTED:
				return Math.max(0, weightedSumSquares / weightSum - Math.pow(weightedSum / weightSum, 2));
			case MINIMUM:
				return minimum;
			case MAXIMUM:
				return maximum;
			case SUM:
				return sum;
			case SUM_WEIGHTED:
				return weightedSum;
			default:
				return Double.NaN;
		}
	}

	@Override
	public AttributeStatistics clone() {
		try {
			AttributeStatistics clone = (AttributeStatistics) super.clone();
			clone.counts = new HashMap<>(counts);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
