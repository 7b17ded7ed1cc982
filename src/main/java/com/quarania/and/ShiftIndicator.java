/*
 * Fills one row per selected instrument with values from its numeric and text groups, mapping each
 * column id onto an index within the group that holds it. It colors cells by recent tick direction
 * and by signed differences. selectNode resolves the Instrument behind a node and caches it in
 * node.sibling. It then applies the display-mode and lockId filters and stores each column through
 * storeValueAt; in mode 2000 it runs once more for the quote's alternate. lockId is set by onTime
 * and checked in canAttach, isEditable and selectNode, and it admits only instruments whose value
 * 39 matches. setSymbol and setMode keep the engine's list-parameter registration in step with the
 * current list and name.
 */
package com.quarania.and;

public class ShiftIndicator extends IndicatorSeries {

	int mode;
	String label;
	public int lockId;

	public ShiftIndicator(TextModel engine, int mode) {
		super(engine, false, mode == 2000);
		this.mode = mode;
		label = null;
		// The four role columns take their default ids from Config; selectNode maps these roles to
		// focus ids 0..3.
		position = 1024;
		floatMaxCol = Config.defaultCodeA;
		closeCol = Config.defaultCodeB;
		floatMinCol = Config.defaultCodeC;
		openCol = Config.defaultCodeD;
		initBounds();
	}

	@Override
	public boolean isEditable() {
		return lockId != 0;
	}

	@Override
	public double getIncrement(int row) {
		// Mode 2000 steps by 1. Outside mode 2, field ids 33..48 and 93 upward step by 0.5, and
		// everything else steps by 0.15.
		if (mode == 2000)
			return 1.0;
		if (mode != 2) {
			int fieldId = idOf(row);
			if (fieldId >= 93 || (fieldId >= 33 && fieldId <= 48))
				return 0.5;
		}
		return 0.15;
	}

	@Override
	public int getSpan(int col0) {
		return (col0 != 1) ? 13 : 7;
	}

	@Override
	public int adjustTextColor(int row, int col0, int col, int baseColor, long now, GlyphRun node, boolean secondary, Skin palette) {
		long[][] ts0;
		int[][] dir0;
		int value, addTime, extraTime;
		// secondary selects the second pair of time and flag arrays. These may be unallocated, in
		// which case the base color is returned.
		ts0 = (secondary == true) ? valueTimes : valueStamps;
		dir0 = (secondary == true) ? changeFlags : tickDirection;
		if (secondary == true && (valueTimes == null || changeFlags == null))
			return baseColor;
		// The legacy and current layouts exclude different columns from tinting and pair different
		// columns.
		if (Instrument.legacyMode) {
			if ((col <= 1) || (col == 7) || (col == 8)
					|| ((col >= 11) && (col <= 16))
					|| (col >= 36))
				return baseColor;
			addTime = (int)(now - ts0[row][col0]);
			if ((addTime < 0) || (addTime > 640))
				return baseColor;
			value = dir0[row][col0];
			// Columns 30 and 32 also weigh the preceding column's direction by ten when it changed
			// within 640 ms. Otherwise extraTime adds 100 to the blend weight, and column 32
			// negates its own direction.
			if (col == 30 || col == 32) {
				if (col == 32) value *= -1;
				int x = columnOf(col - 1);
				if (x >= 0 && now - ts0[row][x] < 640) {
					value += dir0[row][x] * 10;
					extraTime = 0;
				} else
					extraTime = 100;
			} else
				extraTime = 0;
		} else {
			if ((col == 0) || (col == 7) || (col == 8) || (col == 12)
					|| (col >= 30))
				return baseColor;
			// In mode 2, column 29 also keeps its base color, since columns 30 and above have
			// already returned.
			if (mode == 2) {
				if (col >= 29 && col <= 39)
					return baseColor;
				else if (col >= 29)
					col += Instrument.slotY;
			}
			addTime = (int)(now - ts0[row][col0]);
			if ((addTime < 0) || (addTime > 640))
				return baseColor;
			value = dir0[row][col0];
			// Column 21, and column 23 with its sign flipped, add ten times the preceding column's
			// direction when it changed within 640 ms. Column 25 has no partner (x = -1), so it is
			// only sign-flipped and always gets extraTime 100.
			if (col == 21 || col == 23 || col == 25) {
				int x;
				if (col < 24)
					x = columnOf(col - 1);
				else
					x = -1;
				if (col == 23 || col == 25) value *= -1;
				if (x >= 0 && now - ts0[row][x] < 640) {
					value += dir0[row][x] * 10;
					extraTime = 0;
				} else
					extraTime = 100;
			} else
				extraTime = 0;
		}
		// Only a nonzero net direction tints: accentAlt for negative, panelColor for positive.
		if (!(value < 0.00001 && value > -0.00001))
			baseColor = ColorTone.blend((value < 0) ? palette.accentAlt : palette.panelColor, baseColor, 180 + addTime + extraTime, 640);
		return baseColor;
	}

	@Override
	public int getValueColor(int row, int col0, int col, String text, double value0, int baseColor, long stamp, GlyphRun fmt, Skin palette) {
		double value1;
		// Computes a signed number whose sign picks backgroundAlt (negative) or background
		// (positive); zero keeps baseColor. In the legacy layout the diff groups are 5 for column
		// 22, 6 for 25..27, 3 for 29..30 and 4 for 31..32. Columns 23, 24 and those outside 22..32
		// go to the base class.
		if (Instrument.legacyMode) {
			if (col == 0 || col == 51 || ((hiddenFlags != null && hiddenFlags[row] > 0) && (col == floatMinCol || col == openCol || col == floatMaxCol || col == closeCol)))
				value1 = 0;
			else if (col == 28 || (hiddenFlags != null && hiddenFlags[row] > 0 && (col == spare[0] || col == spare[1])))
				value1 = value0;
			else if (col == 7 || col == 8)
				value1 = (fmt != null && fmt.sibling != null) ? ((Instrument)fmt.sibling).change() : 0;
			else if (col == 23 || col == 24 || col < 22 || col > 32)
				return super.getValueColor(row, col0, col, text, value0, baseColor, stamp, fmt, palette);
			else
				value1 = (fmt != null && fmt.sibling != null) ?
					((Instrument)fmt.sibling).diff((col <= 24) ? 5 : (col <= 27) ? 6 : (col <= 30) ? 3 : 4) : 0;
		} else {
			// Current layout: column 27 uses diff group 5, and columns 20..25 use 3 + (col - 20) /
			// 2, so 20-21 give 3, 22-23 give 4 and 24-25 give 5. Column 26 goes to the base class.
			if (col == 0 || col == 51)
				value1 = 0;
			else if (col == 28 || (hiddenFlags != null && hiddenFlags[row] > 0 && (col == spare[0] || col == spare[1])))
				value1 = value0;
			else if (col == 7 || col == 8)
				value1 = (fmt != null && fmt.sibling != null) ? ((Instrument)fmt.sibling).change() : 0;
			else if (col == 26 || col < 20 || col > 27)
				return super.getValueColor(row, col0, col, text, value0, baseColor, stamp, fmt, palette);
			else
				value1 = (fmt != null && fmt.sibling != null) ? ((Instrument)fmt.sibling).diff((col == 27) ? 5 : 3 + (col - 20) / 2) : 0;
		}
		if (value1 > 0.00001 || value1 < -0.00001)
			baseColor = (value1 < 0) ?
				palette.backgroundAlt : palette.background;
		return baseColor;
	}

	@Override
	public GlyphRun selectNode(OrderList focus, GlyphRun node, int doCommit, int hasFocus, long stamp, boolean visited) {
		int col0;
		Instrument quote;
		double r, value;
		String text;
		// A node named with the cash suffix produces no row.
		if (node == null || AppConstants.cashSuffix.equals(node.name))
			return null;
		// The Instrument found, or null, is stored in node.sibling, so the name lookup repeats
		// only while nothing has been found.
		if ((quote = (Instrument)node.sibling) == null) {
			if (node instanceof Instrument)
				quote = (Instrument)node;
			else {
				GlyphRun found = Config.engine.findByName(node.fullName());
				if (found instanceof Instrument)
					quote = (Instrument)found;
			}
			node.sibling = quote;
		}
		// Without an instrument, column id 0 shows node.name and every other column is NaN.
		if (quote == null) {
			for (col0 = 0; col0 < count; col0++) {
				if (idOf(col0) != 0)
					storeValueAt(null, Double.NaN, doCommit, col0, stamp, visited);
				else
					storeValueAt(node.name, 0, doCommit, col0, stamp, visited);
			}
			return node;
		}
		// displayMode 1234 keeps only quotes with hasSignal. Any other nonzero mode must equal the
		// node's options.
		if (displayMode == 1234) {
			if (!quote.hasSignal)
				return null;
		} else if (displayMode != 0 && displayMode != node.getOptions())
			return null;
		if (lockId != 0 && quote.values[39] != lockId)
			return null;
		// nothing to show for an empty entry of type 4 / 70
		if (!deferred && quote.typeIndex == 4 && Config.settingValues[10] == 0 && quote.type == 70
				&& quote.values[6] == 0 && quote.values[36] == 0 && quote.values[22] == 0 && quote.values[20] == 0)
			return null;
		// The reference price is fetched only when groupId is positive; otherwise
		// getIndicatorValue receives 0.
		r = (groupId > 0) ? quote.referencePrice() : 0;
		for (col0 = 0; col0 < count; col0++) {
			int idd = idOf(col0);
			int id;
			// With focus, only the six role columns map to ids 0..5 and every other column becomes
			// NaN. A result of -1 from getIndicatorValue leaves the cell as it was.
			if (hasFocus > 0 && idd >= 0) {
				if (idd == floatMaxCol) {
					id = 0;
				} else if (idd == closeCol) {
					id = 1;
				} else if (idd == floatMinCol) {
					id = 2;
				} else if (idd == openCol) {
					id = 3;
				} else if (idd == spare[0]) {
					id = 4;
				} else if (idd == spare[1]) {
					id = 5;
				} else
					id = -1;
			} else
				id = -1;
			if (idd < 0 || (hasFocus != 0 && id < 0)) {
				value = Double.NaN;
				text = null;
			} else if (hasFocus > 0) {
				value = getIndicatorValue(quote, doCommit, col0, id, hasFocus, r, stamp);
				if (value == -1)
					continue;
				text = null;
			} else if (idd <= 0) {
				value = Double.NaN;
				// Column id 0 shows the full name while the quote is dirty, and the short name
				// otherwise.
				text = quote.dirty ? quote.fullName : quote.name;
			} else {
				text = null;
				if (idd == 2)
					value = quote.lastPrice();
				else if (idd == 162) {
					value = Double.NaN;
					text = quote.label;
				} else if (idd < 33) {
					// Ids 1..32 shift past gaps into group 0. For example, id 24 becomes 23, then
					// 24, then 25, which the 23..28 rule moves to 32; id 17 ends at 24 through the
					// idd == 18 rule.
					idd--;
					if (idd >= 10)
						idd++;
					if (idd >= 12)
						idd++;
					if (idd == 18)
						idd = 24;
					else if (idd >= 23 && idd <= 28)
						idd += 7;
					else if (idd >= 30 && idd <= 36) {
						if (idd > 34)
							idd++;
						idd -= 10;
					}
					double[] g;
					g = quote.valuesFor(0);
					// Id 16 arrives here as 17 and yields g[6] - g[18].
					if (idd == 17)
						value = g[6] - g[18];
					else
						value = g[idd];
				} else if (idd < 95) {
					// Ids 37..94 index group 3 directly from 0; ids 33..36 give negative indexes
					// and so NaN.
					idd -= 37;
					double[] g = quote.valuesFor(3);
					if (idd >= 0 && idd < g.length)
						value = g[idd];
					else
						value = Double.NaN;
				} else if (idd < 103) {
					// Ids 95..102 are text from group 5, except that offset 0 gives the type name
					// and codeRow gives the code text.
					idd -= 95;
					String[] g = quote.textsFor(5);
					if (idd == 0) {
						value = Double.NaN;
						text = quote.typeName();
					} else if (idd == Instrument.codeRow) {
						value = Double.NaN;
						text = quote.codeText();
					} else {
						value = Double.NaN;
						text = (g != null) ? g[idd] : null;
					}
				} else if (idd >= 118) {
					if (idd < 172) {
						// Ids 118..171 read group 7 after subtracting 119, with 6 mapped to 33,
						// 11..21 raised by 14 and 23 on lowered by 17. Id 118 gives -1 and so NaN.
						idd -= 119;
						double[] g = quote.valuesFor(7);
						if (idd == 6)
							idd = 33;
						else if (idd >= 11 && idd < 22)
							idd += 14;
						else if (idd >= 23)
							idd -= 17;
						if (idd >= 0 && idd < g.length)
							value = g[idd];
						else
							value = Double.NaN;
					} else {
						value = Double.NaN;
					}
					text = null;
				} else {
					// Remaining ids 103..117 read group 6 at offsets 8..22 after the remaps below;
					// offset 11 is dropped for types 70, 67, 80 and 84.
					idd -= 95;
					double[] g = quote.valuesFor(6);
					switch (idd) {
					case 11:
						if (quote.type == 70 || quote.type == 67
								|| quote.type == 80 || quote.type == 84)
							idd = -1;
						break;
					case 14:
						idd = 32;
						break;
					case 15:
						idd = 21;
						break;
					case 16:
						idd = 14;
						break;
					case 21:
						idd = Instrument.valueRow;
						break;
					default:
						if (idd > 16)
							idd--;
						break;
					}
					if (idd >= 0 && idd < g.length) {
						value = g[idd];
						// Offsets 14..20 read quote.values[36..42] instead. Offsets 14..17 fall
						// back to the group value when that entry is zero.
						if (idd < 14 || idd >= 21 || (idd < 18 && quote.values[idd - 14 + 36] == 0))
							text = null;
						else {
							value = quote.values[idd - 14 + 36];
							text = null;
						}
					} else {
						value = Double.NaN;
						text = null;
					}
				}
			}
			storeValueAt(text, value, doCommit, col0, stamp, visited);
		}
		// The alternate is loaded with visited = true, which stops any deeper recursion.
		if (!visited && mode == 2000 && quote.alternate != null)
			selectNode(focus, quote.alternate, doCommit, hasFocus, stamp, true);
		return quote;
	}

	@Override
	public void setMode(boolean secondary) {
		Config.engine.setChangeListener(this, secondary);
		// The caption's list parameter follows the listener state, but only when a caption exists
		// and the name is set.
		if (caption != null && Config.isSet(name))
			Config.engine.updateListParam(typeIndex, name, caption, secondary, false, this);
		if (secondary == false) {
			resetTimers();
		}
	}

	@Override
	public int mapValue(int col0, int col) {
		int idd;
		// replacements maps a column id below 256 to another column; -1 keeps the given column.
		if (replacements != null && (idd = idOf(col0)) >= 0 && idd < 256 && replacements[idd] != -1)
			col = replacements[idd];
		return col;
	}

	@Override
	public boolean setSymbol(int listId, String name) {
		int oldListId;
		String oldName;
		label = name;
		oldListId = typeIndex;
		oldName = this.name;
		// After a successful switch, the caption's registration is removed from the old list and
		// name and added for the new ones.
		if (super.setSymbol(listId, name)) {
			if (caption != null) {
				if (Config.isSet(oldName))
					Config.engine.updateListParam(oldListId, oldName, caption, false, false, this);
				if (Config.isSet(name))
					Config.engine.updateListParam(listId, name, caption, true, false, this);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onTime(long time) {
		int k = (int)time;
		// Only with allocate set and a changed id does the lock move and trigger a reload.
		if (allocate && lockId != k) {
			lockId = k;
			reload(true);
		}
	}

	@Override
	public void onAttach(GlyphRun node) {
		// Options equal to 32 skip the immediate change request.
		if (node.getOptions() != 32)
			Config.engine.requestChangesNow(node.typeIndex, node.name, Engine.CODE_SO);
	}

	@Override
	public boolean canAttach(GlyphRun node) {
		if (lockId != 0 && node instanceof Instrument) {
			if ( ((Instrument)node).values[39] < 20170317)
				lockId += 0;
			// While a lock is set, an Instrument attaches only when its value 39 equals lockId;
			// any other node attaches freely.
			return ((Instrument)node).values[39] == lockId;
		}
		return true;
	}

}
