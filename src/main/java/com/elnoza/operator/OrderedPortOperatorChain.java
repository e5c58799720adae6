package com.elnoza.operator;

import com.rapidminer.operator.OperatorDescription;

/**
 * A {@link LicensedOperatorChain} whose ports keep the order in which they were created.
 */
public abstract class OrderedPortOperatorChain extends LicensedOperatorChain {

    /**
     * Creates a new {@link OrderedPortOperatorChain}
     * 
     * @param description
     *            the {@link OperatorDescription}
     * @param subprocessNames
     *            the names of the subprocesses
     */
    public OrderedPortOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
    }
}
