package it.valnotro.treadmillrscservice.util;

/**
 * Conversions between the metric values the app keeps and the imperial ones it can show.
 */
public class MetricUtils {

    /**
     * metersToInches(2.55) gives 100.39, which Settings shows as 100.4.
     */
    private static final double INCHES_PER_METER = 39.3701;

    /**
     * kilometersToMiles(10) gives about 6.214.
     */
    private static final double KILOMETERS_PER_MILE = 1.609344;

    public static double metersToInches(double meters) {
        return meters * INCHES_PER_METER;
    }

    public static double kilometersToMiles(double kilometers) {
        return kilometers / KILOMETERS_PER_MILE;
    }

    public static double milesToKilometers(double miles) {
        return miles * KILOMETERS_PER_MILE;
    }
}
