/*
 * Builds windows stepping backwards from the last window, where the width is multiplied by an
 * integer factor after every N windows. Each step shifts the end back by a fraction of the current
 * width. evaluateParameters stores the shared window settings and reads the three generator
 * parameters. generateWindows then derives the pairs from those fields alone, so it depends on
 * evaluateParameters having run first.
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

public class ExponentialGrowingWindowGenerator extends AbstractWindowGenerator {

	private static final String PARAMETER_RELATIVE_SHIFT = "relative_shift";
	private static final String PARAMETER_MULTIPLY_WINDOW_SIZE_EVERY = "multiply_window_size_every";
	private static final String PARAMETER_WINDOW_SIZE_MULTIPLICATION_FACTOR = "window_size_multiplication_factor";

	private int numberOfWindows;
	private int lastWindowRelativeEnd;
	private int lastWindowSize;
	private double relativeShift;
	private int multiplyWindowSizeEvery;
	/**
	 * The factor is at least 1 by its parameter range, so the width never shrinks.
	 */
	private int windowSizeMultiplicationFactor;

	@Override
	public String getName() {
		return "Exponential Growth";
	}

	@Override
	public List<ParameterType> getParameterTypes(Operator operator) {
		List<ParameterType> parameterTypes = new LinkedList<>();
		ParameterType type;
		type = new ParameterTypeDouble(PARAMETER_RELATIVE_SHIFT, "Relative shift of the next window with regard to it's size, if multiple windows are to be defined. "
				+ "Use values below 1 for overlapping windows, values larger than 1 for having gaps between the windows.", 0, Double.POSITIVE_INFINITY);
		type.setDefaultValue(1d);
		parameterTypes.add(type);
		type = new ParameterTypeInt(PARAMETER_MULTIPLY_WINDOW_SIZE_EVERY, "The frequency with which the size of the window grows: "
				+ "After this number of windows the window size is multiplied by the factor below.", 1, Integer.MAX_VALUE);
		type.setDefaultValue(1);
		parameterTypes.add(type);
		type = new ParameterTypeInt(PARAMETER_WINDOW_SIZE_MULTIPLICATION_FACTOR, "The factor with which the window size is multiplied.", 1, Integer.MAX_VALUE);
		type.setDefaultValue(2);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public ExponentialGrowingWindowGenerator evaluateParameters(Operator operator, int numberOfWindows, int lastWindowRelativeEnd, int lastWindowSize) throws UserError {
		this.numberOfWindows = numberOfWindows;
		this.lastWindowRelativeEnd = lastWindowRelativeEnd;
		this.lastWindowSize = lastWindowSize;
		multiplyWindowSizeEvery = operator.getParameterAsInt(PARAMETER_MULTIPLY_WINDOW_SIZE_EVERY);
		windowSizeMultiplicationFactor = operator.getParameterAsInt(PARAMETER_WINDOW_SIZE_MULTIPLICATION_FACTOR);
		relativeShift = operator.getParameterAsDouble(PARAMETER_RELATIVE_SHIFT);
		return this;
	}

	@Override
	public List<Pair<Integer, Integer>> generateWindows() {
		List<Pair<Integer, Integer>> windows = new LinkedList<>();

		int currentWidth = lastWindowSize;
		int start = lastWindowRelativeEnd - currentWidth;
		int end = lastWindowRelativeEnd;
		for (int i = 0; i < numberOfWindows; i++) {
			windows.add(new Pair<>(start, end));

			// The shift is taken from the width of the window just added, before any growth. For
			// relative shift 1, this makes the next window end exactly where the current one
			// starts.
			int shift = (int) Math.round(currentWidth * relativeShift);
			// Windows are counted from 1 here. With multiplyWindowSizeEvery 2, the width grows
			// after the 2nd, 4th and so on. Its range starts at 1, so the modulo never divides by
			// zero.
			if ((i + 1) % multiplyWindowSizeEvery == 0) {
				currentWidth *= windowSizeMultiplicationFactor;
			}
			end -= shift;
			// Start is recomputed from the new end and the possibly grown width. Example with end
			// 0, width 10, relative shift 1, every 1 and factor 2: this gives (-10,0), (-30,-10),
			// (-70,-30).
			start = end - currentWidth;
		}

		return windows;
	}

}
