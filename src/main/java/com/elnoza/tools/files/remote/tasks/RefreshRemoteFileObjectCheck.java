/*
 * Refreshes the given remote VFS object so its cached state is re-read.
 * CopyLocalFileToRemoteFileCheck runs it on the target after an upload. It needs only the manager
 * and keeps no other state.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class RefreshRemoteFileObjectCheck extends RemoteFileSystemCheck {

	public RefreshRemoteFileObjectCheck(FileSystemManager manager) {
		super(manager);
	}

	@Override
	public void performRemoteCheck(Operator typedOp, long retryIntervall, int retryNumber, FileObject typedFile)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {
		try {
			// A refresh failure is wrapped with the VFS exception's message as a
			// RemoteFileSystemTaskFailedException.
			typedFile.refresh();
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(
					new UserError(typedOp, e, "toolkit.remote_file_system.working_on_filesystem", e.getMessage()));
		}
	}

}
