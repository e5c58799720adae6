package com.elnoza.tools;

import com.rapidminer.tools.plugin.Plugin;
import com.rapidminer.tools.plugin.PluginClassLoader;

import java.net.URL;

public class ClassLoaderHelper {

    private ClassLoaderHelper() {}

    /**
     * Determines the class loader to use for the resources of the given plugin. Outside of the
     * development environment, a context class loader that is not a {@link PluginClassLoader} is
     * replaced by the class loader of the plugin; if the plugin or its class loader cannot be
     * found, the major class loader is used.
     *
     * @param pluginId
     *            the id of the plugin you want to get it's {@link ClassLoader}
     * @return the most accurate {@link ClassLoader} for the plugin
     */
    public static ClassLoader getPluginMostAccurateClassLoader(String pluginId) {
        // detect the most relevant plugin and get it's class-loader
        ClassLoader pluginClassLoader = getContextClassLoader();
        // In the development environment the context class loader is always returned unchanged. A
        // context loader that is already a PluginClassLoader is kept even if it belongs to another
        // plugin, because its plugin is never compared with pluginId.
        if (!isInDevelopmentEnvironment() && !(pluginClassLoader instanceof PluginClassLoader)) {
            final Plugin thisExtension = Plugin.getPluginByExtensionId(pluginId);
            // The fallback below covers both an unknown plugin id and a plugin without a class
            // loader.
            if (thisExtension != null)
                pluginClassLoader = thisExtension.getClassLoader();
            // fall back to the major class loader
            if (thisExtension == null || pluginClassLoader == null) {
                pluginClassLoader = Plugin.getMajorClassLoader();
            }
        }
        return pluginClassLoader;
    }

    /**
     * Sets the context class loader of the current thread to the one returned by
     * {@link ClassLoaderHelper#getPluginMostAccurateClassLoader(String)}, unless running in the
     * development environment.
     *
     * @param pluginId
     *            the plugin id to curate it's {@link ClassLoader}
     * @throws SecurityException
     *             when the context class loader of the current thread cannot be set
     */
    public static void ensureCurrentThreadClassLoaderIsPluginAccurate(String pluginId) throws SecurityException {
        if (isInDevelopmentEnvironment())
            return;
        ClassLoader currentContextClassLoader = getContextClassLoader();
        ClassLoader mostAccuratePluginClassLoader = getPluginMostAccurateClassLoader(pluginId);
        // This is an identity check, so the thread's loader is only replaced when it is a
        // different object.
        if (currentContextClassLoader != mostAccuratePluginClassLoader) {
            Thread.currentThread().setContextClassLoader(mostAccuratePluginClassLoader);
        }
    }

    /**
     * @return true when the class path root of the context class loader exists and is not inside a
     *         jar
     */
    public static boolean isInDevelopmentEnvironment() {
        // The root of the class path is taken from the context class loader. A null root counts as
        // not being in development. Any protocol containing "jar" means packaged classes.
        final URL rootFolder = getContextClassLoader().getResource("");
        if (rootFolder == null)
            return false;
        return !rootFolder.getProtocol().contains("jar");
    }

    /**
     * @return the {@link ClassLoader} of the current {@link Thread}
     */
    public static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
