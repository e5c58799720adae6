/*
 * Builds a TreeGraphObject that mirrors part of a RapidMiner repository and delivers it on one
 * output port. doWork resolves the configured location. A folder is walked recursively by
 * safeRepositoryInTree, which hands each folder's data entries to addEntriesToTree, while a single
 * data entry goes straight to addEntriesToTree. Each entry must pass both filterNamePattern and
 * filterDataType, which read the operator's parameters again on every call. Every node other than
 * the tree root gets its id from the hash code of its absolute repository path.
 */
package com.elnoza.operator.graph;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.TreeGraphObject;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeRegexp;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.repository.BlobEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.OperatorService;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This operator produces a tree from a repository structure. Entries in the repository can be
 * filtered by location and / or by name using regular expressions. Additionally, the types of
 * entries that should be part of the tree can be chosen.
 */
public class ExtractTreeFromRepositoryOperator extends LicensedOperator {


	/** Parameters and their keys. */
	public static final String PARAMETER_DIRECTORY = "repository_folder";
	public static final String PARAMETER_PROCESS_FILES = "include_binary_files";
	public static final String PARAMETER_PROCESS_IO_OBJECTS = "include_objects";
	public static final String PARAMETER_PROCESS_PROCESSES = "include_processes";
	public static final String PARAMETER_PROCESS_EMPTY_FOLDERS = "include_empty_folders";
	public static final String PARAMETER_ENABLE_OBJECT_TYPE_FILTER = "enable_object_type_filter";
	public static final String PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST = "filter_list";
	public static final String PARAMETER_OBJECT_TYPE = "object_type";
	public static final String PARAMETER_OBJECT_TYPE_INCLUDED = "include";
	public static final String PARAMETER_FILTER_ENTRY_NAME = "filter_for_entry_name";
	public static final String PARAMETER_FILTER_ENTRY_PATH = "filter_for_entry_path";

	private OutputPort treeOutputPort = getOutputPorts().createPort("tree_output");

	public ExtractTreeFromRepositoryOperator(OperatorDescription description) {
		super(description);

		// Registers the tree type on the output port so that process metadata shows a
		// TreeGraphObject before the operator runs.
		getTransformer().addGenerationRule(treeOutputPort, TreeGraphObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		// Without a license the operator fails before reading any parameter or touching the
		// repository.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		try {

			// The parameter may name a folder or a single entry; locateEntry gives null when
			// nothing exists there, which the else branch reports as an error.
			RepositoryLocation startLocation = getParameterAsRepositoryLocation(PARAMETER_DIRECTORY);
			Entry startEntry = startLocation.locateEntry();

			TreeGraphObject tree;

			if (startEntry instanceof Folder) {
				Folder folder = (Folder) startEntry;
				// The root is labelled with the start folder's name, and sub-folders and entries
				// are attached below it.
				tree = new TreeGraphObject(folder.getName(), null);
				boolean includeEmptyFolders = getParameterAsBoolean(PARAMETER_PROCESS_EMPTY_FOLDERS);
				// A false result means nothing was attached below the root. With empty folders
				// excluded, a folder holding only an empty sub-folder gives false. With them
				// included, any sub-folder at all makes the result true.
				if (!safeRepositoryInTree(tree, tree.getRoot(), folder, includeEmptyFolders)) {
					throw new UserError(this, "toolkit.empty_repository", getParameterAsString(PARAMETER_DIRECTORY));
				}
			} else {
				if (startEntry == null) {
					throw new UserError(this, 319, startLocation);
				}
				// A non-folder start entry becomes the only child of a fixed-name root and still
				// goes through the name and type filters, so a filtered-out entry yields a
				// childless root rather than an error.
				tree = new TreeGraphObject("Extract Tree from Repository", null);
				this.addEntriesToTree(Collections.singleton((DataEntry) startEntry).iterator(), tree, tree.getRoot());
			}
			treeOutputPort.deliver(tree);

		} catch (RepositoryException e) {
			// Checked repository and parameter errors are rethrown as OperatorException with the
			// original exception kept as the cause.
			throw new OperatorException("Error while accessing repository.", e);
		} catch (UndefinedParameterError e) {
			throw new OperatorException("Undefined Parameter", e);
		}

	}

	/**
	 * Recursively adds the partial structure below the given folder to a tree. Returns whether
	 * anything was added.
	 */
	private boolean safeRepositoryInTree(TreeGraphObject tree, TreeGraphObject.Node parent, Folder folder,
			boolean includeEmptyFolder) throws RepositoryException, UndefinedParameterError {

		// hasEntries is the return value; it becomes true once any sub-folder node or data node
		// has been attached below parent.
		boolean hasEntries = false;
		boolean hasEntriesSub = false;

		// iterate over all subfolders
		Iterator<Folder> subFolders = folder.getSubfolders().iterator();

		while (subFolders.hasNext()) {
			Folder nextFolder = subFolders.next();
			// The folder node is created before the recursion so that its descendants can be
			// linked to it, but it joins the tree only after the recursion reports whether it
			// should.
			TreeGraphObject.Node nextFolderNode = new TreeGraphObject.Node(
					nextFolder.getLocation().getAbsoluteLocation().hashCode(), nextFolder.getName(), null);
			// recursively add subfolder
			hasEntriesSub = safeRepositoryInTree(tree, nextFolderNode, nextFolder, includeEmptyFolder);

			// When empty folders are excluded, a sub-folder whose recursion returned false has had
			// nothing attached below it, so dropping its node leaves no dangling relations. When
			// they are included, every sub-folder is kept and counts as content for its parent.
			if (includeEmptyFolder || hasEntriesSub) {
				tree.addNode(nextFolderNode);
				tree.addRelation(parent, nextFolderNode);
				hasEntries = true;
			}
		}

		// add all data in given directory
		Iterator<DataEntry> dataIterator = folder.getDataEntries().iterator();

		// This folder's data entries go directly under parent, after the nodes of its sub-folders.
		if (dataIterator != null && dataIterator.hasNext()) {
			if (addEntriesToTree(dataIterator, tree, parent)) {
				hasEntries = true;
			}
		}
		return hasEntries;

	}

	/**
	 * Takes an iterator over DataEntries, such as Data Files, IOObjects and adds every entry that
	 * passes the filter to the tree below the given parent. Returns whether any entry was added.
	 */
	private boolean addEntriesToTree(Iterator<DataEntry> dataIterator, TreeGraphObject tree,
			TreeGraphObject.Node parent) throws UndefinedParameterError {
		boolean hasEntries = false;
		// A null iterator or tree gives false without adding anything.
		if (dataIterator != null && tree != null) {
			while (dataIterator.hasNext()) {

				DataEntry nextData = dataIterator.next();
				// The name and path filter runs first; an entry is added only if its type is
				// accepted as well.
				if (filterNamePattern(nextData) && filterDataType(nextData)) {
					// The id is the String hash code of the entry's absolute location, so it
					// depends only on the path and not on the order of traversal.
					TreeGraphObject.Node dataNode = new TreeGraphObject.Node(
							nextData.getLocation().getAbsoluteLocation().hashCode(), nextData.getName(), null);
					tree.addNode(dataNode);
					tree.addRelation(parent, dataNode);
					hasEntries = true;
				}

			}
		}
		return hasEntries;
	}

	/**
	 * Only work on selected file types
	 */
	private boolean filterDataType(Entry entry) throws UndefinedParameterError {

		// Object entries need include_objects. With the type filter on, an entry is kept only if
		// its stored class is one of the listed classes or a subclass of one.
		if (entry instanceof IOObjectEntry) {
			if (getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {
				if (!getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER)) {
					return true;
				}
				IOObjectEntry objectEntry = (IOObjectEntry) entry;
				Class<? extends IOObject> objectClass = objectEntry.getObjectClass();

				// The enumeration parameter is stored as one string and is split here into type
				// names. Names that OperatorService cannot resolve to a class are skipped, and an
				// empty list rejects every object entry.
				String[] parameterList = ParameterTypeEnumeration
						.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
				for (String value : parameterList) {
					Class<? extends IOObject> selectedClass = OperatorService.getIOObjectClass(value);
					if (selectedClass != null && selectedClass.isAssignableFrom(objectClass)) {
						return true;
					}
				}

			}
			return false;
		} else if (entry instanceof BlobEntry) {
			// Binary files and processes are each governed by one boolean; any other kind of entry
			// falls through to false.
			return getParameterAsBoolean(PARAMETER_PROCESS_FILES);

		} else if (entry instanceof ProcessEntry) {
			return getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES);
		}

		return false;
	}

	/**
	 * Returns true when the name matches the name regex and the absolute path matches the path
	 * regex; a regex that is not set counts as a match. String.matches needs the whole string to
	 * match, so the name "sales" passes "sal.*" but not "sal".
	 */
	private boolean filterNamePattern(Entry entry) throws UndefinedParameterError {
		String nameRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_NAME);
		String pathRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_PATH);

		// Both filters are optional parameters, and an unset one arrives here as null.
		if (nameRegex == null && pathRegex == null) {
			return true;
		}
		if (nameRegex == null) {
			return entry.getLocation().getAbsoluteLocation().matches(pathRegex);
		}
		if (pathRegex == null) {
			return entry.getName().matches(nameRegex);
		}
		return entry.getName().matches(nameRegex) && entry.getLocation().getAbsoluteLocation().matches(pathRegex);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_DIRECTORY,
				"Folder in the repository to iterate over", false, true, true, false);
		type.setExpert(false);
		types.add(type);

		types.add(new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_NAME,
				"The name of each entry is matched against this regular expression. It will be processed only if the regular expression given here matches the name. Leave empty for no filtering.",
				true));
		types.add(new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_PATH,
				"The full path including folder and name of each entry is matched against this regular expression. The entry will only be processed only the regular expression given here matches. Leave empty for no filtering.",
				true));

		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_IO_OBJECTS,
				"If checked the inner process will be executed for every object saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_FILES,
				"If checked the inner process will be executed for every binary file saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_PROCESSES,
				"If checked the inner process will be executed for every process saved in the folders.", true));
		// The names of all registered IO object types supply the category choices for each
		// filter_list entry.
		String[] ioObjects = OperatorService.getIOObjectsNames().toArray(new String[0]);

		LinkedList<String[]> ioObjectsDefaultList = new LinkedList<String[]>();

		for (String objectClass : ioObjects) {
			ioObjectsDefaultList.add(new String[] { objectClass, "false" });
		}

		// create object type lists
		type = new ParameterTypeBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER,
				"If checked, you can select which classes of IO Objects you want to process.", false);
		// The type-filter switch is shown only while include_objects is true, and the list below
		// only while the switch is true, matching filterDataType, which consults the list only
		// when both are set.
		type.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_PROCESS_IO_OBJECTS, false, true));
		types.add(type);

		type = new ParameterTypeEnumeration(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST,
				"Here you can select whether to process single io object classes.",
				new ParameterTypeStringCategory(PARAMETER_OBJECT_TYPE,
						"The type of the object to which this filtering applies.", ioObjects));

		type.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_ENABLE_OBJECT_TYPE_FILTER, false, true));

		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_PROCESS_EMPTY_FOLDERS,
				"If checked, empty folders will be added to the Tree as a node.", false);
		types.add(type);

		// Marks every parameter as non-expert, including those inherited from the superclass, so
		// all of them appear in the basic view.
		for (ParameterType currentType : types) {
			currentType.setExpert(false);
		}
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}
}
