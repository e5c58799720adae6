// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * Told about the progress of a long task.
 */
public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();

	void setMessage(String message);
}
