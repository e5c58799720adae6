/*
 * Creates an empty local temporary file whose name starts with "tmp" followed by the given local
 * name, and returns it as the task result; nothing remote is touched.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs2.FileSystemManager;

public class CreateTempFileTask extends RemoteFileSystemTask<File> {

	String localName;

	public CreateTempFileTask(FileSystemManager manager, String localName) {
		super(manager, "toolkit.create_temp_file", localName);
		this.localName = localName;
	}

	@Override
	public File performRemoteTask(Operator operator, long retryIntervall, int retryNumber)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {
		try {
			// With an empty suffix, File.createTempFile adds no extension, and the "tmp" prefix
			// alone meets its three-character minimum even when localName is empty.
			File temp = File.createTempFile("tmp" + localName, "");
			// Deletion is only scheduled for JVM exit, so the file stays on disk until then unless
			// a caller removes it.
			temp.deleteOnExit();
			return temp;
		} catch (IOException e) {
			throw new RemoteFileSystemTaskFailedException(
					new UserError(operator, e, 303, localName, e.getMessage()));
		}
	}
}
