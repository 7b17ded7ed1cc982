/*
 * Holds an entry made only of text, in 64-slot arrays (fields, numbers, names2, types) and a
 * 192-slot cells array. Every numeric getter returns 0, and getText exposes only fields 0 to 31,
 * giving null outside that range. touch clears every flag and records the time. The mask is
 * PREFIX_CHARS, whose length also sets how many flags are allocated.
 */
package com.quarania.and;

public class Indicator2 extends BaseEntry implements Quotable {
	public String[] numbers;
	public String[] names2;
	public String[] types;
	public String[] cells;
	public String label;
	public String key;
	public int count;
	public GroupNode group;
	public static String KEY_ZERO = "0";
	public static String KEY_ONE = "1";
	public static String KEY_TWO = "2";
	static final char[] PREFIX_CHARS = "nbnlne".toCharArray();

	public Indicator2(int id, String name) {
		super(id, name);
		this.fields = new String[64];
		this.numbers = new String[64];
		this.names2 = new String[64];
		this.types = new String[64];
		this.cells = new String[192];
		this.key = "_" + name;
		this.allocateFlags(PREFIX_CHARS.length);
	}

	@Override
	public void touch(long now, boolean interactive, int kind) {
		this.setAll(false);
		this.minValue = now;
	}

	@Override
	public String getText(int fieldId) {
		return fieldId >= 0 && fieldId < 32 ? this.fields[fieldId] : null;
	}

	@Override
	public double getNumberOrZero(int fieldId) {
		return 0.0D;
	}

	@Override
	public double getValue(int fieldId) {
		return 0.0D;
	}

	@Override
	public int getInt(int token) {
		return 0;
	}

	@Override
	public char[] getMask() {
		return PREFIX_CHARS;
	}
}
