package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Resolves a remote file from the file system
 */
public class ResolveRemoteFileTask extends RemoteFileSystemTask<FileObject> {

	/**
	 * The fields are package-private. additionalTasks stays null when the checks constructor is
	 * used, until performRemoteTask fills it.
	 */
	FileObject remoteFile;
	RemoteFileSystemCheck[] additionalChecks;
	RemoteFileSystemTask<FileObject>[] additionalTasks;

	/**
	 * Creates a new {@link RemoteFileSystemTask} which resolves a remote file from the given VFS manager and performs additional checks that
	 * may check the newly resolved file for consistency.
	 * 
	 * @param manager
	 *            the manager to resolve the file
	 * @param remoteFile
	 *            the file
	 * @param additionalChecks
	 *            additional checks on the remote file
	 */
	public ResolveRemoteFileTask(FileSystemManager manager, FileObject remoteFile, RemoteFileSystemCheck... additionalChecks) {
		// The file's base name is passed to the superclass as the message argument, so remoteFile
		// must not be null.
		super(manager, "toolkit.resolve_file", remoteFile.getName().getBaseName());
		this.remoteFile = remoteFile;
		this.additionalChecks = additionalChecks;
	}

	/**
	 * Creates a new {@link RemoteFileSystemTask} which resolves a remote file from the given VFS manager and performs additional tasks which
	 * may change the source file.
	 * 
	 * @param manager
	 *            the manager to resolve the file
	 * @param remoteFile
	 *            the file
	 * @param additionalTasks
	 *            additional tasks on the remote file
	 */
	public ResolveRemoteFileTask(FileSystemManager manager, FileObject remoteFile, RemoteFileSystemTask<FileObject>... additionalTasks) {
		// Delegates with an empty checks array, so the checks loop is skipped and only the given
		// tasks run.
		this(manager, remoteFile, new RemoteFileSystemCheck[0]);
		this.additionalTasks = additionalTasks;
	}

	@Override
	public FileObject performRemoteTask(Operator op, long sleepIntervalMillis, int numberOfRetries)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException {

		// make sure either additionalTasks or additionalChecks is non-null
		if (this.additionalTasks == null) {
			additionalTasks = new RemoteFileSystemTask[0];
		} else if (this.additionalChecks == null) {
			additionalChecks = new RemoteFileSystemCheck[0];
		}

		// perform the additional checks in order
		for (RemoteFileSystemCheck remoteCheck : additionalChecks) {
			if (op != null) {
				op.checkForStop();
			}
			try {
				// Checks run against remoteFile itself. A failing check is rethrown as its wrapped
				// UserError, which ends the task before any additional task runs.
				RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(op, remoteCheck, sleepIntervalMillis, numberOfRetries, remoteFile);
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}
		}

		FileObject changedFile = null;

		// perform the additional tasks in order
		for (RemoteFileSystemTask<FileObject> remoteTask : additionalTasks) {
			if (op != null) {
				op.checkForStop();
			}
			try {
				// Each task overwrites changedFile, so only the last task's result is returned. If
				// that result is null, remoteFile is returned.
				changedFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, remoteTask, sleepIntervalMillis, numberOfRetries);
			} catch (RemoteFileSystemTaskFailedException e) {
				throw e.getUserError();
			}
		}

		// Drops this file system's cached file objects so that later resolves through the manager
		// see changes made by the tasks.
		manager.getFilesCache().clear(remoteFile.getFileSystem());
		if (changedFile != null) {
			return changedFile;
		}

		return remoteFile;
	}

}
