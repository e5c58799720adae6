/*
 * Renames selected attributes to names computed by
 * ExampleSetModifier.getBestPracticeNameTranslations from a split pattern and from optional group
 * and specifier delimiters and an order. At design time modifyMetaData, and at run time apply,
 * both collect the selected names and call renameAttributeNames once for the whole list. Each
 * attribute's new name is then looked up in the returned map by its current name. Only the
 * metadata path checks whether two selected attributes would get the same name; it reports a setup
 * error and stops renaming there. getParameterTypes decides which delimiter and order parameters
 * appear, based on the group and specifier switches.
 */
package com.elnoza.operator.preprocessing.transformation;

import com.elnoza.tools.ExampleSetModifier;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.preprocessing.AbstractDataProcessing;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MakeNamesGreatAgainOperator extends AbstractDataProcessing {

	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());

	public static final String PARAMETER_SPLIT_PATTERN = "separator";
	public static final String PARAMETER_ENABLE_GROUP = "group";
	public static final String PARAMETER_ENABLE_SPECIFIER = "specifier";
	public static final String PARAMETER_GROUP_DELIMITER = "group delimiter";
	public static final String PARAMETER_SPECIFIER_DELIMITER = "specifier delimiter";
	public static final String PARAMETER_ORDER_GROUP = "group order";
	public static final String PARAMETER_ORDER_SPECIFIER = "specifier order";
	public static final String PARAMETER_ORDER_GROUP_SPECIFIER = "group-specifier order";

	public MakeNamesGreatAgainOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData exampleSetMetaData) {
		// Only the selected subset's names are translated, but the renaming is applied to the full
		// metadata, which is what gets returned.
		ExampleSetMetaData subsetMetaData = attributeSelector.getMetaDataSubset(exampleSetMetaData, false);
		try {
			List<String> attributeNameList = new ArrayList<>();
			Map<String, String> attributeNameMap = new HashMap<>();
			for (AttributeMetaData attributeMetaData : subsetMetaData.getAllAttributes()) {
				attributeNameList.add(attributeMetaData.getName());
			}
			attributeNameMap = renameAttributeNames(attributeNameList);
			for (AttributeMetaData attributeMetaData : subsetMetaData.getAllAttributes()) {
				String newName = attributeNameMap.get(attributeMetaData.getName());
				// Each processed name is removed first, so containsValue only sees translations of
				// attributes not yet visited. For example, if "a b" and "a_b" both map to "AB",
				// the clash is found when the first of them is visited. Attributes renamed before
				// a clash keep their new names in the returned metadata.
				attributeNameMap.remove(attributeMetaData.getName());
				if (attributeNameMap.containsValue(newName)) {
					addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), "toolkit.duplicate_name", newName));
					return exampleSetMetaData;
				}
				// The attribute is looked up by its old name, so this must happen before the next
				// iteration's lookups, which also use old names.
				exampleSetMetaData.getAttributeByName(attributeMetaData.getName()).setName(newName);
			}

		} catch (UndefinedParameterError e) {
			return exampleSetMetaData;
		} catch (UserError e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.failed_generating_metadata", e.getMessage()));
			return exampleSetMetaData;
		}
		return exampleSetMetaData;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Set<Attribute> attributeSubset = attributeSelector.getAttributeSubset(exampleSet, false);
		List<String> attributeNameList = new ArrayList<>();
		Map<String, String> attributeNameMap = new HashMap<>();
		for (Attribute attribute : attributeSubset) {
			attributeNameList.add(attribute.getName());
		}
		attributeNameMap = renameAttributeNames(attributeNameList);
		// Each attribute is renamed once, using the map key of its name before setName runs.
		// Unlike the metadata path, no duplicate check is made here.
		for (Attribute attribute : attributeSubset) {
			attribute.setName(attributeNameMap.get(attribute.getName()));
		}
		return exampleSet;
	}

	private Map<String, String> renameAttributeNames(List<String> attributeNameList) throws UserError {

		boolean enableGroup = getParameterAsBoolean(PARAMETER_ENABLE_GROUP);
		boolean enableSpecifier = getParameterAsBoolean(PARAMETER_ENABLE_SPECIFIER);

		// Exactly one of the three order parameters is read, matching the switches that are on.
		// When both switches are off, order stays 0 and neither delimiter is read.
		int order = 0;
		if (enableGroup && enableSpecifier) {
			order = getParameterAsInt(PARAMETER_ORDER_GROUP_SPECIFIER);
		} else if (enableGroup) {
			order = getParameterAsInt(PARAMETER_ORDER_GROUP);
		} else if (enableSpecifier) {
			order = getParameterAsInt(PARAMETER_ORDER_SPECIFIER);
		}
		// A delimiter stays null when its part is disabled, so the translation receives null for a
		// group or specifier that is not wanted.
		String groupDelimiter = null;
		String specifierDelimiter = null;
		if (enableGroup)
			groupDelimiter = getParameterAsString(PARAMETER_GROUP_DELIMITER);
		if (enableSpecifier)
			specifierDelimiter = getParameterAsString(PARAMETER_SPECIFIER_DELIMITER);
		return ExampleSetModifier.getBestPracticeNameTranslations(this, attributeNameList, getParameterAsString(PARAMETER_SPLIT_PATTERN), groupDelimiter, specifierDelimiter, order);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Feature Selection
		types.addAll(attributeSelector.getParameterTypes());
		// The default pattern splits at every non-word character and at underscores. For example,
		// "sales amount_eur" gives the tokens sales, amount and eur.
		ParameterType type = new ParameterTypeRegexp(PARAMETER_SPLIT_PATTERN, "The regular expression is used to split every selected attribute name into tokens. This tokens are recomposed with UpperCamelCase.", "[\\W_]");
		type.setExpert(false);
		types.add(type);
		// Group
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_GROUP, "Enable this parameter if you want to rename selected attributes to match to the expression \"Group::Attribute[_Specifier]\".", false, true));
		// Specifier
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_SPECIFIER, "Enable this parameter if you want to rename selected attributes to match to the expression \"[Group::]Attribute_Specifier\".", false, true));
		// Group Delimiter // dependency Group
		type = new ParameterTypeString(PARAMETER_GROUP_DELIMITER, "The group delimiter is a sequence of one or more characters used to specify the boundary between group and attribute or group and specifier.", "_", true);
		// The delimiter parameter is shown only while the group switch is true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_GROUP, true, true));
		types.add(type);
		// Specifier Delimiter // dependency Specifier
		type = new ParameterTypeString(PARAMETER_SPECIFIER_DELIMITER, "The specifier delimiter is a sequence of one or more characters used to specify the boundary between specifier and attribute or specifier and group.", "_", true);
		// Likewise, the specifier delimiter appears only while the specifier switch is true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_SPECIFIER, true, true));
		types.add(type);
		// Order // dependency Group
		type = new ParameterTypeCategory(PARAMETER_ORDER_GROUP, "The attributes will be renamed according to the following scheme: \"Group::Attribute\".", ExampleSetModifier.ORDER_OPTIONS[0], 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_GROUP, true, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_SPECIFIER, true, false));
		types.add(type);
		// Order // dependency Specifier
		type = new ParameterTypeCategory(PARAMETER_ORDER_SPECIFIER, "The attributes will be renamed according to the following scheme: \"Attribute_Specifier\".", ExampleSetModifier.ORDER_OPTIONS[1], 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_SPECIFIER, true, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_GROUP, true, false));
		types.add(type);
		// Order // dependency Group and Specifier
		type = new ParameterTypeCategory(PARAMETER_ORDER_GROUP_SPECIFIER, "The attributes will be renamed according to the following scheme: \"Group::Attribute_Specifier\".", ExampleSetModifier.ORDER_OPTIONS[2], 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_SPECIFIER, true, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_GROUP, true, true));
		types.add(type);
		return types;
	}

}
