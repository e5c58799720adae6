// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.report;

/**
 * Marks what a renderer hands to reports.
 */
public interface Reportable {
}
