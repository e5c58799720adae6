package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Resolves a remote file from a given URI and VFS manager
 */
public class ResolveRemoteFileWithUriTask extends RemoteFileSystemTask<FileObject> {

	String fileUri;
	RemoteFileSystemCheck[] additionalChecks;
	RemoteFileSystemTask<FileObject>[] additionalTasks;
	/**
	 * Never null after construction; a null argument is replaced by empty FileSystemOptions.
	 */
	FileSystemOptions options;

	/**
	 * Creates a new {@link RemoteFileSystemTask} which resolves a remote file from the given VFS manager and URI. Performs additional checks
	 * that may check the newly resolved file for consistency, e.g. that the file exists and is readable.
	 * 
	 * @param manager
	 *            the manager to resolve the file
	 * @param fileUri
	 *            the remote file URI
	 * @param options
	 *            for the file system
	 * @param additionalChecks
	 *            additional checks on the remote file
	 */
	public ResolveRemoteFileWithUriTask(FileSystemManager manager, final String fileUri, final FileSystemOptions options,
			RemoteFileSystemCheck... additionalChecks) {
		super(manager, "toolkit.resolve_file", fileUri);
		this.fileUri = fileUri;
		this.additionalChecks = additionalChecks;
		if (options != null) {
			this.options = options;
		} else {
			this.options = new FileSystemOptions();
		}
	}

	/**
	 * Creates a new {@link RemoteFileSystemTask} which resolves a remote file from the given VFS manager and URI. Performs additional tasks
	 * which may change the source file.
	 * 
	 * @param manager
	 *            the manager to resolve the file
	 * @param fileUri
	 *            the remote file URI
	 * @param options
	 *            for the file system
	 * @param additionalTasks
	 *            additional tasks on the remote file
	 * @param additionalChecks
	 *            additional checks on the remote file, can be empty
	 */
	public ResolveRemoteFileWithUriTask(FileSystemManager manager, String fileUri, FileSystemOptions options,
			RemoteFileSystemTask<FileObject>[] additionalTasks, RemoteFileSystemCheck... additionalChecks) {
		// The delegated constructor sets the checks first, then the tasks are assigned here. An
		// empty checks array is allowed.
		this(manager, fileUri, options, additionalChecks);
		this.additionalTasks = additionalTasks;
	}

	/**
	 * Creates a new {@link RemoteFileSystemTask} which resolves a remote file from the given VFS manager and URI. Performs additional tasks
	 * which may change the source file.
	 *
	 * @param manager
	 *            the manager to resolve the file
	 * @param fileUri
	 *            the remote file URI
	 * @param options
	 *            for the file system
	 * @param additionalTasks
	 *            additional tasks on the remote file
	 */
	@SafeVarargs
	public ResolveRemoteFileWithUriTask(FileSystemManager manager, String fileUri, FileSystemOptions options,
			RemoteFileSystemTask<FileObject>... additionalTasks) {
		// The empty check array resolves to the checks constructor, which sets the URI and
		// options. The tasks are assigned afterwards.
		this(manager, fileUri, options, new RemoteFileSystemCheck[0]);
		this.additionalTasks = additionalTasks;
	}

	@Override
	public FileObject performRemoteTask(Operator op, long sleepIntervalMillis, int numberOfRetries)
			throws RemoteFileSystemTaskFailedException, OperatorException {
		// make sure either additionalTasks or additionalChecks is non-null
		if (additionalTasks == null) {
			additionalTasks = new RemoteFileSystemTask[0];
		} else if (additionalChecks == null) {
			additionalChecks = new RemoteFileSystemCheck[0];
		}
		// The resolved file is a resource of this block and is closed when the block exits,
		// including on return.
		try (FileObject file = manager.resolveFile(fileUri, options)) {
			FileObject changedFile = null;

			// perform the additional checks in order
			for (RemoteFileSystemCheck remoteCheck : additionalChecks) {
				if (op != null) {
					// Lets the process be stopped between checks. With a null operator no stop
					// check is made.
					op.checkForStop();
				}
				try {
					// Checks receive the freshly resolved file. A failing check ends the task as
					// its UserError before any task runs.
					RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(op, remoteCheck, sleepIntervalMillis, numberOfRetries, file);
				} catch (RemoteFileSystemTaskFailedException e) {
					throw e.getUserError();
				}
			}

			// perform the additional tasks in order
			for (RemoteFileSystemTask<FileObject> remoteTask : additionalTasks) {
				if (op != null) {
					op.checkForStop();
				}
				try {
					// Only the last task's result is kept. If it is null, the resolved file is
					// returned instead.
					changedFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, remoteTask, sleepIntervalMillis, numberOfRetries);
				} catch (RemoteFileSystemTaskFailedException e) {
					throw e.getUserError();
				}
			}

			// Clears the manager's cache for this file system so later resolves do not reuse file
			// objects the tasks may have changed.
			manager.getFilesCache().clear(file.getFileSystem());
			if (changedFile != null) {
				return changedFile;
			}
			return file;
		} catch (FileSystemException e) {
			// Resolve errors are wrapped together with the URI and the full exception message.
			throw new RemoteFileSystemTaskFailedException(new UserError(op, e, "toolkit.remote_files.resolve_file", fileUri, getExceptionFullMessage(e)));
		}
	}

}
