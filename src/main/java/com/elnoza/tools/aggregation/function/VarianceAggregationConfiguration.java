/*
 * Registers VarianceAggregation under the name "Variance" with a real-valued result attribute.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class VarianceAggregationConfiguration extends AbstractAggregationConfiguration {


    public VarianceAggregationConfiguration() {
        super(VarianceAggregation.class, "Variance", true, false);
    }


    @Override
    public int getTargetAttributeValueType() {
        return Ontology.REAL;
    }
}
