/*
 * Base for retryable checks on a remote file that return nothing and report failure only through
 * exceptions. A subclass implements performRemoteCheck, uses the stored file system manager, and
 * inherits a localized description. RemoteFileSystemOperations inserts that description into its
 * retry warnings.
 */
package com.elnoza.tools.files.remote;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.I18N;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * This task is a simple operation on a remote file that requires no result, and thus fails only on
 * exceptions.
 * 
 *
 */
public abstract class RemoteFileSystemCheck {

  protected FileSystemManager manager;

  /**
   * Stays empty if the bundle has no message for the key.
   */
  String description = "";

  public RemoteFileSystemCheck(FileSystemManager manager) {
    // Falls back to a generic task key with no message arguments.
    this(manager, "toolkit.simple_task");
  }

  public RemoteFileSystemCheck(FileSystemManager manager, String key, Object... args) {
    // The key expands to gui.task.<key>.description, and args fill the message placeholders. A
    // null result leaves the empty default in place.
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
   * Throwing RemoteFileSystemTaskFailedException marks one failed attempt, which
   * RemoteFileSystemOperations retries until the retry count runs out. Other exceptions propagate
   * at once.
   */
  public abstract void performRemoteCheck(final Operator operator, long delayMillis, int numberOfRetries, FileObject remoteFile)
      throws RemoteFileSystemTaskFailedException, UserError, OperatorException, ProcessStoppedException;
}
