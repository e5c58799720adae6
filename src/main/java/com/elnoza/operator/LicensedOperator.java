package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.gui.wizards.LicenseKeyActivationDialogCreator;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeConfiguration;
import com.rapidminer.parameter.Parameters;

import java.util.HashMap;
import java.util.List;

/**
 * An {@link Operator} that enforces licensing. This will directly pass whether the license is
 * valid or invalid to {@link #doWork(boolean)}.
 */
public abstract class LicensedOperator extends Operator {

    /**
     * the {@link Object} used to gain access to the {@link Parameters} {@link Object}
     */
    private final Object parameterLock = new Object();

    /**
     * Creates a new {@link LicensedOperator}
     * 
     * @param description
     *            the {@link OperatorDescription}
     */
    public LicensedOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public final void doWork() throws OperatorException {
        // The license is checked again on every run. The result is handed to the subclass instead
        // of stopping execution, and the method is final so subclasses cannot skip the check.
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
        // Reads and replacements of the parameters share one lock, so a read never overlaps a
        // replacement on the same operator.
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
        // The returned list is extended in place, so it has to be modifiable.
        List<ParameterType> types = super.getParameterTypes();

        // The key entry field is added only while no valid and maintained license exists for the
        // product. The check runs every time the types are built, so the field disappears once a
        // license is activated.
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
