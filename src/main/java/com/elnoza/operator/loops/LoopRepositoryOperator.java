/*
 * Runs one inner subprocess per repository entry found under a configured folder, keeping only
 * entries whose name and absolute path match the optional regexes and whose kind (object, file,
 * process) is included. doWork checks the license, the include flags, the object filter and the
 * folder, then walks a RepositoryIterator either sequentially or as parallel tasks, depending on
 * checkParallelizability. For each accepted entry, the entry is turned into an IOObject for the
 * "repository entry" inner port, entry macros are set, and the copied operator input is delivered
 * before the subprocess runs. The sequential path collects outputs after each iteration and feeds
 * loop outputs back in; the parallel path clones the operator per entry and moves each task's
 * results into the output ports afterwards. A metadata rule registered in the constructor predicts
 * the inner port's type from the include flags.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ProcessObject;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.RepositoryIterator;
import com.rapidminer.RapidMiner;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.OperatorVersion;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.RepositoryBlobObject;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.repository.internal.remote.RemoteBlobEntry;
import com.rapidminer.repository.internal.remote.RemoteIOObjectEntry;
import com.rapidminer.repository.internal.remote.RemoteProcessEntry;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.OperatorService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopRepositoryOperator extends ParallelLoopingOperatorChain {

	/**
	 * Compatibility threshold: processes at or below this level get the entry's own path in the
	 * folder macro, newer ones get the parent folder's path.
	 */
	private static final OperatorVersion OPERATOR_VERSION_0_0_11 = new OperatorVersion(0, 0, 11);

	/**
	 * Sequentially processes a collection of files in a specified repository.
	 */

	public static final String PARAMETER_DIRECTORY = "repository_folder";
	/**
	 * The three include flags are read together by the metadata rule, by the check in doWork that
	 * at least one is on, and by filterDataType.
	 */
	public static final String PARAMETER_PROCESS_FILES = "include_files";
	public static final String PARAMETER_PROCESS_IO_OBJECTS = "include_objects";
	public static final String PARAMETER_PROCESS_PROCESSES = "include_processes";

	public static final String PARAMETER_ENABLE_OBJECT_TYPE_FILTER = "enable_object_type_filter";
	public static final String PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST = "filter_list";
	public static final String PARAMETER_OBJECT_TYPE = "object_type";
	public static final String PARAMETER_OBJECT_TYPE_INCLUDED = "include";

	/**
	 * Regex parameters; a blank value reads as null and disables that filter.
	 */
	public static final String PARAMETER_FILTER_ENTRY_NAME = "filter_for_entry_name";
	public static final String PARAMETER_FILTER_ENTRY_PATH = "filter_for_entry_path";

	public static final String PARAMETER_ENABLE_MACROS = "enable_macros";
	public static final String PARAMETER_ENTRY_NAME_MACRO = "macro_for_entry_name";
	public static final String PARAMETER_ENTRY_TYPE_MACRO = "macro_for_entry_type";
	public static final String PARAMETER_FOLDER_NAME_MACRO = "macro_for_folder_name";

	/**
	 * Inner source port that receives the current entry converted to an IOObject, but only while
	 * it is connected.
	 */
	private OutputPort entryInnerSource;

	public LoopRepositoryOperator(OperatorDescription description) {
		super(description, "Entry Processing");
		// The port is created before the metadata rule below, which refers to it.
		entryInnerSource = getSubprocess(0).getInnerSources().createPort("repository entry");

		// modify output MetaData based on which output is enabled
		getTransformer().addRuleAtBeginning(new GenerateNewMDRule(entryInnerSource, IOObject.class) {
			// Narrows the port's metadata only when exactly one include flag is set; for example,
			// files alone yield FileObject metadata, while files plus processes fall through to
			// generic IOObject.
			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				// only files are selected
				if (getParameterAsBoolean(PARAMETER_PROCESS_FILES) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES) && !getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {
					return new MetaData(FileObject.class);
				}
				// only processes are selected
				else if (!getParameterAsBoolean(PARAMETER_PROCESS_FILES) && getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES) && !getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {
					return new MetaData(ProcessObject.class);
				}
				// only IO objects are selected
				else if (!getParameterAsBoolean(PARAMETER_PROCESS_FILES) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES) && getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {

					// With the object filter on, a list holding exactly one class name gives that
					// class's metadata; an empty list or two or more names give IOObject.
					if (getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER)) {
						try {
							String[] objectTypeFilterList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
							// The loop counts the entries and keeps the last one, so after a
							// single-entry list selected is 1 and selectedClassName holds that
							// entry.
							int selected = 0;
							String selectedClassName = null;
							for (String value : objectTypeFilterList) {
								selected++;
								selectedClassName = value;
							}
							if (selected == 1) {
								// A name that no registered IOObject class resolves to returns
								// null here and falls through to IOObject metadata.
								Class<? extends IOObject> selectedClass = OperatorService.getIOObjectClass(selectedClassName);
								if (selectedClass != null) {
									return new MetaData(selectedClass);
								}
							}
						} catch (UndefinedParameterError e) {
							// ignore, return IOObject then
						}
					}

					// generate IOObject as meta data
					return new MetaData(IOObject.class);
				}
				// other combinations of output are more difficult to reduce in their meta data
				else {
					return new MetaData(IOObject.class);
				}
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {

		// Unlicensed runs fail before any input is read or any repository access is made.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		// Input is read once; every iteration and the pass-through branch receive copies made by
		// getDataCopy.
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);

		if (!getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES) && !getParameterAsBoolean(PARAMETER_PROCESS_FILES)) {
			throw new UserError(this, "toolkit.includes_missing");
		}

		// An empty object filter is an error only when objects are the sole include; if files or
		// processes are also included, an empty filter simply makes filterDataType reject every
		// object entry.
		if (getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS) && getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES)
				&& !getParameterAsBoolean(PARAMETER_PROCESS_FILES)) {
			String[] objectTypeFilterList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
			if (objectTypeFilterList.length == 0) {
				throw new UserError(this, "toolkit.object_filter_is_empty");
			}

		}

		// The outer try turns a RepositoryException thrown while iterating or converting entries
		// into an OperatorException.
		try {
			// get repository folder
			RepositoryLocation directory = getParameterAsRepositoryLocation(PARAMETER_DIRECTORY);
			try {
				// A missing parameter value, an unresolvable location, or a lookup that throws all
				// end in user error 319 carrying the location.
				if (directory == null || directory.locateEntry() == null) {
					throw new UserError(this, 319, new Object[] { directory });
				}
			} catch (RepositoryException e) {
				throw new UserError(this, 319, new Object[] { directory });
			}

			RepositoryIterator iterator = new RepositoryIterator(directory);

			// hasNext is checked once here; if entries exist but none pass the filters, the chosen
			// loop still runs and produces no iterations.
			if (iterator.hasNext()) {
				boolean executeParallely = checkParallelizability();
				if (executeParallely) {
					// handle asynchronous processing
					doLoopAsynchronously(inputData, iterator);
				} else {
					// handle synchronous process
					doLoopSynchronously(inputData, iterator);
				}
			} else {
				// there are no entries to select deliver input directly
				inputExtender.deliver(getDataCopy(inputData));
				// With no entries, input passes straight to both the input and loop extenders, and
				// the outputs are reset so no stale results remain.
				loopExtender.deliver(getDataCopy(inputData));
				outputExtender.reset();
			}
		} catch (RepositoryException e) {
			throw new OperatorException("Error while accessing repository.", e);
		}

	}

	/**
	 * iterates through the named repository folder and does one iteration per entry.
	 * 
	 * @param inputData
	 * @throws UndefinedParameterError
	 * @throws ProcessStoppedException
	 * @throws OperatorException
	 * @throws UserError
	 * @throws RepositoryException
	 */
	private void doLoopSynchronously(List<IOObject> inputData, RepositoryIterator iterator) throws UndefinedParameterError, ProcessStoppedException, OperatorException, UserError, RepositoryException {

		// The loop extender is primed with the input only when connected, giving the first
		// iteration its initial looping values.
		if (loopExtender.isConnected()) {
			loopExtender.deliver(getDataCopy(inputData));
		}

		while (iterator.hasNext()) {
			Entry entry = iterator.next();

			// The name and path filter runs before the type filter; a rejected entry touches no
			// ports, macros or outputs.
			if (!filterNamePattern(entry) || !filterDataType(entry)) {
				continue;
			}

			// A SkipIterationException ends only the current entry without collecting outputs,
			// while a BreakIterationException finishes the operators and leaves the whole loop.
			try {
				// set input and looping variables
				if (entryInnerSource.isConnected()) {
					// deliver the entry to the subprocess
					IOObject ioObject = convertToIOObject(entry);
					// Conversion, which for objects retrieves their data, happens only when the
					// port is connected.
					entryInnerSource.deliver(ioObject);
				}

				// Macros are set before inApplyLoop and execute so that the subprocess sees the
				// current entry's values.
				setMacros(entry);

				// set inputs
				inApplyLoop();

				// A fresh copy per iteration keeps changes the subprocess makes to its input from
				// reaching later iterations.
				inputExtender.deliver(getDataCopy(inputData));

				// single subprocess
				getSubprocess(0).execute();

				// (possibly) pass transformed input back to input
				if (loopExtender.isConnected()) {
					// Whatever the subprocess returns on the loop ports becomes the loop input of
					// the next entry.
					loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
				}

				// get outputs
				outputExtender.collect();

			} catch (SkipIterationException e) {
				// finish loop-specific tasks and finish execution for all subprocess operators
				e.finishSkippedOperators(this);
			} catch (BreakIterationException e) {
				e.finishBrokenOperators(this);
				// Returning here skips outputExtender.collect for the broken iteration.
				return;
			}
		}
	}

	/**
	 * Each macro is written only if its name is non-empty; for an entry named b in folder a, the
	 * name macro becomes b and the folder macro becomes a's path, or b's own path at compatibility
	 * 0.0.11 or below.
	 */
	private void setMacros(Entry entry) throws UndefinedParameterError {
		if (getParameterAsBoolean(PARAMETER_ENABLE_MACROS)) {
			String nameMacro = getParameterAsString(PARAMETER_ENTRY_NAME_MACRO);
			String typeMacro = getParameterAsString(PARAMETER_ENTRY_TYPE_MACRO);
			String folderMacro = getParameterAsString(PARAMETER_FOLDER_NAME_MACRO);
			if (nameMacro != null && !nameMacro.isEmpty()) {
				getProcess().getMacroHandler().addMacro(nameMacro, entry.getName());
			}
			if (folderMacro != null && !folderMacro.isEmpty()) {
				// for older version the full path was recorded which included the entry as well.
				if (getCompatibilityLevel().isAtMost(OPERATOR_VERSION_0_0_11)) {
					getProcess().getMacroHandler().addMacro(folderMacro, entry.getLocation().getPath());
				} else {
					getProcess().getMacroHandler().addMacro(folderMacro, entry.getLocation().parent().getPath());
				}
			}
			if (typeMacro != null && !typeMacro.isEmpty()) {
				// The instanceof checks run in a fixed order; an entry matching none of the three
				// kinds gets "unknown".
				String typeValue;
				if (entry instanceof IOObjectEntry) {
					typeValue = "object";
				} else if (entry instanceof BlobEntry) {
					typeValue = "file";
				} else if (entry instanceof ProcessEntry) {
					typeValue = "process";
				} else {
					typeValue = "unknown";
				}
				getProcess().getMacroHandler().addMacro(typeMacro, typeValue);
			}
		}
	}

	/**
	 * All tasks are built before any runs; entries are filtered first, so task indices count
	 * accepted entries only.
	 */
	private void doLoopAsynchronously(List<IOObject> inputData, RepositoryIterator iterator) throws OperatorException {

		int currentIteration = 0;

		List<Callable<List<IOObject>>> tasks = new LinkedList<>();

		while (iterator.hasNext()) {
			final Entry entry = iterator.next();

			if (!filterNamePattern(entry) || !filterDataType(entry)) {
				continue;
			}

			// the final copy of the LoopRepositoryOperator is used to create a subprocess
			LoopRepositoryOperator copy = (LoopRepositoryOperator) cloneOperator(getName(), true);

			// Post-increment gives the first accepted entry index 0, the next 1, and so on.
			final int currentIterationFinal = currentIteration++;
			// The last-task flag is true when the iterator has no further entry at the time this
			// task is prepared.
			Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, currentIterationFinal, !iterator.hasNext(), new Callable<List<IOObject>>() {
				@Override
				public List<IOObject> call() throws Exception {
					// Inside a task only SkipIterationException is caught, which turns that entry
					// into an empty result; other exceptions leave call().
					try {
						// set inputs
						copy.inputExtender.deliver(getDataCopy(inputData));

						// set looping variables
						if (entryInnerSource.isConnected()) {
							// The entry is converted inside the task, so retrieving object data or
							// process XML happens when the task runs, not while tasks are being
							// built.
							IOObject ioObject = convertToIOObject(entry);
							copy.entryInnerSource.deliver(ioObject);
						}

						// Macros are set through the copy, so they go into the copy's process.
						copy.setMacros(entry);
						// simulate looping inputs
						copy.inApplyLoop();
						// single subprocess
						copy.getSubprocess(0).execute();

						// get outputs
						return (copy.outputExtender.getDataOrNull(IOObject.class));
					} catch (SkipIterationException e) {
						// finish execution for all suboperators
						e.finishSkippedOperators(copy);
					}

					// An empty list adds nothing to the ports, but collect still runs for it in
					// the result loop below.
					return new LinkedList<>();
				}
			});

			tasks.add(task);
		}

		// execute tasks (and wait for output)
		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
		// put results of all tasks into the corresponding output ports
		List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		// Results are walked in the order executeOperatorTasks returns them; within one result the
		// i-th object goes to the i-th managed port pair, and collect then groups that iteration's
		// values.
		for (List<IOObject> loopResult : results) {
			// put iteration results into output port
			int i = 0;
			for (IOObject result : loopResult) {
				// fill grouped elements
				managedPairs.get(i++).getInputPort().receive(result);
			}
			// use extender to group the elements of each iteration
			outputExtender.collect();
		}
	}

	/**
	 * Object entries are materialized through retrieveData with a null argument, file entries are
	 * wrapped by their location in a RepositoryBlobObject, and process entries become a
	 * ProcessObject with their XML; any other entry class raises a RuntimeException.
	 */
	private IOObject convertToIOObject(Entry entry) throws RepositoryException {
		if (entry instanceof IOObjectEntry) {
			IOObjectEntry objectEntry = (IOObjectEntry) entry;
			return (objectEntry.retrieveData(null));
		} else if (entry instanceof BlobEntry) {
			return new RepositoryBlobObject(entry.getLocation());
		} else if (entry instanceof ProcessEntry) {
			ProcessEntry processEntry = (ProcessEntry) entry;
			return new ProcessObject(entry.getLocation(), processEntry.retrieveXML());
		} else {
			throw new RuntimeException("Unexpected class of Repository Entry: " + entry.getClass());
		}
	}

	/**
	 * Checks whether the returned entry should be processed based on the types of data the user wants to consider.
	 * 
	 * @param entry
	 *            to check
	 * @return true when entry should be processed.
	 * @throws UndefinedParameterError
	 */
	private boolean filterDataType(Entry entry) throws UndefinedParameterError {
		// Remote entry classes are accepted alongside the local interfaces for each kind.
		if (entry instanceof IOObjectEntry || entry instanceof RemoteIOObjectEntry) {
			if (getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {
				// isAssignableFrom means selecting a class also accepts entries whose object class
				// is a subclass of it; names that resolve to no class are passed over.
				if (getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER)) {
					// accept the entry if one of the selected classes is assignable from its object class
					IOObjectEntry objectEntry = (IOObjectEntry) entry;
					Class<? extends IOObject> objectClass = objectEntry.getObjectClass();
					String[] objectTypeFilterList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
					for (String value : objectTypeFilterList) {
						Class<? extends IOObject> selectedClass = OperatorService.getIOObjectClass(value);
						if (selectedClass != null && selectedClass.isAssignableFrom(objectClass)) {
							return true;
						}
					}
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else if (entry instanceof BlobEntry || entry instanceof RemoteBlobEntry) {
			return getParameterAsBoolean(PARAMETER_PROCESS_FILES);
		} else if (entry instanceof ProcessEntry || entry instanceof RemoteProcessEntry) {
			return getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES);
		}
		// Any other entry type is never processed.
		return false;
	}

	/**
	 * Checks whether the Entry should be processed based on the provided regular expressions.
	 * 
	 * @param entry
	 * @return true if entry should be processed.
	 * @throws UndefinedParameterError
	 */
	private boolean filterNamePattern(Entry entry) throws UndefinedParameterError {
		// String.matches needs the whole text to match, so the pattern data rejects the name data1
		// while data.* accepts it; the path pattern is tested against the absolute location.
		String nameRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_NAME);
		String pathRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_PATH);

		return (nameRegex == null || entry.getName().matches(nameRegex)) && (pathRegex == null || entry.getLocation().getAbsoluteLocation().matches(pathRegex));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_DIRECTORY, "Folder in the repository to iterate over", false, true, true, false);
		type.setExpert(false);
		types.add(type);

		types.add(new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_NAME, "The name of each entry is matched against this regular expression. It will be processed only if the regular expression given here matches the name. Leave empty for no filtering.", true));
		types.add(new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_PATH, "The full path including folder and name of each entry is matched against this regular expression. The entry will only be processed only the regular expression given here matches. Leave empty for no filtering.", true));

		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_IO_OBJECTS, "If checked the inner process will be executed for every object saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_FILES, "If checked the inner process will be executed for every binary file saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_PROCESSES, "If checked the inner process will be executed for every process saved in the folders.", true));

		// The object-type choices are the IOObject names registered at the moment the parameter
		// list is built.
		String[] ioObjects = OperatorService.getIOObjectsNames().toArray(new String[0]);

		LinkedList<String[]> ioObjectsDefaultList = new LinkedList<>();
		if (!RapidMiner.getVersion().isAtLeast(6, 0, 0)) {
			for (String objectClass : ioObjects) {
				ioObjectsDefaultList.add(new String[] { objectClass, "false" });
			}
		}

		// The filter switch is shown only while objects are included, and the class list only
		// while the switch is on.
		type = new ParameterTypeBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER, "If checked, you can select which classes of IO Objects you want to process.", false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PROCESS_IO_OBJECTS, false, true));
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST, "Here you can select whether to process single io object classes.", new ParameterTypeCategory(PARAMETER_OBJECT_TYPE, "The type of the object to which this filtering applies.", ioObjects, 0));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_OBJECT_TYPE_FILTER, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_MACROS, "If checked, the operator will set macros with entry depending values as name, path or type. This allows to get some control in the subprocess.", false));
		type = new ParameterTypeString(PARAMETER_ENTRY_NAME_MACRO, "If filled, a macro with this name will be set to the name of the current entry. To get access on the full path including the containing directory, combine this with the folder macro. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_ENTRY_TYPE_MACRO, "Will be set to whether this entry is of type 'process', 'object' or 'file'. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_FOLDER_NAME_MACRO, "If filled, a macro with this name will be set to the containing folder of the current entry. To get access on the full path you can combine this with the name macro. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);

		// Only this operator's own parameters are made non-expert; the superclass parameters are
		// appended afterwards and keep their own settings.
		for (ParameterType currentType : types) {
			currentType.setExpert(false);
		}

		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		// move the first parameter of the super class to the front
		type = superTypes.get(0);
		if (types.remove(type)) {
			types.add(0, type);
		}

		return types;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declaring 0.0.11 lets processes saved at or below that level keep the older folder-macro
		// value in setMacros.
		return new OperatorVersion[] { OPERATOR_VERSION_0_0_11 };
	}

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
