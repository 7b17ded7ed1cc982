/*
 * Colors are packed 0xRRGGBB ints. Every helper masks out one 8-bit channel at a time, works on
 * it, and repacks the result with shifts and addition, so any top (alpha) byte of the input is
 * dropped. Both constructors go through setup, which stores the four base colors and then derives
 * the other eight fields from the fill and line colors. Changing a base field directly afterwards
 * therefore leaves the derived fields stale. Skin also calls the static helpers on their own to
 * compute single shades.
 */
package com.quarania.and;

/**
 * ColorTone.java - one color scheme with precomputed derived shades.
 *
 * Holds the base fill and line colors plus the blended and adjusted
 * shades derived from them at setup time.
 */
public class ColorTone {

    /**
     * The four base colors, also readable by position through component(). setup writes them
     * before it derives anything.
     */
    public int fillColor;
    public int fillAltColor;
    public int lineColor;
    public int lineAltColor;

    /**
     * Derived shades. Each setup call recomputes all eight from the base colors.
     */
    public int lightColor;
    public int shadeColor;
    public int midColor;
    public int deepColor;
    public int tintColor;
    public int softColor;
    public int dimColor;
    public int outlineColor;

    public ColorTone(int fill_a, int fill_b, int line_a, int line_b, boolean adjusted, int kind) {
        setup(fill_a, fill_b, line_a, line_b, adjusted, kind);
    }

    public ColorTone(ColorTone source, boolean adjusted, int kind) {
        setup(source.fillColor, source.fillAltColor, source.lineColor, source.lineAltColor, adjusted, kind);
    }

    /**
     * Index 0 to 2 select fill, alternate fill and line. Any other value, including a negative
     * one, falls through to lineAltColor.
     */
    public int component(int index) {
        switch (index) {
            case 0:
                return fillColor;
            case 1:
                return fillAltColor;
            case 2:
                return lineColor;
            default:
                return lineAltColor;
        }
    }

    public static int shift(int color) {
        return adjustBrightness(color, -24);
    }

    /**
     * Adds the same delta to each channel and clamps to 0..255. For example, 0x00F08010 with +34
     * gives red 274 clamped to 255, green 162 and blue 50, so 0xFFA232.
     */
    public static int adjustBrightness(int color, int delta) {
        if (delta == 0) {
            return color;
        }
        int r = ((color & 0x00FF0000) >> 16) + delta;
        int g = ((color & 0x0000FF00) >> 8) + delta;
        int b = (color & 0x000000FF) + delta;

        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;

        return (r << 16) + (g << 8) + b;
    }

    /**
     * Interpolates over steps points, from color_a at step 0 to color_b at step steps-1 or beyond.
     * For steps 5 and step 1, each channel is (a*3 + b*1) / 4, truncated.
     */
    public static int mix(int color_a, int color_b, int step, int steps) {
        int a_remaining = steps - 1;
        if (step < 0) {
            step = a_remaining - step;
        }
        if (step == 0) {
            return color_a;
        }
        if (a_remaining <= step) {
            return color_b;
        }

        int r = (((color_a & 0x00FF0000) >> 16) * (a_remaining - step) + ((color_b & 0x00FF0000) >> 16) * step) / a_remaining;
        int g = (((color_a & 0x0000FF00) >> 8) * (a_remaining - step) + ((color_b & 0x0000FF00) >> 8) * step) / a_remaining;
        int b = ((color_a & 0x000000FF) * (a_remaining - step) + (color_b & 0x000000FF) * step) / a_remaining;

        return (r << 16) + (g << 8) + b;
    }

    /**
     * Weights color_b by part/total using long arithmetic. blend(line, fill, 4, 9) gives each
     * channel (line*5 + fill*4) / 9, so a black line over a white fill yields 113 per channel. A
     * part outside 0..total returns the nearer endpoint unchanged.
     */
    public static int blend(int color_a, int color_b, long part, long total) {
        if (part >= total) return color_b;
        if (part <= 0) return color_a;

        int r = (int) ((((color_a & 0x00FF0000) >> 16) * (total - part) + ((color_b & 0x00FF0000) >> 16) * part) / total);
        int g = (int) ((((color_a & 0x0000FF00) >> 8) * (total - part) + ((color_b & 0x0000FF00) >> 8) * part) / total);
        int b = (int) (((color_a & 0x000000FF) * (total - part) + (color_b & 0x000000FF) * part) / total);

        return (r << 16) + (g << 8) + b;
    }

    public static int brighten(int color) {
        return adjustBrightness(color, -42);
    }

    /**
     * Works like adjustBrightness, but once Font.metricsReady is set the delta grows by a quarter
     * plus an eighth. So 16 becomes 22, and -16 becomes -22 because >> keeps the sign.
     */
    public static int adjustBrightnessGated(int color, int delta) {
        if (delta == 0) {
            return color;
        }
        if (Font.metricsReady) {
            delta += (delta >> 2) + (delta >> 3);
        }
        int r = ((color & 0x00FF0000) >> 16) + delta;
        int g = ((color & 0x0000FF00) >> 8) + delta;
        int b = (color & 0x000000FF) + delta;

        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;

        return (r << 16) + (g << 8) + b;
    }

    public static int bright(int color) {
        return adjustBrightness(color, 21);
    }

    /**
     * Picks a contrasting color for a background. It returns light gray 0xBBBBBB only when every
     * channel is at most 130 and their sum is at most 360, and near-black otherwise. For example,
     * 0x808080 sums to 384 and so gets 0x111111.
     */
    public static int contrastOf(int color) {
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = (color & 0x000000FF);

        return (r <= 130 && g <= 130 && b <= 130 && (r + g + b) <= 360) ? 0x00BBBBBB : 0x00111111;
    }

    public void setup(int fill_a, int fill_b, int line_a, int line_b, boolean adjusted, int kind) {
        fillColor = fill_a;
        fillAltColor = fill_b;
        lineColor = line_a;
        lineAltColor = line_b;

        // The dim shade, the 4/9 blend lifted by 68, is used only for unadjusted tones of kind 0,
        // 1 or 3. Every other case reuses the line color.
        if (!adjusted && (kind == 3 || kind == 1 || kind == 0)) {
            dimColor = adjustBrightness(blend(line_a, fill_a, 4, 9), 68);
        } else {
            dimColor = line_a;
        }

        softColor = blend(line_a, fill_a, 2, 9);
        midColor = blend(line_a, fill_a, 4, 9);

        lightColor = adjustBrightness(fill_a, 34);
        deepColor = adjustBrightness(fill_a, -34);
        shadeColor = adjustBrightness(fill_a, -17);
        tintColor = adjustBrightness(fill_a, 17);
        // Adjusted tones darken the outline by 51; all other tones lighten it by 51.
        outlineColor = adjustBrightness(fill_a, adjusted ? -51 : 51);
    }
}
// end com.quarania.and.ColorTone
