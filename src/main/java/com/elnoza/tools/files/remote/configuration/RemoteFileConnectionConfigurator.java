/*
 * Declares the parameters used to edit a remote file connection. It also publishes their keys, the
 * protocol labels and the label indexes as constants, which RemoteFileConnectionConfigurable reads
 * back when it builds the VFS URI and options. The protocol is a category over connection_types.
 * Each port parameter is shown only while that category holds the matching label, so one stored
 * connection keeps a separate port for each protocol.
 */
package com.elnoza.tools.files.remote.configuration;

import com.rapidminer.parameter.ParameterHandler;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypePassword;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.EqualStringCondition;
import com.rapidminer.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.List;

public class RemoteFileConnectionConfigurator extends AbstractConfigurator<RemoteFileConnectionConfigurable> {

	public static final String I18N_BASE_KEY = "toolkit.remote_file_connection";


	public static final String PARAMETER_CONNECTION_TYPE = "connection_type";
	public static final String PARAMETER_HOST = "host";
	public static final String PARAMETER_USERNAME = "username";
	public static final String PARAMETER_PASSWORD = "password";
	public static final String PARAMETER_ROOT_DIRECTORY = "root_directory";
	public static final String PARAMETER_PORT_FTP = "port_ftp";
	public static final String PARAMETER_PORT_SFTP = "port_sftp";
	public static final String PARAMETER_PORT_FTPS = "port_ftps";
	public static final String PARAMETER_CONNECT_TIMEOUT = "connect_timeout";
	public static final String PARAMETER_SESSION_TIMEOUT = "session_timeout";


	/**
	 * The order fixes the three index constants below. The configurable matches the stored
	 * category text against these labels, so a renamed or reordered label must be matched by its
	 * index constant or protocol selection stops working.
	 */
	public static final String[] connection_types = new String[] { "FTP", "SFTP", "FTPS (explicit)" };
	public static final int CONNECTION_TYPE_FTP_INDEX = 0;
	public static final int CONNECTION_TYPE_SFTP_INDEX = 1;
	public static final int CONNECTION_TYPE_FTPS_INDEX = 2;


	@Override
	public Class<RemoteFileConnectionConfigurable> getConfigurableClass() {
		return RemoteFileConnectionConfigurable.class;
	}

	@Override
	public String getTypeId() {
		return RemoteFileConnectionConfigurable.TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return I18N_BASE_KEY;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new ArrayList<>();

		ParameterType type;
		// Required, defaulting to index 0, the FTP label.
		type = new ParameterTypeCategory(PARAMETER_CONNECTION_TYPE, "Defines the protocol which will be used to connect to the remote filesystem.", connection_types, CONNECTION_TYPE_FTP_INDEX);
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_HOST, "Host address containing a remote filesystem.", "127.0.0.1");
		type.setOptional(false);
		types.add(type);

		ParameterType port;
		// Range 0 to Integer.MAX_VALUE; the defaults 21, 22 and 21 are the standard control ports
		// of FTP, SFTP and explicit FTPS.
		port = new ParameterTypeInt(PARAMETER_PORT_FTP, "FTP Port", 0, Integer.MAX_VALUE, 21);
		port.setExpert(false);
		// Shown only while connection_type equals the FTP label; the SFTP and FTPS ports below
		// follow the same pattern with their own labels.
		port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_FTP_INDEX]));
		types.add(port);

		port = new ParameterTypeInt(PARAMETER_PORT_SFTP, "SFTP Port", 0, Integer.MAX_VALUE, 22);
		port.setExpert(false);
		port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_SFTP_INDEX]));
		types.add(port);

		port = new ParameterTypeInt(PARAMETER_PORT_FTPS, "FTPS Port", 0, Integer.MAX_VALUE, 21);
		port.setExpert(false);
		port.registerDependencyCondition(new EqualStringCondition(parameterHandler, PARAMETER_CONNECTION_TYPE, false, connection_types[CONNECTION_TYPE_FTPS_INDEX]));
		types.add(port);

		type = new ParameterTypeString(PARAMETER_USERNAME, "This parameter is used to authenticate to the server with the provided username and password.");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypePassword(PARAMETER_PASSWORD, "This parameter is used to authenticate to the server with the provided username and password.");
		type.setOptional(false);
		types.add(type);

		// The default 10000 equals the fallback in getVfsOptions, so an unset value and the
		// default behave the same; 0 is allowed.
		type = new ParameterTypeInt(PARAMETER_CONNECT_TIMEOUT, "Sets the timeout for the initial control connection. If set to 0, no connect timeout will be set.", 0, Integer.MAX_VALUE, 10000);
		type.setOptional(false);
		types.add(type);

		// Optional with no default; getVfsOptions treats an unset value as 0, and only the SFTP
		// branch applies it.
		type = new ParameterTypeInt(PARAMETER_SESSION_TIMEOUT, "Sets the timeout value on Jsch session. 0 is unlimited.", 0, Integer.MAX_VALUE, true);
		types.add(type);

		// Defaults to "/". getVfsUri appends this text directly after host and port, so any value
		// given should begin with a slash.
		type = new ParameterTypeString(PARAMETER_ROOT_DIRECTORY, "OPTIONAL: The provided directory (e.g. \"/directory\" to chose the directory folder in "
				+ "the top layer as the selected root/working directory) will be set as new root directory, make sure that the provided directory is a sub dirctory "
				+ "of the original root directory of the targeted remote filesystem.", "/", false);
		type.setOptional(true);
		types.add(type);

		return types;
	}

}
