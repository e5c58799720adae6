package com.elnoza.tools;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.parameter.UndefinedParameterError;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.Arrays;

/**
 * Time units as parameters: a category of units, their short forms for attribute names, and an
 * (amount, unit) tuple read as a temporal amount.
 */
public class TimeTools {

	/**
	 * The units offered, by their ChronoUnit names. SHORT_FORMS holds their suffixes in the same
	 * order.
	 */
	private static final ChronoUnit[] UNITS = { ChronoUnit.MILLIS, ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS, ChronoUnit.DAYS,
			ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS };
	private static final String[] SHORT_FORMS = { "ms", "s", "min", "h", "d", "w", "mo", "y" };

	/** A category of the units; the default is seconds. */
	public static ParameterType getOnlyUnitParameterType(String key, String description, boolean expert) {
		String[] names = Arrays.stream(UNITS).map(ChronoUnit::name).toArray(String[]::new);
		return new ParameterTypeCategory(key, description, names, 1, expert);
	}

	public static ChronoUnit evaluateTimeUnitFromParameter(String key, Operator operator) throws UserError {
		return UNITS[operator.getParameterAsInt(key)];
	}

	/** The unit's suffix, e.g. "min" for minutes; empty for no unit. */
	public static String getShortForm(ChronoUnit unit) {
		return unit == null ? "" : SHORT_FORMS[Arrays.asList(UNITS).indexOf(unit)];
	}

	/** An (amount, unit) tuple with a default amount within min and max. */
	public static ParameterType getDurationParameterTypeTupel(String key, String description, int defaultAmount, boolean expert, int min, int max) {
		return getDurationParameterTypeTupel(key, description, new ParameterTypeInt("amount", "The number of units.", min, max, defaultAmount), expert);
	}

	/** An (amount, unit) tuple whose amount has no default; it may be left empty if optional. */
	public static ParameterType getDurationParameterTypeTupel(String key, String description, boolean optional, boolean expert, int min, int max) {
		ParameterType type = getDurationParameterTypeTupel(key, description, new ParameterTypeInt("amount", "The number of units.", min, max, optional), expert);
		type.setOptional(optional);
		return type;
	}

	private static ParameterType getDurationParameterTypeTupel(String key, String description, ParameterType amount, boolean expert) {
		ParameterType type = new ParameterTypeTupel(key, description, amount, getOnlyUnitParameterType("unit", "The unit.", expert));
		type.setExpert(expert);
		return type;
	}

	/**
	 * Reads an (amount, unit name) tuple. Days and longer units give a Period, shorter ones a
	 * Duration. Example: "3.WEEKS" gives P21D, "90.MINUTES" gives PT1H30M.
	 */
	public static TemporalAmount getParameterAsTemporalAmount(String key, Operator operator) throws UndefinedParameterError {
		String[] tupel = ParameterTypeTupel.transformString2Tupel(operator.getParameterAsString(key));
		try {
			int amount = Integer.parseInt(tupel[0]);
			ChronoUnit unit = ChronoUnit.valueOf(tupel[1]);
			switch (unit) {
				case DAYS:
					return Period.ofDays(amount);
				case WEEKS:
					return Period.ofWeeks(amount);
				case MONTHS:
					return Period.ofMonths(amount);
				case YEARS:
					return Period.ofYears(amount);
				default:
					return Duration.of(amount, unit);
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new UndefinedParameterError(key, operator);
		}
	}
}
