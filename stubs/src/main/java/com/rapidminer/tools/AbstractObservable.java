// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps observers and tells them of updates.
 */
public class AbstractObservable<A> implements Observable<A> {

	private final List<Observer<A>> observers = new ArrayList<>();

	@Override
	public void addObserver(Observer<A> observer, boolean onEDT) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(Observer<A> observer) {
		observers.remove(observer);
	}

	protected void fireUpdate(A argument) {
		for (Observer<A> observer : new ArrayList<>(observers)) {
			observer.update(this, argument);
		}
	}
}
