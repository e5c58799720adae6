// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

/**
 * What a process is run with from outside.
 */
public class ProcessContext {
}
