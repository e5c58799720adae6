// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * Told when an observable changes.
 */
public interface Observer<A> {

	void update(Observable<A> observable, A argument);
}
