/*
 * Holds package-wide static tables of texts, labels and codes shared by the list code. Only
 * separators, blankTexts, defaultNames, lowLabel and highLabel start with values; every other
 * array is null until something assigns it. buildRows is the one derived step: it turns rowNumbers
 * and listTexts into the parallel rowLabels, rowCodes and rowFlags arrays and points two
 * columnTitles entries at listTexts rows, so it must run after those three tables are set.
 */
package com.quarania.and;

public class ListTables {
    public static String[][] menuTable;
    public static String[][] pricingTexts;
    public static String[][] symbolTexts;
    public static String[][] optionNames;
    public static String[][] headerTexts;
    public static String[][] jobNames;
    public static String[] iconNames;
    public static String[][] rowNames;
    public static String[][] extraTexts;
    public static String[] buttonLabels;
    public static String[][] dateFormats;
    public static String[][] helpTexts;
    public static String[][] labelTexts;
    public static String[][] exchangeNames;
    public static String[][] groupNames;
    public static String[][] listTexts;
    public static String[][] keyAliases;
    public static String[][] fieldNames;
    public static String[] keyNames;
    public static char[][] charGrid;
    public static String[] labelNames;
    public static String[][] pageLabels;
    public static String[][] colorNames;
    public static String[][] jumpLabels;
    public static String[][] footerTexts;
    public static String[][] zoneTexts;
    public static int[] rowNumbers;
    public static int[] rowFlags;
    public static int[] rowCodes;
    public static String[] rowLabels;
    public static String[][] dialogTexts;
    public static String[][] columnTitles;
    public static String[][] optionTexts;
    public static String[] columnSets;
    public static String[] fixedFolders;
    public static String firstResultFolder;
    public static String secondResultFolder;
    public static String[] resetTypes;
    public static String[][] strings;
    public static String[][] texts;
    public static String[][] labels;
    public static String[][] messages;
    public static String[][] S;
    public static String[][] S2;
    public static String[][] errorTexts;
    public static String[][] actionSets;
    public static String[] notices;
    public static String[] nameList;
    public static String[][] tables;
    public static String[][] altTexts;
    public static String[] periodNames;
    public static String[] separators = {" ", "X", "Y"};
    public static String[] blankTexts = {""};
    public static String[] defaultNames = {"logon", "IU", "Intilize security.Please wait... ", "lang", "?OFF=on", "en", "el",
            "$n2", "ind", "stock", "user", "0,61", "New List", ".edit", "lang", "ports", "0,7", ".del", "My Lists",
            "0,2,4", "orders", "broker"};
    public static char[] lowLabel = {'N', 'e', 'w', ' ', 'L', 'o', 'w'};
    public static char[] highLabel = {'N', 'e', 'w', ' ', 'H', 'i', 'g', 'h'};

    /**
     * Numbered rows come first, then every listTexts[0] entry after index 0, so the label and code
     * arrays have rowNumbers.length + listTexts[0].length - 1 slots while rowFlags covers only the
     * numbered rows. Example: rowNumbers {5, 10} and listTexts[0] {"A", "B", "C"} give labels "A
     * 5", "A 10", "B", "C" with codes 102, 102, 108, 109.
     */
    public static void buildRows() {
        // listTexts[0] needs at least one entry, since element 0 prefixes every numbered label and
        // never becomes a row of its own.
        rowLabels = new String[rowNumbers.length + listTexts[0].length - 1];
        rowCodes = new int[rowNumbers.length + listTexts[0].length - 1];
        rowFlags = new int[rowNumbers.length];
        // numbered rows: first list text followed by the number
        for (int i = 0; i < rowNumbers.length; i++) {
            rowLabels[i] = new StringBuilder(String.valueOf(listTexts[0][0])).append(' ').append(rowNumbers[i]).toString();
            rowCodes[i] = 102;
            rowFlags[i] = 0;
        }
        for (int i = 0; i < listTexts[0].length - 1; i++) {
            rowLabels[rowNumbers.length + i] = listTexts[0][i + 1];
            // Appended rows take consecutive codes starting at 108, one for each listTexts[0]
            // entry from index 1 on.
            rowCodes[rowNumbers.length + i] = i + 108;
        }
        // Array assignment shares the row, so columnTitles[1] and [2] become the very arrays
        // listTexts[2] and [3]; listTexts needs at least four rows and columnTitles at least
        // three.
        columnTitles[1] = listTexts[2];
        columnTitles[2] = listTexts[3];
    }
}
