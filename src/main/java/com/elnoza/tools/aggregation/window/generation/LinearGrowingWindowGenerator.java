/*
 * Builds windows stepping backwards from the last window, where the width grows by a fixed amount
 * after every N windows. evaluateParameters reads the parameters and turns the increment factor
 * into an absolute increment. generateWindows walks back from the last window using only the
 * stored fields. It needs evaluateParameters to have been called first, or it returns an empty
 * list.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.tools.container.Pair;

import java.util.LinkedList;
import java.util.List;

public class LinearGrowingWindowGenerator extends AbstractWindowGenerator {

	private static final String PARAMETER_RELATIVE_SHIFT = "relative_shift";
	private static final String PARAMETER_INCREASE_WINDOW_SIZE_EVERY = "increase_window_size_every";
	private static final String PARAMETER_WINDOW_SIZE_INCREMENT_FACTOR = "window_size_increment_factor";

	private int numberOfWindows;
	private int lastWindowRelativeEnd;
	private int lastWindowSize;
	private double relativeShift;
	private int increaseWindowSizeEvery;
	/**
	 * Absolute width added on each growth step, fixed once from the initial last window size.
	 */
	private int windowSizeIncrement;

	@Override
	public String getName() {
		return "Linear Growth";
	}

	@Override
	public List<ParameterType> getParameterTypes(Operator operator) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		ParameterType type;
		type = new ParameterTypeDouble(PARAMETER_RELATIVE_SHIFT,
				"Relative shift of the earlier window with regard to the current windows size, if multiple windows are to be defined. "
						+ "Use values below 1 for overlapping windows, values larger than 1 for having gaps between the windows. "
						+ "For 1 the earlier windows will end at the beginning at the next window.",
				0, Double.POSITIVE_INFINITY);
		type.setDefaultValue(1d);
		parameterTypes.add(type);
		type = new ParameterTypeInt(PARAMETER_INCREASE_WINDOW_SIZE_EVERY,
				"The frequency with which the size of the window grows: " + "After this number of windows the window size is multiplied by the factor below.", 1,
				Integer.MAX_VALUE);
		type.setDefaultValue(1);
		parameterTypes.add(type);
		type = new ParameterTypeDouble(PARAMETER_WINDOW_SIZE_INCREMENT_FACTOR,
				"The window size will be increased by the last window width multiplied by this factor.", 0, (double) Integer.MAX_VALUE);
		type.setDefaultValue(1d);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public LinearGrowingWindowGenerator evaluateParameters(Operator operator, int numberOfWindows, int lastWindowRelativeEnd, int lastWindowSize) throws UserError {
		this.numberOfWindows = numberOfWindows;
		this.lastWindowRelativeEnd = lastWindowRelativeEnd;
		this.lastWindowSize = lastWindowSize;
		increaseWindowSizeEvery = operator.getParameterAsInt(PARAMETER_INCREASE_WINDOW_SIZE_EVERY);
		// The increment is the rounded product of the last window size and the factor. For size 10
		// and factor 0.5 this gives 5. It stays constant, so growth is linear rather than
		// compounding.
		windowSizeIncrement = (int) Math.round(lastWindowSize * operator.getParameterAsDouble(PARAMETER_WINDOW_SIZE_INCREMENT_FACTOR));
		relativeShift = operator.getParameterAsDouble(PARAMETER_RELATIVE_SHIFT);
		return this;
	}

	@Override
	public List<Pair<Integer, Integer>> generateWindows() {
		List<Pair<Integer, Integer>> windows = new LinkedList<>();

		int start = lastWindowRelativeEnd - lastWindowSize;
		int end = lastWindowRelativeEnd;
		int currentWidth = lastWindowSize;
		for (int i = 0; i < numberOfWindows; i++) {
			windows.add(new Pair<>(start, end));

			// As in the exponential generator, the shift uses the width before growth, so with
			// relative shift 1 the windows touch without overlapping.
			int shift = (int) Math.round(currentWidth * relativeShift);
			// Growth adds windowSizeIncrement instead of multiplying. The counter is 1-based, and
			// the range minimum of 1 keeps the modulo defined.
			if ((i + 1) % increaseWindowSizeEvery == 0) {
				currentWidth += windowSizeIncrement;
			}
			end -= shift;
			// Example with end 0, width 10, relative shift 1, every 1 and increment 10: this
			// yields (-10,0), (-30,-10), (-60,-30).
			start = end - currentWidth;
		}

		return windows;
	}

}
