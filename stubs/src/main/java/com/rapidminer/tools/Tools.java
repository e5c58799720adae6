// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formatting helpers of the host.
 */
public class Tools {

	/** Formats a number without fraction digits when it is whole. */
	public static String formatIntegerIfPossible(double value) {
		return formatIntegerIfPossible(value, -1, false);
	}

	/**
	 * Formats a number without fraction digits when it is whole; otherwise with at most the given
	 * number of fraction digits (all digits when negative), grouped when asked.
	 */
	public static String formatIntegerIfPossible(double value, int numberOfDigits, boolean groupingCharacters) {
		if (Double.isNaN(value)) {
			return "?";
		}
		if (Double.isInfinite(value)) {
			return value > 0 ? "Infinity" : "-Infinity";
		}
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return String.format(groupingCharacters ? "%,d" : "%d", (long) value);
		}
		if (numberOfDigits < 0) {
			return Double.toString(value);
		}
		java.text.DecimalFormat format = new java.text.DecimalFormat(groupingCharacters ? "#,##0.#" : "0.#",
				java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		format.setMaximumFractionDigits(numberOfDigits);
		return format.format(value);
	}

	/** Formats a date with a SimpleDateFormat pattern. */
	public static String formatDateTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static String[] getAllTimeZones() {
		return TimeZone.getAvailableIDs();
	}

	/** The index of the default time zone in {@link #getAllTimeZones()}. */
	public static int getPreferredTimeZoneIndex() {
		return java.util.Arrays.asList(getAllTimeZones()).indexOf(TimeZone.getDefault().getID());
	}

	public static TimeZone getTimeZone(int index) {
		return TimeZone.getTimeZone(getAllTimeZones()[index]);
	}

	/** Copies the whole input to the output, then closes the input, and the output when asked. */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream) throws IOException {
		try (InputStream input = in) {
			input.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}
}
