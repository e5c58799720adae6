/*
 * Tests a remote file connection configuration by resolving its VFS URI with its options through
 * the manager from AdvancedVFS and checking that the target exists. doWork reads the URI and
 * options, gets the manager, resolves the file, and turns each outcome into a localized action
 * result: a configuration error, a manager failure, a resolve failure, a missing file or success.
 */
package com.elnoza.gui.renderer.actions;

import com.elnoza.gui.tools.I18nActionResult;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurable;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.config.TestConfigurableAction;
import com.rapidminer.tools.config.actions.ActionResult;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

public class RemoteFileConnectionTestAction extends TestConfigurableAction {

	/**
	 * Set on each doWork call, so a later failure message reports the URI of the latest run.
	 */
	String url;
	FileSystemOptions options;
	RemoteFileConnectionConfigurable config;

	public RemoteFileConnectionTestAction(RemoteFileConnectionConfigurable config) {
		this.config = config;
	}

	@Override
	public ActionResult doWork() {
		try {
			url = config.getVfsUri();
			options = config.getVfsOptions();
		} catch (UserError ex) {
			// A configuration that gives no URI is reported with the connection's name.
			return new I18nActionResult("action.toolkit.test_connection.resolve_file", ActionResult.Result.FAILURE, config.getName(), ex.getMessage());
		}

		FileSystemManager manager;
		try {
			// If the manager cannot be obtained, the failure is reported against the URI that was
			// already read.
			manager = AdvancedVFS.getManager();
		} catch (FileSystemException ex) {
			return new I18nActionResult("action.toolkit.test_connection.resolve_file", ActionResult.Result.FAILURE, url,
					RemoteFileSystemTask.getExceptionFullMessage(ex));
		}

		// try-with-resources closes the resolved FileObject after the exists check.
		try (FileObject file = manager.resolveFile(url, options);) {
			if (file.exists()) {
				return new I18nActionResult("action.toolkit.test_connection.connection_successful", ActionResult.Result.SUCCESS);
			} else {
				// A file that resolves but does not exist is reported separately from resolution
				// errors, with the URI only.
				return new I18nActionResult("action.toolkit.test_connection.file_not_found", ActionResult.Result.FAILURE, url);
			}
		} catch (FileSystemException ex) {
			return new I18nActionResult( "action.toolkit.test_connection.resolve_file", ActionResult.Result.FAILURE, url,
					RemoteFileSystemTask.getExceptionFullMessage(ex));
		}
	}

}
