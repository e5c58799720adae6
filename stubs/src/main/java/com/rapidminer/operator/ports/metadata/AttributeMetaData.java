// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.ports.metadata;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.tools.Ontology;

/**
 * What is known of an attribute: name, value type, role and nominal values.
 */
public class AttributeMetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int valueType;
	private String role;
	private Set<String> valueSet = new TreeSet<>();
	private SetRelation valueSetRelation = SetRelation.UNKNOWN;
	private MDInteger numberOfMissingValues = new MDInteger();

	public AttributeMetaData(String name, int valueType) {
		this(name, valueType, null);
	}

	public AttributeMetaData(String name, int valueType, String role) {
		this.name = name;
		this.valueType = valueType;
		this.role = role;
	}

	/** The metadata of the role's attribute, with its nominal values. */
	public AttributeMetaData(AttributeRole role) {
		this(role.getAttribute().getName(), role.getAttribute().getValueType(), role.getSpecialName());
		Attribute attribute = role.getAttribute();
		if (attribute.isNominal()) {
			valueSet.addAll(attribute.getMapping().getValues());
			valueSetRelation = SetRelation.EQUAL;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return valueType;
	}

	public void setType(int valueType) {
		this.valueType = valueType;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isSpecial() {
		return role != null;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	public Set<String> getValueSet() {
		return valueSet;
	}

	public SetRelation getValueSetRelation() {
		return valueSetRelation;
	}

	public void setValueSet(Set<String> valueSet, SetRelation relation) {
		this.valueSet = new TreeSet<>(valueSet);
		this.valueSetRelation = relation;
	}

	public MDInteger getNumberOfMissingValues() {
		return numberOfMissingValues;
	}

	/** Whether the attribute has missing values, as far as their number is known. */
	public MetaDataInfo containsMissingValues() {
		MetaDataInfo none = numberOfMissingValues.isAtMost(0);
		return none == MetaDataInfo.UNKNOWN ? none : none == MetaDataInfo.YES ? MetaDataInfo.NO : MetaDataInfo.YES;
	}

	@Override
	public AttributeMetaData clone() {
		try {
			AttributeMetaData clone = (AttributeMetaData) super.clone();
			clone.valueSet = new TreeSet<>(valueSet);
			clone.numberOfMissingValues = numberOfMissingValues.copy();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return (role == null ? "" : role + " := ") + name + " (" + Ontology.VALUE_TYPE_NAMES[valueType] + ")";
	}
}
