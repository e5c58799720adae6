// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ProcessSetupError.Severity;
import com.rapidminer.operator.ports.InputPort;

/**
 * Demands metadata compatible with the expected, and an input when mandatory.
 */
public class SimplePrecondition implements Precondition {

	private final InputPort inputPort;
	private final MetaData expected;
	private boolean mandatory;

	public SimplePrecondition(InputPort inputPort, MetaData expected) {
		this(inputPort, expected, true);
	}

	public SimplePrecondition(InputPort inputPort, MetaData expected, boolean mandatory) {
		this.inputPort = inputPort;
		this.expected = expected;
		this.mandatory = mandatory;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (isMandatory() && !inputPort.isConnected()) {
				inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "input_missing", inputPort.getName()));
			}
		} else if (expected != null && !metaData.isCompatible(expected)) {
			inputPort.addError(new SimpleMetaDataError(Severity.ERROR, inputPort, "expected", expected.getDescription(), metaData.getDescription()));
		} else {
			makeAdditionalChecks(metaData);
		}
	}

	/** An optional input may stay unconnected. */
	public void setOptional(boolean optional) {
		this.mandatory = !optional;
	}

	/** Whether an input must reach the port. */
	protected boolean isMandatory() {
		return mandatory;
	}

	/** Further checks of compatible metadata. */
	public void makeAdditionalChecks(MetaData metaData) {
	}

	protected InputPort getInputPort() {
		return inputPort;
	}

	@Override
	public String getDescription() {
		return "expects " + (expected == null ? "anything" : expected.getDescription());
	}

	@Override
	public MetaData getExpectedMetaData() {
		return expected;
	}
}
