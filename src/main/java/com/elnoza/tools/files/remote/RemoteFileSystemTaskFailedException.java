/*
 * Checked exception marking one failed remote file system attempt. It can carry a UserError, whose
 * message the retry loop logs as the failure reason.
 */
package com.elnoza.tools.files.remote;

import com.rapidminer.operator.UserError;

public class RemoteFileSystemTaskFailedException extends Exception {

  private static final long serialVersionUID = -5296017094814772621L;
  UserError error;

  public RemoteFileSystemTaskFailedException(UserError e) {
    super("Remote File System Task failed");
    this.error = e;
  }

  public UserError getUserError() {
    return error;
  }
}
