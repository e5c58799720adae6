// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rapidminer.operator.Operator;

/**
 * A process's macros, and the substitution of %{name} in parameter values. Besides the defined
 * macros, the predefined ones describe the process and the operator that reads a value.
 */
public class MacroHandler {

	private static final String[] PREDEFINED_MACROS = { "process_name", "process_file", "process_path", "process_start", "t", "n",
			"operator_name", "a", "execution_count", "b" };

	private static final Pattern MACRO = Pattern.compile("%\\{([^}]*)\\}");

	private final Process process;
	private final Map<String, String> macros = new LinkedHashMap<>();
	private final ThreadLocal<Map<String, String>> taskMacros = new ThreadLocal<>();
	private Date processStart = new Date();

	public MacroHandler(Process process) {
		this.process = process;
	}

	/** Forgets the defined macros and marks the start of a run. */
	public void clear() {
		macros.clear();
		processStart = new Date();
	}

	/** The macros the calling thread sees: those of the task it runs, or else the process's. */
	private Map<String, String> visibleMacros() {
		Map<String, String> task = taskMacros.get();
		return task != null ? task : macros;
	}

	/**
	 * Wraps a task so that it works on its own copy of the macros the calling thread sees now. When
	 * keep is set, the task's macros are copied back to those afterwards.
	 */
	public <T> Callable<T> inOwnScope(Callable<T> task, boolean keep) {
		Map<String, String> outer = visibleMacros();
		Map<String, String> start = new LinkedHashMap<>(outer);
		return () -> {
			Map<String, String> previous = taskMacros.get();
			Map<String, String> own = new LinkedHashMap<>(start);
			taskMacros.set(own);
			try {
				T result = task.call();
				if (keep) {
					outer.putAll(own);
				}
				return result;
			} finally {
				taskMacros.set(previous);
			}
		};
	}

	public void addMacro(String name, String value) {
		if (name != null && !name.isEmpty()) {
			visibleMacros().put(name, value);
		}
	}

	public void removeMacro(String name) {
		visibleMacros().remove(name);
	}

	/** The defined macro, or else the predefined one that needs no operator, or null. */
	public String getMacro(String name) {
		return getMacro(name, null);
	}

	/** The defined or predefined macro, as seen by the operator, or null. */
	public String getMacro(String name, Operator operator) {
		String value = visibleMacros().get(name);
		return value != null ? value : getPredefinedMacro(name, operator);
	}

	public Iterator<String> getDefinedMacroNames() {
		return visibleMacros().keySet().iterator();
	}

	public String[] getAllPredefinedMacros() {
		return PREDEFINED_MACROS.clone();
	}

	private String getPredefinedMacro(String name, Operator operator) {
		switch (name) {
			case "process_name":
				return process.getProcessLocation() == null ? null : process.getProcessLocation().getShortName();
			case "process_file":
				return process.getProcessLocation() == null ? null : process.getProcessLocation().getShortName() + ".rmp";
			case "process_path":
				return process.getProcessLocation() == null ? null : process.getProcessLocation().toString();
			case "process_start":
				return new SimpleDateFormat("yyyy_MM_dd-a_KK_mm_ss").format(processStart);
			case "t":
				return new SimpleDateFormat("yyyy_MM_dd-a_KK_mm_ss").format(new Date());
			default:
				return resolveOperatorMacro(name, operator);
		}
	}

	private static String resolveOperatorMacro(String name, Operator operator) {
		if (operator == null) {
			return null;
		}
		switch (name) {
			case "n":
			case "operator_name":
				return operator.getName();
			case "a":
			case "execution_count":
				return String.valueOf(operator.getApplyCount());
			case "b":
				return String.valueOf(operator.getApplyCount() + 1);
			default:
				return null;
		}
	}

	/** Replaces each %{name} by its macro's value; unknown macros stay as they are. */
	public String resolveMacros(String value, Operator operator) {
		return resolve(value, name -> getMacro(name, operator));
	}

	/** Replaces the macros that describe the operator, for an operator outside a process. */
	public static String resolveOperatorMacros(String value, Operator operator) {
		return resolve(value, name -> resolveOperatorMacro(name, operator));
	}

	private static String resolve(String value, java.util.function.Function<String, String> lookup) {
		if (value == null || !value.contains("%{")) {
			return value;
		}
		Matcher matcher = MACRO.matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement = lookup.apply(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
