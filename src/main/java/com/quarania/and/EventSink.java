package com.quarania.and;

/**
 * EventSink.java - receiver for forwarded event notifications.
 *
 * CompositeSink combines several receivers so that each notification
 * reaches all of them.
 */
public interface EventSink {
    /**
     * A CompositeSink can chain sinks, so one notification may reach several sinks, first child
     * before second.
     */
    public void onTimeout(long timeNow);
    public void onDataAt(Object objMsg, long timeNow);
    public void onKeyDown(Event evKey);
    public void onKeyUp(Event evKey);
    public void onScroll(int iDelta);
    public void onTouch(ActionEvent evAction);
    public void onTick(long timeNow);
}
// end com.quarania.and.EventSink
