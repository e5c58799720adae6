/*
 * Registers StandardDeviationAggregation under the name "Standard Deviation" and declares its
 * result attribute as real-valued through Ontology.REAL.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class StandardDeviationAggregationConfiguration extends AbstractAggregationConfiguration {

    public StandardDeviationAggregationConfiguration() {
        super(StandardDeviationAggregation.class, "Standard Deviation", true, false);
    }


    @Override
    public int getTargetAttributeValueType() {
        return Ontology.REAL;
    }
}
