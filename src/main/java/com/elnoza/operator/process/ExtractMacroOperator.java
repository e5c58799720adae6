/*
 * Computes one value from an incoming example set, stores it as a process macro under the
 * configured name, and delivers the same example set on the output port. doWork picks a branch
 * from the macro type parameter. The attribute-based branches resolve their attribute through
 * getAttribute. The statistics branch first checks that one of the attribute's Statistics objects
 * can produce the requested statistic, and only then recalculates and reads it. getParameterTypes
 * shows each optional parameter only for certain macro types, chosen by position in MACRO_TYPES
 * and STATISTIC_TYPES, so the order of those arrays must stay in step with the index lists there.
 */
package com.elnoza.operator.process;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.Statistics;
import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeSuggestion;
import com.rapidminer.parameter.SuggestionProvider;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ProgressListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This operator can be used for several things. 1) determine the number of examples and place it
 * into a macro, 2) determine the type and size of different attribute roles, 3) look up a special
 * attribute (e.g. 'id') respectively or 4) to place certain statistical values of an attributes
 * such as its average, mode or variance etc. into a macro.
 */
public class ExtractMacroOperator extends Operator {

	public static final String PARAMETER_MACRO_NAME = "macro";

	public static final String PARAMETER_MACRO_TYPE = "macro_type";

	public static final String PARAMETER_NUMBER_OF_ATTRIBUTES_TYPE = "attribute_types";

	public static final String PARAMETER_ATTRIBUTE = "attribute";

	public static final String PARAMETER_ROLE_TYPE = "role";

	public static final String PARAMETER_STATISTIC_TYPE = "statistic";

	public static final String PARAMETER_ATTRIBUTE_NOMINAL_VALUE = "nominal_value";

	/**
	 * Positions matter: getParameterTypes refers to index 1 for the attribute type choice, indices
	 * 2, 3 and 5 for the attribute, index 4 for the role and index 5 for the statistic.
	 */
	public static final String[] MACRO_TYPES = new String[] { "number_of_examples", "number_of_attributes", "data_type_of_attribute", "role_of_attribute",
			"attribute_by_role", "statistics" };

	public static final String[] NUMBER_OF_ATTRIBUTES_TYPES = new String[] { "all", "regular", "special" };

	/**
	 * The static block copies every known role except "attribute". The j bound keeps writes inside
	 * this array, which is one entry shorter than the source.
	 */
	public static final String[] ROLE_TYPE = new String[Attributes.KNOWN_ATTRIBUTE_TYPES.length - 1];
	static {
		int j = 0;
		for (int i = 0; i < Attributes.KNOWN_ATTRIBUTE_TYPES.length && j < ROLE_TYPE.length; i++) {
			if (!Attributes.KNOWN_ATTRIBUTE_TYPES[i].equals("attribute")) {
				ROLE_TYPE[j++] = Attributes.KNOWN_ATTRIBUTE_TYPES[i];
			}
		}
	}

	/**
	 * Index 3, "count_nominal", is the position getParameterTypes uses to show the nominal value
	 * parameter.
	 */
	public static final String[] STATISTIC_TYPES = { "average", "average_weighted", "count_non_missing", "count_nominal",
			"least", "maximum", "minimum", "mode", "sum", "sum_weighted", "unknown", "standard_deviation",
			"standard_deviation_weighted", "variance", "variance_weighted" };

	private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

	/**
	 * Constructor of this operator.
	 *
	 * @param description
	 *            the operator description
	 */
	public ExtractMacroOperator(OperatorDescription description) {
		super(description);
		// Makes the output port's metadata mirror the input's, since the same example set is
		// delivered.
		getTransformer().addPassThroughRule(exampleSetInputPort, exampleSetOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
		String macroName = getParameterAsString(PARAMETER_MACRO_NAME);
		String macroType = getParameterAsString(PARAMETER_MACRO_TYPE);
		// Numeric results are appended to this empty string to turn them into text, e.g. "" + 150
		// gives "150".
		String macroValue = "";
		switch (macroType) {
			case "number_of_examples":
				macroValue += set.size();
				break;
			case "number_of_attributes":
				String numberOfAttributesType = getParameterAsString(PARAMETER_NUMBER_OF_ATTRIBUTES_TYPE);
				// Every inner branch, the default included, stores the macro and delivers the set
				// itself before returning. Control therefore never reaches the next outer case.
				// The default stores an empty value.
				switch (numberOfAttributesType) {
					case "all":
						macroValue += set.getAttributes().allSize();
						getProcess().getMacroHandler().addMacro(macroName, macroValue);
						exampleSetOutputPort.deliver(set);
						return;
					case "regular":
						macroValue += set.getAttributes().size();
						getProcess().getMacroHandler().addMacro(macroName, macroValue);
						exampleSetOutputPort.deliver(set);
						return;
					case "special":
						macroValue += set.getAttributes().specialSize();
						getProcess().getMacroHandler().addMacro(macroName, macroValue);
						exampleSetOutputPort.deliver(set);
						return;
					default:
						getProcess().getMacroHandler().addMacro(macroName, macroValue);
						exampleSetOutputPort.deliver(set);
						return;
				}
			case "data_type_of_attribute":
				// mapIndex turns the attribute's integer value type into its ontology type name.
				macroValue = Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(getAttribute(set).getValueType());
				break;
			case "role_of_attribute":
				AttributeRole role = set.getAttributes().getRole(getAttribute(set));
				// Attributes without a special role are reported as "regular"; otherwise the
				// special role name is used.
				if (!role.isSpecial()) {
					macroValue = "regular";
				} else {
					macroValue = role.getSpecialName();
				}
				break;
			case "attribute_by_role":
				String roleName = getParameterAsString(PARAMETER_ROLE_TYPE);
				// Only special attributes are searched, and the first one whose role name matches
				// supplies the macro value. With no match a UserError is raised.
				Iterator<AttributeRole> specialRoles = set.getAttributes().specialAttributes();
				boolean roleFound = false;
				while (specialRoles.hasNext()) {
					role = specialRoles.next();
					if (role.getSpecialName().equals(roleName)) {
						roleFound = true;
						macroValue = role.getAttribute().getName();
						break;
					}
				}
				if (!roleFound) {
					throw new UserError(this, "toolkit.role_not_found", roleName);
				}
				break;
			case "statistics":
				String statisticName = getParameterAsString(PARAMETER_STATISTIC_TYPE);
				Attribute attribute = getAttribute(set);
				boolean statisticSupported = false;
				// Searches for any Statistics object that supports the statistic. Standard
				// deviations count as supported when the matching variance is, because they are
				// later derived from it. "count_non_missing" is accepted as soon as any Statistics
				// object exists, since it is derived from "unknown". "count_nominal" needs
				// "count". An attribute with no Statistics objects always ends in the error below.
				Iterator<Statistics> allStatistics = attribute.getAllStatistics();
				while (allStatistics.hasNext()) {
					Statistics statistic = allStatistics.next();
					if (statistic.handleStatistics(statisticName)) {
						statisticSupported = true;
						break;
					} else {
						if (statisticName.contains("standard_deviation")) {
							if (statisticName.contains("weighted")) {
								if (statistic.handleStatistics("variance_weighted")) {
									statisticSupported = true;
									break;
								}
							} else {
								if (statistic.handleStatistics("variance")) {
									statisticSupported = true;
									break;
								}
							}
						} else if (statisticName.equals("count_non_missing")) {
							statisticSupported = true;
							break;
						} else if (statisticName.equals("count_nominal")) {
							if (statistic.handleStatistics("count")) {
								statisticSupported = true;
								break;
							}
						}
					}
				}
				// The error message key depends on whether the attribute is numerical, nominal or
				// neither.
				if (!statisticSupported) {
					if (attribute.isNumerical()) {
						throw new UserError(this, "toolkit.statistic.not_compatible.numerical", statisticName, attribute.getName());
					} else if (attribute.isNominal()) {
						throw new UserError(this, "toolkit.statistic.not_compatible.nominal", statisticName, attribute.getName());
					} else {
						throw new UserError(this, "toolkit.statistic.not_compatible.date_time", statisticName, attribute.getName());
					}
				} else {
					// Statistics are recalculated before reading so the values reflect the set's
					// current data.
					set.recalculateAttributeStatistics(attribute);
					double value = Double.NaN;
					String statisticsParameter = null;
					// The nominal count is read as the "count" statistic with the chosen nominal
					// value as its parameter. A value that the attribute's mapping does not know
					// yields "0" without any lookup.
					if (statisticName.equals("count_nominal")) {
						statisticName = "count";
						statisticsParameter = getParameterAsString(PARAMETER_ATTRIBUTE_NOMINAL_VALUE);
						if (attribute.getMapping().getIndex(statisticsParameter) == -1) {
							macroValue = "0";
							break;
						}
					} else if (statisticName.equals("count_non_missing")) {
						// Non-missing count is the set size minus the unknown count, e.g. 100
						// examples with 7 unknown give "93".
						value = set.getStatistics(attribute, "unknown");
						macroValue += (int) (set.size() - value);
						break;
					}
					// Standard deviation is the square root of the matching variance, e.g. a
					// variance of 4.0 gives 2.0.
					if (statisticName.contains("standard_deviation")) {
						if (statisticName.contains("weighted")) {
							value = Math.sqrt(set.getStatistics(attribute, "variance_weighted", statisticsParameter));
						} else {
							value = Math.sqrt(set.getStatistics(attribute, "variance", statisticsParameter));
						}
					} else {
						value = set.getStatistics(attribute, statisticName, statisticsParameter);
					}
					// Counts are cast to int so the macro reads "7" rather than "7.0".
					if (statisticName.equals("unknown") || statisticName.equals("count")) {
						macroValue += (int) value;
						break;
					} else if (attribute.isNominal()) {
						if (Double.isNaN(value)) {
							macroValue = "NaN";
							break;
						} else {
							macroValue += attribute.getMapping().mapIndex((int) value);
						}
						break;
					} else {
						// Numeric statistics are appended in double form, e.g. "3.5".
						macroValue += value;
					}
					break;
				}
		}
		// Reached by every branch except the attribute-count one, which stores its macro and
		// returns early.
		getProcess().getMacroHandler().addMacro(macroName, macroValue);
		exampleSetOutputPort.deliver(set);
	}

	/**
	 * Reads the attribute parameter and throws a UserError when the set has no such attribute, so
	 * callers never receive null.
	 */
	private Attribute getAttribute(ExampleSet set) throws UserError {
		String attributeName = getParameterAsString(PARAMETER_ATTRIBUTE);
		Attribute attribute = set.getAttributes().get(attributeName);
		if (attribute == null) {
			throw new UserError(this, "toolkit.attribute_not_found", attributeName);
		}
		return attribute;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeString(PARAMETER_MACRO_NAME, "The resulting macro name", false);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_MACRO_TYPE, "The value of the resulting macro", MACRO_TYPES, 0, false);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_NUMBER_OF_ATTRIBUTES_TYPE, "The type of attributes", NUMBER_OF_ATTRIBUTES_TYPES, 0, true);
		// Visible only when the macro type is index 1, "number_of_attributes".
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 1));
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute to extract data from", this.exampleSetInputPort, true);
		// Visible for "data_type_of_attribute", "role_of_attribute" and "statistics", the macro
		// types that call getAttribute.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 2, 3, 5));
		types.add(type);

		// Suggestions are rebuilt from ROLE_TYPE on each request, so they list every known role
		// except "attribute". There is no extra action.
		type = new ParameterTypeSuggestion(PARAMETER_ROLE_TYPE, "The role of the attribute", new SuggestionProvider<String>() {

			@Override
			public List<String> getSuggestions(Operator op, ProgressListener pl) {
				List<String> roleTypes = new ArrayList<>(ROLE_TYPE.length);
				for (String role : ROLE_TYPE) {
					roleTypes.add(role);
				}
				return roleTypes;
			}

			@Override
			public ResourceAction getAction() {
				return null;
			}
		}, true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 4));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_STATISTIC_TYPE, "The statistic", STATISTIC_TYPES, 0, true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 5));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_ATTRIBUTE_NOMINAL_VALUE, "The nominal value to count", true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MACRO_TYPE, MACRO_TYPES, true, 5));
		// Both conditions apply, so the field appears only for the "statistics" macro type with
		// "count_nominal" selected.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_STATISTIC_TYPE, STATISTIC_TYPES, true, 3));
		types.add(type);

		return types;
	}
}
