/*
 * Deletes a remote file or folder through a virtual file system manager. The target comes either
 * from a RemoteFileObject on the optional file port, or, when that port is unconnected, from a
 * connection plus a relative path. Both modes run two tasks in turn through
 * RemoteFileSystemOperations, with the configured retry count and delay: first a task whose check
 * works on the folder's children, then a task that resolves the target again and applies the root
 * delete check. A failure in either task surfaces as the UserError carried by the thrown
 * exception, so data on the through ports is passed on only after both tasks have succeeded.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.tools.files.remote.tasks.DeleteRemoteFolderCheck;
import com.elnoza.tools.files.remote.tasks.DeleteRemoteFolderChildrenCheck;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileTask;
import com.elnoza.tools.files.remote.tasks.ResolveRemoteFileWithUriTask;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.connection.adapter.ConnectionAdapterHandler;
import com.rapidminer.connection.util.ConnectionInformationSelector;
import com.rapidminer.connection.util.ConnectionSelectionProvider;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.DummyPortPairExtender;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeLong;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.PortProvider;
import com.rapidminer.parameter.conditions.PortConnectedCondition;
import com.rapidminer.tools.config.ConfigurationException;
import com.rapidminer.tools.config.ParameterTypeConfigurable;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class DeleteRemoteFileOperator extends LicensedOperator implements PortProvider, ConnectionSelectionProvider {

    /*=================
     * Ports
     *=================*/

    public final PortPairExtender throughPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
    /**
     * Returned by getPort, so the port-connected conditions on the connection and path parameters
     * follow this port's connection state.
     */
    public final InputPort        inputFile    = getInputPorts().createPort("file");

    /**
     * Kept only for the ConnectionSelectionProvider contract through its getter and setter; doWork
     * reads the connection through ConnectionAdapterHandler instead.
     */
    private ConnectionInformationSelector connectionSelector;

    private Object lock = new Object();

    /*=================
     * Parameters
     *=================*/

    public static final String PARAMETER_CONNECTION              = "connection";
    /**
     * Appended directly to the connection's VFS URI with no separator added, so the value must
     * continue that URI as written.
     */
    public static final String PARAMETER_FILE_PATH               = "file_path";
    public static final String PARAMETER_NUMBER_OF_RETRIES       = "number_of_retries";
    /**
     * Milliseconds to wait between attempts, passed unchanged to every remote task.
     */
    public static final String PARAMETER_DELAY_BEFORE_RETRIES    = "delay";

    public DeleteRemoteFileOperator(OperatorDescription description) {
        super(description);
        // The extender has to be started so that its first through port pair exists.
        throughPorts.start();
        // The precondition demands RemoteFileObject metadata only while the port is connected,
        // which makes the port optional.
        inputFile.addPrecondition(new SimplePrecondition(inputFile, new MetaData(RemoteFileObject.class)) {
            @Override
            protected boolean isMandatory() {
                if (getInputPort().isConnected()) {
                    return true;
                }
                return false;
            }
        });
        // Copies the metadata of each through input to its matching output.
        getTransformer().addRule(throughPorts.makePassThroughRule());
        // add rule for process setup
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        RemoteFileConnectionConfigurable config = null;
        // The connection state of the port alone selects the mode; in port mode the connection and
        // path parameters are not read.
        boolean useRemoteFileObject = inputFile.isConnected();
        int numberOfRetries =getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES);
        long delay = getParameterAsLong(PARAMETER_DELAY_BEFORE_RETRIES);
        FileSystemManager manager = null;

        try {
            // A manager that cannot be obtained is printed and reported as a user error, before
            // either mode starts.
            manager = AdvancedVFS.getManager();
        } catch (FileSystemException e) {
            e.printStackTrace();
            throw new UserError(this, "toolkit.remote_files.file_system_manager_fail", e.getMessage());
        }
        FileObject file = null;
        if (useRemoteFileObject) {
            RemoteFileObject remoteFile = inputFile.getData(RemoteFileObject.class);
            file = remoteFile.getVfsFileObject();
            // In port mode the children task runs on the incoming file. The root task then resolves
            // its URI anew, as in connection mode, so that an emptied folder is deleted too.
            DeleteRemoteFolderChildrenCheck deleteCheck = new DeleteRemoteFolderChildrenCheck(manager, file.getName().getBaseName());
            ResolveRemoteFileTask resolveTask = new ResolveRemoteFileTask(manager, file, deleteCheck);
            try {
                RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delay, numberOfRetries);
            } catch (RemoteFileSystemTaskFailedException e) {
                throw e.getUserError();
            }
            // The root task resolves the incoming file's URI with the options of that file's own
            // file system, so it reaches the same remote system as the input object.
            DeleteRemoteFolderCheck deleteRootCheck = new DeleteRemoteFolderCheck(manager, file.getName().getURI());
            ResolveRemoteFileWithUriTask resolveRootTask = new ResolveRemoteFileWithUriTask(manager, file.getName().getURI(),
                    file.getFileSystem().getFileSystemOptions(), deleteRootCheck);
            try {
                RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveRootTask, delay, numberOfRetries);
            } catch (RemoteFileSystemTaskFailedException e) {
                throw e.getUserError();
            }
        } else {
            // Without a process, the adapter lookup receives no repository accessor.
            com.rapidminer.Process process = getProcess();
            try {
                config = (RemoteFileConnectionConfigurable) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "RemoteFileConnection",
                        process == null ? null : process.getRepositoryAccessor());
              // A null adapter and a ConfigurationException lead to the same user error.
              if (config == null) {
                    throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
                }
            } catch (ConfigurationException e) {
                throw new UserError(this, "toolkit.remote_files.retrieve_configurable");
            }
            String filePath = getParameter(PARAMETER_FILE_PATH);
            // The path is required only in connection mode; error 205 names the missing parameter.
            if (filePath == null || filePath.isEmpty()) {
                throw new UserError(this, 205, new Object[] { PARAMETER_FILE_PATH });
            }
            try {
                // combine with the URI of the configuration
                filePath = config.getVfsUri() + filePath;
            } catch (UserError ue) {
                // The error thrown by the configuration gets this operator attached, so the
                // message points at this operator.
                ue.setOperator(this);
                throw ue;
            }

            FileSystemOptions options;
            try {
                options = config.getVfsOptions();
            } catch (UserError ue) {
                ue.setOperator(this);
                throw ue;
            }

            // Both tasks in this mode use the same combined URI and options; the second resolves
            // the target again after the children task has finished.
            DeleteRemoteFolderChildrenCheck delteCheck = new DeleteRemoteFolderChildrenCheck(manager, filePath);
            ResolveRemoteFileWithUriTask resolveTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, delteCheck);
            try {
                RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveTask, delay, numberOfRetries);
            } catch (RemoteFileSystemTaskFailedException e) {
                throw e.getUserError();
            }

            DeleteRemoteFolderCheck deleteRoot = new DeleteRemoteFolderCheck(manager, filePath);
            ResolveRemoteFileWithUriTask resolveSingleDeleteTask = new ResolveRemoteFileWithUriTask(manager, filePath, options, deleteRoot);
            try {
                RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(this, resolveSingleDeleteTask, delay, numberOfRetries);
            } catch (RemoteFileSystemTaskFailedException e) {
                throw e.getUserError();
            }
        }

        // Reached only when both deletion tasks have succeeded.
        throughPorts.passDataThrough();
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Optional on its own, because it applies only when the file port is unconnected.
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
                "Select the targeted remote Filesystem which contains your file.", "RemoteFileConnection");
        configurable.setOptional(true);
        List<ParameterType> connectionParameters = ConnectionAdapterHandler.getConnectionParameters(this, "RemoteFileConnection",
                configurable);
        for (ParameterType type : connectionParameters) {
            // Each connection parameter is tied to the connection state of the port from getPort,
            // as is the file path below.
            type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
            types.add(type);
        }
        ParameterType type = new ParameterTypeString(PARAMETER_FILE_PATH, "Relative path starting from the root directory.", true, false);
        type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
        types.add(type);
        // Ranges from zero to Integer.MAX_VALUE and defaults to zero; it is forwarded as the retry
        // count for every task.
        type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES, "Defines how many times RemoteFileSystem operations may repeatedly fail before they will be declared as failed operation.", 0,  Integer.MAX_VALUE, 0, false);
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeLong(PARAMETER_DELAY_BEFORE_RETRIES, "Defines the delay in milliseconds before a failed operation on a remote filesystem will be retried.(Takes effect if Parameter for the number of retries is higher than 0).", 0L, Long.MAX_VALUE, 0L);
        type.setOptional(false);
        types.add(type);
        return types;
    }

    @Override
    public Port getPort() {
        // The port checked by the PortConnectedCondition instances built in getParameterTypes.
        return inputFile;
    }

    public ConnectionInformationSelector getConnectionSelector() {
        return connectionSelector;
    }

    public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
        this.connectionSelector = connectionSelector;
    }

}
