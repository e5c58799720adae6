// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.rapidminer.parameter.conditions.ParameterCondition;

/**
 * A parameter's key, description, default and the conditions under which it applies.
 */
public abstract class ParameterType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String description;
	private boolean expert = true;
	private boolean hidden;
	private boolean optional;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	public ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Whether the parameter may stay unset: optional, or a condition it depends on fails. */
	public boolean isOptional() {
		for (ParameterCondition condition : conditions) {
			if (!condition.dependencyMet()) {
				return true;
			}
		}
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public Collection<ParameterCondition> getConditions() {
		return conditions;
	}

	public Collection<ParameterCondition> getDependencyConditions() {
		return conditions;
	}

	/** The default value, or null. */
	public abstract Object getDefaultValue();

	public abstract void setDefaultValue(Object defaultValue);

	/** The default value as a string, or null. */
	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	/** Converts a value to its string form. */
	public String toString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	@Override
	public String toString() {
		return key;
	}
}
