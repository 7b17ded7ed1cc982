/*
 * A Skin holds one set of base colors and the derived colors that widgets read. select builds and
 * caches one instance per flag on first use, makes it active, and copies three tone fills into
 * Config. setMode stores the static lightMode and refreshes whichever instances exist, without
 * changing which one is active. The constructor fills the accent, palette and tile tables
 * according to its flag, registers with Config and then runs refresh. refresh derives the named
 * fields from the tones array and rebuilds tone slots 20 to 23.
 */
package com.quarania.and;

/**
 * Skin.java - one palette and the colors derived from it.
 *
 * refresh() derives the named colors the widgets read from the tone
 * table. A light and a dark instance are built on first use and cached.
 */
public class Skin {

    /**
     * This field is static, so panelTone, buttonTone and refresh read the global mode rather than
     * the flag an instance was built with.
     */
    public static boolean lightMode = true;
    public static Skin lightInstance;
    public static Skin darkInstance;
    public static Skin active;

    public boolean dark;

    /**
     * Created on the first refresh. Later refreshes only overwrite their fill and line colors, so
     * the shades setup derived inside them keep their first values.
     */
    public ColorTone trailColor;
    public ColorTone trailAltColor;
    public int glowColor;
    public int glowAlt;
    public int shadowColor;
    public int highlightColor;
    /** Shift into the dark half of the icon sheets: half the sheet width once it loads in dark mode. */
    public int iconOffset;

    public int lightPalette[];
    public int darkPalette[];
    public int paletteColors[];
    public int accentColors[];
    public int tiles[];
    public ColorTone tones[];

    public int bgColor;
    public int sideColor;
    public int sideAlt;
    public int background;
    public int backgroundAlt;
    public int panelColor;
    public int panelAlt;
    public int borderColor;
    public int borderAlt;
    public int border;

    public int divider;
    public int dividerColor;
    public int dividerAlt;
    public int dividerShade;
    public int dividerTint;
    public int dividerDeep;

    public int accent;
    public int accentAlt;
    public int accentDeep;
    public int iconColor;
    public int iconAlt;

    public int textColor;
    public int textHoverColor;

    public static void select(boolean light_mode) {
        Skin skin = null;

        if (light_mode) {
            skin = lightInstance;
        } else {
            skin = darkInstance;
        }

        if (skin == null) {
            skin = new Skin(light_mode);

            if (light_mode) {
                lightInstance = skin;
            } else {
                darkInstance = skin;
            }
        }

        // Config's copies of the fills of tones 0, 2 and 5 are updated on every select, including
        // when a cached instance is reused.
        active = skin;
        Config.toneFill0 = active.tones[0].fillColor;
        Config.toneFill2 = active.tones[2].fillColor;
        Config.toneFill5 = active.tones[5].fillColor;
    }

    /**
     * Each existing instance is refreshed with its own mode flag. active is left unchanged;
     * switching the active skin is done by select.
     */
    public static void setMode(boolean light_mode) {
        lightMode = light_mode;

        if (darkInstance != null) {
            darkInstance.refresh(false);
        }
        if (lightInstance != null) {
            lightInstance.refresh(true);
        }
    }

    public Skin(boolean light_mode) {
        lightPalette = new int[] {0x00008822, 0x002277F7, 0x00CC0033, 0x00CC9900, 0x00CC9999, 0x003399CC, 0x0033CC99};
        darkPalette = new int[] {0x00008822, 0x002277F7, 0x00CC0033, 0x00CC9900, 0x00CC9999, 0x003399CC, 0x0033CC99};

        dark = light_mode;

        tones = new ColorTone[32];
        tiles = new int[16];
        accentColors = new int[7];
        paletteColors = new int[10];

        glowColor = 0x00A60000;
        glowAlt = 0x00900000;

        if (light_mode) {
            accentColors[0] = 0x00005599;  // blue
            accentColors[1] = 0x00008B00;  // green
            accentColors[2] = 0x008800AA;
            accentColors[3] = 0x00980000;
            accentColors[4] = 0x00006655;
            accentColors[5] = 0x00FF5500;
            accentColors[6] = 0x00009999;
            paletteColors[0] = 0x0044AA44;
            paletteColors[1] = 0x00AA9900;
            paletteColors[2] = 0x002277F7;
            paletteColors[3] = 0x00EE8800;
            paletteColors[4] = 0x00EE3333;
            paletteColors[5] = 0x0033BBAA;
            paletteColors[6] = 0x007777CC;
            paletteColors[7] = 0x0088BB00;
            paletteColors[8] = 0x00AA0099;
            paletteColors[9] = 0x00CC4411;
        } else {
            accentColors[0] = 0x00001155;  // blue
            accentColors[1] = 0x00004700;  // green
            accentColors[2] = 0x00440066;
            accentColors[3] = 0x00540000;
            accentColors[4] = 0x00002211;
            accentColors[5] = 0x00AA1100;
            accentColors[6] = 0x00005555;
            paletteColors[0] = 0x00005500;
            paletteColors[1] = 0x00776600;
            paletteColors[2] = 0x00004477;
            paletteColors[3] = 0x00994400;
            paletteColors[4] = 0x00AA0000;
            paletteColors[5] = 0x00009966;
            paletteColors[6] = 0x006666CC;
            paletteColors[7] = 0x00449900;
            paletteColors[8] = 0x00770066;
            paletteColors[9] = 0x00AA1100;
        }

        /* tile colors (with alpha) for slots 0..10 */
        int tColor = dark ? 0xFFE0E0E0 : 0xFFC0C0C0;   // slot 0: the panels over a page (dialogs, notices, the HTML panel), opaque

        // Each pass stores the current color and then picks the color for the next slot, so the
        // branch for q sets tiles[q+1]. For example, tiles[1] comes from q == 0 and tiles[10] from
        // q == 9. The break at 10 stops after the last store, and tiles 11 to 15 stay 0.
        for (int q = 0; q < 11; q++) {
            tiles[q] = tColor;
            if (q == 10) break;

            if (q == 0) {
                tColor = dark ? 0xAAEEEEEE : 0xAA171717;
            } else if (q == 1) {
                tColor = dark ? 0x77666666 : 0x77999999;
            } else if (q == 8) {
                tColor = dark ? 0x44777777 : 0x44999999;
            } else if (q == 9) {
                tColor = dark ? 0x33666666 : 0x33999999;

            } else if (q == 2) {
                tColor = dark ? 0xDDD7D7D7 : 0xDD171717;
            } else if (q == 3) {
                tColor = dark ? 0x443366DD : 0x444488DD;
            } else if (q == 4) {
                tColor = 0x22336699;
            } else if (q == 5) {
                tColor = 0x22E71C0A;

            } else if (q == 6) {
                tColor = 0x66171717;
            } else if (q == 7) {
                tColor = 0xD47F7F7F;
            }
        }

        // Runs before refresh, which reads tones 0, 7, 9 and 13 to 18 without null checks; the
        // constructor itself assigns no tones entry.
        Config.registerSkin(this, light_mode);
        refresh(light_mode);
    }

    /**
     * Slot 9 in light mode and slot 17 in dark, chosen by the static lightMode.
     */
    public ColorTone panelTone() {
        return tones[lightMode ? 9 : 17];
    }

    /**
     * Slot 10 in light mode and slot 18 in dark, chosen by the static lightMode.
     */
    public ColorTone buttonTone() {
        return tones[lightMode ? 10 : 18];
    }

    public void refresh(boolean light_mode) {
        ColorTone panel = null;
        bgColor = tones[0].fillColor;
        background = panelTone().fillColor;
        backgroundAlt = panelTone().fillAltColor;
        sideAlt = background;
        sideColor = backgroundAlt;
        // Borders are the panel fills darkened by 17 per channel.
        border = ColorTone.adjustBrightness(background, -17);
        borderAlt = ColorTone.adjustBrightness(backgroundAlt, -17);

        if (dark) {
            shadowColor = 0x333333;
            highlightColor = 0xFFFFFF;
            glowColor = 0x00D00000;
            glowAlt = 0xD00000;
        } else {
            shadowColor = 0xCCCCCC;
            highlightColor = 0xA8A8A8;
            glowColor = 0x00B00000;
            glowAlt = 0x940000;
        }

        accentAlt = buttonTone().fillAltColor;
        accentDeep = buttonTone().lineAltColor;
        panelColor = buttonTone().fillColor;
        dividerAlt = tones[9].fillColor;
        divider = tones[17].fillColor;
        dividerShade = ColorTone.adjustBrightness(divider, -17);
        // Brings the shade back up by 17, which restores divider only where darkening did not
        // clamp. For example, divider 0x080808 shades to 0x000000 and then tints to 0x111111.
        dividerTint = ColorTone.adjustBrightness(dividerShade, -(-17));
        dividerDeep = ColorTone.adjustBrightness(dividerShade, -17);
        iconColor = tones[18].fillColor;
        iconAlt = tones[18].lineColor;

        // Palette slot 0 follows the panel fill. Slot 1 takes tones[17] in light mode and tones[9]
        // in dark.
        lightPalette[0] = background;
        if (lightMode) {
            lightPalette[1] = divider;
        } else {
            lightPalette[1] = dividerAlt;
        }

        panelAlt = buttonTone().lineAltColor;
        if (trailColor == null) {
            panel = buttonTone();
            // Built from the button tone with adjusted set, so its outline is the fill darkened by
            // 51.
            trailColor = new ColorTone(panel.fillColor, panel.fillColor, border, border, true, 9);
        }

        if (trailAltColor == null) {
            panel = buttonTone();
            trailAltColor = new ColorTone(panel.fillAltColor, panel.fillAltColor, borderAlt, borderAlt, true, 9);
        }

        trailColor.fillColor = panelColor;
        trailColor.lineColor = border;
        trailAltColor.fillColor = accentAlt;
        trailAltColor.lineColor = borderAlt;

        accent = tones[7].lineColor;

        /* slots 20..23 become brightened copies of tones 13..16 */
        int loopMax = 4;
        dividerColor = 0xCCCCCC;
        // Each pass replaces slot z+20 with a new tone built from slot z+13, so any earlier
        // reference to a slot 20 to 23 object keeps old colors. The fill colors are lifted by 34,
        // and mid, light and deep are recomputed from them. Soft, shade, tint, dim and outline
        // still come from setup's unlifted fill.
        for (int z = 0; z < loopMax; z++) {
            tones[z + 20] = new ColorTone(tones[z + 13], light_mode, z + 20);
            tones[z + 20].fillColor = ColorTone.adjustBrightness(tones[z + 13].fillColor, 34);
            tones[z + 20].fillAltColor = ColorTone.adjustBrightness(tones[z + 13].fillAltColor, 34);
            tones[z + 20].lineColor = tones[z + 13].lineColor;
            tones[z + 20].lineAltColor = tones[z + 13].lineAltColor;
            // Weights the fill 5/9 against the line, one step more toward the fill than setup's
            // 4/9.
            tones[z + 20].midColor = ColorTone.blend(tones[z + 20].lineColor, tones[z + 20].fillColor, 5, 9);
            tones[z + 20].lightColor = ColorTone.adjustBrightness(tones[z + 20].fillColor, 22);
            tones[z + 20].deepColor = ColorTone.adjustBrightness(tones[z + 20].fillColor, -17);
        }
    }
}
// end com.quarania.and.Skin
