/*
 * Wraps a Commons VFS file object as a RapidMiner file object, so that remote content can be read
 * as a stream or as a local file. Both openStream and getFile build a remote task and run it
 * through RemoteFileSystemOperations, passing the delay and retry count fixed at construction.
 * getFile keeps the local copy it gets in a transient field and reuses it while that file still
 * exists. When serialized, the object replaces itself with a BufferedFileObject that holds the
 * whole content, because the VFS object cannot be written.
 */
package com.elnoza.objects.files;

import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.elnoza.tools.files.remote.tasks.RetrieveInputStreamTask;
import com.elnoza.tools.files.remote.tasks.WriteToLocalCheck;
import com.elnoza.vfs2.impl.AdvancedVFS;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.logging.Level;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public class RemoteFileObject extends FileObject {

    private static final long serialVersionUID = 5269550059819043862L;

    /**
     * These are the defaults used by the two-argument constructor: no retries and a 1000 ms delay.
     * Both values are handed to every performRemoteFileSystemTask call.
     */
    public static final int NUMBER_OF_REMOTE_OPERATION_RETRIES = 0;
    public static final long DELAY_BEFORE_RETRIES = 1 * 1000;

    /**
     * These fields are final and package-visible. The retry settings stay fixed for the whole life
     * of the object.
     */
    final org.apache.commons.vfs2.FileObject vfsFileObject;
    final int numberOfRetries;
    final long delay;
    final String localName;

    /**
     * The local copy made by the first getFile call.
     */
    private transient File tempFile = null;

    public RemoteFileObject(org.apache.commons.vfs2.FileObject vfsFileObject, String localName) {
        this(vfsFileObject, localName, NUMBER_OF_REMOTE_OPERATION_RETRIES, DELAY_BEFORE_RETRIES);
    }

    public RemoteFileObject(org.apache.commons.vfs2.FileObject vfsFileObject, String localName, int numberOfRetries, long delay) {
        this.vfsFileObject = vfsFileObject;
        this.numberOfRetries = numberOfRetries;
        String tempName = localName;
        // All trailing slashes are stripped, so "data/out//" becomes "data/out". A name made only
        // of slashes becomes empty. The stripped name goes to WriteToLocalCheck and is what
        // getFilename returns.
        while (tempName.endsWith("/")) {
            tempName = tempName.substring(0, tempName.length() - 1);
        }
        this.localName = tempName;
        this.delay = delay;
    }

    @Override
    public InputStream openStream() throws OperatorException {
        FileSystemManager manager;
        try {
            // The manager is fetched again on each call. Failing to get it is reported as a
            // UserError before any remote work starts.
            manager = AdvancedVFS.getManager();
        } catch (FileSystemException e1) {
            throw new UserError(null, e1, "toolkit.remote_files.file_system_manager_fail", e1.getMessage());
        }

        RetrieveInputStreamTask inputStreamTask = new RetrieveInputStreamTask(manager, getVfsFileObject());

        try {
            // The stream comes from the task, and the caller must close it. writeReplace does this
            // with try-with-resources.
            return RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(null, inputStreamTask, delay, numberOfRetries);
        } catch (RemoteFileSystemTaskFailedException e) {
            // A failed task, including one that failed after its retries, reaches the caller only
            // as the UserError the exception carries.
            throw e.getUserError();
        }
    }

    @Override
    public File getFile() throws OperatorException {
        return getFile(0);
    }

    /**
     * The method is synchronized, so two threads calling at once make only one local copy. The
     * second thread finds tempFile already set.
     */
    public synchronized File getFile(int currentTry) throws OperatorException {
        // The cached copy is reused only while it is still on disk. If it was deleted, the remote
        // file is copied again and the cache is replaced.
        if (tempFile != null && tempFile.exists()) {
            return tempFile;
        }

        WriteToLocalCheck writeToLocal = new WriteToLocalCheck(null, localName, vfsFileObject);

        File file;
        try {
            file = RemoteFileSystemOperations.getInstance().performRemoteFileSystemTask(null, writeToLocal, delay, numberOfRetries);
        } catch (RemoteFileSystemTaskFailedException e) {
            throw e.getUserError();
        }

        tempFile = file;
        return file;

    }

    public long getLength() throws OperatorException {
        try {
            // The size is read directly from the VFS content. This call does not go through the
            // retry task.
            return vfsFileObject.getContent().getSize();
        } catch (FileSystemException e) {
            throw new UserError(null, "");
        }

    }

    private void logRetry(String file, int numberOfRetry, UserError e) {
        String errorMessage;
        // If no error is given, the log message says "No Reason found" instead of a message.
        if (e != null) {
            errorMessage = e.getMessage();
        } else {
            errorMessage = "No Reason found";
        }
        LogService.getRoot().log(Level.WARNING, "Retrying to retrieve the targeted file ''" + file + "'' for the " + (numberOfRetry)
                + " time, after it failed because of ''" + errorMessage + "''.");
    }

    @Override
    public String toString() {
        // The description separates the local name and the remote URI with HTML line breaks.
        return "<br>Localname: \t" + localName + "<br>RemoteUrl:\t" + getVfsFileObject().getPublicURIString() + ".";
    }

    public String getFilename() {
        return localName;
    }

    @Override
    public String getSource() {
        return this.vfsFileObject.getPublicURIString();
    }

    public org.apache.commons.vfs2.FileObject getVfsFileObject() {
        return vfsFileObject;
    }

    /**
     * The VFS file object cannot be written, so a stored, cached or copied remote file becomes a
     * file held in memory with the content, annotations and source.
     */
    private Object writeReplace() throws ObjectStreamException {
        // The whole remote content is read into memory through the same task-and-retry path as
        // openStream. Annotations and source are copied onto the buffered replacement. Any read
        // failure becomes a NotSerializableException that names the source.
        try (InputStream in = openStream()) {
            BufferedFileObject copy = new BufferedFileObject(in.readAllBytes());
            copy.getAnnotations().putAll(getAnnotations());
            copy.setSource(getSource());
            return copy;
        } catch (IOException | OperatorException e) {
            throw new NotSerializableException(getSource() + ": " + e.getMessage());
        }
    }

}
