/*
 * Lets the batchwise operator reach two protected steps of a read operator: building the result
 * set factory and turning a result set into an example set.
 */
package com.elnoza.operator.io.batching;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.DataResultSetFactory;

interface BatchEnabledOriginalReadOperator {

    void setParent(AbstractReadBatchwiseOperator readCSVBatchwiseOperator);

    DataResultSetFactory getDataResultSetFactoryPublic() throws OperatorException;

    ExampleSet transformDataResultSetPublic(DataResultSet dataResultSet) throws OperatorException;


}
