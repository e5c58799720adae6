/*
 * Splits an example set into groups of rows that share the same values on the selected attributes,
 * and runs the inner subprocess once per group, either in order or as parallel tasks on cloned
 * operators. doWork sorts the set and scans it once. That scan records where each group ends and,
 * if macros are enabled, the group's values as strings. It then maps every row to its group index
 * in a SplittedExampleSet. The loop methods select one subset at a time, hand a copy of it to
 * performBatch and collect the outputs. The list of macro values is consumed in group order, so it
 * must line up with the partition.
 */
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
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Tools;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This operator possesses an inner operator chain which is applied on each group separately. The operator consumes an example set
 * which is sorted by the selected grouping attributes and split into one batch per combination of their values. Additionally any
 * number of input objects may be transferred to the operator; they are delivered to the inner operator chain in every iteration.
 *
 * <p>
 * A macro is generated for each grouping attribute with the attribute's name, starting with a lower case character, as name and
 * the group's value as value. To enable this, the user has to check 'define group macros'.
 * </p>
 */
public class LoopGroupsOperator extends ParallelLoopingOperatorChain {

	public static final String PARAMETER_DEFINE_GROUP_MACROS = "define_group_macros";
	public static final String PARAMETER_DATE_FORMAT = "date_format";

	private final InputPort exampleSetInputPort = getInputPorts().createPort("example set", new ExampleSetMetaData());
	private final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("batch of example set");


	/**
	 * Bound to the input port; its parameters are merged into getParameterTypes so the user can
	 * pick the grouping attributes.
	 */
	private AttributeSubsetSelector groupAttributesSubsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);

	public LoopGroupsOperator(OperatorDescription description) {
		super(description, "Group Processing");

		// Passes the incoming example set's metadata to the inner batch port, so inner operators
		// see the same attribute layout at design time.
		getTransformer().addRuleAtBeginning(new PassThroughRule(exampleSetInputPort, exampleSetInnerSource, false));
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
		// The license check runs before any input is read.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		// get parameters
		boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS);
		String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);

		// get input data
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
		if (set.size() > 0) {
			// find sub example set boundaries
			List<Attribute> attributeSubset = new LinkedList<>(groupAttributesSubsetSelector.getAttributeSubset(set, false));
			if (attributeSubset.isEmpty()) {
				// With no grouping attribute there is nothing to split on, so the operator stops
				// with a user error.
				throw new UserError(this, 153, 1, 0);
			}
			LinkedList<String[]> groupMacroValuesList = new LinkedList<String[]>();
			Attribute[] groupAttributes = attributeSubset.toArray(new Attribute[] {});
			// Sorting in increasing order on all grouping attributes makes equal value
			// combinations adjacent, which the single pass below relies on; groups therefore come
			// out in ascending order.
			set = new SortedExampleSet(set, SortedExampleSet.INCREASING, true, groupAttributes);
			// At most one group per row, so this size always suffices; each entry holds the index
			// one past the last row of a group.
			int[] groupLimits = new int[set.size()];
			double[] groupValues = new double[attributeSubset.size()];
			double[] currentValues = new double[attributeSubset.size()];
			int numberOfGroups = 0;
			int exampleIndex = 0;
			for (Example example : set) {
				// fill current values
				int i = 0;
				for (Attribute attribute : attributeSubset) {
					currentValues[i] = example.getValue(attribute);
					i++;
				}
				if (extractMacros) {
					// fill macros
					if ((exampleIndex == 0) || (!Arrays.equals(groupValues, currentValues))) {
						String[] groupMacroValues = new String[groupAttributes.length];
						i = 0;
						for (Attribute attribute : attributeSubset) {
							if (attribute.isNominal()) {
								if (!Double.isNaN(currentValues[i])) {
									// Nominal values are stored as mapping indices, so the double
									// is cast back to int to look up the string.
									groupMacroValues[i] = attribute.getMapping().mapIndex((int) currentValues[i]);
								} else {
									// A missing nominal value becomes the macro value "?".
									groupMacroValues[i] = "?";
								}
							} else if (attribute.isNumerical()) {
								groupMacroValues[i] = Tools.formatIntegerIfPossible(currentValues[i], 16, false);
							} else if (attribute.isDateTime()) {
								// Date-time values are milliseconds since the epoch and are
								// formatted with the date_format parameter.
								groupMacroValues[i] = Tools.formatDateTime(new Date((long) currentValues[i]), dateFormat);
							}
							i++;
						}
						groupMacroValuesList.add(groupMacroValues);
					}
				}
				if (exampleIndex == 0) {
					// record values of first group
					System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
				} else {
					// Arrays.equals compares doubles by their bit patterns, so NaN equals NaN and
					// rows with missing values form one group. For example, grouping values 1, 1,
					// 2, 2, 2 give limits [2, 5] and two groups.
					if (!Arrays.equals(groupValues, currentValues)) {
						// one example after end of the sub example range
						groupLimits[numberOfGroups++] = exampleIndex;
						System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
					}
				}
				exampleIndex++;
			}
			// add end
			groupLimits[numberOfGroups++] = set.size();

			// create partition
			int[] partition = new int[set.size()];
			int batch = 0;
			// batch moves on each time i reaches a limit: with limits [2, 5], rows 0..4 get
			// batches 0, 0, 1, 1, 1.
			for (int i = 0; i < set.size(); i++) {
				if (i == groupLimits[batch]) {
					batch++;
				}
				partition[i] = batch;
			}
			SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, numberOfGroups));

			// do loop
			boolean executeParallely = checkParallelizability();
			if (executeParallely) {
				doLoopAsynchronously(numberOfGroups, splittedSet, inputData, groupMacroValuesList, attributeSubset);
			} else {
				doLoopSynchronously(numberOfGroups, splittedSet, inputData, groupMacroValuesList, attributeSubset);
			}
		} else {
			// With an empty input no iteration runs; the extra inputs are passed through and the
			// outputs are reset, so no stale results remain.
			inputExtender.deliver(getDataCopy(inputData));
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	/**
	 * Builds one task per group, each with its own cloned operator, a 1-based iteration number and
	 * a flag for the last task; the results are then routed to the output ports in the order the
	 * service returns them.
	 */
	private void doLoopAsynchronously(int numberOfBatches, SplittedExampleSet splittedSet, List<IOObject> inputData, LinkedList<String[]> groupMacroValuesList,
			List<Attribute> groupAttributeSubset) throws OperatorException {
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();

		Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
		for (int i = 0; i < numberOfBatches; i++) {
			final int currentIteration = i;
			// The macro list is empty when macros are disabled, so tasks then get null.
			final String[] macroValues = macroValueIterator.hasNext() ? macroValueIterator.next() : null;
			final LoopGroupsOperator copy = (LoopGroupsOperator) cloneOperator(getName(), true);
			final Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
					currentIteration + 1, (currentIteration + 1) == numberOfBatches, new Callable<List<IOObject>>() {

						@Override
						public List<IOObject> call() throws Exception {
							// Each task receives its own copy of the extra inputs.
							copy.inputExtender.deliver(getDataCopy(inputData));
							if (getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS)) {
								setMacrosToGroupValues(groupAttributeSubset, copy, macroValues);
							}
							ExampleSet batchSet;
							// splittedSet is shared by all tasks and selectSingleSubset changes
							// its selection, so selecting and copying must happen under one lock
							// or a task could copy another group's rows.
							synchronized (splittedSet) {
								splittedSet.selectSingleSubset(currentIteration);
								batchSet = getDataCopy(splittedSet);
							}
							return copy.performBatch(batchSet);
						}
					});
			tasks.add(task);
		}
		// The i-th object of each task's result goes to the i-th managed port pair, and then
		// collect gathers that iteration.
		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
		List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		for (List<IOObject> loopResults : results) {
			int i = 0;
			for (IOObject result : loopResults) {
				managedPairs.get(i++).getInputPort().receive(result);
			}
			// do application loop checkups
			outputExtender.collect();
		}
	}

	/**
	 * The loop ports get the extra inputs once, before the first group; performBatch then delivers
	 * the inner process's loop outputs back to them, so each iteration sees what the previous one
	 * left.
	 */
	private void doLoopSynchronously(int numberOfBatches, SplittedExampleSet splittedSet, List<IOObject> inputData, LinkedList<String[]> groupMacroValuesList,
			List<Attribute> groupAttributeSubset) throws ProcessStoppedException, OperatorException, UserError {
		loopExtender.deliver(getDataCopy(inputData));
		Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
		for (int i = 0; i < numberOfBatches; i++) {
			// Checks between groups whether the process has been stopped.
			inApplyLoop();
			if (getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS)) {
				// fill macros
				String[] macroValues = macroValueIterator.next();
				setMacrosToGroupValues(groupAttributeSubset, this, macroValues);
			}
			// deliver input data
			inputExtender.deliver(getDataCopy(inputData));

			// Selects group i and hands over a copy, so inner operators cannot change the shared
			// view.
			splittedSet.selectSingleSubset(i);
			ExampleSet batchSet = getDataCopy(splittedSet);
			try {
				performBatch(batchSet);
			} catch (BreakIterationException e) {
				// A break ends the whole loop; groups collected earlier stay collected, and the
				// broken iteration's outputs are not collected.
				e.finishBrokenOperators(this);
				// iteration broken. Clean up and return
				return;
			}
			// do application loop checkups
			outputExtender.collect();
		}
	}

	/**
	 * Runs the subprocess on one batch and returns its outputs; a skipped iteration yields an
	 * empty list, so no port receives anything for it.
	 */
	private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
		try {
			// deliver example set
			exampleSetInnerSource.deliver(batchSet);
			// apply loop
			getSubprocess(0).execute();
			// deliver loop outputs
			if (loopExtender.isConnected()) {
				loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
			}
			// get results
			return outputExtender.getDataOrNull(IOObject.class);
		} catch (SkipIterationException e) {
			// iteration skipped. Clean up and return.
			e.finishSkippedOperators(this);
			return new LinkedList<IOObject>();
		}
	}

	private void setMacrosToGroupValues(List<Attribute> groupAttributeSubset, LoopGroupsOperator copy, String[] macroValues) {
		int j = 0;
		for (Attribute attribute : groupAttributeSubset) {
			String macroName = attribute.getName();
			// Only the first character is lowercased, so "Region" becomes macro "region".
			macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
			// In sequential runs copy is this operator itself.
			copy.getProcess().getMacroHandler().addMacro(macroName, macroValues[j++]);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		List<ParameterType> subsetSelectorTypes = groupAttributesSubsetSelector.getParameterTypes();
		types.addAll(subsetSelectorTypes);

		// The resulting order is the selector's parameters, then the parent's, with the parent's
		// first parameter moved to the front.
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		// move the first parent parameter to the beginning
		ParameterType type = superTypes.get(0);
		if (types.remove(type)) {
			types.add(0, type);
		}

		types.add(new ParameterTypeBoolean(
				PARAMETER_DEFINE_GROUP_MACROS,
				"If checked, macros will be created automatically for every grouping attribute. The macro will have the name of the attribute but starting with a lower case character.",
				true, false));

		type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false);
		// The date format is shown only while define_group_macros is checked.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_GROUP_MACROS, true, true));
		types.add(type);


		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Reports the product this operator belongs to.
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
