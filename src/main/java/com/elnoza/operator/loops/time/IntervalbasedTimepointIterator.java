/*
 * Walks time points forward from a start in equal steps until it passes an end. The constructor
 * parses and checks the step tuple, hasNext tests the next candidate against the end, and next
 * returns that candidate and advances the shared counter. Each point is computed afresh from the
 * start as a multiple of the step, not by adding to the previous point.
 */
package com.elnoza.operator.loops.time;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterTypeTupel;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the time points from, from + step, from + 2 * step, … up to until, included. The
 * step is a tuple of a positive number and a {@link ChronoUnit} name, e.g. "5.MINUTES".
 */
public class IntervalbasedTimepointIterator implements Iterator<ZonedDateTime> {

	private final ZonedDateTime from;
	private final ZonedDateTime until;
	private final long stepValue;
	private final ChronoUnit stepUnit;
	/**
	 * Number of points returned so far; the next candidate is from plus steps times stepValue
	 * units.
	 */
	private long steps = 0;

	public IntervalbasedTimepointIterator(Operator operator, ZonedDateTime from, ZonedDateTime until, String everyTupel) throws UserError {
		this.from = from;
		this.until = until;
		String[] tupel = ParameterTypeTupel.transformString2Tupel(everyTupel);
		try {
			stepValue = Long.parseLong(tupel[0]);
			stepUnit = ChronoUnit.valueOf(tupel[1]);
		} catch (RuntimeException e) {
			// A non-numeric count, an unknown unit name and a tuple with fewer than two parts all
			// end here as the same UserError.
			throw new UserError(operator, e, "toolkit.illegal_numeric_parameter_value", LoopTimeWindowsOperator.PARAMETER_EVERY, everyTupel);
		}
		// A zero step would never move past until, and a negative one would move away from it, so
		// only positive counts pass.
		if (stepValue <= 0) {
			throw new UserError(operator, "toolkit.illegal_numeric_parameter_value", LoopTimeWindowsOperator.PARAMETER_EVERY, everyTupel);
		}
	}

	@Override
	public boolean hasNext() {
		// Example: from 10:00, until 10:10, step 5 MINUTES gives 10:00, 10:05 and 10:10; the
		// fourth check, 10:15, is after until. A start after until yields nothing.
		return !from.plus(steps * stepValue, stepUnit).isAfter(until);
	}

	@Override
	public ZonedDateTime next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The post-increment builds the point from the old count, then advances it.
		return from.plus(steps++ * stepValue, stepUnit);
	}
}
