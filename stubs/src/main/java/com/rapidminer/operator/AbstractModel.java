// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.HeaderExampleSet;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.ProcessingStep;
import com.rapidminer.tools.LoggingHandler;
import com.rapidminer.tools.XMLSerialization;

/**
 * The common part of models: the header of the training data, the history and the user data.
 */
public abstract class AbstractModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final HeaderExampleSet trainingHeader;
	private final List<ProcessingStep> processingHistory = new LinkedList<>();
	private final Map<String, Object> userData = new HashMap<>();
	private transient LoggingHandler loggingHandler;
	private transient Operator operator;

	protected AbstractModel(ExampleSet trainingExampleSet) {
		this.trainingHeader = trainingExampleSet == null ? null : new HeaderExampleSet(trainingExampleSet);
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		return trainingHeader;
	}

	/** The operator applying this model, or null. */
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	protected Operator getOperator() {
		return operator;
	}

	/** Ends the application once the applying operator's process is stopped. */
	protected void checkForStop() throws ProcessStoppedException {
		if (operator != null) {
			operator.checkForStop();
		}
	}

	@Override
	public String toResultString() {
		return toString();
	}

	/** No icon: the stand-in has no result view. */
	@Override
	public Icon getResultIcon() {
		return null;
	}

	@Override
	public List<Action> getActions() {
		return new LinkedList<>();
	}

	@Override
	public void appendOperatorToHistory(Operator operator, OutputPort port) {
		processingHistory.add(new ProcessingStep(operator, port));
	}

	@Override
	public List<ProcessingStep> getProcessingHistory() {
		return processingHistory;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		XMLSerialization.getXMLSerialization().writeXML(this, out);
	}

	@Override
	public LoggingHandler getLog() {
		return loggingHandler;
	}

	@Override
	public void setLoggingHandler(LoggingHandler loggingHandler) {
		this.loggingHandler = loggingHandler;
	}

	@Override
	public Object getUserData(String key) {
		return userData.get(key);
	}

	@Override
	public Object setUserData(String key, Object value) {
		return userData.put(key, value);
	}

	@Override
	public boolean isInTargetEncoding() {
		return false;
	}

	/** Models take no parameters unless they say so. */
	@Override
	public void setParameter(String key, Object value) throws OperatorException {
		throw new OperatorException("The model " + getName() + " has no parameter " + key);
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}

	@Override
	public void updateModel(ExampleSet updateExampleSet) throws OperatorException {
		throw new OperatorException("The model " + getName() + " cannot be updated");
	}
}
