/*
 * Supplies the import framework with MatLabResultSet readers for the file chosen on a
 * ReadMatLabFileOperator, and builds a preview table from one such reader.
 */
package com.elnoza.operator.io;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.model.AbstractDataResultSetReader;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.DataResultSetFactory;
import com.rapidminer.operator.nio.model.DefaultPreview;
import com.rapidminer.operator.nio.model.ParseException;
import com.rapidminer.operator.nio.model.ParsingError;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.tools.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.table.TableModel;

public class MatLabResultSetFactory implements DataResultSetFactory {

    private List<ParsingError> errors;
    private ReadMatLabFileOperator  operator;
    private File                selectedFile;

    public MatLabResultSetFactory(ReadMatLabFileOperator readMatLabFile) throws OperatorException {
        operator = readMatLabFile;
        // The file is taken once, at construction, so getResourceName and every result set made
        // later use the file chosen at that moment.
        selectedFile = readMatLabFile.getSelectedFile();
    }

    public void setParameters(AbstractDataResultSetReader reader) {

    }

    /**
     * Returns metadata with no attributes, since the column count is known only once the file has
     * been read.
     */
    public ExampleSetMetaData makeMetaData() {
        return new ExampleSetMetaData();
    }

    @Override
    public DataResultSet makeDataResultSet(Operator operator) throws OperatorException {
        try {
            return new MatLabResultSet(this, operator);
        } catch (IOException e) {
            throw new UserError(operator, e, 321, new Object[] { selectedFile.getAbsolutePath(), e.toString() });
        }
    }

    public TableModel makePreviewTableModel(ProgressListener listener) throws OperatorException, ParseException {
        // No operator is passed for previews, and the result set is closed in the finally block
        // even when building the preview fails.
        DataResultSet resultSet = makeDataResultSet(null);
        DefaultPreview preview = null;
        try {
            preview = new DefaultPreview(resultSet, listener);
        } finally {
            resultSet.close();
        }
        return preview;
    }

    public String getResourceName() {
        // MatLabResultSet opens this absolute path for its read.
        return selectedFile.getAbsolutePath();
    }

    @Override
    public void close() {

    }

}
