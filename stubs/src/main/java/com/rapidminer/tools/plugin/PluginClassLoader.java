// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader the host gives a packaged plug-in.
 */
public class PluginClassLoader extends URLClassLoader {

	public PluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
