// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.wizards;

/**
 * Told about the outcome of a configuration wizard.
 */
public interface ConfigurationListener {
}
