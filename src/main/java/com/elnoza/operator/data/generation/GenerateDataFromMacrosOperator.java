/*
 * Turns the process's macros into a data set, either as one example with one attribute per macro
 * or as one example per macro with the columns Macro and Value. The mode parameter chooses the
 * layout both in the design-time metadata rule and in doWork. When predefined macros are excluded,
 * names listed as predefined and names starting with an underscore are both dropped, and this same
 * filter is applied in every loop. All values are stored as polynominal text.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetCreator;
import com.rapidminer.MacroHandler;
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
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenerateDataFromMacrosOperator extends LicensedOperator {

    /**
     * Index 0 gives one example with one attribute per macro; index 1 gives one example per macro
     * with two attributes.
     */
    public static final String[] MODES = new String[] {"1 Example, n Attributes", "n Examples, 2 Attributes"};
    public static final String PARAMETER_MODE = "mode";
    public static final String PARAMETER_EXCLUDE_PREDEFINED_MACROS = "exclude_predefined_macros";


    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");
    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();


    public GenerateDataFromMacrosOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            /**
             * generate a minimal MetaData
             */
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                try {
                    int mode = getParameterAsInt(PARAMETER_MODE);
                    if (mode == 0) {
                        // attributes depend on the macros defined at runtime
                        unmodifiedMetaData.attributesAreSuperset();
                    } else {
                        // In the second mode the columns are fixed, so exact metadata can be given
                        // before any macro exists.
                        unmodifiedMetaData.addAttribute(new AttributeMetaData("Macro", Ontology.POLYNOMINAL));
                        unmodifiedMetaData.addAttribute(new AttributeMetaData("Value", Ontology.POLYNOMINAL));
                    }
                } catch (UndefinedParameterError e) {
                    // do nothing since we cannot construct a proper MD
                }

                return unmodifiedMetaData;
            }
        });
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // Stays empty when exclusion is off, so the set check below then lets every macro pass.
        HashSet<String> predefinedMacrosSet = new HashSet<>();

        MacroHandler macroHandler = getProcess().getMacroHandler();

        boolean excludePredefinedMacros = getParameterAsBoolean(PARAMETER_EXCLUDE_PREDEFINED_MACROS);
        if (excludePredefinedMacros) {
            for (String predefinedMacro : macroHandler.getAllPredefinedMacros()) {
                predefinedMacrosSet.add(predefinedMacro);
            }
        }

        Iterator<String> iterator = macroHandler.getDefinedMacroNames();

        ExampleSetCreator creator;
        if (getParameterAsInt(PARAMETER_MODE) == 0) {
            // Keeps macros in iteration order; the first character of each name is upper-cased,
            // e.g. "count" becomes the attribute "Count", so names differing only in that first
            // letter's case map to one key.
            Map<String, Integer> attributes = new LinkedHashMap<>();
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro) && (!excludePredefinedMacros || !macro.startsWith("_"))) {
                    attributes.put(macro.substring(0, 1).toUpperCase() + macro.substring(1), Ontology.POLYNOMINAL);
                }
            }
            creator = new ExampleSetCreator(attributes);
            // The first pass used up the iterator, so a fresh one is fetched to fill in the
            // values.
            iterator = macroHandler.getDefinedMacroNames();
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro) && (!excludePredefinedMacros || !macro.startsWith("_"))) {
                    creator.setValue(macro.substring(0, 1).toUpperCase() + macro.substring(1), macroHandler.getMacro(macro));

                }
            }
            // A single commit after all values are set yields exactly one example.
            creator.commit();
            exampleSetOutputPort.deliver(creator.finish());
        } else {
            creator = new ExampleSetCreator(new String[] {"Macro", "Value"}, new int[] {Ontology.POLYNOMINAL, Ontology.POLYNOMINAL});
            while (iterator.hasNext()) {
                String macro = iterator.next();
                if (!predefinedMacrosSet.contains(macro) && (!excludePredefinedMacros || !macro.startsWith("_"))) {
                    creator.setValue("Macro", macro);
                    creator.setValue("Value", macroHandler.getMacro(macro));
                    // Committing inside the loop yields one example per kept macro; with no kept
                    // macros the set has no examples.
                    creator.commit();
                }
            }
            exampleSetOutputPort.deliver(creator.finish());
        }
        throughExtender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Defaults to the one-example layout and to excluding predefined macros.
        types.add(new ParameterTypeCategory(PARAMETER_MODE, "Select how the macros should be returned.", MODES, 0));
        types.add(new ParameterTypeBoolean(PARAMETER_EXCLUDE_PREDEFINED_MACROS, "If checked, predefined macros will not be part of the result.", true));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
