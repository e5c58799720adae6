package com.elnoza.gui.parameter;

import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.rapidminer.parameter.ParameterTypeString;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A parameter whose value is a set of options, chosen from those an {@link OptionsProvider} offers
 * and stored joined with the separator.
 */
public class ParameterTypeMultipleSelection extends ParameterTypeString {

	private static final long serialVersionUID = 3650419640384372125L;

	private static final String SEPARATOR = "|";

	private final OptionsProvider optionsProvider;

	public ParameterTypeMultipleSelection(String key, String description, OptionsProvider optionsProvider) {
		super(key, description, true);
		this.optionsProvider = optionsProvider;
	}

	public List<String> getOptions() {
		return optionsProvider.getOptions();
	}

	public String getSeparator() {
		return SEPARATOR;
	}

	/** A regular expression that matches the separator alone. */
	public String getSeparatorRegex() {
		return Pattern.quote(SEPARATOR);
	}
}
