package com.quarania.and;

/**
 * Event.java - key or command notification posted to an EventSink.
 *
 * Carries the source widget, an int value (item index, colour or key code), an optional payload
 * and the command text. The menu form also tells whether ctrl was down and whether the picked
 * item ended up checked.
 */
public class Event {
    protected Object source;
    protected int value;
    protected Object payload;
    protected String text;
    protected boolean ctrlDown;
    protected boolean status;
    protected boolean consumed;

    public Event(Object source, int value, Object payload, String text) {
        this.source = source;
        this.value = value;
        this.payload = payload;
        this.text = text;
    }

    public Event(Object source, int value, Object payload, String text, boolean ctrlDown, boolean status) {
        this(source, value, payload, text);
        this.ctrlDown = ctrlDown;
        this.status = status;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public int getValue() {
        return value;
    }

    public void setCode(int value) {
        this.value = value;
    }

    public Object getPayload() {
        return payload;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getStatus() {
        return status;
    }

    public void consume() {
        this.consumed = true;
    }

    /** Drops the references so a released event keeps no widget or record alive. */
    public void release() {
        this.source = null;
        this.payload = null;
        this.text = null;
    }
}
