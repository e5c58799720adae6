/*
 * Runs the inner subprocess once per file, taking the files either from a nominal path attribute
 * of an example set on the reference set port or, when that port gives no data, from a recursive
 * scan of a directory filtered by a glob or regular expression. doWork picks the file source, then
 * hands an Iterator of File to a synchronous loop or, when parallel execution is allowed, to a
 * loop that clones the operator once per file and runs the clones as tasks. For each file the
 * subprocess gets a copy of the input data, an optional file object on its inner source and
 * optional name, type and folder macros set before it executes. Collected outputs go through
 * outputExtender once per iteration, in iteration order.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.control.BreakIterationException;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.SimpleFileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.GenerateNewMDRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDirectory;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.EqualStringCondition;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.rapidminer.tools.Ontology;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * This operator loops over the files in a directory and delivers them as File objects. If a file
 * matches the selected filter it is passed to the subprocess which has to process it accordingly.
 * It is also possible to operate on an attribute of an input example set which contains file
 * paths. Optionally macros with the file name, type and folder are set for use in the subprocess.
 */
public class LoopFilesOperator extends ParallelLoopingOperatorChain implements PortProvider {

    public static final String PARAMETER_PATH_ATTRIBUTE = "path_attribute";
    public static final String PARAMETER_DIRECTORY = "directory";
    public static final String PARAMETER_FILTER_TYPE = "filter_type";
    public static final String PARAMETER_FILTER_REGEXP = "filter_by_regex";
    public static final String PARAMETER_FILTER_GLOBB = "filter_by_glob";
    public static final String PARAMETER_ENABLE_MACROS = "enable_macros";
    public static final String PARAMETER_FILE_NAME_MACRO = "macro_for_file_name";
    public static final String PARAMETER_FILE_TYPE_MACRO = "macro_for_file_type";
    public static final String PARAMETER_FOLDER_NAME_MACRO = "macro_for_folder_name";

    /**
     * Filter modes for the directory scan; each constant's string is also the syntax prefix handed
     * to the default file system's PathMatcher.
     */
    private enum ScanningFileIteratorFilterMethod {
        GLOB("glob"), REGEX("regex");

        private String filterType;

        private ScanningFileIteratorFilterMethod(String filterType) {
            this.filterType = filterType;
        }

        public String getFilterType() {
            return filterType;
        }

        /**
         * Tests each constant's string with String.matches, using the parameter value as the
         * pattern, and returns the first that matches; gives null when none does.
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
         * Order matters: the category parameter defaults to index 0, so glob is the default filter
         * mode.
         */
        public static String[] getValuesAsString() {
            return new String[] { GLOB.getFilterType(), REGEX.getFilterType() };
        }

    }

    /**
     * Walks the whole directory tree eagerly in the constructor and stores the matching paths, so
     * every I/O failure surfaces before the first iteration and later calls only step through the
     * stored list.
     */
    private static final class ScanningFileIterator implements Iterator<File> {

        private Iterator<Path> iterator;

        public ScanningFileIterator(String startDirectory, final String filterString, ScanningFileIteratorFilterMethod filterType) throws IOException {

            // A null or empty filter disables filtering, so every visited file is kept even though
            // a matcher is still built.
            final boolean ignoreFilter = (filterString == null || filterString.isEmpty());

            // glob patterns use forward slashes as path separators
            String modifiedFilterString;
            // Backslashes are turned into forward slashes only for glob mode; in regex mode a
            // backslash is an escape character and must stay as typed.
            if (filterType.filterType.equals(ScanningFileIteratorFilterMethod.GLOB.filterType) && filterString != null) {
                modifiedFilterString = filterString.replace('\\', '/');
            } else {
                modifiedFilterString = filterString;
            }

            final FileSystem fileSystem = FileSystems.getDefault();
            final PathMatcher pathMatcher = fileSystem.getPathMatcher(filterType.getFilterType() + ":" + modifiedFilterString);
            final List<Path> fileList = new LinkedList<>();
            Files.walkFileTree(Paths.get(startDirectory), new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    FileVisitResult result = super.visitFile(file, attrs);
                    // The matcher is applied to the full path as the walk reports it, which starts
                    // with the given directory, not to the bare file name alone.
                    if (pathMatcher.matches(file) || ignoreFilter) {
                        fileList.add(file);
                    }
                    return result;
                }

            });

            this.iterator = fileList.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public File next() {
            // Throws NoSuchElementException once the stored list is exhausted, as the Iterator
            // contract requires.
            if (hasNext()) {
                return iterator.next().toFile();
            }
            throw new NoSuchElementException("IO Error while iterating over FileSystem.");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Reads one path per example of the reference set, in the set's order; it is an inner class
     * because it is created from doWork for the attribute resolved there.
     */
    private final class TableBasedFileIterator implements Iterator<File> {

        private final Attribute pathAttribute;
        private final Iterator<Example> setIterator;

        private TableBasedFileIterator(Attribute pathAttribute, Iterator<Example> setIterator) {
            this.pathAttribute = pathAttribute;
            this.setIterator = setIterator;
        }

        @Override
        public File next() {
            Example next = setIterator.next();
            // A missing value is stored as NaN; it yields null instead of a File, and both loops
            // skip null entries without running the subprocess.
            if (Double.isNaN(next.getValue(pathAttribute))) {
                return null;
            } else {
                String path = next.getNominalValue(pathAttribute);
                return new File(path);
            }
        }

        @Override
        public boolean hasNext() {
            return setIterator.hasNext();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Optional input; when it holds an example set, its path attribute replaces the directory scan
     * entirely.
     */
    private final InputPort fileSetInputPort = getInputPorts().createPort("reference set");
    /**
     * Inner source of the subprocess; it only receives a file object when it is connected.
     */
    private final OutputPort fileObjectInnerSource = getSubprocess(0).getInnerSources().createPort("file object");

    public LoopFilesOperator(OperatorDescription description) {
        super(description, "File Processing");
        // Checks at design time that the attribute named by the path attribute parameter exists in
        // the incoming example set.
        fileSetInputPort.addPrecondition(new AttributeSetPrecondition(fileSetInputPort,
                AttributeSetPrecondition.getAttributesByParameter(this, new String[] { PARAMETER_PATH_ATTRIBUTE })));
        // Declares FileObject metadata on the inner source so operators inside the subprocess can
        // be validated before execution.
        getTransformer().addRuleAtBeginning(new GenerateNewMDRule(fileObjectInnerSource, FileObject.class));
    }

    @Override
    public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        ExampleSet set = fileSetInputPort.getDataOrNull(ExampleSet.class);
        Iterator<File> fileIterator = null;
        // A delivered reference set takes precedence; the directory and filter parameters are then
        // not read at all.
        if (set != null) {// work on input port if exists
            String pathAttributeName = getParameterAsString(PARAMETER_PATH_ATTRIBUTE);
            Attribute pathAttribute = set.getAttributes().get(pathAttributeName);
            if (pathAttribute == null) {
                // Fails fast when the named attribute is absent, before any iteration runs.
                throw new UserError(this, 160, new Object[] { pathAttributeName });
            }
            Iterator<Example> setIterator = set.iterator();
            fileIterator = new TableBasedFileIterator(pathAttribute, setIterator);
        } else {// if table is not present create own
            try {
                ScanningFileIteratorFilterMethod filterType = ScanningFileIteratorFilterMethod.getValueOf(getParameterAsString(PARAMETER_FILTER_TYPE));
                if (filterType == ScanningFileIteratorFilterMethod.GLOB) {
                    // Glob and regex filters are stored in separate parameters, so the filter
                    // string is read from the one matching the chosen mode.
                    fileIterator = new ScanningFileIterator(getParameterAsString(PARAMETER_DIRECTORY), getParameterAsString(PARAMETER_FILTER_GLOBB),
                            filterType);
                } else {
                    fileIterator = new ScanningFileIterator(getParameterAsString(PARAMETER_DIRECTORY), getParameterAsString(PARAMETER_FILTER_REGEXP),
                            filterType);
                }

            } catch (IOException e) {
                // Any failure while walking the tree, not only a missing directory, is reported as
                // this directory error.
                throw new UserError(this, e, "io.directory_not_found", getParameterAsString(PARAMETER_DIRECTORY));
            }
        }

        // With no files at all, the input data is passed straight through and the collected
        // outputs are reset, so downstream ports still receive data.
        if (fileIterator.hasNext()) {
            if (checkParallelizability()) {
                doLoopAsynchronously(inputData, fileIterator);
            } else {
                doLoopSynchronously(inputData, fileIterator);
            }
        } else {
            inputExtender.deliver(getDataCopy(inputData));
            loopExtender.deliver(getDataCopy(inputData));
            outputExtender.reset();
        }

    }

    /**
     * Runs iterations one after another on this operator instance, which lets the loop extender
     * carry each iteration's result into the next one.
     */
    private void doLoopSynchronously(List<IOObject> inputData, Iterator<File> iterator) throws UndefinedParameterError, ProcessStoppedException,
            OperatorException, UserError {
        if (loopExtender.isConnected()) {
            // Seeds the loop ports once, before the first iteration; later iterations get whatever
            // the subprocess produced at the end of the previous one.
            loopExtender.deliver(getDataCopy(inputData));
        }
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file == null) {
                continue;
            }
            try {
                if (fileObjectInnerSource.isConnected()) {
                    IOObject ioObject = convertToIOObject(file);
                    fileObjectInnerSource.deliver(ioObject);
                }
                // Each iteration gets a fresh copy of the input data so changes made inside the
                // subprocess do not leak into later iterations.
                inputExtender.deliver(getDataCopy(inputData));
                // Macros must be set before execute so operators inside the subprocess see the
                // current file's values.
                setMacros(file);
                inApplyLoop();
                getSubprocess(0).execute();

                if (loopExtender.isConnected()) {
                    // Feeds the loop results back to the loop ports for the next iteration; for
                    // example, a counter produced in iteration 1 becomes the input of iteration 2.
                    loopExtender.deliver(loopExtender.getDataOrNull(IOObject.class));
                }

                outputExtender.collect();
            } catch (SkipIterationException e) {
                e.finishSkippedOperators(this);
            } catch (BreakIterationException e) {
                // A break finishes the interrupted operators and stops the loop, so outputs
                // collected so far are kept.
                e.finishBrokenOperators(this);
                break;
            }
        }
    }

    /**
     * Builds one task per file, each working on its own clone of this operator, so clones never
     * share ports or macros; the loop ports are not fed back between tasks in this mode.
     */
    private void doLoopAsynchronously(List<IOObject> inputData, Iterator<File> iterator) throws OperatorException {
        final List<IOObject> subprocessInput = inputData;
        int currentIteration = 0;
        List<Callable<List<IOObject>>> tasks = new LinkedList<>();

        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file == null) {
                continue;
            }
            final LoopFilesOperator copy = (LoopFilesOperator) cloneOperator(getName(), true);
            final File finalFile = file;

            Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                    ++currentIteration, !iterator.hasNext(), new Callable<List<IOObject>>() {

                        @Override
                        public List<IOObject> call() throws Exception {
                            try {
                                copy.inputExtender.deliver(getDataCopy(subprocessInput));
                                if (copy.fileObjectInnerSource.isConnected()) {
                                    IOObject ioObject = convertToIOObject(finalFile);
                                    copy.fileObjectInnerSource.deliver(ioObject);
                                }
                                copy.setMacros(finalFile);

                                copy.inApplyLoop();
                                copy.getSubprocess(0).execute();

                                // The task's result is what the clone's output ports collected for
                                // this single file.
                                return copy.outputExtender.getDataOrNull(IOObject.class);
                            } catch (SkipIterationException e) {
                                e.finishSkippedOperators(copy);
                                // A skipped iteration returns an empty list, so no port receives
                                // data for it before collect is called.
                                return new LinkedList<>();
                            }
                        }
                    });
            tasks.add(task);
        }

        // Waits for all tasks and gets their results back as lists of outputs, one per task.
        List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
        List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();

        for (List<IOObject> loopResults : results) {
            // prepare output ports
            int i = 0;
            for (IOObject result : loopResults) {
                // Outputs are matched to the managed port pairs by position: the first result goes
                // to the first pair, the second to the second, and so on.
                managedPairs.get(i++).getInputPort().receive(result);
            }

            outputExtender.collect();
        }
    }

    /**
     * Only non-empty macro names are set; an enabled option with a blank name sets nothing for
     * that value.
     */
    private void setMacros(File file) throws UndefinedParameterError {
        if (getParameterAsBoolean(PARAMETER_ENABLE_MACROS)) {
            String nameMacro = getParameterAsString(PARAMETER_FILE_NAME_MACRO);
            String typeMacro = getParameterAsString(PARAMETER_FILE_TYPE_MACRO);
            String folderMacro = getParameterAsString(PARAMETER_FOLDER_NAME_MACRO);

            if (nameMacro != null && !nameMacro.isEmpty()) {
                getProcess().getMacroHandler().addMacro(nameMacro, file.getName());
            }
            if (folderMacro != null && !folderMacro.isEmpty()) {
                // The folder macro holds the parent path string of the file, so combining it with
                // the name macro gives the full path.
                getProcess().getMacroHandler().addMacro(folderMacro, file.getParent());
            }
            if (typeMacro != null && !typeMacro.isEmpty()) {
                String typeValue = file.getName();
                // The extension is the text after the last dot: for "report.tar.gz" the type macro
                // becomes "gz"; for "README" with no dot it is set to the empty string.
                int lastIndex = typeValue.lastIndexOf(".");
                if (lastIndex >= 0) {
                    getProcess().getMacroHandler().addMacro(typeMacro, typeValue.substring(lastIndex + 1, typeValue.length()));
                } else {
                    getProcess().getMacroHandler().addMacro(typeMacro, "");
                }
            }
        }
    }

    /**
     * Wraps the file and annotates it with its bare name and absolute path, so the provenance
     * travels with the object through the subprocess.
     */
    private IOObject convertToIOObject(File file) {
        SimpleFileObject fileObject = new SimpleFileObject(file);
        Annotations annotations = fileObject.getAnnotations();
        annotations.setAnnotation("Filename", file.getName());
        annotations.setAnnotation("Source", file.getAbsolutePath());
        return fileObject;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();

        types.add(new ParameterTypeDirectory(PARAMETER_DIRECTORY, "Select the directory from where to start scanning for files.", false));
        types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE,
                "Specifies how to filter file names. You can either use standard, command shell like globb filtering or a regular expression.",
                ScanningFileIteratorFilterMethod.getValuesAsString(), 0, false));
        ParameterType type = new ParameterTypeString(PARAMETER_FILTER_GLOBB,
                "Specifies a globb expression which is used as filter for the file and directory names. It is more simple than regular expressions. A detailed explanation can be found in the help,"
                        + " but it is as used from operating systems. Ignored if empty.",
                true, false);
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false, ScanningFileIteratorFilterMethod.GLOB.getFilterType()));
        types.add(type);
        type = new ParameterTypeRegexp(PARAMETER_FILTER_REGEXP,
                "Specifies a regular expression which is used as filter for the file and directory names, e.g. 'a.*b' for all files starting with 'a' and ending with 'b'. Ignored if empty.",
                true, false);
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_FILTER_TYPE, false, ScanningFileIteratorFilterMethod.REGEX.getFilterType()));
        types.add(type);
        // Makes the directory and filter parameters, added so far, depend on the connection state
        // of the port returned by getPort, which is the reference set port.
        for (ParameterType parameterType : types) {
            parameterType.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
        }
        type = new ParameterTypeAttribute(
                PARAMETER_PATH_ATTRIBUTE,
                "Select the attribute of the given example set that contains the file paths.",
                fileSetInputPort, Ontology.NOMINAL);
        type.setOptional(true);
        // The path attribute parameter depends on the same port with the opposite flags from the
        // scan parameters, so the two parameter groups switch with the port's connection.
        type.registerDependencyCondition(new PortConnectedCondition(this, this, true, true));
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_MACROS, "If checked, the operator will set macros with file depending values as "
                + "name, path or type. This allows to get some control in the subprocess.", false));
        type = new ParameterTypeString(PARAMETER_FILE_NAME_MACRO, "If filled, a macro with this name will be set to the name of the current entry. "
                + "To get access on the full path including the containing directory, combine this with the folder macro. Can be left blank.", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);
        type = new ParameterTypeString(PARAMETER_FILE_TYPE_MACRO, "Will be set to the file's extension. Can be left blank.", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);
        type = new ParameterTypeString(PARAMETER_FOLDER_NAME_MACRO, "If filled, a macro with this name will be set to the containing folder "
                + "of the current file. To get access on the full path you can combine this with the name macro. Can be left blank.", true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
        types.add(type);

        // Marks only the parameters defined here as non-expert; inherited ones are added
        // afterwards and keep their own setting.
        for (ParameterType currentType : types) {
            currentType.setExpert(false);
        }
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        // move the first inherited parameter to the top
        type = superTypes.get(0);
        // Moves the first inherited parameter ahead of all parameters defined here, leaving the
        // rest of the inherited ones at the end.
        if (types.remove(type)) {
            types.add(0, type);
        }

        return types;
    }

    @Override
    public Port getPort() {
        return fileSetInputPort;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
