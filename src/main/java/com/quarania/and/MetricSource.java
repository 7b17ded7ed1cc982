/*
 * Contract for computing, comparing and formatting numeric values of Order rows, and for finding
 * rows by id and name.
 */
package com.quarania.and;

public interface MetricSource {
	double valueOf(Order O);

	double valueAt(Order O, int mode);

	double spread(Order A, boolean A2, Order B, boolean B2);

	Object lookup(String key, String name);

	String formatValue(Order O, int mode);

	Order rowOf(int id, String name);

	String symbol();

	boolean isActive();

	boolean isReady();
}
