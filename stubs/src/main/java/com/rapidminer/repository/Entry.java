// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

/**
 * Something stored in a repository.
 */
public interface Entry {
}
