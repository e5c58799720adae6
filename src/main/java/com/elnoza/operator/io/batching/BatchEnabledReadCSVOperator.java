/*
 * Adapts the CSV example source for AbstractReadBatchwiseOperator. Two public methods forward to
 * the protected factory and transform steps. Parameter, process and file-port lookups are
 * redirected to the parent.
 */
package com.elnoza.operator.io.batching;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.CSVExampleSource;
import com.rapidminer.operator.nio.file.FileInputPortHandler;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.DataResultSetFactory;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.Parameters;

/**
 * CSV read operator that takes its parameters, file input port and process from the batchwise parent operator, if one is set.
 */
class BatchEnabledReadCSVOperator extends CSVExampleSource implements BatchEnabledOriginalReadOperator {

    /**
     * Null until setParent is called; while it is null, getParameters and getProcess fall back to
     * the inherited behaviour.
     */
    private AbstractReadBatchwiseOperator parent;

    public BatchEnabledReadCSVOperator(OperatorDescription description) {
        super(description);
    }



    @Override
    public void setParent(AbstractReadBatchwiseOperator readCSVBatchwiseOperator) {
        this.parent = readCSVBatchwiseOperator;
    }



    @Override
    public DataResultSetFactory getDataResultSetFactoryPublic() throws OperatorException {
        return getDataResultSetFactory();
    }

    @Override
    public ExampleSet transformDataResultSetPublic(DataResultSet dataResultSet) throws OperatorException {
        return transformDataResultSet(dataResultSet);
    }


    @Override
    public Parameters getParameters() {
        if (parent != null) {
            return parent.getParameters();
        }
        return super.getParameters();
    }

    /**
     * Unlike getParameters, this does not check for a parent, so it must be called only after
     * setParent.
     */
    public InputPort getFileInputPort() {
        return parent.getFileInputPort();
    }

    @Override
    public com.rapidminer.Process getProcess() {
        if (parent != null) {
            return parent.getProcess();
        }
        return super.getProcess();
    }

    protected ParameterType makeFileParameterType() {
        // The port is passed as a supplier, so the parent's port is looked up each time it is
        // requested, not when the type is built.
        return FileInputPortHandler.makeFileParameterType(this, getFileParameterName(), "Name of the file to read the data from.", () -> getFileInputPort(), true, getFileExtensions());
    }
    
}
