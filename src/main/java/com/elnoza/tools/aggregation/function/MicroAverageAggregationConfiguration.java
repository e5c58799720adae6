/*
 * Registers MicroAverageAggregation under the name "Average" and declares its result attribute as
 * real-valued.
 */
package com.elnoza.tools.aggregation.function;

import com.rapidminer.tools.Ontology;

public class MicroAverageAggregationConfiguration extends AbstractAggregationConfiguration {
    public MicroAverageAggregationConfiguration() {
        super(MicroAverageAggregation.class, "Average", true, false);
    }

    @Override
    public int getTargetAttributeValueType() {
        // Real is needed since an average of whole numbers can be fractional.
        return Ontology.REAL;
    }
}
