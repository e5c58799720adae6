/*
 * Wraps a data result set so that a reader driven by hasNext and next stops after a batch-size
 * count of advances, then resumes after nextBatch. The pointer counts next calls within the
 * current batch. All column accessors pass straight to the delegate's current row. The delegate
 * stays open across batches and is closed only by closeFinally.
 */
package com.elnoza.operator.io.batching;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.ParseException;
import com.rapidminer.tools.ProgressListener;

import java.util.Date;

/**
 * This class wraps an existing {@link DataResultSet} and handles a batched access to the delegate.
 */
public class LimitingDataResultSet implements DataResultSet {

    private int       batchSize;
    /**
     * -2 marks the state before the first row; later batches restart from -1.
     */
    private int       currentBatchPointer = -2;
    private DataResultSet resultSet;

    public LimitingDataResultSet(DataResultSet resultSet, int batchSize) {
        this.resultSet = resultSet;
        this.batchSize = batchSize;
    }

    public void nextBatch() {
        // Sets -1 after a batch but keeps the initial -2, since min(-1, -2) is -2.
        currentBatchPointer = Math.min(-1, currentBatchPointer);
    }

    public boolean hasNextBatch() {
        return resultSet.hasNext();
    }

    @Override
    public boolean hasNext() {
        if (currentBatchPointer < batchSize) {
            return resultSet.hasNext();
        } else {
            return false;
        }
    }

    public void closeFinally() throws OperatorException {
        resultSet.close();
    }

    @Override
    public void next(ProgressListener listener) throws OperatorException {
        // Example with batch size 3: the first batch moves -2 to 0 and advances the delegate once,
        // then 0→1, 1→2 and 2→3 each advance it. A later batch moves -1 to 0 without advancing,
        // staying on the delegate's current row, before the same three advances. At 3, further
        // calls do nothing and hasNext returns false.
        if (currentBatchPointer < batchSize) {
            currentBatchPointer++;
            // a negative pointer only occurs before the very first row; later batches continue on the current row
            if (currentBatchPointer > 0) {
                resultSet.next(listener);
            }
            if (currentBatchPointer < 0) {
                resultSet.next(listener);
                currentBatchPointer = 0;
            }
        }
    }

    @Override
    public int getNumberOfColumns() {
        return resultSet.getNumberOfColumns();
    }

    @Override
    public String[] getColumnNames() {
        return resultSet.getColumnNames();
    }

    @Override
    public boolean isMissing(int columnIndex) {
        return resultSet.isMissing(columnIndex);
    }

    @Override
    public Number getNumber(int columnIndex) throws ParseException {
        return resultSet.getNumber(columnIndex);
    }

    @Override
    public String getString(int columnIndex) throws ParseException {
        return resultSet.getString(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) throws ParseException {
        return resultSet.getDate(columnIndex);
    }

    @Override
    public ValueType getNativeValueType(int columnIndex) throws ParseException {
        return resultSet.getNativeValueType(columnIndex);
    }

    @Override
    public void close() throws OperatorException {
        // The delegate stays open between batches; it is closed by closeFinally().
    }

    /**
     * Does nothing, so the wrapper cannot be rewound.
     */
    public void reset(ProgressListener listener) throws OperatorException {}

    
    @Override
    public int[] getValueTypes() {
        return resultSet.getValueTypes();
    }

    public int getCurrentRow() {
        // Returns the pointer within the current batch, which restarts with each batch.
        return currentBatchPointer;
    }
    
}
