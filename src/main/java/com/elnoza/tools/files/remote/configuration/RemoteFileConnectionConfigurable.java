/*
 * Turns a stored remote file connection, whose parameters RemoteFileConnectionConfigurator
 * defines, into the two things Apache Commons VFS needs to open it. One is a URI naming the
 * protocol, host, port and root directory. The other is a FileSystemOptions object holding the
 * protocol settings and credentials. getVfsUri and getVfsOptions share no state: each rereads the
 * parameters, matches the connection_type value against the labels in connection_types, and
 * rejects any other value with a UserError. Equality and hashing rest on the parameter map alone.
 */
package com.elnoza.tools.files.remote.configuration;

import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTPS_INDEX;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.CONNECTION_TYPE_FTP_INDEX;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.CONNECTION_TYPE_SFTP_INDEX;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_CONNECTION_TYPE;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_CONNECT_TIMEOUT;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_PORT_FTP;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_PORT_FTPS;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_PORT_SFTP;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_ROOT_DIRECTORY;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.PARAMETER_SESSION_TIMEOUT;
import static com.elnoza.tools.files.remote.configuration.RemoteFileConnectionConfigurator.connection_types;

import com.elnoza.gui.renderer.actions.RemoteFileConnectionTestAction;
import com.rapidminer.connection.adapter.ConnectionAdapter;
import com.rapidminer.operator.UserError;
import com.rapidminer.tools.config.TestConfigurableAction;

import java.util.Map;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * Connection adapter registered under TYPE_ID; the configurator and the handler return the same
 * id, so all three resolve to one connection type.
 */
public class RemoteFileConnectionConfigurable extends ConnectionAdapter {

	public static final String TYPE_ID = "RemoteFileConnection";

	@Override
	public String getTypeId() {

		return TYPE_ID;
	}

	/**
	 * Empty host, username or password become null, and the timeouts fall back to 10000 ms connect
	 * and 0 session when unset. The protocol branch then applies its settings before host and
	 * username are required, so an unknown protocol is reported ahead of a missing host.
	 */
	public FileSystemOptions getVfsOptions() throws UserError {
		String connectionType = getParameter(PARAMETER_CONNECTION_TYPE);

		String host = getParameter(RemoteFileConnectionConfigurator.PARAMETER_HOST);
		if (host != null && host.isEmpty()) {
			host = null;
		}

		String username = getParameter(RemoteFileConnectionConfigurator.PARAMETER_USERNAME);
		if (username != null && username.isEmpty()) {
			username = null;
		}

		String password = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PASSWORD);
		if (password != null && password.isEmpty()) {
			password = null;
		}

		String chosenRoot = getParameter(PARAMETER_ROOT_DIRECTORY);
		if (chosenRoot == null) {
			chosenRoot = "";
		}

		int connectTimeout = 10000;
		String parameterConnectTimeout = getParameter(PARAMETER_CONNECT_TIMEOUT);
		if (parameterConnectTimeout != null && !parameterConnectTimeout.isEmpty()) {
			// Integer.parseInt throws NumberFormatException, not UserError, for text that is not a
			// whole number; the parameter type itself only allows 0 and above.
			connectTimeout = Integer.parseInt(parameterConnectTimeout);
		}

		// Stays 0 when session_timeout is unset, since that parameter is optional with no default;
		// only the SFTP branch uses it.
		int sessionTimeout = 0;
		String parameterSessionTimeout = getParameter(PARAMETER_SESSION_TIMEOUT);
		if (parameterSessionTimeout != null && !parameterSessionTimeout.isEmpty()) {
			sessionTimeout = Integer.parseInt(parameterSessionTimeout);
		}

		FileSystemOptions options = new FileSystemOptions();

		if (connectionType.equals(connection_types[CONNECTION_TYPE_FTP_INDEX])) {
			// Passive mode and setUserDirIsRoot(false) make paths resolve from the server root
			// instead of the login user's home, in line with the absolute root appended in
			// getVfsUri.
			FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
			FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);

			FtpFileSystemConfigBuilder.getInstance().setConnectTimeout(options, connectTimeout);
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_SFTP_INDEX])) {
			SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);

			SftpFileSystemConfigBuilder.getInstance().setConnectTimeoutMillis(options, connectTimeout);
			SftpFileSystemConfigBuilder.getInstance().setSessionTimeoutMillis(options, sessionTimeout);

			// Limits SSH authentication to the password method, so the username and password set
			// below are what gets offered.
			SftpFileSystemConfigBuilder.getInstance().setPreferredAuthentications(options, "password");
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_FTPS_INDEX])) {
			FtpsFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
			// Protection level P requests an encrypted data channel, and EXPLICIT mode starts on
			// the plain control port and then upgrades to TLS, which is why the FTPS port defaults
			// to 21.
			FtpsFileSystemConfigBuilder.getInstance().setDataChannelProtectionLevel(options, FtpsDataChannelProtectionLevel.P);
			FtpsFileSystemConfigBuilder.getInstance().setFtpsMode(options, FtpsMode.EXPLICIT);
			FtpsFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);
		} else {
			throw new UserError(null, "toolkit.remote_files.configurable.unknown_protocol", connectionType);
		}

		if (host == null) {
			throw new UserError(null, "toolkit.remote_files.configurable.missing_parameter", "host", getName());
		}
		if (username == null) {
			throw new UserError(null, "toolkit.remote_files.configurable.missing_parameter", "username", getName());
		}
		// Empty domain; the password may still be null here, since only the username is required.
		StaticUserAuthenticator auth = new StaticUserAuthenticator("", username, password);
		try {
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, auth);
		} catch (FileSystemException e) {
			e.printStackTrace();
			// Rewraps the VFS failure so callers only have to handle UserError.
			throw new UserError(null, e, "=");
		}

		return options;
	}
	public String getVfsUri() throws UserError {
		String connectionType = getParameter(PARAMETER_CONNECTION_TYPE);

		String host = getParameter(RemoteFileConnectionConfigurator.PARAMETER_HOST);
		if (host != null && host.isEmpty()) {
			host = null;
		}

		String username = getParameter(RemoteFileConnectionConfigurator.PARAMETER_USERNAME);
		if (username != null && username.isEmpty()) {
			username = null;
		}

		String password = getParameter(RemoteFileConnectionConfigurator.PARAMETER_PASSWORD);
		if (password != null && password.isEmpty()) {
			password = null;
		}

		String choosenRoot = getParameter(PARAMETER_ROOT_DIRECTORY);
		if (choosenRoot == null) {
			choosenRoot = "";
		}

		// Picks the port parameter of the chosen protocol; an unknown type leaves it null and is
		// rejected just below.
		String port = null;
		if (connectionType.equals(connection_types[CONNECTION_TYPE_FTP_INDEX])) {
			port = getParameter(PARAMETER_PORT_FTP);
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_SFTP_INDEX])) {
			port = getParameter(PARAMETER_PORT_SFTP);
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_FTPS_INDEX])) {
			port = getParameter(PARAMETER_PORT_FTPS);
		}


		String prefix = "";
		if (connectionType.equals(connection_types[CONNECTION_TYPE_FTP_INDEX])) {
			prefix = "ftp";
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_SFTP_INDEX])) {
			prefix = "sftp";
		} else if (connectionType.equals(connection_types[CONNECTION_TYPE_FTPS_INDEX])) {
			prefix = "ftps";
		} else {
			throw new UserError(null, "toolkit.remote_files.configurable.unknown_protocol", connectionType);
		}

		if (host == null) {
			throw new UserError(null, "toolkit.remote_files.configurable.missing_parameter", "host", getName());
		}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(prefix).append("://").append(host);
		// An empty port is left out, leaving VFS to use its default port for the scheme.
		if (port != null && !port.isEmpty()) {
			urlBuilder.append(":").append(port);
		}
		// Appended directly after host or port, so the root must start with a slash; the default
		// "/" makes the URI end in a slash.
		urlBuilder.append(choosenRoot);

		return urlBuilder.toString();
	}

	/**
	 * Returns a fresh test action bound to this configurable on every call.
	 */
	public TestConfigurableAction getTestAction() {
		return new RemoteFileConnectionTestAction(this);
	}

	/**
	 * Depends only on getParameters(), consistent with equals; a null map hashes to 31 (31 * 1 +
	 * 0).
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		Map<String, String> parameters = getParameters();
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, then compares parameter maps, treating two null maps
	 * as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		Map<String, String> parameters = getParameters();
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RemoteFileConnectionConfigurable other = (RemoteFileConnectionConfigurable) obj;
		if (parameters == null) {
			return other.getParameters() == null;
		} else {
			return parameters.equals(other.getParameters());
		}
	}

}
