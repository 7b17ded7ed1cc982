/*
 * Builds a table of three values per row from the selected Instrument's ranked values. When those
 * are absent it uses four quote fields copied into a local 30-slot buffer, and it keeps separate
 * sums for the rows before and after index 15. refresh finds the node and returns early unless the
 * quote's clamped time has moved past lastTick. It then writes each cell through storeValueAt
 * under the object lock and publishes dirtyCount, validCount and lastSync. adjustTextColor later
 * reads valueStamps and tickDirection to tint the first two columns for 640 ms after a change.
 */
package com.quarania.and;

public class BufferIndicator extends MoveHistory {

	/**
	 * Sum of the nonzero, non-NaN second values in rows whose triple starts before index 15.
	 */
	public double sumPositive;
	/**
	 * Same sum for the rows whose triple starts at index 15 or later, that is row 5 onward.
	 */
	public double sumNegative;
	int kind;
	String title4;
	/**
	 * Fallback of ten rows of three doubles, created on first need and reused by every later
	 * refresh.
	 */
	public double[] buffer;

	public BufferIndicator(TextModel engine, int kind) {
		super(engine, false, false);
		this.kind = kind;
		title4 = null;
		this.manualScale = true;
	}

	@Override
	public int adjustTextColor(int row0, int col0, int col, int baseColor, long now, GlyphRun node, boolean secondary, Skin palette) {
		int value, addTime;
		if (col == 0 || col == 1) {
			// Age of the cell's last change in ms; outside 0..640 the base color stays.
			addTime = (int)(now - valueStamps[row0][col0]);
			if ((addTime < 0) || (addTime > 640))
				return baseColor;
			value = 0;
			if (!Double.isNaN(tickDirection[row0][col0]))
				value = tickDirection[row0][col0];
			// For column 1 the own direction is negated on rows 0..6, and a change in column id 0
			// within 640 ms adds ten times its direction. For example, on row 3 an own +1 becomes
			// -1, and column 0 at +1 adds 10, giving +9 and the panelColor tint.
			if (col == 1) {
				int x = columnOf(0);
				if (row0 < 7)
					value *= -1;
				if (x >= 0 && now - valueStamps[row0][x] < 640)
					value += tickDirection[row0][x] * 10;
			}
			if (!(value < 0.00001 && value > -0.00001)) {
				int color = (value < 0) ? palette.accentAlt : palette.panelColor;
				// The weight passed is 180 plus the age, so it runs from 180 for a fresh change to
				// 820 at 640 ms.
				return ColorTone.blend(color, baseColor, 180 + addTime, 640);
			}
		}
		return baseColor;
	}	

	@Override
	public void onKeyDown(Event ev) {
	}

	@Override
	public void setNumberText(Config fmt) {
		this.numberText = fmt;
		setMode(true);
	}

	@Override
	public void onDataAt(Object dataSource, long now) {
		refresh(now, false);
	}

	@Override
	public void onToggle(boolean enable) {
	}

	@Override
	public boolean refresh(long stamp, boolean force) {
		final Instrument quote;
		int rc, visited, longCount, shortCount;
		long now;
		double r, value, longSum, shortSum;
		GlyphRun node;
		double values[];
		node = selected;
		// Keeps the node found by the engine so that later refreshes skip the lookup.
		if (node == null && (node = Config.engine.findExisting(this)) != null)
			selected = node;
		if (node == null || !(node instanceof Instrument)) {
			sumNegative = sumPositive = 0;
			return false;
		}
		quote = (Instrument)node;
		// Only a strictly newer time rebuilds the rows; an equal or older one returns false.
		now = quote.clampMinimum(-1);
		if (lastTick >= now)
			return false;
		lastTick = now;
		rc = 0;
		synchronized (this) {
			// Without ranked values, the four quote fields go into slots 0, 1, 15 and 16, which
			// are rows 0 and 5 of the buffer.
			if ((values = quote.rankedValues) == null) {
				if (buffer == null)
					buffer = new double[30];
				buffer[0] = quote.values[22];
				buffer[1] = quote.values[23];
				buffer[15] = quote.values[20];
				buffer[16] = quote.values[21];
				if (buffer[0] == 0 && buffer[2] == 0 && buffer[15] == 0 && buffer[16] == 0)
					return false;
				values = buffer;
			}
			// Each row spans three doubles, so the 30-slot buffer gives 10 rows.
			visited = values.length / 3;
			r = quote.referencePrice();
			if (rowCapacity < visited)
				ensureCapacity(visited, count);
			shortCount = longCount = 0;
			shortSum = longSum = 0;
			for (rc = 0; rc < visited; rc++) {
				int row = rc * 3;
				// Column id 0 takes the first value of the triple and id 1 the second. Id 2 takes
				// the first value's relative distance from the reference price, and id 3 the third
				// value plus one when positive. Any other id gets NaN.
				for (int col0 = 0; col0 < count; col0++) {					
					int idd = idOf(col0);
					if (idd == 0) {
						value = values[row];
					} else if (idd == 1) {
						value = values[row + 1];
						if (value == value && value != 0)
							if (row >= 15) {
								shortCount++;
								shortSum += value;
							} else {
								longCount++;
								longSum += value;
							}
					} else if (idd == 1) {
						value = values[row + 1];
					} else if (idd == 2 && r > 0 && values[row] != 0)
						value = (values[row] - r) / r;
					else if (idd == 3) {
						value = values[row + 2];
						if (value > 0)
							value++;
					} else
						value = Double.NaN;
					storeValueAt(null, value, rc, col0, stamp, false);
				} /* for (col0 < count) */ 
			}
			dirtyCount = visited;
			validCount = visited;
			// a sum counts only when more than one row contributes to it
			sumPositive = (longCount <= 1) ? 0 : longSum;
			sumNegative = (shortCount <= 1) ? 0 : shortSum;
			lastSync = Engine.nextSequence;
			// Reports a change whenever at least one row was written.
			return rc > 0;
		}
	}

	@Override
	public void setMode(boolean enable) {
		// Turns the engine's change notifications for this object on or off; switching them off
		// also resets the timers.
		Config.engine.setChangeListener(this, enable);
		if (enable == false) {
			resetTimers();
		}
	}

	@Override
	public GlyphRun getSeries(int index) {
		return null;
	}

}
