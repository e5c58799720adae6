/*
 * Turns selected nominal attributes into date, time or date_time attributes by parsing each value
 * with a SimpleDateFormat built from the pattern, locale and time zone parameters. modifyMetaData
 * predicts the result. It checks the same parameters but only records setup errors, then changes
 * the types of the selected attributes. When old attributes are kept, it also adds copies of them
 * under suffixed names with the old type. apply checks the parameters again and throws on the
 * first bad one. It adds one new attribute per selected attribute and fills it row by row. Finally
 * it either removes each nominal original or renames it with the suffix, so the new attribute
 * takes the original name.
 */
package com.elnoza.operator.preprocessing.transformation;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.preprocessing.filter.AbstractDateDataProcessing;
import com.rapidminer.operator.tools.AttributeSubsetSelector;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDateFormat;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class NominalToDateOperator extends AbstractDateDataProcessing {

	private static final String ATTRIBUTE_NAME_POSTFIX = "_nominal";
	/**
	 * The selector only offers attributes of nominal value type.
	 */
	private AttributeSubsetSelector selector = new AttributeSubsetSelector(getParameterHandler(), getExampleSetInputPort(), Ontology.NOMINAL);

	public static final String PARAMETER_DATE_TYPE = "date_type";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	public static final String PARAMETER_TIME_ZONE = "time_zone";
	public static final String PARAMETER_LOCALE = "locale";

	/**
	 * The date type parameter yields an index into this array. Index 0 maps to Ontology.DATE, 1 to
	 * Ontology.TIME, and any other index to Ontology.DATE_TIME.
	 */
	public static final String[] VALUE_TYPES = new String[] { "date", "time", "date_time" };
	public static int VALUE_TYPES_DATE_INDEX = 0;
	public static int VALUE_TYPES_TIME_INDEX = 1;
	public static int VALUE_TYPES_DATE_TIME_INDEX = 2;

	public static final String PARAMETER_KEEP_OLD_ATTRIBUTES = "keep_old_attributes";

	public static final String PARAMETER_SUFFIX = "suffix";

	public NominalToDateOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		// The subset holds the selected nominal attributes. Their names are used to find the
		// matching entries in the full metadata, which is what is changed and returned.
		ExampleSetMetaData subsetMetaData = selector.getMetaDataSubset(metaData, false, true);

		// Get Parameter
		int selectedDateTypeIndex = getParameterAsInt(PARAMETER_DATE_TYPE);
		// Each check only adds an error and goes on, so several bad parameters can be reported at
		// once.
		if (selectedDateTypeIndex < 0 || selectedDateTypeIndex >= VALUE_TYPES.length) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", PARAMETER_DATE_TYPE));
		}

		String datePattern = getParameterAsString(PARAMETER_DATE_FORMAT);
		if (datePattern == null || datePattern.isEmpty()) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", PARAMETER_DATE_FORMAT));
		}
		int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);

		if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", PARAMETER_TIME_ZONE));
		}

		int localeIndex = getParameterAsInt(PARAMETER_LOCALE);
		// availableLocales is not declared here; it comes from the superclass, as do
		// availableLocaleNames and defaultLocale.
		if (localeIndex < 0 || localeIndex >= availableLocales.size()) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", PARAMETER_LOCALE));
		}

		// check if supplied date format is valid
		SimpleDateFormat formater = null;
		try {
			// only if a pattern is given
			if (datePattern != null && !datePattern.isEmpty()) {
				// An IllegalArgumentException from an invalid pattern becomes a setup error.
				// formater then stays null, and no type changes are predicted.
				formater = new SimpleDateFormat(datePattern, availableLocales.get(localeIndex));
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "parameter_invalid_time_format", PARAMETER_DATE_FORMAT));
		}
		// set the target type
		int selectedType = Ontology.DATE_TIME;
		if (selectedDateTypeIndex == VALUE_TYPES_DATE_INDEX) {
			selectedType = Ontology.DATE;
		} else if (selectedDateTypeIndex == VALUE_TYPES_TIME_INDEX) {
			selectedType = Ontology.TIME;
		}

		// change the types of the selected attributes
		if (formater != null) {
			Collection<AttributeMetaData> amds = subsetMetaData.getAllAttributes();
			// keep old if wished
			if (getParameterAsBoolean(PARAMETER_KEEP_OLD_ATTRIBUTES)) {
				List<AttributeMetaData> originalAttributes = new LinkedList<>();
				for (AttributeMetaData amd : amds) {
					// the copy keeps the original type under the suffixed name
					AttributeMetaData originalAttribute = amd.clone();
					originalAttribute.setName(amd.getName() + getParameterAsString(PARAMETER_SUFFIX));
					originalAttributes.add(originalAttribute);

					// retrieve corresponding attribute in metadata and change its type
					metaData.getAttributeByName(amd.getName()).setType(selectedType);

				}

				// The copies are added only after every type has been changed, mirroring apply,
				// which keeps the suffixed originals next to the converted attributes.
				metaData.addAllAttributes(originalAttributes);
			} else {
				for (AttributeMetaData amd : amds) {
					metaData.getAttributeByName(amd.getName()).setType(selectedType);
				}
			}
		}

		metaData.numberOfExamplesIsUnkown();
		return metaData;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// get Attributes
		Set<Attribute> selectedAttributes = selector.getAttributeSubset(exampleSet, false, true);
		int selectedDateTypeIndex = getParameterAsInt(PARAMETER_DATE_TYPE);
		// Unlike modifyMetaData, the run-time checks throw a UserError naming the first invalid
		// parameter.
		if (selectedDateTypeIndex < 0 || selectedDateTypeIndex >= VALUE_TYPES.length) {
			throw new UserError(this, 205, new Object[] { PARAMETER_DATE_TYPE });
		}

		String datePattern = getParameterAsString(PARAMETER_DATE_FORMAT);
		if (datePattern == null || datePattern.isEmpty()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_DATE_FORMAT });
		}
		int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
		if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
			throw new UserError(this, 205, new Object[] { PARAMETER_TIME_ZONE });
		}
		int localeIndex = getParameterAsInt(PARAMETER_LOCALE);
		if (localeIndex < 0 || localeIndex >= availableLocales.size()) {
			throw new UserError(this, 205, new Object[] { PARAMETER_LOCALE });
		}

		TimeZone selectedTimeZone = Tools.getTimeZone(timeZone);
		Locale selectedLocale = availableLocales.get(localeIndex);
		// set the target type
		int selectedDateType = Ontology.DATE_TIME;
		if (selectedDateTypeIndex == VALUE_TYPES_DATE_INDEX) {
			selectedDateType = Ontology.DATE;
		} else if (selectedDateTypeIndex == VALUE_TYPES_TIME_INDEX) {
			selectedDateType = Ontology.TIME;
		}

		// Create Date Parser
		SimpleDateFormat formater;
		try {
			// A pattern SimpleDateFormat rejects stops the run with a UserError carrying the
			// pattern and the parser's message.
			formater = new SimpleDateFormat(datePattern, selectedLocale);
		} catch (IllegalArgumentException e) {
			throw new UserError(this, "invalid_date_format", new Object[] { datePattern, e.getMessage() });
		}
		// Values are read in the selected zone, so the same text gives a different millisecond
		// value under a different zone.
		formater.setTimeZone(selectedTimeZone);

		// Keeps selection order and maps each nominal attribute to its new numeric attribute. New
		// attributes are created without a chosen name. They are added to the table and to the
		// regular attributes before any value is written, and get their final names only at the
		// end.
		LinkedHashMap<Attribute, Attribute> mappedAttributes = new LinkedHashMap<>();
		// Prepare new Attributes
		for (Attribute oldAttribute : selectedAttributes) {
			Attribute newAttribute = AttributeFactory.createAttribute(selectedDateType);

			mappedAttributes.put(oldAttribute, newAttribute);
			exampleSet.getExampleTable().addAttribute(newAttribute);
			exampleSet.getAttributes().addRegular(newAttribute);
		}

		// One-based example counter, used only in the parse error message.
		int row = 1;
		for (Example example : exampleSet) {
			for (Attribute nominalAttribute : selectedAttributes) {
				// Missing nominal values become missing dates instead of parse errors.
				if (Double.isNaN(example.getValue(nominalAttribute))) {
					example.setValue(mappedAttributes.get(nominalAttribute), Double.NaN);
					continue;
				}

				String nominalDate = example.getValueAsString(nominalAttribute);
				Date date;
				try {
					// The first value that fails to parse stops the run. The error reports the
					// pattern, attribute name, row and parser message, with double quotes replaced
					// by single quotes.
					date = formater.parse(nominalDate);
				} catch (ParseException e) {
					throw new UserError(this, 931, new Object[] { datePattern, nominalAttribute.getName(), row, e.getMessage().replaceAll("\"", "'") });
				}
				// For the time type, the calendar day is moved to the epoch day in the selected
				// zone, so the stored milliseconds reflect only the time of day.
				if (selectedDateTypeIndex == VALUE_TYPES_TIME_INDEX) {
					Calendar calendar = Calendar.getInstance(selectedTimeZone);
					calendar.setTime(date);
					calendar.set(1970, Calendar.JANUARY, 1);
					example.setValue(mappedAttributes.get(nominalAttribute), calendar.getTimeInMillis());
				} else {
					// Date and date_time values are stored as milliseconds since the epoch.
					example.setValue(mappedAttributes.get(nominalAttribute), date.getTime());
				}
			}
			row++;
		}

		// remove or rename the nominal attributes and give the new attributes their names
		if (!getParameterAsBoolean(PARAMETER_KEEP_OLD_ATTRIBUTES)) {
			// Names are swapped only after all values are written. The nominal attribute leaves
			// the example set before its name is given to the new attribute.
			for (Attribute attribute : selectedAttributes) {
				String currentAttributeName = attribute.getName();
				exampleSet.getAttributes().remove(attribute);
				mappedAttributes.get(attribute).setName(currentAttributeName);
			}
		} else {
			for (Attribute attribute : selectedAttributes) {
				// The original is renamed with the suffix before the new attribute takes its old
				// name.
				Attribute newAttribute = mappedAttributes.remove(attribute);
				String currentAttributeName = attribute.getName();
				attribute.setName(currentAttributeName + getParameterAsString(PARAMETER_SUFFIX));
				newAttribute.setName(currentAttributeName);
			}

		}

		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(selector.getParameterTypes());
		// The chosen entry is stored as an index into VALUE_TYPES, with date as the default.
		ParameterType type = new ParameterTypeCategory(PARAMETER_DATE_TYPE, "Desired value types for the transformed attributes.", VALUE_TYPES, 0);
		type.setExpert(false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "Defines the given date/time patterns of the selected nominal values.", "", false);
		type.setOptional(false);
		types.add(type);
		// The default is the preferred time zone index from Tools. apply checks the chosen index
		// against Tools.getAllTimeZones().
		type = new ParameterTypeCategory(PARAMETER_TIME_ZONE, "Select the timezone to which the selected Attributes should be assigned to.", Tools.getAllTimeZones(),
				Tools.getPreferredTimeZoneIndex(), false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_LOCALE, "Is used to translate language specific Information (e.g. \"Wed\" would be shown for the weekday wednesday in an english location and \"Mi\" for a german location).", availableLocaleNames, defaultLocale, false);
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_KEEP_OLD_ATTRIBUTES, "If enabled, the selected nominal attribute names will be extended with a suffix and otherwise their values will be replaced by the transformed values.", false, false);
		types.add(type);
		ParameterType suffix = new ParameterTypeString(PARAMETER_SUFFIX, "A suffix that will be added to the selected nominal attributes.", ATTRIBUTE_NAME_POSTFIX, false);
		suffix.setOptional(false);
		// The suffix parameter is shown only while keep_old_attributes is true.
		suffix.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_KEEP_OLD_ATTRIBUTES, false, true));
		types.add(suffix);
		return types;
	}

}
