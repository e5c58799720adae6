package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import java.io.InputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Retrieves an input stream from a remote file.
 */
public class RetrieveInputStreamTask extends RemoteFileSystemTask<InputStream> {

	FileObject fileObject;

	/**
	 * Creates a new {@link RemoteFileSystemTask} which retrieves an InputStream from a file object using the given manager.
	 * 
	 * @param manager
	 *            the manager to resolve the file
	 * @param fileObject
	 *            the file object to retrieve the stream from
	 */
	public RetrieveInputStreamTask(FileSystemManager manager, FileObject fileObject) {
		// The public URI string names the file in the task message, so fileObject must not be
		// null.
		super(manager, "toolkit.get_inputstream", fileObject.getPublicURIString());
		this.fileObject = fileObject;
	}

	@Override
	public InputStream performRemoteTask(Operator op, long sleepIntervalMillis, int numberOfRetries)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {
		try {
			// The open stream is handed to the caller, which is responsible for closing it.
			InputStream inputStream = fileObject.getContent().getInputStream();
			// A null stream is reported with the same error key as a FileSystemException, so
			// callers see one kind of failure.
			if (inputStream == null) {
				throw new RemoteFileSystemTaskFailedException(new UserError(op, "toolkit.remote_file.remote_file_object.input_stream.fail",
						fileObject.getPublicURIString()));
			}
			return inputStream;
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(new UserError(op, e, "toolkit.remote_file.remote_file_object.input_stream.fail",
					fileObject.getPublicURIString()));
		}
	}

}
