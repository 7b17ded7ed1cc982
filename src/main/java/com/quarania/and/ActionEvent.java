package com.quarania.and;

/**
 * ActionEvent.java - touch or action notification posted to an EventSink.
 *
 * A widget keeps one instance and refills it with update for every post, so a receiver must not
 * keep the object after onTouch returns.
 */
public class ActionEvent {
    protected Object source;
    protected int code;
    protected Object payload;
    protected int clicks;

    public ActionEvent(Object source, int code, Object payload, int clicks) {
        update(source, code, payload, clicks);
    }

    public void update(Object source, int code, Object payload, int clicks) {
        this.source = source;
        this.code = code;
        this.payload = payload;
        this.clicks = clicks;
    }

    /** Drops the references so a released event keeps no widget alive. */
    public void release() {
        this.source = null;
        this.payload = null;
    }

    public Object getSource() {
        return source;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public int getClicks() {
        return clicks;
    }
}
