package com.quarania.and;

/**
 * A recorded list of drawing commands, replayed by Graphics.strokePath. Each command is one type
 * byte plus a run of ints in the coordinate array: 0 move (x, y), 1 line (x, y), 2 filled bar
 * (x, y, w, h, color, alt), 3 bevelled box (x, y, w, h, fill, light, shadow), 4 area under a
 * polyline (count, color, baseY, points), 5 band with dashed guides (count, fill, markColor,
 * markY, baseY, points), 6 span fan (count, color, x, top, bottom, then x, top, bottom per later
 * point).
 */
public class Path2 {
    public int size;
    public float strokeWidth;
    public boolean smooth;
    private byte[] types = new byte[64];
    private int[] coords = new int[256];
    private int coordCount;

    public byte[] getTypes() {
        return types;
    }

    public int[] getCoords() {
        return coords;
    }

    public void setWidth(float width) {
        strokeWidth = width;
    }

    public void setSmooth(boolean on) {
        smooth = on;
    }

    /**
     * Either value empties the list: true is passed before a list is filled, false after it was
     * stroked.
     */
    public void setActive(boolean active) {
        size = 0;
        coordCount = 0;
    }

    private void add(int type, int ints) {
        if (size == types.length) {
            byte[] grown = new byte[size * 2];
            System.arraycopy(types, 0, grown, 0, size);
            types = grown;
        }
        if (coordCount + ints > coords.length) {
            int[] grown = new int[(coordCount + ints) * 2];
            System.arraycopy(coords, 0, grown, 0, coordCount);
            coords = grown;
        }
        types[size++] = (byte) type;
    }

    public void moveTo(int x, int y) {
        add(0, 2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    public void lineTo(int x, int y) {
        add(1, 2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    public void addBar(int x, int y, int w, int h, int color, int alt) {
        add(2, 6);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
        coords[coordCount++] = w;
        coords[coordCount++] = h;
        coords[coordCount++] = color;
        coords[coordCount++] = alt;
    }

    public void addBox(int x, int y, int w, int h, int fill, int light, int shadow) {
        add(3, 7);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
        coords[coordCount++] = w;
        coords[coordCount++] = h;
        coords[coordCount++] = fill;
        coords[coordCount++] = light;
        coords[coordCount++] = shadow;
    }

    /**
     * Fills the area between the segment and the line at baseY.
     */
    public void addStepped(int x1, int y1, int x2, int y2, int baseY, int color) {
        add(4, 7);
        coords[coordCount++] = 2;
        coords[coordCount++] = color;
        coords[coordCount++] = baseY;
        coords[coordCount++] = x1;
        coords[coordCount++] = y1;
        coords[coordCount++] = x2;
        coords[coordCount++] = y2;
    }

    /**
     * Fills between the segment and baseY, with dashed guides at baseY, at the segment and, unless
     * markColor is -1, at markY.
     */
    public void addSegment(int x1, int y1, int x2, int y2, int markY, int fill, int markColor, int baseY) {
        add(5, 9);
        coords[coordCount++] = 2;
        coords[coordCount++] = fill;
        coords[coordCount++] = markColor;
        coords[coordCount++] = markY;
        coords[coordCount++] = baseY;
        coords[coordCount++] = x1;
        coords[coordCount++] = y1;
        coords[coordCount++] = x2;
        coords[coordCount++] = y2;
    }

    /**
     * Fills the band from (x1, top1..bottom1) to (x2, top2..bottom2).
     */
    public void addSpan(int x1, int top1, int bottom1, int x2, int top2, int bottom2, int color) {
        add(6, 8);
        coords[coordCount++] = 2;
        coords[coordCount++] = color;
        coords[coordCount++] = x1;
        coords[coordCount++] = top1;
        coords[coordCount++] = bottom1;
        coords[coordCount++] = x2;
        coords[coordCount++] = top2;
        coords[coordCount++] = bottom2;
    }
}
