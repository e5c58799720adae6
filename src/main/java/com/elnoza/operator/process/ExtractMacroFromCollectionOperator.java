/*
 * Reads a collection, writes a value derived from it into a macro whose name comes from a
 * parameter, and forwards the collection unchanged. The only value type offered is the
 * collection's size, written as a decimal string.
 */
package com.elnoza.operator.process;

import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeString;

import java.util.List;

/**
 * This operator extracts a value of the given collection and writes it into a macro.
 *
 */
public class ExtractMacroFromCollectionOperator extends Operator {

	public static final String PARAMETER_MACRO_NAME = "macro";
	public static final String PARAMETER_MACRO_TYPE = "macro_type";
	/**
	 * The category parameter defaults to position 0, so a new operator always writes the
	 * collection size.
	 */
	public static final String[] MACRO_TYPES = new String[] { "collection_size" };

	private InputPort collectionInputPort = getInputPorts().createPort("collection", IOObjectCollection.class);
	private OutputPort collectionOutputPort = getOutputPorts().createPort("collection");

	public ExtractMacroFromCollectionOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(collectionInputPort, collectionOutputPort);
	}

	public void doWork() throws OperatorException {
		IOObjectCollection collection = collectionInputPort.getData(IOObjectCollection.class);
		String macroName = getParameterAsString(PARAMETER_MACRO_NAME);
		String macroType = getParameterAsString(PARAMETER_MACRO_TYPE);
		// The value starts empty, and the `int` size is turned into text by string concatenation.
		// A collection of 5 objects gives "5".
		String macroValue = "";
		switch (macroType) {
			case "collection_size": {
				macroValue += collection.size();
			}
		}
		// The macro is set on the process before the collection is delivered, so operators running
		// later can read it.
		getProcess().getMacroHandler().addMacro(macroName, macroValue);
		collectionOutputPort.deliver(collection);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;
		type = new ParameterTypeString(PARAMETER_MACRO_NAME, "The resulting macro name", false);
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_MACRO_TYPE, "The value of the resulting macro", MACRO_TYPES, 0, false);
		types.add(type);
		return types;
	}
}
