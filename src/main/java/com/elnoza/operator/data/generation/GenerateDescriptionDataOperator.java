/*
 * Describes the attributes of the input data set: for each attribute picked by the subset selector
 * it writes one example holding the attribute's name, value type name and role. The output
 * metadata is fixed by the three-column template, so it does not depend on the input. The input
 * also goes through the "through" port extender unchanged.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.Ontology;

import java.util.List;

public class GenerateDescriptionDataOperator extends LicensedOperator {

    public static final String PARAMETER_CREATE_SEQUENCE_ATTRIBUTE = "create_sequence_attribute";
    public static final String PARAMETER_SEQUENCE_ATTRIBUTE_NAME = "new_attribute";
    public static final String PARAMETER_SEQUENCE_INCREMENT = "increment";
    public static final String PARAMETER_SEQUENCE_OFFSET = "offset";
    public static final String PARAMETER_NUMBER_OF_EXAMPLES = "number_of_examples";

    private static final String TYPE_ATTRIBUTE = "Attribute::ValueType";
    private static final String NAME_ATTRIBUTE = "Attribute::Name";
    private static final String ROLE_ATTRIBUTE = "Attribute::Role";

    private InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    private OutputPort descriptionSetOutputPort = getOutputPorts().createPort("description set");

    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();
    /**
     * Template that defines the three text columns; its metadata feeds the design-time rule, and
     * doWork obtains the creator it fills from it.
     */
    private ExampleSetCreator CREATOR = new ExampleSetCreator(new String[] {NAME_ATTRIBUTE, TYPE_ATTRIBUTE, ROLE_ATTRIBUTE},
            new int[] {Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.POLYNOMINAL});
    private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);


    public GenerateDescriptionDataOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewMDRule(descriptionSetOutputPort, CREATOR.getMetaData()));
        getTransformer().addRule(throughExtender.makePassThroughRule());

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {

        ExampleSet exampleSet = exampleSetInputPort.getData(ExampleSet.class);
        ExampleSetCreator creator = CREATOR.getInstance();

        for (Attribute attribute : subsetSelector.getAttributeSubset(exampleSet, false)) {
            creator.setValue(NAME_ATTRIBUTE, attribute.getName());
            // The value type number is used as an index into the ontology's type name array to get
            // a readable type name.
            creator.setValue(TYPE_ATTRIBUTE, Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
            String specialName = exampleSet.getAttributes().getRole(attribute).getSpecialName();
            // Regular attributes have no special name, so their role cell is left unset.
            if (specialName != null) {
                creator.setValue(ROLE_ATTRIBUTE, specialName);
            }
            creator.commit();
        }


        throughExtender.passDataThrough();
        descriptionSetOutputPort.deliver(creator.finish());

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The attribute filter parameters come from the subset selector, which decides which
        // attributes get a row.
        types.addAll(subsetSelector.getParameterTypes());

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
