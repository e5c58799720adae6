/*
 * Adds one model to an indexed model under a key built from the group_information parameter list,
 * or starts a new indexed model around it when none is connected. Each list entry gives an index
 * column's name, its type and the value this model belongs to. These entries become parallel
 * arrays of names, types, nominal values and numeric values. A supplied indexed model must match
 * those arrays by count, name and type in order, or the run stops with a user error. The extended
 * or new indexed model is then delivered.
 */
package com.elnoza.operator.learner.meta;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.List;

public class ExtendIndexedModelOperator extends LicensedOperator {

    /**
     * Optional input: when it is empty, a fresh IndexedModel is built from the group parameters.
     */
    public InputPort  indexedModelInputPort           = getInputPorts().createPort("indexed_model");
    /**
     * Required input; its absence is reported by doWork rather than by the port.
     */
    public InputPort  modelInputPort                  = getInputPorts().createPort("model", Model.class);
    public OutputPort indexedModelOutputPort          = getOutputPorts().createPort("indexed_model");

    /**
     * Parameter keys; the attribute name and type keys are nested in a tuple that forms the key
     * column of the group_information list.
     */
    public static String PARAMETER_GROUP_INFORMATION           = "group_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_INFORMATION = "group_attribute_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_NAME        = "attribute_name";
    public static String PARAMETER_GROUP_ATTRIBUTE_TYPE        = "attribute_type";
    public static String PARAMETER_GROUP_ATTRIBUTE_VALUE       = "value";
    /**
     * Read only when a new IndexedModel is created; a supplied one is extended without this flag.
     */
    public static String PARAMETER_ENABLE_PARALLEL_EXECUTION   = "parallel_execution";

    public ExtendIndexedModelOperator(OperatorDescription description) {
        super(description);

        getTransformer().addGenerationRule(indexedModelOutputPort, IndexedModel.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed)
            throw new UserError(this, "toolkit.license_exceeded_functionality");

        boolean enableParallelExecution = getParameterAsBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION);
        IndexedModel indexedModel = indexedModelInputPort.getDataOrNull(IndexedModel.class);
        if (indexedModel != null) {
            // The later put targets the object returned by clone(), not the incoming instance.
            indexedModel = indexedModel.clone();
        }
        Model model = modelInputPort.getDataOrNull(Model.class);
        if (model == null) {
            throw new UserError(this, 123, Model.class, 1);
        }

        // Each entry is a two-element array: [0] holds the encoded name/type tuple and [1] holds
        // the value string.
        List<String[]> groupInfos = getParameterList(PARAMETER_GROUP_INFORMATION);
        // transform group infos into new key
        String[] selectedGroupAttributes = new String[groupInfos.size()];
        int[] selectedGroupAttributeType = new int[groupInfos.size()];

        // Both value arrays span every index column, but at each position only the array matching
        // its type is filled; the other keeps null or 0.0.
        String[] nominalValues = new String[groupInfos.size()];
        double[] numericalValues = new double[groupInfos.size()];
        // An empty list would give a key with no columns, so it is refused; the zero-length arrays
        // above are simply discarded.
        if (groupInfos.isEmpty())
            throw new UserError(this, 205, PARAMETER_GROUP_INFORMATION, "Please provide the attribute names, types and values for each group.");
        int i = 0;
        for (String[] currentGroupInfo : groupInfos) {
            String attributeInfo = currentGroupInfo[0];
            String currentGroupValue = currentGroupInfo[1];
            // Decodes the tuple string into [name, type], matching the ParameterTypeTupel defined
            // in getParameterTypes.
            String[] attributeInfoPair = ParameterTypeTupel.transformString2Tupel(attributeInfo);
            String currentAttributeName = attributeInfoPair[0];

            String currentAttributeType = attributeInfoPair[1];
            if (currentAttributeName == null)
                throw new UserError(this, 205, PARAMETER_GROUP_ATTRIBUTE_NAME, "Please provide a name for each group attribute name.");
            selectedGroupAttributes[i] = currentAttributeName;

            // Only the exact nominal type name selects nominal; any other type string takes the
            // numeric path.
            if (currentAttributeType.equals(Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL])) {
                nominalValues[i] = currentGroupValue;
                selectedGroupAttributeType[i] = Ontology.NOMINAL;
            } else {
                // trying numerical
                try {
                    // Example: columns store (nominal, value "A") and size (numerical, value "3")
                    // give nominalValues {"A", null}, numericalValues {0.0, 3.0} and types
                    // {NOMINAL, NUMERICAL}.
                    numericalValues[i] = Double.parseDouble(currentGroupValue);
                    selectedGroupAttributeType[i] = Ontology.NUMERICAL;
                } catch (NumberFormatException e) {
                    // A numeric column whose value does not parse, such as "abc", stops the run
                    // instead of falling back to nominal.
                    throw new UserError(this, 120, currentAttributeName, Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL], Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL]);

                }
            }
            i++;
        }
        // create key
        IndexedIOObject.IndexedIOObjectKey newKey = new IndexedIOObject.IndexedIOObjectKey(nominalValues, numericalValues);
        if (indexedModel == null) {
            // creating new empty IndexedModel with selected group attributes
            ExampleSetCreator creator = new ExampleSetCreator(selectedGroupAttributes, selectedGroupAttributeType);

            // A new indexed model starts from what creator.finish() builds from the chosen names
            // and types, an empty LinkedHashMap of entries and the parallel execution flag.
            indexedModel = new IndexedModel(creator.finish(), new LinkedHashMap<>(), selectedGroupAttributes, selectedGroupAttributeType,
                    enableParallelExecution);
        } else {
            // insert into existing
            // check group attribute schemes - if compatible

            int indexAttributeSize = indexedModel.getIndexColumnTypes().length;
            int selectedAttributeSize = selectedGroupAttributes.length;
            // A supplied model only accepts keys of the same shape: equal column count first, then
            // name and type at each position.
            if (indexAttributeSize != selectedAttributeSize)
                throw new UserError(this, "toolkit.incompatible_indexed_models", "index attributessize:" + indexAttributeSize,
                        "selected attributessize:" + selectedAttributeSize);

            // attributesize is equal AND on same position there is same name and same types.
            String[] attributeNames = indexedModel.getIndexColumnNames();

            for (i = 0; i < selectedAttributeSize; i++) {
                if (!attributeNames[i].equals(selectedGroupAttributes[i])) {
                    throw new UserError(this, "toolkit.incompatible_indexed_models", attributeNames[i], selectedGroupAttributes[i]);
                }
                if (selectedGroupAttributeType[i] != indexedModel.getIndexColumnTypes()[i]) {
                    throw new UserError(this, "toolkit.incompatible_indexed_models",
                            attributeNames[i] + "-" + Ontology.VALUE_TYPE_NAMES[indexedModel.getIndexColumnTypes()[i]],
                            selectedGroupAttributes[i] + "-" + selectedGroupAttributeType[i]);
                }
            }
        }

        // insert key and model
        indexedModel.put(newKey, model);

        // Delivered after the model was put under newKey, which happens whether the indexed model
        // was new or supplied.
        indexedModelOutputPort.deliver(indexedModel);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Defaults to true; the final false marks it as a non-expert parameter.
        ParameterType type = new ParameterTypeBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION,
                "If enabled the resulting indexModel will later on be applied parallely onto each group batch.", true, false);
        types.add(type);

        ParameterType parameterAttributeName = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_NAME,
                "Please provide a name for each attribute that contains group information. If an indexedModel is provided, the selected Group attributes must be using matching names in the same order!",
                false);
        // Category index 0 makes nominal the default type for each column.
        ParameterType parameterAttributeType = new ParameterTypeCategory(PARAMETER_GROUP_ATTRIBUTE_TYPE,
                "Please select if the group attribute is either nominal or numerical.", new String[] { Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                        Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL] }, 0, false);
        ParameterType parameterGroupAttribute = new ParameterTypeTupel(PARAMETER_GROUP_ATTRIBUTE_INFORMATION, "Please provide Information on the respective attribute- name and type.",
                new ParameterType[] { parameterAttributeName, parameterAttributeType });
        ParameterType parameterValue = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_VALUE, "Please provide a value for the provided Group Attribute.", false, false);
        // List rows pair the name/type tuple with the value; doWork reads this list back through
        // getParameterList.
        type = new ParameterTypeList(PARAMETER_GROUP_INFORMATION,
                "This Parameter contains information on attributename, type and value of each listed group attribute.", parameterGroupAttribute, parameterValue, false);
        types.add(type);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
