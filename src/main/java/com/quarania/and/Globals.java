package com.quarania.and;

/**
 * Stream-wide state of the readers: debug mode, received byte count and the text tracer.
 */
public class Globals {
    public static int debugMode;
    public static long bytesReceived;
    public static Globals tracer = new Globals();

    /** Lets other threads run while a stream has no data. */
    public static void waitForData() {
        Thread.yield();
    }

    /** Writes the received text, its charset and byte count to the log. */
    public void trace(TextBuilder text, String charset, int count) {
        System.out.println(count + " " + charset + ": " + text);
    }
}
