package com.quarania.and;

/**
 * Chart-study defaults: the editable default parameters per study code, the colours chosen per
 * study type and series, and the names of the price fields (codes below 24).
 */
public class ColorTable {
    /** Price-field names by code, filled from the language string tables. */
    public static String[] names;
    /** Alternative spellings of the same names, by code. */
    public static String[] altNames;

    public static int lastDropIndex;
    public static int lastValueIndex;

    /** Colours set through apply, keyed by study type and series. */
    static IntHashMap colors = new IntHashMap();

    public int code108Param1, code108Param2, code108Param3;
    public int code109Param2, code109Param3, code109Range;
    public int code110Param1, code110Param2, code110Param3, code110Param4;
    public int code111Param2, code111Param3;
    public int code112Param2, code112Param3;
    public int code113Range;
    public int code114Param2, code114Param3;
    public int code204Param1;
    public int code221Param1, code221Param2, code221Param3;
    public int code222Param1;
    public int code223Param1, code223Param2, code223Param3;
    public int code224Param1, code224Param2, code224Param3;
    public int code226Param1;
    public int code228Param2, code228Param3;
    public int code233Param1;
    public int code234Param1;
    public int code238Param2, code238Param3;
    public int code279Param1;
    public int code280Param2, code280Param3;
    public int code281Param1;
    public int code290Param1;
    public int styleIndex;
    public int lineLevel;

    /**
     * Makes color the colour of new items of this study type and series.
     */
    public void apply(int type, int series, int color, Skin skin) {
        colors.put((type << 8) + series, new Integer(color));
    }

    /**
     * The colour set for the study type and series, or 0 when none was set.
     */
    public static int colorFor(int type, int series, boolean any) {
        Integer color = (Integer) colors.get((type << 8) + series);
        return color == null ? 0 : color.intValue();
    }

    /**
     * Whether item is a drawn object (codes 301 to 312): FibonacciEditor gives these the reset
     * button, the two toggles of 308 and 309 and, for 304, the Fibonacci levels.
     */
    public static boolean isCrossItem(DataSet item) {
        return item != null && IndicatorCodes.isPassive(item.code);
    }

    /**
     * The code whose name is s, or 0 when there is none.
     */
    public static int codeOf(String s) {
        return indexIn(names, s);
    }

    public static int altCodeOf(String s) {
        return indexIn(altNames, s);
    }

    static int indexIn(String[] table, String s) {
        if (table != null) {
            for (int i = 1; i < table.length; i++) {
                if (table[i] != null && table[i].equals(s)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The name that the list of studies (Texts.tables[7]: name and code pairs) gives the study code; another code is
     * named as IndicatorRunner.lookupName names it (the built-in and user studies from 501 when save is set).
     */
    public static String labelOf(int code, boolean save) {
        int i = Config.indexOf(Integer.toString(code), Texts.tables[7]);
        return i > 0 ? Texts.tables[7][i - 1] : IndicatorRunner.lookupName(code, save);
    }

    public static String nameOf(int code) {
        return names[code];
    }
}
