// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.util.List;

/**
 * Something with parameters that can be read in their converted forms.
 */
public interface ParameterHandler {

	Parameters getParameters();

	void setParameters(Parameters parameters);

	void setParameter(String key, String value);

	void setListParameter(String key, List<String[]> list);

	List<ParameterType> getParameterTypes();

	ParameterType getParameterType(String key);

	String getParameter(String key) throws UndefinedParameterError;

	boolean isParameterSet(String key) throws UndefinedParameterError;

	String getParameterAsString(String key) throws UndefinedParameterError;

	int getParameterAsInt(String key) throws UndefinedParameterError;

	long getParameterAsLong(String key) throws UndefinedParameterError;

	double getParameterAsDouble(String key) throws UndefinedParameterError;

	boolean getParameterAsBoolean(String key);

	List<String[]> getParameterList(String key) throws UndefinedParameterError;
}
