// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import java.util.List;

/**
 * Functions a plug-in hands to the host's expression parsers.
 */
public interface ExpressionParserModule {

	String getKey();

	List<Function> getFunctions();
}
