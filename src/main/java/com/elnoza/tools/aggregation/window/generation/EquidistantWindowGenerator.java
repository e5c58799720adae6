/*
 * Builds a series of windows that all have the width of the last window and are spaced a fixed
 * absolute shift apart, stepping from the last window backwards. evaluateParameters fills the
 * fields from the operator, and generateWindows then reads only those fields, so it has to be
 * called after evaluateParameters.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.tools.container.Pair;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EquidistantWindowGenerator extends AbstractWindowGenerator {

	public static final String PARAMETER_ABSOLUTE_SHIFT = "absolute_shift";

	private int numberOfWindows;
	private int lastWindowRelativeEnd;
	private int lastWindowSize;
	private int shift;

	@Override
	public String getName() {
		return "Equidistant";
	}

	@Override
	public List<ParameterType> getParameterTypes(Operator operator) {
		ParameterTypeInt type;
		// The range allows zero or negative shifts, so windows may repeat in place or move forward
		// instead of back.
		type = new ParameterTypeInt(PARAMETER_ABSOLUTE_SHIFT, "Absolute shift of the next window, if multiple windows are to be defined. The next window will start and end this number of time units or row before the last one.",
				Integer.MIN_VALUE, Integer.MAX_VALUE);
		type.setDefaultValue(10);
		return Collections.singletonList(type);
	}

	/**
	 * Until this runs, every field is zero, and generateWindows returns an empty list.
	 */
	@Override
	public EquidistantWindowGenerator evaluateParameters(Operator operator, int numberOfWindows, int lastWindowRelativeEnd, int lastWindowSize) throws UserError {
		this.numberOfWindows = numberOfWindows;
		this.lastWindowRelativeEnd = lastWindowRelativeEnd;
		this.lastWindowSize = lastWindowSize;
		shift = operator.getParameterAsInt(PARAMETER_ABSOLUTE_SHIFT);
		return this;
	}

	@Override
	public List<Pair<Integer, Integer>> generateWindows() {
		List<Pair<Integer, Integer>> windows = new LinkedList<>();

		// Example with end 0, size 10, shift 10 and 3 windows: the loop yields (-10,0), then
		// (-20,-10), then (-30,-20), so the first pair in the list is always the last window.
		int start = lastWindowRelativeEnd - lastWindowSize;
		int end = lastWindowRelativeEnd;
		for (int i = 0; i < numberOfWindows; i++) {
			windows.add(new Pair<>(start, end));
			start -= shift;
			end -= shift;
		}

		return windows;
	}

}
