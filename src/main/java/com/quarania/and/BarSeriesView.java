/*
 * Keeps a fixed pool of 96 PriceLabel slots filled with bars from the session's record, either one
 * Instrument or every Instrument of a list, and paints them as rows with text, price, amount and
 * change columns. parseUrl resolves the session and rescans only when an instrument version
 * exceeds lastUpdate. Under lock3 it feeds each instrument to scanBars, which filters and merges
 * bars and passes each one to addBar to update or overwrite a slot and re-sort the pool. cursor
 * counts inserted bars and mark is the display position: paint starts at row cursor - mark +
 * scrolled, and onTimeout moves mark towards cursor so new bars scroll into view over several
 * ticks. setCurrent switches the session, clears the pool and re-enters parseUrl through onDataAt.
 */
package com.quarania.and;

// Lists up to 96 bars for the selected record.

//--------------------------------------------------------------------------------------------------
// View the bars for a selected instrument
//--------------------------------------------------------------------------------------------------


public class BarSeriesView extends BasePanel {


    public HitSpot target;	// last selected row

    PriceLabel[] slots;		// array of bar text
    PriceLabel lastSlot;	// used to link bars together
    /**
     * Copy of the slot references taken after each re-sort; paint reads each row as
     * slotsByOrder[order[row]].
     */
    PriceLabel[] slotsByOrder;
    /**
     * Permutation from the last re-sort, mapping a row in display order to a slot index; only
     * paint reads it.
     */
    int[] order;
    /**
     * Holds the same permutation as order; its last entry is the slot a new bar overwrites, and
     * entry cursor - mark (capped at 48) is the top visible row.
     */
    int[] orderIndex;
    /**
     * Scratch permutation: addBar resets it to identity and sorts it with Config.sortByKey on each
     * new bar, then copies it into order and orderIndex.
     */
    int[] sortedIndex;
    public int levelA;		// smoothed column widths
    public int levelB;
    public int levelC;
    public int levelD;

    int cursor;			// Number of bars inserted
    int mark;			// Display position, advanced on timeouts
    int scrolled;		// Rows a vertical drag moved the list below the display position (towards the older bars)
    int visibleCount;		// Number of valid bars
    boolean isBoundary;		// The list is taken from the pinned list
    boolean dirty4;			// An update is pending on a timeout
    int generation;		// Scans stop when this changes
    Font lastPen;		// Fonts used for the last layout
    Font lastFont;
    boolean pending3;		// Need to set the mark
    int spacing2;		// Column spacing

    /**
     * When true the view shows no text column, registers no hit spots, makes no subscriptions,
     * never sets isBoundary and does not invalidate after a scan.
     */
    final boolean readOnly;
    boolean needsRefresh;
    TextBuilder buffer;		// Collects text items
    public boolean[] flags4;	// Show/hide
    SplitView helper;
    Object lock3;		// Prevent race conditions
    int cachedMode;		// Size of the list last subscribed


    public BarSeriesView(boolean readOnly) {
        this.readOnly = readOnly;
        visible = true;
        enabled = true;
        needsRefresh = true;
        buffer = new TextBuilder();
        flags4 = new boolean[6];	// Show/hide

        if (helper == null) helper = new SplitView(false, null);
        // The first three flags copy SplitView.visibleFlags: flag 0 shows the volume column in
        // paint, flag 1 merges equal bars in scanBars and flag 2 keeps bars that scanBars would
        // otherwise drop as missing.
        for (int i = 0; i < 3; i++)
            if (helper != null)
                flags4[i] = SplitView.visibleFlags[i] == 1;

        // Flag 3 keeps 'I' and 'Y' instruments in list scans; flag 4, left false, would turn off
        // the symbol colour and the change colouring in paint.
        flags4[3] = true;

        // alphaLevel picks the row of Font.fontTable whose first font paint and setTouchDown use
        // to size rows.
        alphaLevel = 4;
        // The z-order indexes skin.tones in paint, selecting the ColorTone for lines and fills.
        setZOrder(7);

        lock3 = new Object();	// Guards bar updates
    }

    //----------------------------------------------------------------------------------------------


    private void scanBars(Instrument instrument, int gen, boolean finish, long from, int offset, long base) {

        // Walks one instrument's bars from its last index downwards and hands each bar that passes
        // the filters to addBar. Bar times are ints relative to base, and from is compared with
        // these absolute times. The walk stops when generation moves away from gen or after 96
        // accepted bars. Only with finish set does it record visibleCount and clear an empty
        // result; list scans pass false and set visibleCount themselves.
        if (instrument == null) return;

        // Captured before any insertion, so it tells whether the pool was empty when this scan
        // began.
        boolean zeroScan = (cursor == 0);

        double values[][] = instrument.labelValues;

        String title = instrument.name;
        boolean textual = instrument.type == 's';
        // Indexes at or beyond the length of the time row get onTime 0 and are skipped below.
        int size = values[0].length;
        boolean showAll = flags4[2];		// Show/hide missing bars
        // These four instrument types show missing bars whatever flag 2 says.
        if (instrument.type == 'F' ||
                instrument.type == 'Y' ||
                instrument.type == 'C' ||
                instrument.type == 'P') {
            showAll = true;
        }

        int count = 0;
        // count grows for every bar that passes the filters, including one whose time equals from
        // and is therefore not added, so such bars still use up the 96.
        for (int index = instrument.count - 1; gen == generation && index >= 0 && count < 96; index--) {

            // Decompact the bar array to get the actual time

            double[] times = values[0];
            long onTime = 0L;
            // The stored time is truncated to int and added to base, so a time of 250 with base
            // 1000000 gives 1000250.
            if (size > index) onTime = base + (int) times[index];

            // Only show bars from the requested time onwards

            if (from > onTime || onTime == 0L) continue;
            int status = (int) values[4][index];
            // A bar is kept when its status is 512, when showAll is set, when bit 0x100 is clear,
            // or when its volume is at least maxDelta. With status 256, showAll false and maxDelta
            // 1000, a volume of 500 is dropped and a volume of 1500 is kept.
            if (onTime == 0L || status < 0 || !(status == 512 || showAll || (status & 0x100) == 0 || !(values[3][index] < maxDelta)))
                continue;		// Invalid time or status
            double volume = values[3][index];

            // Merge bars with the same time and the same price

            if (flags4[1] && (status & 0x100) == 0) {
                // Walks back over earlier bars with the same time and price whose status has none
                // of the 0xd80 bits, summing their volumes while the total stays below 990000.
                // index ends on the earliest merged bar, so its fields and status are the ones
                // added, and the outer loop continues past the merged run.
                int previous = index - 1;
                while (previous >= 0) {
                    long time = base + (int) times[index];
                    long previousTime = (int) times[previous] + base;
                    if (time != previousTime) break;
                    if (((int) values[4][previous] & 0xd80) != 0) break;
                    if (values[2][index] != values[2][previous] || from > previousTime || onTime < previousTime) break;
                    if (values[3][previous] + volume >= 990000.0) break;
                    volume += values[3][previous];
                    status = (int) values[4][previous];
                    onTime = previousTime;
                    index = previous--;
                }
            }

            // The check at the top only skips bars before from; a bar exactly at from passes it
            // but is not added here.
            if (from < onTime) {

                // Use the name of the bar if the instrument is text

                if (textual) {
                    // Text instruments use the per-bar name at the same index and fall back to the
                    // instrument name when none exists.
                    if (instrument.textItems != null && index < instrument.textItems.length) title = instrument.textItems[index];
                    else title = null;
                    if (title == null) title = instrument.name;
                }

                // values[1] becomes the slot's time key and onTime its volume key; together with
                // the instrument these identify an existing bar in addBar.
                addBar(instrument, title, (long) values[1][index], onTime, values[2][index], volume,
                        status, buffer, offset, from);
                // Once the slot that would be overwritten next has an end time, from rises to that
                // time converted back by the offset, so later bars of this walk must come after it
                // to be added.
                if (slots[orderIndex[95]].volumeEnd > 0L) {
                    from = slots[orderIndex[95]].volumeEnd - offset;
                }
            }
            count++;
        }

        // Activate the timer, and leave the mark where it was

        if (finish) {
            // An empty finishing scan clears the pool, which also resets cursor, mark and
            // lastUpdate.
            if (count == 0) clearBars();
            visibleCount = count;
            // On a first load the mark jumps straight to cursor, so the rows show from the top
            // instead of being revealed by onTimeout.
            if (zeroScan) {mark = cursor; dirty4 = true;}
        }
    }

    //----------------------------------------------------------------------------------------------

    // Convert a bar into the format required for screen display

    private void addBar(Instrument instrument, String title, long value, long onTime, double details, double b, double froze, TextBuilder info, int j2, long min) {

        // Allocates the 96 slots on first use, then either refreshes the slot that already holds
        // this bar or overwrites the slot at the end of the sorted order. A new bar triggers a
        // full re-sort; cursor and mark are then adjusted so the rows on screen stay where they
        // are while onTimeout reveals bars that land above them.
        int a2, insertAt = -1;
        int limit = 96;

        if(slots == null) {
            slotsByOrder = new PriceLabel[limit];
            slots = new PriceLabel[limit];
            orderIndex = new int[limit];
            this.order = new int[limit];
            sortedIndex = new int[limit];
            for(int i=0; i < limit; i++) {
                slots[i] = new PriceLabel();
                orderIndex[i] = i;
                sortedIndex[i] = i;
            }

        }
        boolean isUpdate = false;
        // A match needs the same time key, a volume key equal to onTime and the same instrument;
        // an identical amount and status returns early, leaving cursor and dirty4 untouched.
        for (a2 = 0; a2 < limit; a2++)

            // When a new bar matches an existing bar then update it

            if (slots[a2].timeKey == value && slots[a2].volumeKey - onTime < 1E-7 && onTime - slots[a2].volumeKey < 1E-7 && slots[a2].dataSource == instrument) {

                // The bar already exists

                if (slots[a2].amountKey == b && slots[a2].count == froze) return;

                // The values are different

                insertAt = a2;
                isUpdate = true;		// Already exists
                break;
            }

        // Is it a completely new bar?

        if (insertAt == -1) {
            // No slot matched, so the slot that sorts last is overwritten.
            insertAt = orderIndex[limit-1];
        }

        if (insertAt >= 0 && insertAt < limit) {
            // A zero key marks a slot that is empty, either never used or reset by clearBars.
            double oldKey = slots[insertAt].volumeKey;
            slots[insertAt].update(instrument, title, this.owner, value, onTime, details, b, froze, 2,
                    lastSlot, info, j2);
            lastSlot = slots[insertAt];

            boolean d5 = false;

            // Resort the slots when a new bar is added

            if (!isUpdate) {
                // a4 is the slot index of the top row currently shown, clamped to 0..48 just as
                // paint clamps its first row.
                int a4 = cursor - mark;
                if (a4 > 48) a4 = 48;
                if (a4 < 0) a4 = 0;
                // The new bar sorts above the top visible row, so it must not push the visible
                // rows down.
                d5 = onTime > slots[orderIndex[a4]].volumeKey;

                // Sort the array so that the newest bars are displayed at the top.

                for (a2 = 0; a2 < limit; a2++) {
                    // The sort runs only for new bars; an update keeps its time key, so its
                    // position in the order cannot change.
                    sortedIndex[a2] = a2;
                }
                Config.sortByKey(sortedIndex, 0, limit - 1, slots);
                System.arraycopy(slots, 0, slotsByOrder, 0, limit);
                System.arraycopy(sortedIndex, 0, orderIndex, 0, limit);
                System.arraycopy(sortedIndex, 0, order, 0, limit);
            }

            // A bar above the view advances only cursor, leaving onTimeout to move mark later; a
            // bar filling an empty slot advances both, so cursor - mark and the visible rows stay
            // the same. Overwriting an occupied slot with a bar below the view, or updating a
            // slot, changes neither.
            if (d5) {
                cursor++;
                dirty4 = true;
            } else if (oldKey == 0) {
                cursor++;
                mark++;
                dirty4 = true;
            }
        }
    }

    //----------------------------------------------------------------------------------------------


    @Override
    public void paint(Graphics graphics, int index, int[] clip, int flags, FigurePainter panel) {

        if (!enabled) return;

        // The master font draws the row text; the pen font draws the volume text and sizes the
        // modification triangle.
        Font master = Font.fontTable[alphaLevel][0];
        Font pen = Font.rightFonts[0];
        Skin skin = graphics.stroke;
        graphics.setFont(master);
        ColorTone node = skin.tones[zOrder];
        graphics.setColor(node.lineColor);

        int pad = Font.halfSpace;
        int space = Font.spaceWidth;
        int radius = Font.ascentLimit;
        int halfRadius = radius >> 1;
        int lead = Font.halfHeight;
        // arrow is the half size of the modification triangle drawn for rows with status bits 0 or
        // 1.
        int arrow = (pen.glyphWidth >> 1) - radius;
        // lineHeight is the stroke height for the struck-through price, at least one pixel.
        int lineHeight = halfRadius < 1 ? 1 : halfRadius;
        graphics.setColor(node.lineColor);
        boolean showVolume = flags4[0];
        int volumeWidth;
        // With the volume column hidden, the column shrinks to the pad width.
        if (showVolume) volumeWidth = pen.pixelAdvance * 6 + pad + pen.charAdvance(58) * 2;
        else volumeWidth = pad;

        boolean painted = false;

        if (slots != null) {

            // Paint all bars

            // A row is the master font's ascent and descent and a gap (Font.doubleHeight, twice the descent, alone
            // stacked the rows on each other).
            int rowHeight = master.glyphWidth + master.glyphAdvance + Font.doubleHeight;
            int y = master.glyphWidth + lead;
            // lastFont stores the pen font and lastPen the master font, so the labels are laid out
            // again only when either font changed since the last paint.
            boolean relayout = !(pen == lastFont && master == lastPen);
            int shade = skin.dark ? -1431655766 : -2006555034;
            int shown = 0;
            if (cursor > 0 && visibleCount > 0) {

                // Scan the rows first to work out the width of each column

                int textMax = 0;
                int priceMax = 0;
                int amountMax = 0;
                int changeMax = 0;
                // The first row drawn is cursor - mark + scrolled, capped at 48. With cursor 10,
                // mark 7 and scrolled 0 the first three rows in sorted order stay hidden until
                // onTimeout advances mark; a negative value draws nothing.
                int row = cursor - mark + scrolled;
                if (row > 48) row = 48;
                lastFont = pen;
                lastPen = master;
                if (row >= 0) {
                    int rowY = y;
                    for (; row < 96; row++) {
                        PriceLabel label = slotsByOrder[order[row]];
                        if (label == null || label.text == null) continue;
                        int status = label.count;
                        owner.formatRange(label.priceKey, label.amountKey);
                        // Rows with status 2048 are message rows and are skipped, uncounted, when
                        // owner.formatRange gives no text.
                        if (status == 2048 && owner.formatRange(label.priceKey, label.amountKey) == null) continue;
                        shown++;
                        // Stops after visibleCount rows, so the widths are measured only over the
                        // rows that the second pass can draw.
                        if (shown > visibleCount) break;
                        if (relayout) label.layout(true, alphaLevel);
                        // The text column is measured only when the view is editable; the amount
                        // column only counts labels with a positive amount width.
                        if (!readOnly) textMax = MathUtil.max(textMax, label.textWidth + pad);
                        priceMax = MathUtil.max(priceMax, label.priceWidth + pad);
                        if (label.amountWidth > 0)
                            amountMax = MathUtil.max(amountMax, label.amountWidth + pad);
                        changeMax = MathUtil.max(changeMax, label.changeWidth + pad);
                        rowY += rowHeight;
                        // Measuring stops once a row would start below the view's height,
                        // bounds[3].
                        if (rowY - rowHeight >= bounds[3]) break;
                    }
                }

                // Move the column widths halfway towards their targets

                if (levelB == 0) {
                    levelA = textMax;
                    levelB = priceMax;
                    levelC = amountMax;
                    levelD = changeMax;
                }
                // On the first paint, while levelB is zero, the levels snap to the measured
                // widths. Each later paint runs pad easing steps, each moving a level half the gap
                // plus one pixel: levelA 10 towards 30 goes 21, 26, 29, 30.
                int step = 0;
                do {
                    if (textMax != levelA) levelA += (textMax - levelA >> 1) + (textMax > levelA ? 1 : -1);
                    if (priceMax != levelB) levelB += (priceMax - levelB >> 1) + (priceMax > levelB ? 1 : -1);
                    // With no amounts measured the amount column closes at once instead of easing.
                    if (amountMax == 0) levelC = 0;
                    if (amountMax != levelC) levelC += (amountMax - levelC >> 1) + (amountMax > levelC ? 1 : -1);
                    step++;
                } while (step < pad);
                levelD = changeMax;
                // While a level is still short of its target, dirty4 makes onTimeout repaint so
                // the easing continues.
                if (levelA != textMax || levelB != priceMax || levelC != amountMax)
                    dirty4 = true;

                // Establish the column widths

                int textCol = readOnly ? 0 : levelA;
                int priceCol = levelB;
                int amountCol = levelC;
                int right = bounds[2] - pad;
                int iconLift = Font.spaceWidth;

                // The price column always counts; text, volume and amount count only when present,
                // and the change column is not counted.
                int columns = ((textCol > 0) ? 1 : 0) + (((showVolume) ? 1 : 0) + 1 + ((amountMax > 0) ? 1 : 0));

                int free = right - textCol - priceCol - amountCol - changeMax - volumeWidth;
                // The free width is shared between the columns, never less than radius each. With
                // right 300, text 60, price 50, amount 40, change 30 and a hidden volume column of
                // pad 4, free is 116, there are 3 columns, the spacing is (116 - 4 - 1) / 3 = 37
                // and the slack is 116 - 111 = 5.
                int spacing = MathUtil.max(radius, (free - pad - 1) / columns);
                int slack = free > 0 ? free - columns * spacing : 0;

                if (textCol != 0) textCol += spacing;
                // Each present column is widened by the spacing, and the change column too when it
                // has width.
                priceCol += spacing;
                if (amountCol != 0) amountCol += spacing;
                if (changeMax > 0) changeMax += spacing;

                int rest = right - textCol - priceCol - amountCol - changeMax - volumeWidth;
                spacing2 = spacing;		// Save the spacing for the heading

                // Paint the rows

                row = cursor - mark + scrolled;
                // The second pass starts from the same first row as the measuring pass and counts
                // the rows the same way, so both passes cover the same rows.
                if (row > 48) row = 48;
                if (row >= 0) {
                    shown = 0;
                    for (; row < 96; row++) {
                        PriceLabel label = slotsByOrder[order[row]];
                        if (label == null || label.text == null) continue;
                        int status = label.count;

                        // Locate the text

                        String message;
                        // Message rows draw owner.formatRange's text in place of the price figures
                        // and are skipped when it is null.
                        if (status == 2048) {
                            message = owner.formatRange(label.priceKey, label.amountKey);
                            if (message == null) continue;
                        } else message = null;
                        shown++;
                        // The height check uses the row's own glyph advance, unlike the measuring
                        // pass, which uses the whole row height.
                        if (shown > visibleCount) break;
                        // A row whose text would reach below the view is not drawn (its top would show under the
                        // page's tab bar).
                        if (y + master.glyphAdvance > bounds[3]) break;

                        // Pick the row color
                        // (text takes the tone's line colour: its fill is the list cells' background, ListPainterBase.setStyle)

                        int color;
                        // Status bit 4 or 8 picks one of the skin backgrounds as the text colour;
                        // otherwise the tone's line colour is used.
                        if ((status & 4) != 0) color = skin.background;
                        else if ((status & 8) != 0) color = skin.backgroundAlt;
                        else color = node.lineColor;
                        graphics.setColor(color);

                        int x = rest - slack;
                        // right only ever shrinks to the computed row end, and the smaller value
                        // carries over to later rows and into the hit area width.
                        int rowEnd = rest + textCol + priceCol + amountCol + changeMax + volumeWidth + pad;
                        if (right > rowEnd) right = rowEnd;

                        // Status bits 0 and 1 draw a small triangle whose colour depends on
                        // whether the label's count has any Instrument.flagMask bit set.
                        if ((status & 3) != 0) {
                            // Bar modification indicator, a triangle

                            graphics.setColor(ColorTone.shift((label.count & Instrument.flagMask) != 0 ? skin.background : skin.backgroundAlt));
                            int markX;
                            // With the volume column shown the triangle sits after it; otherwise
                            // it sits at the pad and the row content shifts right by arrow.
                            if (showVolume) markX = (x > pad ? lead : x + radius) + volumeWidth;
                            else markX = pad;
                            int markY = y - (pen.glyphWidth - arrow * 2 >> 1);
                            graphics.fillPolygon(markX + arrow, markY - arrow, markX, markY - arrow - arrow, markX, markY);
                            x = !showVolume ? x + arrow : x;
                            graphics.setColor(color);
                        }

                        // Decorations are drawn only for figure rows: an oval for negative status,
                        // a line in shade under the price for bit 0x100 with a large amount and
                        // bit 0x80 clear, or a quad around the price for bits 0x10 and 0x20.
                        if (message == null) {
                            if (status < 0) {
                                skin.hashCode();
                                graphics.setColor(skin.backgroundAlt);
                                graphics.fillOval(pad, y - pad, right - pad, y - pad);
                                graphics.setColor(node.lineColor);
                            } else if ((status & 0x100) != 0) {
                                // Only amounts of at least maxDelta are struck through, matching
                                // the volume threshold that scanBars uses to keep such bars.
                                if (label.amountKey >= maxDelta && (status & 0x80) == 0) {
                                    graphics.setStroke(shade);
                                    graphics.drawLine(x + volumeWidth + textCol + priceCol - label.priceWidth, y + pad, label.priceWidth + amountCol, lineHeight);
                                    graphics.setColor(color);
                                }
                            } else if (status < 63 && (status & 0x30) != 0) {
                                // Bit 0x20 selects the alternative background for the quad, bit
                                // 0x10 alone the normal one; statuses of 63 or more get no quad.
                                graphics.setColor((status & 0x20) != 0 ? skin.backgroundAlt : skin.background);
                                graphics.drawQuad(x + volumeWidth + textCol + priceCol - label.priceWidth - pad - radius, y - space - radius, label.priceWidth + lead + radius,
                                        space + lead + radius, radius, radius);
                                graphics.setColor(color);
                            }
                        }

                        // The volume text is drawn in the pen font at the left margin, and then
                        // the master font and the row colour are restored for the columns that
                        // follow.
                        if (showVolume) {
                            graphics.setFont(pen);
                            graphics.setColor(node.lineColor);
                            graphics.drawChars(label.volumeText, x > pad ? lead : x + pad, y);
                            graphics.setFont(master);
                            graphics.setColor(color);
                        }

                        int textX = x + volumeWidth;
                        boolean highlighted;
                        if (textCol != 0) {

                            // Mark the symbol with its own color

                            int symbolColor;
                            // Unless flag 4 is set, a symbol with a colour from Config.protocol
                            // gets a bar of that colour behind it and its text drawn in the tone's
                            // fill colour; highlighted restores the row colour afterwards.
                            if (!flags4[4] && (symbolColor = Config.protocol.getSlotFor(label.dataSource, skin)) != -1) {
                                graphics.setColor(symbolColor);
                                graphics.drawLine(textX + spacing - lead, y - space - radius, label.textWidth + lead + lead, space + lead);
                                graphics.setColor(node.fillColor);
                                highlighted = true;
                            } else {
                                highlighted = false;
                            }
                            graphics.drawStringAt(label.text, textX + spacing, y);
                            textX += textCol;
                        } else {
                            textCol = 0;
                            highlighted = false;
                        }
                        if (highlighted) graphics.setColor(color);

                        if (message == null) {

                            // Figures are valid

                            int priceX = textX + priceCol;
                            // Every column is right-aligned: its right edge is the running sum of
                            // the widened column widths, and the text starts at that edge minus
                            // its own width.
                            graphics.drawChars(label.priceText, priceX - label.priceWidth, y);

                            int amountX = priceX + amountCol;
                            graphics.drawChars(label.amountText, amountX - label.amountWidth, y);

                            graphics.setColor(color);
                            if (changeMax > 0) {
                                int changeX = amountX + changeMax;
                                if (label.changePct != 0.0) {
                                    // Changes beyond plus or minus 1e-05 are coloured by sign,
                                    // positive with the background and negative with the
                                    // alternative background, unless flag 4 is set; an exact zero
                                    // draws nothing.
                                    if (!flags4[4] && (label.changePct > 1e-05 || label.changePct < -1e-05)) {
                                        graphics.setColor(label.changePct >= -1e-05 ? skin.background : skin.backgroundAlt);
                                    }
                                    graphics.drawChars(label.changeText, changeX - label.changeWidth, y);
                                }
                            }
                        } else {

                            // Display a status icon and a text message

                            if (label.amountKey >= 20.0 && label.amountKey < 60.0) {
                                // Message rows with an amount from 20 up to 60 get a status icon,
                                // 64 below 40 and 32 from 40 on, and the message starts just right
                                // of it.
                                ListPainterBase.drawStatusIcon(graphics, label.amountKey < 40.0 ? 64 : 32, textX, y - iconLift, skin.iconColor, node.lineColor, pad);
                                graphics.setColor(color);
                            }

                            // The message text starts after a space and a lead to the right of the
                            // text column's left edge.
                            graphics.drawStringAt(message, Font.spaceWidth + lead + textX, y);
                        }

                        // Save the slot to coordinate lookup information.
                        if (!readOnly) addHit(index, label.dataSource, y / rowHeight, pad, y - rowHeight + lead, right - pad,
                                rowHeight, -1, false, false, false, false, null, 0, 0, label.precision, panel);

                        // Next row

                        y += rowHeight;
                        // painted is set once any row is drawn; the row's area and
                        // label.dataSource go to addHit above so that onHit can later receive the
                        // row.
                        painted = true;
                        if (y - rowHeight >= bounds[3]) {
                            break;
                        }
                    }
                }
            }
        }

        // With no rows drawn the area is blanked; otherwise savedBounds[2] receives the width the
        // content needs, from the eased column levels plus the volume width and margins.
        if (!painted) {

            // Fill any unused area

            Config.fillBlank(graphics, 2, bounds[2]);
        } else savedBounds[2] = levelA + levelB + levelC + volumeWidth + levelD + Font.spaceWidth + lead;
    }


    // Handle special keys

    @Override
    public void onKeyDown(Event note) {

        // The key's text is run as an action against the last selected row's tag; with no row
        // selected the key is ignored.
        String action = note.getText();
        if (target != null)
            Config.runAction(this, action, target.tag, null, target, false, true, false);
    }

    //----------------------------------------------------------------------------------------------

    // Show a tooltip

    @Override
    public void onTouch(ActionEvent note) {

        // Acts only on events from this view whose payload is a HitSpot tagged with a GlyphRun;
        // that record is stored under slot 32 before the tooltip shows.
        if ((note.getSource()) != this) return;

        Object event = note.getPayload();
        if (event == null || !(event instanceof HitSpot)) return;
        HitSpot target = (HitSpot) event;
        Object subject = target.tag;
        if (!(subject instanceof GlyphRun)) return;

        // Select

        GlyphRun selection = null;
        if (subject instanceof GlyphRun) selection = (GlyphRun) subject;
        Config.storeItem(32, selection);

        if (kind == 12 && session != null) {
            Config.currentName = session.name;
        }

        // Display a tooltip

        Config.rootScreen.showItems((HitSpot) event, note.getClicks(), this, getStrings(target, false), true, false, 0, 4064);
    }

    //----------------------------------------------------------------------------------------------

    // Show a tooltip

    @Override
    public void onHit(HitSpot spot, int action, int vx, int vy, boolean down) {

        // The spot is kept in target so onKeyDown can act on it, and it is forwarded to onTouch as
        // an ActionEvent from this view.
        if (spot != null) {
            this.target = spot;
            this.target.label = null;
            onTouch(new ActionEvent(this, spot.id, spot, action));
        }
    }

    //----------------------------------------------------------------------------------------------

    // Receive an event that the record has changed

    @Override
    public void onDataAt(Object source, long data) {

        // Rescans through parseUrl first; then an editable view reopens its record whenever the
        // record's size differs from childCount2, which setCurrent resets to -1 so the first event
        // after a switch always opens it.
        if (!enabled || !isShownInTree()) return;

        parseUrl((Object) null, false);
        Engine networks = Config.engine;
        if (networks != null && networks.ready) {

            // Make sure the current record is loaded

            if (!readOnly) {
                GlyphRun r1 = Config.engine.findExisting(session);
                if (r1 != null && r1.size() != childCount2) {
                    childCount2 = r1.size();
                    Config.openRecord(r1, false);
                }
            }

            if (session != null && Config.isFlagged(session.typeIndex))
                networks.processFlag(session.typeIndex, false);
        }
    }


    /**
     * Rebuilds the bar pool from the session's record. A first pass over a list finds the newest
     * instrument version and counts bars in total and outside types 'I' and 'Y'; nothing is
     * rescanned unless that version exceeds lastUpdate. The scan then runs under lock3 and takes a
     * single instrument directly or walks the list, raising from after each instrument.
     */
    @Override
    public void parseUrl(Object identifier, boolean enable) {

        // The redraw is requested even when no engine exists or nothing changed.
        requestRedraw(true);

        Engine networks = Config.engine;
        if (networks == null) return;
        spacing2 = 0;

        // Snapshot the generation so that a change stops the scan

        int gen = generation;

        // Get the current record, either as a list or as a single record

        GlyphRun record;
        // A list table for the session takes precedence over a single record.
        OrderList list = networks.getTableFor(session);
        if (list != null)
            record = list;
        else record = networks.findExisting(session);

        // Subscribe to the records of a list when its size changes

        if (!readOnly && session != null && list != null && cachedMode != list.size()) {
            cachedMode = list.size();
            if (cachedMode > 0 && !isBoundary) {
                if (list.isWritable()) {
                    for (int type = 0, n = 0; n < 256 && (type = list.findSlotType(type, false)) >= 0; n++)
                        networks.requestChangesFor(type, list.listForSlot(type, false), Engine.CODE_SB_SC_SA, null, false);
                } else networks.requestChangesFor(list.getDefaultType(), list.subList(0, 0), Engine.CODE_SB_SC_SA, null, false);
            }
        }

        if (record == null) return;

        long minTime = -1L;
        int total = 0;
        int counted = 0;
        int count;
        ObjectArrayList items;

        if (list != null) {

            // A list has been loaded

            items = list.records;
            if (isBoundary)
                items = networks.getRecords(record.typeIndex);

            // An empty list clears the pool before any version check.
            count = items.size();
            if (count == 0) {
                clearBars();
                return;
            }
            int type = record.typeIndex;
            for (int n = 0; n < count; n++) {
                Object item = items.get(n);
                if (item == null) continue;

                GlyphRun found = null;
                // String items are looked up by type and name, and non-instrument records are
                // resolved by their full name; anything that does not resolve to an Instrument is
                // ignored.
                if (item instanceof String) found = networks.getItem(type, (String) item);
                else if (item instanceof GlyphRun) {
                    if (item instanceof Instrument) found = (GlyphRun) item;
                    else found = networks.findByName(((GlyphRun) item).fullName());
                }

                if (found instanceof Instrument) {
                    Instrument instrument = (Instrument) found;

                    // Track the newest version in the list

                    if (minTime < instrument.version) minTime = instrument.version;

                    int bars = instrument.getCount();
                    if (bars != 0) {
                        // counted leaves out 'I' and 'Y' instruments, so the filter below drops
                        // those only when other bars exist.
                        if (instrument.type != 'I' && instrument.type != 'Y') counted += bars;
                        total += bars;
                    }
                }
            }
        } else {
            // A single record that is not itself an Instrument is resolved by its full name, and
            // the parse stops if that fails.
            if (!(record instanceof Instrument)) record = networks.findByName(record.fullName());
            if (!(record instanceof Instrument)) return;
            minTime = ((Instrument) record).version;
            counted = 0;
            total = 0;
            count = 1;
            items = null;
        }

        // Bars have changed

        if (lastUpdate < minTime) {
            lastUpdate = minTime;

            // After a restart or on an empty pool, the mark jumps to cursor once the scan ends, so
            // the rows show at once instead of being revealed by onTimeout.
            boolean persistMark = pending3 || cursor == 0;
            synchronized (lock3) {
                if (list == null) {
                    Config.engine.processFlag(record.typeIndex, false);

                    // Offset the record time

                    int offset;
                    // Type 7 takes its offset from the record itself; other types use the time
                    // zone offset of their type, and both are negated.
                    if (record.typeIndex == 7)
                        offset = -Config.offsetOf(record);
                    else
                        offset = -Config.timeZoneOffset(record.typeIndex, 0);

                    // Update the bars

                    long base = (long) (((Instrument) record).values[0] * 1E06 + 0.5);
                    // The scan starts from the lowest slot end time, converted by the offset; any
                    // empty slot makes minTime return 0.
                    scanBars((Instrument) record, gen, true, minTime() - offset, offset, base);

                    if (persistMark) {mark = this.cursor; dirty4 = true; pending3 = false;}

                    return;
                }

                // Clear the bars before updating

                if (total == 0) clearBars();

                // An empty pool scans from time zero; otherwise only bars after the lowest slot
                // end time are taken.
                long from = cursor == 0 ? 0L : minTime();

                // Scan through updating the bars.

                int offset = 0;
                int lastType = -1;
                int type = record.typeIndex;
                for (int n = 0; gen == generation && n < count; n++) {
                    Object item = items.get(n);
                    if (item == null) continue;

                    GlyphRun found = null;
                    if (item instanceof String) found = networks.getItem(type, (String) item);
                    else if (item instanceof GlyphRun) {
                        if (item instanceof Instrument) found = (GlyphRun) item;
                        else {
                            // Pinned lists skip records that are not already instruments instead
                            // of looking them up by name.
                            if (isBoundary) continue;
                            found = networks.findByName(((GlyphRun) item).fullName());
                        }
                    }

                    if (found instanceof Instrument) {
                        Instrument instrument = (Instrument) found;

                        // Filter out Spreads and Combos

                        if (!flags4[3] && counted > 0 && (instrument.type == 'I' || instrument.type == 'Y'))
                            continue;

                        // Recompute the time offset when the type changes

                        if (found.typeIndex != lastType || lastType == 7) {
                            lastType = found.typeIndex;
                            if (lastType == 7) {
                                offset = -Config.offsetOf(found);
                            } else {
                                Config.engine.processFlag(found.typeIndex, false);
                                offset = -Config.timeZoneOffset(found.typeIndex, 0);
                            }
                        }

                        // Update the bars if the instrument has newer data

                        long base = (long) (instrument.values[0] * 1E06 + 0.5);
                        // values[14] is shifted like a bar time and compared with from, so
                        // instruments that cannot reach from are not scanned; after each scan from
                        // rises to the new lowest slot end time.
                        if (instrument.values[14] + offset + base >= from) {
                            scanBars(instrument, gen, false, from - offset, offset, base);
                            from = minTime();
                        }
                    }
                }
                // visibleCount takes the total bar count of the list, not the number of bars
                // stored in the pool.
                visibleCount = total;

                if (persistMark) {mark = this.cursor; dirty4 = true; pending3 = false;}
                if (gen != generation) {clearBars();}
            }
            // Read-only views are not invalidated after a scan.
            if (!readOnly) invalidate();
        }
    }


    // Handle timeouts

    @Override
    public void onTimeout(long s) {

        // An update is required

        if (dirty4 && slots != null && (cursor <= 0 || dirty4 || cursor > mark)) {
            // Runs whenever dirty4 is set and slots exist. mark moves towards cursor by one step
            // for every nine hidden rows: with cursor 30 and mark 10 it first jumps to 30 - 48
            // clamped to 10, then 20 hidden rows give three steps, so mark becomes 13. dirty4 is
            // cleared only once mark reaches cursor.
            int a5 = mark;
            if (cursor - a5 > 48) {a5 = (cursor - 48);}
            if (a5 < 0) a5 = 0;
            if (a5 > cursor) a5 = cursor;
            int remaining = cursor - a5;
            for (int count = 0; count < 512 && remaining > count && a5 < cursor; a5++, count++, count += 8) {}
            if (a5 >= cursor) dirty4 = false;
            mark = a5;
            invalidate();
        }
    }

    //----------------------------------------------------------------------------------------------

    // Specify the record whose bars populate the list

    public void setCurrent(GlyphRun newSession) {

        // Ignores a null session, the same session, and any session matching the current one.
        if (newSession == this.session
            || newSession == null
            || newSession.matchesAny(this.session)) return;

        // The "D" list parameter moves from the old symbol to the new one, switched off for the
        // old and on for the new.
        if (!readOnly) {

            // Move the subscription to the new record

            GlyphRun session = this.session;
            if (session != null) {
                int a2 = session.typeIndex;
                String b = session.name;
                if (Config.isSymbol(b))
                    Config.engine.updateListParam(a2, b, "D", false, false, this);
            }
            if (Config.isSymbol(newSession.name))
                Config.engine.updateListParam(newSession.typeIndex, newSession.name, "D", true, false, this);
        }
        // childCount2 at -1 makes onDataAt reopen the new record, and lastUpdate at -1 with
        // cachedMode at 0 forces a rescan and a new subscription.
        childCount2 = -1;
        needsRefresh = true;
        this.session = newSession;
        // The pinned-list mode applies only to editable views whose session type is pinned and
        // whose name equals RequestNames.commandNames[10].
        isBoundary = (newSession == null || readOnly
                || !Config.isPinned(newSession.typeIndex) || !RequestNames.commandNames[10].equals(newSession.name))
                ? false : true;
        clearBars();
        lastUpdate = (long) -1;
        cachedMode = 0;		// This is the count of records in a list -- not of bars
        onDataAt((Object) null, 0L);
    }

    // Delete the bars

    public void clearBars() {
        // Slots stay allocated; clearing the text makes paint skip them, and zero keys make addBar
        // treat them as empty and minTime return 0.
        for (int a1 = 0; slots != null && a1 < slots.length; a1++) {
            slots[a1].volumeEnd = 0L;
            slots[a1].volumeKey = 0L;
            slots[a1].text = null;
        }
        cursor = mark = 0;
        scrolled = 0;
        // With lastUpdate at 0, the next parseUrl rescans for any instrument version above zero.
        lastUpdate = 0L;
    }

    /** A vertical drag scrolls the rows a row at a time: up to the older bars (the first row shown at most the 48th), down back to the newest. */
    @Override
    public void setTouchDown(int x, int y, int x2, int y2, boolean pressed) {
        // Whole rows are taken from the drag distance and lastY moves only by those rows, so a
        // partial row carries over to the next move. The scroll is clamped to 0..min(48,
        // visibleCount - 1) - (cursor - mark); with 30 visible bars and cursor - mark at 2 that is
        // at most 27.
        super.setTouchDown(x, y, x2, y2, pressed);
        Font master = Font.fontTable[alphaLevel][0];
        int rowHeight = master.glyphWidth + master.glyphAdvance + Font.doubleHeight, rows = (lastY - y) / rowHeight;
        if (rows != 0 && findRootHost().isVerticalSwipe()) {
            lastY -= rows * rowHeight;
            scrolled = MathUtil.max(0, MathUtil.min(scrolled + rows, MathUtil.min(48, visibleCount - 1) - (cursor - mark)));
            invalidate();
        }
    }

    //----------------------------------------------------------------------------------------------

    // Specify whether the display is visible or not.

    @Override
    public void setVisibleFlag(boolean s) {
        // The change and clock listeners follow visibility, so a hidden view gets no data events
        // and no timeouts.
        super.setVisibleFlag(s);

        if (owner != null) {
            Engine networks = Config.engine;
            if (networks != null) networks.setChangeListener(this, s);
            if (networks != null) networks.setClockListener(this, s);   // its ticks move the display position to new bars (onTimeout)
        }

        // Update the subscription for the current record

        GlyphRun a2 = session;
        // The "D" parameter for a symbol session is switched on or off along with visibility.
        if (a2 != null && Config.isSymbol(a2.name)) Config.engine.updateListParam(a2.typeIndex, a2.name, "D", s, false, this);
    }

    //----------------------------------------------------------------------------------------------

    // Release the bars

    @Override
    public void reset() {

        // All slot arrays are dropped, so the next addBar allocates a fresh pool with identity
        // order.
        super.reset();
        PriceLabel name[] = slots;
        if (name != null) {
            for (int o = 0; o < name.length; o++)
                name[o] = null;
        }
        slots = null;
        lastSlot = null;
        orderIndex = null;
        sortedIndex = null;
        order = null;
        slotsByOrder = null;
    }

    //----------------------------------------------------------------------------------------------

    // Returns the minimum end time of all bars, or -1

    long minTime() {

        // Returns the smallest end time over all 96 slots, 0 if any slot is empty, and -1 only
        // while the slots are unallocated.
        long j3 = Long.MAX_VALUE;
        if (slots != null) {
            int n = 96;
            for (int o = 0; o < n; o++) {
                if (slots[o].volumeEnd < j3)
                    j3 = slots[o].volumeEnd;
            }
        }
        if (j3 == Long.MAX_VALUE) j3 = -1;

        return j3;
    }

    //----------------------------------------------------------------------------------------------

    // Restart the bars

    public void restart() {
        // pending3 makes the next scan jump the mark to cursor; if no newer version arrives, it
        // stays set until a later scan runs.
        pending3 = true;
        parseUrl((Object) null, false);
    }

    //----------------------------------------------------------------------------------------------

    static public int maxDelta = 1000;
    static public int minDelta = 100;
}
