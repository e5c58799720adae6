// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.HeaderExampleSet;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.ProcessingStep;
import com.rapidminer.tools.LoggingHandler;

/**
 * A result learnt from data that can be applied to other data.
 */
public interface Model extends ResultObject {

	String toResultString();

	Icon getResultIcon();

	List<Action> getActions();

	void appendOperatorToHistory(Operator operator, OutputPort port);

	List<ProcessingStep> getProcessingHistory();

	void write(OutputStream out) throws IOException;

	LoggingHandler getLog();

	void setLoggingHandler(LoggingHandler loggingHandler);

	Object getUserData(String key);

	Object setUserData(String key, Object value);

	boolean isInTargetEncoding();

	HeaderExampleSet getTrainingHeader();

	ExampleSet apply(ExampleSet testSet) throws OperatorException;

	void setParameter(String key, Object value) throws OperatorException;

	boolean isUpdatable();

	void updateModel(ExampleSet updateExampleSet) throws OperatorException;
}
