// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The attributes of an example set with their roles, in order. Iterating gives the regular
 * attributes; {@link #allAttributes()} gives the special ones too.
 */
public class Attributes implements Iterable<Attribute>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final String LABEL_NAME = "label";
	public static final String ID_NAME = "id";
	public static final String PREDICTION_NAME = "prediction";
	public static final String CONFIDENCE_NAME = "confidence";
	public static final String WEIGHT_NAME = "weight";
	public static final String CLUSTER_NAME = "cluster";
	public static final String BATCH_NAME = "batch";
	/** The role name of regular attributes. */
	public static final String ATTRIBUTE_NAME = "attribute";

	/** The role names the host knows; "attribute" is the regular role. */
	public static final String[] KNOWN_ATTRIBUTE_TYPES = { "attribute", "label", "id", "weight", "batch", "cluster", "prediction", "outlier",
			"classification_cost", "base_value" };

	private List<AttributeRole> roles = new ArrayList<>();

	/**
	 * Collects the attributes into a new list, so calling remove on an iterator built from it
	 * changes only that copy and leaves the set as it was; in the host, remove on these attribute
	 * iterators takes the attribute out of the example set.
	 */
	private List<Attribute> attributes(boolean regular, boolean special) {
		return roles.stream().filter(r -> r.isSpecial() ? special : regular).map(AttributeRole::getAttribute).collect(Collectors.toList());
	}

	@Override
	public Iterator<Attribute> iterator() {
		return attributes(true, false).iterator();
	}

	public Iterator<Attribute> allAttributes() {
		return attributes(true, true).iterator();
	}

	public Iterator<AttributeRole> allAttributeRoles() {
		return new ArrayList<>(roles).iterator();
	}

	public Iterator<AttributeRole> specialAttributes() {
		return roles.stream().filter(AttributeRole::isSpecial).collect(Collectors.toList()).iterator();
	}

	/** Number of regular attributes. */
	public int size() {
		return attributes(true, false).size();
	}

	public int specialSize() {
		return attributes(false, true).size();
	}

	public int allSize() {
		return roles.size();
	}

	/**
	 * Adds the role without checking names or roles, so two attributes may end up with one name;
	 * the host rejects a duplicate attribute name with an IllegalArgumentException.
	 */
	public void add(AttributeRole role) {
		roles.add(role);
	}

	public void addRegular(Attribute attribute) {
		roles.add(new AttributeRole(attribute));
	}

	public void setSpecialAttribute(Attribute attribute, String specialName) {
		AttributeRole old = findRoleBySpecialName(specialName);
		if (old != null) {
			roles.remove(old);
		}
		if (attribute != null) {
			AttributeRole role = getRole(attribute);
			if (role == null) {
				role = new AttributeRole(attribute);
				roles.add(role);
			}
			role.setSpecial(specialName);
		}
	}

	public boolean remove(Attribute attribute) {
		AttributeRole role = getRole(attribute);
		return role != null && roles.remove(role);
	}

	public boolean remove(AttributeRole role) {
		return roles.remove(role);
	}

	public void clearRegular() {
		roles.removeIf(r -> !r.isSpecial());
	}

	public boolean contains(Attribute attribute) {
		return getRole(attribute) != null;
	}

	/** The attribute of that name, regular or special, or null. */
	public Attribute get(String name) {
		AttributeRole role = getRole(name);
		return role == null ? null : role.getAttribute();
	}

	public Attribute getRegular(String name) {
		AttributeRole role = getRole(name);
		return role == null || role.isSpecial() ? null : role.getAttribute();
	}

	public AttributeRole getRole(String name) {
		for (AttributeRole role : roles) {
			if (role.getAttribute().getName().equals(name)) {
				return role;
			}
		}
		return null;
	}

	public AttributeRole getRole(Attribute attribute) {
		for (AttributeRole role : roles) {
			if (role.getAttribute() == attribute) {
				return role;
			}
		}
		return getRole(attribute.getName());
	}

	public AttributeRole findRoleBySpecialName(String specialName) {
		for (AttributeRole role : roles) {
			if (specialName != null && specialName.equals(role.getSpecialName())) {
				return role;
			}
		}
		return null;
	}

	public Attribute getSpecial(String specialName) {
		AttributeRole role = findRoleBySpecialName(specialName);
		return role == null ? null : role.getAttribute();
	}

	public Attribute getLabel() {
		return getSpecial(LABEL_NAME);
	}

	public void setLabel(Attribute label) {
		setSpecialAttribute(label, LABEL_NAME);
	}

	public Attribute getId() {
		return getSpecial(ID_NAME);
	}

	public Attribute getPredictedLabel() {
		return getSpecial(PREDICTION_NAME);
	}

	public Attribute getWeight() {
		return getSpecial(WEIGHT_NAME);
	}

	public void rename(Attribute attribute, String newName) {
		attribute.setName(newName);
	}

	@Override
	public Attributes clone() {
		Attributes clone = new Attributes();
		for (AttributeRole role : roles) {
			clone.roles.add(role.clone());
		}
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Attributes)) {
			return false;
		}
		Attributes other = (Attributes) o;
		if (other.allSize() != allSize()) {
			return false;
		}
		for (AttributeRole role : roles) {
			AttributeRole otherRole = other.getRole(role.getAttribute().getName());
			if (otherRole == null || !java.util.Objects.equals(role.getSpecialName(), otherRole.getSpecialName())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return roles.stream().mapToInt(r -> r.getAttribute().getName().hashCode()).sum();
	}

	@Override
	public String toString() {
		return roles.toString();
	}
}
