/*
 * Fails when the remote object already exists, with separate errors for a folder and for a file. A
 * missing object passes. The manager's file cache for that file system is cleared first.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class NotExistsRemoteFolderAndFileCheck extends RemoteFileSystemCheck {

	public NotExistsRemoteFolderAndFileCheck(FileSystemManager manager, String fileName) {
		super(manager, "toolkit.remote_file_exists", fileName);
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, UserError {
		// clear cache
		manager.getFilesCache().clear(remoteFile.getFileSystem());
		try {
			// Both already-exists errors are wrapped as task failures, and so is a VFS error from
			// exists() or isFolder(), which gets the unknown-existence message with the base name.
			if (remoteFile.exists()) {
				if (remoteFile.isFolder()) {
					throw new RemoteFileSystemTaskFailedException(new UserError(op, "toolkit.remote_files.folder_already_exists"));
				} else {
					throw new RemoteFileSystemTaskFailedException(new UserError(op, "toolkit.remote_files.file_already_exists"));
				}
			}
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(
					new UserError(op, e, "toolkit.remote_file.check.existance.fail.unknown", remoteFile.getName().getBaseName()));
		}
	}

}
