/*
 * Combines member portfolios, named in cacheList, into one group total. recalc sums each member's
 * values into slots 1 to 63, merges the members' snapshot orders into workingList, adds their
 * mainList and sellOrders entries by uid, and keeps the largest change counters seen. It reports
 * to lock.collect only when one of those counters moved past the group's own. touch clears the
 * merged lists and stamps a fresh sequence number before calling recalc, so the group is rebuilt
 * from its members.
 */
package com.quarania.and;

public class GroupNode extends Portfolio {
	/**
	 * Scratch accumulator indexed like values; recalc never writes slot 0.
	 */
	public double[] sums;
	public boolean enabled6;

	/**
	 * cacheList holds member names as strings, which groupAt resolves to Portfolio objects; the
	 * throttle window is 3000 ms.
	 */
	public GroupNode(int id, String name, boolean flag) {
		super(id, name);
		this.sums = new double[64];
		this.cacheList = new OrderList(false);
		this.throttleMs = 3000;
		this.mainList = new OrderList(true, true, 1);
		this.sellOrders = new OrderList(true, true, 1);
		this.enabled6 = flag;
		this.context = null;
	}

	@Override
	public void touch(long millis, boolean flag, int mode) {
		// The clears and the new sequence stamp happen under one lock, so other synchronized code
		// never sees them half done.
		synchronized (this) {
			if (this.mainList != null) {
				this.mainList.records.clear();
			}
			if (this.sellOrders != null) {
				this.sellOrders.records.clear();
			}
			if (this.snapshot != null) {
				this.snapshot.records.clear();
			}
			this.lastMaxTime = ++Engine.nextSequence;
			this.lastBuild = this.lastMaxTime;
		}
		this.minValue = millis;
		this.recalc(false);
	}

	@Override
	public void setContext(Config appState) {
		super.setContext(appState);
	}

	@Override
	public void recalc(boolean flag) {
		// Both start at this group's minValue and are raised to the largest counters found among
		// the members.
		long orderIndex = this.minValue;
		long committedVal = this.minValue;
		long tick = Config.now();
		// firstUpdate records the first recalc, so the throttle can only apply once more than
		// throttleMs << 3 (24000 ms at the default 3000) has passed since then.
		if (this.firstUpdate == 0L) {
			this.firstUpdate = tick;
		}
		// Skip the rebuild while nothing changed and the last run is still within the throttle window
		if (this.lastMaxTime <= this.minValue && this.throttleMs > 0L && Math.abs(tick - this.firstUpdate) > (long) (this.throttleMs << 3)
				&& Math.abs(tick - this.lastUpdate) < this.throttleMs) {
			// If lastUpdate lies ahead of the current tick, as after a clock step back, it is
			// pulled back so the window can expire.
			if (this.lastUpdate > tick) {
				this.lastUpdate = tick;
			}
			return;
		}
		this.lastUpdate = tick;
		if (this.snapshot == null) {
			this.snapshot = this.workingList;
		}
		// Slot 0 is skipped both here and when copying into values.
		for (int index = 1; index < 64; index++) {
			this.sums[index] = 0.0D;
		}
		int count = this.cacheList.size();
		for (int index = 0; index < count; index++) {
			Portfolio item = this.groupAt(index);
			if (item != null) {
				item.recalc(false);
				for (int base = 1; base < 64; base++) {
					// Slot 27 is summed only from members whose values[0] is 2.0, and NaN counts
					// as 0: members with slot 5 values 10 and NaN give a sum of 10.
					if (base != 27 || item.values[0] == 2.0D) {
						double summed = this.sums[base];
						this.sums[base] = summed + (Double.isNaN(item.values[base]) ? 0.0D : item.values[base]);
					}
				}
				orderIndex = Math.max(orderIndex, item.lastMaxTime);
				committedVal = Math.max(committedVal, item.lastBuild);
				orderIndex = Math.max(orderIndex, item.minValue);
				committedVal = Math.max(committedVal, item.minValue);
			}
		}
		for (int index = 1; index < 64; index++) {
			this.values[index] = this.sums[index];
		}
		int changed = 0;
		// Member orders are merged only when some member reported a lastMaxTime or minValue newer
		// than this group's lastMaxTime.
		if (this.lastMaxTime < orderIndex) {
			this.lastMaxTime = orderIndex;
			// Flags are cleared first so that mergeRecord can mark again only the rows it changes
			// in this pass.
			this.workingList.reset();
			int overflow = this.workingList.size();
			for (int index = 0; index < overflow; index++) {
				((Order) this.workingList.getAt(index)).changed = false;
			}
			for (int gap = 0; gap < count; gap++) {
				Portfolio obj2 = this.groupAt(gap);
				if (obj2 != null) {
					int k = obj2.snapshot == null ? 0 : obj2.snapshot.size();
					for (int col = 0; col < k; col++) {
						Order tensor = (Order) obj2.snapshot.getAt(col);
						this.mergeRecord(this.workingList.records, tensor, 0);
					}
					this.snapshot = this.workingList;
					k = obj2.mainList == null ? 0 : obj2.mainList.size();
					for (int col = 0; col < k; col++) {
						Order vec = (Order) obj2.mainList.getAt(col);
						// A uid already present is not added a second time, so a member's order
						// shows up once even if it repeats.
						if (this.mainList.indexOfId(vec.uid) == -1) {
							this.mainList.records.add(vec);
						}
					}
					k = obj2.sellOrders == null ? 0 : obj2.sellOrders.size();
					for (int col = 0; col < k; col++) {
						Order offer = (Order) obj2.sellOrders.getAt(col);
						if (this.sellOrders.indexOfId(offer.uid) == -1) {
							this.sellOrders.records.add(offer);
						}
					}
				}
			}
			this.cacheList.setSegment(orderIndex);
			this.workingList.setSegment(orderIndex);
			changed = 1;
		}
		if (this.lastBuild < committedVal) {
			this.lastBuild = committedVal;
			changed = 1;
		}
		if (changed != 0) {
			// Lists that are absent are passed as null rather than as empty lists.
			this.lock.collect(this, this.snapshot == null ? null : this.snapshot.records,

					this.mainList == null ? null : this.mainList.records, this.sellOrders == null ? null : this.sellOrders.records, this.values);
		}
		// lastUpdate is stamped again after the work, so the throttle window is measured from the
		// end of the rebuild.
		this.lastUpdate = Config.now();
	}

	/**
	 * With mode 0 and a symbol, adds the row into an existing destList entry with the same field 3
	 * id, field 4 symbol and side. Otherwise it goes through copyOrder. Side comes from the low
	 * bit of field 2, and a negative field 5 quantity is made positive and forced to side 0.
	 */
	public Order mergeRecord(ObjectArrayList destList, Order row, int mode) {
		int nodeId = (int) row.getNumberOrZero(3);
		String symbol = row.getText(4);
		int buySell = (row.getInt(2) & 1) != 0 ? 1 : 0;
		int qty = (int) row.getNumberOrZero(5);
		if (qty < 0) {
			qty = -qty;
			buySell = 0;
		}
		// When mode is 0, the copy's field 13 gets the quantity signed by side: positive when
		// field 2 reads 1, negative otherwise.
		if (mode != 0 || symbol == null) {
			Order copy = this.copyOrder(destList, row, 64, true, false);
			if (mode == 0) {
				copy.setNumber(13, (1 == copy.getInt(2) ? 1 : -1) * copy.getNumberOrZero(5));
				copy.setNumber(20, copy.getNumberOrZero(6));
				copy.ensureParent(Engine.internName(copy.getText(3)), copy.getText(4));
				this.lock.update(this, copy);
			}
			return copy;
		}
		for (int index = 0; index < destList.size(); ++index) {
			Order candidate = (Order) destList.get(index);
			if (candidate != null && nodeId == candidate.getNumberOrZero(3) && symbol.equals(candidate.getText(4))) {
				double price = (int) row.getNumberOrZero(7);
				int currentQty = (int) candidate.getNumberOrZero(5);
				double currentPrice = (int) candidate.getNumberOrZero(7);
				int currentSide = (candidate.getInt(2) & 1) != 0 ? 1 : 0;
				if (currentQty < 0) {
					currentQty = -currentQty;
					currentSide = 0;
				}
				// A match on the other side is skipped and the scan goes on, and a row with no
				// same-side match becomes a new copy.
				if (currentSide == buySell) {
					// Quantities and field 7 totals add up, and field 6 is their ratio: an
					// existing quantity of 100 with total 500 plus an incoming 50 with total 250
					// gives 150, 750 and 5.0.
					currentSide = currentQty + qty;
					currentPrice += price;
					candidate.setSegment(2, buySell != 0 ? "B" : "S");
					candidate.setNumber(5, (double) currentSide);
					candidate.setNumber(7, currentPrice);
					candidate.setNumber(6, qty == 0 ? 0.0 : currentPrice / currentSide);
					candidate.setNumber(13, (double) currentSide);
					candidate.setNumber(20, qty == 0 ? 0.0 : currentPrice / currentSide);
					candidate.addNumber(24, row.getNumberOrZero(24));
					candidate.addNumber(25, row.getNumberOrZero(25));
					candidate.addNumber(26, row.getNumberOrZero(26));
					candidate.addNumber(18, row.getNumberOrZero(18));
					candidate.addNumber(21, row.getNumberOrZero(21));
					candidate.addNumber(22, row.getNumberOrZero(22));
					candidate.addNumber(42, row.getNumberOrZero(42));
					candidate.addNumber(9, row.getNumberOrZero(9));
					candidate.addNumber(16, row.getNumberOrZero(16));
					candidate.addNumber(14, row.getNumberOrZero(14));
					candidate.addNumber(15, row.getNumberOrZero(15));
					candidate.addNumber(31, row.getNumberOrZero(31));
					candidate.addNumber(32, row.getNumberOrZero(32));
					String candidateGroup = candidate.getText(0);
					// The changed flag is set only when the row comes from a different field 0
					// group than the entry it merged into.
					if (candidateGroup != null && candidateGroup.equals(row.getText(0))) {
						return candidate;
					}
					candidate.changed = true;
					return candidate;
				}
			}
		}
		Order copy = this.copyOrder(destList, row, 64, true, false);
		if (mode == 0) {
			copy.setNumber(13, (1 == copy.getInt(2) ? 1 : -1) * copy.getNumberOrZero(5));
			copy.setNumber(20, copy.getNumberOrZero(6));
			copy.ensureParent(Engine.internName(copy.getText(3)), copy.getText(4));
			this.lock.update(this, copy);
		}
		return copy;

	}

	/**
	 * The lookup uses kind 9 and may return null, and callers skip any null result.
	 */
	Portfolio groupAt(int index) {
		return (Portfolio) Config.engine.getItem(9, (String) this.cacheList.getAt(index));
	}

	@Override
	public String toString() {
		return this.name;
	}

}
