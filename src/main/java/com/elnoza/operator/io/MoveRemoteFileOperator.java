package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.connection.ConnectionInformationSelectorAdvanced;
import com.elnoza.tools.files.remote.connection.ConnectionSelectionProviderAdvanced;
import com.elnoza.tools.files.remote.connection.RemoteFileConnectionHandler;
import com.elnoza.tools.files.remote.tasks.MoveRemoteFileCheck;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.DummyPortPairExtender;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeLong;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * This class is an Operator, that simply moves an existing file on a remote filesystem to a other
 * targeted location on a remote filesystem. The new location might be in the same filesystem or a
 * whole other (remote) filesystem. Therefore it allows the configuration of up to two Connections.
 */
public class MoveRemoteFileOperator extends LicensedOperator implements ConnectionSelectionProviderAdvanced {


	/**
	 * Defines the {@link FileObject} Output
	 */
	public final OutputPort fileOutput = getOutputPorts().createPort("file");

	/**
	 * Defines one to one pass through ports from input to output
	 */
	public final PortPairExtender throughPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	/**
	 * Parameter for defining the targeted remote filesystem, which contains the targeted file
	 */
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * Connection Prefix for the "connection" Parameter to differentiate between the origin or the
	 * targeted RemoteFileConnection in {@link RemoteFileConnectionHandler}
	 *
	 */
	public static final String SOURCE_CONNECTION_PREFIX = "from_";

	/**
	 * Connection Prefix for the "connection" Parameter to differentiate between the origin or the
	 * targeted RemoteFileConnection in {@link RemoteFileConnectionHandler}
	 *
	 */
	public static final String TARGET_CONNECTION_PREFIX = "to_";

	/**
	 * Parameter for defining the path of the targeted file object
	 */
	public static final String PARAMETER_FILE_PATH = "file_path";


	/**
	 * Parameter for defining if the file will is stored in the same remote Filesystem
	 */
	public static final String PARAMETER_STAY_IN_SAME_FILESYSTEM = "move_within_same_filesystem";


	/**
	 * Parameter for defining the connection of the targeted remote filesystem
	 */
	public static final String PARAMETER_DESTINATION_CONNECTION = "connection_of_targeted_remote_filesytem";



	/**
	 * Parameter for defining a new path for the targeted folder in the new remote filesystem
	 */
	public static final String PARAMETER_TARGETED_LOCATION = "destination_path";


	/**
	 * Parameter to define whether to overwrite the existing file and folder with the same name in
	 * the targeted new location or not
	 */
	public static final String PARAMETER_OVERWRITE_EXISTING_ENTRY = "overwrite_existing_entry";


	/**
	 * Parameter defining how often RemoteFileSystem operations may repeatedly fail before they will
	 * be declared as failed operation
	 */
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";

	/**
	 * Parameter Defining the delay between retries for remote filesystem operations.
	 */
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";


	// Map, which stores the connection information


	private Map<String, ConnectionInformationSelectorAdvanced> connectionInformationSelectors = new HashMap<>();

	/**
	 * Creates a Instance of the {@link MoveRemoteFileOperator}
	 */
	public MoveRemoteFileOperator(OperatorDescription description) {
		super(description);
		// Creates the first through port pair so the extender has ports before its pass-through
		// rule is registered on the next line.
		throughPorts.start();
		this.getTransformer().addRule(throughPorts.makePassThroughRule());
		// This operator is passed as the ConnectionSelectionProviderAdvanced, so the rule works on
		// the selectors stored in connectionInformationSelectors under their prefix keys.
		this.getTransformer().addRule(RemoteFileConnectionHandler.createProcessSetupRuleAdvance(this));
	}

	/**
	 * This method contains all the steps, which will be performed to move the file in the remote
	 * filesystem
	 */
	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Check existence of ConnectionObject
		RemoteFileConnectionConfigurable config = null;

		// Init common operator variables
		boolean overWrite = getParameterAsBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY);
		boolean stayInFileSystem = getConnectionSelector(TARGET_CONNECTION_PREFIX).getInput().isConnected() ? false
				: getParameterAsBoolean(PARAMETER_STAY_IN_SAME_FILESYSTEM);
		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
		com.rapidminer.Process process = getProcess();

		// Get Configuration from ParameterType Configurable
		try {
			// The source connection is read with the "from_" prefix, keeping its parameters apart
			// from the target's "to_" parameters. A null adapter and a ConfigurationException give
			// the same user error.
			config = (RemoteFileConnectionConfigurable) RemoteFileConnectionHandler.getAdapterAdvanced(this, PARAMETER_CONNECTION,
					"RemoteFileConnection", process == null ? null : process.getRepositoryAccessor(),
					SOURCE_CONNECTION_PREFIX);
			if (config == null) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
		} catch (ConfigurationException e) {
			throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
		}

		String selectedFilePath = getParameter(PARAMETER_FILE_PATH);
		// A missing or empty path is rejected before any remote filesystem is touched.
		if (selectedFilePath == null || selectedFilePath.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_FILE_PATH);
		}


		// Prepare old adress
		String rootFilePath = null;
		try {
			rootFilePath = config.getVfsUri();
		} catch (UserError ue) {
			// The UserError from the configurable is tied to this operator before rethrowing, so
			// the process reports this operator as the source of the error.
			ue.setOperator(this);
			throw ue;
		}
		selectedFilePath = rootFilePath + selectedFilePath;

		// Prepare targeted file Path
		String tempNewFilePath = getParameter(PARAMETER_TARGETED_LOCATION);
		// With no destination set, the target becomes the root URI of the target filesystem alone.
		if (tempNewFilePath == null) {
			tempNewFilePath = "";
		}

		// Get FileSystemManager
		FileSystemManager manager = null;
		try {
			// One manager from AdvancedVFS resolves both the source and the target URIs.
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException e) {
			throw new UserError(this, e, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}

		// Get fileSystemOptions
		FileSystemOptions options;
		try {
			options = config.getVfsOptions();
		} catch (UserError ue) {
			ue.setOperator(this);
			throw ue;
		}
		FileSystemOptions targetedOptions = null;

		if (stayInFileSystem) { // if the movement is supposed to happen within the same FileSystem
			// than just merge the root path with the targeted Folder and also be sure that both
			// path's options are the same
			tempNewFilePath = rootFilePath + tempNewFilePath;
			// Sharing the source options keeps the credentials and settings the same at both ends
			// of a move within one filesystem.
			targetedOptions = options;
		} else { // if the targeted location is in another FileSystem
			RemoteFileConnectionConfigurable targetedConfig = null;
			try {
				// The target connection is read from the destination parameter with the "to_"
				// prefix. It uses the same error handling as the source connection.
				targetedConfig = (RemoteFileConnectionConfigurable) RemoteFileConnectionHandler.getAdapterAdvanced(this, PARAMETER_DESTINATION_CONNECTION,
						"RemoteFileConnection", process == null ? null : process.getRepositoryAccessor(),
						TARGET_CONNECTION_PREFIX);
				if (targetedConfig == null) {
					throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
				}
			} catch (ConfigurationException e) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}

			try {
				targetedOptions = targetedConfig.getVfsOptions();
				// The destination path is appended to the target connection's root URI, not the
				// source root.
				tempNewFilePath = targetedConfig.getVfsUri() + tempNewFilePath;
			} catch (UserError ue) {
				ue.setOperator(this);
				throw ue;
			}
		}

		// Define the MoveFileTaskCheck-Operation to move the file
		MoveRemoteFileCheck moveFile = new MoveRemoteFileCheck(manager, selectedFilePath, tempNewFilePath, options, targetedOptions, overWrite);

		// Initialize and execute the defined remote filesystem operation
		try {
			// The move is tried up to the configured number of retries, waiting delay milliseconds
			// between tries. A final failure arrives as RemoteFileSystemTaskFailedException.
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(this, moveFile, delay, numberOfRetries, null);
		} catch (RemoteFileSystemTaskFailedException e1) {
			// Only the UserError carried by the exception is thrown, so the user sees the task's
			// own message.
			throw e1.getUserError();
		}


		// Read only after the check has succeeded, because a failed check has already left doWork
		// by throwing.
		FileObject file = moveFile.getResultingFile();
		// The file's base name becomes the object's filename. The retry settings go with the
		// object too, for later use.
		RemoteFileObject remoteFileObject = new RemoteFileObject(file, file.getName().getBaseName(), numberOfRetries, delay);
		addAnnotation(remoteFileObject, numberOfRetries);
		fileOutput.deliver(remoteFileObject);

		// throughPorts through operation
		throughPorts.passDataThrough();
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeConfigurable configurableOrigin = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"Select the targeted remote Filesystem which contains your file.", "RemoteFileConnection");

		// Adding parameters from the original connection type Remote File System
		types.addAll(RemoteFileConnectionHandler.getConnectionParametersAdvanced(this, "RemoteFileConnection",
				configurableOrigin, SOURCE_CONNECTION_PREFIX));

		// Adding ParameterType for the file Path
		ParameterType type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", false, false);
		types.add(type);

		// Adding ParameterTypeBoolean for the stay in filesystem option
		type = new ParameterTypeBoolean(PARAMETER_STAY_IN_SAME_FILESYSTEM,
				"If this Operator is supposed to move the selected file to a new filesystem, additional Information will be required.", true, false);
		// The parameter's visibility follows the connection state of the target connection input.
		// doWork ignores this parameter when that input is connected.
		type.registerDependencyCondition(
				new PortConnectedCondition(this, () -> getConnectionSelector(TARGET_CONNECTION_PREFIX).getInput(), true, false));
		types.add(type);



		//// Adding ParameterType Configurable for the targeted filesytem
		ParameterTypeConfigurable configurableTarget = new ParameterTypeConfigurable(PARAMETER_DESTINATION_CONNECTION,
				"Please select a connection for the targeted Remote Filesystem, where the selected Remote File will be moved to.",
				"RemoteFileConnection");

		// Adding parameters from RemoteFileConnectionHandler and set dependency condition on it, so
		// that it can only be set when "PARAMETER_STAY_IN_FILESYSTEM" is set to false
		List<ParameterType> connectionParametersTarget = RemoteFileConnectionHandler.getConnectionParametersAdvanced(this,
				"RemoteFileConnection", configurableTarget, TARGET_CONNECTION_PREFIX);
		for (ParameterType parameterType : connectionParametersTarget) {
			parameterType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_STAY_IN_SAME_FILESYSTEM, true, false));
			types.add(parameterType);
		}

		// Adding ParameterType for the new folder
		type = new ParameterTypeString(PARAMETER_TARGETED_LOCATION,
				"Please provide a new directory into which the targeted file or folder will be copied to.", true, false);
		types.add(type);

		// Adding ParameterType for overwriting files and folders
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY,
				"If in the targeted new location a file or folder with the same name already exists, this Operator will overwrite them if this option is enabled. Otherwise an error will be returned.",
				true, false);
		types.add(type);


		// Adding retry parameter types
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Defines how many times RemoteFileSystem operations may repeatedly fail before they will be declared as failed operation.", 0,
				Integer.MAX_VALUE, 5, false);
		type.setOptional(false);
		types.add(type);
		// Milliseconds. The default 0 retries immediately, and the value matters only when retries
		// are above 0.
		type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0L);
		type.setOptional(false);
		types.add(type);

		return types;
	}


	/**
	 * Stores the filename and source of the object as annotations. maxTry is not written.
	 */
	private void addAnnotation(RemoteFileObject remoteFileObject, int maxTry) throws OperatorException {
		Annotations annotations = remoteFileObject.getAnnotations();
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
	}

	@Override
	public ConnectionInformationSelectorAdvanced getConnectionSelector(String key) {
		// Returns null for a key that was never set. doWork calls getInput() on the "to_" selector
		// directly, so a selector must be registered under that key.
		return connectionInformationSelectors.get(key);
	}

	@Override
	public void setConnectionSelector(String key, ConnectionInformationSelectorAdvanced selector) {
		this.connectionInformationSelectors.put(key, selector);
	}

	@Override
	public String[] getAvailableKeys() {
		// Keys come out in HashMap order, which is unspecified.
		return connectionInformationSelectors.keySet().toArray(new String[connectionInformationSelectors.size()]);
	}



}
