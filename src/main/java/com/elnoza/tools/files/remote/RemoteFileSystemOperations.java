package com.elnoza.tools.files.remote;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;

import org.apache.commons.vfs2.FileObject;

/**
 * 
 * This helper class provides some utility functions for the remote file system.
 * 
 */
public class RemoteFileSystemOperations {

	/** The singleton instance. */
	private static RemoteFileSystemOperations instance;

	private RemoteFileSystemOperations() {
	}

	/**
	 * Created lazily on the first call.
	 */
	public static RemoteFileSystemOperations getInstance() {
		if (instance == null) {
			instance = new RemoteFileSystemOperations();
		}
		return instance;
	}

	/**
	 * This method performs a single task on a remote file system and retries the operation if it
	 * fails. The retries will be delayed for the given amount of milliseconds between the retries.
	 * 
	 * @param op
	 *            if this parameter is not null, it is checked for a stop request before each attempt.
	 * @param task
	 *            to perform
	 * @param delayMillis
	 *            delay between failures in at least that many milliseconds
	 * @param numberOfRetries
	 *            how many times we retry before giving up
	 * @return the result of the task
	 * @throws OperatorException
	 *             if the process is stopped
	 * @throws RemoteFileSystemTaskFailedException
	 *             if the last retry fails as well
	 */
	public <T> T performRemoteFileSystemTask(Operator op, final RemoteFileSystemTask<T> task, long delayMillis, int numberOfRetries)
			throws RemoteFileSystemTaskFailedException, OperatorException {
		// Makes up to numberOfRetries + 1 attempts: with 2 retries there are three attempts and at
		// most two warnings. Only RemoteFileSystemTaskFailedException is retried; other exceptions
		// propagate at once.
		int counter = 0;
		while (counter <= numberOfRetries) {
			if (op != null) {
				op.checkForStop();
			}
			counter++;
			String errorMessage = "unknown";
			try {
				return task.performRemoteTask(op, delayMillis, numberOfRetries);
			} catch (RemoteFileSystemTaskFailedException e) {
				// The last failure is rethrown unchanged.
				if (counter > numberOfRetries) {
					throw e;
				}
				UserError ue = e.getUserError();
				if (ue != null) {
					errorMessage = ue.getMessage();
				}
			}
			// Reached only after a failure that will be retried, so neither success nor the final
			// failure waits.
			if (delayMillis > 0) {
				long timeNow = System.currentTimeMillis();
				// Subtracts the time elapsed since the wait began. An interrupt during the wait
				// stops the operator.
				for (long remaingTime = delayMillis; remaingTime > 0; remaingTime -= System.currentTimeMillis() - timeNow) {
					try {
						Thread.sleep(remaingTime);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new ProcessStoppedException(op);
					}
				}
			}
			if (op != null) {
				// counter equals the number of failed attempts so far.
				op.getLog().logWarning("Retrying operation ''" + task.getDescription() + "'' on remote filesystem for the " + counter + " time, after it failed because of ''" + errorMessage + "''.");
			}

		}
		// Reached only when numberOfRetries is negative, because the loop then never runs.
		throw new UserError(op, "toolkit.remote_file.task.fail.unknown");
	}

	/**
	 * This method performs a single check on a remote file system and retries the operation if it
	 * fails. The retries will be delayed for the given amount of milliseconds between the retries.
	 * 
	 * @param op
	 *            is checked for a stop request before each attempt.
	 * @param check
	 *            to perform
	 * @param delayMillis
	 *            delay between failures in at least that many milliseconds
	 * @param numberOfRetries
	 *            how many times we retry before giving up
	 * @param remoteFile
	 *            the file to check
	 * @throws OperatorException
	 *             if the process is stopped
	 * @throws RemoteFileSystemTaskFailedException
	 *             if the last retry fails as well
	 */
	public void performRemoteFileSystemCheck(Operator op, final RemoteFileSystemCheck check, long delayMillis, int numberOfRetries, FileObject remoteFile)
			throws RemoteFileSystemTaskFailedException, OperatorException {
		int counter = 0;
		// With a negative numberOfRetries the check is never run and the method returns normally.
		while (counter <= numberOfRetries) {
			// Unlike the task variant, op must not be null here.
			op.checkForStop();
			counter++;
			String errorMessage = "unknown";
			try {
				check.performRemoteCheck(op, delayMillis, numberOfRetries, remoteFile);
				return;
			} catch (RemoteFileSystemTaskFailedException e) {
				if (counter > numberOfRetries) {
					throw e;
				}
				UserError ue = e.getUserError();
				if (ue != null) {
					errorMessage = ue.getMessage();
				}
			}
			if (delayMillis > 0) {
				long timeNow = System.currentTimeMillis();
				for (long remaingTime = delayMillis; remaingTime > 0; remaingTime -= System.currentTimeMillis() - timeNow) {
					try {
						Thread.sleep(remaingTime);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new ProcessStoppedException(op);
					}
				}
			}
			op.getLog().logWarning("Retrying operation ''" + check.getDescription() + "'' on remote filesystem for the " + counter + " time, after it failed because of ''" + errorMessage + "''.");
		}
	}
}
