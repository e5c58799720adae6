/*
 * Confirms that a remote object exists, whether it is a file or a folder, after clearing the
 * manager's file cache for its file system.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class ExistsRemoteFolderAndFileCheck extends RemoteFileSystemCheck {

	public ExistsRemoteFolderAndFileCheck(FileSystemManager manager, String fileName) {
		super(manager, "toolkit.remote_file_exists", fileName);
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, UserError {
		// clear cache
		manager.getFilesCache().clear(remoteFile.getFileSystem());
		try {
			// A missing object throws a plain UserError with the public URI, which is not wrapped;
			// only a VFS error from exists() becomes a RemoteFileSystemTaskFailedException.
			if (!remoteFile.exists()) {
				throw new UserError(op, "toolkit.remote_file.check.not_existent", remoteFile.getPublicURIString());
			}
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(new UserError(op, e, "toolkit.remote_file.cannot_read", remoteFile.getName().getBaseName()));
		}
	}

}
