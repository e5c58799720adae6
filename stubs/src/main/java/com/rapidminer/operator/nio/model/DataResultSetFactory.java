// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;

/**
 * Makes the result sets a reader translates.
 */
public interface DataResultSetFactory extends AutoCloseable {

	DataResultSet makeDataResultSet(Operator operator) throws OperatorException;

	@Override
	void close() throws OperatorException;
}
