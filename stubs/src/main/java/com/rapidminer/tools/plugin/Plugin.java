// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.rapidminer.RapidMiner;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.renderer.RendererService;
import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.tools.I18N;
import com.rapidminer.tools.OperatorService;
import com.rapidminer.tools.XMLException;

/**
 * A plug-in the host starts: its name, operator namespace and start class. Its resources follow
 * the host's naming: com/rapidminer/resources/OperatorsNAME.xml, ioobjectsNAME.xml and the bundles
 * com.rapidminer.resources.i18n.ErrorsNAME, GUINAME and SettingsNAME.
 */
public class Plugin {

	/** The plug-ins on the class path. */
	private static final List<Plugin> PLUGINS = List.of(new Plugin("Toolkit", "toolkit", "com.rapidminer.extension.PluginInitJackhammerExtension"));

	private final String name;
	private final String namespace;
	private final String initClassName;

	public Plugin(String name, String namespace, String initClassName) {
		this.name = name;
		this.namespace = namespace;
		this.initClassName = initClassName;
	}

	public String getName() {
		return name;
	}

	public String getExtensionId() {
		return "rmx_" + namespace;
	}

	/** The host version the plug-ins here are built against. */
	public VersionNumber getNecessaryRapidMinerVersion() {
		return RapidMiner.getVersion();
	}

	public static Plugin getPluginByExtensionId(String extensionId) {
		for (Plugin plugin : PLUGINS) {
			if (plugin.getExtensionId().equals(extensionId)) {
				return plugin;
			}
		}
		return null;
	}

	/** The class loader of the plug-in's classes. */
	public ClassLoader getClassLoader() {
		return getMajorClassLoader();
	}

	public static ClassLoader getMajorClassLoader() {
		return Plugin.class.getClassLoader();
	}

	/** Loads each plug-in's resources, registers its operators and calls its initPlugin(). */
	public static void initAll() {
		for (Plugin plugin : PLUGINS) {
			plugin.init();
		}
	}

	/** Calls each plug-in's initGui(MainFrame), once the host's main window exists. */
	public static void initPluginGuis(MainFrame mainFrame) {
		for (Plugin plugin : PLUGINS) {
			try {
				Class.forName(plugin.initClassName, true, getMajorClassLoader()).getMethod("initGui", MainFrame.class).invoke(null, mainFrame);
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				// the plug-in is not on the class path or has no GUI part
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot start the GUI of plug-in " + plugin.name + ": " + e, e);
			}
		}
	}

	private void init() {
		String base = "com.rapidminer.resources.i18n.";
		I18N.registerBundles(base + "Errors" + name, base + "GUI" + name, base + "Settings" + name);
		try (InputStream operators = getMajorClassLoader().getResourceAsStream("com/rapidminer/resources/Operators" + name + ".xml")) {
			if (operators != null) {
				OperatorService.registerOperators(operators, namespace, getMajorClassLoader());
			}
			try (InputStream ioObjects = getMajorClassLoader().getResourceAsStream("com/rapidminer/resources/ioobjects" + name + ".xml")) {
				if (ioObjects != null) {
					RendererService.registerIOObjects(ioObjects, getMajorClassLoader());
				}
			}
			Class.forName(initClassName, true, getMajorClassLoader()).getMethod("initPlugin").invoke(null);
		} catch (ClassNotFoundException e) {
			// the plug-in is not on the class path
		} catch (java.io.IOException | ReflectiveOperationException | XMLException e) {
			throw new IllegalStateException("Cannot start plug-in " + name + ": " + e, e);
		}
	}
}
