// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository;

/**
 * On whose behalf repositories are accessed; the stand-in grants every accessor the same access.
 */
public interface RepositoryAccessor {
}
