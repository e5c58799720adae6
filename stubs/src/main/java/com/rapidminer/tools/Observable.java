// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

/**
 * Something observers can watch.
 */
public interface Observable<A> {

	void addObserver(Observer<A> observer, boolean onEDT);

	void removeObserver(Observer<A> observer);
}
