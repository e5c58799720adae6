/*
 * Wraps the resolved remote file in a RemoteFileObject and labels it with its file name and
 * source. It then delivers that object on the output port stored at construction. The retry count
 * and delay passed to the check are handed to the new object as well.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.rapidminer.operator.Annotations;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.OutputPort;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

public class DeliverRemoteFileObjectToOutputport extends RemoteFileSystemCheck {

	OutputPort outputport;

	public DeliverRemoteFileObjectToOutputport(FileSystemManager manager, OutputPort outputport) {
		super(manager);
		this.outputport = outputport;
	}

	@Override
	public void performRemoteCheck(Operator op, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException {
		// The object's file name is the base name of the remote file, so it has no path part.
		RemoteFileObject remoteFileObject = new RemoteFileObject(remoteFile, remoteFile.getName().getBaseName(), numberOfRetries, delayMillis);
		addAnnotation(remoteFileObject);
		outputport.deliver(remoteFileObject);
	}

	/**
	 * Sets the "Filename" and "Source" annotations from the object's own getters; this runs before
	 * delivery, so whatever takes the object from the port already sees them.
	 */
	private void addAnnotation(RemoteFileObject remoteFileObject) throws OperatorException {
		Annotations annotations = remoteFileObject.getAnnotations();
		annotations.setAnnotation("Filename", remoteFileObject.getFilename());
		annotations.setAnnotation("Source", remoteFileObject.getSource());
	}

}
