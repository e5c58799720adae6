// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.io.Serializable;

/**
 * An attribute together with its role: regular, or special with a role name such as "label".
 */
public class AttributeRole implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private String specialName;

	public AttributeRole(Attribute attribute) {
		this.attribute = attribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public boolean isSpecial() {
		return specialName != null;
	}

	public String getSpecialName() {
		return specialName;
	}

	public void setSpecial(String specialName) {
		this.specialName = specialName;
	}

	@Override
	public AttributeRole clone() {
		AttributeRole clone = new AttributeRole((Attribute) attribute.clone());
		clone.specialName = specialName;
		return clone;
	}

	@Override
	public String toString() {
		return (isSpecial() ? specialName + " := " : "") + attribute.getName();
	}
}
