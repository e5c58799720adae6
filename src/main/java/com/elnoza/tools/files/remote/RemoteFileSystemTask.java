package com.elnoza.tools.files.remote;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.tools.I18N;

import org.apache.commons.vfs2.FileSystemManager;

/**
 * 
 * This is the abstract definition for retryable tasks on a remote filesystem. The description for
 * the syslog or the gui can be automatically generated from the i18n key of the task name.
 * 
 */
public abstract class RemoteFileSystemTask<T> {

	protected FileSystemManager manager;

	String description = "";

	public RemoteFileSystemTask(FileSystemManager manager, String key, Object... args) {
		// Resolves "gui.task.<key>.description" with the args; a missing entry leaves the
		// description empty.
		String message = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.task." + key + ".description", args);
		if (message != null) {
			this.description = message;
		}
		this.manager = manager;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Throw RemoteFileSystemTaskFailedException to request a retry from
	 * performRemoteFileSystemTask; other exceptions are not retried.
	 */
	public abstract T performRemoteTask(Operator operator, long delayMillis, int numberOfRetries) throws RemoteFileSystemTaskFailedException, OperatorException;

	public static String getExceptionFullMessage(Exception e) {
		// Joins the messages of the whole cause chain, for example "timeout\nCaused by: refused";
		// a null message appears as "null".
		StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			message.append("\nCaused by: ").append(cause.getMessage());
		}
		return message.toString();
	}
}
