/*
 * Forwards whatever arrives at the "through" input ports, unchanged, to the matching output ports.
 * It is used only for the order it imposes on the operators it is wired between. The port extender
 * grows new port pairs as ports get connected.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;

/**
 * This operator passes its inputs through unchanged and is used to determine the order of
 * operators in a process.
 *
 */
public class DetermineOrderOperator extends LicensedOperator {

	private OneToOneExtender throughExtender;

	public DetermineOrderOperator(OperatorDescription description) {
		super(description);

		throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts());
		throughExtender.start();

		// The pass-through rule mirrors at meta data level what `doWork` does with the data, so
		// each output port shows the meta data of its paired input.
		getTransformer().addRule(throughExtender.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// The data is passed through the same way whatever the license flag says.
		throughExtender.passDataThrough();
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
