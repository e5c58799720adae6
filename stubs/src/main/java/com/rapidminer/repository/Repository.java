// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.rapidminer.repository.gui.RepositoryConfigurationPanel;

/**
 * A repository: the root folder of a tree of entries, mounted by the {@link RepositoryManager}.
 */
public interface Repository extends Folder {

	void addRepositoryListener(RepositoryListener l);

	void removeRepositoryListener(RepositoryListener l);

	/** The entry at the path inside this repository, or null. */
	Entry locate(String entry) throws RepositoryException;

	String getState();

	String getIconName();

	/** The repository's configuration as XML, for repositories that {@link #shouldSave()}. */
	Element createXML(Document doc);

	boolean shouldSave();

	void postInstall();

	void preRemove();

	boolean isConfigurable();

	RepositoryConfigurationPanel makeConfigurationPanel();

	default boolean supportsConnections() {
		return false;
	}
}
