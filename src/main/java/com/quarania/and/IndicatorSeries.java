package com.quarania.and;

public abstract class IndicatorSeries extends MoveHistory {
    protected int idleCount;
    protected long pendingStamp;
    protected OrderList source2;
    protected long savedStamp;
    protected long lastSourceStamp;
    public EventSink consumer;


    public IndicatorSeries(TextModel src, boolean deferred, boolean enabled) {
        super(src, deferred, enabled);
        resetTimers();
    }

    public double getIndicatorValue(Instrument quote, int type, int column, int mode, int layer, double base, long now) {
        double result = Double.NaN;

        // Modes 2, 3 and 5 read from slot layer*3; the others are 15 slots further on.
        int idx = (mode == 2 || mode == 3 || mode == 5)? layer * 3 : layer * 3 + 15;
        // A zero at idx+1 means the layer has no value.
        if(quote != null && layer * 4 < 30 && quote.rankedValues != null && quote.rankedValues[idx+1] != 0.0) {
            if(mode != 4 && mode != 5) {
                int offset = (mode == 2 || mode == 0) ? 0 : 1;
                result = quote.rankedValues[idx + offset];
            } else {
                char[] chars = textCache[type][column];
                if(base > 0) {
                    double d = (quote.rankedValues[idx] - base) / base;
                    // Text is reformatted only when the ratio changes; NaN never equals itself, so
                    // a NaN left by the branch below always forces a new format.
                    if (d != valueCache[type][column]) {
                        valueCache[type][column] = d;
                        Config.formatNumber(d * 100.0f, 2, 2, true, true, tmpBuffer, false);
                        int len = tmpBuffer.length();
                        if (len == 0) {
                            if (chars != null) chars[0] = '\0';
                        } else {
                            if (chars == null || chars.length < len + 1)
                                chars = new char[(((len + 1) >> 5) + 1) << 5];
                            chars[len] = '\0';
                            tmpBuffer.getChars(len, chars);
                            textCache[type][column] = chars;
                        }
                        valueStamps[type][column] = now;
                    }
                } else {
                    // 0xFFFF in the first char stands for no text when there is no positive base.
                    if(chars != null) chars[0] = (char) 0xFFFF;
                    valueCache[type][column] = Double.NaN;
                }
                // -1 tells the caller that the result was written to textCache, not returned.
                result = -1;
            }
        }
        return result;
    }

    public GlyphRun selectNode(OrderList list, GlyphRun node, int type, int layer, long now, boolean self) {
        return node;
    }

    @Override
    public void onKeyDown(Event event) {
    }

    @Override
    public void setNumberText(Config formatter) {
        this.numberText = formatter;
    }


    @Override
    public void onToggle(boolean resetflags) {
        if(parent != null || name == null) return;

        synchronized (this) {
            if (deferred) {
                Config.engine.requestChangesNow(typeIndex, name, displayName);
            } else {
                // Names with an underscore are opened only when they start with neither "local_"
                // nor "user_".
                if (columnType >= 0 && labels != null && columnType < labels.length && name != null && (name.indexOf('_') < 0 || (!name.startsWith("local_") && !name.startsWith("user_")))) {
                    Config.engine.requestChangesPaged(typeIndex, name, labels[columnType], rowOffset, position);
                    onFlag(true);
                }
                // A level with no list code (ChartIndicator2's 11 and 12: the deals of a "$$" quote) asks its quote for
                // the series' own code (setNameChars: sA), as VT asks a "$$" name.
                if (nameFlag && labels != null && columnType >= labels.length) Config.engine.requestChangesNow(typeIndex, name, nameChars);
            }
            onReset(resetflags);
            refresh(Config.currentTime(), resetflags);
        }
    }

    @Override
    public boolean refresh(long now, boolean onclose) {
        long oldest = 0;

        GlyphRun node, origin = selected;
        if (origin == null) {
            origin = resolveSource();
            if (origin != null) selected = origin;
        }

        boolean result = false;

        if (origin != null) {
            Engine engine = Config.engine;
            long ts = getStartTime();
            // A refresh is skipped while the stored start time still covers the current one, but
            // after 900 skipped calls it runs anyway; onReset sets minValue to -1 so that the next
            // call runs.
            if (!onclose && idleCount < 900 && this.minValue >= ts) {
                idleCount++;
            } else {
                idleCount = 0;
                result = true;
                // A new source start time makes all cached stamps stale.
                if (!deferred && origin.minValue != lastSourceStamp) {
                    lastSourceStamp = origin.minValue;
                    clearStamps();
                }
                int count = 0;
                int rows = 0;
                synchronized (this) {
                    int k;
                    if (deferred) {
                        node = selectNode(null, origin, 0, 0, now, false);
                        if (node != null) {
                            oldest = Math.max(0, node.bound);
                            bound = oldest;
                            count = 1;
                            rows = 1;
                        }
                    } else if (origin instanceof OrderList) {
                        OrderList list = (OrderList) origin;
                        int total = list.size();
                        // k is the index of the first record on the current page.
                        k = rowOffset * position;
                        int n = this.count;
                        if (total <= 0 || k < total) {
                            if (position != 0) {
                                total = Math.min(total - k, position);
                            }

                            // Each record takes groupId+1 rows, and showall reserves 4 more; the
                            // last two of these hold column sums and counts of non-NaN values.
                            int span = (shown ? 4 : 0) + total * (groupId + 1);
                            if (rowCapacity < span) ensureCapacity(span, colCapacity);

                            int r0 = shown ? rowCapacity - 2 : -2;
                            int r1 = shown ? rowCapacity - 1 : -1;
                            if (r0 >= 0) {
                                for (int m = 0; m < n; m++) {
                                    valueCache[r0][m] = 0;
                                    valueCache[r1][m] = 0;
                                }
                            }

                            for (int m = 0; m < total; m++) {
                                // With active set, records are read in reverse order.
                                GlyphRun record = list.getRecordAt(active ? total - m - 1 : k + m);
                                if (record == null) continue;
                                if (allocate) {
                                    boolean stop = false;
                                    // When enabled, a record that matches any earlier one in this
                                    // pass is left out.
                                    for (int m2 = m - 1; m2 >= 0; m2--) {
                                        GlyphRun other = list.getRecordAt(active ? total - m2 - 1 : k + m2);
                                        if (other != null && other.matchesAny(record)) {
                                            stop = true;
                                            break;
                                        }
                                    }
                                    if (stop) {
                                        record = null;
                                    }
                                }
                                if (record == null) continue;
                                // Stops before any write past the last row.
                                if (count > rowCapacity - 1) break;
                                node = selectNode(list, record, count, 0, now, false);
                                if (node == null || node == null) continue;

                                if (now != 0 && cacheRefs != null)
                                    if (updateStamps[count] == 0 || record != cacheRefs[count])
                                        updateStamps[count] = 15 * 60 + now;
                                if (hiddenFlags != null) hiddenFlags[count] = 0;
                                if (cacheRefs != null) cacheRefs[count] = record;
                                if (allocate && linkedSeries != null && record != null)
                                    linkedSeries[count] = record.alternate;
                                if (r0 >= 0) {
                                    for (int c = 0; c < n; c++) {
                                        double v = valueCache[count][c];
                                        // v == v is false only for NaN
                                        if (v == v) {
                                            valueCache[r0][c] += v;
                                            valueCache[r1][c]++;
                                        }
                                    }
                                }
                                count++;
                                rows++;

                                if (zoom == 1) {
                                    engine.processFlag(record.typeIndex, false);
                                } else if (zoom == 2 && record.parent != null) {
                                    engine.processFlag(record.parent.typeIndex, false);
                                }
                                oldest = Math.max(oldest, node.bound);
                                bound = oldest;

                                // Sub-rows follow their record, marked in hiddenFlags as 1..nr;
                                // rows counts only the main records, count counts all of them.
                                int nr = groupOf(record);
                                for (int m2 = 0; m2 < nr; m2++) {
                                    if (count > rowCapacity - 1) break;
                                    node = selectNode(list, record, count, m2 + 1, now, false);
                                    if (hiddenFlags != null) hiddenFlags[count] = m2 + 1;
                                    if (cacheRefs != null) cacheRefs[count] = record;
                                    count++;
                                }
                            }

                            if (r0 >= 0 && count >= 0) {
                                for (int m = 0; m < n; m++) {
                                    if ((valueCache[r1][m] > 0) && count > 0) {
                                        // Only columns with flag 0x8000000 get the sum in the row
                                        // after the data; the others get the title in column 0 and
                                        // NaN.
                                        if ((flags[m] & 0x8000000) != 0) {
                                            storeValueAt(null, valueCache[r0][m], count, m, now, false);
                                        } else {
                                            storeValueAt((m == 0) ? title : null, Double.NaN, count, m, now, false);
                                        }
                                    } else {
                                        storeValueAt((m == 0) ? title : null, Double.NaN, count, m, now, false);
                                    }
                                }
                            }
                        }
                    }
                    needsRefresh = false;
                    if (validCount != count) {
                        validCount = count;
                    }
                    dirtyCount = rows;
                    lastSync = Engine.nextSequence;
                    if (oldest == 0) bound = 0L;
                    this.minValue = ts;
                }
            }
        }

        return result;
    }

    @Override
    public boolean parseColumns(String input) {
        if(!super.parseColumns(input)) return false;

        if(!nameFlag) {
            displayName = buildCharBuffer(false, displayName);
            if(consumer == null) {
                nameChars = buildCharBuffer(true, nameChars);
            } else if(nameChars != null) {
                // buildCharBuffer fills the same array in place, so the old content is copied
                // first to tell whether the consumer needs a notice.
                char[] chars = new char[nameChars.length];
                System.arraycopy(nameChars, 0, chars, 0, nameChars.length);
                nameChars = buildCharBuffer(true, nameChars);
                if(nameChars != null && !Config.sameChars(chars, nameChars)) consumer.onDataAt(null,0);
            }
            // with a consumer but no buffer yet (set before the first parse, or no name column until now) it is built
            // as well, and a new one is a notice
            else if((nameChars = buildCharBuffer(true, null)) != null) consumer.onDataAt(null,0);
        }
        if(spare != null) {
            int minIndex = -1;
            int aMax = -1;
            int maxIndex = -1;
            boolean searchingPrimary = true;
            boolean searchingSecondary = true;
            // Puts the first index where any of the four kinds occurs in prevA, and a neighbouring
            // id for each kind in spare; whether the neighbour before or after is taken depends on
            // whether the other kind was already found.
            for(int id, i = 0; i < count; i++) {
                id = idOf(i);
                if(searchingSecondary && (id == floatMinCol || id == openCol)) {
                    if(minIndex == -1) minIndex = i;
                    if(aMax < 0) {
                        maxIndex = idOf(i-1);
                        searchingSecondary = false;
                    } else if(maxIndex >= 0) {
                        maxIndex = idOf(i+1);
                        searchingSecondary = false;
                    } else {
                        maxIndex = idOf(i+1);
                    }
                }
                if(searchingPrimary && (id == floatMaxCol || id == closeCol)) {
                    if(minIndex == -1) minIndex = i;
                    if(maxIndex < 0) {
                        aMax = idOf(i-1);
                        searchingPrimary = false;
                    } else if(maxIndex >= 0) {
                        aMax = idOf(i+1);
                        searchingPrimary = false;
                    } else {
                        aMax = idOf(i+1);
                    }
                }
                if(!searchingSecondary && !searchingPrimary) break;
            }
            target = minIndex;
            spare[0] = aMax;
            spare[1] = maxIndex;

        }

        resetTimers();
        onToggle(false);

        return true;
    }

    char[] buildCharBuffer(boolean useAlt, char[] output) {
        String[] mapping = useAlt ? source.altRangeKeys : source.rangeKeys;
        int[] arr = useAlt ? source.altRangeValues : source.rangeValues;
        if(mapping == null) return null;

        int total = 0;
        for(int i = 0; i < count; i++) {
            int id = idOf(i);
            for(int j = 0; j < arr.length; j += 2) {
                // Each entry j, j+1 is an inclusive id range; its string holds char pairs, and a
                // null string or a negative upper bound turns the entry off.
                if(mapping[j+1] == null || arr[j+1] < 0) continue;
                if(id < arr[j] || id > arr[j+1]) continue;
                if(output == null) output = new char[512];
                int len = mapping[j+1].length();
                for(int k = 0; k < len -1; k += 2) {
                    char a = mapping[j+1].charAt(k);
                    char b = mapping[j+1].charAt(k+1);
                    // Adds a pair only when it is not yet present and there is room for two chars,
                    // so a full 512-char buffer drops later pairs.
                    if(total+1 < output.length && !BaseEntry.containsPair(output, a, b, total)) {
                        output[total++] = a;
                        output[total++] = b;
                    }
                }
            }
        }
        if(output != null) {
            // Zeroing the tail removes pairs that remain from an earlier fill of the same buffer.
            for(int i = total; i < output.length; i++) output[i] = 0;
        }
        return output;
    }

    @Override
    protected void onReset(boolean forceFullReset) {
        GlyphRun origin = selected;
        if (origin == null) {
            origin = resolveSource();
            if (origin != null) selected = origin;
        }
        if (origin == null || !(origin instanceof OrderList)) return;
        Engine engine = Config.engine;
        OrderList list = (OrderList) origin;
        int received = list.size();
        int refreshed = list.slotCount;

        if (nameChars != null) list.reindexAll();
        long startD = origin.clampMinimum(-1);

        // Nothing is resubmitted unless a reset is forced or the start time, size or slot count
        // has changed.
        if (!forceFullReset && lastTick >= startD && received == lastPoll && refreshed == lastRefresh)
            return;

        int j = 0;
        if (!list.isWritable()) {
            if (!engine.requestChangesFor(list.getDefaultType(), list.subList(rowOffset, position), displayName, null, allocate))
                return;
            // A list that cannot be written is submitted as a whole page, and only the name pass
            // follows.
            j = 1;
        }

        boolean watch = isEditable();
        int h = 2;
        while (j < h) {
            char[] chars = j == 1 ? nameChars : displayName;

            if (chars != null && Config.isValidChars(chars)) {
                int p = 0;
                // Pass 0 uses textChars and pass 1 uses nameChars, each covering up to 256 slot
                // types.
                for (int k = 0; k < 256; k++) {
                    if ((p = list.findSlotType(p, j == 1)) < 0) break;
                    if (!engine.requestChangesFor(p, list.listForSlot(p, j == 1), chars, watch ? this : null, allocate)) {
                        // Returning before the last* fields are updated makes the next call try
                        // again.
                        minValue = -1;
                        return;
                    }
                }
            }

            j++;
        }

        lastTick = startD;
        this.minValue = -1;
        lastPoll = received;
        lastRefresh = refreshed;
    }

    @Override
    public void setMode(boolean enabled) {
        Config.engine.setChangeListener(this, enabled);
        if(!enabled) resetTimers();
    }

    public GlyphRun getRootNode() {
        return parent == null ? Config.engine.findExisting(this) : parent;
    }

    public GlyphRun resolveSource() {
        return source2 != null ? source2 : (deferred ? getRootNode() : Config.engine.findTable(this));
    }

    @Override
    public GlyphRun getSeries(int order) {
        // A deferred series returns its single source for any order.
        return deferred ? selected : ((order >= 0 && order < validCount) ? cacheRefs[order] : null);
    }

    @Override
    public long getStartTime() {
        return GlyphRun.applyMinimum(getRootNode(), OrderList.applyChain(getSelected(), getRootNode(), -1L));
    }

    @Override
    public GlyphRun getChild(int i) {
        return deferred ? selected : ((i >= 0 && i < validCount) ? linkedSeries[i] : null);
    }

    protected void initBounds() {
        spare = new int[2];
        // -1 means not found, the same value parseColumns uses.
        spare[0] = spare[1] = -1;
    }

}
