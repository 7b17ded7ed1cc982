/*
 * Declares the operations a protocol implementation offers: mapping records to slots, opening
 * named requests, reading records and columns, filling list menus, loading data or settings,
 * fetching entries, and the clear, refresh, close and reset calls.
 */
package com.quarania.and;

import java.io.InputStream;

public interface ProtocolHandler {

public int getSlot(GlyphRun rec);


public int getSlotFor(GlyphRun rec, Skin s);


/**
 * The callback's onResult receives the data received for the request, together with the request
 * name.
 */
public ObjectHashMap openRequest(ResultCallback callback, String requestName);


public MoveHistory getRecord(int slot, int view);


public TextModel getColumn(int column);


public void setValue(int control, Object value, TextBuilder builder);


public void setFlag(GlyphRun record, int column, boolean f);


public void addItem(final ListMenu menu);


public void addWithOptions(final ListMenu menu, HitSpot offsets, Component page,
		EventSink sink, String [] scan, boolean close,
		boolean trd, Component itemMenu, Component carrier, 
		String [] names, GlyphRun rec, int col);

public void addRange(final ListMenu menu, Component dest, int from, int to);


public void addBatch(final ListMenu menu, BasePanel panel, int [] control, int [] controlType, boolean [] readOnly,
		int base, int seqOffset, String [] dest, String [] scan, String [] names, int n, 
		int V, boolean skip, int [] base1);


public void load(InputStream is);
public void loadSettings();


public StreamFilter getEntry(int i);


public void clear();


public void refresh();


public void close();


public void reset();
}
