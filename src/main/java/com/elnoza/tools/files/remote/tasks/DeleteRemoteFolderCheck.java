/*
 * Deletes the single remote object it is given, using delete() without a selector, so only that
 * object itself is targeted and not its descendants.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class DeleteRemoteFolderCheck extends RemoteFileSystemCheck {

	public DeleteRemoteFolderCheck(FileSystemManager manager, String fileName) {
		super(manager, "toolkit.delete_file", fileName);
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, UserError, ProcessStoppedException {
		try {
			try {
				// On a missing object, VFS delete() returns false rather than throwing, so this
				// check does not fail in that case.
				remoteFile.delete();
			} catch (FileSystemException e) {
				throw new RemoteFileSystemTaskFailedException(
						new UserError(op, e, "toolkit.remote_files.delete_file.remote_file_system_error", e.getMessage()));
			}
		} catch (RemoteFileSystemTaskFailedException e) {
			// The inner wrap followed by this unwrap means a VFS failure reaches the caller as a
			// plain UserError, not as a RemoteFileSystemTaskFailedException.
			throw e.getUserError();
		}
	}
}
