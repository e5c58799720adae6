/*
 * Creates a data set with no examples, whose attributes are named and typed by a list parameter.
 * The metadata rule predicts the same attributes from that list, and doWork builds the real set
 * from parallel name and type arrays. Unknown type names are rejected only at run time.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.util.List;

public class GenerateEmptyDatasetOperator extends LicensedOperator {
    public static final String PARAMETER_NAME_VALUETYPE = "attributes";
    public static final String PARAMETER_NAME = "name";
    public static final String PARAMETER_VALUETYPE = "value_type";

    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");
    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

    public GenerateEmptyDatasetOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            /**
             * generate a minimal MetaData
             */
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                try {
                    // Each list row is a name and a value type name; the type name is mapped to
                    // its ontology number for the attribute metadata.
                    List<String[]> list = getParameterList(PARAMETER_NAME_VALUETYPE);
                    for (String[] tupel : list) {
                        unmodifiedMetaData.addAttribute(new AttributeMetaData(tupel[0], Ontology.ATTRIBUTE_VALUE_TYPE.mapName(tupel[1])));
                    }
                } catch (UndefinedParameterError e) {
                    // do nothing
                }
                return unmodifiedMetaData;
            }
        });
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        List<String[]> list = getParameterList(PARAMETER_NAME_VALUETYPE);
        String[] names = new String[list.size()];
        int[] types = new int[list.size()];
        int i = 0;
        // Fills the name and type arrays in step, so index i in both describes the same attribute.
        for (String[] tupel : list) {
            names[i] = tupel[0];
            types[i] = Ontology.ATTRIBUTE_VALUE_TYPE.mapName(tupel[1]);
            // mapName returns -1 for a type name it does not know, which stops the run with a user
            // error naming that type.
            if (types[i] == -1) {
                throw new UserError(this, 112, new Object[] {tupel[1]});
            }
            i++;
        }

        // No commit is made, so the delivered set has the listed attributes but zero examples.
        ExampleSetCreator creator = new ExampleSetCreator(names, types);
        exampleSetOutputPort.deliver(creator.finish());
        throughExtender.passDataThrough();
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeList type = new ParameterTypeList(
                                                       PARAMETER_NAME_VALUETYPE,
                                                       "You can define whether attributes of which types are in the empty example set.",
                                                       new ParameterTypeString(PARAMETER_NAME, "The name of the attributes"),
                                                       new ParameterTypeCategory(PARAMETER_VALUETYPE, "The valuetype of the newly created attribute",
                                                               Ontology.VALUE_TYPE_NAMES, Ontology.POLYNOMINAL));
        // Shown among the regular parameters rather than only in expert mode.
        type.setExpert(false);
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
