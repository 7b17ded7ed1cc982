package com.quarania.and;

/**
 * Settings of QuoteStreamer's bar and tick download.
 */
public class QuoteFeed {

    /** Session codes of the tick feed; a tick of session sessionCodes[0] is flagged 0x200. */
    public static int[] sessionCodes = new int[1];
    /** Market open as HHMMSS; quote polls notify listeners from this time on. */
    public static int openTime;
    /** Symbol whose polled quote lines are printed, or null. */
    public static String traceSymbol;

    /** Entries 7 and 8, when present, are an extra request header's name and value. */
    public String[] config = new String[0];
    /** Passed to AppConstants.resolveSymbol for polled symbols. */
    public int currentState;
    /** Bar time as HHMMSS. */
    public int barTime;
}
