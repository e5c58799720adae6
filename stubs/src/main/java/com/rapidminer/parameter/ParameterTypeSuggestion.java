// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.parameter;

/**
 * A text parameter whose values a provider suggests.
 */
public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider, boolean optional) {
		super(key, description, optional);
	}
}
