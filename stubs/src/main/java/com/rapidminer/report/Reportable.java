// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.report;

/**
 * Something a report can show.
 */
public interface Reportable {
}
