/*
 * Replaces values of the selected numeric or date-time attributes with missing when they fall
 * outside a valid range. The range for each attribute is built from three sources applied in
 * order: the global min/max parameters, then rows of an optional configuration example set, then
 * entries of the custom parameter list. A later source overwrites an earlier one per attribute
 * name and per bound. apply gathers the bounds into two name-keyed maps, checks them, and then
 * rewrites the input example set in place. modifyMetaData marks the selected attributes as
 * possibly gaining missing values, and getParameterTypes shows the configuration-column parameters
 * only while the configuration port is connected.
 */
package com.elnoza.operator.preprocessing.cleansing;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.AbstractExampleSetProcessing;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.InputMissingMetaDataError;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.ParameterCondition;
import com.rapidminer.tools.Ontology;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Because writesIntoExistingData returns true, the example set given to apply is the one whose
 * cells are overwritten.
 */
public class DeclareValidValuesOperator extends AbstractExampleSetProcessing {

    // select the attributes to declare valid
    private AttributeSubsetSelector selector = new AttributeSubsetSelector(this, getExampleSetInputPort(), Ontology.NUMERICAL, Ontology.DATE_TIME);

    /**
     * Keys of the global bounds, which apply to every selected attribute unless a more specific
     * source overrides them.
     */
    public static final String PARAMETER_MIN_VALUE = "min";
    public static final String PARAMETER_MAX_VALUE = "max";

    public static final String PARAMETER_CUSTOM_VALIDATION_CONFIGURATION = "custom_validation_configuration";
    public static final String PARAMETER_CUSTOM_VALIDATION_ATTRIBUTE = "attribute";
    /**
     * These keys share the strings "min" and "max" with the global keys, but they name fields
     * inside each tuple of the custom list, not top-level parameters.
     */
    public static final String PARAMETER_CUSTOM_VALIDATION_MIN = "min";
    public static final String PARAMETER_CUSTOM_VALIDATION_MAX = "max";

    /**
     * Names of the parameters that pick, in the configuration example set, the nominal column with
     * target attribute names and the two numeric bound columns.
     */
    public static final String PARAMETER_EXAMPLESET_CONFIG_VALIDATION_ATTRIBUTE_NAME = "validation_attribute_name";
    public static final String PARAMETER_EXAMPLESET_CONFIG_MIN_ATTRIBUTE_NAME = "min_attribute_name";
    public static final String PARAMETER_MAX_EXAMPLESET_CONFIG_ATTRIBUTE_NAME = "max_attribute_name";

    // optional example set holding valid value definitions per attribute
    private InputPort validValuesConfigurationInputPort = getInputPorts().createPort("valid_values_configuration_set");

    public DeclareValidValuesOperator(final OperatorDescription description) {
        super(description);
    }

    @Override
    protected MetaData modifyMetaData(final ExampleSetMetaData metaData) throws UndefinedParameterError {

        // Without input metadata an error is attached to the input port and no output metadata is
        // produced.
        if (metaData == null) {
            getExampleSetInputPort().addError(new InputMissingMetaDataError(getExampleSetInputPort(), ExampleSet.class, null));
            return null;
        }

        // The incoming metadata is cloned so that the changes below do not alter the upstream
        // object.
        ExampleSetMetaData modifyMetaData = metaData.clone();
        final Collection<AttributeMetaData> selectedAttributes = selector.getMetaDataSubset(modifyMetaData, false, true).getAllAttributes();
        for (final AttributeMetaData attributeMetaData : selectedAttributes) {
            // Out-of-range values become missing, and their number cannot be known at design time,
            // so each selected attribute's missing count is raised by an unknown amount.
            modifyMetaData.getAttributeByName(attributeMetaData.getName()).getNumberOfMissingValues().increaseByUnknownAmount();
        }
        // The modified metadata is both delivered to the output port here and returned.
        getExampleSetOutputPort().deliverMD(modifyMetaData);
        return modifyMetaData;
    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {

        // get selected attributes
        Set<Attribute> selectedAttributes = selector.getAttributeSubset(exampleSet, false);
        // With no attribute selected there is nothing to validate, so the run stops with an error.
        if (selectedAttributes.isEmpty()) {
            throw new UserError(this, "toolkit.no_selected_attribute");
        }

        // A name missing from a map means that side has no bound; the lookups in the final loop
        // then return null and that comparison is skipped.
        HashMap<String, Double> attributeMinValidityConfiguration = new HashMap<>(selectedAttributes.size());
        HashMap<String, Double> attributeMaxValidityConfiguration = new HashMap<>(selectedAttributes.size());

        // declare global min and max values (these can be overwritten per attribute by the
        // example set configuration and the custom parameter configuration)
        Double min = null;
        Double max = null;
        // Unset parameters leave min or max null, which means the global bound is absent, not
        // zero.
        if (isParameterSet(PARAMETER_MIN_VALUE)) {
            min = getParameterAsDouble(PARAMETER_MIN_VALUE);
        }
        if (isParameterSet(PARAMETER_MAX_VALUE)) {
            max = getParameterAsDouble(PARAMETER_MAX_VALUE);
        }

        // Only a strict inversion is rejected, so min equal to max is allowed and keeps exactly
        // that one value.
        if (min != null && max != null && min > max) {
            throw new UserError(this, "toolkit.min_max.wrong_input", min, max);
        }

        // The global bounds are seeded for every selected attribute, so later sources only need to
        // overwrite entries.
        for (Attribute attribute : selectedAttributes) {
            if (min != null) {
                attributeMinValidityConfiguration.put(attribute.getName(), min);
            }
            if (max != null) {
                attributeMaxValidityConfiguration.put(attribute.getName(), max);
            }
        }

        // if the configuration port is connected, configure valid value
        if (validValuesConfigurationInputPort.isConnected()) {
            ExampleSet configurationSet = validValuesConfigurationInputPort.getData(ExampleSet.class);
            Attribute validationAttribute = configurationSet.getAttributes().get(getParameterAsString(PARAMETER_EXAMPLESET_CONFIG_VALIDATION_ATTRIBUTE_NAME));
            Attribute minAttribute = configurationSet.getAttributes().get(getParameterAsString(PARAMETER_EXAMPLESET_CONFIG_MIN_ATTRIBUTE_NAME));
            Attribute maxAttribute = configurationSet.getAttributes().get(getParameterAsString(PARAMETER_MAX_EXAMPLESET_CONFIG_ATTRIBUTE_NAME));

            // The names column must be nominal because its cell values are read as strings and
            // looked up as attribute names of the input set.
            if (validationAttribute == null) {
                throw new UserError(this, 205, PARAMETER_EXAMPLESET_CONFIG_VALIDATION_ATTRIBUTE_NAME, "");
            } else if (!validationAttribute.isNominal()) {
                throw new UserError(this, "toolkit.incompatible.attribute_type", validationAttribute.getName(), Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                        Ontology.VALUE_TYPE_NAMES[validationAttribute.getValueType()], PARAMETER_EXAMPLESET_CONFIG_VALIDATION_ATTRIBUTE_NAME);
            }
            // The bound columns must not be nominal because their cells are read as doubles.
            if (minAttribute == null) {
                throw new UserError(this, 205, PARAMETER_EXAMPLESET_CONFIG_MIN_ATTRIBUTE_NAME, "");
            } else if (minAttribute.isNominal()) {
                throw new UserError(this, "toolkit.incompatible.attribute_type", minAttribute.getName(), "not " + Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                        Ontology.VALUE_TYPE_NAMES[minAttribute.getValueType()], PARAMETER_EXAMPLESET_CONFIG_MIN_ATTRIBUTE_NAME);
            }
            if (maxAttribute == null) {
                throw new UserError(this, 205, PARAMETER_MAX_EXAMPLESET_CONFIG_ATTRIBUTE_NAME, "");
            } else if (maxAttribute.isNominal()) {
                throw new UserError(this, "toolkit.incompatible.attribute_type", maxAttribute.getName(), "not " + Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                        Ontology.VALUE_TYPE_NAMES[maxAttribute.getValueType()], PARAMETER_MAX_EXAMPLESET_CONFIG_ATTRIBUTE_NAME);
            }

            // The counter is one-based and only feeds error messages that point to the faulty
            // configuration row.
            int i = 1;
            Double currentMin;
            Double currentMax;
            for (Example example : configurationSet) {
                String validationAttributeName = example.getValueAsString(validationAttribute);
                // Names are resolved against all attributes of the input set. A row naming an
                // existing but unselected attribute passes this check, and its bounds are stored
                // but never read, because the final loop walks only selected attributes.
                Attribute attribute = exampleSet.getAttributes().get(validationAttributeName);
                if (attribute == null) {
                    throw new UserError(this, "toolkit.attribute_not_found", validationAttributeName);
                }
                currentMin = example.getValue(minAttribute);
                currentMax = example.getValue(maxAttribute);
                // A missing cell reads as NaN and becomes null, so that side is left as it was.
                // For example, a row with min 5 and a missing max replaces only the min and keeps
                // any global max.
                if (Double.isNaN(currentMin)) {
                    currentMin = null;
                }
                if (Double.isNaN(currentMax)) {
                    currentMax = null;
                }

                if (currentMin != null && currentMax != null && currentMin > currentMax) {
                    throw new UserError(this, "toolkit.example_set.configuration.min_max.wrong_input", currentMin, currentMax, i);
                }
                // A row with both bounds missing carries no information and is reported with its
                // row number.
                if (currentMin == null && currentMax == null) {
                    throw new UserError(this, "toolkit.example_set.configuration.missing_min_max_configuration", i);
                }
                // If several rows name the same attribute, the last one read wins for each bound
                // it sets.
                if (currentMin != null) {
                    attributeMinValidityConfiguration.put(attribute.getName(), currentMin);
                }
                if (currentMax != null) {
                    attributeMaxValidityConfiguration.put(attribute.getName(), currentMax);
                }
                i++;
            }
        }

        // if a parameter configuration is provided, configure valid values
        String parameterConfiguration = getParameterAsString(PARAMETER_CUSTOM_VALIDATION_CONFIGURATION);
        // The enumeration string is split into one encoded tuple per list entry, and an unset list
        // gives no entries.
        String[] parameterConfigurations = ParameterTypeEnumeration.transformString2Enumeration(parameterConfiguration);
        int i = 1;
        for (String currentParameterConfiguration : parameterConfigurations) {

            String[] configurationTupel = ParameterTypeTupel.transformString2Tupel(currentParameterConfiguration);
            // Indices 0, 1 and 2 follow the attribute, min and max order of the tuple type
            // declared in getParameterTypes.
            String attributeName = configurationTupel[0];
            Attribute attribute = exampleSet.getAttributes().get(attributeName);
            if (attribute == null) {
                throw new UserError(this, "toolkit.attribute_not_found", attributeName);
            }
            String currentMinString = configurationTupel[1];
            String currentMaxString = configurationTupel[2];
            Double currentMin = null;
            Double currentMax = null;

            // An entry with both bounds blank is rejected before parsing, with its one-based
            // position in the list.
            if ((currentMinString == null || currentMinString.trim().isEmpty()) && (currentMaxString == null || currentMaxString.trim().isEmpty())) {
                throw new UserError(this, "toolkit.parameter.configuration.missing_min_max_configuration", PARAMETER_CUSTOM_VALIDATION_CONFIGURATION, i);
            }

            // A blank bound becomes NaN as a placeholder, so both sides go through the same NaN
            // test below before being turned into null.
            try {
                if (currentMinString != null && !currentMinString.trim().isEmpty()) {
                    currentMin = Double.parseDouble(currentMinString);
                } else {
                    currentMin = Double.NaN;
                }
            } catch (NumberFormatException e) {
                throw new UserError(this, e, "toolkit.number_format.expected_double", currentMinString, i, PARAMETER_CUSTOM_VALIDATION_CONFIGURATION);
            }

            try {
                if (currentMaxString != null && !currentMaxString.trim().isEmpty()) {
                    currentMax = Double.parseDouble(currentMaxString);
                } else {
                    currentMax = Double.NaN;
                }
            } catch (NumberFormatException e) {
                throw new UserError(this, e, "toolkit.number_format.expected_double", currentMaxString, i, PARAMETER_CUSTOM_VALIDATION_CONFIGURATION);
            }

            // Both bounds can still be NaN here only when a side was written as the literal text
            // NaN, which parseDouble accepts. Otherwise a single NaN side becomes null, meaning no
            // override on that side.
            if (Double.isNaN(currentMin) && Double.isNaN(currentMax)) {
                throw new UserError(this, "toolkit.parameter.configuration.missing_min_max_configuration", PARAMETER_CUSTOM_VALIDATION_CONFIGURATION, i);
            } else if (Double.isNaN(currentMin)) {
                currentMin = null;
            } else if (Double.isNaN(currentMax)) {
                currentMax = null;
            }

            if (currentMin != null && currentMax != null && currentMin > currentMax) {
                throw new UserError(this, "toolkit.min_max.wrong_input", currentMin, currentMax);
            }

            // This source is applied last, so it wins. For example, a global min of 0, a
            // configuration row min of 10 and a list entry min of 20 leave the attribute with min
            // 20.
            if (currentMin != null) {
                attributeMinValidityConfiguration.put(attribute.getName(), currentMin);
            }
            if (currentMax != null) {
                attributeMaxValidityConfiguration.put(attribute.getName(), currentMax);
            }

            i++;
        }

        // If no source produced any bound, the cleansing loop would change nothing, so the run is
        // stopped with an error.
        if (attributeMinValidityConfiguration.isEmpty() && attributeMaxValidityConfiguration.isEmpty()) {
            throw new UserError(this, "toolkit.validity_configuration.missing");
        }

        // if the selected attribute is not declared valid for the specified min/max
        // values, replace the value with missing
        i = 1;
        // Each example is visited once, and every selected attribute is checked against its own
        // bounds from the two maps.
        for (Example example : exampleSet) {
            // The post-increment starts at 1, so stop requests are first checked at the 1000th
            // example and then every 1000 examples after that.
            if (i++ % 1000 == 0) {
                checkForStop();
            }
            for (Attribute selectedAttribute : selectedAttributes) {
                // Date-time attributes are compared by their double representation here. A value
                // that is already missing is NaN, so both comparisons are false and it stays
                // missing.
                double value = example.getValue(selectedAttribute);
                Double currentMin = attributeMinValidityConfiguration.get(selectedAttribute.getName());
                Double currentMax = attributeMaxValidityConfiguration.get(selectedAttribute.getName());

                // Both bounds are inclusive. With min 0 and max 100, the values 0 and 100 are
                // kept, while -1 and 100.5 become missing.
                if ((currentMin != null && value < currentMin) || (currentMax != null && value > currentMax)) {
                    // The value is written straight into the input example set, which is what
                    // writesIntoExistingData declares.
                    example.setValue(selectedAttribute, Double.NaN);
                }
            }
        }

        return exampleSet;
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        // The superclass list comes first, followed by the attribute selector's parameters.
        List<ParameterType> types = super.getParameterTypes();

        types.addAll(selector.getParameterTypes());

        ParameterType type;
        // The trailing true makes the bound optional, so leaving it empty makes isParameterSet
        // false in apply and no global bound is applied.
        type = new ParameterTypeDouble(PARAMETER_MIN_VALUE,
                "Set a min value that is declared as valid. This value can be overwritten for specific Attributes through an ExampleSet configuration or the respective mapping parameter.", -Double.MAX_VALUE, Double.MAX_VALUE, true);
        types.add(type);

        type = new ParameterTypeDouble(PARAMETER_MAX_VALUE,
                "Set a max value that is declared as valid. This value can be overwritten for specific Attributes through an ExampleSet configuration or the respective mapping parameter.", -Double.MAX_VALUE, Double.MAX_VALUE, true);
        types.add(type);

        // The attribute lists for these three parameters come from the configuration port's
        // metadata, not from the main input.
        type = new ParameterTypeAttribute(PARAMETER_EXAMPLESET_CONFIG_VALIDATION_ATTRIBUTE_NAME,
                "Select the attribute which contains the names the target exampleset attributes that need to be checked for validity",
                validValuesConfigurationInputPort);
        type.setOptional(true);
        // The parameter is shown only while the configuration port is connected, and the same
        // condition is repeated for the min and max column parameters below.
        type.registerDependencyCondition(new ParameterCondition(this, true) {

            @Override
            public boolean isConditionFullfilled() {
                return validValuesConfigurationInputPort.isConnected();
            }
        });
        types.add(type);

        type = new ParameterTypeAttribute(PARAMETER_EXAMPLESET_CONFIG_MIN_ATTRIBUTE_NAME,
                "Select the attribute which contains the min valid value for its respective attribute",
                validValuesConfigurationInputPort);
        type.setOptional(true);
        type.registerDependencyCondition(new ParameterCondition(this, true) {

            @Override
            public boolean isConditionFullfilled() {
                return validValuesConfigurationInputPort.isConnected();
            }
        });
        types.add(type);

        type = new ParameterTypeAttribute(PARAMETER_MAX_EXAMPLESET_CONFIG_ATTRIBUTE_NAME,
                "Select the attribute which contains the max valid value for its respective attribute",
                validValuesConfigurationInputPort);
        type.setOptional(true);
        type.registerDependencyCondition(new ParameterCondition(this, true) {

            @Override
            public boolean isConditionFullfilled() {
                return validValuesConfigurationInputPort.isConnected();
            }
        });
        types.add(type);

        // Specific configuration for single attributes
        type = new ParameterTypeEnumeration(PARAMETER_CUSTOM_VALIDATION_CONFIGURATION,
                "A custom configuration, where you can overwrite existing min max validity configurations for specific attributes",
                new ParameterTypeTupel("attribute, min, max",
                        "Select a min- and max valid configuration for a specific selected attribute.", new ParameterType[] {

                                new ParameterTypeAttribute(PARAMETER_CUSTOM_VALIDATION_ATTRIBUTE,
                                        "Specific attribute which gets a custom validity configuration, hence overwriting the global configuration.",
                                        getExampleSetInputPort(), false, new int[] { Ontology.NUMERICAL }),
                                new ParameterTypeDouble(PARAMETER_CUSTOM_VALIDATION_MIN,
                                        "Set a min value that is declared as valid.", -Double.MAX_VALUE, Double.MAX_VALUE, true),
                                new ParameterTypeDouble(PARAMETER_CUSTOM_VALIDATION_MAX,
                                        "Set a min value that is declared as valid.", -Double.MAX_VALUE, Double.MAX_VALUE, true)

                        }));
        // The list is optional, and when it is empty apply falls back to the globals and the
        // configuration set alone.
        type.setOptional(true);
        types.add(type);

        return types;

    }

    /**
     * Returning true signals to the framework that apply changes example values in place, matching
     * the setValue call in the cleansing loop.
     */
    @Override
    public boolean writesIntoExistingData() {
        return true;
    }

}
