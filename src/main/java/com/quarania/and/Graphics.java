/*
 * Defines an abstract drawing surface: a platform subclass supplies shapes, colour and stroke, and
 * this class adds text measuring and drawing with the current font, plus a thick-line stroker for
 * paths. Text is first copied into a per-instance char buffer and then handed to the font, with
 * the current colour passed through the font's fontExtra. strokePath walks a path's point types
 * and coordinates, widens each line segment with shaded copies and fills the joints, then fills
 * the last segment in the original colour. clipTest and clipOverlaps check rectangles against an
 * area whose origin is clipWidth, clipHeight and whose size is areaWidth, areaHeight.
 */
package com.quarania.and;

public abstract class Graphics {
    public Font font;
    public int color;
    public Skin stroke;
    protected int originX;
    protected int originY;
    public int clipWidth;
    public int clipHeight;
    public int areaWidth;
    public int areaHeight;
    protected int baseX;
    public int alpha;
    public int[] pixelBuffer = new int[64];
    /**
     * Per-instance scratch array reused by each text copy, kept apart from the static buffer in
     * Font.
     */
    private char[] charBuffer;
    private int charBufferSize;

    /**
     * Measures through measureRange on the copy in the scratch buffer, so the font can receive an
     * array longer than the text.
     */
    private int measureWithFont(Font font, String s) {
        int i = s.length();
        char[] chars = copyString(s, 0, i);
        return font.measureRange(chars, 0, i);
    }

    private int measureRangeWithFont(Font font, String s, int i, int j) {
        char[] chars = copyString(s, i, j);
        return font.measureRange(chars, 0, j);
    }

    /**
     * Falls back to the current font when the table slot is empty, whereas Font.stringWidthAt
     * returns 0 in that case.
     */
    public int textWidthIn(int i, int j, String s) {
        if (s != null) {
            Font tableFont = Font.fontTable[i][j];
            if (tableFont == null) {
                tableFont = font;
            }
            return measureWithFont(tableFont, s);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same sizing as in Font: the next multiple of 256 above i, with the old contents
     * dropped.
     */
    private char[] growCharBuffer(int i) {
        int j = ((i >> 8) + 1) << 8;
        charBuffer = new char[j];
        charBufferSize = j;
        return charBuffer;
    }

    public abstract int getDepth();

    public int textWidth(String s) {
        if (s != null) {
            return measureWithFont(font, s);
        } else {
            return 0;
        }
    }

    public abstract int setAntialias(boolean on);

    public abstract Object drawTransformed(Object source, float a, float b, float c,
                                           float d, float e, float f, boolean mode);

    public abstract void setColor(int color);

    public abstract void setOrigin(int x, int y);

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3);

    public abstract void drawShape(int x1, int y1, int x2, int y2, int x3, int y3, boolean closed);

    public abstract void fillQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);

    /**
     * A null argument leaves the current font in place.
     */
    public void setFont(Font newFont) {
        if (newFont != null) {
            font = newFont;
        }
    }

    public abstract void drawDisplay(Display display, int x, int y);

    /**
     * Passes the current colour to the font through fontExtra before drawing; the other
     * text-drawing methods here do the same.
     */
    public void drawSource(TextBuilder textbuilder, int x, int y) {
        if (textbuilder != null) {
            int length = textbuilder.length();
            font.fontExtra = color;
            char[] chars = copySource(textbuilder, 0, length);
            font.drawCharsAt(this, chars, 0, length, x, y);
        }
    }

    /**
     * The types array drives the walk. Type 0 moves to a point. Type 1 draws a line from the
     * previous point to the next coordinate pair. Any other value consumes nothing. With a
     * positive stroke width, each segment is widened in the colour ColorTone.adjustBrightness
     * gives for -7. With zero width, segments are filled in the line colour. The colour set on
     * entry is restored at the end.
     */
    public void strokePath(Path2 path) {
        float prevSlope = 0.0F;
        int prevOffsetX = 0;
        int prevOffsetY = 0;
        int joinState = -1;
        int prevShiftX = 0;
        int prevShiftY = 0;
        float width = path.strokeWidth;
        int lineColor = this.color;
        int lastY2 = -1;
        int shadeColor = ColorTone.adjustBrightness(lineColor, -7);
        int count = path.size;
        byte[] types = path.getTypes();
        int[] coords = path.getCoords();
        int index = 0;
        int lastX2 = -1;
        int lastY1 = -1;
        int lastX1 = -1;
        int coordIndex = 0;
        while (index < count) {
            int y1;
            switch (types[index]) {
                case 0:
                    // move: skip the point and start a new run without a joint
                    coordIndex += 2;
                    y1 = lastY1;
                    joinState = -1;
                    break;

                case 1:
                    // The segment starts at the last pair read and ends at the next pair, and
                    // coordIndex moves past that pair.
                    if (coordIndex > 1) {
                        int x1 = coords[coordIndex - 2];
                        y1 = coords[coordIndex - 1];
                        int next = coordIndex + 1;
                        int x2 = coords[coordIndex];
                        coordIndex = next + 1;
                        int y2 = coords[next];
                        int shiftY;
                        int shiftX;
                        int offsetY;
                        int offsetX;
                        float slope;
                        // slope is -dy / dx, or 1 for a vertical segment. It is only compared with
                        // the previous slope to choose the joint's corners.
                        if (width > 0.0F) {
                            int dy = y2 - y1;
                            int dx = x2 - x1;
                            if (dx == 0) {
                                slope = 1.0F;
                            } else {
                                slope = -1.0F * dy / dx;
                            }
                            int signDy;
                            if (dy < 0) {
                                dy = -dy;
                                signDy = -1;
                            } else {
                                signDy = 1;
                            }
                            int signDx;
                            if (dx < 0) {
                                dx = -dx;
                                signDx = -1;
                            } else {
                                signDx = 1;
                            }
                            // Doubled deltas keep the Bresenham-style error term integral. The
                            // error starts at the minor doubled delta minus half the major one.
                            int doubleDy = dy << 1;
                            int doubleDx = dx << 1;
                            setColor(shadeColor);
                            // thicken the segment by stepping perpendicular to it
                            if (doubleDx > doubleDy) {
                                // For a mostly horizontal segment, each pass pushes offsetY one
                                // pixel across the segment, and when the error turns non-negative
                                // it moves offsetX against dy. Each shift is minus half its
                                // offset, which recentres the band: after three passes on a
                                // horizontal segment, offsetY is 3 and shiftY is -1.
                                int error = doubleDy - (doubleDx >> 1);
                                offsetY = 0;
                                int step = 0;
                                shiftY = 0;
                                shiftX = 0;
                                offsetX = 0;
                                // Loops while step < width, so a width of 2.5 makes 3 passes. Each
                                // pass fills the offset and shift-only copies both before and
                                // after moving.
                                while (step < width) {
                                    if (error >= 0) {
                                        offsetX -= signDy;
                                        error -= doubleDx;
                                        shiftX = -(offsetX >> 1);
                                    }
                                    fillOval(x1 + offsetX + shiftX, y1 + offsetY + shiftY, x2 + offsetX + shiftX, y2 + offsetY + shiftY);
                                    fillOval(x1 + shiftX, y1 + shiftY, x2 + shiftX, shiftY + y2);
                                    offsetY += signDx;
                                    shiftY = -(offsetY >> 1);
                                    fillOval(x1 + offsetX + shiftX, y1 + offsetY + shiftY, x2 + offsetX + shiftX, y2 + offsetY + shiftY);
                                    fillOval(x1 + shiftX, y1 + shiftY, x2 + shiftX, y2 + shiftY);
                                    step++;
                                    error += doubleDy;
                                }
                            } else {
                                // Mostly vertical or diagonal segments swap the roles: offsetX
                                // steps on every pass, and offsetY steps only when the error turns
                                // non-negative.
                                shiftX = 0;
                                offsetX = 0;
                                shiftY = 0;
                                offsetY = 0;
                                int error = doubleDx - (doubleDy >> 1);
                                int step = 0;
                                while (step < width) {
                                    if (error >= 0) {
                                        offsetY += signDx;
                                        error -= doubleDy;
                                        shiftY = -(offsetY >> 1);
                                    }
                                    fillOval(x1 + offsetX + shiftX, y1 + offsetY + shiftY, x2 + offsetX + shiftX, y2 + offsetY + shiftY);
                                    fillOval(x1 + shiftX, y1 + shiftY, shiftX + x2, y2 + shiftY);
                                    offsetX -= signDy;
                                    shiftX = -(offsetX >> 1);
                                    fillOval(x1 + offsetX + shiftX, y1 + offsetY + shiftY, x2 + offsetX + shiftX, y2 + offsetY + shiftY);
                                    fillOval(x1 + shiftX, y1 + shiftY, x2 + shiftX, y2 + shiftY);
                                    step++;
                                    error += doubleDx;
                                }
                            }
                            // fill the joint with the previous segment
                            if (joinState != -1) {
                                // A smaller slope than the previous one fills the triangle between
                                // the shift-only corners of this segment and the last. Otherwise
                                // the triangle spans their offset-plus-shift corners.
                                if (slope < prevSlope) {
                                    fillPolygon(x1, y1, x1 + shiftX, y1 + shiftY, x1 + prevShiftX, prevShiftY + y1);
                                } else {
                                    fillPolygon(x1, y1, x1 + offsetX + shiftX, y1 + offsetY + shiftY, x1 + prevOffsetX + prevShiftX, prevShiftY + (y1 + prevOffsetY));
                                }
                            }
                            // Marks that the next segment has a predecessor to join. A move resets
                            // this to -1.
                            joinState = 0;
                        } else {
                            // With zero width, the previous offsets and slope are kept unchanged.
                            shiftY = prevShiftY;
                            shiftX = prevShiftX;
                            offsetY = prevOffsetY;
                            offsetX = prevOffsetX;
                            slope = prevSlope;
                        }
                        // In zero-width mode, each segment fills the previous one in the line
                        // colour, and the loop's end fills the last one.
                        if (width == 0.0F && lastY1 != -1 && lastY2 != -1) {
                            setColor(lineColor);
                            fillOval(lastX1, lastY1, lastX2, lastY2);
                        }
                        prevOffsetX = offsetX;
                        prevShiftY = shiftY;
                        lastY2 = y2;
                        prevOffsetY = offsetY;
                        prevShiftX = shiftX;
                        lastX1 = x1;
                        lastX2 = x2;
                        prevSlope = slope;
                        break;
                    }
                    // no previous point yet: handled like any other type
                default:
                    y1 = lastY1;
                    break;
            }
            // lastY1 takes this step's start y. Moves and skipped types keep the old value.
            index++;
            lastY1 = y1;
        }

        // Restores the entry colour and fills the last segment in it, over any shaded copies.
        setColor(lineColor);
        if (lastY1 != -1 && lastY2 != -1) {
            fillOval(lastX1, lastY1, lastX2, lastY2);
        }
    }

    public abstract void drawObject(Object object, boolean value);

    public void drawStringAt(String string, int x, int y) {
        if (string != null) {
            int length = string.length();
            Font currentFont = font;
            currentFont.fontExtra = color;
            char[] chars = copyString(string, 0, length);
            currentFont.drawCharsAt(this, chars, 0, length, x, y);
        }
    }

    /**
     * offset and length index the string, but the copy lands at 0 in the buffer, so drawing starts
     * from 0.
     */
    public void drawStringBox(String string, int offset, int length, int x, int y) {
        if (string != null) {
            Font currentFont = font;
            currentFont.fontExtra = color;
            char[] chars = copyString(string, offset, length);
            currentFont.drawCharsAt(this, chars, 0, length, x, y);
        }
    }

    /**
     * Draws the shadow first, at x - shadowOffset, y - shadowOffset, so the text lands over it:
     * with offset 1 and text at (10, 20), the shadow sits at (9, 19). Leaves savedColor as the
     * current colour.
     */
    public void drawStringShadow(String string, int x, int y, int savedColor, int shadowColor, int shadowOffset) {
        if (string != null) {
            int length = string.length();
            setColor(shadowColor);
            char[] chars = copyString(string, 0, length);

            font.fontExtra = shadowColor;
            font.drawCharsAt(this, chars, 0, length, x - shadowOffset, y - shadowOffset);
            setColor(savedColor);
            font.fontExtra = savedColor;
            font.drawCharsAt(this, chars, 0, length, x, y);
        }
    }

    public void drawChars(char[] chars, int x, int y) {
        font.fontExtra = color;
        font.drawChars(this, chars, x, y);
    }

    /**
     * Unlike drawChars, this has no null, empty-marker or 0-terminator check, and it uses offset
     * and length as given.
     */
    public void drawCharsBox(char[] chars, int offset, int length, int x, int y) {
        font.fontExtra = color;
        font.drawCharsAt(this, chars, offset, length, x, y);
    }

    /**
     * Draws in the same order as drawStringShadow but from a caller's array, and a null array
     * draws nothing.
     */
    public void drawCharsShadow(char[] chars, int offset, int length, int x, int y, int savedColor, int shadowColor, int shadowOffset) {
        if (chars != null) {
            setColor(shadowColor);
            font.fontExtra = shadowColor;
            font.drawCharsAt(this, chars, offset, length, x - shadowOffset, y - shadowOffset);
            setColor(savedColor);
            font.fontExtra = savedColor;
            font.drawCharsAt(this, chars, offset, length, x, y);
        }
    }

    public abstract void fillPolyline(int[] xs, int[] ys, int count);

    /**
     * rect holds x, y, width and height. Any non-positive size fails. Edges that only touch do not
     * count: for an area at (0, 0) sized 100 by 100, a rect at x 100 fails. The right >= x and
     * bottom >= y tests hold only when the sum did not overflow, so a wrapped edge counts as
     * reaching past the area.
     */
    public boolean clipTest(int[] rect) {
        int width = areaWidth;
        int height = areaHeight;
        int rectWidth = rect[2];
        int rectHeight = rect[3];
        if (rectWidth <= 0 || rectHeight <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        int x = rect[0];
        int y = rect[1];
        int right = rectWidth + x;
        int bottom = rectHeight + y;
        int areaRight = width + clipWidth;
        int areaBottom = height + clipHeight;
        if (right >= x && right <= clipWidth || bottom >= y && bottom <= clipHeight) {
            return false;
        }
        if (areaRight >= clipWidth && areaRight <= x || areaBottom >= clipHeight && areaBottom <= y) {
            return false;
        }
        return true;
    }


    /**
     * Works like Font.fillChars, but in this instance's buffer.
     */
    public char[] fillChars(String s, char c) {
        char[] chars;
        if (s == null) {
            chars = null;
        } else {
            int i = s.length();
            chars = copyString(s, 0, i);
            for (int j = 0; j < i; j++) {
                chars[j] = c;
            }
        }
        return chars;
    }

    /**
     * start indexes the builder, but the copy lands at 0 in the buffer, so the font measures from
     * 0.
     */
    public int measureSource(TextBuilder textbuilder, int start, int length) {
        int width = 0;
        if (textbuilder != null) {
            char[] chars = copySource(textbuilder, start, length);
            width = font.measureRange(chars, 0, length);
        }
        return width;
    }

    public int measureRange(String s, int i, int j) {
        if (s != null) {
            return measureRangeWithFont(font, s, i, j);
        } else {
            return 0;
        }
    }

    public abstract void flushGraphics();

    public abstract void setStroke(int width);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawPolygon(int x1, int y1, int x2, int y2, int x3, int y3);

    /**
     * Goes through Font.drawTrimmed, so the text drawn can be shorter than the array's text.
     */
    public void drawRange(char[] chars, int x, int y) {
        font.fontExtra = color;
        font.drawTrimmed(this, chars, x, y);
    }

    /**
     * A non-positive length returns 0 without calling the font.
     */
    public int measureChars(char[] chars, int offset, int length) {
        int k = 0;
        if (length > 0) {
            k = font.measureRange(chars, offset, length);
        }
        return k;
    }

    public Font getFont() {
        return font;
    }

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void drawQuad(int x1, int y1, int x2, int y2, int x3, int y3);

    /**
     * Copies len chars from index i of the builder into the scratch buffer and returns it; the
     * next copy overwrites it. With len 0 before any buffer exists, the result is null.
     */
    public char[] copySource(TextBuilder textbuilder, int i, int len) {
        char[] chars;
        if (len > charBufferSize) {
            chars = growCharBuffer(len);
        } else {
            chars = charBuffer;
        }
        if (len > 0) {
            textbuilder.getChars(i, i + len, chars, 0);
        }
        return chars;
    }

    /**
     * Works like copySource, but reads from a String.
     */
    public char[] copyString(String string, int start, int len) {
        char[] buffer;
        if (len > charBufferSize) {
            buffer = growCharBuffer(len);
        } else {
            buffer = charBuffer;
        }
        if (len > 0) {
            string.getChars(start, start + len, buffer, 0);
        }
        return buffer;
    }

    public int getColor() {
        return color;
    }

    public abstract void fillOval(int x1, int y1, int x2, int y2);

    public abstract void fillArc(int x1, int y1, int x2, int y2, int x3, int y3);

    public int getAlpha() {
        return areaWidth;
    }

    public abstract void drawOval(int x1, int y1, int x2, int y2);

    public abstract void drawArc(int x1, int y1, int x2, int y2, int x3, int y3);

    public int getClipWidth() {
        return clipWidth;
    }

    public abstract void drawImageRect(int x, int y, int width, int height);

    public int getClipHeight() {
        return clipHeight;
    }

    /**
     * Runs the same test as clipTest, with the rectangle passed as separate values.
     */
    public boolean clipOverlaps(int x, int y, int width, int height) {
        int areaW = areaWidth;
        int areaH = areaHeight;
        if (width <= 0 || height <= 0 || areaW <= 0 || areaH <= 0) {
            return false;
        }
        int right = width + x;
        int bottom = height + y;
        int areaRight = areaW + clipWidth;
        int areaBottom = areaH + clipHeight;
        if (right >= x && right <= clipWidth || bottom >= y && bottom <= clipHeight) {
            return false;
        }
        if (areaRight >= clipWidth && areaRight <= x || areaBottom >= clipHeight && areaBottom <= y) {
            return false;
        }
        return true;
    }

    public int getAreaHeight() {
        return areaHeight;
    }
}
