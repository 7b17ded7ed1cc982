/*
 * Holds shared static tables used to name requests: the command names and suffixes filled here,
 * plus the names, name groups and spare arrays, which start null.
 */
package com.quarania.and;

/**
 * Provides names and suffixes of requests.
 */

public class RequestNames {

public static String [] spareNames;

public static String [] spareSuffixes;

public static String [] names;

static public String [][] nameGroups;

static public String [] commandNames = {
	"listof", "ls", "limits", "ddetail",
	"order", "port",
	"closehelper", "confirmhelper", "clearhelper",
	"cancel", "records",
	"alert", "msgs", "news", "repeat",
	"alerts", "old", "listofport", "firstview",
	"persons", "sectors", "indices",
};

static public String [] suffixes = {
	"_gl", "_x", "_cnl", "_ss", "_os", "_md", "_rd",
	"__rd", "_ed", "_ax", "_cl", "_mg",
};


}
