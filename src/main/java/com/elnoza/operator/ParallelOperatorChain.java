package com.elnoza.operator;

import com.elnoza.tools.ExampleSetMaterializer;
import com.rapidminer.RapidMiner;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.HeaderExampleSet;
import com.rapidminer.operator.AbstractModel;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.ProcessingStep;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionService;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.studio.concurrency.internal.ExecutionExceptionHandling;
import com.rapidminer.tools.LoggingHandler;
import com.rapidminer.tools.XMLSerialization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * {@link OrderedPortOperatorChain} that allows for parallel threaded execution if asked for by user
 * preference and not explicitly disallowed in the {@link #checkParallelizability()} method.
 *
 */
public abstract class ParallelOperatorChain extends OrderedPortOperatorChain {

    /**
     * A {@link Model} wrapping an {@link AbstractModel}. Almost all calls are delegated to the
     * parent model; only the source and the logging handler are held by the wrapper itself.
     *
     */
    public static final class DelegatingModel implements Model {

        private static final long serialVersionUID = -6002607449541205489L;

        /** The parent of this wrapper model. */
        private AbstractModel parent;

        /** A copy of the source meta data. */
        private String source;

        /** A copy of the logging device. */
        private LoggingHandler loggingHandler;

        /**
         * Creates the delegating model.
         *
         * @param parent
         *            the nested parent, not {@code null}
         */
        public DelegatingModel(AbstractModel parent) {
            super();
            this.parent = parent;
            // Source and log are copied once here. Later changes to the parent's source do not
            // show up in this wrapper, and setSource never reaches the parent.
            this.source = parent.getSource();
            this.loggingHandler = parent.getLog();
        }

        /**
         * @return the parent, not {@code null}
         */
        public AbstractModel getParent() {
            return parent;
        }

        @Override
        public String getName() {
            return parent.getName();
        }

        @Override
        public String toResultString() {
            return parent.toResultString();
        }

        @Override
        public Icon getResultIcon() {
            return parent.getResultIcon();
        }

        @Override
        public List<Action> getActions() {
            // A new empty list is returned each call, so the parent's actions are not offered
            // through the wrapper.
            return new LinkedList<>();
        }

        @Override
        public void setSource(final String sourceName) {
            // store value copy only to avoid connection to parent object
            this.source = sourceName;
        }

        @Override
        public String getSource() {
            // return value copy to avoid connection to parent object
            return this.source;
        }

        /**
         * Operators that pass this wrapper add nothing to the history. getProcessingHistory keeps
         * returning the parent's unchanged list.
         */
        @Override
        public void appendOperatorToHistory(final Operator operator, final OutputPort port) {
            // do nothing
        }

        @Override
        public List<ProcessingStep> getProcessingHistory() {
            return parent.getProcessingHistory();
        }

        /**
         * The copy shares the same parent. Its source and log are read from the parent again, so a
         * source set on this wrapper is not carried over.
         */
        @Override
        public IOObject copy() {
            // a new wrapper around the same parent
            return new DelegatingModel(parent);
        }

        @Override
        public void write(final OutputStream out) throws IOException {
            // The wrapper itself is written, not the parent.
            XMLSerialization.getXMLSerialization().writeXML(this, out);
        }

        @Override
        public LoggingHandler getLog() {
            return loggingHandler;
        }

        @Override
        public void setLoggingHandler(final LoggingHandler loggingHandler) {
            this.loggingHandler = loggingHandler;
        }

        @Override
        public Annotations getAnnotations() {
            return parent.getAnnotations();
        }

        @Override
        public Object getUserData(final String key) {
            return parent.getUserData(key);
        }

        @Override
        public Object setUserData(final String key, final Object value) {
            // User data is stored in the parent, so it is visible through every wrapper of that
            // model and through the model itself.
            return parent.setUserData(key, value);
        }

        @Override
        public boolean isInTargetEncoding() {
            return parent.isInTargetEncoding();
        }

        @Override
        public HeaderExampleSet getTrainingHeader() {
            return parent.getTrainingHeader();
        }

        @Override
        public ExampleSet apply(final ExampleSet testSet) throws OperatorException {
            return parent.apply(testSet);
        }

        @Override
        public void setParameter(final String key, final Object value) throws OperatorException {
            // Parameter changes and updates act on the shared parent and affect every wrapper and
            // the original model.
            parent.setParameter(key, value);
        }

        @Override
        public boolean isUpdatable() {
            return parent.isUpdatable();
        }

        @Override
        public void updateModel(final ExampleSet updateExampleSet) throws OperatorException {
            parent.updateModel(updateExampleSet);
        }
    }

    /**
     * This parameter can be used to turn off parallel execution in all subprocesses by the user
     */
    public static String PARAMETER_ENABLE_PARALLEL_EXECUTION = "enable_parallel_execution";

    /**
     * This parameter can be used to force materialization of the {@link ExampleSet}, which is
     * needed for some legacy operators, especially some from extensions.
     */
    public static String PARAMETER_MATERIALIZE_DATA = "force_data_materialization";

    /**
     * Creates a new {@link ParallelOperatorChain} with threaded execution as default
     * 
     * @param description
     *            the {@link OperatorDescription}
     * @param subprocessNames
     *            the names of the subprocesses
     */
    public ParallelOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
    }

    /**
     * This is a waiting method, which will react to multiple waits as well as to process stop
     * queries.
     * 
     * @param future
     *            the {@link Future}
     * @return the result from the {@link Future}
     * @throws OperatorException
     */
    protected <T> T getAndCheckForStop(Future<T> future) throws OperatorException {
        try {
            ConcurrencyExecutionService service = ConcurrencyExecutionServiceProvider.INSTANCE.getService();
            // The wait runs as a blocking task of the concurrency service rather than directly on
            // the calling thread.
            return service.executeBlockingTask(new Callable<T>() {
                @Override
                public T call() throws ExecutionException, ProcessStoppedException {
                    T t = null;
                    boolean done = false;
                    // An interrupt only triggers a stop check. If the process was not stopped, the
                    // wait on the future starts again.
                    while (!done) {
                        try {
                            t = future.get();
                            done = true;
                        } catch (InterruptedException e) {
                            checkForStop();
                        }
                    }
                    return t;
                }
            });
        } catch (ProcessStoppedException e) {
            // This clause comes before the generic Exception clause so that a stop passes through
            // unchanged instead of being wrapped as an error.
            throw e;
        } catch (ExecutionException e) {
            // A failure inside the task is converted by the service's handler in the context of
            // this process.
            throw ExecutionExceptionHandling.INSTANCE.processExecutionException(e, getProcess());
        } catch (Exception e) {
            // Any other exception becomes an OperatorException and keeps the original cause.
            throw new OperatorException(
                    "There seems to be a race condition in the parallel execution. Please try again and contact support.", e);
        }
    }

    /**
     * Checks whether the execution of the {@link ParallelOperatorChain} should happen in parallel.
     * It does this by searching the whole subprocess trees for breakpoints on enabled operators
     * and only returns {@code true} if no breakpoints are located. It also consults the user
     * preference, whether parallel execution should happen in general, and requires the
     * concurrency service to be initialized. By default the parallel execution will be disabled if
     * any one unit of work has a breakpoint attached, because it will halt the whole process.
     * However, if {@link RapidMiner} runs in a headless execution mode this check is never done.
     * 
     * @return {@code true} if the {@link ParallelOperatorChain} should be run in parallel
     */
    protected boolean checkParallelizability() {
        boolean executeParallely = getParameterAsBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION);
        // Parallel execution needs both the user parameter and an initialized concurrency service.
        // Either one being false forces sequential execution.
        executeParallely &= ConcurrencyExecutionServiceProvider.INSTANCE.isInitialized();
        // The breakpoint scan is done only outside headless mode. In headless mode breakpoints
        // never turn parallel execution off.
        if (executeParallely && !RapidMiner.getExecutionMode().isHeadless()) {
            // if in Studio...
            for (ExecutionUnit unit : getSubprocesses()) {
                for (Operator operator : unit.getAllInnerOperators()) {
                    if (operator.isEnabled() && operator.hasBreakpoint()) {
                        executeParallely = false;
                        // This leaves only the operator loop. Later subprocesses are still
                        // scanned, but nothing sets the result back to true.
                        break;
                    }
                }
            }
        }
        return executeParallely;
    }

    /**
     * Delegates each element of the {@link List} of {@link IOObject} to the single
     * {@link #getDataCopy(IOObject)} method and returns the new {@link List} of {@link IOObject}.
     * 
     * @param inputData
     *            the inputData that should be cloned
     * @return an unrelated copy of {@code inputData}
     * @throws UndefinedParameterError
     *             if the parameter for data materialization is not set
     */
    protected List<IOObject> getDataCopy(List<IOObject> inputData) throws UndefinedParameterError {
        // Order is preserved and each element is copied by the single-object method. A null
        // element yields a null entry.
        List<IOObject> clonedInputData = new ArrayList<>(inputData.size());
        for (IOObject object : inputData) {
            clonedInputData.add(getDataCopy(object));
        }
        return clonedInputData;
    }

    /**
     * Returns a copy of the {@link IOObject}. Models are wrapped in a {@link DelegatingModel}
     * instead of being copied.
     *
     * @param input
     *            the {@link IOObject} to clone
     * @return a copy of {@code input}, or {@code null} if {@code input} is {@code null}
     * @throws UndefinedParameterError
     *             if the parameter for data materialization is not set
     */
    protected IOObject getDataCopy(IOObject input) throws UndefinedParameterError {
        if (input instanceof ExampleSet) {
            // When materialization is forced, the set is rebuilt by the materializer instead of
            // being cloned.
            if (getParameterAsBoolean(PARAMETER_MATERIALIZE_DATA)) {
                ExampleSet set = (ExampleSet) input;
                return ExampleSetMaterializer.materializeExampleSet(set);
            } else {
                // Without materialization, a clone is made and cleaned up before it is returned.
                ExampleSet set = (ExampleSet) ((ExampleSet) input).clone();
                // clean up the cloned example set
                set.cleanup();
                return set;
            }
        } else if (input instanceof AbstractModel) {
            // models are wrapped instead of copied
            return new DelegatingModel((AbstractModel) input);
        } else if (input != null) {
            // all other objects provide their own copy
            return input.copy();
        }
        // A null input gives null, never an exception.
        return null;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Both flags are appended after the inherited parameters. Parallel execution defaults to
        // on and materialization to off.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION,
                "This enables parallel execution of the computation of the inner processes. Disable if you either run into memory problems or if you "
                        + "need sequential computing for using side effects like macro variable or Remember and Recall operators within the execution. "
                        + "However, if you only need the side effect of the last iteration, you can stick to parallel execution as the last result will be "
                        + "propagated to the outside process and can be used in the usual way. So only disable if you use side effects from one "
                        + "iteration to the next. Will be automatically disabled with break points in subprocesses or if you use the loop ports of this operator.",
                true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_MATERIALIZE_DATA,
                "Some older or buggy operators, especially from extensions, need a materialized copy of data in order to work properly. Strange errors"
                        + " and wrong results can occur otherwise. If you notice such, check this parameter to circumvent this problem in sacrifice for speed.",
                false, true));
        return types;
    }
}
