package com.elnoza.operator.validation;

import com.elnoza.license.ProductInformation;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.EqualTypeCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.RandomGenerator;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Validates a model on one split of the input. The first subprocess trains on the training part
 * and the second tests on the rest. An optional full training on all examples produces the
 * delivered model.
 */
public class SplitValidationOperator extends ValidationOperator {

	public static String PARAMETER_SPLIT = "split";
	public static String[] PARAMETER_SPLIT_CATEGORIES = { "relative", "absolute" };

	public static String PARAMETER_SPLIT_RATIO = "split_ratio";

	public static String PARAMETER_TRAINING_SET_SIZE = "training_set_size";
	public static String PARAMETER_TEST_SET_SIZE = "test_set_size";
	public static String PARAMETER_SAMPLING_TYPE = "sampling_type";

	public SplitValidationOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet set = exampleSetInput.getData(ExampleSet.class);
		int splitType = getParameterAsInt(PARAMETER_SPLIT);
		double splitRatio = getParameterAsDouble(PARAMETER_SPLIT_RATIO);
		int trainingSetSize = getParameterAsInt(PARAMETER_TRAINING_SET_SIZE);
		int testSetSize = getParameterAsInt(PARAMETER_TEST_SET_SIZE);
		// An empty set cannot be split.
		if (set.size() == 0) {
			throw new UserError(this, 117);
		}
		// determine split ratio based on absolute sizes of train and test set if applicable
		if (splitType == 1) {
			// Split index 1 is "absolute". A given training size wins over a test size, and -1
			// leaves the size to the other side. For 1000 examples, a training size of 100 gives a
			// ratio of 0.1, and a test size of 300 gives 1 - 0.3 = 0.7. A size above the set's is
			// refused.
			if (testSetSize == -1 && trainingSetSize == -1) {
				throw new UserError(this, "toolkit.parameter.configuration.split_underspecified");
			}

			if (trainingSetSize != -1) {
				splitRatio = (double) trainingSetSize / set.size();
			} else {
				splitRatio = 1 - (double) testSetSize / set.size();
			}
			if (splitRatio < 0 || splitRatio > 1) {
				throw new UserError(this, 110, trainingSetSize != -1 ? trainingSetSize : testSetSize);
			}
		}

		int samplingType = getParameterAsInt(PARAMETER_SAMPLING_TYPE);
		boolean useLocalRandomSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		int localRandomSeed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);

		// Subset 0 is the training part and subset 1 is the test part.
		SplittedExampleSet splittedSet = new SplittedExampleSet(set, splitRatio, samplingType, useLocalRandomSeed, localRandomSeed);
		// additional inputs for the inner sub-process
		List<IOObject> arbitraryInputObjects = inputExtender.getDataOrNull(IOObject.class);

		boolean executeParallely = checkParallelizability();
		List<ValidationOperator.ValidationResult> results;
		if (executeParallely) {
			results = performParallelValidation(set, splittedSet, arbitraryInputObjects);
		} else {
			results = performSycronizedValidation(set, splittedSet, arbitraryInputObjects);
		}
		processResults(set, results);
	}

	/**
	 * Executed splitted training and/or full training for model.
	 * 
	 * @param set
	 *            the initial train set, i.e. the original input example set
	 * @param splittedSet
	 *            the splitted view on the input example set
	 * @param arbitraryInputObjects
	 *            the additional {@link IOObject} input for the validation operator's inner
	 *            sub-process that are not example sets
	 * @return a list of the different results of the performed tasks as {@link ValidationResult}s
	 * @throws UndefinedParameterError
	 *             if a parameter is undefined
	 * @throws OperatorException
	 *             if the process can't proceed
	 */
	private List<ValidationResult> performSycronizedValidation(ExampleSet set, SplittedExampleSet splittedSet, List<IOObject> arbitraryInputObjects)
			throws UndefinedParameterError, OperatorException {
		// store all results relevant for the output ports
		List<ValidationResult> results = new LinkedList<>();

		// training part
		splittedSet.selectSingleSubset(0);
		// The shared view changes with each selection, so each part is taken out right after it is
		// selected.
		ExampleSet trainSet = (ExampleSet) getDataCopy(splittedSet);
		splittedSet.selectSingleSubset(1);
		ExampleSet testSet = (ExampleSet) getDataCopy(splittedSet);

		ValidationResult trainResults = train(trainSet, arbitraryInputObjects);

		results.add(test(testSet, trainResults.model, trainResults.results));

		// full train
		if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
			// Full training runs only when its model or results can reach an output. Its result is
			// added after the test result.
			splittedSet.selectAllSubsets();
			ExampleSet fullTrainSet = (ExampleSet) getDataCopy(splittedSet);
			results.add(train(fullTrainSet, arbitraryInputObjects));
		}
		return results;
	}

	/**
	 * Executed test/train validation and possible full train for model parallely.
	 * 
	 * @param set
	 *            the initial train set, i.e. the original input example set
	 * @param splittedSet
	 *            the splitted view on the input example set
	 * @param arbitraryInputObjects
	 *            the additional {@link IOObject} input for the validation operator's inner
	 *            sub-process that are not example sets
	 * @return a list of the different results of the performed tasks as {@link ValidationResult}s
	 * @throws UndefinedParameterError
	 *             if a parameter is undefined
	 * @throws OperatorException
	 *             if the process can't proceed
	 */
	private List<ValidationResult> performParallelValidation(ExampleSet set, SplittedExampleSet splittedSet, List<IOObject> arbitraryInputObjects)
			throws UndefinedParameterError, OperatorException {

		List<Callable<ValidationOperator.ValidationResult>> tasks = new LinkedList<>();
		// prepare train/test validation
		SplitValidationOperator splittedTrainingCopy = (SplitValidationOperator) cloneOperator(getName(), true);
		Callable<ValidationOperator.ValidationResult> splittedTrainingTask = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(
				getProcess(), splittedTrainingCopy, 1, false, new Callable<ValidationResult>() {

					@Override
					public ValidationResult call() throws Exception {
						ExampleSet trainSet;
						// Both tasks change the selection of the same view. Selecting a part and
						// taking it out must happen under one lock, or the other task could switch
						// subsets in between.
						synchronized (splittedSet) {
							splittedSet.selectSingleSubset(0);
							trainSet = (ExampleSet) getDataCopy(splittedSet);
						}
						ValidationResult trainResults = splittedTrainingCopy.train(trainSet, getDataCopy(arbitraryInputObjects));
						ExampleSet testSet;
						synchronized (splittedSet) {
							splittedSet.selectSingleSubset(1);
							testSet = (ExampleSet) getDataCopy(splittedSet);
						}
						return splittedTrainingCopy.test(testSet, trainResults.model, trainResults.results);
					}
				});
		tasks.add(splittedTrainingTask);

		// prepare full training if necessary
		if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
			SplitValidationOperator fullTrainingCopy = (SplitValidationOperator) cloneOperator(getName(), true);
			Callable<ValidationOperator.ValidationResult> fullTrainingTask = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(),
					fullTrainingCopy, 2, true, new Callable<ValidationResult>() {

						@Override
						public ValidationResult call() throws Exception {
							ExampleSet trainSet;
							synchronized (splittedSet) {
								splittedSet.selectAllSubsets();
								trainSet = (ExampleSet) getDataCopy(splittedSet);
							}
							return fullTrainingCopy.train(trainSet, arbitraryInputObjects);
						}
					});
			tasks.add(fullTrainingTask);
		}
		// run validation and training tasks (at most two)
		return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
	}

	/**
	 * A single split yields one performance value, so there is no standard deviation.
	 */
	@Override
	protected boolean supportsStandardDeviation() {
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();

		// Defaults to "relative".
		ParameterType type = new ParameterTypeCategory(PARAMETER_SPLIT, "split types", PARAMETER_SPLIT_CATEGORIES, 0, false);
		types.add(type);
		type = new ParameterTypeDouble(PARAMETER_SPLIT_RATIO, "Defines the relative size of the training set.", 0.0d, 1.0d, 0.7d, false);
		// Shown only for the relative split, while the two sizes below are shown only for the
		// absolute one.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SPLIT, PARAMETER_SPLIT_CATEGORIES, true, new int[] { 0 }));
		types.add(type);

		// With the defaults, absolute mode trains on 100 examples and tests on the rest.
		type = new ParameterTypeInt(PARAMETER_TRAINING_SET_SIZE,
				"The size of the training set in examples. -1 defines that the test-set gets all it wants and the training-set will take the remaining.", -1, Integer.MAX_VALUE, 100,
				false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SPLIT, PARAMETER_SPLIT_CATEGORIES, true, new int[] { 1 }));
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_TEST_SET_SIZE,
				"The size of the test set in examples. -1 defines that the training-set gets all it wants and the test-set will take the remaining.", -1, Integer.MAX_VALUE, -1, false);

		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SPLIT, PARAMETER_SPLIT_CATEGORIES, true, new int[] { 1 }));
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_SAMPLING_TYPE,
				"Defines the sampling type of the cross validation (linear = consecutive subsets, shuffled = random subsets, stratified = random subsets with class distribution kept constant)",
				SplittedExampleSet.SAMPLING_NAMES, 3);
		type.setExpert(false);
		types.add(type);
		List<ParameterType> addTypes = RandomGenerator.getRandomGeneratorParameters(this);
		for (ParameterType addType : addTypes) {
			// A seed only matters for shuffled, stratified and automatic sampling.
			addType.registerDependencyCondition(
					new EqualTypeCondition(this, PARAMETER_SAMPLING_TYPE, SplittedExampleSet.SAMPLING_NAMES, false, new int[] { SplittedExampleSet.SHUFFLED_SAMPLING, SplittedExampleSet.STRATIFIED_SAMPLING, 3 }));
			types.add(addType);
		}
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		// move the first inherited parameter to the top
		type = superTypes.get(0);
		// Needs a non-empty inherited list. If that parameter is found, it is moved to the first
		// position so it appears first.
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
