package com.elnoza.operator.validation.window;

import java.time.Duration;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

public class TemporalHelper {

    /**
     * Returns a negative, zero or positive value as the span from start to end is shorter than,
     * equal to or longer than amount. Amounts that Period.from accepts use the approximate day
     * count on dates only, so time of day is ignored. Others fall back to an exact Duration
     * comparison.
     */
    public static int compareTemporalAmount(ZonedDateTime start, ZonedDateTime end, TemporalAmount amount) {
        try {
            // try periods first
            Period currentWindow = Period.between(start.toLocalDate(), end.toLocalDate());
            return comparePeriodsApproximately(currentWindow, Period.from(amount));
        } catch (Exception e) {
            try {
                // try duration
                Duration currentWindow = Duration.between(start, end);
                return currentWindow.compareTo(Duration.from(amount));
            } catch (Exception e2) {
                throw new RuntimeException("Temporal amount not comparable. Bad luck today.");
            }
        }
    }

    /**
     * Compares two Periods inaccurate but sufficient for time scaling operations: <br>
     * Every month has 30 days, every year has 12 Months
     */
    private static int comparePeriodsApproximately(Period p1, Period p2) {
        return period2Days(p1) - period2Days(p2);
    }

    /**
     * inaccurate but sufficient for time scaling operations: every year has 12 months and every
     * month has 30 days
     * 
     * @return the whole time of a period in days
     */
    private static int period2Days(Period period) {
        if (period == null) {
            return 0;
        }
        int months = period.getYears() * 12;
        months += period.getMonths();

        // Example: P1Y2M3D gives (12 + 2) * 30 + 3 = 423 days.
        int days = months * 30;
        days += period.getDays();
        return days;
    }
}
