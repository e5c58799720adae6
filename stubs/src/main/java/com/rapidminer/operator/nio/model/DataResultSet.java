// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

import java.util.Date;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.tools.ProgressListener;

/**
 * Rows of cells that a reader steps through: {@link #next(ProgressListener)} moves to a row, then
 * its cells are read.
 */
public interface DataResultSet {

	/** How a cell is held natively. */
	enum ValueType {
		STRING, NUMBER
	}

	boolean hasNext();

	void next(ProgressListener listener) throws OperatorException;

	int getNumberOfColumns();

	String[] getColumnNames();

	boolean isMissing(int columnIndex);

	Number getNumber(int columnIndex) throws ParseException;

	String getString(int columnIndex) throws ParseException;

	Date getDate(int columnIndex) throws ParseException;

	ValueType getNativeValueType(int columnIndex) throws ParseException;

	void close() throws OperatorException;

	/** The value type of each column; ATTRIBUTE_VALUE where the reader guesses it from the cells. */
	int[] getValueTypes();
}
