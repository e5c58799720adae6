/*
 * Sorts an example set by the selected group attributes, cuts it into one partition per distinct
 * value combination, and runs the inner subprocess once for each group. The groups run one after
 * another on this operator, or as concurrent tasks on clones of it. performBatch builds each
 * group's key from its first example, strips or relabels the group attributes, runs the subprocess
 * and collects the model and any extra outputs under that key. The doLoop methods merge these
 * per-group maps, and doWork wraps them into an IndexedModel and one IndexedIOObjectsCollection
 * per connected output pair. An empty input set skips grouping and only hands the extra inputs
 * inward.
 */
package com.elnoza.operator.learner.meta;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectCollectionMetaData;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.rapidminer.operator.ports.PortPairExtender.PortPair;
import com.elnoza.tools.ExampleSetMaterializer;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.set.Partition;
import com.rapidminer.example.set.SplittedExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Model;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Adds two outer ports (example set in, indexed model out) and two inner ports (batch out, model
 * in) to the port extenders inherited from the looping chain.
 */
public class IndexedModelOperator extends ParallelLoopingOperatorChain {

	public final String PARAMETER_APPLY_MODEL_PARALLELY = "apply_model_parallely";
	public final String PARAMETER_KEEP_GROUP_ATTRIBUTES = "keep_group_attributes";
	public final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";
	public final String PARAMETER_FAIL_ON_MISSING_INPUT = "fail_on_missing_input";

	/**
	 * Inner sink from which performBatch reads the model built for the current group, then clears
	 * it for the next group.
	 */
	private final InputPort modelInnerOutput = getSubprocess(0).getInnerSinks().createPort("model", Model.class);

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);

	/**
	 * Inner source that receives each group's batch after its group attributes have been removed
	 * or turned into special attributes.
	 */
	private final OutputPort exampleSetInnerOutput = getSubprocess(0).getInnerSources().createPort("batch of example set");

	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	/**
	 * Defines the group attributes; it reads its parameters from this operator and its meta data
	 * from the example set input.
	 */
	private AttributeSubsetSelector groupAttributesSubsetSelector = new AttributeSubsetSelector(this, exampleSetInput);

	public IndexedModelOperator(final OperatorDescription description) {
		super(description, "Group Processing");

		// removes the group attributes from the inner meta data unless they are kept
		getTransformer().addRuleAtBeginning(new ExampleSetPassThroughRule(exampleSetInput, exampleSetInnerOutput, SetRelation.SUBSET) {

			@Override
			public ExampleSetMetaData modifyExampleSet(final ExampleSetMetaData metaData) throws UndefinedParameterError {
				// Mirrors the runtime behaviour of performBatch: without keep_group_attributes the
				// selected attributes disappear from the batch, so they are also removed from the
				// meta data the inner process sees.
				if (!getParameterAsBoolean(IndexedModelOperator.this.PARAMETER_KEEP_GROUP_ATTRIBUTES)) {
					ExampleSetMetaData groupAttributes = IndexedModelOperator.this.groupAttributesSubsetSelector.getMetaDataSubset(metaData, false);
					// No selectable subset in the meta data leaves it unchanged rather than
					// failing meta data propagation.
					if (groupAttributes == null) {
						return metaData;
					}
					for (AttributeMetaData currentAttribute : groupAttributes.getAllAttributes()) {
						metaData.removeAttribute(currentAttribute);
					}
				}
				return metaData;
			}
		});
		// the output has to be delivered in a wrapper

		getTransformer().addGenerationRule(modelOutput, IndexedModel.class);
		// to many side effects to guarantee correct MetaData, but the IndexedIOObjectCollection has
		// to be set, to enable correct MD generation
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				// Each managed pair's inner meta data is wrapped as collection meta data; a
				// connected pair without meta data still gets a generic IOObject collection so
				// downstream operators see the wrapper type.
				for (PortPair pair : IndexedModelOperator.this.outputExtender.getManagedPairs()) {
					MetaData inData = pair.getInputPort().getMetaData();
					if (inData != null) {
						inData = new IndexedIOObjectCollectionMetaData(inData.clone());
						inData.addToHistory(pair.getOutputPort());
						pair.getOutputPort().deliverMD(inData);
					} else if (pair.getInputPort().isConnected()) {
						pair.getOutputPort().deliverMD(new IndexedIOObjectCollectionMetaData(new MetaData(IOObject.class)));
					}
				}
			}
		});
	}

	@Override
	public void doWork(final boolean isLicensed, final boolean isParallizable) throws OperatorException {
		// Unlicensed runs stop before any data is read.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		List<IOObject> inputData = this.inputExtender.getDataOrNull(IOObject.class);
		ExampleSet set = this.exampleSetInput.getData(ExampleSet.class);
		if (set.size() > 0) {
			List<Attribute> attributeSubset = new LinkedList<>(this.groupAttributesSubsetSelector.getAttributeSubset(set, false));
			// Grouping needs at least one group attribute, so an empty selection is a user error.
			if (attributeSubset.isEmpty()) {
				throw new UserError(this, 153, 1, 0);
			}
			// Sorting by the group attributes in increasing order makes equal value combinations
			// contiguous, which lets the single pass below find group borders by comparing each
			// example only with the current group's values.
			set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, attributeSubset.toArray(new Attribute[0]));
			// At most one group can start per example, so set.size() entries are always enough for
			// the group ends.
			int[] groupLimits = new int[set.size()];
			double[] groupValues = new double[attributeSubset.size()];
			double[] currentValues = new double[attributeSubset.size()];
			int numberOfGroups = 0;
			int exampleIndex = 0;
			for (Example example : set) {
				int i = 0;
				for (Attribute attribute : attributeSubset) {
					currentValues[i] = example.getValue(attribute);
					i++;
				}
				// first Example
				if (exampleIndex == 0) {
					System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
				} else {
					// next group detected
					if (!Arrays.equals(groupValues, currentValues)) {
						// Stores the exclusive end index of the group just closed; for group
						// values A, A, B, B, B the limits become 2 and then 5 after the final
						// entry, with numberOfGroups 2.
						groupLimits[numberOfGroups++] = exampleIndex;
						System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
					}
				}
				exampleIndex++;
			}
			// add the last group scope
			groupLimits[numberOfGroups++] = set.size();
			// Turns the end indices into a partition number per example: with limits 2 and 5,
			// indices 0 and 1 get 0 and indices 2 to 4 get 1, since batch moves on when i reaches
			// the current limit.
			int[] partition = new int[set.size()];
			int batch = 0;
			for (int i = 0; i < set.size(); i++) {
				if (i == groupLimits[batch]) {
					batch++;
				}
				partition[i] = batch;
			}
			SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, numberOfGroups));
			boolean keepGroupAttributes = this.getParameterAsBoolean(PARAMETER_KEEP_GROUP_ATTRIBUTES);
			boolean executeParallely = checkParallelizability();
			// Only pairs whose inner input is connected produce results; their order here fixes
			// which result map belongs to which outer port, and performBatch filters the same way
			// so the indices line up.
			List<PortPair> resultPorts = new ArrayList<>(this.outputExtender.getManagedPairs());
			resultPorts.removeIf(portpair -> !portpair.getInputPort().isConnected());
			int innerResultPorts = resultPorts.size();
			Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> resultIndexed;
			if (executeParallely) {
				// ParallelExecution
				resultIndexed = doLoopAsynchronously(numberOfGroups, splittedSet, inputData, attributeSubset, keepGroupAttributes, innerResultPorts);
			} else {
				// SequentialExecution
				resultIndexed = doLoopSynchronously(numberOfGroups, splittedSet, inputData, attributeSubset, keepGroupAttributes, innerResultPorts);
			}
			LinkedHashMap<IndexedIOObjectKey, Model> indexedModels = resultIndexed.getFirst();
			List<LinkedHashMap<IndexedIOObjectKey, IOObject>> indexedIOObjects = resultIndexed.getSecond();

			// create a indexedIOObject and send it to the models output port
			String[] names = new String[attributeSubset.size()];
			int[] types = new int[attributeSubset.size()];
			int i = 0;
			// Group value types are reduced to numerical or nominal; date-time and other
			// non-numerical types are recorded as nominal, matching the string values performBatch
			// stores for dates.
			for (Attribute attribute : attributeSubset) {
				names[i] = attribute.getName();
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
					types[i] = Ontology.NUMERICAL;
				} else {
					types[i] = Ontology.NOMINAL;
				}
				i++;
			}
			boolean applyModelParallely = getParameterAsBoolean(PARAMETER_APPLY_MODEL_PARALLELY);
			// The apply-in-parallel setting is stored in the model itself, so it is read here
			// rather than when the model is applied.
			this.modelOutput.deliver(new IndexedModel(set, indexedModels, names, types, applyModelParallely));

			// create IndexedIOObjects and deliver them to the output ports
			for (i = 0; i < innerResultPorts; i++) {
				IndexedIOObjectsCollection currentIndexedIOObjectContainer = new IndexedIOObjectsCollection(indexedIOObjects.get(i), names, types);
				resultPorts.get(i).getOutputPort().deliver(currentIndexedIOObjectContainer);
			}
		} else {

			// With no examples there are no groups and no model is delivered; copies of the extra
			// inputs are still delivered to the input and loop extenders.
			this.inputExtender.deliver(getDataCopy(inputData));
			this.loopExtender.deliver(getDataCopy(inputData));
		}
	}

	/**
	 * Creates one task per group, each running on its own clone of this operator so the inner
	 * ports of different groups never share state; tasks are numbered from 1 and the last one is
	 * flagged.
	 */
	private Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> doLoopAsynchronously(final int numberOfBatches,
			final SplittedExampleSet splittedSet, final List<IOObject> inputData, final List<Attribute> attributeSubset, final boolean keepGroupAttributes,
			final int providedIOObjects) throws OperatorException {
		// ParallelExecution
		List<Callable<Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>>>> tasks = new LinkedList<>();
		for (int i = 0; i < numberOfBatches; i++) {
			final int currentIteration = i;
			IndexedModelOperator copy = (IndexedModelOperator) cloneOperator(getName(), true);
			Callable<Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>>> task;
			task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, currentIteration + 1,
					currentIteration + 1 == numberOfBatches,
					new Callable<Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>>>() {

						@Override
						public Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> call() throws Exception {
							// Each task gets its own copy of the extra inputs on its clone's input
							// extender.
							copy.inputExtender.deliver(getDataCopy(inputData));
							ExampleSet batchSet;
							// selectSingleSubset changes the selection of the one
							// SplittedExampleSet that all tasks share, so selecting and copying
							// must happen together under its lock or a task could copy another
							// group's rows.
							synchronized (splittedSet) {
								splittedSet.selectSingleSubset(currentIteration);
								batchSet = getDataCopy(splittedSet);
							}
							return copy.performBatch(batchSet, attributeSubset, keepGroupAttributes, providedIOObjects);

						}
					});
			tasks.add(task);
		}

		// Collects one result per task; a null result stands for a group whose subprocess failed
		// while fail_on_error was off.
		List<Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);

		LinkedHashMap<IndexedIOObjectKey, Model> resultingIndexedModel = new LinkedHashMap<>();
		List<LinkedHashMap<IndexedIOObjectKey, IOObject>> resultingIndexedIOObjects = new ArrayList<>();

		// One empty map per connected output pair is created up front, so the merge below can
		// index them directly.
		for (int i = 0; i < providedIOObjects; i++) {
			LinkedHashMap<IndexedIOObjectKey, IOObject> currentIndexedIOObject = new LinkedHashMap<>();
			resultingIndexedIOObjects.add(currentIndexedIOObject);
		}
		for (Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> batchResults : results) {
			if (batchResults != null) {
				LinkedHashMap<IndexedIOObjectKey, Model> currentIndexedModel = batchResults.getFirst();
				List<LinkedHashMap<IndexedIOObjectKey, IOObject>> currentIndexedIOObjects = batchResults.getSecond();
				int i = 0;
				for (LinkedHashMap<IndexedIOObjectKey, IOObject> currentIndexedIOObject : currentIndexedIOObjects) {
					// The i-th map of every batch belongs to the i-th connected port pair.
					resultingIndexedIOObjects.get(i++).putAll(currentIndexedIOObject);
				}
				// Group keys differ between batches, so putAll adds each group's model without
				// replacing earlier ones.
				resultingIndexedModel.putAll(currentIndexedModel);
			}
		}
		return new Pair<>(resultingIndexedModel, resultingIndexedIOObjects);
	}

	/**
	 * Runs all groups on this operator in order, merging each group's model and extra outputs into
	 * combined maps whose insertion order follows the sorted group order.
	 */
	private Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> doLoopSynchronously(final int numberOfBatches,
			final SplittedExampleSet splittedSet, final List<IOObject> inputData, final List<Attribute> attributeSubset, final boolean keepGroupAttributes,
			final int providedIOObjects) throws ProcessStoppedException, OperatorException, UserError {
		// SequentialExecution
		LinkedHashMap<IndexedIOObjectKey, Model> resultingIndexedModel = new LinkedHashMap<>();
		List<LinkedHashMap<IndexedIOObjectKey, IOObject>> resultingIndexedIOObjects = new LinkedList<>();
		for (int i = 0; i < providedIOObjects; i++) {
			resultingIndexedIOObjects.add(i, new LinkedHashMap<IndexedIOObjectKey, IOObject>());
		}
		// initialize first loop
		this.loopExtender.deliver(getDataCopy(inputData));
		for (int i = 0; i < numberOfBatches; i++) {
			// Called once per batch, this lets the process react to a stop request between groups.
			inApplyLoop();
			splittedSet.selectSingleSubset(i);
			ExampleSet batchSet = getDataCopy(splittedSet);
			// Fresh copies of the extra inputs for every batch keep changes made by one group's
			// subprocess from reaching the next group.
			this.inputExtender.deliver(getDataCopy(inputData));
			Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> batchResults = performBatch(batchSet,
					attributeSubset, keepGroupAttributes, providedIOObjects);

			// A null result means the batch failed with fail_on_error off; the group is skipped
			// and contributes no model.
			if (batchResults != null) {
				LinkedHashMap<IndexedIOObjectKey, Model> currentIndexedModel = batchResults.getFirst();
				List<LinkedHashMap<IndexedIOObjectKey, IOObject>> currentIndexedIOObjects = batchResults.getSecond();
				resultingIndexedModel.putAll(currentIndexedModel);
				int v = 0;
				for (LinkedHashMap<IndexedIOObjectKey, IOObject> currentIndexedIOObject : currentIndexedIOObjects) {
					resultingIndexedIOObjects.get(v++).putAll(currentIndexedIOObject);
				}
			}
		}
		return new Pair<>(resultingIndexedModel, resultingIndexedIOObjects);
	}

	/**
	 * Handles one group: builds its key, prepares and delivers the batch, runs the subprocess and
	 * collects the model and connected outputs under the key.
	 */
	private Pair<LinkedHashMap<IndexedIOObjectKey, Model>, List<LinkedHashMap<IndexedIOObjectKey, IOObject>>> performBatch(final ExampleSet batchSet,
			final List<Attribute> attributeSubset, final boolean keepGroupAttributes, final int providedIOObjects) throws OperatorException, UserError {
		LinkedHashMap<IndexedIOObjectKey, Model> indexedModel = new LinkedHashMap<>();
		List<LinkedHashMap<IndexedIOObjectKey, IOObject>> indexedIOObjects = new LinkedList<>();
		for (int i = 0; i < providedIOObjects; i++) {
			indexedIOObjects.add(new LinkedHashMap<IndexedIOObjectKey, IOObject>());
		}
		// An empty batch yields empty maps without running the subprocess.
		if (batchSet.size() <= 0) {
			return new Pair<>(indexedModel, indexedIOObjects);
		}

		// the group key is built from the values of the first example of the batch
		Example firstExample = batchSet.getExample(0);
		// Nominal and date-time values go into the string array and numerical values into the
		// double array at the attribute's position; the other array keeps its default (null or 0)
		// at that position.
		String[] nominalGroupValue = new String[attributeSubset.size()];
		double[] numericalGroupValue = new double[attributeSubset.size()];
		int i = 0;
		for (Attribute currentAttribute : attributeSubset) {
			// this attribute has to be from the new ExampleSet! getting the new version
			currentAttribute = batchSet.getAttributes().get(currentAttribute.getName());
			if (currentAttribute.isNominal()) {
				nominalGroupValue[i] = firstExample.getValueAsString(currentAttribute);
			} else if (currentAttribute.isNumerical()) {
				numericalGroupValue[i] = firstExample.getValue(currentAttribute);
			} else if (currentAttribute.isDateTime()) {
				nominalGroupValue[i] = firstExample.getValueAsString(currentAttribute);
			} else {
				// unsupported ValueType
				throw new UserError(this, 112, currentAttribute);
			}
			i++;
		}
		IndexedIOObjectKey data = new IndexedIOObjectKey(nominalGroupValue, numericalGroupValue);

		// Kept group attributes become special attributes named group_1, group_2 and so on in
		// selection order; otherwise they are removed from the batch.
		int groupNumber = 1;
		for (Attribute currentAttribute : attributeSubset) {
			// this attribute has to be from the new ExampleSet! getting the new version
			currentAttribute = batchSet.getAttributes().get(currentAttribute.getName());
			if (keepGroupAttributes) {
				batchSet.getAttributes().setSpecialAttribute(currentAttribute, "group_" + groupNumber++);
			} else {
				batchSet.getAttributes().remove(currentAttribute);
			}
		}
		// The batch is delivered only after the attribute changes, so the subprocess sees the
		// relabelled or stripped attributes.
		this.exampleSetInnerOutput.deliver(ExampleSetMaterializer.materializeExampleSetOnHeap(batchSet));

		boolean failOnError = getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR);
		// With fail_on_error off, an inner error drops only this group: null tells the callers to
		// skip it.
		try {
			getSubprocess(0).execute();
		} catch (OperatorException e) {
			if (failOnError) {
				throw e;
			}
			// a failed batch is returned as null and skipped by the caller
			return null;
		}
		// Hands the loop extender's current data on, so the next batch sees what this batch's
		// subprocess left there.
		if (this.loopExtender.isConnected()) {
			this.loopExtender.deliver(this.loopExtender.getDataOrNull(IOObject.class));
		}
		Model model = this.modelInnerOutput.getDataOrNull(Model.class); // this is a model, not
		// an IO-Object!
		List<PortPair> resultPorts = new ArrayList<>(this.outputExtender.getManagedPairs());
		resultPorts.removeIf(portpair -> !portpair.getInputPort().isConnected());
		boolean failOnMissingInput = getParameterAsBoolean(PARAMETER_FAIL_ON_MISSING_INPUT);
		// indexedIOObjects has one map per connected pair as counted in doWork, so v indexes the
		// same filtered port list.
		for (int v = 0; v < indexedIOObjects.size(); v++) {
			InputPort currentResultInputPort = resultPorts.get(v).getInputPort();
			IOObject ioobject = currentResultInputPort.getDataOrNull(IOObject.class);
			// A missing output is tolerated unless fail_on_missing_input is set; the group then
			// simply has no entry for that port.
			if (ioobject == null) {
				if (failOnMissingInput) {
					throw new UserError(this, 149, currentResultInputPort.getName());
				}
			} else {
				indexedIOObjects.get(v).put(data, ioobject);
				// Clearing the port stops the next group from picking up this group's object when
				// the subprocess delivers nothing there.
				currentResultInputPort.clear(Port.CLEAR_ALL);
			}
		}
		// A missing model follows the same rule as missing outputs; clearing afterwards keeps it
		// from being reused by the next group.
		if (model == null) {
			if (failOnMissingInput) {
				throw new UserError(this, 149, this.modelInnerOutput.getName());
			}
		} else {
			indexedModel.put(data, model);
			this.modelInnerOutput.clear(Port.CLEAR_ALL);
		}
		return new Pair<>(indexedModel, indexedIOObjects);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Order of the list: attribute selector parameters first, then the parent's parameters,
		// then the four parameters of this operator.
		List<ParameterType> types = new LinkedList<>();
		List<ParameterType> subsetSelectorTypes = this.groupAttributesSubsetSelector.getParameterTypes();
		types.addAll(subsetSelectorTypes);
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		ParameterType type = new ParameterTypeBoolean(PARAMETER_APPLY_MODEL_PARALLELY,
				"If enabled the Model will be applied parallely onto the ExampleSet. This Option can not be changed after a model is created, since it will be safed into the model.", true, true);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_KEEP_GROUP_ATTRIBUTES,
				"The selected group attributes will be set as special attributes if enable, otherwise the selected Group attributes will be removed in the batch.",
				true, true);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR, "The process fails if the inner process generates an error.", true, false);
		types.add(type);
		// Unlike the other three flags, fail_on_missing_input is off by default and not marked as
		// expert.
		type = new ParameterTypeBoolean(PARAMETER_FAIL_ON_MISSING_INPUT, "The process fails if no input is provided in the inner loop.", false, false);
		types.add(type);
		// move the first parameter type of the parent to the front
		type = superTypes.get(0);
		if (types.remove(type)) {
			types.add(0, type);
		}

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Ties the operator to the extension's product information, which the license check in
		// doWork depends on.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
