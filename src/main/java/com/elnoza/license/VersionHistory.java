package com.elnoza.license;

import com.rapidminer.gui.tools.VersionNumber;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

public class VersionHistory {

	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * Keys are ordered by VersionNumber comparison, so the last key is the highest version
	 * regardless of insertion order.
	 */
	protected TreeMap<VersionNumber, LocalDate> versionMap = new TreeMap<>();

	/**
	 * Get the publication date for this version
	 *
	 * @param version
	 * 		version of interest
	 * @return the {@link LocalDate} the version was published or {@code null} if not published
	 */

	public LocalDate getPublicationDate(VersionNumber version) {

		return versionMap.get(version);
	}

	/**
	 * Get latest version
	 *
	 * @return the last version in history
	 */

	public VersionNumber getLatestVersion() {
		// An empty history throws NoSuchElementException here.
		return versionMap.lastKey();
	}

	protected void put(VersionNumber version, String date) throws ParseException {
		// Putting a duplicate version replaces its earlier date. A malformed date throws
		// DateTimeParseException.
		versionMap.put(version, DATE_FORMAT.parse(date).query(LocalDate::from));
	}
}
