/*
 * Applies a set of sub models, one per combination of index column values, to new data. apply
 * looks up the index columns, sorts the data on them so that equal combinations sit next to each
 * other, gives each example a batch number and wraps the sorted data in a partition. Each batch is
 * materialized and passed to performBatch, either one after another or as parallel operator tasks,
 * and the batch results are joined into one example set. performBatch builds a key from the
 * batch's first example and applies the matching sub model or, if none exists, adds a prediction
 * column filled with NaN. The model map and the models are shared by the tasks and guarded by
 * locks on them.
 */
package com.elnoza.objects.indexed;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.tools.ExampleSetMaterializer;
import com.elnoza.tools.ExampleSetUnify;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.HeaderExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.operator.AbstractModel;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.learner.PredictionModel;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.studio.concurrency.internal.ExecutionExceptionHandling;
import com.rapidminer.tools.Tools;
import com.rapidminer.tools.container.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A Model that holds one sub model per combination of index column values.
 */
public class IndexedModel extends AbstractModel implements IndexedIOObject<Model> {

	private static final long serialVersionUID = 1010554256652819341L;

	/**
	 * Maps each combination of index values to its sub model; insertion order is kept, so getAll
	 * lists entries and getTrainingHeader picks a model in that order.
	 */
	private LinkedHashMap<IndexedIOObjectKey, Model> modelIndex;

	/**
	 * Order in which index column values are placed into a key; apply and performBatch both walk
	 * this order.
	 */
	private String[] indexColumnNames;

	/**
	 * Requests parallel batches; apply still takes the sequential path when there is no operator
	 * or the concurrency service is not initialized.
	 */
	private boolean executeParallely = true;

	/**
	 * Stored, copied into clones and returned by getIndexColumnTypes; apply does not read it.
	 */
	int[] indexColumnTypes;

	public IndexedModel(ExampleSet trainingExampleSet, LinkedHashMap<IndexedIOObjectKey, Model> modelIndex, String[] selectedGroupAttributeNames, int[] types,
			boolean workParallely) {
		super(trainingExampleSet);
		this.modelIndex = modelIndex;
		this.indexColumnNames = selectedGroupAttributeNames;
		this.executeParallely = workParallely;
		this.indexColumnTypes = types;
	}

	/**
	 * Splits the data into groups by the index columns and applies the matching sub model to each group.
	 */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// Null or empty input is returned unchanged, without any prediction column.
		if (exampleSet == null || exampleSet.size() <= 0)
			return exampleSet;

		// make sure the group is in the correct order, as the mapping uses it
		Attribute[] selectedAttributes = new Attribute[indexColumnNames.length];
		// Resolves the index columns in the stored order and throws a UserError naming the first
		// column the data lacks.
		int attributeIndex = 0;
		for (String currentGroupAttributeName : indexColumnNames) {
			Attribute currentGroupAttribute = exampleSet.getAttributes().get(currentGroupAttributeName);
			if (currentGroupAttribute == null) {
				throw new UserError(getOperator(), 160, currentGroupAttributeName);
			}
			selectedAttributes[attributeIndex++] = currentGroupAttribute;
		}

		// sort by the group attributes so that each group is contiguous
		ExampleSet set = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, false, selectedAttributes);

		// now produce a partition from this
		int[] groupLimits = new int[set.size()];
		// groupLimits receives the exclusive end index of each group; n examples form at most n
		// groups, so its n slots are enough. groupValues holds the current group's values and
		// currentValues those of the example being read.
		double[] groupValues = new double[selectedAttributes.length];
		double[] currentValues = new double[selectedAttributes.length];

		int numberOfGroups = 0;
		int exampleIndex = 0;

		for (Example example : set) {
			int i = 0;
			for (Attribute attribute : selectedAttributes) {
				currentValues[i] = example.getValue(attribute);
				i++;
			}

			if (exampleIndex == 0) {
				// initialize the first group
				System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
			} else {
				// Arrays.equals compares doubles as Double.equals does, so missing values (NaN) in
				// the same column count as equal and form one group.
				boolean equals = Arrays.equals(groupValues, currentValues);

				if (!equals) {
					// store new limit and new group in case of change in the current example
					groupLimits[numberOfGroups++] = exampleIndex;
					System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
				}
			}
			exampleIndex++;
		}

		// store final group / limit
		groupLimits[numberOfGroups++] = set.size();

		// final mapping from examples to its group
		int[] partition = new int[set.size()];
		int batch = 0;
		// Moves to the next batch number whenever i reaches a limit; limits 2,5,6 give the
		// partition 0,0,1,1,1,2.
		for (int i = 0; i < set.size(); i++) {
			if (i == groupLimits[batch]) {
				batch++;
			}
			partition[i] = batch;
		}

		// create final partition
		SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, numberOfGroups));
		// Parallel tasks need an operator to clone and an initialized concurrency service;
		// otherwise the batches run in order.
		if (executeParallely && getOperator() != null && ConcurrencyExecutionServiceProvider.INSTANCE.isInitialized()) {
			return performPredictionAsynchronously(numberOfGroups, splittedSet, indexColumnNames);
		} else {
			return performPredictionSynchronously(numberOfGroups, splittedSet, indexColumnNames);
		}
	}

	/**
	 * Builds one task per batch, each running on its own clone of the operator; the task gets a
	 * one-based index and a flag that is true only for the last batch. The task results are joined
	 * by ExampleSetUnify.
	 */
	private ExampleSet performPredictionAsynchronously(int numberOfBatches, final SplittedExampleSet splittedSet,
			final String... selectedGroupAttributeNames) throws OperatorException {
		List<Callable<ExampleSet>> tasks = new LinkedList<>();
		Operator operator = getOperator();
		for (int i = 0; i < numberOfBatches; i++) {
			final int currentIteration = i;
			final Operator copy = operator.cloneOperator(getName(), true);
			Callable<ExampleSet> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(operator.getProcess(), copy,
					currentIteration + 1, (currentIteration + 1 == numberOfBatches), new Callable<ExampleSet>() {
						@Override
						public ExampleSet call() throws Exception {
							ExampleSet batchSet;
							// selectSingleSubset changes the selection of the one shared
							// splittedSet, so selecting and materializing stay in one block;
							// without it a task could copy another task's batch.
							synchronized (splittedSet) {
								splittedSet.selectSingleSubset(currentIteration);
								batchSet = ExampleSetMaterializer.materializeExampleSet(splittedSet);
							}
							return performBatch(batchSet, selectedGroupAttributeNames);
						}
					});
			tasks.add(task);
		}
		List<ExampleSet> resultSets = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(operator, tasks);
		return ExampleSetUnify.unifyExampleSets(resultSets, getOperator());
	}

	/**
	 * Runs the batches in order, calling inApplyLoop before each when an operator exists; null
	 * results from empty batches are left out before joining.
	 */
	private ExampleSet performPredictionSynchronously(int numberOfBatches, final SplittedExampleSet splittedSet, final String... selectedGroupAttributeNames)
			throws ProcessStoppedException, OperatorException, UserError {
		Operator op = getOperator();
		List<ExampleSet> resultSets = new LinkedList<>();
		for (int i = 0; i < numberOfBatches; i++) {
			if (op != null) {
				op.inApplyLoop();
			}

			splittedSet.selectSingleSubset(i);
			ExampleSet batchSet = ExampleSetMaterializer.materializeExampleSet(splittedSet);
			ExampleSet resultSet = performBatch(batchSet, selectedGroupAttributeNames);

			if (resultSet != null) {
				resultSets.add(resultSet);
			}
		}
		return ExampleSetUnify.unifyExampleSets(resultSets, op);

	}

	/**
	 * Returns null for an empty batch, otherwise the batch with predictions from the sub model
	 * stored for its index values.
	 */
	private ExampleSet performBatch(ExampleSet batchSet, String... selectedGroupAttributeNames) throws OperatorException, UserError {
		if (batchSet.size() <= 0) {
			return null;
		}

		// Every example in a batch shares the same index values, so the first one is enough to
		// build the key.
		Example firstExample = batchSet.getExample(0);

		final String[] nominalValues = new String[selectedGroupAttributeNames.length];
		final double[] numericalValues = new double[selectedGroupAttributeNames.length];
		int i = 0;
		for (String currentGroupAttributeName : selectedGroupAttributeNames) {
			Attribute currentGroupAttribute = batchSet.getAttributes().get(currentGroupAttributeName);
			// Moves each index column to the special role group_1, group_2 and so on, so it is no
			// longer a regular attribute of the batch.
			batchSet.getAttributes().setSpecialAttribute(currentGroupAttribute, "group_" + (i + 1));
			// Nominal and date-time values go into nominalValues as text, numeric ones into
			// numericalValues; the other slot keeps null or 0.0, so a nominal value "x" gives the
			// pair "x" and 0.0.
			if (currentGroupAttribute.isNominal()) {
				nominalValues[i] = firstExample.getValueAsString(currentGroupAttribute);
			} else if (currentGroupAttribute.isNumerical()) {
				numericalValues[i] = firstExample.getValue(currentGroupAttribute);
			} else if (currentGroupAttribute.isDateTime()) {
				nominalValues[i] = firstExample.getValueAsString(currentGroupAttribute);
			}
			i++;
		}
		IndexedIOObjectKey key = new IndexedIOObjectKey(nominalValues, numericalValues);

		Model model;
		// The map is locked for the lookup because parallel tasks read it at the same time.
		synchronized (modelIndex) {
			model = modelIndex.get(key);
		}
		if (model == null) {
			// if we have no model, we return the data with empty predictions
			Attribute label = getTrainingHeader().getAttributes().getLabel();
			LinkedList<Attribute> resetAttributes = new LinkedList<>();
			// create predicted label
			Attribute predictedLabel = PredictionModel.createPredictedLabel(batchSet, label);
			resetAttributes.add(predictedLabel);
			// For a nominal label the confidence attributes are found by their confidence_<value>
			// roles and are reset along with the prediction.
			if (label.isNominal()) {
				for (String value : predictedLabel.getMapping().getValues()) {
					resetAttributes.add(batchSet.getAttributes().getSpecial("confidence_" + value));
				}
			}
			// reset all new attributes to NaN
			for (Example example : batchSet) {
				for (Attribute attribute : resetAttributes) {
					example.setValue(attribute, Double.NaN);
				}
			}
			return batchSet;
		}
		// Locks the sub model so that two tasks whose keys map to the same model do not apply it
		// at once.
		synchronized (model) {
			return model.apply(batchSet);
		}
	}

	/**
	 * Tries to get data from future while checking if the process is stopped whenever the wait is interrupted.
	 *
	 * @param future
	 *            the future
	 * @return the content of the future once it is finished
	 * @throws ProcessStoppedException
	 *             if the parent operator has been stopped
	 * @throws OperatorException
	 *             if anything goes wrong
	 */
	protected <T> T getAndCheckForStop(final Future<T> future) throws OperatorException {
		try {
			return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeBlockingTask(new Callable<T>() {
				@Override
				public T call() throws ExecutionException, ProcessStoppedException {
					T t = null;
					boolean done = false;
					// Keeps calling future.get after each interrupt as long as checkForStop does
					// not throw, so the wait ends only with a result, an execution failure or a
					// stop.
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
			throw e;
		} catch (ExecutionException e) {
			// Execution failures are translated with the operator's process when an operator
			// exists, otherwise with null.
			com.rapidminer.Process process = null;
			if (getOperator() != null) {
				process = getOperator().getProcess();
			}
			throw ExecutionExceptionHandling.INSTANCE.processExecutionException(e, process);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(
					"There seems to be a race condition in the parallel execution. Please try again and contact support.", e);
		}

	}

	@Override
	public IndexedModel clone() {
		// Starts from a copy of the map, then replaces each value with its copy(); put on an
		// existing key does not change the map's structure, so the loop may go on. The name and
		// type arrays are passed as is and shared with the clone.
		LinkedHashMap<IndexedIOObjectKey, Model> newModelIndex = new LinkedHashMap<>(modelIndex);
		for (Map.Entry<IndexedIOObjectKey, Model> entry : newModelIndex.entrySet()) {
			newModelIndex.put(entry.getKey(), (Model) entry.getValue().copy());
		}

		return new IndexedModel(getTrainingHeader().clone(), newModelIndex, indexColumnNames, indexColumnTypes, executeParallely);
	}

	@Override
	public String toString() {
		return toResultString();
	}

	@Override
	public String toResultString() {
		StringBuffer result = new StringBuffer();
		Collection<Model> values = modelIndex.values();
		// An empty index gives an empty string; otherwise only the number of sub models is
		// reported.
		if (values.isEmpty())
			return "";
		result.append("Number of indexedModels:" + values.size() + Tools.getLineSeparator() + "\n");
		return result.toString();
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		// try to get one of the subIOObjects
		Collection<Model> models = modelIndex.values();
		// no subObjects => fall back to default
		if (models.isEmpty()) {
			return super.getTrainingHeader();
		}
		// Takes the header of the first sub model in insertion order, assuming all sub models
		// share one header.
		Model model = models.iterator().next();
		if (model instanceof PredictionModel)
			return ((PredictionModel) model).getTrainingHeader();
		else
			return model.getTrainingHeader();
	}

	@Override
	public synchronized void put(IndexedIOObjectKey key, Model value) {
		modelIndex.put(key, value);
	}

	@Override
	public Model get(IndexedIOObjectKey key) {
		return modelIndex.get(key);
	}

	@Override
	public List<Pair<IndexedIOObjectKey, Model>> getAll() {
		List<Pair<IndexedIOObjectKey, Model>> all = new LinkedList<>();
		for (Map.Entry<IndexedIOObjectKey, Model> entry : modelIndex.entrySet()) {
			// Builds a new list of pairs; changing the list does not change the map.
			all.add(new Pair(entry.getKey(), entry.getValue()));
		}
		return all;
	}

	@Override
	public String[] getIndexColumnNames() {
		// Returns the stored array itself, not a copy.
		return indexColumnNames;
	}

	@Override
	public int[] getIndexColumnTypes() {
		return indexColumnTypes;
	}
}
