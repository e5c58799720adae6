/*
 * Runs one inner subprocess between a growing set of input and output ports: outer inputs pass in
 * unchanged, and each example set that comes out has its attributes renamed. The two port
 * extenders are created during field initialization and started in the constructor. The
 * constructor's three transform rules carry metadata in a fixed order: inputs, then subprocess,
 * then outputs. doWork repeats that order with real data. transformNames then names each attribute
 * after its construction string and keeps only the first attribute for each distinct construction.
 */
package com.elnoza.operator.preprocessing.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreateFeaturesOperatorChain extends LicensedOperatorChain {

	/**
	 * Field initializers run before the constructor body, so both extenders already exist when
	 * start() is called there.
	 */
	OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources());
	OneToOneExtender outputExtender = new OneToOneExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public CreateFeaturesOperatorChain(OperatorDescription description) {
		super(description, "Create Features");
		inputExtender.start();
		outputExtender.start();
		// The order of the rules matters: the subprocess rule needs metadata already on the inner
		// sources, and the output rule needs what the subprocess left at the inner sinks.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// pass extra inputs through
		inputExtender.passDataThrough();

		// do the real work
		getSubprocess(0).execute();

		// pass the extra outputs through, but now with renamed names
		for (OneToOneExtender.PortPair pair : outputExtender.getManagedPairs()) {
			// A sink that received nothing gives null here, and that null is delivered as it is by
			// the else branch.
			IOObject dataOrNull = pair.getInputPort().getDataOrNull(IOObject.class);
			if (dataOrNull != null && dataOrNull instanceof ExampleSet) {
				// Renaming works on a copy, so the object left at the inner sink keeps its
				// attribute names.
				ExampleSet transformedResult = transformNames((ExampleSet) dataOrNull.copy());
				pair.getOutputPort().deliver(transformedResult);
			} else {
				pair.getOutputPort().deliver(dataOrNull);
			}
		}

	}

	/**
	 * Groups attributes by construction, using the name when no construction is set. For example,
	 * attributes x and y that both have construction "a*b" end up as one attribute named "a*b":
	 * the one met first in the example set is renamed, and the other is removed.
	 */
	private ExampleSet transformNames(ExampleSet exampleSet) {
		Map<String, List<Attribute>> constructionAttributeMap = new TreeMap<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			String construction = attribute.getConstruction();
			// fall back to the name if no construction is set
			if (construction == null) {
				construction = attribute.getName();
			}
			List<Attribute> attributeList = constructionAttributeMap.get(construction);
			if (attributeList == null) {
				attributeList = new LinkedList<>();
				constructionAttributeMap.put(construction, attributeList);
			}
			attributeList.add(attribute);
		}
		// The TreeMap visits groups in sorted key order. Removal is safe because each iterator
		// walks its own LinkedList, not the example set's attributes.
		for (Map.Entry<String, List<Attribute>> entry : constructionAttributeMap.entrySet()) {
			Iterator<Attribute> attributeIterator = entry.getValue().iterator();
			// the first attribute gets the construction as its name
			if (attributeIterator.hasNext()) {
				attributeIterator.next().setName(entry.getKey());
			}
			// remove any left over attributes
			while (attributeIterator.hasNext()) {
				exampleSet.getAttributes().remove(attributeIterator.next());
			}
		}
		return exampleSet;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
