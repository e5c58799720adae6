/*
 * Identifies a cache entry by the process location, the cache name and two parallel arrays of
 * macro names and their current values, so one cache name can hold a separate entry for each
 * combination of macro values. The three constructors differ only in where the location and the
 * macro values come from, and each ends by computing the hash once. The equals method rejects on
 * that stored hash first and then compares every field. The arrays are kept by reference, so
 * changing them afterwards would leave the stored hash out of step with equals.
 */
package com.elnoza.cache;

import com.rapidminer.MacroHandler;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.RepositoryLocation;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A composite (key) including environment elements such as the process location, the cache name,
 * and macro dependencies to enable multiple cache mutations in one process.
 * 
 * 
 */
public class CacheEntryKey implements Serializable {

	private static final long serialVersionUID = -52218268145199258L;

	public final String processLocation;
	public final String cacheName;
	public final String[] macroNames;
	public final String[] macroValues;

	/* for performance purposes we precompute the hash code */
	private int hashCode;

	/**
	 * Takes the macro values as given, so macroValues must line up index by index with macroNames.
	 */
	public CacheEntryKey(String processLocation, String cacheName, String[] macroNames, String[] macroValues) {
		this.processLocation = processLocation;
		this.cacheName = cacheName;
		this.macroNames = macroNames;
		this.macroValues = macroValues;
		this.hashCode = computeHashCode();
	}

	public CacheEntryKey(RepositoryLocation processLocation, MacroHandler handler, String cacheName, String[] macroDependencies) {
		// A process with no repository location gets "" as its location, so keys from such
		// processes still compare by name and macros.
		if (processLocation == null) {
			this.processLocation = "";
		} else {
			this.processLocation = processLocation.getAbsoluteLocation();
		}
		this.cacheName = cacheName;
		this.macroNames = macroDependencies;
		// One value slot per dependency name, filled in the same order, so the names and values
		// stay paired by index.
		this.macroValues = new String[macroNames.length];
		int i = 0;
		for (String macroName : macroNames) {
			macroValues[i] = handler.getMacro(macroName);
			i++;
		}
		this.hashCode = computeHashCode();
	}

	public CacheEntryKey(Operator operator, String cacheName, String[] macroDependencies) {
		// The operator's process supplies both the location and the macro handler.
		RepositoryLocation processLocation = operator.getProcess().getRepositoryLocation();
		if (processLocation == null) {
			this.processLocation = "";
		} else {
			this.processLocation = processLocation.getAbsoluteLocation();
		}
		this.cacheName = cacheName;
		this.macroNames = macroDependencies;
		this.macroValues = new String[macroNames.length];
		int i = 0;
		for (String macroName : macroNames) {
			macroValues[i] = operator.getProcess().getMacroHandler().getMacro(macroName);
			i++;
		}
		this.hashCode = computeHashCode();
	}

	/**
	 * Combines the fields with the usual 31-multiplier scheme; Arrays.hashCode gives 0 for a null
	 * array, so null fields hash without failing.
	 */
	private int computeHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cacheName == null) ? 0 : cacheName.hashCode());
		result = prime * result + Arrays.hashCode(macroNames);
		result = prime * result + Arrays.hashCode(macroValues);
		result = prime * result + ((processLocation == null) ? 0 : processLocation.hashCode());
		return result;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CacheEntryKey other = (CacheEntryKey) obj;
		// Keys with equal fields always have equal hashes, so a mismatch here proves inequality
		// before any string or array comparison.
		if (this.hashCode != other.hashCode)
			return false;
		if (cacheName == null) {
			if (other.cacheName != null)
				return false;
		} else if (!cacheName.equals(other.cacheName))
			return false;
		if (!Arrays.equals(macroNames, other.macroNames))
			return false;
		if (!Arrays.equals(macroValues, other.macroValues))
			return false;
		if (processLocation == null) {
			if (other.processLocation != null)
				return false;
		} else if (!processLocation.equals(other.processLocation))
			return false;
		return true;
	}

}
