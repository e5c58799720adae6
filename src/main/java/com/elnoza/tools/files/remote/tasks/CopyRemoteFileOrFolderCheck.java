/*
 * Copies a remote file or folder into the remote object passed to performRemoteCheck. The source
 * object must be set through setSource before the check runs. The destination field is only stored
 * and returned; the copy writes into the object passed to the check, not into that field.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class CopyRemoteFileOrFolderCheck extends RemoteFileSystemCheck {

	FileObject source;
	FileObject destination;

	public CopyRemoteFileOrFolderCheck(FileSystemManager manager, String source, String dest) {
		super(manager, "toolkit.copy_file", source, dest);
	}

	@Override
	public void performRemoteCheck(Operator typedOp, long retryIntervall, int retryNumber, FileObject typedFile)
			throws RemoteFileSystemTaskFailedException, UserError, ProcessStoppedException {
		// If no source has been set, the check fails with source_not_set instead of reaching
		// copyFrom with null.
		if (source == null) {
			throw new RemoteFileSystemTaskFailedException(new UserError(typedOp, "toolkit.remote_file.check.copy.source_not_set"));
		}
		try {
			// AllFileSelector selects the source and, for a folder, every descendant, so a whole
			// tree is copied into typedFile.
			typedFile.copyFrom(source, new AllFileSelector());
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(new UserError(typedOp, e, "toolkit.remote_files.copy_file_to_location.failed", e.getMessage()));
		}
	}

	public void setSource(FileObject source) {
		this.source = source;
	}

	public void setDestination(FileObject destination) {
		this.destination = destination;
	}

	public FileObject getSource() {
		return source;
	}

	public FileObject getDestination() {
		return destination;
	}

}
