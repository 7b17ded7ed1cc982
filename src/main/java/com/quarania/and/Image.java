/*
 * Abstract image with public width and height; a subclass supplies its Graphics, copying, and
 * drawing to or from a Graphics.
 */
package com.quarania.and;

public abstract class Image {
    public static Image emptyImage;
    public int width;
    public int height;

    public abstract Graphics getGraphics(int i);

    public abstract Image copyImage();

    public abstract void drawTo(Graphics graphics, int x, int y);

    public abstract void drawFrom(Graphics graphics, int x, int y);
}
