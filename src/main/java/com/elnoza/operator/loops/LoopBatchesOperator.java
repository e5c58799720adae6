package com.elnoza.operator.loops;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.PassThroughRule;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Splits the input {@link ExampleSet} into batches of a given size and executes the inner
 * subprocess once per batch, either sequentially or in parallel. Optionally, all examples of a
 * group are kept in the same batch.
 */
public class LoopBatchesOperator extends ParallelLoopingOperatorChain {

    public static final String PARAMETER_BATCH_SIZE          = "batch_size";
    public static final String PARAMETER_KEEP_GROUPS_TOGETHER = "keep_groups_together";

    private final InputPort  exampleSetInputPort           = getInputPorts().createPort("example set",
                                                                   new ExampleSetMetaData());
    private final OutputPort exampleSetInnerSource         = getSubprocess(0).getInnerSources()
            .createPort("batch of example set");

    private AttributeSubsetSelector groupAttributesSubsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);


    public LoopBatchesOperator(OperatorDescription description) {
        super(description, "Batch Processing");
        // Added at the beginning so the inner source gets the input meta data before any other
        // rule runs.
        getTransformer().addRuleAtBeginning(new PassThroughRule(exampleSetInputPort, exampleSetInnerSource, false));
    }

    @Override
    public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {

        // Unlicensed use is rejected before any data is read.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // remember the input data for later realization
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        // now try to retrieve the input example set to represent an input set for the batches
        ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
        if (set.size() > 0) {
            // if we have data in here, determine how to batch the data
            int batchSize = getParameterAsInt(PARAMETER_BATCH_SIZE);
            boolean keepGroupsTogether = getParameterAsBoolean(PARAMETER_KEEP_GROUPS_TOGETHER);
            List<Attribute> attributeSubset = null;
            if (keepGroupsTogether) {
                // determine group attributes
                attributeSubset = new LinkedList<>(groupAttributesSubsetSelector.getAttributeSubset(set, false));
                // Grouping was requested but no attribute was selected.
                if (attributeSubset.isEmpty()) {
                    throw new UserError(this, 153, 1, 0);
                }
            }
            // allocate a sufficiently sized array for the batch limits
            int[] batchLimits = new int[(2 * set.size()) / batchSize + 1];
            int numberOfBatches = 0;
            if (!keepGroupsTogether || set.size() == 0) {
                // if we do not have to keep examples of a group together, just cut off the batches
                for (int batchLimit = batchSize; batchLimit < set.size(); batchLimit += batchSize) {
                    batchLimits[numberOfBatches] = batchLimit;
                    numberOfBatches++;
                }
                // also register the set size to cover the last batch
                batchLimits[numberOfBatches] = set.size();
                numberOfBatches++;
            } else {
                // otherwise we have to first sort the example set according to the given attributes
                set = new SortedExampleSet(set, SortedExampleSet.INCREASING, true, attributeSubset.toArray(new Attribute[0]));
                // then determine the batch limits by double looping through the example set,
                // searching for group borders
                int[] groupLimits = new int[set.size()];
                double[] groupValues = new double[attributeSubset.size()];
                double[] currentValues = new double[attributeSubset.size()];
                int numberOfGroups = 0;
                int exampleIndex = 0;
                // group border search
                for (Example example : set) {
                    int i = 0;
                    for (Attribute attribute : attributeSubset) {
                        currentValues[i] = example.getValue(attribute);
                        i++;
                    }
                    // The first example only seeds the comparison values and never registers a
                    // border.
                    if (exampleIndex == 0) {
                        // first values
                        System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
                    } else {
                        // check if we have new values
                        if (!Arrays.equals(groupValues, currentValues)) {
                            // if values are new, we have to register the old limit first
                            groupLimits[numberOfGroups++] = exampleIndex;
                            System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
                        }

                    }
                    exampleIndex++;
                }
                // add last group limit
                groupLimits[numberOfGroups++] = set.size();
                // then determine batch limits, cutting before a group that would exceed the batch size
                int batchStart = 0;
                for (int i = 0; i < numberOfGroups; i++) {
                    // Cut before group i+1 when adding it would push the current batch past
                    // batchSize. groupLimits[i] is the exclusive end of group i. A single group
                    // larger than batchSize still forms one oversized batch. Example: group ends
                    // 2, 5, 9 with size 4 give cuts at 2 and 5, then 9.
                    if (i + 1 < numberOfGroups && groupLimits[i + 1] - batchStart > batchSize) {
                        batchLimits[numberOfBatches] = groupLimits[i];
                        numberOfBatches++;
                        batchStart = groupLimits[i];
                    }
                }
                // add last batch given
                batchLimits[numberOfBatches] = groupLimits[numberOfGroups - 1];
                numberOfBatches++;
            }
            // now that we have the batch limits, simply fill the target array, labelling each
            // example with their batch id
            int[] partition = new int[set.size()];
            int batch = 0;
            // Limits are strictly increasing and the last equals set.size(), so batch stays below
            // numberOfBatches. Example: limits 3, 6, 9, 10 label indices 0-2 as 0 and index 9 as
            // 3.
            for (int i = 0; i < set.size(); i++) {
                if (i == batchLimits[batch]) {
                    batch++;
                }
                partition[i] = batch;
            }
            // now create a splitted example set based on the new partition
            SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, numberOfBatches));
            boolean executeParallely = checkParallelizability();
            if (executeParallely) {
                // then split the operation list into a task for each loop
                doLoopAsynchronously(numberOfBatches, splittedSet, inputData);
            } else {
                // or we do the same synchronously using a single thread

                doLoopSynchronously(numberOfBatches, splittedSet, inputData);
            }
        } else {
            // if the input example set was empty, just pass through - we cannot create reasonable
            // batches
            inputExtender.deliver(getDataCopy(inputData));
            loopExtender.deliver(getDataCopy(inputData));
            outputExtender.reset();

        }
    }


    private void doLoopAsynchronously(int numberOfBatches, SplittedExampleSet splittedSet, List<IOObject> inputData)
            throws OperatorException {
        List<Callable<List<IOObject>>> tasks = new LinkedList<>();
        for (int i = 0; i < numberOfBatches; i++) {
            int currentIteration = i;
            // Each task runs on its own clone so inner ports and subprocess state are not shared
            // between threads.
            LoopBatchesOperator copy = (LoopBatchesOperator) cloneOperator(getName(), true);
            Callable<List<IOObject>> operatorTask = ConcurrencyExecutionServiceProvider.INSTANCE.getService()
                    .prepareOperatorTask(getProcess(), copy, currentIteration + 1, (currentIteration + 1 == numberOfBatches),
                            new Callable<List<IOObject>>() {

                                @Override
                                public List<IOObject> call() throws Exception {
                                    copy.inputExtender.deliver(getDataCopy(inputData));
                                    ExampleSet batchSet;
                                    // selectSingleSubset changes the selection on the shared
                                    // splitted set, so selecting and copying must happen together
                                    // while other tasks wait.
                                    synchronized (splittedSet) {
                                        // create a deep copy of the selected subset
                                        splittedSet.selectSingleSubset(currentIteration);
                                        // A deep copy keeps concurrent batches from sharing the
                                        // underlying data.
                                        batchSet = getDataCopy(splittedSet);
                                    }
                                    return copy.performBatch(batchSet);
                                }
                            });
            tasks.add(operatorTask);
        }
        // execute the tasks
        List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService()
                .executeOperatorTasks(this, tasks);


        // and pass the data out,
        List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
        // Results arrive one list per batch. Each list maps to the managed port pairs by position,
        // and one collect per batch builds the output collections.
        for (List<IOObject> loopResults : results) {
            int i = 0;
            for (IOObject result : loopResults) {
                managedPairs.get(i++).getInputPort().receive(result);
            }
            outputExtender.collect();
        }
    }

    private void doLoopSynchronously(int numberOfBatches, SplittedExampleSet splittedSet, List<IOObject> inputData)
            throws ProcessStoppedException, OperatorException, UserError {
        // The loop input is delivered once before the first batch. performBatch feeds it on from
        // there.
        loopExtender.deliver(getDataCopy(inputData));
        for (int i = 0; i < numberOfBatches; i++) {
            inApplyLoop();
            inputExtender.deliver(getDataCopy(inputData));
            splittedSet.selectSingleSubset(i);
            ExampleSet batchSet = getDataCopy(splittedSet);
            try {
                performBatch(batchSet);
            } catch (BreakIterationException e) {
                e.finishBrokenOperators(this);
                return;
            }

            // Runs after skipped batches too, since performBatch returns normally for them.
            outputExtender.collect();
        }
    }

    private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
        try {
            exampleSetInnerSource.deliver(batchSet);
            getSubprocess(0).execute();
            if (loopExtender.isConnected()) {
                // reuse same loop input = output also for batch iteration
                loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
            }

            return outputExtender.getDataOrNull(IOObject.class);
        } catch (SkipIterationException e) {
            e.finishSkippedOperators(this);
            return new LinkedList<>();
        }
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();
        // The lower bound of 1 keeps the divisor in the batch limit sizing nonzero.
        types.add(new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The target size of the batch. If groups are kept together, the actual batch size might differ to contain the entire group.", 1, Integer.MAX_VALUE, 10000, false));
        types.add(new ParameterTypeBoolean(PARAMETER_KEEP_GROUPS_TOGETHER, "If checked, you can select a number of attributes that are used to identify groups. All examples of a group are guaranteed to be contained in the same batch.", false,
                false));
        // now the subset selectors
        List<ParameterType> subsetSelectorTypes = groupAttributesSubsetSelector.getParameterTypes();
        for (ParameterType type : subsetSelectorTypes) {
            // The group attribute parameters are only shown when keep_groups_together is checked.
            type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_KEEP_GROUPS_TOGETHER, true, true));
        }
        types.addAll(subsetSelectorTypes);
        // with the parameters of the super class
        List<ParameterType> superTypes = super.getParameterTypes();
        // but put the first parameter of the super class to the beginning
        types.addAll(superTypes);
        ParameterType type = superTypes.get(0);
        // This always succeeds because the type was just added. It moves the first inherited
        // parameter to the top.
        if (types.remove(type)) {
            types.add(0, type);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }


}
