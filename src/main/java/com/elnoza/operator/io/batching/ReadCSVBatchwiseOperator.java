/*
 * Batchwise operator for CSV files. A CSV source built in the constructor provides the parameter
 * list, and each doWork call gets a separate CSV source linked to this operator for the actual
 * reading.
 */
package com.elnoza.operator.io.batching;

import com.rapidminer.operator.OperatorDescription;

public class ReadCSVBatchwiseOperator extends AbstractReadBatchwiseOperator {



    public ReadCSVBatchwiseOperator(OperatorDescription description) {
        super(description, new BatchEnabledReadCSVOperator(new OperatorDescription("", "", BatchEnabledReadCSVOperator.class, BatchEnabledReadCSVOperator.class.getClassLoader(), description.getIconName(), description.getProvider())));
    }


    @Override
    protected BatchEnabledOriginalReadOperator getBatchedOriginalOperator() {
        // The description has an empty key and name and borrows its icon and provider from this
        // operator's description.
        BatchEnabledReadCSVOperator batchEnabledReadCSVOperator = new BatchEnabledReadCSVOperator(new OperatorDescription("", "", BatchEnabledReadCSVOperator.class, BatchEnabledReadCSVOperator.class.getClassLoader(), getOperatorDescription().getIconName(), getOperatorDescription().getProvider()));
        batchEnabledReadCSVOperator.setParent(this);
        return batchEnabledReadCSVOperator;
    }


}
