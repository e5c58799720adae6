/*
 * Runs a validation as a chain of two subprocesses: index 0 trains a model from a delivered
 * example set, and index 1 applies that model to a test set and yields a performance vector and an
 * optional scored set. Each call to train or test wraps its outcome in a ValidationResult.
 * processResults then walks the collected list: it averages the intermediate performances, merges
 * their test sets, and delivers any final result's model and extra objects to the outputs. The
 * constructor's metadata rules follow this same path. The merged performance's first criteria are
 * cached in two arrays, and the logging values read them.
 */
package com.elnoza.operator.validation;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.OneToManyExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetAppender;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ValueDouble;
import com.rapidminer.operator.performance.PerformanceVector;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.operator.ports.metadata.SubprocessTransformRule;

import java.util.LinkedList;
import java.util.List;

public abstract class ValidationOperator extends ParallelOperatorChain {


    /**
     * Encapsulates a validation result.
     * <p>
     * It is either a "final" validation result (containing model and results) that can be applied
     * on unseen data or an intermediate one (containing performance vector and test set).
     */
    protected static class ValidationResult {

        /**
         * The intermediate constructor sets only performance and testSet, and the final
         * constructor sets only model and results, so the other pair stays null in each case.
         */
        protected PerformanceVector performance;
        protected List<IOObject> results;
        protected Model model;
        protected ExampleSet testSet;

        public ValidationResult(Model model, List<IOObject> results) {
            this.results = results;
            this.model = model;
        }

        public ValidationResult(PerformanceVector performance, ExampleSet testSet) {
            this.performance = performance;
            this.testSet = testSet;
        }

        /**
         * A result counts as final only through a non-null model, so a final result built with a
         * null model is handled as intermediate by processResults.
         */
        public boolean isFinalResult() {
            return model != null;
        }
    }

    /**
     * Passes extra inputs of the operator to the training subprocess.
     */
    protected OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(),
            getSubprocess(0).getInnerSources()).startAndReturn();
    /**
     * Passes the results of the training subprocess to the testing subprocess and to the outputs
     * of the operator.
     */
    protected OneToManyExtender resultExtender = new OneToManyExtender("result", getSubprocess(0).getInnerSinks(),
            new OutputPorts[]{getSubprocess(1).getInnerSources(), getOutputPorts()}).startAndReturn();

    /**
     * exampleSetInput receives the data to validate, and modelInnerInput is the training
     * subprocess sink where the trained model must arrive.
     */
    protected InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class), modelInnerInput = getSubprocess(0).getInnerSinks()
            .createPort("model", Model.class);
    /**
     * The training subprocess receives the training set, and the testing subprocess receives the
     * model and the test set from these inner sources.
     */
    protected OutputPort trainingSetInnerOutput = getSubprocess(0).getInnerSources().createPort("training set"),
            modelInnerOutput = getSubprocess(1).getInnerSources().createPort("model"),
            testSetInnerOutput = getSubprocess(1).getInnerSources().createPort("test set");
    /**
     * The testing subprocess returns an optional scored test set and the performance vector
     * through these sinks.
     */
    protected InputPort testResultSetInnerInput = getSubprocess(1).getInnerSinks().createPort("test set results"),
            performanceInnerInput = getSubprocess(1).getInnerSinks().createPort("performance", PerformanceVector.class);
    protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set"), testResultSetOutput = getOutputPorts().createPort("test result set"),
            modelOutput = getOutputPorts().createPort("model"), performanceOutput = getOutputPorts().createPort("performance");
    // The logging value holders
    private final double loggingValuesPerformance[] = new double[4];
    /**
     * Index 0 holds the main criterion and indices 1 to 3 hold the first three criteria by
     * position; each stays 0.0 until rememberLoggingValues runs.
     */
    private final double loggingValuesStandardDeviation[] = new double[4];


    public ValidationOperator(OperatorDescription description) {
        // The two names create subprocess 0 (Training) and subprocess 1 (Testing), the indices
        // every getSubprocess call below relies on.
        super(description, "Training", "Testing");

        // add logging
        addValue(new ValueDouble("performance main criterion",
                "The micro average of the main criterion of the performance vector delivered by the testing subprocess. "
                        + "Available only after the entire Operator is executed completely.") {

            @Override
            public double getDoubleValue() {
                return loggingValuesPerformance[0];
            }
        });
        // Standard deviation values are offered only when supportsStandardDeviation returns true;
        // an override must not read subclass fields, because it runs inside this constructor
        // before those fields are initialized.
        if (supportsStandardDeviation()) {
            addValue(new ValueDouble("std deviation main criterion",
                    "The standard deviation over all folds of the main criterion of the performance vector delivered by the testing subprocess. "
                            + "Available only after the entire Operator is executed completely.") {

                @Override
                public double getDoubleValue() {
                    return loggingValuesStandardDeviation[0];
                }
            });
        }
        // The loop registers the values "performance 1" to "performance 3"; value is copied to a
        // final local so each anonymous class captures its own index.
        for (int value = 1; value < 4; value++) {
            final int index = value;
            addValue(new ValueDouble("performance " + value,
                    "The micro average of the " + value + ". main criterion of the performance vector delivered by the testing subprocess. "
                            + "Available only after the entire Operator is executed completely.") {

                @Override
                public double getDoubleValue() {
                    return loggingValuesPerformance[index];
                }
            });
            if (supportsStandardDeviation()) {
                addValue(new ValueDouble("std deviation " + value,
                        "The standard deviation over all folds of the " + value + ". criterion of the performance vector delivered by the testing subprocess. "
                                + "Available only after the entire Operator is executed completely.") {

                    @Override
                    public double getDoubleValue() {
                        return loggingValuesStandardDeviation[index];
                    }
                });

            }
        }

        // transform input training example subprocess and extender inputs
        getTransformer().addPassThroughRule(exampleSetInput, trainingSetInnerOutput);
        getTransformer().addRule(inputExtender.makePassThroughRule());
        // Rules are added in data-flow order, so the training subprocess is transformed before the
        // rules below read metadata from modelInnerInput and the result extender.
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        // transform to testing subprocess and extender outputs
        getTransformer().addPassThroughRule(modelInnerInput, modelInnerOutput);
        // The test set metadata is copied from the operator's input example set, because test
        // splits come from the same data as training splits.
        getTransformer().addPassThroughRule(exampleSetInput, testSetInnerOutput);
        getTransformer().addRule(resultExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(1)));
        getTransformer().addPassThroughRule(modelInnerInput, modelOutput);
        getTransformer().addPassThroughRule(performanceInnerInput, performanceOutput);
        // transform training output
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
        getTransformer().addPassThroughRule(testResultSetInnerInput, testResultSetOutput);

        // The precondition expects example set metadata, but because it is not mandatory, leaving
        // the test set results sink unconnected raises no error.
        testResultSetInnerInput.addPrecondition(new SimplePrecondition(testResultSetInnerInput, new ExampleSetMetaData()) {

            @Override
            protected boolean isMandatory() {
                return false;
            }
        });
    }

    /**
     * Performs the training for this validation.
     */
    protected ValidationResult train(ExampleSet trainSet, List<IOObject> arbitraryInputObjects) throws OperatorException {
        trainingSetInnerOutput.deliver(trainSet);
        inputExtender.deliver(arbitraryInputObjects);
        // The training set and extra inputs must be delivered before execute, because the
        // subprocess reads them from its inner sources while it runs.
        getSubprocess(0).execute();
        // the training subprocess extender results are collected here and delivered to the testing subprocess later
        return new ValidationResult(modelInnerInput.getData(Model.class), resultExtender.getDataOrNull(IOObject.class));
    }

    /**
     * Performs the test for this validation.
     */
    protected ValidationResult test(ExampleSet testSet, Model model, List<IOObject> resultObjects) throws OperatorException {
        testSetInnerOutput.deliver(testSet);
        modelInnerOutput.deliver(model);
        resultExtender.deliver(resultObjects);

        // The model and the training results must be in place on the testing inner sources before
        // this execute, for the same reason as in train.
        getSubprocess(1).execute();

        PerformanceVector pv = performanceInnerInput.getData(PerformanceVector.class);
        if (pv != null) {
            // The copy is returned so that the averaging in processResults never changes the
            // vector the subprocess delivered; if cloning fails, the original is kept.
            try {
                pv = (PerformanceVector) pv.clone();
            } catch (CloneNotSupportedException e) {
                // do nothing
            }
        }
        return new ValidationResult(pv, testResultSetInnerInput.getDataOrNull(ExampleSet.class));
    }

    /**
     * Processes the results from a list of validation results.
     * <p>
     * This will average the obtained {@link PerformanceVector performance vectors} and combine the
     * {@link ExampleSet example sets}. If a {@link ValidationResult result} is a final one, its
     * model and results are delivered to the outputs.
     *
     * @param set
     *            an example set to be directly delivered to the example set output
     * @param results
     *            a list of {@link ValidationResult results},
     * @throws OperatorException
     */
    protected void processResults(ExampleSet set, List<ValidationResult> results) throws OperatorException {
        // performanceResult stays null until the first intermediate result with a non-null
        // performance, which is cloned; later intermediate performances are folded into that clone
        // in list order.
        PerformanceVector performanceResult = null;
        List<ExampleSet> resultSets = new LinkedList<>();
        for (ValidationResult result : results) {
            if (result.isFinalResult()) {
                modelOutput.deliver(result.model);
                List<IOObject> finalResults = new LinkedList<>();
                for (IOObject object : result.results) {
                    // Each DelegatingModel is replaced by what getParent returns before delivery,
                    // and other objects pass through unchanged.
                    if (object instanceof DelegatingModel) {
                        finalResults.add(((DelegatingModel) object).getParent());
                    } else {
                        finalResults.add(object);
                    }
                }
                // The result extender feeds both the testing subprocess sources and the operator
                // outputs, so the final objects reach the outer result ports here.
                resultExtender.deliver(finalResults);
            } else {
                if (performanceResult == null) {
                    // we should clone it
                    if (result.performance != null) {
                        try {
                            performanceResult = (PerformanceVector) result.performance.clone();
                        } catch (CloneNotSupportedException e) {
                            performanceResult = result.performance;
                        }
                    }
                } else {
                    // buildAverages accumulates into the first clone, so the source vectors of
                    // later folds are left untouched.
                    performanceResult.buildAverages(result.performance);
                }

                if (result.testSet != null) {
                    resultSets.add(result.testSet);
                }
            }
        }

        // Test sets are merged only when both the outer output and the inner sink are connected;
        // otherwise the collected sets are dropped.
        if (testResultSetOutput.isConnected() && testResultSetInnerInput.isConnected()) {
            testResultSetOutput.deliver(ExampleSetAppender.merge(resultSets, this));
        }
        exampleSetOutput.deliver(set);
        // With no intermediate results, this delivers null, and the logging values keep their
        // previous contents.
        performanceOutput.deliver(performanceResult);

        if (performanceResult != null) {
            rememberLoggingValues(performanceResult);
        }
    }

    /**
     * For example, a vector with two criteria updates indices 0, 1 and 2, while index 3 keeps its
     * value from an earlier run.
     */
    protected void rememberLoggingValues(PerformanceVector vector) {
        // Index 0 is left unchanged when the vector has no main criterion.
        if (vector.getMainCriterion() != null) {
            loggingValuesPerformance[0] = vector.getMainCriterion().getMikroAverage();
            loggingValuesStandardDeviation[0] = vector.getMainCriterion().getMakroStandardDeviation();
        }
        for (int i = 0; i < 3; i++) {
            // The size check stops getCriterion from being asked for a position the vector does
            // not have.
            if (vector.getSize() > i) {
                loggingValuesPerformance[i + 1] = vector.getCriterion(i).getMikroAverage();
                loggingValuesStandardDeviation[i + 1] = vector.getCriterion(i).getMakroStandardDeviation();
            }
        }
    }

    /**
     * Override this to return false if no standard deviation logging values should be offered.
     */
    protected boolean supportsStandardDeviation() {
        // Subclasses that return false here drop the standard deviation values, since the
        // constructor reads this once while registering them.
        return true;
    }
}
