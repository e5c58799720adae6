/*
 * Moves a remote file or folder from one URI to another by copying it and then deleting the
 * source. Each step is a nested resolve task run through the shared RemoteFileSystemOperations
 * instance, using the caller's delay and retry count. Source and destination are resolved from the
 * stored URIs, each with its own FileSystemOptions. After a successful run, resultingFile holds
 * the object returned by the source resolve task.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class MoveRemoteFileCheck extends RemoteFileSystemCheck {

	String sourceFileUri;
	String destFileUri;
	/**
	 * When false, the destination resolve also carries a not-exists check, so an existing target
	 * makes the move fail.
	 */
	boolean overwriteExtiting;
	FileSystemOptions souceOptions;
	FileSystemOptions destOptions;
	/**
	 * Set by performRemoteCheck and read through getResultingFile; it stays null until a run has
	 * reached the source resolve.
	 */
	FileObject resultingFile;

	public MoveRemoteFileCheck(FileSystemManager manager, String sourceFileUri, String destFileUri, FileSystemOptions srouceOptions,
			FileSystemOptions destOptions, boolean overwriteExtiting) {
		super(manager, "task.toolkit.move_file", sourceFileUri, destFileUri);
		this.sourceFileUri = sourceFileUri;
		this.destFileUri = destFileUri;
		this.overwriteExtiting = overwriteExtiting;
		this.souceOptions = srouceOptions;
		this.destOptions = destOptions;
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, OperatorException {

		String compareNameSource = sourceFileUri;
		String compareNameDest = destFileUri;
		while (compareNameSource.endsWith("/")) {
			compareNameSource = compareNameSource.substring(0, compareNameSource.length() - 1);
		}
		while (compareNameSource.endsWith("\\")) {
			compareNameSource = compareNameSource.substring(0, compareNameSource.length() - 1);
		}
		while (compareNameDest.endsWith("/")) {
			compareNameDest = compareNameDest.substring(0, compareNameDest.length() - 1);
		}
		while (compareNameDest.endsWith("\\")) {
			compareNameDest = compareNameDest.substring(0, compareNameDest.length() - 1);
		}
		// Moving an object onto itself skips the copy and both deletes; the source is resolved
		// with an empty check array, so resultingFile is still set.
		if (compareNameDest.equals(compareNameSource)) {
			// source and destination are the same, so just resolve the source
			RemoteFileSystemTask<FileObject> resolveSource = new ResolveRemoteFileWithUriTask(manager, sourceFileUri, souceOptions, new RemoteFileSystemCheck[0]);
			resultingFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, resolveSource, delayMillis, numberOfRetries);
			// finished
			return;
		}

		ExistsRemoteFolderAndFileCheck sourceExistenceCheck = new ExistsRemoteFolderAndFileCheck(manager, sourceFileUri);
		NotExistsRemoteFolderAndFileCheck destNotExistenceCheck = new NotExistsRemoteFolderAndFileCheck(manager, destFileUri);
		// copyFile must have its source set before it runs; otherwise it fails with
		// source_not_set. The set-source and set-destination checks are both given this same
		// instance.
		CopyRemoteFileOrFolderCheck copyFile = new CopyRemoteFileOrFolderCheck(manager, sourceFileUri, destFileUri);
		SetSourceFileOrFolderCheck setSource = new SetSourceFileOrFolderCheck(manager, copyFile);
		SetDestinationFileOrFolderCheck setDestination = new SetDestinationFileOrFolderCheck(manager, copyFile);

		ResolveRemoteFileWithUriTask resolveDestTask;
		if (!overwriteExtiting) {
			// In this branch the not-exists check is included, and it fails with
			// file_already_exists or folder_already_exists when the target is present.
			resolveDestTask = new ResolveRemoteFileWithUriTask(manager, destFileUri, destOptions, destNotExistenceCheck, copyFile, setDestination);
		} else {
			resolveDestTask = new ResolveRemoteFileWithUriTask(manager, destFileUri, destOptions, copyFile, setDestination);
		}
		// define task for remote file system operations to resolve the source uri in the source
		// operations
		@SuppressWarnings("unchecked")
		RemoteFileSystemTask<FileObject>[] tasks = new ResolveRemoteFileWithUriTask[] { resolveDestTask };
		// The destination task is nested as a subtask of the source resolve, which also carries
		// the source existence check and setSource, so the whole copy runs inside the single call
		// below.
		ResolveRemoteFileWithUriTask resolveSource = new ResolveRemoteFileWithUriTask(manager, sourceFileUri, souceOptions, tasks, sourceExistenceCheck,
				setSource);
		try {
			resultingFile = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, resolveSource, delayMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			// A failed copy is rethrown as its UserError here, which leaves the method before
			// either delete runs, so the source is kept.
			throw e.getUserError();
		}
		// Now delete the source folder

		// delete maybe left folder contents
		DeleteRemoteFolderChildrenCheck delteCheck = new DeleteRemoteFolderChildrenCheck(manager, sourceFileUri);
		// The source URI is resolved again with its options, and its subtree is deleted by the
		// children check, which first verifies that the source still exists.
		ResolveRemoteFileWithUriTask resolveTask = new ResolveRemoteFileWithUriTask(manager, sourceFileUri, souceOptions, delteCheck);
		try {
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, resolveTask, delayMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			throw e.getUserError();
		}
		// delete folder itself if left
		DeleteRemoteFolderCheck deleteRoot = new DeleteRemoteFolderCheck(manager, sourceFileUri);
		// A third resolve removes the source object itself with the plain delete; since the
		// children delete also selects the root, this only finds something to remove if that
		// earlier step left the source in place.
		ResolveRemoteFileWithUriTask resolveSingleDeleteTask = new ResolveRemoteFileWithUriTask(manager, sourceFileUri, souceOptions, deleteRoot);
		try {
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, resolveSingleDeleteTask, delayMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			throw e.getUserError();
		}
	}

	public FileObject getResultingFile() {
		return resultingFile;
	}
}
