package com.quarania.and;

/**
 * Switches read by the engine.
 */
public class Settings {
	/** When set, subscribing a type does not also request its default list. */
	public static boolean suppressDefaults;
}
