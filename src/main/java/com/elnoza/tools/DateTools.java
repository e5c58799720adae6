/*
 * Supplies a timezone category parameter for operators and turns the chosen value into a ZoneId.
 * The choices are the sorted Java zone ids preceded by a SYSTEM entry, and the default selection
 * is the index of the JVM's default zone in that list. Choosing SYSTEM resolves to that default
 * zone.
 */
package com.elnoza.tools;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeCategory;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class DateTools {

    private static final String PARAMETER_TIMEZONE = "timezone";

    /**
     * DateTimeFormatter is immutable, so one shared instance can serve all callers.
     */
    public static DateTimeFormatter DEFAULT_DATE_FOMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * These two initializers must stay in this order, because getDefaultZoneIndex searches
     * zoneIDs, which has to be assigned first.
     */
    private static String[] zoneIDs = getZoneIDs();

    private static int defaultTimeZone = getDefaultZoneIndex();

    private static String[] getZoneIDs() {
        // add the system zone first

        String[] zoneArray = ZoneId.getAvailableZoneIds().toArray(new String[0]);
        Arrays.sort(zoneArray);

        String[] zoneArrayWithSystem = new String[zoneArray.length + 1];
        // SYSTEM takes index 0, which shifts every sorted id up by one. For this reason
        // getDefaultZoneIndex searches from index 1.
        zoneArrayWithSystem[0] = SYSTEM_TIME_ZONE_NAME;
        System.arraycopy(zoneArray, 0, zoneArrayWithSystem, 1, zoneArray.length);

        return zoneArrayWithSystem;
    }

    public static ParameterType getZoneParameter() {
        return new ParameterTypeCategory(PARAMETER_TIMEZONE,
                "The timezone in which to operate. Important for leap hours and week computation.", zoneIDs, defaultTimeZone, false);
    }

    public static ZoneId evaluateZoneParameter(Operator operator) throws UserError {
        String zoneIDName = operator.getParameterAsString(PARAMETER_TIMEZONE);
        // SYSTEM maps to the zone found when the class was loaded, not to the system zone at the
        // time of the call.
        if (zoneIDName.equals(SYSTEM_TIME_ZONE_NAME)) {
            return ZoneId.of(zoneIDs[defaultTimeZone]);
        }
        try {
            return ZoneId.of(zoneIDName);
        } catch (Exception e) {
            // Any name that ZoneId cannot resolve is wrapped in a UserError for the operator.
            throw new UserError(operator, e, "unkown_zoneid", zoneIDName);
        }
    }

    /**
     * binarySearch returns an index into the full array. For example, if the default zone sorts
     * first among the ids, the result is 1.
     */
    private static int getDefaultZoneIndex() {
        // only the entries after the system zone are sorted
        return Arrays.binarySearch(zoneIDs, 1, zoneIDs.length, ZoneId.systemDefault().toString());
    }

    public static final String SYSTEM_TIME_ZONE_NAME = "SYSTEM";
    public static int systemTimeZone = 0;
}
