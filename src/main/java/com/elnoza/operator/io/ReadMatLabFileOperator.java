/*
 * Reads MATLAB data files through the inherited data result set reader. It supplies a
 * MatLabResultSetFactory built on this operator, "file" as the file parameter name and "mat" as
 * the extension. It also adds a category parameter for the file format version.
 */
package com.elnoza.operator.io;

import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.model.AbstractDataResultSetReader;
import com.rapidminer.operator.nio.model.DataResultSetFactory;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;

import java.text.NumberFormat;
import java.util.List;

public class ReadMatLabFileOperator extends AbstractDataResultSetReader {
	public static final String PARAMETER_VERSION = "matlab_format_version";

	/**
	 * This list feeds the version category, so "4" is the only value users can select.
	 */
	public static final String[] SUPPORTED_VERSIONS = new String[] { "4" };

	public ReadMatLabFileOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected DataResultSetFactory getDataResultSetFactory() throws OperatorException {
		return new MatLabResultSetFactory(this);
	}

	@Override
	protected NumberFormat getNumberFormat() throws OperatorException {
		return null;
	}

	@Override
	protected String getFileParameterName() {
		return "file";
	}

	@Override
	protected String getFileExtension() {
		return "mat";
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// A default index of 0 selects "4".
		ParameterType type = new ParameterTypeCategory(PARAMETER_VERSION,
				"Select the version of the matlab file that you want to read. Only files in listed versions can be imported.", SUPPORTED_VERSIONS, 0,
				false);
		// Inserting at index 0 places the version choice ahead of every parameter inherited from
		// the reader.
		types.add(0, type);

		return types;
	}
}
