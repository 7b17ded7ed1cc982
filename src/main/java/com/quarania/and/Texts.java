package com.quarania.and;

/**
 * MM's string tables (the market-maker page): labels[0] the base price periods, [1] the field captions, [2] the
 * button names, [4] the title and the confirmation's last line; messages[0] the quote sides, [8] the entry errors.
 * tables: ExpressionRow's formula menus (key and label pairs), apart from the dialog tables of ListTables.
 * Filled from the language files (propcln_*.txt, "Texts.labels.1=...").
 */
public class Texts {
    public static String[][] labels;
    public static String[][] messages;
    public static String[][] tables;
}
