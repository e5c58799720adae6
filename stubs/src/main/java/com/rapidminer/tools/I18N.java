// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The host's message bundles: errors, GUI texts and settings texts, each joined from the host's
 * bundle and those the plug-ins register.
 */
public class I18N {

	/** A bundle that looks a key up in several bundles, the first that has it wins. */
	private static class JoinedBundle extends ResourceBundle {

		private final List<ResourceBundle> parts = new ArrayList<>();

		@Override
		protected Object handleGetObject(String key) {
			for (ResourceBundle part : parts) {
				if (part.containsKey(key)) {
					return part.getObject(key);
				}
			}
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			List<String> keys = new ArrayList<>();
			parts.forEach(part -> keys.addAll(part.keySet()));
			return Collections.enumeration(keys);
		}
	}

	private static final JoinedBundle ERRORS = load("Errors");
	private static final JoinedBundle GUI = load("GUI");
	private static final JoinedBundle SETTINGS = load("Settings");

	private static JoinedBundle load(String name) {
		JoinedBundle bundle = new JoinedBundle();
		try {
			bundle.parts.add(ResourceBundle.getBundle("com.rapidminer.resources.i18n." + name));
		} catch (MissingResourceException e) {
			// the host has no texts of this kind
		}
		return bundle;
	}

	/** Adds a plug-in's bundles, e.g. base name com.rapidminer.resources.i18n.ErrorsToolkit. */
	public static void registerBundles(String errors, String gui, String settings) {
		for (String[] pair : Arrays.asList(new String[] { errors, "e" }, new String[] { gui, "g" }, new String[] { settings, "s" })) {
			try {
				ResourceBundle bundle = ResourceBundle.getBundle(pair[0]);
				JoinedBundle target = pair[1].equals("e") ? ERRORS : pair[1].equals("g") ? GUI : SETTINGS;
				if (!target.parts.contains(bundle)) {
					target.parts.add(bundle);
				}
			} catch (MissingResourceException e) {
				// the plug-in has no texts of this kind
			}
		}
	}

	public static ResourceBundle getGUIBundle() {
		return GUI;
	}

	public static ResourceBundle getSettingsBundle() {
		return SETTINGS;
	}

	/** The formatted message, or null when the bundle lacks the key. */
	public static String getMessageOrNull(ResourceBundle bundle, String key, Object... arguments) {
		if (!bundle.containsKey(key)) {
			return null;
		}
		String text = bundle.getString(key);
		return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
	}

	/** The formatted message, or the key and arguments when the bundle lacks it. */
	public static String getMessage(ResourceBundle bundle, String key, Object... arguments) {
		String message = getMessageOrNull(bundle, key, arguments);
		return message != null ? message : key + (arguments == null || arguments.length == 0 ? "" : " " + Arrays.toString(arguments));
	}

	public static String getErrorMessage(String key, Object... arguments) {
		return getMessage(ERRORS, key, arguments);
	}

	public static String getGUIMessage(String key, Object... arguments) {
		return getMessage(GUI, key, arguments);
	}
}
