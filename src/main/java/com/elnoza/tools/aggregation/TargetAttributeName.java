/*
 * Builds a default attribute name from the source attribute name, the aggregation name and both
 * window bounds. Each border is marked "In" or "Ex" for inclusive or exclusive.
 */
package com.elnoza.tools.aggregation;

import com.elnoza.tools.TimeTools;

import java.time.temporal.ChronoUnit;

/**
 * This class is used for calculating the default target name for a new attribute.
 */
public class TargetAttributeName {

    public static String getDefaultTargetAttributeName(String aggregationName, String sourceAttributeName, int lowerBound, int upperBound, boolean includeUpperBorder, ChronoUnit unit) {
        // Exactly one border is inclusive: the upper one when includeUpperBorder is set, otherwise
        // the lower one.
        String startBorder = !includeUpperBorder ? "In" : "Ex";
        String endBorder = includeUpperBorder ? "In" : "Ex";
        String lowerBoundText = lowerBound + TimeTools.getShortForm(unit);
        // Bounds of zero or more get a leading '+', so zero reads "+0" and matches the sign shown
        // on negative bounds.
        if (lowerBound >= 0)
            lowerBoundText = "+" + lowerBoundText;
        String upperBoundText = upperBound + TimeTools.getShortForm(unit);
        if (upperBound >= 0)
            upperBoundText = "+" + upperBoundText;
        return sourceAttributeName + "_" + aggregationName + lowerBoundText + startBorder + "To" + upperBoundText + endBorder;
    }

    /**
     * Delegates with a null unit, so the unit suffix is whatever TimeTools.getShortForm returns
     * for null.
     */
    public static String getDefaultTargetAttributeName(String aggregationName, String sourceAttributeName, int lowerBound, int upperBound, boolean includeUpperBorder) {
        return getDefaultTargetAttributeName(aggregationName, sourceAttributeName, lowerBound, upperBound, includeUpperBorder, null);
    }

}
