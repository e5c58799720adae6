/*
 * Walks a remote VFS tree depth-first and passes each file it finds to a SimpleFileVisitor. Each
 * file is passed as a two-element array holding its base name and its parent path relative to the
 * start. Folders are descended after each child is refreshed, and the recursion always passes the
 * same start location along. Only visitFile is ever called, always with null attributes. VFS
 * errors and locations that are neither file nor folder are turned into NoSuchElementException.
 */
package com.elnoza.objects.files;

import com.elnoza.vfs2.impl.AdvancedVFS;

import java.io.IOException;
import java.nio.file.SimpleFileVisitor;
import java.util.NoSuchElementException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class RemoteFiles {

    /**
     * Callers start the walk by passing the start location as currentLocation too. Recursive calls
     * change only currentLocation, so the relative paths are always measured from the original
     * start.
     */
    public static void walkRemoteFileTree(final FileObject startLocation, final SimpleFileVisitor<String[]> fileVisitor, FileObject currentLocation) {
        String startLocationPublicUri = startLocation.getPublicURIString();
        try {
            FileObject parent = currentLocation.getParent();
            String parentRelativeToStart;
            // Direct children of the start location get "/" as parent path, and deeper entries
            // "/sub/dir/". A start location that is a file gets "/../", so that the start, the
            // path and the name lead back to it.
            if (parent == null || parent.getName().compareTo(startLocation.getName()) == 0) {
                parentRelativeToStart = "/";
            } else {
                parentRelativeToStart = startLocation.getName().getRelativeName(parent.getName());
                parentRelativeToStart = "/" + parentRelativeToStart + "/";
            }

            String baseName = currentLocation.getName().getBaseName();
            try {
                if (currentLocation.isFile()) {
                    // The FileVisitResult from visitFile is ignored. Returning TERMINATE or
                    // SKIP_SIBLINGS does not stop or prune the walk.
                    fileVisitor.visitFile(new String[] { baseName, parentRelativeToStart }, null);
                    return;
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
                throw new NoSuchElementException("Error while locating and visiting potential File '"
                        + startLocationPublicUri + "'. " + e.getMessage());
            } catch (IOException e) {
                // visitFile declares IOException, and any such exception is rethrown here without
                // its original message.
                throw new NoSuchElementException("Should never happen");
            }
            try {
                // Any location that is neither a file nor a folder aborts the whole walk, and the
                // message names its VFS type. A location that does not exist is one example.
                if (!currentLocation.isFolder()) {
                    throw new NoSuchElementException("Cannot handle found type \"" + currentLocation.getType().toString()
                            + "\" for selected location \"" + startLocationPublicUri + "\"");

                }
                for (FileObject child : currentLocation.getChildren()) {
                    try {
                        // Each child is refreshed first so that the isFile and isFolder checks in
                        // the recursive call read current state rather than cached information.
                        child.refresh();
                    } catch (FileSystemException e) {
                        throw new NoSuchElementException("Failed Refreshing information on: " + child.getPublicURIString());
                    }
                    // The recursion goes as deep as the tree does. A failure anywhere below aborts
                    // the whole walk.
                    walkRemoteFileTree(startLocation, fileVisitor, child);
                }

            } catch (FileSystemException e) {
                // Before the error is reported, the whole file system that the failing folder
                // belongs to is closed.
                AdvancedVFS.getManager().closeFileSystem(currentLocation.getFileSystem());
                e.printStackTrace();
                // This message names the start location, not the folder whose children failed.
                throw new NoSuchElementException("Error while retrieving children of " + startLocation.getPublicURIString()
                        + ". Received Error: " + e.getMessage());
            }

        } catch (FileSystemException e2) {
            // Failures from getParent or getManager are printed and reported to the caller.
            e2.printStackTrace();
            throw new NoSuchElementException("Error while walking " + startLocationPublicUri
                    + ". Received Error: " + e2.getMessage());

        }

    }
}
