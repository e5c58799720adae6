/*
 * Iterates the data entries under a repository location. It visits the start folder's own entries
 * first, then each subfolder's entries in breadth-first order. Folders wait in a FIFO list: each
 * folder taken from the front adds its subfolders at the back and supplies the next entry
 * iterator. A start location that is not a folder is cast to a DataEntry and yields just that
 * entry.
 */
package com.elnoza.tools;

import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The {@link RepositoryIterator} makes a full breadth-first search on the folder tree, starting
 * from the initial folder.
 */
public class RepositoryIterator implements Iterator<Entry> {

    private LinkedList<Folder> folderStack = new LinkedList<>();
    private Iterator<DataEntry> entryIterator;

    public RepositoryIterator(RepositoryLocation repositoryLocation) throws RepositoryException {
        Entry startEntry = repositoryLocation.locateEntry();
        if (startEntry instanceof Folder) {
            Folder folder = (Folder) startEntry;
            // Only the first level of subfolders is queued here. Deeper levels are queued as
            // hasNext reaches each folder.
            folderStack.addAll(folder.getSubfolders());
            entryIterator = folder.getDataEntries().iterator();
        } else {
            entryIterator = Collections.singleton((DataEntry) startEntry).iterator();
        }
    }

    @Override
    public boolean hasNext() {
        if (entryIterator != null && entryIterator.hasNext()) {
            return true;
        }

        // walk down the tree and find the next folder containing entries
        while (!folderStack.isEmpty() && (entryIterator == null || !entryIterator.hasNext())) {
            Folder nextFolder = folderStack.pollFirst();
            try {
                folderStack.addAll(nextFolder.getSubfolders());

                // If getSubfolders throws, the folder is skipped. If only getDataEntries throws,
                // its subfolders are still queued. In both cases the exhausted iterator stays in
                // place, so the loop moves on to the next folder.
                entryIterator = nextFolder.getDataEntries().iterator();
            } catch (RepositoryException e) {
                // just ignore
            }
        }

        return entryIterator != null && entryIterator.hasNext();
    }

    @Override
    public Entry next() {
        // hasNext advances to the next folder that has entries, so next works without a prior
        // hasNext call.
        if (hasNext()) {
            return entryIterator.next();
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {

    }

}
