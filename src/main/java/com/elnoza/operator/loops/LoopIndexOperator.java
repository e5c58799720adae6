package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.Tools;
import com.rapidminer.tools.container.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This operator possesses an inner operator chain which is applied on each entry of an indexed IO
 * object separately. The object stored for the entry is delivered to the inner operator chain.
 * Additionally any number of input objects may be transferred to the operator; they are delivered to
 * the inner operator chain in every iteration.
 *
 * <p>
 * The inner operator chain iterates over all index entries in the same sequence as input. A macro is
 * generated for each index column with the index column name, starting with a lower case character,
 * as name and the index value as value. To enable this, the user has to check 'define index macros'.
 * </p>
 */
public class LoopIndexOperator extends ParallelLoopingOperatorChain {

	public static final String PARAMETER_DEFINE_INDEX_MACROS = "define_index_macros";
	public static final String PARAMETER_DATE_FORMAT = "date_format";

	private final InputPort indexInputPort = getInputPorts().createPort("indexed object", IndexedIOObject.class);
	private final OutputPort indexObjectInnerSource = getSubprocess(0).getInnerSources().createPort("object");

	public LoopIndexOperator(OperatorDescription description) {
		super(description, "Group Processing");

		// The indexed entries can hold any object type, so the inner source only promises a
		// generic IOObject.
		getTransformer().addGenerationRule(indexObjectInnerSource, IOObject.class);
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		// get parameters
		boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS);
		String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);

		// get input data
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		IndexedIOObject<IOObject> index = indexInputPort.getData(IndexedIOObject.class);

		// iterate over index
		List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent = index.getAll();
		LinkedList<String[]> groupMacroValuesList = new LinkedList<String[]>();
		// Entries are processed in the order getAll returns them, which keeps macro entries and
		// tasks aligned by position.
		if (indexContent.size() > 0) {
			// if macros shall be extracted, iterate over whole index content and extract macro
			// values for every entry
			if (extractMacros) {
				String[] indexColumnNames = index.getIndexColumnNames();
				int[] indexColumnTypes = index.getIndexColumnTypes();
				for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {
					// A column that is neither nominal, numerical nor date time leaves its entry
					// null.
					String[] groupMacroValues = new String[indexColumnNames.length];
					for (int i = 0; i < groupMacroValues.length; i++) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.NOMINAL)) {
							// The key holds parallel arrays indexed by column. Nominal columns
							// read the string array; numerical and date time columns read the
							// double array.
							groupMacroValues[i] = indexEntry.getFirst().nominalValues[i];
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.NUMERICAL)) {
							groupMacroValues[i] = Tools.formatIntegerIfPossible(indexEntry.getFirst().numericalValues[i], 16, false);
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.DATE_TIME)) {
							// Date time values are stored as milliseconds since the epoch.
							groupMacroValues[i] = Tools.formatDateTime(new Date((long) indexEntry.getFirst().numericalValues[i]), dateFormat);
						}
					}
					groupMacroValuesList.add(groupMacroValues);
				}
			}

			// do loop
			boolean executeParallely = checkParallelizability();
			if (executeParallely) {
				doLoopAsynchronously(indexContent, index.getIndexColumnNames(), groupMacroValuesList, inputData);
			} else {
				doLoopSynchronously(indexContent, index.getIndexColumnNames(), groupMacroValuesList, inputData);
			}
		} else {
			inputExtender.deliver(getDataCopy(inputData));
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	private void doLoopAsynchronously(List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent, String[] indexColumnNames,
			LinkedList<String[]> groupMacroValuesList, List<IOObject> inputData) throws OperatorException {
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();

		Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
		int i = 0;
		// Each entry runs on its own clone of this operator, and its iteration number is passed
		// 1-based. The last entry is flagged through the size comparison.
		for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {
			final int currentIteration = i;
			final String[] macroValuesCopy;
			// next() is only called when the same flag filled the list with one entry per index
			// entry. Otherwise the list is empty.
			if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
				macroValuesCopy = macroValueIterator.next();
			} else {
				macroValuesCopy = null;
			}
			// The anonymous task can only capture a final variable.
			final String[] macroValues = macroValuesCopy;
			final LoopIndexOperator copy = (LoopIndexOperator) cloneOperator(getName(), true);
			final Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
					currentIteration + 1, (currentIteration + 1) == indexContent.size(), new Callable<List<IOObject>>() {

						@Override
						public List<IOObject> call() throws Exception {
							copy.inputExtender.deliver(getDataCopy(inputData));
							if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
								setMacrosToIndexValues(indexColumnNames, copy, macroValues);
							}
							// Each task gets a copy of the entry's object, so parallel iterations
							// never share it.
							return copy.performBatch(getDataCopy(indexEntry.getSecond()));
						}
					});
			tasks.add(task);
			i++;
		}

		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
		List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		for (List<IOObject> loopResults : results) {
			// Each result list is matched to the output port pairs by position. A skipped
			// iteration yields an empty list but is still collected.
			i = 0;
			for (IOObject result : loopResults) {
				managedPairs.get(i++).getInputPort().receive(result);
			}
			// do application loop checkups
			outputExtender.collect();
		}
	}

	private void doLoopSynchronously(List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent, String[] indexColumnNames,
			LinkedList<String[]> groupMacroValuesList, List<IOObject> inputData) throws UserError, OperatorException {
		// Loop inputs are delivered once here. Later iterations receive the previous iteration's
		// loop outputs through performBatch.
		loopExtender.deliver(getDataCopy(inputData));
		Iterator<String[]> macroIndexValueIterator = groupMacroValuesList.iterator();
		for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {
			inApplyLoop();
			if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
				// fill macros
				setMacrosToIndexValues(indexColumnNames, this, macroIndexValueIterator.next());
			}
			// deliver input data
			inputExtender.deliver(getDataCopy(inputData));
			try {
				// In the sequential path the stored object is delivered as is, without the copy
				// the parallel path makes.
				performBatch(indexEntry.getSecond());
			} catch (BreakIterationException e) {
				// A break ends the whole loop. Earlier collected results are kept, and this
				// iteration is not collected.
				e.finishBrokenOperators(this);
				// iteration broken. Clean up and return
				return;
			}
			// do application loop checkups
			outputExtender.collect();
		}
	}



	private List<IOObject> performBatch(IOObject ioObject) throws OperatorException, UserError {
		try {
			// deliver indexed object
			indexObjectInnerSource.deliver(ioObject);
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

	/**
	 * indexValues must follow the order of indexColumnNames. The macro name is the column name
	 * with its first character lower cased.
	 */
	private void setMacrosToIndexValues(String[] indexColumnNames, LoopIndexOperator copy, String[] indexValues) {
		int j = 0;
		for (String macroName : indexColumnNames) {
			macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
			copy.getProcess().getMacroHandler().addMacro(macroName, indexValues[j++]);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		// move the first parent parameter to the beginning
		ParameterType type = superTypes.get(0);
		if (types.remove(type)) {
			types.add(0, type);
		}

		types.add(new ParameterTypeBoolean(
				PARAMETER_DEFINE_INDEX_MACROS,
				"If checked, macros will be created automatically for every index column. The macro will have the name of the index column but starting with a lower case character.",
				true, false));

		type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false);
		// The date format is only shown while index macros are enabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_INDEX_MACROS, true, true));
		types.add(type);


		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
