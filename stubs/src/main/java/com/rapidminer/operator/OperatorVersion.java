// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

import com.rapidminer.gui.tools.VersionNumber;

/**
 * The version whose behaviour an operator keeps.
 */
public class OperatorVersion extends VersionNumber {

	public OperatorVersion(int major, int minor, int patch) {
		super(major, minor, patch);
	}

	public static OperatorVersion asNewOperatorVersion(VersionNumber version) {
		return new OperatorVersion(version.getMajorNumber(), version.getMinorNumber(), version.getPatchLevel());
	}

	public boolean isAtMost(OperatorVersion other) {
		return compareTo(other) <= 0;
	}
}
