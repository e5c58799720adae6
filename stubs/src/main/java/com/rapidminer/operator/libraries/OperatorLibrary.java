// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.libraries;

/**
 * A library of operators that a process context makes available.
 */
public interface OperatorLibrary {
}
