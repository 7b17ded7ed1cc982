/*
 * Shows a scrollable stack of records, each drawn as a row of wrapped words followed by an age
 * line, and lets one row at a time expand to show a second wrapped text and a toggle button.
 * Records come from an Instrument's updates in compact mode (through setCurrent) or from an engine
 * table otherwise (through reloadRecords). Both paths end in setRecords, which builds the sorted
 * index array that paint walks. paint lays rows out from the scroll offset dragDeltaX, registers
 * hit spots and stores the total content height in savedBounds[3], which ensureCapacity,
 * dispatchFlag and onHit use to clamp and adjust scrolling. Drags, pinches and key actions all
 * change dragDeltaX and then invalidate.
 */
package com.quarania.and;

import java.util.Calendar;

/**
 * The static font cache and zoomLevel are shared by every instance, so one list's pinch or
 * constructor changes them for all.
 */
public class RecordList extends FigurePainter {
    /**
     * Key looked up in Config.engine by onDataAt to find the Instrument shown in compact mode.
     */
    public GlyphRun source;
    TextBuilder textBuffer;
    /**
     * Version or table minValue of the last load; -1 after setSource so the next load passes the
     * newer-than check.
     */
    public long stamp;
    Instrument current;
    OrderList records;
    int itemHeight;
    int visibleCount;
    /**
     * Height drawWrapped gave the selected row's expansion; it is part of savedBounds[3] and is
     * subtracted when the row collapses.
     */
    int extraHeight;
    /**
     * Indices into records in display order; only the first visibleCount entries come from the
     * latest sort.
     */
    int[] order;
    /**
     * Scratch index and key arrays reused by setRecords, kept at the same length as order.
     */
    int[] indexBuffer;
    /**
     * Hit saved when onHit opens the item menu, consumed once by onKeyDown.
     */
    HitSpot pendingEvent4;
    long[] sortKeys;
    final boolean compact;
    /**
     * x of the second finger at the previous pinch step, or -1 when no pinch is in progress.
     */
    int lastY3;
    /**
     * Record whose row is expanded, compared by identity in paint and onHit.
     */
    Object selected4;
    /**
     * Content-space y of the selected row: the hit top minus the scroll offset at selection time.
     */
    int anchor;
    Config listener2;
    public int filter;
    ChartRow toggle;
    /**
     * Maps a text string to its split word array and is shared by drawWrapped and paint.
     */
    ObjectHashMap splitCache;
    /**
     * Left edge from the last drawWrapped call, which onHit reuses when measuring without drawing.
     */
    int left;
    static Font cachedFont;
    static Font normalFont;
    static Font compactFont;
    /**
     * Pinch level in -1..2, used to rescale the scroll offset.
     */
    static int zoomLevel;
    static int lastZoomLevel;
    static char[] SEPARATOR = new char[]{',', ' '};

    public RecordList(boolean compact) {
        this.textBuffer = new TextBuilder(64);
        this.compact = compact;
        this.toggle = new ChartRow(6, ListTables.optionNames[0][0], this);
        this.toggle.setAlphaLevel(6);
        addChild(this.toggle);
        this.toggle.setVisibleFlag(true);
        // Resets the shared level; because lastZoomLevel starts at 0, a mismatch makes paint
        // reload the static fonts.
        zoomLevel = -1;
        this.splitCache = new ObjectHashMap();
    }

    /**
     * Wraps record text 10 as words inside width, starting at left plus padding, and returns the
     * box height. With g null it only measures with the font, which is how onHit sizes an
     * expansion before painting. One line gives lineHeight plus gap, and each extra line adds
     * lineHeight: lineHeight 20, gap 4 and two lines give 44. Returns 0 when the text is null or
     * at most one character long.
     */
    public int drawWrapped(Graphics g, Order record, int y, int width, int left, int fontIndex) {
        int gap = Font.glyphHeight;
        int padding = Font.doubleHeight;
        int frame = Font.quarterHeight;
        Font font = Font.leftFonts[fontIndex];
        int lineHeight = font.glyphWidth + font.glyphAdvance + padding;
        this.left = left;
        String text = record == null ? null : record.getText(10);
        if (g != null) {
            g.setFont(font);
        }
        String[] words;
        if (text != null && text.length() > 1) {
            // The split cache is shared with paint under the cache's own lock, so a given text is
            // split only once. The pattern splits on space, '|' or newline. Adjacent separators
            // yield empty words that still add fontOrigin spacing (a space).
            synchronized (this.splitCache) {
                words = (String[]) this.splitCache.get(text);
                if (words == null) {
                    words = text.split("[ |\n]");
                    if (words != null) {
                        this.splitCache.put(text, words);
                    }
                }
            }
        } else {
            words = null;
        }
        if (words != null) {
            int lineY = y + lineHeight;
            int x = left + padding;
            int top = lineY - lineHeight + gap;
            for (int w = 0; w < words.length; w++) {
                String word = words[w];
                if (word != null) {
                    int textWidth = g == null ? font.stringWidth(word) : g.textWidth(word);
                    // A word moves to a new line when it would cross width minus padding minus
                    // gap, but only once x is past padding, so a first word at a zero left edge
                    // stays on its line.
                    if (x > padding && x + textWidth > width - padding - gap) {
                        lineY += lineHeight;
                        x = left + padding;
                    }
                    if (g != null) {
                        g.drawStringAt(word, x, lineY);
                    }
                    // fontOrigin serves as the gap between words.
                    x += textWidth + font.fontOrigin;
                }
            }
            int height = lineY + gap - top + gap;
            if (g != null) {
                // Frames the text block with tile 2, inset by frame on the left and bottom.
                g.drawArc(g.stroke.tiles[2], left, top + frame, width - left - frame, height - gap, frame);
            }
            return height;
        }
        return 0;
    }

    // clamps the scroll offset to the content height
    void ensureCapacity(int offset) {
        int contentHeight = this.savedBounds[3];
        // With view height bounds[3] 400, content 1000 and velocityY 0 the offset is held in
        // -600..0, and content shorter than the view pins it to 0. A nonzero velocityY widens both
        // ends by that amount. Only a changed value is stored and repainted.
        if (offset < Math.min(this.bounds[3] - contentHeight, 0) - this.velocityY) {
            offset = Math.min(this.bounds[3] - contentHeight, 0) - this.velocityY;
        }
        if (offset > this.velocityY) {
            offset = this.velocityY;
        }
        if (offset != this.dragDeltaX) {
            this.dragDeltaX = offset;
            invalidate();
        }
    }

    @Override
    public void setLastPoint(int x, int y, int button) {
        this.lastX = x;
        this.lastY = y;
        // Cleared so that a pinch only starts after beginDrag records a second finger.
        this.lastY3 = -1;
        super.setLastPoint(x, y, button);
    }

    @Override
    public void setTouchDown(int x, int y, int x2, int y2, boolean pressed) {
        // During a vertical swipe the list scrolls by twice the finger movement, but only if it is
        // already offset, still moving or taller than the view, so a short list stays put.
        if (findRootHost().isVerticalSwipe()) {
            int contentHeight = this.savedBounds[3];
            if (this.dragDeltaX != 0 || this.velocityY != 0 || contentHeight > this.bounds[3]) {
                ensureCapacity(this.dragDeltaX + (y - this.lastY) * 2);
                this.lastY = y;
                this.lastX = x;
            }
            return;
        }
        // a two-finger gesture changes the zoom level
        if (x2 != -1 && y2 != -1 && this.lastY3 != -1 && Math.abs(x - this.lastX) + Math.abs(x2 - this.lastY3) > Font.spaceWidth) {
            // If the old spread |lastX - lastY3| is wider than the new |x2 - x|, the fingers
            // closed and the level drops by one; otherwise it rises. The result is clamped to
            // -1..2.
            int level = zoomLevel + (Math.abs(this.lastX - this.lastY3) > Math.abs(x2 - x) ? -1 : 1);
            if (level < -1) {
                level = -1;
            } else if (level > 2) {
                level = 2;
            }
            this.lastY3 = x2;
            this.lastX = x;
            if (level != zoomLevel) {
                // Scales the offset by (16*level+100)/(16*old+100): going from 0 to 1 turns -200
                // into -200*116/100 = -232.
                this.dragDeltaX = this.dragDeltaX * ((level << 4) + 100) / ((zoomLevel << 4) + 100);
                zoomLevel = level;
                invalidate();
            }
        }
    }

    /**
     * Draws at most visibleCount rows in the order array, starting at rowY = dragDeltaX +
     * lineHeight. It skips null records, rows whose text 9 is empty and, outside compact mode,
     * rows that fail the filter. Each row takes its wrapped text lines plus two line heights for
     * the first text line and the age line. The total goes into savedBounds[3].
     */
    @Override
    public void paint(Graphics g, int layer, int[] clip, int mode, FigurePainter host) {
        OrderList records = this.records;
        int count = records == null ? 0 : records.size();
        if (count > this.visibleCount) {
            count = this.visibleCount;
        }
        // An empty list reports zero content height, so ensureCapacity pins the offset.
        if (count <= 0) {
            this.savedBounds[3] = 0;
            return;
        }
        Font leftFont = Font.leftFonts[0];
        Font smallFont = compactFont;
        // Static fonts are reloaded when the first left font object changes or the zoom level
        // differs from the last painted one; compact lists draw the age line with rightFonts[0].
        if (cachedFont != leftFont || zoomLevel != lastZoomLevel) {
            lastZoomLevel = zoomLevel;
            cachedFont = leftFont;
            normalFont = Font.leftFonts[0];
            compactFont = Font.rightFonts[0];
            smallFont = compactFont;
        }
        Font baseFont = normalFont;
        Font dateFont = !this.compact ? baseFont : smallFont;
        int lines = 0;
        int width = this.bounds[2];
        int gap = Font.glyphHeight;
        int spacing = Font.glyphHeight;
        int frame = Font.quarterHeight;
        int lineHeight = baseFont.glyphWidth + baseFont.glyphAdvance + spacing;
        int rowY = this.dragDeltaX + lineHeight;
        int expanded = 0;
        this.itemHeight = lineHeight;
        long currentMillis = Config.now();
        boolean showToggle = false;
        int[] order = this.order;
        int labelWidth = baseFont.fontOrigin * 24;
        ColorTone tone = g.stroke.tones[this.zOrder];
        String[] units = ListTables.optionNames[1];
        if (order != null) {
            for (int row = 0; row < count && row < order.length; row++) {
                Order record = (Order) records.getAt(order[row]);
                if (record == null) {
                    continue;
                }
                boolean selected = this.selected4 == record;
                String text = record.getText(9);
                if (text == null || text.length() <= 0) {
                    continue;
                }
                g.setFont(baseFont);
                int zone = (int) record.getValue(5);
                int x;
                int textLeft;
                if (!this.compact) {
                    String name = record.getText(6);
                    String place = record.getText(7);
                    int primary = (int) record.getValue(16);
                    int secondary = (int) record.getValue(17);
                    // A filter of 0 shows every row; otherwise a row shows only when the filter
                    // equals value 16 or 17, the numbers reloadRecords fills in.
                    if (this.filter != 0 && this.filter != primary && this.filter != secondary) {
                        continue;
                    }
                    // Values 16 and 17 are stored one-based, so subtracting one gives the counter
                    // index; when both are 0 the index is -1 and no counter is drawn.
                    int flag = primary > 0 ? primary - 1 : secondary - 1;
                    if (flag >= 0) {
                        FigurePainter.drawCounter(g, flag, gap, rowY, lineHeight);
                        if (name == null) {
                            g.drawArc(tone.fillColor | 0x77000000, gap, rowY - Font.kerning, Font.sideBearing, Font.kerning, 0);
                        }
                    }
                    g.setColor(10066329);
                    int nameLeft = Font.sideBearing + spacing + gap;
                    // A place equal to the name is dropped so the name is not repeated after the
                    // separator.
                    if (place != null && place.equals(name)) {
                        place = null;
                    }
                    int end = nameLeft;
                    if (name != null) {
                        g.drawStringAt(name, nameLeft, rowY);
                        end = nameLeft + g.textWidth(name);
                    }
                    if (place != null) {
                        g.drawCharsBox(SEPARATOR, 0, SEPARATOR.length, end, rowY);
                        end += g.measureChars(SEPARATOR, 0, SEPARATOR.length);
                        g.drawStringAt(place, end, rowY);
                        end += g.textWidth(place) + gap;
                    }
                    // Text starts at whichever is further right: just past the name and place, or
                    // a fixed column 24 spaces (fontOrigin) wide.
                    textLeft = Math.max(end + gap, nameLeft + labelWidth);
                    x = textLeft;
                } else {
                    textLeft = gap;
                    x = gap;
                }
                g.setColor(selected ? ColorTone.bright(g.stroke.tones[0].lineColor) : g.stroke.tones[0].lineColor);
                String[] words;
                synchronized (this.splitCache) {
                    words = (String[]) this.splitCache.get(text);
                    if (words == null) {
                        words = text.split("[ |\n]");
                        if (words == null) {
                            continue;
                        }
                        this.splitCache.put(text, words);
                    }
                }
                int lineY = rowY;
                for (int w = 0; w < words.length; w++) {
                    String word = words[w];
                    if (word != null) {
                        int wordWidth = g.textWidth(word);
                        // Same wrap rule as drawWrapped, but continuation lines restart at
                        // textLeft and each wrap adds to lines.
                        if (x > gap && x + wordWidth > width - gap - gap) {
                            lineY += lineHeight;
                            lines++;
                            x = textLeft;
                        }
                        g.drawStringAt(word, x, lineY);
                        x += baseFont.fontOrigin + wordWidth;
                    }
                }
                // The toggle is placed at the right end of the row's first line, and the expansion
                // is drawn under the text with mode as the font index; its height pushes the age
                // line down.
                if (selected) {
                    int toggleWidth = g.textWidth(ListTables.optionNames[0][0]) + spacing;
                    this.toggle.setBounds(this.bounds[2] - toggleWidth - spacing - spacing - gap, rowY - lineHeight, toggleWidth, lineHeight + spacing + spacing);
                    expanded = drawWrapped(g, record, lineY, width, textLeft, mode);
                    lineY += expanded;
                    showToggle = true;
                }
                // Adding 0.1 before truncating stops a stored double just below a whole number,
                // such as 1429.9999, from dropping to 1429.
                long date = (long) (record.getValue(0) + 0.1d);
                long time = (long) (record.getValue(1) + 0.1d);
                // Times above 2400 lose their last two digits: 143000 becomes 1430.
                if (time > 2400) {
                    time /= 100;
                }
                // In legacy mode date 5 and time 1430 give 51430; otherwise value 2 is scaled by
                // 10000, so 1.2345 gives 12345.
                long dateKey = !Instrument.legacyMode ? (long) ((record.getValue(2) * 10000.0d) + 0.1d) : (date * 10000) + time;
                // tick advances once every 30 seconds of currentMillis; while it matches the tick
                // cached in value 9, the age text cached in text 1 is reused instead of being
                // formatted again.
                long tick = (currentMillis / 30000) - dateKey;
                String age;
                if (tick == record.getValue(9)) {
                    age = record.getText(1);
                } else {
                    // The shared buffer is locked while formatDelta writes the minutes between
                    // Config.currentDate and the calendar time set from dateKey.
                    synchronized (this.textBuffer) {
                        this.textBuffer.setLength(0);
                        Calendar cal = Config.calendarFor(zone, false);
                        if (cal != null) {
                            Config.setCalendar(cal, (double) dateKey / 10000.0);
                            Config.formatDelta((Config.currentDate.getTime() - cal.getTime().getTime()) / 60000L,
                                    (int) (date / 100000L), this.textBuffer, units);
                            cal.getTime().setTime(currentMillis);
                            age = this.textBuffer.toString();
                            record.setSegment(1, age);
                        } else {
                            age = null;
                        }
                        // The tick is stored even when no calendar exists, so formatting is not
                        // retried until the tick changes.
                        record.setNumber(9, tick);
                    }
                }
                g.setFont(dateFont);
                g.setColor(6710886);
                // The age line sits lineHeight minus gap below the last text line, followed by a
                // dash and text 2 when present.
                int dateY = lineHeight - gap + lineY;
                int nextLines = lines + 1;
                int dateX = textLeft;
                if (age != null) {
                    g.drawStringAt(age, textLeft, dateY);
                    dateX = g.textWidth(age) + baseFont.fontOrigin + textLeft;
                }
                if (record.getText(2) != null) {
                    g.drawStringAt("-", dateX, dateY);
                    g.drawStringAt(record.getText(2), dateX + baseFont.pixelAdvance, dateY);
                }
                if (!this.compact) {
                    // When the record has a sibling or parent, a second hit over the row's left
                    // part up to just before textLeft targets it with id row+1024, separate from
                    // the row's id; without one, the record hit starts at gap.
                    GlyphRun openLink = record.sibling == null ? record.getParent() : record.sibling;
                    if (openLink != null) {
                        addHit(layer, openLink, row + 1024, gap, rowY - lineHeight + gap, textLeft - Font.sideBearing / 2, this.itemHeight, -1, false, true, false, false, openLink.alias, 0, 0, openLink.getOptions() == 0 ? 32 : openLink.getOptions(), host);
                    } else {
                        textLeft = gap;
                    }
                } else {
                    textLeft = gap;
                }
                // The hit height dateY - rowY + lineHeight covers the text, any expansion and the
                // age line.
                addHit(layer, record, row, textLeft, rowY - lineHeight + gap, width - textLeft, dateY - rowY + lineHeight, host);
                rowY = dateY + (lineHeight + gap);
                // Together with nextLines this adds two lines per row on top of any wrapped lines.
                lines = nextLines + 1;
            }
        }
        this.savedBounds[3] = lines * lineHeight + Font.doubleHeight + expanded;
        this.extraHeight = expanded;
        this.toggle.setVisibleFlag(showToggle);
        boolean focusedHere = this.boundsChanged && this == host.getOwner();
        // The scroll bar is drawn unless mode is 2, when this list owns the host with changed
        // bounds or its rows are taller than the view.
        if (mode != 2 && (focusedHere || lines * lineHeight > this.bounds[3])) {
            int offset = this.dragDeltaX;
            drawProgressBar(g, this.bounds[2], this.bounds[3], -((this.dragDeltaX < 0 ? this.velocityY : -this.velocityY) + offset), this.bounds[3], lines * lineHeight, gap, gap, false, this.velocityY != 0, 0, g.stroke.tiles[focusedHere ? 2 : 9]);
        }
        // The divider and the base paint run only while the toggle is shown.
        if (showToggle) {
            g.setColor(tone.fillColor);
            g.drawLine(this.toggle.bounds[0], this.toggle.bounds[1], this.toggle.bounds[2] - frame, this.toggle.bounds[3] - gap - frame);
            super.paint(g, layer, clip, mode, host);
        }
    }

    /**
     * Switching source drops the records and sets stamp to -1 so that the reload triggered at once
     * through onDataAt is not skipped.
     */
    public void setSource(GlyphRun record) {
        if (record != this.source) {
            this.source = record;
            this.records = null;
            this.stamp = -1;
            onDataAt(null, 0);
        }
    }

    /**
     * Collects the indices of records with nonempty text 8, sorts them by value 31 over the range
     * 0..found-1, then publishes them. visibleCount becomes the number collected, which caps what
     * paint reads.
     */
    void setRecords(OrderList list) {
        int size = list == null ? 0 : list.size();
        int[] order = this.order;
        int[] indices = this.indexBuffer;
        long[] keys = this.sortKeys;
        int found = 0;
        if (size >= 0) {
            if (order == null || order.length < size) {
                // Capacity rounds up to the next multiple of 64 above size: 70 gives 128, 0 gives
                // 64 and 64 gives 128. The three arrays grow together.
                order = new int[(((size / 64) + 1) * 64)];
                indices = new int[order.length];
                keys = new long[order.length];
            }
            for (int n = 0; n < size; n++) {
                Order record = (Order) list.getAt(n);
                if (record != null) {
                    String key = record.getText(8);
                    if (key != null && key.length() > 0) {
                        indices[found] = n;
                        keys[found] = (long) record.getValue(31);
                        found++;
                    }
                }
            }
            Config.sortByKeys(indices, 0, found - 1, keys);
            for (int n = 0; n < size; n++) {
                order[n] = indices[n];
            }
            this.order = order;
            this.indexBuffer = indices;
            this.sortKeys = keys;
            this.records = list;
        }
        this.visibleCount = found;
    }

    /**
     * Takes the hit saved by onHit and clears it first so it runs once, then passes the event text
     * and the hit's tag to Config.runAction.
     */
    @Override
    public void onKeyDown(Event event) {
        String keyName = event.getText();
        HitSpot currentHit = this.pendingEvent4;
        if (currentHit != null) {
            this.pendingEvent4 = null;
            Object tag = currentHit.tag;
            if (tag != null) {
                Config.runAction(this, keyName, tag, null, currentHit, false, true, false);
            }
        }
    }

    /**
     * A toggle press opens text 8 of the selected record through the listener, collapses the row
     * and removes the expansion height from the content height before clamping again.
     */
    @Override
    public void onTouch(ActionEvent event) {
        if (event.getSource() == this.toggle) {
            Order selected = (Order) this.selected4;
            if (selected != null && this.listener2 != null) {
                this.listener2.openLink((HttpLink) null, selected.getText(8));
                this.selected4 = null;
                this.savedBounds[3] = this.savedBounds[3] - this.extraHeight;
                ensureCapacity(this.dragDeltaX);
                invalidate();
            }
        }
    }

    /**
     * In full mode, a hit tagged with a GlyphRun that is not an Order (the link hit from paint)
     * opens an item menu and is kept for onKeyDown. Otherwise tapping the selected row collapses
     * it and tapping another row expands that one. delta is the new extra height minus the old one
     * and is added to the content height.
     */
    @Override
    public void onHit(HitSpot hit, int button, int x, int y, boolean longPress) {
        int delta = -this.extraHeight;
        if (!this.compact) {
            Object tag = hit.tag;
            if (!(tag instanceof Order) && tag instanceof GlyphRun) {
                this.pendingEvent4 = hit;
                Config.rootScreen.showItems(hit, Config.rootScreen.isCompact() ? 1 : button, this, this.getStrings(hit, false), true, false, 0, 4064);
                return;
            }
        }
        if (this.selected4 == hit.tag) {
            this.selected4 = null;
            this.extraHeight = 0;
        } else {
            Font font = Font.leftFonts[0];
            int padding = Font.doubleHeight;
            int glyphWidth = font.glyphWidth;
            // Shift binds looser than addition, so margin is two line heights: 20 per line gives
            // 40.
            int margin = font.glyphAdvance + glyphWidth + padding << 1;
            int top = hit.top - this.absoluteBounds[1];
            if (this.selected4 != null && this.anchor + this.dragDeltaX < top) {
                int collapsed = -this.extraHeight;
            }
            this.anchor = top - this.dragDeltaX;
            this.selected4 = hit.tag;
            // Measures without drawing, using font 0 and the left edge from the last paint.
            this.extraHeight = drawWrapped(null, (Order) this.selected4, top, this.bounds[2], this.left, 0);
            delta += this.extraHeight;
            // If the expanded bottom plus margin passes the view, the list scrolls up by the
            // overflow: view 400, top 350, extra 50 and margin 40 shift it by -40. When the
            // expansion plus margin alone exceeds the view, the second step undoes that, the net
            // shift is -top and the row lands at the top. A row above the view is scrolled down
            // into it.
            if (top + this.extraHeight + margin > this.bounds[3]) {
                this.dragDeltaX += this.bounds[3] - (top + this.extraHeight + margin);
                if (this.extraHeight + margin > this.bounds[3]) {
                    this.dragDeltaX -= this.bounds[3] - this.extraHeight - margin;
                }
            } else if (top < 0) {
                this.dragDeltaX -= top;
            }
        }
        this.savedBounds[3] = this.savedBounds[3] + delta;
        ensureCapacity(this.dragDeltaX);
        invalidate();
    }

    public void setListener(Config listener) {
        this.listener2 = listener;
    }

    /**
     * Ignored until parseUrl makes the list repaintable. It reloads when the instrument's version
     * is newer than stamp or the instrument differs, and a new instrument also resets scroll,
     * selection and anchor.
     */
    public void setCurrent(Instrument instrument) {
        if (this.repaintable && instrument != null) {
            long dateStamp = instrument.version;
            if (this.stamp < dateStamp || instrument != this.current) {
                if (this.current != instrument) {
                    this.current = instrument;
                    this.dragDeltaX = 0;
                    this.selected4 = null;
                    this.anchor = 0;
                }
                this.stamp = dateStamp;
                setRecords(instrument.updates);
                invalidate();
            }
        }
    }

    /**
     * Compact lists take the Instrument found for source; full lists reload the engine table.
     */
    @Override
    public void onDataAt(Object obj, long time) {
        GlyphRun findExisting = Config.engine.findExisting(this.source);
        if (this.compact) {
            if (findExisting instanceof Instrument) {
                setCurrent((Instrument) findExisting);
            }
        } else {
            reloadRecords();
        }
    }

    /**
     * Enables repainting first so that setCurrent accepts the reload.
     */
    @Override
    public void parseUrl(Object obj, boolean gained) {
        setRepaintable(true);
        onDataAt(null, 0);
    }

    /**
     * Actions 3 and 7 page the list, with down true for 3. Other actions scroll one line, with
     * down true for key 1 and false for key 6. Returns whether a scroll was applied.
     */
    @Override
    public boolean handleKey(int action, int code, int key, boolean repeat, int modifiers) {
        return action != 3 && action != 7 ? (key == 6 || key == 1) && dispatchFlag(key == 1, true) : dispatchFlag(action == 3, false);
    }

    @Override
    public boolean dispatchFlag(boolean down, boolean single) {
        boolean scrolled = false;
        Font font = Font.leftFonts[0];
        int padding = Font.doubleHeight;
        int glyphWidth = font.glyphWidth;
        int lineHeight = font.glyphAdvance + glyphWidth + padding;
        if (this.savedBounds[3] > this.bounds[3] && lineHeight != 0) {
            scrolled = true;
            int offset = this.dragDeltaX;
            int direction = down ? 1 : -1;
            int step = !single ? ((this.bounds[3] / lineHeight) - 1) * lineHeight : lineHeight;
            ensureCapacity(step * direction + offset);
        }
        return scrolled;
    }

    /**
     * Zero velocity narrows the allowed range, so the offset is clamped again.
     */
    @Override
    public void resetDrag(int x, int y) {
        this.velocityY = 0;
        this.velocityX = 0;
        this.lastY3 = -1;
        ensureCapacity(this.dragDeltaX);
    }

    /**
     * The second finger's x becomes the baseline for the pinch in setTouchDown.
     */
    @Override
    public void beginDrag(int x, int y, int x2, int y2) {
        this.lastY3 = x2;
        super.beginDrag(x, y, x2, y2);
    }

    /**
     * Loads table 20 named by the first command name, but only when its minValue is newer than
     * stamp. For each record whose value 16 is still 0, it finds the linked Instrument. A link
     * found through the parent is cached in sibling. Value 16 becomes the title's index in
     * AppConstants.countryCodes plus one, which is 0 when the title is absent. A value 17 of 0
     * becomes Config.shiftIndex(zone, 1) plus one.
     */
    public void reloadRecords() {
        Engine engine = Config.engine;
        if (engine != null) {
            OrderList table = engine.getOrCreateTable(20, RequestNames.commandNames[0], true, true);
            long lastUpdate = table == null ? 0 : table.minValue;
            if (table != null && this.stamp < lastUpdate) {
                this.stamp = lastUpdate;
                int size = table.size();
                for (int i = 0; i < size; i++) {
                    Order record = (Order) table.getAt(i);
                    if (record.getValue(16) == 0) {
                        int zone = (int) record.getValue(5);
                        GlyphRun linked = record.sibling;
                        boolean resolved = false;
                        if (linked == null) {
                            linked = engine.findExisting(record.getParent());
                            resolved = true;
                        }
                        if (linked instanceof Instrument) {
                            String title = ((Instrument) linked).getTitle(0);
                            if (title != null) {
                                record.setNumber(16, (double) (AppConstants.countryCodes.indexOf(title) + 1));
                            }
                            if (resolved) {
                                record.sibling = linked;
                            }
                        }
                        if (record.getValue(17) == 0) {
                            record.setNumber(17, (double) (Config.shiftIndex(zone, 1) + 1));
                        }
                    }
                }
                setRecords(table);
                invalidate();
            }
        }
    }

    /**
     * Once repaintable is cleared, setCurrent is ignored until parseUrl enables it again.
     */
    @Override
    public void reset() {
        this.repaintable = false;
        this.current = null;
        super.reset();
    }
}
