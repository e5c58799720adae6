package com.elnoza.tools.files.remote;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.connection.ConnectionInformationContainerIOObject;
import com.rapidminer.connection.configuration.ConnectionConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Real SFTP (Apache MINA SSHD) and FTP (Apache FtpServer) servers of a folder on a port of the
 * loopback address, for one user, and the remote file connections to them. Started by main, they
 * serve the folder until stopped: {@code RemoteFileTestServers SFTP_PORT FTP_PORT FOLDER}.
 */
public final class RemoteFileTestServers {

	public static final String USER = "tester";
	public static final String PASSWORD = "secret";
	public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

	private RemoteFileTestServers() {
	}

	/** A started SFTP server of the folder, on a free port for 0; getPort() gives the port. */
	public static SshServer sftp(File folder, int port) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(HOST);
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toPath()));
		server.start();
		return server;
	}

	/** A started FTP server of the folder, on a free port for 0; ftpPort(server) gives the port. */
	public static FtpServer ftp(File folder, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(folder.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int ftpPort(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/** A stored remote file connection of the protocol ("SFTP", "FTP") to the port of this machine. */
	public static ConnectionInformationContainerIOObject connection(String protocol, int port) {
		Map<String, String> values = Map.of("connection_type", protocol, "host", HOST, "port_" + protocol.toLowerCase(), String.valueOf(port), "username",
				USER, "password", PASSWORD, "root_directory", "/");
		return new ConnectionInformationContainerIOObject(new ConnectionInformation(new ConnectionConfiguration(protocol + " server",
				"toolkit:RemoteFileConnection", values)));
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[2]).getAbsoluteFile();
		Files.createDirectories(folder.toPath());
		sftp(folder, Integer.parseInt(args[0]));
		ftp(folder, Integer.parseInt(args[1]));
		Thread.currentThread().join();
	}
}
