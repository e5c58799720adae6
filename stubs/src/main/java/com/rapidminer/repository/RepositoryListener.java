// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import java.util.EventListener;

/**
 * Told about changes of a repository's entries.
 */
public interface RepositoryListener extends EventListener {

	void entryAdded(Entry newEntry, Folder parent);

	void entryChanged(Entry entry);

	void entryRemoved(Entry removedEntry, Folder parent, int oldIndex);

	void folderRefreshed(Folder folder);
}
