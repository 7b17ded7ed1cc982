package com.quarania.and;

/**
 * Supplies the market state of a type in place of the "_mstate" record, and hears of changes.
 */
public interface StateProvider {

    boolean has(int type);

    int getCode(int type);

    double getValue(int type);

    int getFlags(int type);

    void notifyChange(int type, String name, char code);
}
