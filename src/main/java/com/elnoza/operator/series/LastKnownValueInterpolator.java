package com.elnoza.operator.series;

import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * A step function through a series: at each point it gives the y of the last x at or before that
 * point, and NaN before the first x. The x values must be increasing.
 */
public class LastKnownValueInterpolator implements UnivariateFunction {

	private final double[] x;
	private final double[] y;

	public LastKnownValueInterpolator(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double value(double point) {
		int index = Arrays.binarySearch(x, point);
		// A point between two x values gives -(insertion point) - 1. The last x before the point
		// lies one below the insertion point.
		if (index < 0) {
			index = -index - 2;
		}
		return index < 0 ? Double.NaN : y[index];
	}
}
