/*
 * Reads a file through a wrapped read operator in batches of a configured size and runs the inner
 * subprocess once per batch, either in one loop or in parallel tasks on clones of this operator.
 * doWork asks the subclass for a read operator linked to this one, wraps its result set in a
 * LimitingDataResultSet and picks a loop. Both loops pass each batch to performBatch, which feeds
 * the inner "batch set" port. The wrapped result set stays open across all batches and is closed
 * only in doWork's finally block.
 */
package com.elnoza.operator.io.batching;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ConcurrencyTools;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.io.AbstractExampleSource;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.model.DataResultSetFactory;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.conditions.ParameterCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class AbstractReadBatchwiseOperator extends ParallelLoopingOperatorChain {

    public static final String PARAMETER_BATCH_SIZE         = "batch_size";
    /**
     * Supplies the parameter types shown on this operator; the constructor casts it to
     * BatchEnabledOriginalReadOperator, so it must implement that interface.
     */
    protected AbstractExampleSource       parameterSource;
    protected InputPort                   fileInputPort     = getInputPorts().createPort("file");
    protected OutputPort                  innerBatchPort    = getSubprocess(0).getInnerSources().createPort("batch set");
 
    public AbstractReadBatchwiseOperator(OperatorDescription description, AbstractExampleSource parameterSource) {
        super(description, "Batch Processing");
        this.parameterSource = parameterSource;
        ((BatchEnabledOriginalReadOperator) parameterSource).setParent(this);
        // FileObject meta data is expected but not mandatory, so the port may stay unconnected.
        fileInputPort.addPrecondition(new SimplePrecondition(fileInputPort, new MetaData(FileObject.class)) {

            @Override
            protected boolean isMandatory() {
                return false;
            }
        });
    }


    @Override
    public void doWork(boolean isLicenced, boolean isParallelized) throws OperatorException {
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        List<String[]> metaData = getParameterList("data_set_meta_data_information");
        // An empty column meta data list stops the run with UserError 217 before any file is
        // opened.
        if (metaData.isEmpty()) {
            throw new UserError(this, 217, "data_set_meta_data_information", getName());
        }
        final BatchEnabledOriginalReadOperator batchedOriginalOperator = getBatchedOriginalOperator();
        LimitingDataResultSet dataResultSet = null;
        // As the try-with-resources resource, the factory is closed when the block ends, before
        // the finally block closes the delegate.
        try (DataResultSetFactory dataResultSetFactory = batchedOriginalOperator.getDataResultSetFactoryPublic()) {
            dataResultSet = new LimitingDataResultSet(dataResultSetFactory.makeDataResultSet(this), getParameterAsInt(PARAMETER_BATCH_SIZE));
            boolean executeParallely = checkParallelizability();
            if (executeParallely) {
                // Without a license, parallel mode fails rather than falling back to the
                // sequential loop.
                if (!isLicenced) {
                    throw new UserError(this, "toolkit.license_exceeded_parallel_execution");
                }
                doLoopAsynchronously(dataResultSet, inputData, batchedOriginalOperator);
            } else {
                doLoopSynchronously(dataResultSet, inputData, batchedOriginalOperator);
            }
        } finally {
            // LimitingDataResultSet.close does nothing, so this is where the delegate gets closed;
            // dataResultSet is still null if creating it threw.
            if (dataResultSet != null) {
                dataResultSet.closeFinally();
            }
        }
    }

    protected abstract BatchEnabledOriginalReadOperator getBatchedOriginalOperator();

    /**
     * Starts one task per unused thread, and one task when none are free. Tasks pull batches from
     * the shared result set until it is empty, so each task handles a varying number of batches.
     * Results are grouped by task: every batch result of the first task reaches the outputs before
     * any from the second, so output order follows task order rather than file order.
     */
    private void doLoopAsynchronously(LimitingDataResultSet resultSet, List<IOObject> inputData, BatchEnabledOriginalReadOperator operator) throws OperatorException {
        List<Callable<List<List<IOObject>>>> tasks = new LinkedList<>();
        int numberOfUnusedThreads = Math.max(1, ConcurrencyTools.getUnusedThreads());
        for (int currentIteration = 0; currentIteration < numberOfUnusedThreads; currentIteration++) {
            // Each task works on its own clone, so subprocess runs and port contents stay separate
            // per thread.
            final AbstractReadBatchwiseOperator copy = (AbstractReadBatchwiseOperator) cloneOperator(getName(), true);
            Callable<List<List<IOObject>>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, currentIteration, false, new Callable<List<List<IOObject>>>() {

                @Override
                public List<List<IOObject>> call() throws Exception {
                    List<List<IOObject>> resultList = new LinkedList<>();
                    while (true) {
                        ExampleSet batchSet = null;
                        // The lock keeps the batch check, the pointer reset and all row reads of
                        // one batch together, so two tasks cannot interleave rows. Only the
                        // subprocess run happens outside it.
                        synchronized (resultSet) {
                            if (!resultSet.hasNextBatch()) {
                                return resultList;
                            }
                            resultSet.nextBatch();
                            batchSet = operator.transformDataResultSetPublic(resultSet);

                        }
                        copy.inputExtender.deliver(getDataCopy(inputData));
                        List<IOObject> batchResult = copy.performBatch(batchSet);
                        resultList.add(batchResult);
                    }
                }
            });
            tasks.add(task);
        }
        // execute and collect the results blocking
        List<List<List<IOObject>>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
        List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
        for (List<List<IOObject>> resultListList : results) {
            for (List<IOObject> resultList : resultListList) {
                int i = 0;
                for (IOObject result : resultList) {
                    // The i-th object of a batch result goes to the i-th managed output pair, and
                    // collect runs once per batch result.
                    managedPairs.get(i++).getInputPort().receive(result);
                }
                outputExtender.collect();
            }
        }
    }


    /**
     * Sequential variant: input data goes to the input and loop extenders once up front, then
     * batches are read, processed and collected in file order.
     */
    private void doLoopSynchronously(LimitingDataResultSet resultSet, List<IOObject> inputData, BatchEnabledOriginalReadOperator operator) throws OperatorException {
        inputExtender.deliver(getDataCopy(inputData));
        loopExtender.deliver(getDataCopy(inputData));

        // hasNext can be true only when the delegate still has a row, so this condition holds
        // exactly when hasNextBatch does.
        while (resultSet.hasNext() || resultSet.hasNextBatch()) {
            resultSet.nextBatch();
            ExampleSet batchSet = operator.transformDataResultSetPublic(resultSet);
            inputExtender.deliver(getDataCopy(inputData));
            performBatch(batchSet);
            outputExtender.collect();
        }
    }

    /**
     * Runs the subprocess once on one batch and returns the outer output data. When the loop
     * extender is connected, its inner results are delivered back so the next batch starts from
     * them.
     */
    private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
        innerBatchPort.deliver(batchSet);
        getSubprocess(0).execute();
        if (loopExtender.isConnected()) {
            loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
        }
        return outputExtender.getDataOrNull(IOObject.class);
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = parameterSource.getParameterTypes();
        // Fix condition to be the instance of this operator instead of the source.
        for (ParameterType type : types) {
            // Conditions built by the source refer to the source; re-pointing them makes their
            // checks read this operator's parameter values.
            for (ParameterCondition condition : type.getConditions()) {
                condition.setOperator(this);
            }
            if ("data_set_meta_data_information".equals(type.getKey())) {
                type.setExpert(false);
            }
        }
        // Batch size goes first, with range 1 to Integer.MAX_VALUE.
        types.add(0, new ParameterTypeInt(PARAMETER_BATCH_SIZE, "The size of a batch that is read before being processed by the subprocess.", 1, Integer.MAX_VALUE));
        types.addAll(super.getParameterTypes());
        return types;
    }

    public InputPort getFileInputPort() {
        return fileInputPort;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
