// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.preprocessing.filter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.preprocessing.AbstractDataProcessing;

/**
 * A data processing that works with dates; it offers the locales a date format may use.
 */
public abstract class AbstractDateDataProcessing extends AbstractDataProcessing {

	/** The locales of the Java platform, ordered by name. */
	public static final List<Locale> availableLocales;

	/** The names of {@link #availableLocales}, in the same order. */
	public static final String[] availableLocaleNames;

	/** The index of the default locale in {@link #availableLocales}. */
	public static final int defaultLocale;

	static {
		Locale[] locales = Locale.getAvailableLocales();
		Arrays.sort(locales, Comparator.comparing(Locale::toString));
		availableLocales = Arrays.asList(locales);
		availableLocaleNames = availableLocales.stream().map(Locale::toString).toArray(String[]::new);
		defaultLocale = Math.max(0, availableLocales.indexOf(Locale.getDefault()));
	}

	public AbstractDateDataProcessing(OperatorDescription description) {
		super(description);
	}
}
