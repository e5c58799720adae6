package com.elnoza.parameters;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterTypeDate;
import com.rapidminer.parameter.UndefinedParameterError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads parameter values as the types the plug-in works with.
 */
public class ParameterTools {

	/**
	 * The value of a date parameter, read in the system time zone.
	 * 
	 * @throws UndefinedParameterError
	 *             if the parameter is not set
	 * @throws UserError
	 *             if the value is no date
	 */
	public static Date getParameterAsDate(String key, Operator operator) throws UserError {
		String value = operator.getParameterAsString(key);
		if (value == null || value.isEmpty()) {
			throw new UndefinedParameterError(key, operator);
		}
		try {
			return new SimpleDateFormat(ParameterTypeDate.DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			throw new UserError(operator, e, "toolkit.illegal_date_parameter_value", key, value, ParameterTypeDate.DATE_FORMAT);
		}
	}
}
