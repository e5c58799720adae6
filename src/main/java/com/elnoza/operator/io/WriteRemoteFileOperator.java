/*
 * Uploads the incoming file to a remote file system chosen through a connection. It delivers both
 * the untouched input and a remote file object that points at the upload. doWork checks the target
 * path and the input, looks up the remote connection configuration through the adapter handler and
 * builds the full URI from its root. It then hands a resolve task with chained checks to the
 * remote operations helper along with the retry settings. The connection selector field is only
 * stored and returned here for the connection framework.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.CopyLocalFileToRemoteFileCheck;
import com.elnoza.tools.files.remote.tasks.NotExistsRemoteFolderAndFileCheck;
import com.elnoza.tools.files.remote.tasks.RefreshRemoteFileObjectCheck;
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
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeLong;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * An operator which stores the {@link FileObject} at the provided location of a remote file system
 * and delivers it as {@link RemoteFileObject}.
 *
 */
public class WriteRemoteFileOperator extends LicensedOperator implements ConnectionSelectionProvider {

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_DIRECTORY = "file_entry";
	public static final String PARAMETER_OVERWRITE_EXISTING_ENTRY = "overwrite_existing_entry";
	public static final String PARAMETER_DELAY_BEFORE_RETRIES = "delay";
	public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";

	public final InputPort inputFile = getInputPorts().createPort("file", FileObject.class);

	public final OutputPort outputFile = getOutputPorts().createPort("file");
	public final OutputPort outputRemoteFile = getOutputPorts().createPort("remote file");
	/**
	 * This is set and read only through the ConnectionSelectionProvider methods at the end of the
	 * class.
	 */
	private ConnectionInformationSelector connectionInformationSelector;

	public WriteRemoteFileOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(inputFile, outputFile);
		getTransformer().addGenerationRule(outputRemoteFile, RemoteFileObject.class);
		// The process setup rule comes from the connection adapter handler and goes together with
		// the connection parameters added in getParameterTypes.
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		FileObject input = inputFile.getData(FileObject.class);
		boolean overwriteFiles = getParameterAsBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY);
		int numberOfRetries = getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
		long delayMillis = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
		String filePath = getParameter(PARAMETER_DIRECTORY);
		// A null or empty path fails before any connection lookup.
		if (filePath == null || filePath.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_DIRECTORY);
		}
		if (input == null) {
			throw new UserError(this, 149, inputFile.getName());
		}

		// special access to the remote file configurable is needed, so it is retrieved through the adapter handler
		RemoteFileConnectionConfigurable config = null;
		com.rapidminer.Process process = getProcess();
		try {
			// The lookup goes through the adapter handler because the
			// RemoteFileConnectionConfigurable itself is needed; when there is no process, a null
			// repository accessor is passed instead of failing.
			config = (RemoteFileConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION,
					"RemoteFileConnection", process == null ? null : process.getRepositoryAccessor());
			if (config == null) {
				throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
			}
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "toolkit.remote_files.retrieve_configurable");
		}
		FileSystemOptions options;
		FileSystemManager manager = null;
		try {
			// The entry is appended to the root URI by plain concatenation, with no separator
			// added, so any slash between them must come from one of the two values.
			filePath = config.getVfsUri() + filePath;
			options = config.getVfsOptions();
		} catch (UserError ue) {
			// The operator is attached to the user error before it is rethrown, so the error is
			// reported against this operator.
			ue.setOperator(this);
			throw ue;
		}

		try {
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException e) {
			e.printStackTrace();
			throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
		}

		ResolveRemoteFileWithUriTask resolveOutputFile;
		org.apache.commons.vfs2.FileObject remoteFile;
		RefreshRemoteFileObjectCheck refreshCheck = new RefreshRemoteFileObjectCheck(manager);
		NotExistsRemoteFolderAndFileCheck nonExistenceCheck = new NotExistsRemoteFolderAndFileCheck(manager, filePath);
		CopyLocalFileToRemoteFileCheck copyCheck = new CopyLocalFileToRemoteFileCheck(manager, input, filePath);
		// With overwriting off, the non-existence check is passed between the refresh check and
		// the copy; with it on, only refresh and copy are passed.
		if (overwriteFiles) {
			resolveOutputFile = new ResolveRemoteFileWithUriTask(manager, filePath, options, refreshCheck, copyCheck);
		} else {
			resolveOutputFile = new ResolveRemoteFileWithUriTask(manager, filePath, options, refreshCheck, nonExistenceCheck, copyCheck);
		}
		try {
			// The delay and retry count from the parameters go to the helper together with the
			// task.
			remoteFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveOutputFile, delayMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			// extract user error from exception and throw that
			throw e.getUserError();
		}
		// The remote object keeps the local file's name and the retry settings, which travel with
		// it.
		RemoteFileObject resultingRemoteFile = new RemoteFileObject(remoteFile, input.getName(), numberOfRetries, delayMillis);
		addAnnotation(resultingRemoteFile);
		outputRemoteFile.deliver(resultingRemoteFile);
		// The input is delivered unchanged next to the remote object, matching the pass-through
		// rule.
		outputFile.deliver(input);
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				"Please select the targeted file system where the provided file will be saved at.",
				"RemoteFileConnection");
		// The connection parameters are produced by the adapter handler around the configurable
		// type "RemoteFileConnection".
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "RemoteFileConnection", configurable));
		ParameterType type = new ParameterTypeString(PARAMETER_DIRECTORY, "Please select a direcotry realtive to the selected root.", false, false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_OVERWRITE_EXISTING_ENTRY, "Overwrites existing files with the same name", true, false);
		types.add(type);
		// Retries range from 0 to Integer.MAX_VALUE with a default of 0; the delay below is in
		// milliseconds, from 0 to Long.MAX_VALUE with a default of 0; both are non-optional.
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES,
				"Defines how many times RemoteFileSystem operations may repeatedly fail before"
						+ " they will be declared as failed operation.",
				0, Integer.MAX_VALUE, 0, false);
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES,
				"Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried."
						+ "(Takes effect if Parameter for the number of retries is higher than 0).",
				0L, Long.MAX_VALUE, 0L);
		type.setOptional(false);
		types.add(type);
		return types;
	}

	/**
	 * Adds the file name and source annotations to the given remote file object.
	 *
	 */
	private void addAnnotation(RemoteFileObject remoteFileObject) throws OperatorException {
		// The annotations "Filename" and "Source" are set on the remote object only, with values
		// from its own getters.
		Annotations annotations = remoteFileObject.getAnnotations();
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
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
