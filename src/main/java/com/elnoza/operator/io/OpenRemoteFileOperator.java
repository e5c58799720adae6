package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.ExistsRemoteFolderAndFileCheck;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.connection.util.ConnectionInformationSelector;
import com.rapidminer.connection.util.ConnectionSelectionProvider;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeLong;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * This class is an Operator, that simply opens a file on a remote filesystem. Therefore it allows
 * the configuration of different Connections.
 *
 */
public class OpenRemoteFileOperator extends LicensedOperator implements ConnectionSelectionProvider {


	/**
	 * Defines the {@link FileObject} Output
	 */
	public final OutputPort outputFile = getOutputPorts().createPort("file");

	/**
	 * Parameter for defining the Connectionobject
	 */
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * Parameter for defining the path of the targeted file object
	 */
	public static final String PARAMETER_FILE_PATH = "file_path";

	/**
	 * Parameter defining how often RemoteFileSystem operations may repeatedly fail before they will
	 * be declared as failed operation
	 */
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";

	/**
	 * Parameter Defining the delay between retries for remote filesystem operations.
	 */
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";


	// attributes which stores the connection selector
	private ConnectionInformationSelector connectionInformationSelector;

	/**
	 * Creates an Instance of {@link OpenRemoteFileOperator}
	 */
	public OpenRemoteFileOperator(OperatorDescription description) {
		super(description);
		// Declares a RemoteFileObject on the output so downstream metadata is known before
		// execution.
		this.getTransformer().addGenerationRule(outputFile, RemoteFileObject.class);

		// Adds an rule for selecting Connection Information
		this.getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * This method contains all the steps, which will be performed to open the file in the remote
	 * filesystem
	 */
	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
		com.rapidminer.Process process = getProcess();

		RemoteFileConnectionConfigurable config;
		// Extract Connectionobject
		try {
			// Only one connection is used. A null adapter and a ConfigurationException give the
			// same user error.
			config = (RemoteFileConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION,
					"RemoteFileConnection", process == null ? null : process.getRepositoryAccessor());


			if (config == null) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
		} catch (ConfigurationException e) {
			throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
		}

		// Extract string File_path and check validity
		String filePath = getParameter(PARAMETER_FILE_PATH);
		// Rejects a missing or empty path before any remote access.
		if (filePath == null || filePath.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_FILE_PATH);
		}

		// build remote filePath
		try {
			filePath = config.getVfsUri() + filePath;
		} catch (UserError ue) {
			// The error is tied to this operator so the process reports it against this operator.
			ue.setOperator(this);
			throw ue;
		}

		// extract remote file system options
		FileSystemOptions options;
		try {
			options = config.getVfsOptions();
		} catch (UserError ue) {
			ue.setOperator(this);
			throw ue;
		}

		// get Manager
		FileSystemManager manager;
		try {
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException e) {
			throw new UserError(this, e, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}


		// Open file
		ExistsRemoteFolderAndFileCheck existenceCheck = new ExistsRemoteFolderAndFileCheck(manager, filePath);
		// The existence check is handed to the resolve task and runs inside the retried operation,
		// not once up front.
		ResolveRemoteFileWithUriTask resolveRemoteFileTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, existenceCheck);
		FileObject remoteFile;
		try {
			// Tried up to numberOfRetries more times with delay milliseconds between tries. Both
			// failure kinds are tied to this operator before rethrowing.
			remoteFile = RemoteFileSystemOperations.getInstance()
					.performRemoteFileSystemTask(this, resolveRemoteFileTask, delay, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			UserError ue = e.getUserError();
			ue.setOperator(this);
			throw ue;
		} catch (UserError e) {
			e.setOperator(this);
			throw e;
		}

		// Create fileObject to give to porOut
		String localFileName = remoteFile.getName().getBaseName();
		// The remote base name is used as the local filename. The retry settings go with the
		// object for later remote access.
		RemoteFileObject resultingFileObject = new RemoteFileObject(remoteFile, localFileName, numberOfRetries, delay);

		// Add extracted Filename to RemoteFileobject
		addAnnotation(resultingFileObject, numberOfRetries);

		// Deliver to port
		outputFile.deliver(resultingFileObject);
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"Select the targeted remote Filesystem which contains your file.", "RemoteFileConnection");
		// don't mark it optional for GUI purpose
		configurable.setOptional(false);

		// Adding parameters from ConnectionAdapterHandler
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "RemoteFileConnection",
				configurable));

		// Adding ParameterType for the file Path
		ParameterType type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", false, false);
		types.add(type);


		// Adding retry parameter types
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Number of times remote filesystem operations will be retried before they are declared as failed operations.", 0, Integer.MAX_VALUE, 0,
				false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).",
				0, Long.MAX_VALUE, 0L);
		types.add(type);

		return types;
	}


	private void addAnnotation(RemoteFileObject remoteFileObject, int maxTry) throws OperatorException {
		Annotations annotations = remoteFileObject.getAnnotations();
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
	}

	/**
	 * Null until a selector has been set.
	 */
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
		this.connectionInformationSelector = connectionInformationSelector;
	}

}
