// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.tools;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.error.AttributeNotFoundError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPrecondition;
import com.rapidminer.operator.ports.metadata.Precondition;
import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.tools.Ontology;

/**
 * The host's attribute filter: selects attributes of an example set by the parameters
 * attribute_filter_type, attribute, attributes, regular_expression, value_type,
 * invert_selection and include_special_attributes.
 */
public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_VALUE_TYPE = "value_type";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";

	/**
	 * This stub offers six filter types, while the host's filter also offers block_type and
	 * numeric_value_filter, with block_type placed before no_missing_values; so index 5, which
	 * matches reads as no missing values here, names block_type in the host's list.
	 */
	public static final String[] CONDITION_NAMES = { "all", "single", "subset", "regular_expression", "value_type", "no_missing_values" };

	private final ParameterHandler handler;
	private final InputPort inputPort;
	private final int[] valueTypes;

	public AttributeSubsetSelector(ParameterHandler handler, InputPort inputPort) {
		this(handler, inputPort, Ontology.ATTRIBUTE_VALUE);
	}

	/** A filter that offers only attributes of the value types. */
	public AttributeSubsetSelector(ParameterHandler handler, InputPort inputPort, int... valueTypes) {
		this.handler = handler;
		this.inputPort = inputPort;
		this.valueTypes = valueTypes;
	}

	private boolean allowedType(int valueType) {
		return Arrays.stream(valueTypes).anyMatch(type -> Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, type));
	}

	private boolean matches(String name, int valueType, ExampleSet set, Attribute attribute) throws UndefinedParameterError {
		switch (handler.getParameterAsInt(PARAMETER_FILTER_TYPE)) {
			case 1:
				return name.equals(handler.getParameterAsString(PARAMETER_ATTRIBUTE));
			case 2:
				String selected = handler.getParameterAsString(PARAMETER_ATTRIBUTES);
				return Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(selected == null ? "" : selected.replace('|', ',')))
						.contains(name);
			case 3:
				return Pattern.matches(handler.getParameterAsString(PARAMETER_REGULAR_EXPRESSION), name);
			case 4:
				return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.ATTRIBUTE_VALUE_TYPE.mapName(handler.getParameterAsString(PARAMETER_VALUE_TYPE)));
			case 5:
				if (set == null) {
					return true;
				}
				for (Example example : set) {
					if (Double.isNaN(example.getValue(attribute))) {
						return false;
					}
				}
				return true;
			default:
				return true;
		}
	}

	/** The selected attributes of the example set. */
	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		boolean invert = handler.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
		boolean includeSpecial = handler.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		Set<Attribute> result = new LinkedHashSet<>();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			Attribute attribute = role.getAttribute();
			if (role.isSpecial() && !includeSpecial) {
				if (keepSpecialIfNotIncluded) {
					result.add(attribute);
				}
				continue;
			}
			if (allowedType(attribute.getValueType()) && matches(attribute.getName(), attribute.getValueType(), exampleSet, attribute) != invert) {
				result.add(attribute);
			}
		}
		return result;
	}

	/**
	 * The selected attributes; with failOnMissing, an attribute named by the single or subset
	 * filter that the example set lacks is an error.
	 */
	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded, boolean failOnMissing) throws UserError {
		int filter = handler.getParameterAsInt(PARAMETER_FILTER_TYPE);
		if (failOnMissing && (filter == 1 || filter == 2)) {
			String key = filter == 1 ? PARAMETER_ATTRIBUTE : PARAMETER_ATTRIBUTES;
			String names = handler.getParameterAsString(key);
			String[] wanted = names == null ? new String[0]
					: filter == 1 ? new String[] { names } : ParameterTypeEnumeration.transformString2Enumeration(names.replace('|', ','));
			for (String name : wanted) {
				if (exampleSet.getAttributes().get(name) == null) {
					throw new AttributeNotFoundError(handler instanceof Operator ? (Operator) handler : null, key, name);
				}
			}
		}
		return getAttributeSubset(exampleSet, keepSpecialIfNotIncluded);
	}

	/** The metadata of the selected attributes; missing ones are not looked for. */
	public ExampleSetMetaData getMetaDataSubset(ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded, boolean failOnMissing) {
		return getMetaDataSubset(metaData, keepSpecialIfNotIncluded);
	}

	/** The metadata of the attributes selected from the metadata. */
	public ExampleSetMetaData getMetaDataSubset(ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded) {
		ExampleSetMetaData result = metaData.clone();
		boolean invert = handler.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
		boolean includeSpecial = handler.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		for (AttributeMetaData attribute : metaData.getAllAttributes()) {
			boolean keep;
			if (attribute.isSpecial() && !includeSpecial) {
				keep = keepSpecialIfNotIncluded;
			} else {
				try {
					keep = allowedType(attribute.getValueType()) && matches(attribute.getName(), attribute.getValueType(), null, null) != invert;
				} catch (UndefinedParameterError e) {
					keep = true;
				}
			}
			if (!keep) {
				result.removeAttribute(attribute);
			}
		}
		return result;
	}

	/** Demands an example set at the input port. */
	public Precondition makePrecondition() {
		return new ExampleSetPrecondition(inputPort);
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		ParameterType type = new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "How the attributes are selected.", CONDITION_NAMES, 0, false);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute to select.", inputPort, true);
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, 1));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_ATTRIBUTES, "The attributes to select, separated by '|'.", true);
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, 2));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_REGULAR_EXPRESSION, "The regular expression the names must match.", true);
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, 3));
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_VALUE_TYPE, "The value type to select.", Ontology.VALUE_TYPE_NAMES, 0);
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, 4));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Selects the attributes the filter does not select.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Whether special attributes are filtered too.", false));
		return types;
	}
}
