package com.quarania.and;

/**
 * Math helpers; most hand on to java.lang.Math.
 */
public class MathUtil {

    public static int abs(int a) {
        return Math.abs(a);
    }

    public static long abs(long a) {
        return Math.abs(a);
    }

    public static double abs(double a) {
        return Math.abs(a);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    public static double max(double a, double b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static double min(double a, double b) {
        return Math.min(a, b);
    }

    /** value limited to lo..hi. */
    public static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(value, hi));
    }

    /**
     * The whole number at or below a, read to 1e-4: CalendarScale takes the hhmm of a yyyymmdd.hhmm date as
     * floor(fraction * 10000), and a double holds 20261215.023 as 20261215.0229999..., which Math.floor would read as
     * 02:29 (and its next minute as 02:30 again, so the bar dates never got past it).
     */
    public static double floor(double a) {
        return Math.floor(a + 1e-4);
    }

    public static double ceil(double a) {
        return Math.ceil(a);
    }

    public static long round(double a) {
        return Math.round(a);
    }

    public static double sqrt(double a) {
        return Math.sqrt(a);
    }

    public static double log(double a) {
        return Math.log(a);
    }

    public static double exp(double a) {
        return Math.exp(a);
    }

    public static double pow(double a, double b) {
        return Math.pow(a, b);
    }

    /**
     * A time as yyyyMMdd.HHmm, rounded to the minute so that sums of deltas do not drift. NaN
     * stays NaN.
     */
    public static double normalizeTime(double time) {
        return Math.rint(time * 10000) / 10000;
    }
}
