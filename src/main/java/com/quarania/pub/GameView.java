package com.quarania.pub;

/**
 * Indicator names: the built-in ones (ids from 501), the user's (ids from 521) and all of them
 * together as the chooser shows them. The tables are filled from the settings at runtime.
 */
public class GameView {
    public static String[] baseNames;
    public static String[] userNames;
    public static String[] allNames;
}
