package com.quarania.and;

/**
 * Settings of QuoteStreamer's bar and tick download: setting "qfeed" is the feed's base URL, the
 * day bar path and the minute bar path (the tick path is the minute one with GetTickBars).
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

    /**
     * Starts QuoteStreamer on its own thread: feed 'h' loads instrument's day bars, 'I' its ticks of
     * today and then its minute bars. Null when setting "qfeed" names no feed.
     */
    public static QuoteStreamer download(Instrument instrument, char feedType) {
        QuoteFeed feed = new QuoteFeed();
        feed.config = Config.readFields("qfeed");
        if (feed.config.length < 3) return null;
        QuoteStreamer streamer = new QuoteStreamer();
        streamer.settings = feed;
        streamer.instrument = instrument;
        streamer.feedType = feedType;
        streamer.url = feed.config[0] + "/" + feed.config[feedType == 'h' ? 1 : 2] + "?Market=" + Engine.nameForId(instrument.typeIndex)
                + "&Symbol=" + instrument.name + "&StartTime=0";
        streamer.active = true;
        Config.startThread(streamer, 1, "q");
        return streamer;
    }
}
