/*
 * Merges two or more indexed models into one. The first connected model is cloned, and every later
 * model must match its index columns by count, name and type at each position. Each compatible
 * model then has all of its key-to-model pairs put into the clone. A mismatch stops the run with a
 * user error, and the merged clone is delivered on the single output port.
 */
package com.elnoza.operator.learner.meta;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.container.Pair;

import java.util.Iterator;
import java.util.List;

public class CombineIndexedModelsOperator extends LicensedOperator {

    /**
     * Variable set of input ports named after indexed_models; the constructor calls start() on it
     * so its ports appear on the operator.
     */
    public InputPortExtender extender = new InputPortExtender("indexed_models", getInputPorts(), null, true);
    public OutputPort           outputPort = getOutputPorts().createPort("indexed_model");

    public CombineIndexedModelsOperator(OperatorDescription description) {
        super(description);

        extender.start();
        // Declares the output's meta data as an IndexedModel so downstream operators see the type
        // before execution.
        getTransformer().addGenerationRule(outputPort, IndexedModel.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed)
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        // Collects the IndexedModel objects from the connected extender ports in port order; the
        // first one becomes the merge target.
        List<IndexedModel> indexedModels = extender.getData(IndexedModel.class, true);
        // checking for input size
        if (indexedModels.isEmpty()) {
            // With zero connected models there is nothing to merge, so the run fails here instead
            // of at the iterator's next().
            throw new UserError(this, 123, 1, "" + IndexedModel.class);
        }

        Iterator<IndexedModel> iteratorIndexedModels = indexedModels.iterator();
        // getting main indexed Model
        IndexedModel mainModel = iteratorIndexedModels.next();
        // Puts below go into the object returned by clone(), not into the instance that arrived on
        // the first port.
        mainModel = mainModel.clone();

        // checking for compatibility
        String[] selectedGroupNames = mainModel.getIndexColumnNames();
        int[] selectedTypes = mainModel.getIndexColumnTypes();
        // Each further model is checked and merged before the next is read. For inputs A, B and C,
        // an incompatible C still fails after B's entries were put, but only into the clone, which
        // is then never delivered.
        while (iteratorIndexedModels.hasNext()) {
            IndexedModel currentModel = iteratorIndexedModels.next();
            if (currentModel.getIndexColumnNames().length != selectedGroupNames.length)
                throw new UserError(this, "toolkit.incompatible_indexed_models",
                        currentModel.getName() + " - attributessize:" + currentModel.getIndexColumnNames().length,
                        mainModel.getName() + " - attributessize:" + selectedGroupNames.length);
            // iterating over every attribute pair and checking for each name and type.
            int[] currentGroupAttributeTypes = currentModel.getIndexColumnTypes();

            // Position matters: index columns [store, size] and [size, store] are rejected even
            // though the same names appear.
            for (int i = 0; i < selectedGroupNames.length; i++) {
                String currentGroupAttributeName = currentModel.getIndexColumnNames()[i];

                // checking for attributename
                if (!currentGroupAttributeName.equals(selectedGroupNames[i]))
                    throw new UserError(this, "toolkit.incompatible_indexed_models",
                            currentModel.getName() + " - (Attribute" + i + "):" + currentGroupAttributeName,
                            mainModel.getName() + " - (Attribute" + i + "):" + selectedGroupNames[i]);

                // checking for attribute type

                if (currentGroupAttributeTypes[i] != selectedTypes[i])
                    throw new UserError(this, "toolkit.incompatible_indexed_models",
                            currentModel.getName() + " - " + currentGroupAttributeName + " - " + Ontology.VALUE_TYPE_NAMES[currentGroupAttributeTypes[i]],
                            mainModel.getName() + " - " + selectedGroupNames[i] + " -  - " + Ontology.VALUE_TYPE_NAMES[selectedTypes[i]]);

            }

            // Copies each key-to-model pair of the compatible model into the clone, in the order
            // getAll() returns them, with keys used as they stand.
            for (Pair<IndexedIOObject.IndexedIOObjectKey, Model> currentPair : currentModel.getAll()) {
                mainModel.put(currentPair.getFirst(), currentPair.getSecond());
            }
        }
        outputPort.deliver(mainModel);

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // No parameters of its own; only those of the superclass are offered.
        return super.getParameterTypes();
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
