/*
 * Shows one row per labeled entry of the instrument's labelData for the current pairIndex and
 * displayMode, rounding each number by a format chosen in classifyFormat. refresh finds the source
 * node and returns early unless the quote's version has moved past lastTick. It then rebuilds the
 * rows through loadRows under the object lock. sortOrder maps each shown row back to its label
 * slot, which getValueColor uses to brighten rows whose label appears in a setting text cached in
 * cachedText. getRawValue gives the relative difference between a column and its paired column.
 */
package com.quarania.and;

public class TextIndicator extends IndicatorSeries {

	public int pairIndex;	
	/**
	 * Shared by every instance; read from Config on first use and not read again afterward.
	 */
	static String cachedText;

	public TextIndicator(TextModel engine) {
		super(engine, false, false);
		manualScale = true;
		showGrid = false;
		locked = true;
		setPrecision(-1);
		setFrozen(true);
		sortOrder = new int[2];
		ensureCapacity(63, 31);
		minPrecision = 0;
		precision = -1;   // setPrecision(-1) above: decimals as the magnitude asks (setPrecision sets the style)
	}	

	/**
	 * Returns 2 when the label is in colorNames[7] and 1 when it is in colorNames[8] (table 7 is
	 * checked first). It returns 0 when s holds the first colorNames[5] word together with a later
	 * colorNames[5] word that precedes it or is followed by the first word again. It also returns
	 * 0 when a colorNames[6] word follows that first word. Otherwise it returns 3, including when
	 * the first word is absent.
	 */
	public static int classifyFormat(String s, String label) {
		boolean kind0 = true, kind1 = false, kind2 = false;
		if (label != null) {
			if (s != null && s.indexOf("\u03bc\u03b5\u03c4\u03bf\u03c7") > 0)
				s = s + "";
			for (int i = 0; i < ListTables.colorNames[7].length; i++) {
				if (label.equals(ListTables.colorNames[7][i])) {
					kind1 = true;
					break;
				}
			}
			if (kind1 == false) {
				for (int i = 0; i < ListTables.colorNames[8].length; i++) {
					if (label.equals(ListTables.colorNames[8][i])) {
						kind2 = true;
						break;
					}
				}
			}
		}
		int k;
		if (kind1 == false && kind2 == false && (k = Config.indexOfText(s, 0, ListTables.colorNames[5][0])) >= 0) {
			int f;
			for (int i = 1; i < ListTables.colorNames[5].length; i++)
				if ((f = Config.indexOfText(s, 0, ListTables.colorNames[5][i])) >= 0)
					if (k > f || Config.indexOfText(s, f, ListTables.colorNames[5][0]) >= 0) {
						kind0 = false;
						break;
					}
			if (kind0) {
				for (int i = 0; i < ListTables.colorNames[6].length; i++) {
					if (Config.indexOfText(s, k, ListTables.colorNames[6][i]) >= 0) {
						kind0 = false;
						break;
					}
				}
			}
		}
		return !kind2 ? (kind1 ? 2 : (kind0 ? 3 : 0)) : 1;
	}
	
	@Override
	public double getIncrement(int row) {
		return 2;
	}

	@Override
	public int getValueColor(int row0, int col0, int col, String text, double value0, int baseColor, long stamp, GlyphRun fmt, Skin palette) {
		String bond, label = null;
		int idx;
		Instrument quote;
		if (col0 == 0) {
			if ((quote = (Instrument)fmt) != null) {
				// Maps the displayed row back to the label slot recorded by loadRows.
				idx = sortOrder[row0];
				if ((bond = cachedText) == null)
					cachedText = (bond = Config.readSetting(ListTables.colorNames[11][0]));
				if (quote.labels[pairIndex][1] != null && quote.labels[pairIndex][1].length >= idx)
					label = quote.labels[pairIndex][1][idx];
				// Only the first column is brightened, and only when the slot's label text occurs
				// in the cached setting.
				if (label != null && bond != null && bond.indexOf(label) >= 0)
					baseColor = ColorTone.adjustBrightness(baseColor, 11);
			}
			return baseColor;
		}
		return super.getValueColor(row0, col0, col, text, value0, baseColor, stamp, fmt, palette);
	}

	void loadRows(Instrument quote, long stamp) {
		int slot, x, format;
		int mode;
		double value;
		String[] s0;
		String s1, k;
		double[][][] matrix = quote.labelData;
		int dirtyCount;
		x = pairIndex;
		dirtyCount = 0;
		mode = displayMode;
		s0 = (quote.labels == null) ? null : quote.labels[x][0];
		if (s0 != null) {
			for (slot = 0; slot < s0.length; slot++) {
				// Skips slots whose mode entry differs from displayMode, that have no text, or
				// whose labelData row 1 value is 4 or less.
				if (matrix[x][0][slot] != mode
					|| (s0[slot] == null)
					|| (matrix[x][1][slot] <= 4)
				)
					continue;
				s1 = s0[slot];
				// Only modes 2 and 3 classify the label; every other mode uses format 3.
				if (mode == 3 || mode == 2) {
					format = classifyFormat(s1, quote.labels[x][1][slot]);
				} else
					format = 3;
				if (dirtyCount + 1 >= rowCapacity)
					ensureCapacity(dirtyCount + 1, count);
				for (int col0 = 0; col0 < count; col0++) {
					int id = idOf(col0);
					value = Double.NaN;
					if (id >= 0) {
						if (id == 0) {
							k = s0[slot];
						} else if (id + 1 < 32) {
							// Column id n reads labelData row n + 1, so ids 1..30 are numeric and
							// larger ids stay NaN.
							value = matrix[x][id + 1][slot];
							if (value != 0 && value == value) {
								// Format 1 gives thousands, so 12345 becomes 12. Format 2 keeps
								// two decimals, so 1.2345 becomes 1.23. Format 3 divides by 1000
								// beyond ±1,000,000, so 2,500,000 becomes 2500, and otherwise
								// divides by 1000 to two decimals, so 12345 becomes 12.35. Format
								// 0 leaves the value raw.
								if (format == 1) {
									value = (long)((value / 1000.0) + 0.50001);
								} else if (format == 2) {
									value = (long)((value * 100.0) + 0.50001) / 100.0;
								} else if (format == 3) {
									if (value > 1000000 || value < -1000000)
										value = (long)((value / 1000.0) + 0.50001);
									else
										value = (long)((value / 10.0) + 0.50001) / 100.0;
								}
							}
							k = null;
						} else
							k = null;
						storeValueAt(k, value, dirtyCount, col0, stamp, false);
					}
				} /* for (col0 < count) */
				// Records which label slot this row came from, for getValueColor.
				sortOrder[dirtyCount] = slot;
				dirtyCount++;
			} /* for (slot < length) */ 
		}
		this.dirtyCount = dirtyCount;
		this.validCount = dirtyCount;
	}

	@Override
	public boolean refresh(long stamp, boolean flag) {
		GlyphRun node;
		Instrument quote;
		long now;
		node = this.selected;
		if (node == null && (node = resolveSource()) != null)
			this.selected = node;
		if (node == null)
			return false;
		if (node == null || !(node instanceof Instrument))
			return false;
		quote = (Instrument)node;
		// The quote's version serves as the change marker for skipping unchanged refreshes.
		now = quote.version;
		if (lastTick >= now)
			return false;
		synchronized (this) {
			lastTick = now;
			loadRows(quote, stamp);
		}
		lastSync = Engine.nextSequence;
		return true;
	}

	@Override
	public double getRawValue(int row, int col) {
		final double[][] values = valueCache;
		int col1;
		// pairIndex 0 compares a column with the next one; otherwise it compares it with the
		// column four to the right.
		col1 = (pairIndex == 0) ? col + 1 : col + 4;
		if (row >= 0 && row < values.length
			&& col >= 0 && col1 < count &&  col1 < values[0].length) {
			double a = values[row][col],
					b = values[row][col1];
			// A zero or NaN on either side gives 0. Otherwise the result is (a - b) / |b|, so a =
			// 110 and b = 100 give 0.1.
			if (b != 0	&& a != 0 && a == a && b != 0 && b == b)
				return (a - b) / (b < 0 ? -b : b);
		}
		return 0;
	}

}
