package com.quarania.and;

/**
 * A named entry that answers a text and an int by index: GlyphRun and DataSet.
 */
public interface Entity {

    String getTypeName(int index);

    int getFlag(int index);
}
