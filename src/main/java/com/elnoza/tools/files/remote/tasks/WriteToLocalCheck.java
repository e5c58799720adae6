package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Creates a local temporary file and copies a remote file to it.
 */
public class WriteToLocalCheck extends RemoteFileSystemTask<File> {

	String localName;
	FileObject remoteFile;

	/**
	 * Creates a new {@link RemoteFileSystemTask} which creates a local temporary file for the given name. Then copies the given FileObject to it.
	 * 
	 * @param manager
	 *            the VFS manager
	 * @param localName
	 *            the name of the local file
	 * @param remoteFile
	 *            the file which should be copied locally
	 */
	public WriteToLocalCheck(FileSystemManager manager, String localName, FileObject remoteFile) {
		super(manager, "toolkit.write_to_local");
		this.localName = localName;
		this.remoteFile = remoteFile;

	}

	@Override
	public File performRemoteTask(Operator op, long sleepIntervalMillis, int numberOfRetries)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {
		// The temporary file is created through the retrying task runner. If that fails, the
		// wrapped UserError is rethrown.
		CreateTempFileTask createFileTask = new CreateTempFileTask(manager, localName);
		File file;
		try {
			file = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(op, createFileTask, sleepIntervalMillis, numberOfRetries);
		} catch (RemoteFileSystemTaskFailedException e) {
			throw e.getUserError();
		}
		// Both the local stream and the remote content are closed when the block exits, even if
		// writing fails.
		try (FileOutputStream os = new FileOutputStream(file); FileContent content = remoteFile.getContent()) {
			try {
				// Write errors report code 303 with the local name and are wrapped as a task
				// failure.
				content.write(os);
			} catch (IOException e) {
				UserError error = new UserError(op, e, 303, localName, e.getMessage());
				throw new RemoteFileSystemTaskFailedException(error);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException comes from opening the local output file. It must be caught
			// before the broader IOException.
			throw new RemoteFileSystemTaskFailedException(
					new UserError(op, e, "toolkit.remote_files.resolve_file", remoteFile.getPublicURIString(), e.getMessage()));
		} catch (IOException e) {
			// Any other IOException lands here, including a FileSystemException from getContent or
			// from closing.
			throw new RemoteFileSystemTaskFailedException(new UserError(op, e, "toolkit.remote_file.task.retriev_content"));
		}
		return file;

	}

}
