/*
 * Measures and draws text with an Android Paint, loading TTF typefaces from the app's assets and
 * keeping one renderer per name, size and style in the inherited fontCache. deriveFont returns a
 * match found by findFont, or builds a renderer, sets its typeface and colour, fills its metric
 * fields through paintAll and caches it. flush rescales spacing from maxHeight, rebuilds the
 * 13-row font table from the configured size step, then refreshes shared metrics and
 * Config.textLineHeight. Widths are rounded to whole pixels by adding 0.5 before truncating.
 */
package com.quarania.and;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class FontRenderer extends Font {
    /**
     * Shared by every renderer: the first asset loaded with pixW 1 becomes boldTypeface, the first
     * loaded otherwise becomes regularTypeface, and later derivations reuse them whatever name
     * they pass.
     */
    static Typeface regularTypeface;
    static Typeface boldTypeface;
    public static float fontScale = 1.0f;
    Paint.FontMetrics metrics;
    public Paint paint;
    private int color;
    /**
     * One-element scratch array reused by charAdvance, so measuring one character allocates
     * nothing.
     */
    char[] charBuffer2;


    /**
     * Leaves paint, metrics and charBuffer2 unset; the measuring and drawing methods use fields
     * that only the private constructor and paintAll fill in.
     */
    public FontRenderer() {
    }


    private FontRenderer(String name, float size, int style, int pixW) {
        fontName = name;
        pointSize = size;
        fontStyle = style;
        fontPixels = pixW;
        paint = new Paint();
        charBuffer2 = new char[1];
    }


    @Override
    public int charAdvance(int code) {
        charBuffer2[0] = (char) code;
        return (int) (paint.measureText(charBuffer2,0,1) + 0.5);
    }


    @Override
    public int measureChars(char[] text, int offset, int len) {
        return text == null ? 0 : (int) (paint.measureText(text,offset,len) + 0.5);
    }


    @Override
    public Font deriveFont(String name, float size, int style, int pixW, int extra) {
        // The cache key is name, size and style, so a cached renderer is returned even when pixW
        // differs.
        FontRenderer cached = findFont(name, size, style);
        try {
            if (cached == null) {
                Typeface face;
                if (pixW == 1) {
                    if (boldTypeface == null) {
                        boldTypeface = Typeface.createFromAsset(((BaseActivity)Config.activity).getAssets(),
                                "fonts/" + name + ".ttf");
                    }
                    face = boldTypeface;
                } else {
                    if (regularTypeface == null) {
                        regularTypeface = Typeface.createFromAsset(((BaseActivity)Config.activity).getAssets(),
                                "fonts/" + name + ".ttf");
                    }
                    face = regularTypeface;
                }
                if (face == null) {
                    return null;
                }
                cached = new FontRenderer(name, size, style, pixW);
                // Style 1 asks Android for a bold variant (Typeface.BOLD is 1); any other style
                // uses the loaded face unchanged.
                Typeface typeface = style == 1 ? Typeface.create(face, 1) : face;
                cached.paint.setTypeface(typeface);
                // The top byte is forced to 0xFF so colours given without alpha draw fully opaque.
                cached.paint.setColor(0xFF000000 | color);
                cached.paintAll(null);
                fontCache.add(cached);
            }
        } catch(Exception e) {
            cached = null;
        }
        return cached;
    }


    FontRenderer findFont(String name, float size, int style) {
        for(int i = 0; i < fontCache.size(); i++) {
            FontRenderer c = (FontRenderer)fontCache.get(i);
            if(c.pointSize == size && c.fontStyle == style &&
                    name.equals(c.fontName)) {
                return c;
            }
        }
        return null;
    }


    @Override
    public void flush() {
        if (maxHeight > 0) {
            // When maxHeight is positive, spacing scales with it: for maxHeight 240, tabWidth
            // becomes (240*48+80)/160 = 72; otherwise the previous values stay.
            tabWidth = growCharBuffer(48);
            lineLimitDefault = growCharBuffer(24);
            padding = growCharBuffer(16);
            sideBearing = growCharBuffer(14);
            kerning = growCharBuffer(10);
            margin = growCharBuffer(24);
        }
        layoutModeDefault = lineLimitDefault << 1;
        // Size step 3 is skipped: steps 1, 2 and 3 give offsets 0, 1 and 2, and step 4 gives 4.
        int i5 = Config.sizeSteps[0] - 1;
        if (i5 >= 3) {
            ++i5;
        }
        float baseSize = fontSize;
        // Each offset adds one eleventh of fontSize: with fontSize 22 and offset 4, scaledSize is
        // 30, giving 30 for regular rows, 33 for type 1 (30*1.11+0.6), 28 for type 2 (30*0.92+0.5)
        // and 36 for rows 8 and 9 (30*1.21+0.5).
        float scaledSize = baseSize + ((float) i5 * baseSize / 11.0f);
        int scaled11 = (int) (scaledSize + 0.5);
        int scaled121 = (int) ((scaledSize * 111.0f / 100.0f) + 0.6);
        int scaled11Bold = (int) ((scaledSize * 92.0f / 100.0f) + 0.5);
        int scaled13 = (int) ((scaledSize * 121.0f / 100.0f) + 0.5);
        for (int r = 0; r <= 12; ++r) {
            int p = styleFlags[r * 2];
            int type = styleFlags[r * 2 + 1];
            int i = type == 2 ? scaled11Bold : (type == 1 ? scaled121 : scaled11);
            if (r == 8 || r == 9) {
                i = scaled13;
            }
            int flag = type == 2 ? 1 : 0;
            scaleTable[r] = i;
            widthTable[r] = flag;
            fontTable[r][0] = getFont(AppConstants.tabCodes[flag], i, p, flag);
            // A row whose font cannot be created borrows the previous row's font; row 0 has no
            // fallback.
            if (fontTable[r][0] == null && r > 0) {
                fontTable[r][0] = fontTable[r - 1][0];
            }
        }
        Font.computeMetrics(null);
        Config.textLineHeight = (Font.descentLine + Font.spaceWidth);
    }


    @Override
    public void paintAll(Graphics g) {
        paint.setTextSize((int) (pointSize + 0.5f));
        metrics = paint.getFontMetrics();
        fontOrigin = (int) (paint.measureText(" ") + 0.5);
        pixelAdvance = (int) (paint.measureText("0") + 0.5);
        if (metrics != null) {
            // Android reports ascent as negative, hence the absolute values; glyphLead adds
            // ascent, descent and one, truncating rather than rounding.
            glyphAdvance = (int)(Math.abs(metrics.descent) + 0.5);
            glyphWidth = (int)(Math.abs(metrics.ascent) + 0.5);
            glyphOffset = (int)(Math.abs(metrics.leading) + 0.5);
            glyphLead = (int)(Math.abs(metrics.descent) + Math.abs(metrics.ascent) + 1);
        }
    }


    @Override
    public void drawCharsAt(Graphics g, char[] text, int offset, int count, int x, int y) {
        if (count == 0 || text == null || g == null) {
            return;
        }
        int areaW = g.areaWidth;
        int areaH = g.areaHeight;
        if (areaW <= 0 || areaH <= 0) {
            return;
        }
        int clipX = g.clipWidth;
        int clipY = g.clipHeight;
        // only draw text that can intersect the visible area
        if ((x <= (areaW + clipX)) && (y <= ((areaH + clipY) + glyphLead)) && (y + glyphLead > clipY)) {
            Canvas canvas = ((CanvasRenderer)g).canvas;
            if (g.color != color) {
                color = g.color;
                paint.setColor(0xFF000000 | color);
            }
            canvas.drawText(text, offset, count, x, y, paint);
        }
    }


    // scales a value by maxHeight / 160, rounded
    int growCharBuffer(int n) {
        // For maxHeight 240 and n 14 this gives (3360+80)/160 = 21, since 21.5 truncates.
        return (maxHeight * n + (80)) / (160);
    }


    @Override
    public int measureRange(char[] text, int offset, int length) {
        return text == null ? 0 : (int) (paint.measureText(text,offset,length) + 0.5);
    }
}
