/*
 * Runs a subprocess once for each file in a remote file system reached through a selected
 * connection. doWork turns the connection into a VFS root URI and options, then picks a source of
 * {base name, relative parent} pairs. If an example set arrives on the reference port, its path
 * attribute gives the files. Otherwise the start directory is walked up front and the matches are
 * kept by glob, regex, or regex on path and name. For each pair, the loops join it to the root
 * URI, resolve the file with retries onto the inner "file object" port and set the optional
 * macros. They then run the subprocess, either in turn or as cloned-operator tasks run in
 * parallel.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.objects.files.RemoteFiles;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.DeliverRemoteFileObjectToOutputport;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.connection.util.ConnectionInformationSelector;
import com.rapidminer.connection.util.ConnectionSelectionProvider;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeLong;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.EqualStringCondition;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class LoopRemoteFilesOperator extends ParallelLoopingOperatorChain implements PortProvider, ConnectionSelectionProvider {

	public static final String KEY_CURRENT_LOCAL_LOCATION = "Current Local Location";
	public static final String KEY_CURRENT_LOCAL_NAME = "Current Local Name";

	/**
	 * Assigned in doWork before any iterator is built. Both loops read it directly, and the
	 * parallel tasks capture this operator's instance rather than their clone's.
	 */
	private FileSystemManager manager = null;
	public static final String PARAMETER_PATH_ATTRIBUTE = "path_attribute";
	public static final String PARAMETER_DIRECTORY = "directory";
	public static final String PARAMETER_FILTER_TYPE = "filter_type";
	public static final String PARAMETER_FILTER_REGEXP = "filter_by_regex";
	public static final String PARAMETER_FILTER_GLOBB = "filter_by_glob";
	public static final String PARAMETER_ENABLE_MACROS = "enable_macros";
	public static final String PARAMETER_FILE_NAME_MACRO = "macro_for_file_name";
	public static final String PARAMETER_FILE_TYPE_MACRO = "macro_for_file_type";
	public static final String PARAMETER_FOLDER_NAME_MACRO = "macro_for_folder_name";
	public static final String PARAMETER_REMOTE_FILE_CONNECTION = "connection";
	public static final String PARAMETER_FILTER_REGEX_PATH = "filter_path_by_regex";
	public static final String PARAMETER_FILTER_REGEX_NAME = "filter_name_by_regex";
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";

	/**
	 * Enumeration to select how the filter should be interpreted.
	 */
	public enum ScanningFileIteratorFilterMethod {
		/**
		 * The GLOB and REGEX strings double as java.nio PathMatcher syntax prefixes ("glob:" /
		 * "regex:"), which is why ScanningFileIterator can prepend them to the filter. The third
		 * string is no valid syntax and is mapped to REGEX there.
		 */
		GLOB("glob"), REGEX("regex"), REGEX_PATH_AND_NAME("regex path and name");
		private String filterType;

		ScanningFileIteratorFilterMethod(String filterType) {
			this.filterType = filterType;

		}

		public String getFilterType() {

			return filterType;
		}

		/**
		 * The argument is used as the regex and each constant's string as the input, so a plain
		 * category value such as "glob" selects the constant whose string equals it; returns null
		 * when no constant matches.
		 */
		public static ScanningFileIteratorFilterMethod getValueOf(String value) {
			for (ScanningFileIteratorFilterMethod method : values()) {
				if (method.getFilterType().matches(value)) {
					return method;
				}
			}
			return null;
		}

		/**
		 * Order must stay GLOB, REGEX, REGEX_PATH_AND_NAME, because the filter-type category
		 * stores an index into this array and its default index 0 means glob.
		 */
		public static String[] getValuesAsString() {
			return new String[] { GLOB.getFilterType(), REGEX.getFilterType(), REGEX_PATH_AND_NAME.getFilterType() };
		}

	}

	/**
	 * Performs the whole remote walk and filtering in its constructor and keeps the matches in a
	 * list, so hasNext and next never touch the remote file system.
	 */
	private final static class ScanningFileIterator implements Iterator<String[]> {

		private Iterator<String[]> iterator;

		/**
		 * The walk is retried until it succeeds or numberOfRetries failures have been exceeded.
		 * With numberOfRetries = 2 the tree is walked up to three times, and the third exception
		 * is rethrown.
		 */
		public ScanningFileIterator(FileObject startDirectory, String filterPath, String filterFile, ScanningFileIteratorFilterMethod filterType,
				String rootURIString, int numberOfRetries, long delayBeforeRetries) throws IOException {
			// The local default file system is used only to build PathMatchers and Path objects
			// from strings, so matching follows its path syntax, not the remote one's.
			FileSystem fileSystem = FileSystems.getDefault();
			// A null or empty filter switches the respective check off, letting every file pass
			// it.
			final boolean ignoreFilterPath = filterPath == null || filterPath.isEmpty();
			final boolean ignoreFilterFile = filterFile == null || filterFile.isEmpty();
			final PathMatcher pathMatcher;
			final boolean matchFileName;
			// In path-and-name mode the path regex is tested on the parent path, and the file-name
			// regex is applied separately with String.matches below. The matcher is still built
			// when the path filter is empty, but it is never consulted then.
			if (filterType.getFilterType().equals(ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType())) {
				pathMatcher = fileSystem.getPathMatcher(ScanningFileIteratorFilterMethod.REGEX.getFilterType() + ":" + filterPath);
				matchFileName = true;
			} else {
				pathMatcher = fileSystem.getPathMatcher(filterType.getFilterType() + ":" + filterPath);
				matchFileName = false;
			}
			final List<String[]> fileList = new LinkedList<>();
			// Each visited entry arrives as {base name, relative parent path}, the same pair shape
			// the table iterator yields and the loops consume.
			SimpleFileVisitor<String[]> simpleFileVisitor = new SimpleFileVisitor<String[]>() {

				@Override
				public FileVisitResult visitFile(String[] file, BasicFileAttributes attrs) throws IOException {
					String filePath = file[1];
					String fileName = file[0];
					// In glob and regex mode the matcher sees the file's path relative to the start
					// directory, e.g. "sub/c.csv"; in path-and-name mode the relative parent path.
					Path currentPath = fileSystem.getPath(filePath);
					if (!matchFileName) {
						filePath = filePath + fileName;
						// substring(1) drops the first character of the joined path before
						// matching, as in the relative example above.
						if (ignoreFilterPath || pathMatcher.matches(fileSystem.getPath(filePath.substring(1)))) {
							fileList.add(file);
						}
					} else if (ignoreFilterPath || pathMatcher.matches(currentPath)) {
						// String.matches must cover the whole name, so "a.*b" accepts "a1b" but
						// not "xa1b".
						if (ignoreFilterFile || fileName.matches(filterFile)) {
							fileList.add(file);
						}
					}
					return FileVisitResult.CONTINUE;
				}

			};
			// walk the remote tree, retrying after a delay on failure
			int i = 0;
			// i counts failed walks. The sleep happens only between attempts, and an interrupt
			// during it rethrows the walk's exception, not the interrupt.
			while (true) {
				try {
					// Clearing first keeps entries collected by a failed, partial walk from being
					// duplicated by the next attempt.
					fileList.clear();
					RemoteFiles.walkRemoteFileTree(startDirectory, simpleFileVisitor, startDirectory);
					break;
				} catch (Exception e) {
					if (i >= numberOfRetries) {
						throw e;
					} else {
						try {
							Thread.currentThread().sleep(delayBeforeRetries);
						} catch (InterruptedException e1) {
							throw e;
						}
					}
				}finally{
					// The start directory is closed after every attempt, successful or not; errors
					// while closing are ignored so they cannot mask the walk's own result.
					try {
						startDirectory.close();
					} catch (FileSystemException e) {
					}
				}
				i++;
			}

			this.iterator = fileList.iterator();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@Override
		public String[] next() {
			if (hasNext()) {
				return iterator.next();
			} else {
				throw new NoSuchElementException("No more remote files!");
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Unlike the scanning iterator, resolves each path lazily in next(), so a bad row only fails
	 * when the loop reaches it.
	 */
	private final class TableBasedFileIterator implements Iterator<String[]> {
		private final Attribute pathAttribute;
		private final Iterator<Example> setIterator;
		private final FileSystemManager manager;
		private final FileSystemOptions options;
		private final String rootUri;

		private TableBasedFileIterator(Attribute pathAttribute, Iterator<Example> setIterator, FileSystemManager manager, FileSystemOptions options,
				String rootUri) {
			this.pathAttribute = pathAttribute;
			this.setIterator = setIterator;
			this.manager = manager;
			this.options = options;
			this.rootUri = rootUri;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@Override
		public String[] next() {
			Example next = setIterator.next();
			// A missing path value yields null instead of a pair; both loops skip nulls without
			// running the subprocess.
			if (Double.isNaN(next.getValue(pathAttribute))) {
				return null;
			}
			String relativePath = next.getNominalValue(pathAttribute);
			FileObject locatedFile;
			try {
				// The URI is built by plain string joining, so the row's path must already fit the
				// root URI's form; no separator is inserted.
				locatedFile = manager.resolveFile(rootUri + relativePath, options);
				// Folders are rejected with NoSuchElementException, which both loops turn into a
				// UserError naming the root URI.
				if (!locatedFile.isFile()) {
					throw new NoSuchElementException("Located Object is a folder and not a file");
				}
				String relativeParent = "";
				// The relative parent is everything before the last occurrence of the base name,
				// e.g. "sub/a.csv" with base name "a.csv" gives index 4 and parent "sub/". If the
				// name is not found, the parent stays "".
				int lastOccurenceOfBaseName = relativePath.lastIndexOf(locatedFile.getName().getBaseName());
				if (lastOccurenceOfBaseName >= 0) {
					relativeParent = relativePath.substring(0, lastOccurenceOfBaseName);
				}
				return new String[] { locatedFile.getName().getBaseName(), relativeParent };
			} catch (FileSystemException e) {
				// Wrapped as NoSuchElementException because Iterator.next cannot declare checked
				// exceptions; the loops catch this type.
				throw new NoSuchElementException("Failed to locate file " + relativePath + ". " + e.getMessage());

			}

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return setIterator.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();

		}

	}

	/**
	 * A connection on this port switches doWork from directory scanning to table mode. getPort
	 * exposes it so the parameter conditions can react to its connection.
	 */
	private final InputPort fileSetInputPort = getInputPorts().createPort("reference set");
	/**
	 * Receives the resolved remote file in each iteration, but only while something inside the
	 * subprocess is connected to it.
	 */
	private final OutputPort fileObjectInnerSource = getSubprocess(0).getInnerSources().createPort("file object");
	private ConnectionInformationSelector connectionInformationSelector;

	public LoopRemoteFilesOperator(OperatorDescription description) {
		super(description, "File Processing");
		// Requires, in the metadata, that the incoming set contains the attribute named by the
		// path_attribute parameter.
		fileSetInputPort.addPrecondition(
				new AttributeSetPrecondition(fileSetInputPort, AttributeSetPrecondition.getAttributesByParameter(this, PARAMETER_PATH_ATTRIBUTE)));
		// Added at the beginning so the inner file-object port advertises RemoteFileObject
		// metadata before the other rules run.
		getTransformer().addRuleAtBeginning(new GenerateNewMDRule(fileObjectInnerSource, RemoteFileObject.class));
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
		// The licence check comes first, so nothing is resolved or read when the functionality is
		// not licensed.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		RemoteFileConnectionConfigurable config = null;
		com.rapidminer.Process process = getProcess();
		try {
			// The repository accessor is passed as null when the operator belongs to no process.
			config = (RemoteFileConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_REMOTE_FILE_CONNECTION,
					"RemoteFileConnection", process == null ? null : process.getRepositoryAccessor());
			// A missing configurable and a ConfigurationException produce the same error, so the
			// user sees one message for both.
			if (config == null) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
		} catch (ConfigurationException e) {
			throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
		}
		final String filePath;
		final FileSystemOptions options;
		try {
			filePath = config.getVfsUri();
			options = config.getVfsOptions();
		} catch (UserError ue) {
			// The error came from the configuration, so it is rebound to this operator before
			// being rethrown.
			ue.setOperator(this);
			throw ue;
		}
		try {
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException e1) {
			e1.printStackTrace();
			throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e1.getMessage());
		}
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		ExampleSet set = fileSetInputPort.getDataOrNull(ExampleSet.class);
		Iterator<String[]> fileIterator = null;
		String relativeStartDirectory;
		// The directory parameter is optional; when undefined, scanning starts at the connection's
		// root.
		try {
			relativeStartDirectory = getParameterAsString(PARAMETER_DIRECTORY);
		} catch (UndefinedParameterError e1) {
			relativeStartDirectory = "";
		}
		String startDirectory = "";
		if (relativeStartDirectory != null) {
			// The relative directory is appended by string concatenation, and backslashes become
			// forward slashes, e.g. ".../data/" plus "in\raw" gives ".../data/in/raw".
			startDirectory = (filePath + relativeStartDirectory).replace("\\", "/");
		} else {
			startDirectory = filePath.replaceAll("\\\\", "/");
		}
		final String rootURIString;
		// Closing the start directory here is fine for both modes: the scan has already buffered
		// its results, and table mode resolves every path anew from rootURIString.
		try (FileObject startDirectoryFile = manager.resolveFile(startDirectory, options);) {
			// This public URI is the root to which every relative parent and name is appended
			// later in both loops.
			rootURIString = startDirectoryFile.getPublicURIString();

			// With a reference set, the filter parameters are ignored and only the path attribute
			// decides which files are processed.
			if (set != null) {
				String pathAttributeName = getParameterAsString(PARAMETER_PATH_ATTRIBUTE);
				Attribute pathAttribute = set.getAttributes().get(pathAttributeName);
				if (pathAttribute == null) {
					throw new UserError(this, 160, pathAttributeName);
				}
				Iterator<Example> setIterator = set.iterator();
				fileIterator = new TableBasedFileIterator(pathAttribute, setIterator, manager, options, rootURIString);
			} else {
				// refresh the cached information of the start directory
				startDirectoryFile.refresh();
				try {
					ScanningFileIteratorFilterMethod filterType = ScanningFileIteratorFilterMethod
							.getValueOf(getParameterAsString(PARAMETER_FILTER_TYPE));
					// Glob and regex modes pass no name filter; any other value, including
					// path-and-name, takes the last branch with both regexes.
					if (filterType == ScanningFileIteratorFilterMethod.GLOB) {
						fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_GLOBB), null, filterType,
								rootURIString, getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES), getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES));
					} else if (filterType == ScanningFileIteratorFilterMethod.REGEX) {
						fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_REGEXP), null, filterType,
								rootURIString, getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES), getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES));
					} else {
						fileIterator = new ScanningFileIterator(startDirectoryFile, getParameterAsString(PARAMETER_FILTER_REGEX_PATH),
								getParameterAsString(PARAMETER_FILTER_REGEX_NAME), filterType, rootURIString,
								getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES), getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES));
					}
				} catch (IOException | NoSuchElementException e) {
					throw new UserError(this, e, "io.directory_not_found", getParameterAsString(PARAMETER_DIRECTORY));
				}
			}
		} catch (FileSystemException e1) {
			e1.printStackTrace();
			throw new UserError(this, e1, "toolkit.remote_files.resolve_file", startDirectory, e1.getMessage());

		}

		// fileIterator is set at this point, since every branch above either assigns it or throws.
		// It is empty when the set has no rows or the scan matched nothing.
		if (fileIterator.hasNext()) {
			if (checkParallelizability()) {
				doLoopAsynchronously(inputData, fileIterator, options, rootURIString);
			} else {
				doLoopSynchronously(inputData, fileIterator, options, rootURIString);
			}
		} else {
			// nothing to iterate: pass the input data on to the inner ports
			// and reset the outputs
			inputExtender.deliver(getDataCopy(inputData));
			// Loop inputs get the same data so the subprocess's loop ports are defined even with
			// zero iterations.
			loopExtender.deliver(getDataCopy(inputData));
			outputExtender.reset();
		}
	}

	/**
	 * Input data is delivered once before the first iteration. Loop data is fed from each
	 * iteration's loop outputs into the next one's loop inputs.
	 */
	private void doLoopSynchronously(List<IOObject> inputData, Iterator<String[]> iterator, FileSystemOptions options, String rootURIString)
			throws UndefinedParameterError, ProcessStoppedException, OperatorException, UserError {
		inputExtender.deliver(getDataCopy(inputData));
		if (loopExtender.isConnected()) {
			loopExtender.deliver(getDataCopy(inputData));
		}
		while (iterator.hasNext()) {
			String[] fileInfo;
			try {
				// Table-mode resolution failures surface here and are reported against the root
				// URI.
				fileInfo = iterator.next();
			} catch (NoSuchElementException e) {
				throw new UserError(this, e, "toolkit.remote_files.resolve_file", rootURIString, e.getMessage());
			}
			if (fileInfo == null) {
				continue;
			}
			// The file URL is the root plus parent plus name, e.g. parent "sub/" and name "a.csv"
			// give root + "sub/a.csv".
			String relativeFileUrl = fileInfo[1] + fileInfo[0];
			String fileURL = rootURIString + relativeFileUrl;
			int numberOfRetries;
			try {
				// Retry settings are read again for each file; an undefined value falls back to 0.
				numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
			} catch (UndefinedParameterError e) {
				numberOfRetries = 0;
			}
			long delayMillis;
			try {
				delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
			} catch (UndefinedParameterError e) {
				delayMillis = 0;
			}
			// The resolve task hands the resolved file to the check, which delivers it to the
			// inner file-object port.
			RemoteFileSystemCheck deliverFile = new DeliverRemoteFileObjectToOutputport(manager, fileObjectInnerSource);
			RemoteFileSystemTask resolveTask = new ResolveRemoteFileWithUriTask(manager, fileURL, options, deliverFile);
			try {
				// Without a connection on the inner port the file is never resolved, and the
				// subprocess runs on macros and data only.
				if (fileObjectInnerSource.isConnected()) {
					RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delayMillis, numberOfRetries);
				}
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}
			// Macros are set before execution so operators inside can read the current file's
			// name, type and folder.
			setMacros(fileInfo[0], fileInfo[1]);
			inApplyLoop();
			try {
				getSubprocess(0).execute();
				if (loopExtender.isConnected()) {
					loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
				}
				outputExtender.collect();
			} catch (SkipIterationException si) {
				si.finishSkippedOperators(this);
				continue;
			} catch (BreakIterationException e) {
				e.finishBrokenOperators(this);
				break;
			}
		}
	}

	/**
	 * The iterator is drained before any task runs, so in table mode every path is resolved up
	 * front. Each file gets its own operator clone and there is no loop-data feedback between
	 * iterations.
	 */
	private void doLoopAsynchronously(List<IOObject> inputData, final Iterator<String[]> iterator, final FileSystemOptions options, final String rootURIString)
			throws OperatorException {
		int currentIteration = 0;
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();
		while (iterator.hasNext()) {
			String[] fileInfo;
			try {
				fileInfo = iterator.next();
			} catch (NoSuchElementException e) {
				throw new UserError(this, e, "toolkit.remote_files.resolve_file", rootURIString, e.getMessage());
			}
			if (fileInfo == null) {
				continue;
			}
			final String relativeFilePath = fileInfo[1] + fileInfo[0];
			final String fileUrl = rootURIString + relativeFilePath;
			// clone the operator with its subprocess
			final LoopRemoteFilesOperator copy = (LoopRemoteFilesOperator) cloneOperator(getName(), true);
			// Unlike the sequential loop, an undefined retry parameter raises an error here
			// instead of falling back to 0.
			int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
			long delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
			// Errors from a task are rebound to this original operator, not the clone, so they
			// point at the operator the user placed.
			final Operator op = this;
			// prepare a task which resolves the remote file and executes the cloned subprocess
			Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
					currentIteration++, !iterator.hasNext(), new Callable<List<IOObject>>() {
						@Override
						public List<IOObject> call() throws Exception {
							RemoteFileSystemCheck deliverFile = new DeliverRemoteFileObjectToOutputport(manager, copy.fileObjectInnerSource);
							RemoteFileSystemTask resolveTask = new ResolveRemoteFileWithUriTask(manager, fileUrl, options, deliverFile);
							try {

								if (copy.fileObjectInnerSource.isConnected()) {
									RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(copy, resolveTask, delayMillis, numberOfRetries);
								}
							} catch (RemoteFileSystemTaskFailedException e) {
								UserError ue = e.getUserError();
								ue.setOperator(op);
								throw ue;
							}
							// put data into the inputs
							copy.inputExtender.deliver(getDataCopy(inputData));
							copy.setMacros(fileInfo[0], fileInfo[1]);
							copy.inApplyLoop();
							try {
								copy.getSubprocess(0).execute();
							} catch (SkipIterationException e) {
								e.finishSkippedOperators(copy);
								return new LinkedList<IOObject>();
							}
							return copy.outputExtender.getDataOrNull(IOObject.class);
						}

					});
			tasks.add(task);
		}
		// run tasks in parallel and collect their results
		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
		List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		// The i-th object of each result list goes to the i-th managed output pair, then one
		// collect per iteration mirrors the sequential loop.
		for (List<IOObject> loopResults : results) {
			int i = 0;
			for (IOObject result : loopResults) {
				managedPairs.get(i++).getInputPort().receive(result);
			}
			outputExtender.collect();
		}
	}

	/**
	 * Does nothing unless macros are enabled. Each macro is set only when its name parameter is
	 * non-empty.
	 */
	private void setMacros(String fileName, String relativeParentUri) throws UndefinedParameterError {
		if (getParameterAsBoolean(PARAMETER_ENABLE_MACROS)) {
			String nameMacro = getParameterAsString(PARAMETER_FILE_NAME_MACRO);
			String typeMacro = getParameterAsString(PARAMETER_FILE_TYPE_MACRO);
			String folderMacro = getParameterAsString(PARAMETER_FOLDER_NAME_MACRO);
			if (nameMacro != null && !nameMacro.isEmpty()) {
				getProcess().getMacroHandler().addMacro(nameMacro, fileName);
			}

			if (folderMacro != null && !folderMacro.isEmpty()) {
				getProcess().getMacroHandler().addMacro(folderMacro, relativeParentUri);
			}
			if (typeMacro != null && !typeMacro.isEmpty()) {
				// FilenameUtils takes the text after the last dot, so "a.tar.gz" gives "gz" and
				// "README" gives "".
				String fileExtension = FilenameUtils.getExtension(fileName);
				getProcess().getMacroHandler().addMacro(typeMacro, fileExtension);
			}
		}
	}

	/**
	 * Makes the parameters available to the user. The parameters of the parent
	 * class are appended, with its first parameter moved to the front.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_REMOTE_FILE_CONNECTION,
				"Please select a \"Remote File Connection\" which will be used to retrieve the remote filesystem.", "RemoteFileConnection");
		// The connection parameters come from the adapter handler, which builds them around the
		// configurable parameter.
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "RemoteFileConnection", configurable));

		types.add(new ParameterTypeString(PARAMETER_DIRECTORY, "Select the directory from where to start scanning for files.", true));

		// Default index 0 selects glob, per the order of getValuesAsString.
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE,
				"Specifies how to filter file names. You can either use standard, command shell like globb filtering or a regular expression.",
				ScanningFileIteratorFilterMethod.getValuesAsString(), 0, false));
		ParameterType type = new ParameterTypeString(PARAMETER_FILTER_GLOBB,
				"Specifies a globb expression which is used as filter for the file and directory names. It is more simple than regular expressions. A detailed explanation can be found in the help, but it is as used from operating systems. Ignored if empty.",
				true, false);
		// Each filter parameter is shown only while its own filter type is selected.
		type.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false, new String[] { ScanningFileIteratorFilterMethod.GLOB.getFilterType() }));
		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEXP,
				"Specifies a regular expression which is used as filter for the file and directory names, e.g. 'a.*b' for all files starting with 'a' and ending with 'b'. Ignored if empty.",
				true, false);
		type.registerDependencyCondition(
				new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false, new String[] { ScanningFileIteratorFilterMethod.REGEX.getFilterType() }));

		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEX_PATH,
				"Specifies a regular expression which is used as filter for the directory names, e.g. 'a.*b' for all files placed in a path where the name is starting with 'a' and ending with 'b'. Parameter will be Ignored if empty. The relative path of the parent folder ends with its name and does not end with a path separator (slash or backslash).",
				true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false,
				new String[] { ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType() }));

		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEX_NAME,
				"Specifies a regular expression which is used as filter for the file names, e.g. 'a.*b' for all files where the name is starting with 'a' and ending with 'b'. Parameter will be Ignored if empty.",
				true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false,
				new String[] { ScanningFileIteratorFilterMethod.REGEX_PATH_AND_NAME.getFilterType() }));

		types.add(type);
		// Every parameter added so far gets the opposite port condition from the path attribute
		// below, so these directory-scanning settings and the attribute depend on the reference
		// port in opposite ways.
		for (ParameterType type2 : types) {
			type2.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
		}

		// The path attribute must be nominal, since table mode reads it with getNominalValue.
		type = new ParameterTypeAttribute(PARAMETER_PATH_ATTRIBUTE, "Select the attribute of the given example set that contains the file paths.",
				fileSetInputPort, Ontology.NOMINAL);
		type.setOptional(true);
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, true));

		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_MACROS,
				"If checked, the operator will set macros with file depending values as name, path or type. This allows to get some control in the subprocess.",
				false));
		type = new ParameterTypeString(PARAMETER_FILE_NAME_MACRO,
				"If filled, a macro with this name will be set to the name of the current entry. To get access on the full relative path to the targeted starting directory, combine this with the folder macro. Can be left blank.",
				true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_FILE_TYPE_MACRO, "Will be set to the file's extension. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_FOLDER_NAME_MACRO,
				"If filled, a macro with this name will be set to the relative path of the containing folder of the current file to the targeted starting directory. To get access on the full relative path you can combine this with the name macro. Can be left blank.",
				true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		// Marks every parameter added so far as non-expert; the retry settings below set this
		// themselves.
		for (ParameterType currentType : types) {
			currentType.setExpert(false);
		}
		// Retries range from 0 to Integer.MAX_VALUE with default 0, and the delay is in
		// milliseconds.
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Defines how many times operations for each file on the remote filesystem will be retried before an error will be declared.", 0,
				Integer.MAX_VALUE, 0, true);
		type.setExpert(false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0);
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);
		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);
		// remove returns true only if the parent's first parameter was found, and only then is it
		// moved to the front.
		type = superTypes.get(0);
		if (types.remove(type)) {
			types.add(0, type);
		}
		return types;
	}

	/**
	 * Serves as the PortProvider for the PortConnectedConditions registered in getParameterTypes.
	 */
	@Override
	public Port getPort() {
		return fileSetInputPort;
	}
	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
		this.connectionInformationSelector = connectionInformationSelector;
	}
}
