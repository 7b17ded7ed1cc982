/*
 * Read access to a record's text and numeric slots by index.
 */
package com.quarania.and;

public interface Quotable {

    String getText(int index);
    double getNumberOrZero(int index);
    double getValue(int index);
    int getInt(int index);

}
