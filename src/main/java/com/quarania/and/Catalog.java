package com.quarania.and;

/**
 * Tables the feed parser consults: labels (filled from the settings like ListTables, row 2 names
 * the calendar event structures) and tracking, set while type 96 orders are collected in
 * Engine.defaultTable.
 */
public class Catalog {
	public static String[][] labels;
	public static Object tracking;
}
