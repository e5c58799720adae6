/*
 * Checks that a remote object can be read as a file by opening its content stream and closing it
 * straight away. No data is read. It clears the manager's cache for that file system first.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.io.InputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class ExistsRemoteFileCheck extends RemoteFileSystemCheck {

	public ExistsRemoteFileCheck(FileSystemManager manager, String fileName) {
		super(manager, "toolkit.remote_file_exists", fileName);
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile) throws RemoteFileSystemTaskFailedException {
		// clear cache
		manager.getFilesCache().clear(remoteFile.getFileSystem());
		try {
			// getInputStream throws a FileSystemException when the object cannot be read as a
			// file, for example when it is missing or is a folder, and that becomes the
			// cannot_read error with the base name.
			InputStream inputStream = remoteFile.getContent().getInputStream();
			try {
				inputStream.close();
			} catch (Exception e) {
				// ignore as we only want the exception when not existing
			}
		} catch (FileSystemException e) {
			throw new RemoteFileSystemTaskFailedException(new UserError(op, e, "toolkit.remote_file.cannot_read", remoteFile.getName().getBaseName()));
		}
	}

}
