// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.rapidminer.operator.libraries.OperatorLibrary;
import com.rapidminer.tools.Observable;
import com.rapidminer.tools.Observer;
import com.rapidminer.tools.container.Pair;

/**
 * What a process is run with from outside: the macros it starts with, the repository locations its
 * inputs are read from when none are given, and those of its outputs. Observers are told of each
 * change.
 */
public class ProcessContext implements Observable<ProcessContext>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<Pair<String, String>> macros = new ArrayList<>();
	private List<String> inputRepositoryLocations = new ArrayList<>();
	private List<String> outputRepositoryLocations = new ArrayList<>();
	private final List<OperatorLibrary> operatorLibraries = new ArrayList<>();
	private final transient LinkedList<Observer<ProcessContext>> observers = new LinkedList<>();

	public List<Pair<String, String>> getMacros() {
		return macros;
	}

	public void setMacros(List<Pair<String, String>> macros) {
		this.macros = new ArrayList<>(macros);
		fireUpdate();
	}

	public List<String> getInputRepositoryLocations() {
		return inputRepositoryLocations;
	}

	public void setInputRepositoryLocations(List<String> locations) {
		this.inputRepositoryLocations = new ArrayList<>(locations);
		fireUpdate();
	}

	public List<String> getOutputRepositoryLocations() {
		return outputRepositoryLocations;
	}

	/** Sets the location of input index, growing the list as needed. */
	public void setInputRepositoryLocation(int index, String location) {
		set(inputRepositoryLocations, index, location);
	}

	/** Sets the location of output index, growing the list as needed. */
	public void setOutputRepositoryLocation(int index, String location) {
		set(outputRepositoryLocations, index, location);
	}

	private void set(List<String> locations, int index, String location) {
		while (locations.size() <= index) {
			locations.add(null);
		}
		locations.set(index, location);
		fireUpdate();
	}

	public List<OperatorLibrary> getOperatorLibraries() {
		return operatorLibraries;
	}

	@Override
	public void addObserver(Observer<ProcessContext> observer, boolean onEDT) {
		observers.addLast(observer);
	}

	/** Adds the observer to be told before the others. */
	public void addObserverAsFirst(Observer<ProcessContext> observer, boolean onEDT) {
		observers.addFirst(observer);
	}

	@Override
	public void removeObserver(Observer<ProcessContext> observer) {
		observers.remove(observer);
	}

	private void fireUpdate() {
		if (observers != null) {
			for (Observer<ProcessContext> observer : new ArrayList<>(observers)) {
				observer.update(this, this);
			}
		}
	}
}
