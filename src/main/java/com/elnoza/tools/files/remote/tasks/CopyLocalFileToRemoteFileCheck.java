/*
 * Uploads a local RapidMiner file object onto a remote VFS file. performRemoteCheck receives the
 * already resolved remote target and resolves the local file through the same FileSystemManager.
 * It then copies the local file across and runs a refresh check on the target through the shared
 * RemoteFileSystemOperations instance. A VFS failure while resolving or copying becomes a
 * RemoteFileSystemTaskFailedException that carries user error 302 with the local absolute path.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class CopyLocalFileToRemoteFileCheck extends RemoteFileSystemCheck {

	FileObject localFile;

	public CopyLocalFileToRemoteFileCheck(FileSystemManager manager, FileObject file, String remoteFileUri) {
		super(manager, "toolkit.writing_file", file.getName(), remoteFileUri);
		this.localFile = file;
	}

	@Override
	public void performRemoteCheck(Operator typedOp, long retryIntervall, int retryNumber, org.apache.commons.vfs2.FileObject typedFile)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {

		// The local file is resolved from its parent directory plus its name, and
		// try-with-resources closes that local VFS object once the copy and refresh are done.
		try (org.apache.commons.vfs2.FileObject localVfsFileObject = manager.resolveFile(localFile.getFile().getParentFile(),
				localFile.getFile().getName())) {

			typedFile.copyFrom(localVfsFileObject, new AllFileSelector());
			RefreshRemoteFileObjectCheck refreshCheck = new RefreshRemoteFileObjectCheck(manager);
			try {
				RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(typedOp, refreshCheck, retryIntervall, retryNumber, typedFile);
			} catch (RemoteFileSystemTaskFailedException e) {
				// A failed refresh is rethrown as its plain UserError instead of a
				// RemoteFileSystemTaskFailedException.
				throw e.getUserError();
			}
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(new UserError(typedOp, e, 302,
					localFile.getFile().getAbsolutePath(), e.getMessage()));
		}
	}
}
