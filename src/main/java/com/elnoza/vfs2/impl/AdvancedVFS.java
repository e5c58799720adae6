package com.elnoza.vfs2.impl;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.impl.VirtualFileSystem;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;

/**
 * The one Commons VFS manager the plug-in shares, with the ftp, ftps, sftp and local file
 * providers. Its file systems are closed through this package's {@link VirtualFileProvider}.
 */
public final class AdvancedVFS {

	/**
	 * A manager whose virtual file systems belong to this package's provider.
	 */
	public static final class AdvancedFileSystemManager extends DefaultFileSystemManager {

		private final VirtualFileProvider virtualFileProvider = new VirtualFileProvider();

		/** Virtual file systems are closed by this package's provider, the others by their own. */
		@Override
		public void closeFileSystem(FileSystem filesystem) {
			if (filesystem instanceof VirtualFileSystem) {
				getFilesCache().clear(filesystem);
				virtualFileProvider.closeFileSystem(filesystem);
			} else {
				super.closeFileSystem(filesystem);
			}
		}
	}

	private static AdvancedFileSystemManager manager;

	private AdvancedVFS() {
	}

	/** The shared manager, set up on the first call. */
	public static synchronized AdvancedFileSystemManager getManager() throws FileSystemException {
		if (manager == null) {
			AdvancedFileSystemManager created = new AdvancedFileSystemManager();
			created.addProvider("ftp", new FtpFileProvider());
			created.addProvider("ftps", new FtpsFileProvider());
			created.addProvider("sftp", new SftpFileProvider());
			created.addProvider("file", new DefaultLocalFileProvider());
			created.init();
			manager = created;
		}
		return manager;
	}
}
