/*
 * Builds an ExampleSet row by row. A constructor fixes the attribute names and Ontology types and
 * creates the attributes, their metadata and a growing table. A single working row of doubles,
 * started as all NaN (missing), is filled by name through the setValue family. commit appends that
 * row and starts a fresh one, and finish creates the ExampleSet from the table. reopen lets an
 * already committed row be edited in place, after which commit returns to the row that was in
 * progress.
 */
package com.elnoza.tools;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.AttributeRole;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.DoubleArrayDataRow;
import com.rapidminer.example.table.GrowingExampleTable;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MDInteger;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.tools.Ontology;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates an {@link ExampleSet} row by row.
 */
public final class ExampleSetCreator implements Serializable {

    private static final long serialVersionUID = -7714624000570742711L;

    /**
     * Shared prototype, cloned per instance, since SimpleDateFormat keeps mutable state while
     * parsing. The pattern expects milliseconds and a zone offset.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Used only by setStringValue for date, time and date_time attributes. setDateFormat can
     * replace it.
     */
    private DateFormat dateFormat;

    /**
     * Row being filled. It is outside the table until commit, except after reopen, when it is a
     * row already in the table.
     */
    private DoubleArrayDataRow dataRow;

    private GrowingExampleTable exampleTable;

    /**
     * Setters look attributes up here by name, so every name passed to them must be one given at
     * construction.
     */
    private Map<String, Attribute> attributeMap;

    private ExampleSetMetaData exampleSetMetaData;

    /**
     * When set, binominal attributes get the fixed mapping false=0 and true=1 instead of indices
     * in order of first use.
     */
    private boolean isPreMappingBinominals;

    private boolean isReopened;

    /**
     * Parks the in-progress row while a reopened row is being edited. Only one row is held, so
     * each reopen needs a commit before the next reopen.
     */
    private DoubleArrayDataRow nextDataRow;

    static {
        DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Names and types are parallel arrays: the i-th type applies to the i-th name.
     */
    public ExampleSetCreator(String[] attributeNames, int[] valueTypes) {
        this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
        init(attributeNames, valueTypes, true);
    }

    /**
     * The map's iteration order decides which type goes with which name. The pairs stay matched
     * whatever that order is.
     */
    public ExampleSetCreator(Map<String, Integer> nameAndTypes) {
        this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
        String[] attributeNames = new String[nameAndTypes.size()];
        int[] attributeTypes = new int[nameAndTypes.size()];
        int i = 0;
        for (Map.Entry<String, Integer> entry : nameAndTypes.entrySet()) {
            attributeNames[i] = entry.getKey();
            attributeTypes[i++] = entry.getValue();
        }
        init(attributeNames, attributeTypes, true);
    }

    public ExampleSetCreator(String[] attributeNames, int[] valueTypes, boolean preMapBinominal) {
        this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
        init(attributeNames, valueTypes, preMapBinominal);
    }

    private void init(String[] attributeNames, int[] valueTypes, boolean preMapBinominal) {
        attributeMap = new HashMap<>();
        exampleSetMetaData = new ExampleSetMetaData();
        isPreMappingBinominals = preMapBinominal;

        int i = 0;
        // A repeated name leaves only its last attribute in the map, while the metadata receives
        // an entry for each occurrence.
        for (String attributeName : attributeNames) {
            Attribute attribute = AttributeFactory.createAttribute(attributeName, valueTypes[i]);
            if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinominal) {
                attribute.getMapping().setMapping("false", 0);
                attribute.getMapping().setMapping("true", 1);
            }
            attributeMap.put(attributeName, attribute);
            AttributeMetaData amd = new AttributeMetaData(attributeName, valueTypes[i]);
            if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinominal) {
                HashSet<String> valueSet = new HashSet<>(2);
                valueSet.add("true");
                valueSet.add("false");
                amd.setValueSet(valueSet, SetRelation.EQUAL);
            }
            exampleSetMetaData.addAttribute(amd);
            i++;
        }
        // The table's columns follow the HashMap's iteration order, not the order of the names
        // passed in. Lookups go by name, so setters are unaffected.
        exampleTable = ExampleSets.createTableFrom(new ArrayList<>(attributeMap.values()));
        double[] values = new double[attributeMap.size()];
        Arrays.fill(values, Double.NaN);
        dataRow = new DoubleArrayDataRow(values);

        // The row count is unknown when the metadata is built, so it is marked as increased by an
        // unknown amount.
        MDInteger mdInteger = new MDInteger();
        mdInteger.increaseByUnknownAmount();
        exampleSetMetaData.setNumberOfExamples(mdInteger);
    }

    /**
     * Takes every attribute, including special ones, but keeps only names and types, not roles.
     * Binominal pre-mapping is switched off here.
     */
    public ExampleSetCreator(ExampleSet exampleSet) {
        this(getAttributeNames(exampleSet), getTypes(exampleSet), false);
    }

    public ExampleSetCreator(List<AttributeRole> roles) {
        // Delegates to the two-argument constructor, so binominal pre-mapping is on.
        this(getAttributeNames(roles), getTypes(roles));
    }

    /**
     * Returns a new empty creator with the same attributes, types and pre-mapping flag. Committed
     * rows, the working row and any custom date format are not carried over.
     */
    public ExampleSetCreator getInstance() {
        String[] attributeNames = new String[exampleTable.getAttributes().length];
        int[] valueTypes = new int[exampleTable.getAttributes().length];
        for (int i = 0; i < attributeNames.length; i++) {
            Attribute attribute = exampleTable.getAttributes()[i];
            attributeNames[i] = attribute.getName();
            valueTypes[i] = attribute.getValueType();
        }
        return new ExampleSetCreator(attributeNames, valueTypes, isPreMappingBinominals);
    }


    /**
     * Rejects any name already present. Otherwise it appends the new attributes after the existing
     * ones, for example 3 existing and 2 new give arrays of 5, with indices 3 and 4 taken from
     * additional[0] and additional[1]. This creator itself is left unchanged.
     */
    public ExampleSetCreator getExtendedInstance(String[] additionalAttributes, int[] types) throws OperatorException {
        for (String additionalName : additionalAttributes)
            if (attributeMap.containsKey(additionalName))
                throw new OperatorException("Duplicate attribute names");
        int thisNumerOfAttributes = exampleTable.getAttributes().length;
        String[] attributeNames = new String[thisNumerOfAttributes + additionalAttributes.length];
        int[] valueTypes = new int[thisNumerOfAttributes + types.length];
        for (int i = 0; i < thisNumerOfAttributes; i++) {
            Attribute attribute = exampleTable.getAttributes()[i];
            attributeNames[i] = attribute.getName();
            valueTypes[i] = attribute.getValueType();
        }
        for (int i = thisNumerOfAttributes; i < attributeNames.length; i++) {
            attributeNames[i] = additionalAttributes[i - thisNumerOfAttributes];
            valueTypes[i] = types[i - thisNumerOfAttributes];
        }
        return new ExampleSetCreator(attributeNames, valueTypes, isPreMappingBinominals);
    }

    public final void setValue(String attributeName, double value) {
        dataRow.set(attributeMap.get(attributeName), value);
    }

    public final void setValue(String attributeName, Date value) {
        // Dates and instants are stored as epoch milliseconds.
        dataRow.set(attributeMap.get(attributeName), value.getTime());
    }

    public final void setValue(String attributeName, Instant value) {
        dataRow.set(attributeMap.get(attributeName), value.toEpochMilli());
    }

    public final void setValue(String attributeName, boolean value) {
        Attribute attribute = attributeMap.get(attributeName);
        // Goes through the mapping. With pre-mapping this yields 1 or 0; without it, the index
        // depends on which string was mapped first.
        if (value) {
            dataRow.set(attribute, attribute.getMapping().mapString("true"));
        } else {
            dataRow.set(attribute, attribute.getMapping().mapString("false"));
        }
    }

    /**
     * Parses the text according to the attribute's type. Nominal kinds go through the mapping,
     * integers are parsed as doubles and truncated ("3.9" gives 3), numbers are parsed as doubles,
     * and dates are parsed with dateFormat into epoch milliseconds. A date string that does not
     * match the format throws ParseException.
     */
    public final void setStringValue(String attributeName, String stringValue) throws ParseException {
        Attribute attribute = attributeMap.get(attributeName);
        int valueType = attribute.getValueType();
        if (valueType == Ontology.NOMINAL || valueType == Ontology.BINOMINAL || valueType == Ontology.POLYNOMINAL || valueType == Ontology.STRING) {

            // default values 'true' and 'false' are pre-mapped during initialization
            dataRow.set(attribute, attribute.getMapping().mapString(stringValue));
        } else if (valueType == Ontology.INTEGER) {
            dataRow.set(attribute, (int) Double.parseDouble(stringValue));
        } else if (valueType == Ontology.NUMERICAL || valueType == Ontology.REAL) {
            dataRow.set(attribute, Double.parseDouble(stringValue));
        } else if (valueType == Ontology.DATE || valueType == Ontology.DATE_TIME || valueType == Ontology.TIME) {
            dataRow.set(attribute, dateFormat.parse(stringValue).toInstant().toEpochMilli());
        } else {
            dataRow.set(attribute, attribute.getMapping().mapString(stringValue));
        }
    }

    /**
     * Maps the string without any parsing, unlike setStringValue, so it suits nominal attributes.
     */
    public final void setValue(String attributeName, String value) {
        Attribute attribute = attributeMap.get(attributeName);
        dataRow.set(attribute, attribute.getMapping().mapString(value));
    }

    public final void setMissing(String attributeName) {
        Attribute attribute = attributeMap.get(attributeName);
        dataRow.set(attribute, Double.NaN);
    }

    /**
     * Sets the values of the current row from another {@link Example}, matching attributes by
     * name. Nominal values are transferred by their string representation.
     * 
     * @param example
     *            the example to use to get the values from. May be from a different example set.
     */
    public void setValuesByExample(Example example) {
        // Attributes are matched by name, including special ones.
        Iterator<Attribute> attributesIterator = example.getAttributes().allAttributes();
        while (attributesIterator.hasNext()) {
            Attribute attribute = attributesIterator.next();
            double exampleValue = example.getValue(attribute);
            if (Double.isNaN(exampleValue)) {
                setValue(attribute.getName(), Double.NaN);
                continue;
            }
            // Nominal values are passed as strings, so they are re-mapped to this creator's own
            // indices instead of copying the source example's index.
            if (attribute.isNominal()) {
                setValue(attribute.getName(), example.getValueAsString(attribute));
                continue;
            }
            // Numeric and date values are copied as raw doubles; dates stay as epoch milliseconds.
            setValue(attribute.getName(), exampleValue);
        }
    }

    /**
     * Sets all values by example and committing immediately. This is equivalent to call:
     * 
     * <pre>
     * for(Example example : exampleSet) {
     * 	setValuesByExample(example);
     * 	commit();
     * }
     * </pre>
     * 
     * @param exampleSet
     *            the example set with the same and compatible types of attributes to extract the
     *            values from
     */
    public void setRowsByExampleSet(ExampleSet exampleSet) {
        exampleSet.forEach(example -> {
            setValuesByExample(example);
            commit();
        });
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Edits the table row at index directly, so every setter writes into the table until the next
     * commit.
     */
    public void reopen(int index) {
        nextDataRow = dataRow;
        dataRow = (DoubleArrayDataRow) exampleTable.getDataRow(index);
        isReopened = true;
    }

    public int size() {
        return exampleTable.size();
    }

    /**
     * Commits the current data row to the table and automatically starts a new row. If a row was
     * re-opened, the row that was in progress before is continued.
     */
    public void commit() {
        if (!isReopened) {
            // not re-opened - commit as usual
            exampleTable.addDataRow(dataRow);
            // start next row
            double[] values = new double[attributeMap.size()];
            Arrays.fill(values, Double.NaN);
            dataRow = new DoubleArrayDataRow(values);
        } else {
            // re-opened row is already part of the table, continue with the previous row
            isReopened = false;
            dataRow = nextDataRow;
            nextDataRow = null;
        }
    }

    /**
     * Commits the current data row to the table and automatically starts a new row copying values.
     */
    public void commitAndKeep() {
        // Copies the values into a new array, so later edits do not change the row that was just
        // added.
        exampleTable.addDataRow(dataRow);
        double[] values = new double[attributeMap.size()];
        System.arraycopy(dataRow.getData(), 0, values, 0, values.length);
        dataRow = new DoubleArrayDataRow(values);
    }

    public void resetRow() {
        // Clears the current row in place. After reopen, this clears the reopened table row.
        Arrays.fill(dataRow.getData(), Double.NaN);
    }

    public void resetValue(String attributeName) {
        Attribute attribute = attributeMap.get(attributeName);
        dataRow.set(attribute, Double.NaN);
    }

    public ExampleSet finish() {
        return exampleTable.createExampleSet();
    }

    /**
     * Starts over with a new table, fresh attributes and NaN-filled metadata built from the
     * finished set's attributes. Pre-mapping is off afterwards, whatever it was before.
     */
    public ExampleSet finishAndReset() {
        ExampleSet set = exampleTable.createExampleSet();
        init(getAttributeNames(set), getTypes(set), false);
        return set;
    }

    public ExampleSetMetaData getMetaData() {
        return exampleSetMetaData;
    }

    private static int[] getTypes(ExampleSet set) {
        int i = 0;
        // Names and types are read in the same allAttributes order, so they stay aligned with
        // getAttributeNames.
        int[] types = new int[set.getAttributes().allSize()];
        Iterator<Attribute> allAttributesIterator = set.getAttributes().allAttributes();
        while (allAttributesIterator.hasNext()) {
            types[i] = allAttributesIterator.next().getValueType();
            i++;
        }
        return types;
    }

    private static String[] getAttributeNames(ExampleSet set) {
        int i = 0;
        String[] names = new String[set.getAttributes().allSize()];
        Iterator<Attribute> allAttributesIterator = set.getAttributes().allAttributes();
        while (allAttributesIterator.hasNext()) {
            names[i] = allAttributesIterator.next().getName();
            i++;
        }
        return names;
    }

    private static String[] getAttributeNames(List<AttributeRole> roles) {
        // Read in list order, matching getTypes for the same roles.
        String[] names = new String[roles.size()];
        int i = 0;
        for (AttributeRole role : roles) {
            names[i] = role.getAttribute().getName();
            i++;
        }
        return names;
    }

    private static int[] getTypes(List<AttributeRole> roles) {
        int[] types = new int[roles.size()];
        int i = 0;
        for (AttributeRole role : roles) {
            types[i] = role.getAttribute().getValueType();
            i++;
        }
        return types;
    }
}
