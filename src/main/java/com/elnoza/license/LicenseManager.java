/*
 * Keeps the license status of each managed product in static maps and sets keyed by product name,
 * reading the license key and licensee e-mail from ParameterService values. manageProduct stores a
 * product's information, version and history, then calls update. update builds a License from the
 * product's public key and the assembled key, and adds the product to the valid set and, if
 * maintained, the valid-and-maintained set. The two check methods answer from those sets and rerun
 * update only on a miss. Nothing is ever removed from the sets, and the log counters are shared by
 * all products.
 */
package com.elnoza.license;

import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.tools.ParameterService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseManager {

	public static final String PARAMETER_SUFFIX_EMAIL = ".email";

	public static final String PARAMETER_SUFFIX_LICENSE_KEY = ".license_key";

	private static final Set<String> MANAGED_PRODUCTS = new HashSet<>();
	private static final HashMap<String, License> PRODUCT_LICENSES = new HashMap<>();
	private static final HashMap<String, VersionHistory> PRODUCT_HISTORIES = new HashMap<>();
	private static final HashMap<String, VersionNumber> PRODUCT_VERSIONS = new HashMap<>();
	private static final HashMap<String, ProductInformation> PRODUCTS_INFORMATION = new HashMap<>();

	private static final Set<String> VALID_AND_MAINTAINED_PRODUCTS = new HashSet<>();
	private static final Set<String> VALID_PRODUCTS = new HashSet<>();

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());
	/**
	 * Shared across all products: 0 means nothing logged yet, 1 means validity was logged, 2 means
	 * maintenance was logged, -1 means a mismatch was logged and -2 means an expiry was logged.
	 * Each branch of update logs only when the counter is not already at its own level, so a
	 * repeated message is not written again.
	 */
	private static int logState = 0;
	/**
	 * Set to 1 after the first getEmailAddress call for any product, so only that first lookup
	 * writes its detailed log lines.
	 */
	private static int logEmailState = 0;
	private static int logKeyState = 0;

	/**
	 * Creates two string settings in the "Licenses" group, for example "myext.license_key" and
	 * "myext.email" when the product name is "myext".
	 */
	public static void registerParameters(final String productName) {
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_LICENSE_KEY,
				"This is the license key you received after purchasing this extension."), "Licenses");
		ParameterService.registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_EMAIL,
				"This is the email address you registered this extension for. Please not that only the correct combination of license key and email will work."),
				"Licenses");
	}

	/**
	 * update needs the product information stored here to get the public key when a key is
	 * present, so this method must run before update for that product.
	 */
	public static void manageProduct(ProductInformation productInformation, VersionNumber productVersion, VersionHistory versionHistory) {
		String productName = productInformation.getProductName();
		MANAGED_PRODUCTS.add(productName);
		PRODUCT_HISTORIES.put(productName, versionHistory);
		PRODUCT_VERSIONS.put(productName, productVersion);
		PRODUCTS_INFORMATION.put(productName, productInformation);
		update(productName);
	}
	
	public static VersionNumber getCurrentVersion(String productName) {
		return PRODUCT_VERSIONS.get(productName);
	}

	public static void update(String productName) {
		String licenseKey = getLicenseKey(productName);
		// A missing e-mail is checked as an empty one.
		String emailAddress = Objects.toString(getEmailAddress(productName), "");
		// With no key, nothing is parsed and both sets keep whatever an earlier call put in them.
		if (!licenseKey.isEmpty()) {
			try {
				// The license is stored before it is checked, so getLicense returns it even when
				// it is invalid. If an IOException is thrown, the previous stored license and set
				// membership stay as they were.
				License license = new License(PRODUCTS_INFORMATION.get(productName).getProductPublicKey(), licenseKey);
				PRODUCT_LICENSES.put(productName, license);
				if (license.isValid(productName, emailAddress)) {
					if (logState < 1) {
						LOGGER.log(Level.INFO, productName + ": License valid from " + license.getLicenseDateStart() + " until "
								+ license.getLicenseDateEnd());
						logState = 1;
					}
					VALID_PRODUCTS.add(productName);
					// Maintenance is checked only for a valid license, so every maintained product
					// is also in VALID_PRODUCTS.
					if (license.isMaintained(PRODUCT_VERSIONS.get(productName), PRODUCT_HISTORIES.get(productName))) {
						if (logState < 2) {
							LOGGER.log(Level.INFO, productName + ": Supported until " + license.getMaintenanceDateEnd());
							logState = 2;
						}
						VALID_AND_MAINTAINED_PRODUCTS.add(productName);
					}
				} else {
					// An invalid license whose product and e-mail still match is reported as
					// expired.
					if (!license.isMatching(productName, emailAddress)) {
						if (logState >= 0) {

							System.err.println(productName + ": License not for product " + productName + " and user " + emailAddress);
							LOGGER.log(Level.WARNING, productName + ": License not for product " + productName + " and user " + emailAddress);
							logState = -1;
						}
					} else {
						if (logState > -2) {

							System.err.println(productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
							LOGGER.log(Level.WARNING, productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
							logState = -2;
						}
					}
				}
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	public static String getEmailAddress(String productName) {
		// An empty or missing value falls back to the same setting name prefixed with
		// "rapidminer.".
		String emailAddress = ParameterService.getParameterValue(productName + LicenseManager.PARAMETER_SUFFIX_EMAIL);
		if (emailAddress == null || emailAddress.isEmpty()) {
			emailAddress = ParameterService.getParameterValue("rapidminer." + productName + LicenseManager.PARAMETER_SUFFIX_EMAIL);
			if(logEmailState == 0) {
				LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for Licensee...");
			}
		}
		if(logEmailState == 0) {
			if (emailAddress != null && !emailAddress.isEmpty()) {
				LOGGER.log(Level.INFO, productName + ": Found Licensee Email '" + emailAddress + "'");
			} else {
				LOGGER.log(Level.WARNING, productName + ": No Licensee Email found!");
			}
		}
		logEmailState = 1;
		return emailAddress;
	}

	public static String getLicenseKey(String productName) {
		StringBuilder builder = new StringBuilder();
		
		String licenseKeyFragment = ParameterService.getParameterValue(productName + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY);
		if(licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
			licenseKeyFragment = ParameterService.getParameterValue("rapidminer." + productName + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY);
			if(logKeyState == 0) {
				LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for License Key...");
			}
		}
		// The loop appends the base value, then the fragments "_1", "_2" and so on, stopping at
		// the first index where both names return null. It runs once even without a base value, so
		// a key given only as fragments is still read. Example: base "AB", "_1" set to " CD " and
		// "_2" absent gives "ABCD". An empty fragment is not null, so it adds nothing and does not
		// stop the loop.
		for (int i = 1; licenseKeyFragment != null || i == 1; i++) {
			if (licenseKeyFragment != null) {
				builder.append(licenseKeyFragment.trim());
			}
			licenseKeyFragment = ParameterService.getParameterValue(productName + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
			if(licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
				licenseKeyFragment = ParameterService.getParameterValue("rapidminer." + productName + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
				if(logKeyState == 0 && licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
					LOGGER.log(Level.INFO, productName + ": Using Server-Fallback for License Key Fragments...");
				}
			}
			if (logKeyState == 0 && licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
				LOGGER.log(Level.INFO, productName + ": Found " + i + ". License Key Fragment");
			}
		}
		String licenseKey = builder.toString();
		if (logKeyState == 0) {
			if (!licenseKey.isEmpty()) {
				// Keys longer than six characters are logged as their first five characters
				// followed by "...".
				if (licenseKey.length() > 6) {
					LOGGER.log(Level.INFO, productName + ": Found License Key '" + licenseKey.substring(0, 5) + "...'");
				} else {
					// short keys are not written to the log, not even partially
					LOGGER.log(Level.INFO, productName + ": Found License Key");
				}
			} else {
				LOGGER.log(Level.WARNING, productName + ": No License Key found!");
			}
		}
		logKeyState = 1;
		return licenseKey;
	}

	/**
	 * A positive result is cached. A negative one rereads the settings and parses the key again on
	 * every call.
	 */
	public static boolean isLicenseValid(String productName) {
		if (VALID_PRODUCTS.contains(productName)) {
			return true;
		} else {
			update(productName);
			return VALID_PRODUCTS.contains(productName);
		}
	}

	public static License getLicense(String productName) {
		return PRODUCT_LICENSES.get(productName);
	}

	public static Set<String> getManagedProductsNames() {
		// The returned view cannot be modified but shows products managed later.
		return Collections.unmodifiableSet(MANAGED_PRODUCTS);
	}

	public static Collection<ProductInformation> getManagedProducts() {
		return Collections.unmodifiableCollection(PRODUCTS_INFORMATION.values());
	}

	public static boolean isLicenseValidAndMaintained(String productName) {
		if (VALID_AND_MAINTAINED_PRODUCTS.contains(productName)) {
			return true;
		} else {
			update(productName);
			return VALID_AND_MAINTAINED_PRODUCTS.contains(productName);
		}
	}

	public static VersionHistory getVersionHistory(String productName) {
		return PRODUCT_HISTORIES.get(productName);
	}

}
