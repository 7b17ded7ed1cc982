package com.quarania.and;

/**
 * Static text tables indexed [language][item], filled at start-up from the language string tables
 * that Config reads, plus the default series colours.
 */
public class Colors {
    /** [0] month names as shown in labels, [1] as offered by the date picker, same order. */
    public static String[][] monthNames;
    public static String[][] names;
    public static String[][] menuItems;
    public static String[][] labelSets;
    public static String[][] cbTextActiveColor;
    /** Default series colours: [4][0] for the first series, [4][1] for the second. */
    public static int[][] palette = {null, null, null, null, {0x2f6fbf, 0xbf4f2f}};
}
