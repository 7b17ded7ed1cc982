package com.quarania.and;

/**
 * Static helpers that draw the app's boxes, frames, bars, arrows and check boxes on a Graphics.
 * They use the Graphics primitives as CanvasRenderer implements them: drawLine fills a
 * rectangle, fillOval draws a line, drawRect outlines a rectangle and drawArc fills a rounded
 * rectangle in a given colour.
 */
public final class Painter {

    /** Set at start-up when the device has a 12-key keyboard. */
    public static boolean keyboardFlag;

    /**
     * Fills the rectangle with fill and outlines it with border.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.drawLine(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Paints a band margin pixels wide along the inside of the rectangle in fill and outlines it
     * with border. The inside is left as it is.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int border, int margin) {
        g.setColor(fill);
        g.drawLine(x, y, w, margin);
        g.drawLine(x, y + h - margin, w, margin);
        g.drawLine(x, y + margin, margin, h - margin - margin);
        g.drawLine(x + w - margin, y + margin, margin, h - margin - margin);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Fills the rectangle with a vertical gradient from top to bottom and outlines it in top.
     */
    public static void drawFrameHighlight(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        g.fillQuad(x, y, w, h, top, bottom, 0, 0);
        g.setColor(top);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws raised edges: light on the top and left, a darker shade of fill on the bottom and
     * right.
     */
    public static void drawBevel(Graphics g, int x, int y, int w, int h, int light, int fill) {
        g.setColor(light);
        g.drawLine(x, y, w, 1);
        g.drawLine(x, y, 1, h);
        g.setColor(ColorTone.adjustBrightness(fill, -34));
        g.drawLine(x, y + h - 1, w, 1);
        g.drawLine(x + w - 1, y, 1, h);
    }

    /**
     * Fills a cell with rounded corners, draws a light line along its top and outlines it with
     * border.
     */
    public static void drawCell(Graphics g, int x, int y, int w, int h, int fill, int border, int radius, int light) {
        g.drawArc(fill | 0xff000000, x, y, w, h, radius);
        g.setColor(light);
        g.drawLine(x + radius, y + 1, w - radius - radius, 1);
        g.setColor(border);
        g.drawQuad(x, y, w - 1, h - 1, radius, radius);
    }

    /**
     * Draws an edge lineWidth pixels wide with rounded corners in edge and fills what lies inside
     * it with fill.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int edge, int fill, int lineWidth, int radius) {
        g.setColor(edge);
        for (int i = 0; i < lineWidth; i++) {
            g.drawQuad(x + i, y + i, w - 1 - i - i, h - 1 - i - i, radius, radius);
        }
        g.drawArc(fill | 0xff000000, x + lineWidth, y + lineWidth, w - lineWidth - lineWidth, h - lineWidth - lineWidth, radius);
    }

    /**
     * Draws a square check box, or a round radio button when square is false. hover lightens the
     * inside and a disabled box draws its mark in the tone's alternate line colour.
     */
    public static void drawCheckBox(Graphics g, int x, int y, int size, boolean square, boolean checked, ColorTone tone,
                                    boolean enabled, boolean hover) {
        int inside = hover ? tone.lightColor : tone.fillColor;
        int mark = enabled ? tone.lineColor : tone.lineAltColor;
        g.setColor(inside);
        if (square) {
            g.drawLine(x, y, size, size);
            g.setColor(tone.deepColor);
            g.drawRect(x, y, size - 1, size - 1);
            if (checked) {
                g.setColor(mark);
                // a tick, drawn twice one pixel apart so it is two pixels thick
                for (int i = 0; i < 2; i++) {
                    g.fillOval(x + size / 4, y + size / 2 + i, x + size * 2 / 5, y + size * 3 / 4 + i);
                    g.fillOval(x + size * 2 / 5, y + size * 3 / 4 + i, x + size * 3 / 4, y + size / 4 + i);
                }
            }
        } else {
            g.drawOval(x, y, size, size);
            g.setColor(tone.deepColor);
            g.drawShape(x, y, size - 1, size - 1, 0, 360, false);
            if (checked) {
                g.setColor(mark);
                g.drawOval(x + size / 4, y + size / 4, size / 2, size / 2);
            }
        }
    }

    /**
     * Draws a sort marker centred on x with its base or tip on y: pointing up for a positive
     * direction, down otherwise.
     */
    public static void drawSortArrow(Graphics g, double direction, int x, int y, int color, int w, int h) {
        g.setColor(color);
        int half = w >> 1;
        if (direction > 0) {
            g.fillPolygon(x - half, y, x + half, y, x, y - h);
        } else {
            g.fillPolygon(x - half, y - h, x + half, y - h, x, y);
        }
    }

    /**
     * Draws a downward arrow with its top-left corner at (x, y): size rows, each one pixel
     * narrower on both sides than the one above.
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int color) {
        g.setColor(color);
        for (int i = 0; i < size; i++) {
            g.drawLine(x + i, y + i, (size - i) * 2 - 1, 1);
        }
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillPolygon(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Fills a bar and gives it bevelled edges; raised puts light on the top and left and shadow
     * on the bottom and right, a sunken bar swaps them.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, boolean raised, int fill, int light, int shadow) {
        g.setColor(fill);
        g.drawLine(x, y, w, h);
        g.setColor(raised ? light : shadow);
        g.drawLine(x, y, w, 1);
        g.drawLine(x, y, 1, h);
        g.setColor(raised ? shadow : light);
        g.drawLine(x, y + h - 1, w, 1);
        g.drawLine(x + w - 1, y, 1, h);
    }

    /**
     * Draws one layer of a pie slice. The top layer takes color; the layers below it are darkened
     * by shade.
     */
    public static void drawSlice(Graphics g, int color, int x, int y, int w, int h, int startAngle, int sweep, int shade,
                                 boolean top) {
        g.setColor(top ? color : ColorTone.adjustBrightness(color, -shade));
        g.drawPolygon(x, y, w, h, startAngle, sweep);
    }
}
