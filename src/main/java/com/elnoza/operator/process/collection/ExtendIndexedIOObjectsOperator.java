/*
 * Adds one IOObject to an indexed collection under a key built from the group_information
 * parameter rows, and creates a new collection when none is connected. doWork checks the license
 * flag, reads both ports and parses each row into an attribute name, a type and a value. It then
 * either builds a fresh collection from the parsed names and types, or checks the incoming
 * collection's index columns against them and clones it. Finally it puts the object under the key
 * and delivers the collection. getParameterTypes declares the row layout that doWork parses.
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

import java.util.List;

/**
 * This operator extends an existing Indexed Collection by one IOObject result.
 * 
 * 
 */
public class ExtendIndexedIOObjectsOperator extends LicensedOperator {

    public InputPort indexedIoobjectInputPort = getInputPorts().createPort("indexed_ioobject");
    public InputPort ioobjectInputPort = getInputPorts().createPort("ioobject", IOObject.class);
    public OutputPort indexedIOObjectsOutputPort = getOutputPorts().createPort("indexedIoobject");

    public static String PARAMETER_GROUP_INFORMATION = "group_information";
    public static String PARAMETER_GROUP_ATTRIBUTE_INFORMATION = "group_attribute_information";

    public static String PARAMETER_GROUP_ATTRIBUTE_NAME = "attribute_name";

    public static String PARAMETER_GROUP_ATTRIBUTE_TYPE = "attribute_type";
    public static String PARAMETER_GROUP_ATTRIBUTE_VALUE = "value";

    public ExtendIndexedIOObjectsOperator(OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(indexedIOObjectsOutputPort, IndexedIOObjectsCollection.class);
    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // This input is optional: a null here leads to a new collection being built from the
        // parameter rows further down.
        IndexedIOObjectsCollection indexedIOObjectCollection = indexedIoobjectInputPort.getDataOrNull(IndexedIOObjectsCollection.class);

        // The object to add is required, so a missing one fails with error 149 before any
        // parameter is read.
        IOObject ioobject = ioobjectInputPort.getDataOrNull(IOObject.class);
        if (ioobject == null) {
            throw new UserError(this, 149, ioobjectInputPort);
        }

        String groupInformationAsString = getParameter(PARAMETER_GROUP_INFORMATION);
        // Each entry holds two strings: the encoded (name, type) tuple and the raw value.
        List<String[]> groupInformationList = ParameterTypeList.transformString2List(groupInformationAsString);
        // The four arrays are parallel, with one slot per row. A nominal row leaves its numerical
        // slot at 0.0, and a numerical row leaves its nominal slot null. For example, rows
        // (region, nominal)=north and (year, numerical)=2020 give nominalValues [north, null],
        // numericalValues [0.0, 2020.0] and types [NOMINAL, NUMERICAL].
        String[] selectedGroupAttributeNames = new String[groupInformationList.size()];
        String[] nominalValues = new String[groupInformationList.size()];
        double[] numericalValues = new double[groupInformationList.size()];
        int[] selectedGroupAttributeTypes = new int[groupInformationList.size()];

        int i = 0;
        for (String[] currentGroup : groupInformationList) {
            String currentGroupAttributeInfo = currentGroup[0];
            String currentGroupValue = currentGroup[1];

            // Splits the tuple string back into the name and the type-category text.
            String[] currentGroupAttributeInfoList = ParameterTypeTupel.transformString2Tupel(currentGroupAttributeInfo);
            String currentAttributeName = currentGroupAttributeInfoList[0];
            String currentAttributeTypeName = currentGroupAttributeInfoList[1];

            if (currentAttributeName == null) {
                throw new UserError(this, 205, PARAMETER_GROUP_ATTRIBUTE_NAME, "Please provide a name for each group attribute name.");
            }

            // Any type text other than the nominal name falls into the numerical branch.
            if (currentAttributeTypeName.equals(Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL])) {
                nominalValues[i] = currentGroupValue;
                selectedGroupAttributeTypes[i] = Ontology.NOMINAL;
            } else {
                try {
                    numericalValues[i] = Double.parseDouble(currentGroupValue);
                    selectedGroupAttributeTypes[i] = Ontology.NUMERICAL;

                } catch (NumberFormatException e) {
                    // A value that does not parse as a double, such as "abc" in a numerical row,
                    // stops the operator with error 120.
                    throw new UserError(this, 120, currentAttributeName, Ontology.VALUE_TYPE_NAMES[Ontology.NOMINAL],
                            Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL]);
                }
            }
            // The index advances only after the row was parsed, so it always matches the row's
            // position.
            selectedGroupAttributeNames[i++] = currentAttributeName;
        }
        // With no rows at all, the arrays are empty and the new collection has no index columns.
        if (indexedIOObjectCollection == null) {
            indexedIOObjectCollection = new IndexedIOObjectsCollection(selectedGroupAttributeNames, selectedGroupAttributeTypes);
        } else {
            try {
                // The parsed names and types must fit the existing index columns. The error is
                // re-bound to this operator before it is rethrown.
                IndexedIOObjectsCollection.isCompatible(indexedIOObjectCollection.getIndexColumnNames(),
                        indexedIOObjectCollection.getIndexColumnTypes(), selectedGroupAttributeNames, selectedGroupAttributeTypes);
            } catch (UserError e) {
                e.setOperator(this);
                throw e;
            }
            // The clone is taken only after the check passes.
            indexedIOObjectCollection = indexedIOObjectCollection.clone();
        }
        // The key holds both arrays, so its slot layout follows the parameter rows. put is applied
        // to a copy of the collection taken from the port, or to the newly created one.
        indexedIOObjectCollection.put(new IndexedIOObject.IndexedIOObjectKey(nominalValues, numericalValues), ioobject);
        indexedIOObjectsOutputPort.deliver(indexedIOObjectCollection);

    }

    /**
     * Declares group_information as a list whose key is a (name, type) tuple and whose value is a
     * plain string.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType parameterAttributeName = new ParameterTypeString(PARAMETER_GROUP_ATTRIBUTE_NAME,
                "Please provide a name for each attribute that contains group information. If an indexedModel is provided, the selected Group attributes must be using matching names in the same order!",
                false);

        // The default index 0 selects the nominal type.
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
        // Returns the same extension product information as the other indexed-collection
        // operators.
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
