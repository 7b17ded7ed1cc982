/*
 * Reports a screen's width and height through the subclass held in instance.
 */
package com.quarania.and;

public abstract class Display {
    public static Display instance;

    public abstract int getWidth();

    public abstract int getHeight();
}
