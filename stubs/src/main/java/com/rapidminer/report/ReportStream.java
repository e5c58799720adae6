// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.report;

/**
 * A named report that a process writes to.
 */
public class ReportStream {

	private final String name;

	public ReportStream(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
