/*
 * Defines what a window generator must do. Each generator names itself and declares its own
 * operator parameters. evaluateParameters reads those parameters along with the shared window
 * count, end and size. generateWindows then returns (start, end) pairs based on that stored state.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.container.Pair;

import java.util.List;

public abstract class AbstractWindowGenerator {

	public abstract String getName();

	public abstract List<ParameterType> getParameterTypes(Operator operator);

	/**
	 * Implementations store the arguments and read their own parameters here, then return
	 * themselves, so a call can be chained straight into generateWindows.
	 */
	public abstract AbstractWindowGenerator evaluateParameters(Operator operator, int numberOfWindows, int lastWindowRelativeEnd, int lastWindowSize) throws UserError;

	public abstract List<Pair<Integer, Integer>> generateWindows();

}
