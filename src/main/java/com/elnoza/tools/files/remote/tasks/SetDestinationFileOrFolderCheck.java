package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Sets the destination file or folder of a {@link CopyRemoteFileOrFolderCheck}
 */
class SetDestinationFileOrFolderCheck extends RemoteFileSystemCheck {

	/**
	 * Shared with the caller; this check only mutates it.
	 */
	CopyRemoteFileOrFolderCheck copyCheck;

	/**
	 * Creates a check task that sets the destination of the provided {@link CopyRemoteFileOrFolderCheck} using the provided VFS manager.
	 * 
	 * @param manager
	 *            the VFS manager
	 * @param copyCheck
	 *            whichs destination should be set
	 */
	public SetDestinationFileOrFolderCheck(FileSystemManager manager, CopyRemoteFileOrFolderCheck copyCheck) {
		super(manager);
		this.copyCheck = copyCheck;
	}

	/**
	 * Performs no real check. It only hands the resolved file to copyCheck as its destination, so
	 * it must run before copyCheck does and never fails on its own.
	 */
	@Override
	public void performRemoteCheck(Operator op, long sleepIntervalMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, UserError, ProcessStoppedException {
		copyCheck.setDestination(remoteFile);
	}

}
