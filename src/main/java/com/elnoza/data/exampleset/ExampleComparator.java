/*
 * Orders and matches RapidMinerExamples by reading one attribute per position from each side, with
 * separate left and right attribute arrays so that rows of two differently shaped example sets can
 * be compared. compare walks the positions in order and returns the first non-zero result, scaled
 * by a per-position sign. The static helpers isEqual and isSmaller build a throwaway comparator
 * with every sign set to +1 and lexicographic nominal comparison switched on, then test its result
 * against zero.
 */
package com.elnoza.data.exampleset;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This Comparator can compare two instances from opened ExampleTables. It allows inversion of
 * attributes.
 * 
 */
public class ExampleComparator implements Comparator<Example> {

    /**
     * Read at the same index as the attribute arrays, so it needs at least as many entries as the
     * left array or compare fails with an index error.
     */
    private int[] invertSpecificAttributeIndex;
    private boolean enableLexicographicComparing;
    private final Attribute[] selectedLeftComparingAttributes;

    /**
     * Paired by index with the left array; the loop is bounded by the left length, so this array
     * must be at least that long.
     */
    private final Attribute[] selectedRightComparingAttributes;

    /**
     * Creates a comparator
     *
     * @param invertSpecificAttributeIndex
     *            factor per attribute the comparison result is multiplied with (+1 keeps the order,
     *            -1 inverts it)
     * @param enableLexicographicComparing
     *            compares nominal values by their string representation
     * @param selectedLeftComparingAttributes
     *            attributes read from the left example
     * @param selectedRightComparingAttributes
     *            attributes read from the right example
     */
    public ExampleComparator(int[] invertSpecificAttributeIndex, boolean enableLexicographicComparing, Attribute[] selectedLeftComparingAttributes, Attribute[] selectedRightComparingAttributes) {
        this.invertSpecificAttributeIndex = invertSpecificAttributeIndex;
        this.enableLexicographicComparing = enableLexicographicComparing;
        this.selectedLeftComparingAttributes = selectedLeftComparingAttributes;
        this.selectedRightComparingAttributes = selectedRightComparingAttributes;
    }

    @Override
    public int compare(Example left, Example right) {
        // Positions act as sort keys in priority order: a later attribute only matters when all
        // earlier ones tie.
        for (int i = 0; i < selectedLeftComparingAttributes.length; i++) {
            Attribute currentLeftAttribute = selectedLeftComparingAttributes[i];
            Attribute currentRightAttribute = selectedRightComparingAttributes[i];
            // retrieve the values of both examples
            double leftValue = left.getValue(currentLeftAttribute);
            double rightValue = right.getValue(currentRightAttribute);
            int sortResult = 0;
            // handling if lexicographic comparing is desired
            if (currentLeftAttribute.isNominal() && enableLexicographicComparing && (!Double.isNaN(leftValue)) && !Double.isNaN(rightValue)) {
                String o1String = left.getNominalValue(currentLeftAttribute);
                String o2String = right.getNominalValue(currentRightAttribute);
                sortResult = o1String.compareTo(o2String);
            } else
                sortResult = Double.compare(leftValue, rightValue);

            if (sortResult != 0) {
                // A factor of -1 turns 1 into -1, reversing the order for this attribute only.
                sortResult *= invertSpecificAttributeIndex[i];
                return sortResult;
            }
        }
        // Reached when every attribute ties, or when there are no attributes at all.
        return 0;
    }

    /**
     * Two null examples count as equal and a single null as unequal; otherwise the examples are
     * equal only if every paired attribute compares as 0.
     */
    public static final boolean isEqual(Example currentSubtrahendExample, Example selectedExample, Attribute[] subtrahendAttributes, Attribute[] selectedExampleAttributes) {
        if (currentSubtrahendExample == null && selectedExample == null)
            return true;
        if (currentSubtrahendExample == null || selectedExample == null)
            return false;
        // When both arrays are null, or both are empty, the examples are treated as equal without
        // reading any values.
        if ((subtrahendAttributes == null && selectedExampleAttributes == null) || (subtrahendAttributes.length == 0 && selectedExampleAttributes.length == 0))
            return true;
        int[] noninverting = new int[subtrahendAttributes.length];
        Arrays.fill(noninverting, 1);
        ExampleComparator exampleComparator = new ExampleComparator(noninverting, true, subtrahendAttributes,
                selectedExampleAttributes);
        return exampleComparator.compare(currentSubtrahendExample, selectedExample) == 0;
    }

    /**
     * True when the left example sorts strictly before the right one; unlike isEqual, this method
     * returns true when both examples are null.
     */
    public static final boolean isSmaller(Example currentSubtrahendExample, Example selectedExample, Attribute[] subtrahendAttributes, Attribute[] selectedExampleAttributes) {
        if (currentSubtrahendExample == null && selectedExample == null)
            return true;
        if ((subtrahendAttributes == null && selectedExampleAttributes == null) || (subtrahendAttributes.length == 0 && selectedExampleAttributes.length == 0))
            return true;
        int[] noninverting = new int[subtrahendAttributes.length];
        Arrays.fill(noninverting, 1);
        ExampleComparator exampleComparator = new ExampleComparator(noninverting, true, subtrahendAttributes,
                selectedExampleAttributes);
        return exampleComparator.compare(currentSubtrahendExample, selectedExample) < 0;
    }

}
