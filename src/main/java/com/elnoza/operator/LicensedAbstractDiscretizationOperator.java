package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.preprocessing.PreprocessingModel;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;

import java.util.List;

/**
 * A discretization operator that enforces licensing. It builds a {@link PreprocessingModel} from
 * its example set, applies the model to that set and delivers both. Whether the license is valid
 * is passed directly to {@link #createPreprocessingModel(ExampleSet, boolean)}.
 */
public abstract class LicensedAbstractDiscretizationOperator extends Operator {

	/** The parameter name for &quot;Show the discretized values through a view instead of changing the data.&quot; */
	public static final String PARAMETER_CREATE_VIEW = "create_view";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");

	public LicensedAbstractDiscretizationOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addGenerationRule(modelOutput, getPreprocessingModelClass());
	}

	@Override
	public final void doWork() throws OperatorException {
		// As in LicensedOperator, the license is looked up on every run and the result is handed
		// on; the method is final so the lookup cannot be skipped.
		doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
	}

	/**
	 * Creates the model from the example set input, applies it to the set and delivers the result
	 * and the model.
	 * 
	 * @param isLicenseValid
	 *            if the license exists and is valid
	 * @throws OperatorException
	 */
	public void doWork(boolean isLicenseValid) throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		PreprocessingModel model = createPreprocessingModel(exampleSet, isLicenseValid);
		model.setOperator(this);
		model.setShowProgress(true);
		model.setCreateView(getParameterAsBoolean(PARAMETER_CREATE_VIEW));
		exampleSetOutput.deliver(model.apply(exampleSet));
		modelOutput.deliver(model);
	}

	/**
	 * Creates the model for the given example set.
	 * 
	 * @param isLicensed
	 *            if the license exists and is valid
	 */
	public abstract PreprocessingModel createPreprocessingModel(ExampleSet exampleSet, boolean isLicensed) throws OperatorException;

	/** The class of the created model, which the model output declares. */
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return PreprocessingModel.class;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_VIEW, "Show the discretized values through a view instead of changing the data.", false));
		return types;
	}

	/**
	 * Provides the product whose license is checked for this operator.
	 * 
	 * @return the {@link ProductInformation} for this operator
	 */
	public abstract ProductInformation getProductInformation();
}
