// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

/**
 * Computes a number.
 */
public interface DoubleCallable {

	double call() throws Exception;
}
