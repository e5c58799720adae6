package com.elnoza.operator;

import com.rapidminer.operator.OperatorDescription;

/**
 * A {@link LicensedOperator} whose ports keep the order in which they were created.
 */
public abstract class OrderedPortOperator extends LicensedOperator {

    /**
     * Creates a new {@link OrderedPortOperator}
     * 
     * @param description
     *            the {@link OperatorDescription}
     */
    public OrderedPortOperator(OperatorDescription description) {
        super(description);
    }
}
