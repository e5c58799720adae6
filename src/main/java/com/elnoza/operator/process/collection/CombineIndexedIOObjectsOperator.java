package com.elnoza.operator.process.collection;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.IOObjectCollection;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPortExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.tools.container.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * This operator concatenates two or more Indexed Models. Typical usage scenario: Build multiple Models that use the same model type but are trained individually for
 * different groups of a data set. Then combine the models for all groups to a single {@link IndexedIOObjectsCollection}.
 * 
 */
public class CombineIndexedIOObjectsOperator extends LicensedOperator {

    /**
     * Port extender that adds a new input port whenever the last one is connected; start() in the
     * constructor creates the first port.
     */
    InputPortExtender indexedIOObjectsInput = new InputPortExtender("IndexedIOObjects", getInputPorts());
    OutputPort indexedIOObjectsOutput = getOutputPorts().createPort("result");

    public CombineIndexedIOObjectsOperator(final OperatorDescription description) {
        super(description);
        indexedIOObjectsInput.start();
        getTransformer().addGenerationRule(indexedIOObjectsOutput, IndexedIOObjectsCollection.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        // Collect all indexed models and clone them
        final List<IndexedIOObjectsCollection> indexedIOObjects = new LinkedList<>();
        // collect all collections
        List<IOObjectCollection> inputIOObjects = indexedIOObjectsInput.getData(IOObjectCollection.class, false);
        // unfold all collections into a single list
        List<IndexedIOObjectsCollection> inputIndexedCollections = new LinkedList<>();
        // Each connected port may carry a nested collection; unfold gathers only the
        // IndexedIOObjectsCollection entries into one flat list, in port order.
        for (IOObjectCollection ioobjectCollection : inputIOObjects) {
            IndexedIOObjectsCollection.unfold(ioobjectCollection, inputIndexedCollections, IndexedIOObjectsCollection.class,
                    indexedIOObjectsInput.getNamePrefix());
        }
        // clone all those indexedIOObjectsCollections
        for (IndexedIOObjectsCollection indexedCollection : inputIndexedCollections) {
            // The first clone becomes the result and every other entry is put into it, so inputs
            // are never written into directly.
            indexedIOObjects.add(indexedCollection.clone());
        }
        // Empty when no port is connected or none of the collections holds an indexed collection.
        if (indexedIOObjects.isEmpty()) {
            throw new UserError(this, 149, indexedIOObjectsInput.getNamePrefix());
        }

        // Concatenate them and perform compatibility checks along the way.
        IndexedIOObjectsCollection resultContainer = indexedIOObjects.remove(0);
        // Each remaining collection is checked against the first one's index column names and
        // types before its entries are merged, in input order.
        for (IndexedIOObjectsCollection currentIndexedIOObjectsContainerClone : indexedIOObjects) {
            try {
                IndexedIOObjectsCollection.isCompatible(resultContainer.getIndexColumnNames(), resultContainer.getIndexColumnTypes(),
                        currentIndexedIOObjectsContainerClone.getIndexColumnNames(), currentIndexedIOObjectsContainerClone.getIndexColumnTypes());
            } catch (UserError e) {
                // Attach this operator so the incompatibility error is reported here and not at
                // the helper.
                e.setOperator(this);
                throw e;
            }
            for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> pair : currentIndexedIOObjectsContainerClone.getAll()) {
                resultContainer.put(pair.getFirst(), pair.getSecond());
            }
        }

        indexedIOObjectsOutput.deliver(resultContainer);
    }


    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
