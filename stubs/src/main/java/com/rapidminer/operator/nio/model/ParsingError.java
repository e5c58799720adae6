// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.nio.model;

/**
 * A cell that could not be read while importing.
 */
public class ParsingError {
}
