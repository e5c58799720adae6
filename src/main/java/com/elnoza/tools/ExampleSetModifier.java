package com.elnoza.tools;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that change the attributes of example sets.
 */
public final class ExampleSetModifier {

	/**
	 * Where group and specifier stand in the original names: [0] with a group only, [1] with a
	 * specifier only, [2] with both. Each label lists the parts in the order they appear.
	 */
	public static final String[][] ORDER_OPTIONS = new String[][] { { "group attribute", "attribute group" },
			{ "attribute specifier", "specifier attribute" },
			{ "group attribute specifier", "group specifier attribute", "specifier attribute group", "attribute specifier group" } };

	private ExampleSetModifier() {
	}

	/**
	 * Translates names to the form Group::Attribute_Specifier, each part in UpperCamelCase. The
	 * group is split off at the group delimiter, then the specifier at the specifier delimiter,
	 * from the side the order option gives; a null delimiter leaves that part out, and so does a
	 * name without the delimiter. The parts are split at the regular expression and their tokens
	 * joined with an upper case first letter. Example: "room_max temp" with group delimiter "_"
	 * and order "group attribute" becomes "Room::MaxTemp".
	 *
	 * @return the new name of each name
	 * @throws UserError
	 *             if two names get the same new name
	 */
	public static Map<String, String> getBestPracticeNameTranslations(Operator operator, List<String> names, String splitRegex,
			String groupDelimiter, String specifierDelimiter, int order) throws UserError {
		String label = "attribute";
		if (groupDelimiter != null && specifierDelimiter != null) {
			label = ORDER_OPTIONS[2][order];
		} else if (groupDelimiter != null) {
			label = ORDER_OPTIONS[0][order];
		} else if (specifierDelimiter != null) {
			label = ORDER_OPTIONS[1][order];
		}
		boolean groupFirst = label.startsWith("group");
		boolean specifierFirst = label.indexOf("specifier") < label.indexOf("attribute");

		Map<String, String> translations = new LinkedHashMap<>();
		Map<String, String> originals = new HashMap<>();
		for (String name : names) {
			String[] groupSplit = splitOff(name, groupDelimiter, groupFirst);
			String[] specifierSplit = splitOff(groupSplit[1], specifierDelimiter, specifierFirst);
			StringBuilder newName = new StringBuilder();
			if (groupSplit[0] != null) {
				newName.append(toUpperCamelCase(groupSplit[0], splitRegex)).append("::");
			}
			newName.append(toUpperCamelCase(specifierSplit[1], splitRegex));
			if (specifierSplit[0] != null) {
				newName.append('_').append(toUpperCamelCase(specifierSplit[0], splitRegex));
			}
			String previous = originals.put(newName.toString(), name);
			if (previous != null) {
				throw new UserError(operator, "toolkit.duplicate_name", newName.toString());
			}
			translations.put(name, newName.toString());
		}
		return translations;
	}

	/**
	 * Splits the name at the first (front part) or last (back part) delimiter into the part and
	 * the rest; the part is null when there is no delimiter or nothing beside it.
	 */
	private static String[] splitOff(String name, String delimiter, boolean front) {
		int index = delimiter == null || delimiter.isEmpty() ? -1 : front ? name.indexOf(delimiter) : name.lastIndexOf(delimiter);
		if (index < 0) {
			return new String[] { null, name };
		}
		String part = front ? name.substring(0, index) : name.substring(index + delimiter.length());
		String rest = front ? name.substring(index + delimiter.length()) : name.substring(0, index);
		return part.isEmpty() ? new String[] { null, name } : new String[] { part, rest };
	}

	private static String toUpperCamelCase(String text, String splitRegex) {
		StringBuilder builder = new StringBuilder();
		for (String token : text.split(splitRegex)) {
			if (!token.isEmpty()) {
				builder.append(Character.toUpperCase(token.charAt(0))).append(token.substring(1));
			}
		}
		return builder.toString();
	}

	/**
	 * Adds a new regular attribute with a column of its own in the set's table, all values missing.
	 *
	 * @param replaceExisting
	 *            whether an attribute of that name is removed first; otherwise it is an error
	 * @return the new attribute
	 */
	public static Attribute createAttribute(ExampleSet exampleSet, String name, int valueType, boolean replaceExisting) {
		Attribute existing = exampleSet.getAttributes().get(name);
		if (existing != null) {
			if (!replaceExisting) {
				throw new IllegalArgumentException("Attribute " + name + " exists already");
			}
			exampleSet.getAttributes().remove(existing);
		}
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().addRegular(attribute);
		return attribute;
	}
}
