package com.elnoza.vfs2.impl;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.VirtualFileName;
import org.apache.commons.vfs2.impl.VirtualFileSystem;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.AbstractVfsContainer;

/**
 * This class allows to create {@link FileObject}s of type {@link VirtualFileSystem} via URI.
 *
 *
 */
public class VirtualFileProvider extends AbstractVfsContainer {
	/**
	 * Creates a new file object which should be the virtual representation of the given file. If
	 * the file {@code rootFile} has children, the {@link VirtualFileSystem} also will add these
	 * children on root level.
	 *
	 * @param rootFile
	 *            {@link FileObject} to be used as a basis for a new virtual file system
	 * @return root of the virtual file system that has {@code rootFile} mounted at "/"
	 * @throws FileSystemException
	 *             if the root name cannot be resolved or the file system cannot be created
	 */
	public FileObject createFileSystem(final FileObject rootFile) throws FileSystemException {
		// Resolving "/" against the given file's name yields the root name of that file's file
		// system, which becomes the virtual root. The manager must return an AbstractFileName for
		// the cast to hold.
		AbstractFileName rootName = (AbstractFileName) getContext().getFileSystemManager().resolveName(rootFile.getName(), "/");

		// The virtual file system reuses the options of the file system that rootFile belongs to.
		VirtualFileSystem fs = new VirtualFileSystem(rootName, rootFile.getFileSystem().getFileSystemOptions());
		// Registering the file system with this container initialises it before the junction is
		// added, and closes it when the container is closed.
		addComponent(fs);
		// Mounting rootFile at "/" makes its children appear at the virtual root level.
		fs.addJunction("/", rootFile);

		return fs.getRoot();
	}

	/**
	 * Creates a new empty virtual file system with the given URI as root.
	 *
	 * @param url
	 *            the address of the root
	 *
	 * @return the root of the new empty virtual file system
	 * @throws FileSystemException
	 *             if the file system cannot be created
	 */
	public FileObject createFileSystem(String url) throws FileSystemException {
		// url is passed as the first VirtualFileName argument, with "/" as the path and the root
		// typed as a folder.
		AbstractFileName rootName = new VirtualFileName(url, "/", FileType.FOLDER);

		// No options and no junctions are given, so the file system starts empty.
		VirtualFileSystem fs = new VirtualFileSystem(rootName, null);
		addComponent(fs);

		return fs.getRoot();
	}

	/**
	 * Closes the given file system.
	 *
	 * @param filesystem
	 *            {@link FileSystem} to be closed
	 */
	void closeFileSystem(FileSystem filesystem) {
		AbstractFileSystem fs = (AbstractFileSystem) filesystem;
		// The file system is removed from the container first, so closing the container later does
		// not close it a second time.
		removeComponent(fs);
		fs.close();
	}
}
