// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules whose functions every parser the host builds knows, by module key.
 */
public class ExpressionRegistry {

	public static final ExpressionRegistry INSTANCE = new ExpressionRegistry();

	private final Map<String, ExpressionParserModule> modules = new LinkedHashMap<>();

	public synchronized void register(ExpressionParserModule module) {
		modules.put(module.getKey(), module);
	}

	/** The functions of all registered modules. */
	public synchronized List<Function> getAllFunctions() {
		List<Function> functions = new ArrayList<>();
		modules.values().forEach(module -> functions.addAll(module.getFunctions()));
		return functions;
	}
}
