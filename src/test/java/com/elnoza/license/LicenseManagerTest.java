/*
 * Exercises License end to end. Each test loads a product public key from the classpath resource
 * /owc.publicKey through ProductInformation, builds a License from that key plus a license key
 * string, and asserts on validity, perpetuity, expiry, dates or maintenance. The maintenance tests
 * first build a VersionHistory whose instance initializer fills its version-to-date map. They then
 * take the highest version as the current one and pass both to isMaintained. The class has no
 * fields and each test builds its own objects, so the tests share no state and may run in any
 * order.
 */
package com.elnoza.license;

import com.rapidminer.gui.tools.VersionNumber;

import java.io.IOException;
import java.text.ParseException;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

public class LicenseManagerTest {

	/**
	 * Only the positive case is checked here: the key must verify against the product's public key
	 * and match this product name and address pair.
	 */
	@Test
	public void isLicenseValid() throws IOException {
		String productName = "rmx_webapp_builder";

		String emailAddress = "user.one@company-a.example";
		String startDate = "2020-12-02";


		String key = "xDq7YTX7SkBIQgztDUZfynhq/ERdMQE+TS0hq5U+4SwhlnLi/A8CK4HsK1zDkHMDLW1f9GQu0Aui0Wlq7uKXQJzOQun7qMtJ+fM4d0xH21OSNxN6FBcg/RQmc/iEQ1efaqLERGVKbjfahEy0dclWqCf9b15gR33rTgdqFXi8v1PCjH05pJj1AUYtpg8XmlSRVfQM/3pe34SxvztU90aA00PLKWgx1/KCjvzHVNo6KImGwvU9DtAG62DSlWZq2fJgA49EGmiczK8yEaPUOgUY6GFtGLv4XEwm6kZ81jMm2r42SFCQXKbL399wDYJzch25eMWsUEg0/GfiNGDWtSIpXw==*x0VnVXuXu2RCngY9u1LowA==*F617udW7MTWuhStteNOGSA==*f2Qj/luDx3q/Z2COlF4Jgg==*0lIBqOaOzJi66R6PLWpRsXp92RVHhsib7vUbSHuhWStkeDn8bVNqNYpunBDCp+nP*QbBqMglITvbLBAMHAWDVaMvhUwB+818w3sJqxiQXmRk=";

		// getResourceAsStream yields null when the resource is not on the test classpath, so every
		// test here depends on /owc.publicKey being packaged with the test resources.
		ProductInformation rmxWebAppBuilder = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		// The License is built from the decoded product key, not from the ProductInformation
		// itself, so the same key source can back licenses for several product names.
		License license = new License(rmxWebAppBuilder.getProductPublicKey(), key);
		Assert.assertTrue(license.isValid(productName, emailAddress));
	}
	/**
	 * Covers a perpetual license, for which the test expects both the start date and the
	 * maintenance end date to read back exactly as the yyyy-MM-dd strings below.
	 */
	@Test
	public void isPerpetualLicenseValid() throws IOException {
		String productName = "rmx_webautomation";

		String emailAddress = "test@company-d.example";
		String startDate = "2018-11-08";
		String maintenance = "2020-11-30";

		String key = "aSQ+CUNXn1zjwbT5Qei8IIX3CGusPrBgEdD/oJyOqZUWdtVSJNWBJO67YYcy1pAZd7AobQJ5CmtSXO9jpX0q0/HSUBxJTouaVloAFF/AWeuaefK4MBdpv4T5akVTwMIvS2tAhJf8jpxAzltS+zNxxVGlr02C1HwkDDXs317wVKLmT2T/WFR/5aIHAItG9AoJGtyPTtElBJmzsPj1KNGDIW8rhGF0ReM/eqZhEmH8CXU1egTviYRl6HH7T63w6lcRzag9AaqmqaOOphNF/YFCS4utcbdh4a8mF7wF0o0ypStWLkcRKzLpwedb9O1TF0KuOgeZD4qywgcCKoRRkvnEVg==*Ia4fmQOGt3ZMrBw2jYv8nA==*zQuE5lLU21qHAdDjUCS85w==*pmAmja0sUYhxuB1oekzeJg==*NDSI7G2pN46/HTqLjMOTPqs2eWioPAq+n9vQXZbcfcI=*iKObgzdkGGkPh1fUDhuLMnri26pdG6K8x0LBxuthes8=";

		ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(rmxWebAutomation.getProductPublicKey(), key);

		// The three calls pin down address matching. A second address at the same domain is
		// accepted, while the same kind of address at a different domain is rejected.
		Assert.assertTrue(license.isValid(productName, emailAddress));
		Assert.assertTrue(license.isValid(productName, "another@company-d.example"));
		Assert.assertFalse(license.isValid(productName, "another@company-e.example"));
		// The getters are compared as strings, so a change in their date format would break these
		// assertions even when the dates are the same.
		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertTrue(license.isPerpetual());
		Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
	}

	/**
	 * A perpetual license whose maintenance period ended before the latest release. The license
	 * stays valid, but isMaintained must report false.
	 */
	@Test
	public void isMaintenanceValid() throws IOException, ParseException {
		String productName = "rmx_webautomation";

		String emailAddress = "user.one@company-a.example";
		String startDate = "2019-04-10";
		String maintenance = "2020-11-01";
		String key = "RpzWmeWAmtlWWWuzkF0mxg/3SPMfKiKA5yVmVX574731/T3tS3E/6ew7pOYLmAbb82UeqSxZbAWY7J5xJOl8n4uwBasXd3BwWRV0TM2VDu75hdsI24qWaRf12nAd/BxyTWWlHnY9rqMiSZfEEqvnrmIvjpZ+DNRubV9Ct9ddPi2fwlgTOHY49nFOpgrTn9qa0ghwXttzBiuk4OXXiyQaehC2XgIYBl6nCELnyb3TabHVyfW86ile3MWFNew51PWF6R7BlH03RWDHZQoEQotkyweNu9+qBhrZ7URiGiRJ90fzUFaZUfFdCe/fEyWluGKYe3fgaAdn9znnm+HongxN7Q==*sVeKmcJlLdrBQwQSDbgSOQ==*sFgTafr9wkukVM4Bwg/wNA==*Zf3jjbQ4RL+56wVlWc18dw==*BArhEt3R+iEiH+gEFFMg7rpS/5AEUUZxz2bjBOEXzyjk7sVOBfDg2GCUQAn7Xb5S*6Cwv9pYu+qTq+ZGAVfyGDweW5QH35J0NChy93ltqFZA=";

		// The anonymous subclass's initializer block runs put while the object is constructed, so
		// the history is complete before getLatestVersion is called. put throws the checked
		// ParseException, which is why the test method declares it.
		VersionHistory history = new VersionHistory() {

			{
				// Entries are sorted by VersionNumber's ordering rather than by insertion order,
				// and a repeated version would replace its earlier date in the TreeMap.
				put(new VersionNumber(1, 0), "2015-08-10");
				put(new VersionNumber(2, 3, 423), "2020-04-15");
				put(new VersionNumber(2, 5), "2020-10-19");
				put(new VersionNumber(2, 5, 1), "2020-11-02");

			}
		};
		// lastKey returns the greatest version under that ordering, here 2.5.1 published
		// 2020-11-02. On an empty history it would throw NoSuchElementException.
		VersionNumber currentVersion = history.getLatestVersion();
		ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(rmxWebAutomation.getProductPublicKey(), key);
		Assert.assertTrue(license.isValid(productName, emailAddress));
		Assert.assertTrue(license.isPerpetual());
		// Worked case: the current version 2.5.1 was released on 2020-11-02, one day after the
		// maintenance end of 2020-11-01, and the expected result is false.
		Assert.assertFalse(license.isMaintained(currentVersion, history));
		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
	}

	/**
	 * Repeats the maintenance scenario for a second product name with its own key but the same
	 * history and dates, so the result does not depend on one product.
	 */
	@Test
	public void licenseWebAppBuilder() throws IOException, ParseException {
		String productName = "rmx_webapp_builder";

		String emailAddress = "user.one@company-a.example";
		String startDate = "2019-04-10";
		String maintenance = "2020-11-01";

		String key = "O8KJFv/qpPNP8apikDoMtjzRWux6UO5UEFP3w+rA1yCEfc8vNMNzuvVJiRDtbaxuFyJVqVSKUHb9E/a77yYvWAxUWIxxWlwpU/HnQpoPODlqFlhZrYWcI4jHeNAA4gPXIL/FXzZTjtLTRxWumKN9lpiGohfCvgupS21DtCTK2vHJ8TQcWcdOQWoskDwVbknd0Wg33GQ3J4qBhq0AgcPGGaarN3mTXiMTry7BCFh1qNECIbahcV0aZEoC0TJD2iz/+DDy+MgR0T9k9R6b4Tve31JazfQei01M+vWxSSdovnNVvHub/IpqY74XOiXAIBpczO8+hYJXK5ZHlmC21AZlOQ==*O0ERQovLOSfr97Ky3bJLBw==*GzAjj/2ce/bt4ECHt5bVyw==*Br4YFjeHAkoP/rcma4keDw==*69RrXLoxU+MDpm8bXV4sDzvjAwcJseGePY3MduuUzKIVi1cHu6m+8qtg17MRwPgo*KnfDB0uGRrUuq31HFWXtm/eZqwSQU4VSUP2J9m88sfs=";
		VersionHistory history = new VersionHistory() {

			{
				put(new VersionNumber(1, 0), "2015-08-10");
				put(new VersionNumber(2, 3, 423), "2020-04-15");
				put(new VersionNumber(2, 5), "2020-10-19");
				put(new VersionNumber(2, 5, 1), "2020-11-02");

			}
		};
		VersionNumber currentVersion = history.getLatestVersion();
		ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(rmxWebAutomation.getProductPublicKey(), key);
		Assert.assertTrue(license.isValid(productName, emailAddress));
		Assert.assertTrue(license.isPerpetual());
		Assert.assertFalse(license.isMaintained(currentVersion, history));
		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertEquals(maintenance, license.getMaintenanceDateEnd());
	}


	/**
	 * Uses the same key as licenseWebAppBuilder. Changing either the email address or the product
	 * name on its own must make isValid return false.
	 */
	@Test
	public void invalid() throws IOException {
		String productName = "rmx_webapp_builder";
		String falseProductName = "rmx_toolkit";
		String emailAddress = "user.one@company-a.example";
		String falseEmailAddress = "user.one@company-b.example";
		String startDate = "2019-04-10";

		String key = "O8KJFv/qpPNP8apikDoMtjzRWux6UO5UEFP3w+rA1yCEfc8vNMNzuvVJiRDtbaxuFyJVqVSKUHb9E/a77yYvWAxUWIxxWlwpU/HnQpoPODlqFlhZrYWcI4jHeNAA4gPXIL/FXzZTjtLTRxWumKN9lpiGohfCvgupS21DtCTK2vHJ8TQcWcdOQWoskDwVbknd0Wg33GQ3J4qBhq0AgcPGGaarN3mTXiMTry7BCFh1qNECIbahcV0aZEoC0TJD2iz/+DDy+MgR0T9k9R6b4Tve31JazfQei01M+vWxSSdovnNVvHub/IpqY74XOiXAIBpczO8+hYJXK5ZHlmC21AZlOQ==*O0ERQovLOSfr97Ky3bJLBw==*GzAjj/2ce/bt4ECHt5bVyw==*Br4YFjeHAkoP/rcma4keDw==*69RrXLoxU+MDpm8bXV4sDzvjAwcJseGePY3MduuUzKIVi1cHu6m+8qtg17MRwPgo*KnfDB0uGRrUuq31HFWXtm/eZqwSQU4VSUP2J9m88sfs=";

		ProductInformation product = new ProductInformation("rmx_webapp_builder", getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(product.getProductPublicKey(), key);
		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertThat(license.isPerpetual(), CoreMatchers.is(true));
		// The license is perpetual, and the test expects isExpired to be false even though no end
		// date is checked here.
		Assert.assertThat("License has not expired", license.isExpired(), CoreMatchers.is(false));
		Assert.assertThat("License should be valid with valid email", license.isValid(productName, emailAddress), CoreMatchers.is(true));
		Assert.assertThat("License should be invalid with false email", license.isValid(productName, falseEmailAddress), CoreMatchers.is(false));
		Assert.assertThat("License should be valid with valid product", license.isValid(productName, emailAddress), CoreMatchers.is(true));
		// Correct address, wrong product name: the product name takes part in validation and is
		// not only used to pick the public key.
		Assert.assertThat("License should be invalid with false product", license.isValid(falseProductName, emailAddress), CoreMatchers.is(false));
	}

	/**
	 * Same key and product as above, but with an address at a domain the key does not cover, so
	 * only the address is wrong.
	 */
	@Test
	public void invalidProduct() throws IOException {
		String productName = "rmx_webapp_builder";

		String emailAddress = "user.one@company-b.example";
		String startDate = "2019-04-10";

		String key = "O8KJFv/qpPNP8apikDoMtjzRWux6UO5UEFP3w+rA1yCEfc8vNMNzuvVJiRDtbaxuFyJVqVSKUHb9E/a77yYvWAxUWIxxWlwpU/HnQpoPODlqFlhZrYWcI4jHeNAA4gPXIL/FXzZTjtLTRxWumKN9lpiGohfCvgupS21DtCTK2vHJ8TQcWcdOQWoskDwVbknd0Wg33GQ3J4qBhq0AgcPGGaarN3mTXiMTry7BCFh1qNECIbahcV0aZEoC0TJD2iz/+DDy+MgR0T9k9R6b4Tve31JazfQei01M+vWxSSdovnNVvHub/IpqY74XOiXAIBpczO8+hYJXK5ZHlmC21AZlOQ==*O0ERQovLOSfr97Ky3bJLBw==*GzAjj/2ce/bt4ECHt5bVyw==*Br4YFjeHAkoP/rcma4keDw==*69RrXLoxU+MDpm8bXV4sDzvjAwcJseGePY3MduuUzKIVi1cHu6m+8qtg17MRwPgo*KnfDB0uGRrUuq31HFWXtm/eZqwSQU4VSUP2J9m88sfs=";

		ProductInformation product = new ProductInformation("rmx_webapp_builder", getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(product.getProductPublicKey(), key);
		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertThat(license.isPerpetual(), CoreMatchers.is(true));
		Assert.assertThat("License has not expired", license.isExpired(), CoreMatchers.is(false));
		Assert.assertThat("License should be invalid", license.isValid(productName, emailAddress), CoreMatchers.is(false));
	}


	/**
	 * A time-limited license whose short license period already lies in the past, expected to
	 * report expired.
	 */
	@Test
	public void expiredNotValid() throws IOException {
		String productName = "rmx_solr";

		String emailAddress = "user.one@company-c.example";
		String startDate = "2021-03-10";
		String endDate = "2021-03-12";

		String key = "X0MxnsH2w56axUcSYVh8Lylksbe3Azh41XrpudcFUGPsV8hlAFZlloI3vg4R434eqdqw0vQ/gnbFvapA9SKMVFKqyx8GSgswV0YU1TcTSzs/J9fRozGjR7XzUkQoq90KfolnFP++hw/h2IcrQX5QrMp8aiApMwg7ROu1rL5j5f2ELMpHzBqq78kAeZVIvMvCBqMzeTDjK1R2QwmVSI5O704PLJsg3oNBX0EMLdqpImDlyZPSPZSCariSt1QEvpY+uo+vl2XDc5DNXeQIEf4wv43JZQGmPyZmseuqkFRL4xGEu/JDJzCBzDhhP/oc3WZDirtiCiboHa/2R133UJ2kAg==*dRnO+7U2+KtabQcT6DKJIQ==*hcopuDFDXKt6eMudVb3Ieg==*hcopuDFDXKt6eMudVb3Ieg==*stQhCOWhZoTSpko4Wm6BLXzCGwcBlJRUmBTPdx34bdLwPLJQ5WYcSm589CyGi/iQ*WTFGDM21vUkt9rf9FtLNTg==";

		ProductInformation product = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(product.getProductPublicKey(), key);

		Assert.assertEquals(startDate, license.getLicenseDateStart());
		Assert.assertEquals(endDate, license.getLicenseDateEnd());
		// For this non-perpetual license the maintenance end is expected to equal the license end
		// date.
		Assert.assertEquals(endDate, license.getMaintenanceDateEnd());
		Assert.assertThat("License has expired", license.isExpired(), CoreMatchers.is(true));
		// Expiry alone makes isValid false, although both product name and address match.
		Assert.assertThat("License should be invalid", license.isValid(productName, emailAddress), CoreMatchers.is(false));
		Assert.assertThat("License is not perpetual", license.isPerpetual(), CoreMatchers.is(false));
	}
	/**
	 * Builds a longer history of six releases up to 2.5.4 published 2020-11-23, but asserts only
	 * that the key is valid for this product and address.
	 */
	@Test
	public void checkLicense() throws ParseException, IOException {

		String productName = "rmx_toolkit";
		String key = "ljSeIpMkwNvF6ZqgJmCnQYNfsScfmyWFTrt4wgVGEifiVM6C+7WQCoXHqbgxjCv9dWmjiQgCy7SqWMt2tJyEYMaQ/DMnKk16KeRAfUiHWfOqqcVDxZ3dITjFG1StvWdaHJTY24c7xeekINhcq4b/WVsXmegfeRW1INh5tFEatg58tV3vltfE6SHgKdWlP8MgN181RhTwQxozIveLcknm8dlo5Hyc1/MOpuhg4Dzjs9vrTSX28aYTYSA+n/IF3wCLVSg6P876GETUG5foOo4Dhl4RBld62OAVDp7uf18Yx68ZJwyXjG/KUYkLgeetdLCE48OSjJdcSWCNU0JrGJzBsA==*/I0ygJeoC4EcUQQF2ETBBQ==*w3e7zNnUZAZliHHLyyJYZA==*w3e7zNnUZAZliHHLyyJYZA==*taDcjJ4t7pGcUB9WRcXKvI+VUtlxKJjMueCtp0VgZII=*aSD7dD6XqbiSjqxpEOyrJw==";
		VersionHistory history = new VersionHistory() {

			{
				put(new VersionNumber(1, 0), "2015-08-10");
				put(new VersionNumber(2, 3, 423), "2020-04-15");
				put(new VersionNumber(2, 5), "2020-10-19");
				put(new VersionNumber(2, 5, 1), "2020-11-02");
				put(new VersionNumber(2, 5, 2), "2020-11-06");
				put(new VersionNumber(2, 5, 4), "2020-11-23");
			}
		};
		// The greatest version here is 2.5.4, the last of the six entries added above.
		VersionNumber currentVersion = history.getLatestVersion();
		ProductInformation rmxWebAutomation = new ProductInformation(productName, getClass().getResourceAsStream("/owc.publicKey"));

		License license = new License(rmxWebAutomation.getProductPublicKey(), key);
		Assert.assertTrue(license.isValid(productName, "user.two@company-f.example"));

	}

}
