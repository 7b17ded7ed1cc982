package com.quarania.and;

/**
 * The order report's own label rows (SO reads them as Labels.pageLabels), filled from the language
 * files like ListTables, whose pageLabels rows other pages read under the same numbers.
 */
public class Labels {
    public static String[][] pageLabels;
}
