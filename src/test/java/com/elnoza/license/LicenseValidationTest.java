/*
 * Checks the licence generator and reader with an RSA key pair made once per class. generate()
 * signs a licence with the private key, and License verifies it with the public key and then
 * answers questions about product, email pattern, dates and maintenance. The manager tests
 * register a product's settings in a fresh temporary user home, set the email and key parameters,
 * and ask whether the product's licence is valid.
 */
package com.elnoza.license;

import com.rapidminer.gui.tools.VersionNumber;
import com.rapidminer.tools.ParameterService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Generates licences for a test product with a key pair made here, and reads them back.
 */
public class LicenseValidationTest {

	private static final String PRODUCT = "test_product";
	/**
	 * Shared by all tests and set in makeKeys before any test runs.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	private static String generate(String product, String email, LocalDate start, LocalDate maintenance, LocalDate end) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The private key is passed as its encoded bytes, which for an RSA key from
		// KeyPairGenerator are PKCS#8.
		LicenseGenerator.generateLicense(product, email, start, maintenance, end, new ByteArrayInputStream(keys.getPrivate().getEncoded()), out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static InputStream publicKey() {
		// Returns a new stream on each call, because a stream can only be read once.
		return new ByteArrayInputStream(keys.getPublic().getEncoded());
	}

	@Test
	public void generatorWritesALicenseThatReadsBack() throws Exception {
		File folder = Files.createTempDirectory("keys").toFile();
		File privateKey = new File(folder, "private.der");
		Files.write(privateKey.toPath(), keys.getPrivate().getEncoded());
		String today = License.DATE_FORMAT.format(LocalDate.now());
		InputStream in = System.in;
		PrintStream out = System.out;
		// Answers the generator's prompts in order from stdin and swallows its console output.
		// Both streams are restored in finally, even if main throws.
		System.setIn(new ByteArrayInputStream(("1\n.*@company\\.example\n\n-\n\n").getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			LicenseGenerator.main(new String[] { privateKey.getPath() });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// The generator writes to the working directory under a name made of product, email
		// pattern and dates, and the file is deleted afterwards.
		File written = new File("rmx_adv_reporting - Company License for company\\.example with validity of " + today + " to 0001-01-01 and maintenance until 0001-01-01.license");
		try {
			License license = new License(publicKey(), Files.readString(written.toPath()));
			Assert.assertTrue(license.isValid("rmx_adv_reporting", "someone@company.example"));
			Assert.assertFalse(license.isValid("rmx_toolkit", "someone@company.example"));
			Assert.assertFalse(license.isValid("rmx_adv_reporting", "someone@other.example"));
			// The file name shows the end date and maintenance date as 0001-01-01, and the licence
			// reads as perpetual.
			Assert.assertTrue(license.isPerpetual());
		} finally {
			written.delete();
		}
	}

	@Test
	public void datesDecideValidityAndMaintenance() throws Exception {
		LocalDate today = LocalDate.now();
		License current = new License(keys.getPublic(), generate(PRODUCT, "a@b\\.example", today, today.plusDays(10), today.plusYears(1)));
		// The address padded with spaces still matches, so the email is compared without its
		// surrounding spaces.
		Assert.assertTrue(current.isValid(PRODUCT, " a@b.example "));
		Assert.assertEquals(License.DATE_FORMAT.format(today), current.getLicenseDateStart());

		// This licence ends today and already counts as not valid, while its product and email
		// still match.
		License expired = new License(keys.getPublic(), generate(PRODUCT, ".*", today.minusYears(1), today.minusYears(1), today));
		Assert.assertFalse(expired.isValid(PRODUCT, "a@b.example"));
		Assert.assertTrue(expired.isMatching(PRODUCT, "a@b.example"));
		// Starts tomorrow, and isExpired is true for a licence that has not begun yet as well.
		License notStarted = new License(keys.getPublic(), generate(PRODUCT, ".*", today.plusDays(1), today.plusYears(1), today.plusYears(1)));
		Assert.assertTrue(notStarted.isExpired());

		VersionHistory history = new VersionHistory() {

			{
				// Maintenance of current ends at today + 10, so version 1.0, released at today +
				// 5, is covered, and 2.0, released at today + 20, is not.
				put(new VersionNumber(1, 0), License.DATE_FORMAT.format(today.plusDays(5)));
				put(new VersionNumber(2, 0), License.DATE_FORMAT.format(today.plusDays(20)));
			}
		};
		Assert.assertTrue(current.isMaintained(new VersionNumber(1, 0), history));
		Assert.assertFalse(current.isMaintained(history.getLatestVersion(), history));
		// Version 3.0 has no date in the history and still counts as maintained.
		Assert.assertTrue(current.isMaintained(new VersionNumber(3, 0), history));
	}

	@Test
	public void foreignOrMissingKeysAreRefused() throws Exception {
		String license = generate(PRODUCT, ".*", LocalDate.now(), LocalDate.now(), LocalDate.now().plusYears(1));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		try {
			// Verifying with another pair's public key fails with IOException.
			new License(generator.generateKeyPair().getPublic(), license);
			Assert.fail("a licence signed by another key was read");
		} catch (IOException expected) {
		}
		try {
			// A product built with a null key stream has no usable key, and reading is refused
			// with IOException as well.
			new License(new ProductInformation(PRODUCT, null).getProductPublicKey(), license);
			Assert.fail("a licence was read without a public key");
		} catch (IOException expected) {
		}
	}

	@Test
	public void managerReadsKeyFragmentsFromSettings() throws Exception {
		System.setProperty(ParameterService.PROPERTY_USER_HOME, Files.createTempDirectory("settings").toString());
		String product = "fragment_product";
		LicenseManager.registerParameters(product);
		String key = generate(product, "me@here\\.example", LocalDate.now(), LocalDate.now().plusYears(1), LocalDate.now().plusYears(1));
		LicenseManager.manageProduct(new ProductInformation(product, publicKey()), new VersionNumber(1, 0), new VersionHistory());
		// Before the email and key are set, the licence is not valid.
		Assert.assertFalse(LicenseManager.isLicenseValid(product));

		ParameterService.setParameterValue(product + LicenseManager.PARAMETER_SUFFIX_EMAIL, "me@here.example");
		// Splits the key after 100 characters into the base parameter and a _1 parameter with a
		// trailing space. The licence becomes valid, so the manager joins the fragments and drops
		// the space.
		ParameterService.setParameterValue(product + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY, key.substring(0, 100));
		ParameterService.setParameterValue(product + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY + "_1", key.substring(100) + " ");
		Assert.assertTrue(LicenseManager.isLicenseValid(product));
		// Maintenance ends in a year and the history is empty, so version 1.0 counts as
		// maintained.
		Assert.assertTrue(LicenseManager.isLicenseValidAndMaintained(product));
	}

	@Test
	public void managerRefusesAKeyWithoutEmail() throws Exception {
		System.setProperty(ParameterService.PROPERTY_USER_HOME, Files.createTempDirectory("settings").toString());
		String product = "no_email_product";
		LicenseManager.registerParameters(product);
		ParameterService.setParameterValue(product + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY,
				generate(product, "me@here\\.example", LocalDate.now(), LocalDate.now().plusYears(1), LocalDate.now().plusYears(1)));
		LicenseManager.manageProduct(new ProductInformation(product, publicKey()), new VersionNumber(1, 0), new VersionHistory());
		// A correct key without the email parameter is refused.
		Assert.assertFalse(LicenseManager.isLicenseValid(product));
	}
}
