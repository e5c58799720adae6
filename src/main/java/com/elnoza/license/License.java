package com.elnoza.license;

import com.elnoza.license.io.ChunkingInputStream;
import com.elnoza.license.io.PersistentOutputStream;
import com.rapidminer.gui.tools.VersionNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

/**
 * Values a {@link License} requires to evaluate.
 * 
 */
public class License implements Serializable {

	/**
	 * generated serial version id
	 */
	private static final long serialVersionUID = 4710080402972199445L;

	/**
	 * Date Format used in all dates in the license file
	 */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * String representation of the perpetual date
	 */
	public static final String DATE_PERPETUAL_STRING = "0001-01-01";

	/**
	 * The perpetual license date
	 */
	public static final LocalDate DATE_PERPETUAL = DATE_FORMAT.parse(DATE_PERPETUAL_STRING, LocalDate::from);

	/**
	 * The Licensed start date as {@link String} (in {@link License#DATE_FORMAT} format)
	 */
	private String licenseDateStart;

	/**
	 * the licensed end date as {@link String} (in {@link License#DATE_FORMAT} format)
	 */
	private String licenseDateEnd;

	/**
	 * the last date the license includes updates
	 */
	private String maintenanceDateEnd;

	/**
	 * Regular Expression for the email addresses allowed.
	 * Multiple options can be included as a list. e.g. example1@example.com|example2@example.com
	 * The | operator is used in regular expression to denote an OR operation.
	 */
	private String emailPatternString;

	/**
	 * Regular Expression for the product keys allowed.
	 */
	private String productPatternString;

	/**
	 * creates a license object. this only stores the information and does not check validity.
	 * to check validity, use e.g. {@link #isValid(String, String)} or {@link #isMatching(String, String)}
	 * 
	 * @param licenseDateStart
	 * @param licenseDateEnd
	 * @param email
	 * @param productKey
	 */
	License(String licenseDateStart, String licenseDateEnd, String maintenanceDateEnd, String email, String productKey) {

		this.licenseDateStart = licenseDateStart;
		this.licenseDateEnd = licenseDateEnd;
		this.maintenanceDateEnd = maintenanceDateEnd;
		this.emailPatternString = email;
		this.productPatternString = productKey;

	}


	/**
	 * creates a license object that holds all information required to check validity of a license.
	 * to check validity, use e.g. {@link #isValid(String, String)} or {@link #isMatching(String, String)}
	 * 
	 * @param licenseValue
	 *            the string representation of a license file
	 */
	public License(InputStream publicKeyInputStream, String licenseValue) throws IOException {
		// The text is encoded as UTF-8 and then read the same way as a license stream.
		this(publicKeyInputStream, new ByteArrayInputStream(licenseValue.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * creates a license object that holds all information required to check validity of a license
	 * to check validity, use e.g. {@link #isValid(String, String)} or {@link #isMatching(String, String)}
	 * 
	 * @param licenseInputStream
	 *            input stream to read the license file from
	 */
	public License(InputStream publicKeyInputStream, InputStream licenseInputStream) throws IOException {
		// The read order must match writeLicense. It reads the symmetric key, then start date, end
		// date, maintenance end, email pattern and product pattern. The chunking stream splits
		// fields on the same separator byte that writeLicense writes.
		ChunkingInputStream chunkedInputStream = new ChunkingInputStream(licenseInputStream, (byte) 42);
		try {
			LicenseEncryption encryption = new LicenseEncryption();
			encryption.loadPublicKey(publicKeyInputStream);
			encryption.loadSymetricKey((chunkedInputStream));
			// next() moves past one separator to the following field, so there is exactly one call
			// before each field.
			chunkedInputStream.next();
			licenseDateStart = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			licenseDateEnd = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			maintenanceDateEnd = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			emailPatternString = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			productPatternString = encryption.loadData(chunkedInputStream);
			chunkedInputStream.closeFinal();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * creates a license object that holds all information required to check validity of a license.
	 * to check validity, use e.g. {@link #isValid(String, String)} or {@link #isMatching(String, String)}
	 * 
	 * @param licenseValue
	 *            the string representation of a license file
	 */
	public License(PublicKey publicKey, String licenseValue) throws IOException {
		this(publicKey, new ByteArrayInputStream(licenseValue.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * creates a license object that holds all information required to check validity of a license
	 * to check validity, use e.g. {@link #isValid(String, String)} or {@link #isMatching(String, String)}
	 * 
	 * @param licenseInputStream
	 *            input stream to read the license file from
	 */
	public License(PublicKey publicKey, InputStream licenseInputStream) throws IOException {
		// Same layout and order as the stream-key constructor; here the public key is passed in
		// directly instead of being read from a stream.
		ChunkingInputStream chunkedInputStream = new ChunkingInputStream(licenseInputStream, (byte) 42);
		try {
			LicenseEncryption encryption = new LicenseEncryption();
			encryption.setPublicKey(publicKey);
			encryption.loadSymetricKey((chunkedInputStream));
			chunkedInputStream.next();
			licenseDateStart = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			licenseDateEnd = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			maintenanceDateEnd = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			emailPatternString = encryption.loadData(chunkedInputStream);
			chunkedInputStream.next();
			productPatternString = encryption.loadData(chunkedInputStream);
			chunkedInputStream.closeFinal();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Writes the fields in the order the stream constructors read them back. Changing the order or
	 * the separator byte breaks reading of files written either way.
	 */
	public void writeLicense(InputStream privateKeyInputStream, OutputStream licenseOutputStream) throws IOException, GeneralSecurityException {
		PersistentOutputStream persistentOutputStream = new PersistentOutputStream(licenseOutputStream);
		LicenseEncryption encryption = new LicenseEncryption();
		encryption.loadPrivateKey(privateKeyInputStream);
		encryption.appendSymetricKey(persistentOutputStream);
		persistentOutputStream.write(42);
		encryption.appendData(this.licenseDateStart, persistentOutputStream);
		persistentOutputStream.write(42);
		encryption.appendData(this.licenseDateEnd, persistentOutputStream);
		persistentOutputStream.write(42);
		encryption.appendData(this.maintenanceDateEnd, persistentOutputStream);
		persistentOutputStream.write(42);
		encryption.appendData(this.emailPatternString, persistentOutputStream);
		persistentOutputStream.write(42);
		encryption.appendData(this.productPatternString, persistentOutputStream);
		persistentOutputStream.closeFinal();
	}


	@Override
	public String toString() {
		// A perpetual license prints "none" instead of its stored end marker.
		return String.format(
				"License Date Start: %s\nLicense Date End: %s\nMaintenance End: %s\nEmail Pattern: %s\nProduct Pattern: %s",
				licenseDateStart, isPerpetual() ? "none" : licenseDateEnd, maintenanceDateEnd, emailPatternString, productPatternString);
	}

	/**
	 * Checks if the current license is valid and useable for a given product key and email
	 * The | operator is used in regular expression to denote an OR operation.
	 * 
	 * @param toCheckProductKey
	 * @param toCheckMailCode
	 * @return
	 * 		<code>true</code> if the current license is valid
	 * 		<code>false</code> otherwise
	 */
	public boolean isValid(String toCheckProductKey, String toCheckMailCode) {
		// Expiry is checked first, so the patterns are not compiled for an expired license.
		if (isExpired()) {
			return false;
		}
		// Only the email is trimmed; the product key must match as given. matches() needs the
		// whole string to match, so a pattern without wildcards accepts only that exact text.
		toCheckMailCode = toCheckMailCode.trim();
		// Patterns are compiled on every call, and an invalid pattern string throws
		// PatternSyntaxException here.
		Pattern emailPattern = Pattern.compile(emailPatternString);
		if (emailPattern.matcher(toCheckMailCode).matches()) {
			Pattern productPattern = Pattern.compile(productPatternString);
			return productPattern.matcher(toCheckProductKey).matches();
		}

		return false;
	}

	/**
	 * Checks whether the expiration date is currently passed and the current license object is therefore considered invalid
	 * 
	 * @return
	 * 		<code>true</code> if the current date is after the primary expiration date,
	 * 		<code>false</code> otherwise.
	 */
	public boolean isExpired() {
		try {
			boolean isPerpetualLicense = isPerpetual();
			// Any unparseable start or end date makes the license count as expired.
			LocalDate licenseStart = DATE_FORMAT.parse(licenseDateStart).query(LocalDate::from);
			// For a perpetual license the end value is never parsed, so neither perpetual marker
			// has to be a parseable date.
			LocalDate licenseEnd = isPerpetualLicense ? licenseStart : DATE_FORMAT.parse(licenseDateEnd).query(LocalDate::from);
			LocalDate currentTime = LocalDate.now();
			// The start day itself is active. A license whose start lies in the future counts as
			// expired.
			boolean activated = isAfterInclusive(licenseStart, currentTime);
			if (!activated) {
				return true;
			}
			if (isPerpetualLicense) {
				return false;
			}
			// The end day itself already counts as expired, so a license is usable up to the day
			// before its end date.
			return !licenseEnd.isAfter(currentTime);
		} catch (DateTimeParseException ignored) {
			return true;
		}
	}


	/**
	 * is <code>target</code> after <code>boundary</code> inclusive
	 * 
	 * @param boundary
	 * @param target
	 * @return
	 * 		<code>true</code> if <code>target</code> is after <code>boundary</code> inclusive,
	 * 		<code>false</code> otherwise
	 */
	private static boolean isAfterInclusive(LocalDate boundary, LocalDate target) {
		// Same as !target.isBefore(boundary).
		return target.isAfter(boundary) || target.isEqual(boundary);
	}

	/**
	 * checks for the perpetual date. Besides {@link #DATE_PERPETUAL_STRING}, an ending date of 0000-01-01 also counts as perpetual.
	 *
	 */
	protected boolean isPerpetual() {
		// licenseDateEnd must be non-null here; both markers are compared as exact strings.
		boolean result = this.licenseDateEnd.equals(DATE_PERPETUAL_STRING);
		if (!result) {
			return this.licenseDateEnd.equals("0000-01-01");
		}
		return true;
	}

	/**
	 * Checks if the current license is matching a given product key and email
	 * The | operator is used in regular expression to denote an OR operation.
	 * In comparison to {@link #isValid(String, String)} the current implementation will not check for expiration
	 * 
	 * @param toCheckProductKey
	 * @param toCheckMailCode
	 * @return
	 * 		<code>true</code> if the current license is valid
	 * 		<code>false</code> otherwise
	 */
	public boolean isMatching(String toCheckProductKey, String toCheckMailCode) {
		// Unlike isValid, no date is read here, so licenses with unparseable dates can still
		// match.
		Pattern emailPattern = Pattern.compile(emailPatternString);
		if (emailPattern.matcher(toCheckMailCode.trim()).matches()) {
			Pattern productPattern = Pattern.compile(productPatternString);
			return productPattern.matcher(toCheckProductKey).matches();
		}
		return false;
	}

	/**
	 * Checks if a given product version can still be updated with the current license
	 * 
	 * @param productVersion
	 * @param versionHistory
	 * @return
	 */
	public boolean isMaintained(VersionNumber productVersion, VersionHistory versionHistory) {
		try {
			// An unparseable maintenance date means not maintained. isBefore is strict, so a
			// version published on the maintenance end day itself is not maintained either.
			LocalDate maintenanceEndDate = DATE_FORMAT.parse(maintenanceDateEnd).query(LocalDate::from);

			LocalDate publicationDate = versionHistory.getPublicationDate(productVersion);
			// an unknown publication date counts as maintained
			return publicationDate == null || publicationDate.isBefore(maintenanceEndDate);
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	
	/**
	 * @return {@link #licenseDateStart} is the start date in format of {@link License#DATE_FORMAT}
	 */
	public String getLicenseDateStart() {
		return licenseDateStart;
	}

	/**
	 * @return #{@link #licenseDateEnd} is the end date in format of {@link License#DATE_FORMAT}
	 */
	public String getLicenseDateEnd() {
		return licenseDateEnd;
	}

	/**
	 * @return the email pattern as string, e.g. partial emails can be masked using .*., for wildcards
	 */
	public String getEmailPatternString() {
		return emailPatternString;
	}

	/**
	 * @return the product key pattern as string, e.g. partial keys can be masked using .*., for wildcards
	 */
	public String getProductPatternString() {
		return productPatternString;
	}

	/**
	 * @return {@link #maintenanceDateEnd} is the end date for updates in format of {@link License#DATE_FORMAT}
	 */
	public String getMaintenanceDateEnd() {
		return maintenanceDateEnd;
	}
}
