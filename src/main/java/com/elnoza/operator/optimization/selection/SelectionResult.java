package com.elnoza.operator.optimization.selection;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.performance.PerformanceVector;

/**
 * Wraps the result of evaluating a feature selection: either the resulting performance vector or the
 * exception that occurred during the evaluation.
 */
public class SelectionResult implements Comparable<SelectionResult> {
    /**
     * Exactly one of these is set, depending on which constructor was used.
     */
    PerformanceVector performanceVector;
    OperatorException operatorException;

    public SelectionResult(OperatorException operatorException) {
        this.operatorException = operatorException;
    }

    public SelectionResult(PerformanceVector performanceVector) {
        this.performanceVector = performanceVector;
    }

    /**
     * Any error ranks below any successful result, and two errors compare equal. Otherwise the
     * performance vectors decide.
     */
    @Override
    public int compareTo(SelectionResult o) {
        if (isError() && o.isError()) {
            return 0;
        } else if (isError()) {
            return -1;
        } else if (o.isError()) {
            return 1;
        } else {
            return performanceVector.compareTo(o.performanceVector);
        }
    }

    public boolean isError() {
        return operatorException != null;
    }
}
