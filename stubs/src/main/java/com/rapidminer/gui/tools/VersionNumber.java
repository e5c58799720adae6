// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import java.util.Arrays;

/**
 * A version number of the form major.minor.patch, ordered by its parts.
 */
public class VersionNumber implements Comparable<VersionNumber> {

	private final int[] parts;

	public VersionNumber(int major, int minor) {
		this(major, minor, 0);
	}

	public VersionNumber(int major, int minor, int patch) {
		parts = new int[] { major, minor, patch };
	}

	public int getMajorNumber() {
		return parts[0];
	}

	public int getMinorNumber() {
		return parts[1];
	}

	public int getPatchLevel() {
		return parts[2];
	}

	public boolean isAtLeast(int major, int minor, int patch) {
		return compareTo(new VersionNumber(major, minor, patch)) >= 0;
	}

	@Override
	public int compareTo(VersionNumber other) {
		return Arrays.compare(parts, other.parts);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && Arrays.equals(parts, ((VersionNumber) o).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return parts[0] + "." + parts[1] + "." + parts[2];
	}
}
