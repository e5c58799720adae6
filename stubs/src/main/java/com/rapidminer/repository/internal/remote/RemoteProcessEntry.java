// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.repository.internal.remote;

import com.rapidminer.repository.ProcessEntry;

/**
 * A process entry of a remote server repository. No remote server is part of the stand-in, so
 * nothing implements it; callers only test entries against it.
 */
public interface RemoteProcessEntry extends ProcessEntry {
}
