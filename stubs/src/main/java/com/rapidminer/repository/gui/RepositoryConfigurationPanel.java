// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository.gui;

/**
 * The panel that edits a repository's configuration; the stand-in has none.
 */
public interface RepositoryConfigurationPanel {
}
