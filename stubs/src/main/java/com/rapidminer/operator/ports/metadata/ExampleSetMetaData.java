// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.ExampleSet;

/**
 * What is known of an example set: its attributes, whether that list is complete, and the number
 * of examples.
 */
public class ExampleSetMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private List<AttributeMetaData> attributes = new ArrayList<>();
	private SetRelation attributesRelation = SetRelation.EQUAL;
	private MDInteger numberOfExamples = new MDInteger();

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public ExampleSetMetaData(List<AttributeMetaData> attributes) {
		this();
		addAllAttributes(attributes);
	}

	/** The metadata of the example set, with its attributes and size. */
	public ExampleSetMetaData(ExampleSet exampleSet) {
		this();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			addAttribute(new AttributeMetaData(roles.next()));
		}
		numberOfExamples = new MDInteger(exampleSet.size());
		getAnnotations().putAll(exampleSet.getAnnotations());
	}

	public Collection<AttributeMetaData> getAllAttributes() {
		return new ArrayList<>(attributes);
	}

	/** Adds the attribute, replacing one of the same name. */
	public void addAttribute(AttributeMetaData attribute) {
		attributes.removeIf(known -> known.getName().equals(attribute.getName()));
		attributes.add(attribute);
	}

	public void addAllAttributes(Collection<AttributeMetaData> attributes) {
		attributes.forEach(this::addAttribute);
	}

	public void removeAttribute(AttributeMetaData attribute) {
		attributes.removeIf(known -> known.getName().equals(attribute.getName()));
	}

	public void removeAllAttributes() {
		attributes.clear();
	}

	public AttributeMetaData getAttributeByName(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	/** YES when the attribute is known, NO when the known list is complete, else UNKNOWN. */
	public MetaDataInfo containsAttributeName(String name) {
		if (getAttributeByName(name) != null) {
			return MetaDataInfo.YES;
		}
		return attributesRelation == SetRelation.EQUAL || attributesRelation == SetRelation.SUBSET ? MetaDataInfo.NO : MetaDataInfo.UNKNOWN;
	}

	/** The known attributes are only some of the real ones. */
	public void attributesAreSuperset() {
		attributesRelation = SetRelation.SUPERSET;
	}

	public void attributesAreSubset() {
		attributesRelation = SetRelation.SUBSET;
	}

	public MDInteger getNumberOfExamples() {
		return numberOfExamples;
	}

	public void setNumberOfExamples(MDInteger numberOfExamples) {
		this.numberOfExamples = numberOfExamples;
	}

	public void setNumberOfExamples(int numberOfExamples) {
		this.numberOfExamples = new MDInteger(numberOfExamples);
	}

	public void numberOfExamplesIsUnkown() {
		this.numberOfExamples = new MDInteger();
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = (ExampleSetMetaData) super.clone();
		clone.attributes = new ArrayList<>();
		for (AttributeMetaData attribute : attributes) {
			clone.addAttribute(attribute.clone());
		}
		clone.numberOfExamples = numberOfExamples.copy();
		return clone;
	}

	@Override
	public String getDescription() {
		return "ExampleSet (" + numberOfExamples + " examples, attributes " + attributes + ")";
	}

}
