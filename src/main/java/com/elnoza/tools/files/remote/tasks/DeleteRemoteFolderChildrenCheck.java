/*
 * Deletes a remote object together with everything below it. First a nested existence check runs
 * through the shared RemoteFileSystemOperations instance, with the same delay and retry count.
 * After that the deletion runs with a selector that covers the whole subtree.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class DeleteRemoteFolderChildrenCheck extends RemoteFileSystemCheck {

	public DeleteRemoteFolderChildrenCheck(FileSystemManager manager, String fileName) {
		super(manager, "toolkit.delete_file", fileName);
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, OperatorException {
		try {
			// The existence check is built with only the base name, which serves as its label; the
			// check itself runs against the given remoteFile object.
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(op,
					new ExistsRemoteFolderAndFileCheck(manager, remoteFile.getName().getBaseName()), delayMillis, numberOfRetries, remoteFile);
			try {
				// AllFileSelector selects the object itself as well as all of its descendants, so
				// a folder goes with its whole tree.
				remoteFile.delete(new AllFileSelector());
			} catch (FileSystemException e) {
				throw new RemoteFileSystemTaskFailedException(
						new UserError(op, e, "toolkit.remote_files.delete_file.remote_file_system_error", e.getMessage()));
			}
		} catch (RemoteFileSystemTaskFailedException e) {
			// Both a failed existence check and a failed delete are rethrown as their plain
			// UserError.
			throw e.getUserError();
		}
	}
}
