package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.gui.wizards.LicenseKeyActivationDialogCreator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.Parameters;

import java.util.HashMap;
import java.util.List;

/**
 * An {@link OperatorChain} that enforces licensing. This will directly pass whether the license is
 * valid or invalid to {@link #doWork(boolean)}.
 */
public abstract class LicensedOperatorChain extends OperatorChain {

    /**
     * the {@link Object} used to gain access to the {@link Parameters} {@link Object}
     */
    private final Object parameterLock = new Object();

    /**
     * Creates a new {@link LicensedOperatorChain}
     * 
     * @param description
     *            the {@link OperatorDescription}
     * @param subprocessNames
     *            the names of the subprocesses
     */
    public LicensedOperatorChain(OperatorDescription description, String... subprocessNames) {
        // The subprocess names are passed on unchanged; this class adds none of its own.
        super(description, subprocessNames);
    }

    @Override
    public final void doWork() throws OperatorException {
        // The license is looked up on each execution of the chain, not once. The flag goes to the
        // subclass, which decides how to behave unlicensed. The method is final so the lookup
        // cannot be bypassed.
        doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
    }

    /**
     * Use this unchecked version of the {@link #doWork()} method. It will contain an additional
     * parameter indicating the validity of the license. Do not call super.doWork() in
     * implementations!
     * 
     * @param isLicenseValid
     *            if the license exists and is valid
     * @throws OperatorException
     */
    public abstract void doWork(boolean isLicenseValid) throws OperatorException;

    @Override
    public Parameters getParameters() {
        // The same lock guards both getParameters and setParameters. A reader therefore never sees
        // a replacement that is halfway done.
        synchronized (parameterLock) {
            return super.getParameters();
        }
    }

    @Override
    public void setParameters(Parameters givenParameters) {
        synchronized (parameterLock) {
            super.setParameters(givenParameters);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The inherited list is extended in place and returned, so it has to be modifiable.
        List<ParameterType> types = super.getParameterTypes();

        // The activation field is offered only while the product lacks a valid, maintained
        // license. It is rebuilt on every call, so activating a key removes it.
        if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
            ParameterTypeConfiguration type = new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<String, String>(),
                    null, getProductInformation());
            type.setDescription("Enter your license key here to get access on the full functionality.");
            types.add(type);
        }

        return types;
    }

    /**
     * Provides the product whose license is checked for this operator.
     * 
     * @return the {@link ProductInformation} for this operator
     */
    public abstract ProductInformation getProductInformation();
}
