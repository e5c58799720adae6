package com.rapidminer.extension;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.tools.ParameterService;

import java.text.ParseException;

/**
 * The start class of the extension: the host calls {@link #initPlugin()} when it starts.
 */
public final class PluginInitJackhammerExtension {

	/** The licensed product; its public key resource is not part of the project. */
	public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation("rmx_toolkit",
			PluginInitJackhammerExtension.class.getResourceAsStream("/owc.publicKey"));

	/** The version of this extension. */
	public static final VersionNumber VERSION = new VersionNumber(1, 0, 0);

	private PluginInitJackhammerExtension() {
	}

	/** Reads a setting of the host. */
	public static String getParameterValue(String key) {
		return ParameterService.getParameterValue(key);
	}

	/** Registers the licence settings and the licensed product. */
	public static void initPlugin() {
		LicenseManager.registerParameters(PRODUCT_INFORMATION.getProductName());
		LicenseManager.manageProduct(PRODUCT_INFORMATION, VERSION, new VersionHistory() {

			{
				try {
					put(VERSION, "2026-12-17");
				} catch (ParseException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
