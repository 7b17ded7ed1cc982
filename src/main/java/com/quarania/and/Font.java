/*
 * Holds font metrics and layout measures as static fields, together with the per-font state and
 * the measuring and drawing helpers that a platform subclass completes. Fonts sit in the 14 by 3
 * fontTable and in fontCache. getFont and deriveScaled search the cache before asking defaultFont
 * to derive a new font. computeMetrics must run after fontTable is filled: it paints the fonts and
 * derives line, spacing and row measures from the font at row 4, column 0. Measuring copies text
 * into one static char buffer, so the next copy overwrites an array returned by copyChars.
 */
package com.quarania.and;

public abstract class Font {

    public static int glyphHeight;
    public static int spaceWidth;
    public static int lineSpacing;
    public static int ascentLimit;
    public static int baseline;
    public static int descentLine;
    public static int bottomLine;
    public static int underlineY;
    public static int strikeY;
    public static int halfSpace;
    public static int halfHeight;
    public static int doubleHeight;
    public static int quarterHeight;
    public static boolean smallFlag;
    public static float sizeFactor;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipArea;
    /**
     * Scratch array shared by copying and measuring. charBufferSize tracks its length and starts
     * at 0, so the first non-empty copy allocates the array.
     */
    private static char[] charBuffer;
    public static int bufferArea;
    private static int charBufferSize;
    public static boolean metricsReady;
    public static Font defaultFont;
    public static int cacheLimit;
    public static Font[] leftFonts;
    public static Font[] rightFonts;
    public static Font[] boldFonts;
    public static int fontSize = 11;
    public static int maxWidth = 160;
    public static int maxHeight = 160;
    /**
     * Indexed by row, then column. computeMetrics paints rows 0 to 12 and reads rows 4, 6 and 10
     * of column 0.
     */
    public static Font[][] fontTable = new Font[14][3];
    public static float[] scaleTable = new float[14];
    public static int[] widthTable = new int[14];
    /**
     * findCachedFont searches this list in order and returns the first match.
     */
    protected static ObjectArrayList fontCache = new ObjectArrayList();
    public static int tabWidth = 40;
    public static int lineLimitDefault = 24;
    public static int layoutModeDefault = 48;
    public static int sideBearing = 14;
    public static int kerning = 10;
    public static int padding = 16;
    public static int margin = 24;
    public static int unit;
    /** Set at start on a screen of 6.95 inches or more (diagonal). */
    public static boolean largeScreen;
    public static int gap, inset, spacing, lineHeight, rowPadding, iconSize, minRowHeight, maxRowHeight, tabHeight, barSize, barHeight, editorGap, rowSpacing;
    protected static int[] styleFlags = {
            0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0,
            0, 0, 0, 0, 1, 0, 1, 0, 2, 0, 1, 0, 1
    };
    public int glyphWidth;
    public int glyphAdvance;
    public int glyphOffset;
    public int glyphLead;
    public float pointSize;
    public String fontName;
    public int fontStyle;
    public int fontPixels;
    public int fontOrigin;
    public int pixelAdvance;
    public int fontExtra;

    /**
     * Divides by the pixelAdvance of the row 0 font in column i, so that font must be set. With
     * pixelAdvance 13 and d = 2, 6.501 * 2 / 13 is about 1.0001, which truncates to 1.
     */
    public static int scaleToUnits(double d, int i) {
        return (int) ((6.501 * d) / (double) fontTable[0][i].pixelAdvance);
    }

    /**
     * Goes the other way. With pixelAdvance 13 and i = 1, 13 / 6.499 is about 2.0003, which
     * truncates to 2.
     */
    public static int scaleFromUnits(int i, int j) {
        return (int) (fontTable[0][j].pixelAdvance * i / 6.499);
    }

    /**
     * Returns 0 for a null string or an empty table slot; otherwise it measures the whole string
     * with that font.
     */
    public static int stringWidthAt(int i, int j, String s) {
        if (s == null || fontTable[i][j] == null) {
            return 0;
        } else {
            return fontTable[i][j].measureSubstring(s, 0, s.length());
        }
    }

    /**
     * Unlike stringWidthAt, this checks neither the string nor the slot, so both must be non-null.
     */
    public static int substringWidthAt(int i, int j, String s, int k, int l) {
        return fontTable[i][j].measureSubstring(s, k, l);
    }

    public static int charsWidthAt(int i, int j, char[] chars) {
        if (chars != null) {
            return fontTable[i][j].charsWidth(chars);
        } else {
            return 0;
        }
    }

    /**
     * Scales the point size by i percent and adds 0.5. Point size 10 with i = 20 gives 12.5. With
     * i = -5 the result is 10.0, equal to the current size, so the same font comes back. A new
     * size is looked up in the cache first and is derived from defaultFont with extra 0 only when
     * no cached font matches.
     */
    public static Font deriveScaled(Font font, int i) {
        float f = (font.pointSize * (float) (i + 100)) / 100F + 0.5F;
        if (f != font.pointSize) {
            Font cached = findCachedFont(font.fontName, f, font.fontStyle, font.fontPixels, 0);
            if (cached != null) {
                font = cached;
            } else {
                font = defaultFont.deriveFont(font.fontName, f, font.fontStyle, font.fontPixels, 0);
            }
        }
        return font;
    }

    /**
     * Tries the cache first, then defaultFont, so defaultFont must be set whenever the cache has
     * no match.
     */
    public static Font getFont(String s, float f, int i, int j) {
        Font font = findCachedFont(s, f, i, j, 0);
        if (font == null) {
            font = defaultFont.deriveFont(s, f, i, j, 0);
        }
        return font;
    }

    /**
     * Returns the shared buffer holding s.length() copies of c. The array can be longer than the
     * string, and the next copy overwrites it.
     */
    public static char[] fillChars(String s, char c) {
        char[] chars;
        if (s == null) {
            chars = null;
        } else {
            int i = s.length();
            chars = copyChars(s, 0, i);
            for (int j = 0; j < i; j++) {
                chars[j] = c;
            }

        }
        return chars;
    }

    /**
     * Copies j chars starting at index i into the start of the shared buffer and returns that
     * buffer, growing it first when j exceeds its length. Callers must use the result before the
     * next copy. With j = 0 before any buffer exists, the result is null.
     */
    public static char[] copyChars(String s, int i, int j) {
        char[] chars;
        if (j > charBufferSize) {
            chars = growCharBuffer(j);
        } else {
            chars = charBuffer;
        }
        if (j > 0) {
            s.getChars(i, i + j, chars, 0);
        }
        return chars;
    }

    public static int terminatedWidthAt(int i, int j, char[] chars) {
        if (chars != null) {
            return fontTable[i][j].measureTerminated(chars);
        } else {
            return 0;
        }
    }

    /**
     * Matches on point size, pixel value and style, and returns the first cached font equal in all
     * three. The name s and k are not compared.
     */
    protected static Font findCachedFont(String s, float f, int i, int j, int k) {
        for (int l = 0; l < fontCache.size(); l++) {
            Font font = (Font) fontCache.get(l);
            if (font != null && f == font.pointSize && j == font.fontPixels && i == font.fontStyle) {
                return font;
            }
        }

        return null;
    }

    public static void clearCaches() {
        defaultFont.flush();
    }

    /**
     * Reads fonts at rows 4, 6 and 10 of column 0 without null checks, so those fonts must exist.
     * Because it sets the static layout measures from them, it has to run again after the fonts or
     * Config.spacing change.
     */
    public static void computeMetrics(Graphics graphics) {
        Font baseFont = null;
        // Depends on maxWidth being set before this call.
        metricsReady = maxWidth > 400;
        int columns = Config.compactMode != 0 ? 1 : 3;
        for (int j = 0; j < columns; j++) {
            for (int k = 0; k <= 12; k++) {
                Font font = fontTable[k][j];
                if (font != null) {
                    if (k == 4 && j == 0) {
                        baseFont = font;
                    }
                    font.paintAll(graphics);
                }
            }

        }

        Font boldFont = fontTable[10][0];
        int width = baseFont.glyphWidth;
        int height = baseFont.glyphAdvance;
        int boldWidth = boldFont.glyphWidth;
        int boldHeight = boldFont.glyphAdvance;
        // Compact mode takes 70% of the advance and 110% of the width, each rounded. An advance of
        // 10 becomes 7, and a width of 6 becomes 7.
        if (Config.compactMode != 0) {
            height = (int) ((double) baseFont.glyphAdvance * 0.69999999999999996D + 0.5D);
            width = (int) ((double) baseFont.glyphWidth * 1.1000000000000001D + 0.5D);
        }
        // Clamps the spacing level to -1..3. Below, only its relation to 1 matters: level 1 adds
        // nothing, lower levels subtract two halfHeights and higher levels add two.
        int level = Config.spacing[1];
        if (level < 0) {
            level = -1;
        }
        if (level > 3) {
            level = 3;
        }
        glyphHeight = height;
        halfHeight = glyphHeight + 1 >> 1;
        // Keeps halfHeight at least 1. A height of 0 is raised to 2 so that the half stays
        // consistent with it.
        if (halfHeight < 1) {
            halfHeight = 1;
            glyphHeight = 2;
        }
        quarterHeight = halfHeight + 1 >> 1;
        if (quarterHeight < 1) {
            quarterHeight = 1;
        }
        doubleHeight = glyphHeight << 1;
        int extra = 0;
        if (level != 1) {
            if (level < 1) {
                extra = -(halfHeight << 1);
            } else {
                extra = halfHeight << 1;
            }
        }
        // Each unit of Config.spacing[0] removes a quarter of halfHeight: with halfHeight 5 and
        // spacing 2, 10 >> 2 = 2 is removed.
        extra -= halfHeight * Config.spacing[0] >> 2;
        spaceWidth = width;
        // sizeFactor counts tenths of the base advance, rounded: an advance of 12 with sizeFactor
        // 5 adds 6.
        int scaled = (int) (baseFont.glyphAdvance * sizeFactor / 10.0F + 0.5F);
        extra += scaled;
        // Worked example with glyphHeight 9, so halfHeight 5, plus spaceWidth 6 and extra 0:
        // lineSpacing is 17, ascentLimit is 17 - 4 = 13, baseline is 17 * 8 / 7 = 19, descentLine
        // is 5 + 19 * 8 / 7 = 26 and bottomLine is 26 + 18 = 44.
        lineSpacing = halfHeight + (spaceWidth << 1) + extra;
        ascentLimit = lineSpacing - (glyphHeight >> 1);
        baseline = lineSpacing * 8 / 7;
        descentLine = halfHeight + baseline * 8 / 7;
        halfSpace = spaceWidth >> 1;
        bottomLine = descentLine + (glyphHeight << 1);
        underlineY = descentLine;
        // Only a negative extra moves the underline. In normal mode it moves by one and a half
        // glyph heights unless spacing[0] is set. In compact mode it moves by -extra * 64 / 48, so
        // extra -6 adds 8.
        if (extra < 0) {
            if (Config.compactMode == 0) {
                underlineY += Config.spacing[0] != 0 ? 0 : glyphHeight + halfHeight;
            } else {
                underlineY += -(extra * 64) / 48;
            }
        }
        strikeY = underlineY + (Config.compactMode != 0 ? 0 : glyphHeight + halfHeight);
        // Layout steps of the panels: a row is one underlineY, a caption or small row one lineSpacing.
        lineHeight = tabHeight = barSize = barHeight = underlineY;
        gap = minRowHeight = lineSpacing;
        maxRowHeight = bottomLine;
        spacing = editorGap = halfSpace;
        rowPadding = halfHeight;
        inset = rowSpacing = quarterHeight;
        // Icon sheet cells: 32 pixels at 160 dpi, scaled as the sheets are when decoded.
        iconSize = (maxHeight * 32 + 80) / 160;
        bufferArea = Config.compactMode != 0 ? spaceWidth * spaceWidth : spaceWidth * doubleHeight;
        // Prints the base font's size, width, advance and their sum with glyphOffset, each
        // truncated after adding 0.05, followed by spaceWidth, glyphHeight and lineSpacing.
        System.out.println("ADL" + (int) (baseFont.pointSize + 0.05D) + ":" + (int) (baseFont.glyphWidth + 0.05D)
                + "," + (int) (baseFont.glyphAdvance + 0.05D) + ","
                + (int) (baseFont.glyphAdvance + baseFont.glyphWidth + baseFont.glyphOffset + 0.05D)
                + "," + spaceWidth + "," + glyphHeight + "," + lineSpacing);
        clipArea = ascentLimit * ascentLimit;
        leftFonts = fontTable[4];
        rightFonts = fontTable[6];
        boldFonts = fontTable[10];
        clipLeft = boldWidth;
        clipTop = boldHeight;
        clipWidth = rightFonts[0].glyphWidth;
        // headerHeight is recomputed only when it is already non-zero, so a zero value stays zero.
        if (Config.headerHeight != 0) {
            Config.headerHeight = descentLine + spaceWidth;
        }
    }

    /**
     * Allocates the next multiple of 256 above i: 255 gives 256, while 256 and 300 give 512. The
     * new array replaces the old one without carrying over its contents.
     */
    private static char[] growCharBuffer(int i) {
        int j = ((i >> 8) + 1) << 8;
        charBuffer = new char[j];
        charBufferSize = j;
        return charBuffer;
    }

    public static void setCacheLimit(int i) {
        cacheLimit = i;
    }

    public abstract int charAdvance(int i);

    public int stringWidth(String s) {
        if (s != null) {
            return measureSubstring(s, 0, s.length());
        } else {
            return 0;
        }
    }

    public int charsWidth(char[] chars) {
        if (chars != null && chars[0] != '\uFFFF') {
            int i = chars.length;
            for (int j = 0; j < i; j++) {
                if (chars[j] == 0) {
                    i = j;
                    break;
                }
            }

            return measureRange(chars, 0, i);
        } else {
            return 0;
        }
    }

    public abstract int measureChars(char[] chars, int offset, int length);

    public abstract Font deriveFont(String name, float size, int style, int pixels, int extra);

    public abstract void flush();

    public abstract void paintAll(Graphics graphics);

    /**
     * Uses the same empty marker and 0 terminator as charsWidth and draws nothing when the text is
     * empty.
     */
    public void drawChars(Graphics graphics, char[] chars, int x, int y) {
        if (chars != null && chars[0] != '\uFFFF') {
            int k = chars.length;
            for (int l = 0; l < k; l++) {
                if (chars[l] == 0) {
                    k = l;
                    break;
                }
            }

            if (k > 0) {
                drawCharsAt(graphics, chars, 0, k, x, y);
            }
        }
    }

    public abstract void drawCharsAt(Graphics graphics, char[] chars, int offset, int length, int x, int y);

    /**
     * Copies the whole string into the shared buffer, not just the range, so offset and charCount
     * index the string directly.
     */
    public int measureSubstring(String string, int offset, int charCount) {
        int j = 0;
        if (string != null) {
            char[] buf;
            int stringLength = charBufferSize;
            int length = string.length();
            if (length > stringLength) {
                buf = growCharBuffer(length);
            } else {
                buf = charBuffer;
            }
            if (length > 0) {
                string.getChars(0, length, buf, 0);
            }
            j = measureChars(buf, offset, charCount);
        }
        return j;
    }

    public int measureTerminated(char[] chars) {
        if (chars != null && chars[0] != '\uFFFF') {
            int i = chars.length;
            for (int j = 0; j < i; j++) {
                if (chars[j] == 0) {
                    i = j;
                    break;
                }
            }

            return measureChars(chars, 0, i);
        } else {
            return 0;
        }
    }

    public abstract int measureRange(char[] chars, int offset, int length);

    /**
     * For example, "+12.00" (6 chars) is drawn as "12" and "-12.00" as "-12". "12.00" has only 5
     * chars and is drawn in full, as is "+12.50", which does not end in ".00".
     */
    public void drawTrimmed(Graphics graphics, char[] chars, int x, int y) {
        if (chars != null && chars[0] != '\uFFFF') {
            int start = 0;
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                if (chars[i] == 0) {
                    length = i;
                    break;
                }
            }

            if (length > 0) {
                // drop a trailing ".00" and a leading '+' from longer numbers
                if (length > 5 && chars[length - 3] == '.' && chars[length - 2] == '0' && chars[length - 1] == '0') {
                    length -= 3;
                    if (chars[0] == '+') {
                        start = 1;
                        length--;
                    }
                }
                drawCharsAt(graphics, chars, start, length, x, y);
            }
        }
    }

    public float getPointSize() {
        return pointSize;
    }

    /**
     * Measures exactly the text drawTrimmed would draw, so widths match what appears. Returns 0
     * for an empty text.
     */
    public int measureTrimmed(char[] chars) {
        int i = 0;
        if (chars != null && chars[0] != '\uFFFF') {
            int j = chars.length;
            for (int k = 0; k < j; k++) {
                if (chars[k] == 0) {
                    j = k;
                    break;
                }
            }

            if (j > 0) {
                if (j > 5 && chars[j - 3] == '.' && chars[j - 2] == '0' && chars[j - 1] == '0') {
                    j -= 3;
                    if (chars[0] == '+') {
                        i = 1;
                        j--;
                    }
                }
                i = measureRange(chars, i, j);
            }
        }
        return i;
    }

    public int getLeading() {
        return fontStyle;
    }
}
