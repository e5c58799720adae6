// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator;

/**
 * An IO object that can be shown as a result.
 */
public interface ResultObject extends IOObject {

	String getName();
}
