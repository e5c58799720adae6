// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.rapidminer.parameter.ParameterType;

/**
 * The host's settings. They persist in a properties file in the folder named by the system property
 * {@value #PROPERTY_USER_HOME}, by default {@code ~/.RapidMiner}.
 */
public class ParameterService {

	/** System property naming the settings folder. */
	public static final String PROPERTY_USER_HOME = "rapidminer.user-home";

	private static final String SETTINGS_FILE = "rapidminer-settings.cfg";

	private static final Map<String, ParameterType> TYPES = new LinkedHashMap<>();
	private static final Map<String, String> GROUPS = new LinkedHashMap<>();
	private static Properties values;

	/** The settings file. */
	public static File getSettingsFile() {
		String home = System.getProperty(PROPERTY_USER_HOME, System.getProperty("user.home") + File.separator + ".RapidMiner");
		return new File(home, SETTINGS_FILE);
	}

	private static synchronized Properties values() {
		if (values == null) {
			values = new Properties();
			File file = getSettingsFile();
			if (file.exists()) {
				try (Reader reader = new FileReader(file)) {
					values.load(reader);
				} catch (IOException e) {
					LogService.getRoot().warning("Cannot read settings: " + e);
				}
			}
		}
		return values;
	}

	/** Registers a setting in a group of the preferences. */
	public static void registerParameter(ParameterType type, String group) {
		TYPES.put(type.getKey(), type);
		GROUPS.put(type.getKey(), group);
	}

	/** The value of a setting, its default when unset, or null. */
	public static String getParameterValue(String key) {
		String value = values().getProperty(key);
		if (value == null && TYPES.containsKey(key)) {
			return TYPES.get(key).getDefaultValueAsString();
		}
		return value;
	}

	public static void setParameterValue(String key, String value) {
		if (value == null) {
			values().remove(key);
		} else {
			values().setProperty(key, value);
		}
	}

	/** Writes all values to the settings file. */
	public static void saveParameters() {
		File file = getSettingsFile();
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			values().store(writer, "settings");
		} catch (IOException e) {
			LogService.getRoot().warning("Cannot save settings: " + e);
		}
	}
}
