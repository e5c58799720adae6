/*
 * Looks up one IOObject in an indexed container by a key assembled from the group_information
 * rows, and delivers it. doWork checks the license flag and requires the container input. It
 * parses each row into a name, a type and a value in the same way as
 * ExtendIndexedIOObjectsOperator. It checks the container's index columns against the parsed names
 * and types, then fetches the object stored under the key. A lookup that finds nothing raises an
 * error instead of delivering null. The parameter layout matches the one the extend operator
 * declares.
 */
package com.elnoza.operator.process.collection;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeTupel;
import com.rapidminer.tools.Ontology;

import java.util.LinkedList;
import java.util.List;

/**
 * This operator selects a single IOObject from an indexedIOObject Collection according to a provided Key.
 * 
 */
public class SelectIndexedIOObjectOperator extends LicensedOperator {

    InputPort indexedIOObjectsInputPort = getInputPorts().createPort("indexedIOObject");
    OutputPort ioobjectResultPort = getOutputPorts().createPort("ioobject");

    public static String PARAMETER_GROUP_INFORMATION = "group_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_INFORMATION = "group_attribute_information";

    public static String PARAMETER_GROUP_ATTRIBUTE_NAME = "attribute_name";

    public static String PARAMETER_GROUP_ATTRIBUTE_TYPE = "attribute_type";
    public static String PARAMETER_GROUP_ATTRIBUTE_VALUE = "value";

    public SelectIndexedIOObjectOperator(final OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(ioobjectResultPort, IOObject.class);
    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // Unlike the extend operator, the container here is mandatory. The raw class literal needs
        // the unchecked cast to the generic type.
        @SuppressWarnings("unchecked")
        IndexedIOObject<IOObject> indexedContainer = indexedIOObjectsInputPort.getData(IndexedIOObject.class);
        // Each row arrives already split into the encoded (name, type) tuple and the value string.
        List<String[]> groupInfos = getParameterList(PARAMETER_GROUP_INFORMATION);

        LinkedList<String> selectedGroupAttributes = new LinkedList<>();

        // These are parallel arrays with one slot per row. Unused slots stay null or 0.0, just as
        // in the extend operator, so the same rows produce the same key arrays.
        int[] selectedGroupAttributeType = new int[groupInfos.size()];
        String[] nominalValues = new String[groupInfos.size()];
        double[] numericalValues = new double[groupInfos.size()];

        // An empty row list fails here, because a key without columns cannot select anything.
        if (groupInfos.isEmpty()) {
            throw new UserError(this, 205, PARAMETER_GROUP_INFORMATION, "Please provide the attribute names, types and values for each group.");
        }

        int i = 0;
        for (String[] currentGroupInfo : groupInfos) {
            String attributeInfo = currentGroupInfo[0];
            String currentGroupValue = currentGroupInfo[1];
            String[] attributeInfoPair = ParameterTypeTupel.transformString2Tupel(attributeInfo);
            String currentAttributeName = attributeInfoPair[0];
            String currentAttributeType = attributeInfoPair[1];

            if (currentAttributeName == null) {
                throw new UserError(this, 205, PARAMETER_GROUP_ATTRIBUTE_NAME, "Please provide a name for each group attribute name.");
            }
            // Any type text other than the nominal name is parsed as a number, so a non-numeric
            // value raises error 120.
            if (currentAttributeType.equals(Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL])) {
                nominalValues[i] = currentGroupValue;
                selectedGroupAttributeType[i] = Ontology.NOMINAL;
            } else {
                try {
                    numericalValues[i] = Double.parseDouble(currentGroupValue);
                    selectedGroupAttributeType[i] = Ontology.NUMERICAL;
                } catch (NumberFormatException e) {
                    throw new UserError(this, 120, currentAttributeName, Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                            Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL]);
                }
            }
            // The counter and the name list grow together, which keeps the names aligned with the
            // type array passed to the compatibility check.
            i++;
            selectedGroupAttributes.add(currentAttributeName);
        }
        try {
            // Names and types must fit the container's index columns. Any mismatch is re-bound to
            // this operator and rethrown.
            IndexedIOObjectsCollection.isCompatible(indexedContainer.getIndexColumnNames(), indexedContainer.getIndexColumnTypes(),
                    selectedGroupAttributes.toArray(new String[0]), selectedGroupAttributeType);

        } catch (UserError e) {
            e.setOperator(this);
            throw e;
        }
        // The key is built from both value arrays. For example, rows region=north (nominal) and
        // year=2020 (numerical) look up nominal [north, null] with numerical [0.0, 2020.0].
        IOObject resultObject = indexedContainer.get(new IndexedIOObject.IndexedIOObjectKey(nominalValues, numericalValues));

        // A key with no stored object fails with key_not_found rather than delivering nothing.
        if (resultObject == null) {
            throw new UserError(this, "toolkit.indexed_ioobject_container.key_not_found");
        }
        ioobjectResultPort.deliver(resultObject);
    }

    /**
     * Declares the same list-of-tuples layout as the extend operator, so rows written for one fit
     * the other.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType parameterAttributeName = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_NAME,
                "Please provide a name for each attribute that contains group information. If an indexedModel is provided, the selected Group attributes must be using matching names in the same order!",
                false);

        ParameterType parameterAttributeType = new ParameterTypeCategory(PARAMETER_GROUP_ATTRIBUTE_TYPE,
                "Please select if the group attribute is either nominal or numerical.",
                new String[] { Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL], Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL] }, 0, false);

        ParameterType parameterGroupAttribute = new ParameterTypeTupel(PARAMETER_GROUP_ATTRIBUTE_INFORMATION,
                "Please provide Information on the respective attribute- name and type.",
                new ParameterType[] { parameterAttributeName, parameterAttributeType });

        ParameterType parameterValue = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_VALUE,
                "Please provide a value for the provided Group Attribute.", false, false);

        ParameterType type = new ParameterTypeList(PARAMETER_GROUP_INFORMATION, "", parameterGroupAttribute, parameterValue, false);

        types.add(type);



        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
