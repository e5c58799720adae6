/*
 * Concatenates the rows of any number of example sets into one new set whose columns are the union
 * of their attributes. A first pass over every attribute of every set decides the output columns:
 * a name is kept once per value type, and a name seen again with a different type either fails the
 * run or gets a numbered suffix. A second pass copies each example into one new row, filling a
 * column only where the source set has an attribute of that name and exactly that type. Finally
 * each column takes back the role recorded for the source attribute that created it.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.UnionExampleSetsRule;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.container.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A Operator that takes an unlimited number of exampleSets and concats them into a single new ExampleSet.
 *
 *
 */
public class UnionOperator extends LicensedOperator {


    /**
     * Parameter for failing while processing example sets with same attribute names wheater the values are the samme kind of attribute. If true will fail, if false will create unique
     * attribute names by adding the suffix parameter.
     */
    public static final String PARAMETER_FAIL_ON_DIFFERENT_TYPES = "fail_on_different_types";

    /**
     * Parameter for the attribute suffix if a dupplicate attribute is found.
     */
    public static final String PARAMETER_ATTRIBUTE_NAME_SUFFIX = "attribute_name_suffix";

    private OutputPort exampleSetOutputport = getOutputPorts().createPort("result set");

    /**
     * Dynamic input ports, one per connected example set; doWork reads all of their data as one
     * list.
     */
    private InputPortExtender inputPortExtender = new InputPortExtender("example set", (Ports) getInputPorts(), new ExampleSetMetaData(), false);

    public UnionOperator(OperatorDescription description) {
        super(description);

        // the following call finishes the setup of the extender and ensures that later calls to the
        // method getDynamicInputPorts will return ports.
        inputPortExtender.start();

        // Output metadata comes from UnionExampleSetsRule, which is given the same suffix and
        // fail-flag parameter keys that doWork reads.
        getTransformer().addRule(new UnionExampleSetsRule(this, PARAMETER_ATTRIBUTE_NAME_SUFFIX, PARAMETER_FAIL_ON_DIFFERENT_TYPES, inputPortExtender, exampleSetOutputport));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        List<ExampleSet> sets = inputPortExtender.getData(ExampleSet.class, true);


        // Maps each output name to a set shared by the original name and all its suffixed
        // variants, so after "a" and a later "acopy1" both keys point to the same set {a, acopy1}.
        HashMap<String, LinkedHashSet<String>> renamedNamesMappedToOriginalNames = new HashMap<>();
        // Output column name to the source attribute and role that created it; the stored
        // attribute's own name, not the output name, is what the copy pass looks up in each set.
        HashMap<String, Pair<Attribute, AttributeRole>> mappedAttributes = new HashMap<>();
        // This list and the two below run in parallel, one entry per output column in the order
        // columns are created.
        List<String> attributeNamesList = new LinkedList<>();
        LinkedList<Integer> attributeTypesList = new LinkedList<>();
        List<Boolean> attributeIsNumeric = new LinkedList<>();

        boolean addAttribute = false;
        for (ExampleSet exampleSet : sets) {
            Attributes setAttributes = exampleSet.getAttributes();
            // allAttributes covers special attributes as well as regular ones, so special
            // attributes also become output columns.
            Iterator<Attribute> setAttributesIterator = setAttributes.allAttributes();

            while (setAttributesIterator.hasNext()) {
                Attribute attribute = setAttributesIterator.next();

                addAttribute = true;
                String selectedAttributeName = attribute.getName();
                // A name already mapped with the same value type is skipped, so this set's values
                // for it go into the existing column.
                if (mappedAttributes.containsKey(attribute.getName())) {
                    addAttribute = false;
                    int mappedType = mappedAttributes.get(attribute.getName()).getFirst().getValueType();

                    if (mappedType != attribute.getValueType()) {
                        if (getParameterAsBoolean(PARAMETER_FAIL_ON_DIFFERENT_TYPES)) {
                            throw new UserError(this, "toolkit.union_incompatible_attribute_types");
                        }

                        String suffix = getParameterAsString(PARAMETER_ATTRIBUTE_NAME_SUFFIX);

                        if (suffix == null) {
                            throw new UserError(this, "toolkit.union_missing_suffix");
                        }


                        // The first candidate is name + suffix + 1; with suffix "copy" and a clash
                        // on "a" that is "acopy1", and suffixNumber is left at 2 for the search
                        // below.
                        int suffixNumber = 1;
                        selectedAttributeName = attribute.getName() + suffix + suffixNumber;
                        suffixNumber++;

                        addAttribute = true;
                        // Never null here, because every name put into mappedAttributes also gets
                        // an entry in this map; if any existing variant already has this type, the
                        // attribute is skipped and its values land in that variant's column.
                        LinkedHashSet<String> currentRenames = renamedNamesMappedToOriginalNames.get(attribute.getName());
                        for (String currentRename : currentRenames) {
                            if (mappedAttributes.get(currentRename).getFirst().getValueType() == attribute.getValueType()) {
                                addAttribute = false;
                            }
                        }

                        if (addAttribute) {
                            // Skips names already taken: with "acopy1" present, the loop tries
                            // "acopy2" and stops at the first free name.
                            while (mappedAttributes.get(selectedAttributeName) != null) {
                                selectedAttributeName = attribute.getName() + suffix + suffixNumber;
                                suffixNumber++;
                            }

                        }
                    }
                }
                if (addAttribute) {
                    Attribute selectedAttribute = attribute;
                    AttributeRole role = setAttributes.getRole(selectedAttribute);
                    mappedAttributes.put(selectedAttributeName, new Pair(selectedAttribute, role));

                    // Looked up by the original name so the new variant joins the original's
                    // shared set, which is then also stored under the new name.
                    LinkedHashSet<String> renamedNames = renamedNamesMappedToOriginalNames.get(attribute.getName());
                    if (renamedNames == null) {
                        renamedNames = new LinkedHashSet<>();
                    }

                    renamedNames.add(selectedAttributeName);
                    renamedNamesMappedToOriginalNames.put(selectedAttributeName, renamedNames);


                    // If this is a nominal Attribute it counts as nominal.
                    if (attribute.isNominal()) {
                        attributeTypesList.add(attribute.getValueType());
                        attributeNamesList.add(selectedAttributeName);
                        attributeIsNumeric.add(false);
                    } else {
                        attributeTypesList.add(attribute.getValueType());
                        attributeNamesList.add(selectedAttributeName);
                        attributeIsNumeric.add(true);
                    }
                }

            }
        }

        String[] attributeNames = attributeNamesList.toArray(new String[0]);
        int[] attributeTypes = new int[attributeTypesList.size()];

        int i = 0;
        // Copies the queued types into an array in column order; index i here is the same index
        // the copy loop uses to match a column's type.
        while (!attributeTypesList.isEmpty() && i < attributeTypes.length) {
            attributeTypes[i] = attributeTypesList.poll();
            i++;
        }

        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes, false);

        // One output row is committed per input example, so the result has as many rows as all
        // inputs together.
        for (ExampleSet exampleSet : sets) {
            for (Example example : exampleSet) {

                Iterator<String> namesIterator = attributeNamesList.iterator();
                Iterator<Boolean> isNumericIterator = attributeIsNumeric.iterator();

                i = 0;
                while (namesIterator.hasNext()) {
                    String selectedAttributeName = namesIterator.next();
                    boolean isNumeric = isNumericIterator.next();

                    // Finds this set's attribute by the source name, so column "acopy1" reads
                    // attribute "a"; the exact type check then sends each set's "a" only into the
                    // column of matching type.
                    Attribute selectedSetAttribute = exampleSet.getAttributes().get(mappedAttributes.get(selectedAttributeName).getFirst().getName());
                    if (selectedSetAttribute != null && selectedSetAttribute.getValueType() == attributeTypes[i]) {

                        if (!isNumeric) {
                            Double value = example.getValue(selectedSetAttribute);
                            // NaN values are not set at all; a nominal value is passed as its
                            // string form rather than its stored number.
                            if (!Double.isNaN(value)) {
                                creator.setValue(selectedAttributeName, example.getValueAsString(selectedSetAttribute));
                            }
                        } else {
                            Double value = example.getValue(selectedSetAttribute);
                            if (!Double.isNaN(value)) {
                                creator.setValue(selectedAttributeName, value.doubleValue());
                            }
                        }

                    }
                    i++;
                }
                // Committed even when no column of this row was set, for example for a set that
                // shares no attribute of a matching type.
                creator.commit();
            }
        }

        ExampleSet resultSet = creator.finish();


        Attributes resultAttributes = resultSet.getAttributes();
        // Every result column name is a key of mappedAttributes, since the creator was built from
        // those names, so the stored role's special name can be applied to each column.
        for (Attribute selectedAttribute : resultAttributes) {
            AttributeRole selectedAttributeRole = mappedAttributes.get(selectedAttribute.getName()).getSecond();

            if (selectedAttributeRole != null) {
                resultAttributes.getRole(selectedAttribute).setSpecial(selectedAttributeRole.getSpecialName());
            }
        }


        exampleSetOutputport.deliver(resultSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeBoolean(PARAMETER_FAIL_ON_DIFFERENT_TYPES,
                "Duplicate Attributes with diffrent types will create an error message if this Parameter is enabled. If disabled the duplicate attributename will be extended by the provided suffix String and added to the result set.",
                true, false);
        types.add(type);

        type = new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME_SUFFIX,
                "If an Attribute occurs multiple times with a diffrent type, a new attribute will be created with the name extended by the provided suffix.", "copy", false);
        // The suffix parameter depends on the fail flag being false, the only case in which doWork
        // reads it.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FAIL_ON_DIFFERENT_TYPES, true, false));
        types.add(type);


        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
