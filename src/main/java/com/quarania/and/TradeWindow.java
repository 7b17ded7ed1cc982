/*
 * Shows and edits one indicator definition: an int array read as 16-int blocks, with one
 * ExpressionRow per block. selectSlot loads a slot's code from IndicatorRunner and rebuilds the
 * rows and title. Row edits go through updateItems and saveItems back to IndicatorRunner.setEntry,
 * followed by client.setVolume. The mode field switches the top row between idle buttons and a
 * name field for creating (1) or renaming (4) an entry. setBounds and paint compute the same
 * column geometry, and the drag handlers scroll it. Button 5 starts an OptimizerThread, whose
 * reports arrive through setPendingInfo and are applied by button 7.
 */
package com.quarania.and;

import com.quarania.pub.G2;
import com.quarania.pub.GameView;

public class TradeWindow extends BasePanel
{
    /**
     * Row widgets in display order; only the first itemCount entries are used. The array is also
     * the lock held while rows are rebuilt, inserted, removed or renamed.
     */
    ExpressionRow[] items;
    /**
     * Fill colour per row, painted behind its first column; 0 means no fill. paint replaces entry
     * 0 with the skin's tone 5.
     */
    int[] itemTypes;
    public ChartRow headerLabel;
    public ChartRow infoLabel;
    public ChartRow hintLabel;
    public ChartRow[] buttons;
    ChartRow summaryLabel;
    public InputField nameField;
    /**
     * 0 when idle, 1 while naming a new copy, 4 while renaming the selected entry; changed through
     * ensureCapacity.
     */
    public int mode;
    /**
     * Slot number as IndicatorRunner uses it: below 20 built-in, 20 and above user entries. It is
     * -1 until the constructor's first selectSlot.
     */
    public int selectedIndex;
    int itemCount;
    /**
     * Working copy of the selected code, which saveItems rewrites and stores.
     */
    int[] currentValues;
    /**
     * Static, so every window shares it: the first code seen for each header title, kept so button
     * 2 can restore it.
     */
    static ObjectHashMap cacheMap = new ObjectHashMap();
    /**
     * The snapshot from cacheMap for the current title.
     */
    int[] cachedValues;
    /**
     * Set by beginDrag when the press landed on the client's chart, so setTouchDown forwards the
     * drag instead of scrolling.
     */
    boolean overGame;
    /**
     * Last difference from updateRatio, NaN when unknown; its sign picks the highlight colour in
     * paint.
     */
    double ratio;
    TextBuilder textBuilder;
    G2 client;
    /**
     * Data set last passed to updateRatio; button 5 uses it as the optimizer's input.
     */
    DataSet pending2;
    /**
     * Proposed values and their code positions from the last setPendingInfo, applied by button 7.
     */
    int[] pendingValues;
    int[] pendingSlots;
    /**
     * Slot those proposals belong to.
     */
    int lastIndex;
    OptimizerThread loader;
    /**
     * Optimizer progress in percent; 0 hides the bar.
     */
    int progress;
    /**
     * Y of the progress bar as found by the last paint, so setPendingInfo can repaint just that
     * strip.
     */
    int barY;
    boolean compactLayout;
    /**
     * Popup menus built lazily by findChild for the header and info labels; onKeyDown tells them
     * apart by event source.
     */
    ListMenu itemLookup;
    ListMenu pairLookup;
    /**
     * Static, created with 1024 by the first window only.
     */
    static IndicatorRunner dataStore;
    
    /**
     * Builds the fixed children and then loads the slot through selectSlot. selectedIndex is -1 at
     * that call, so the call counts as a change and rebuilds the rows, yet it skips the setVolume
     * call made on later switches.
     */
    public TradeWindow(G2 client, final int index) {
        this.items = new ExpressionRow[128];
        this.itemTypes = new int[128];
        // Title shown until selectSlot replaces it: the first user name, else the first base name,
        // else a fallback string.
        this.headerLabel = new ChartRow(15, (GameView.userNames == null) ? ((GameView.baseNames == null) ? ListTables.strings[0][6] : GameView.baseNames[0]) : GameView.userNames[0], this);
        this.addChild(this.headerLabel);
        final String[] ss = ListTables.strings[8];
        this.infoLabel = new ChartRow(15, ss[3], this);
        this.addChild(this.infoLabel);
        this.hintLabel = new ChartRow(0, ss[5], this);
        this.addChild(this.hintLabel);
        this.buttons = new ChartRow[8];
        for (int i = 0; i < 8; ++i) {
            // Buttons 0 to 4 take labels 0 to 4, and buttons 5 to 7 take labels 10 to 12. Button 6
            // is built with 0 instead of 4, and buttons 6 and 7 stay hidden until setPendingInfo
            // shows them.
            this.buttons[i] = new ChartRow((i == 6) ? 0 : 4, ListTables.strings[0][((i < 5) ? 0 : 5) + i], this);
            this.addChild(this.buttons[i]);
            if (i > 5) {
                this.buttons[i].setVisibleFlag(false);
            }
        }
        this.buttons[6].marginLeft = 1;
        (this.summaryLabel = new ChartRow(0, null, this)).marginLeft = 2;
        this.addChild(this.summaryLabel);
        this.nameField = new InputField(null, this);
        this.addChild(this.nameField);
        this.nameField.setVisibleFlag(false);
        if (TradeWindow.dataStore == null) {
            TradeWindow.dataStore = new IndicatorRunner(1024);
        }
        this.selectedIndex = -1;
        this.client = client;
        this.selectSlot(index, true, null, client, false);
        this.childWidget = ChartRow.createCloseButton((EventSink)client, (Component)this);
        this.listening = true;
        this.selected = true;
    }
    
    /**
     * Counts the rows before row whose prefix has a parent widget, so detached rows are skipped.
     * If row is not found, the result is the total attached count; with A attached, B detached and
     * C, C is at 1.
     */
    int indexOfItem(final ExpressionRow row) {
        int index = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            final ExpressionRow other = this.items[i];
            if (other != null) {
                if (other == row) {
                    return index;
                }
                if (other.prefix.parentWidget != null) {
                    ++index;
                }
            }
        }
        return index;
    }
    
    /**
     * Returns the kind of the row just before or after row. It returns -1 when row is not listed,
     * sits at that end of the list, or the neighbouring entry is null.
     */
    public int neighborKey(final ExpressionRow row, final boolean previous) {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i] == row) {
                ExpressionRow neighbor = null;
                if (previous && i > 0) {
                    neighbor = this.items[i - 1];
                }
                else if (!previous && i + 1 < this.itemCount) {
                    neighbor = this.items[i + 1];
                }
                if (neighbor != null) {
                    return neighbor.kind;
                }
                break;
            }
        }
        return -1;
    }
    
    /**
     * Remembers the data set on every call, but rebuilds the summary text only when the difference
     * changes, so repeating the same pair leaves the label alone.
     */
    public void updateRatio(final double first, final double second, final int count, final int subCount, final boolean inverse, final DataSet data) {
        this.pending2 = data;
        // both values are numbers (not NaN)
        if (first == first && second == second) {
            // Example: first 100, second 125, not inverse gives difference 25 and a shown ratio of
            // 125 / 100 = 1.25.
            final double difference = inverse ? (first - second) : (second - first);
            if (this.ratio != difference) {
                this.ratio = difference;
                if (this.textBuilder == null) {
                    this.textBuilder = new TextBuilder();
                }
                this.textBuilder.setLength(0);
                // The text is the count, an optional sub-count with label 55, then label 54 for
                // exactly one or label 53 otherwise.
                if (count != 0) {
                    this.textBuilder.appendInt(count).append(' ');
                    if (subCount != 0) {
                        this.textBuilder.append('(').appendInt(subCount).append(' ').append(AppConstants.labels[55]).append(") ");
                    }
                    this.textBuilder.append(AppConstants.labels[(count == 1) ? 54 : 53]).append("  ");
                }
                // A zero operand shows 0 instead of dividing by zero; the ratio is formatted to
                // four decimals.
                Config.formatNumber((first == 0.0 || second == 0.0) ? 0.0 : (inverse ? (first / second) : (second / first)), 4, false, this.textBuilder);
                this.summaryLabel.setName(this.textBuilder.toString());
            }
        }
        else {
            this.ratio = Double.NaN;
            this.summaryLabel.setName("");
        }
    }
    
    /**
     * Switches mode. Going to 0 first commits the name field, creating or renaming depending on
     * the mode being left. Any other target fills the field; the top row is then rebuilt either
     * way.
     */
    void ensureCapacity(final int newMode) {
        if (newMode == 0) {
            final String name = this.nameField.getName2();
            if (name != null && name.length() > 0) {
                if (this.mode == 1) {
                    // Held while the new entry is saved and selected, which rebuilds the rows.
                    synchronized (this.items) {
                        final String[] customNames = GameView.userNames;
                        String s = name;
                        if (customNames != null) {
                            s = name;
                            // Appends " 2" up to " 29" until the name is free. With "Trend" and
                            // "Trend 2" taken, the candidates go "Trend", "Trend 2", "Trend 3",
                            // and "Trend 3" is kept.
                            for (int j = 2; j < 30; ++j) {
                                if (customNames == null) {
                                    break;
                                }
                                boolean taken = false;
                                for (int k = 0; k < customNames.length; ++k) {
                                    if (s.equals(customNames[k])) {
                                        s = name + " " + j;
                                        taken = true;
                                        break;
                                    }
                                }
                                if (!taken) {
                                    break;
                                }
                            }
                        }
                        this.mode = 0;
                        // Saves the rows as a new user entry under that name; saveSlot then
                        // selects it.
                        this.saveSlot(s, -1);
                    }
                }
                else if (this.mode == 4) {
                    // Renaming changes only the stored name and the header; the code stays as it
                    // is.
                    IndicatorRunner.setName(name, this.selectedIndex);
                    this.headerLabel.setName(name);
                }
            }
            this.mode = 0;
        }
        else {
            // A new copy starts from makeUniqueName, a rename from the current title.
            this.nameField.setName((newMode == 1) ? this.makeUniqueName() : this.headerLabel.getName2());
            this.mode = newMode;
        }
        this.mode = newMode;
        final boolean idle = newMode == 0;
        this.buttons[0].setName(ListTables.strings[0][(newMode == 1) ? 5 : 0]);
        for (int i = 0; i < 5; ++i) {
            // Idle shows all five top buttons. Naming keeps only button 0 and renaming only button
            // 4, which setBounds then places beside the field.
            this.buttons[i].setVisibleFlag(newMode == 0 || (i == 4 && newMode == 4) || (i == 0 && newMode == 1));
        }
        this.nameField.setVisibleFlag(!idle);
        this.infoLabel.setVisibleFlag(idle);
        this.summaryLabel.setVisibleFlag(idle);
        this.hintLabel.setVisibleFlag(idle);
        this.relayoutBounds();
        this.invalidate();
    }
    
    /**
     * Lays out the children and records the scrollable content size in savedBounds, which
     * setTouchDown and resetDrag use as scroll limits. paint repeats this geometry, so the two
     * must change together.
     */
    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        int lineHeight = Font.underlineY;
        final int headerHeight = lineHeight << 1;
        // A new width drops both scroll offsets. Throughout, dragDeltaX is the vertical offset and
        // dragDeltaY the horizontal one.
        if (width != super.bounds[2]) {
            this.dragDeltaX = 0;
            this.dragDeltaY = 0;
        }
        int contentWidth = lineHeight * 14;
        // Below 14 line heights the layout switches to 4 columns, the content at least 14 line
        // heights wide, so the panel scrolls sideways instead of squeezing.
        this.compactLayout = (width < contentWidth);
        if (!this.compactLayout) {
            contentWidth = width;
        }
        else {   // two of its columns fill the screen after the first, the others a sideways drag away: none cut at its edge
            contentWidth = MathUtil.max(contentWidth, width + width - lineHeight);
        }
        final int left = this.dragDeltaY;
        super.setBounds(x, y, width, height);
        // Wide layout uses five columns, with the remainder in the first: line height 20 and width
        // 400 give column 76 and firstColumn 96. Compact layout uses four: width 200 gives content
        // max(280, 380) = 380, column 90 and firstColumn 110.
        int column = (contentWidth - lineHeight) / 5;
        int firstColumn = contentWidth - column * 4;
        if (this.compactLayout) {
            column = (contentWidth - lineHeight) / 4;
            firstColumn = contentWidth - column * 3;
        }
        final int fieldWidth = contentWidth - column;
        final int doubleColumn = column * 2;
        final int top = this.dragDeltaX;
        final int infoY = headerHeight + top;
        this.headerLabel.setBounds(left, top, width - lineHeight, lineHeight);
        this.childWidget.setBounds(x + width - lineHeight, y + top, lineHeight, lineHeight);   // the close button, in the corner the header leaves free: scrolled up with it
        if (this.mode != 0) {
            this.nameField.setBounds(left + column, top + lineHeight, fieldWidth, lineHeight);
            this.buttons[(this.mode == 1) ? 0 : 4].setBounds(0, top + lineHeight, column, lineHeight);
        }
        else {
            // Button 0 is one line height wider than the rest, and the others start after that
            // extra width.
            this.buttons[0].setBounds(left, top + lineHeight, column + lineHeight, lineHeight);
            for (int i = 1; i < 5; ++i) {
                this.buttons[i].setBounds(left + lineHeight + column * i, top + lineHeight, column, lineHeight);
            }
        }
        this.infoLabel.setBounds(left, infoY, firstColumn + column, lineHeight);
        if (this.compactLayout) {
            this.hintLabel.setBounds(left + column + firstColumn + Font.glyphHeight, infoY + lineHeight + lineHeight, column, lineHeight);
            this.summaryLabel.setBounds(left, infoY + lineHeight, column + firstColumn - Font.glyphHeight, lineHeight);
            // rows are twice as high in the compact layout
            lineHeight <<= 1;
        }
        else {
            this.summaryLabel.setBounds(left + firstColumn + column, infoY, column + column - Font.doubleHeight, lineHeight);
            this.hintLabel.setBounds(left + contentWidth - column + Font.glyphHeight, infoY, column, lineHeight);
        }
        // Rows start one line below the info row. Compact rows are two lines tall, except kind 1
        // rows whose parameter 1 is 113, which take one line.
        int rowY = infoY + lineHeight;
        for (int i = 0; i < this.itemCount; ++i) {
            final ExpressionRow row = this.items[i];
            if (row != null) {
                row.setBounds(left, rowY, width, lineHeight);
            }
            if (this.compactLayout && row.kind == 1 && row.params[1] == 113) {
                rowY += lineHeight >> 1;
            }
            else {
                rowY += lineHeight;
            }
        }
        // Buttons 5 to 7 share the row under the last item; the compact layout moves button 7 to a
        // further line.
        this.buttons[5].setBounds(left, rowY, column + firstColumn, Font.underlineY);
        if (this.compactLayout) {
            this.buttons[6].setBounds(left + column + firstColumn, rowY, MathUtil.max(column + firstColumn, contentWidth - column - firstColumn), Font.underlineY);
            rowY += Font.underlineY;
            final int glyphHeight = Font.glyphHeight;
            this.buttons[7].setBounds(left, rowY + glyphHeight, firstColumn + column, Font.underlineY - glyphHeight);
        }
        else {
            this.buttons[6].setBounds(left + column + firstColumn, rowY, doubleColumn, Font.underlineY);
            this.buttons[7].setBounds(firstColumn + (left + column) + doubleColumn, rowY, column, Font.underlineY);
        }
        // Height is measured from the scrolled top, so it is the full content height; width is at
        // least eight line heights.
        final int bottom = rowY + lineHeight;
        super.savedBounds[3] = bottom - top;
        super.savedBounds[2] = MathUtil.max(contentWidth, lineHeight << 3);
    }
    
    /**
     * Handles drag movement. A drag begun over the chart goes to the client in absolute
     * coordinates when forward is set; otherwise the panel scrolls along the root host's swipe
     * axis.
     */
    @Override
    public void setTouchDown(final int x, final int y, final int endX, final int endY, final boolean forward) {
        if (this.overGame && this.client != null) {
            if (forward) {
                this.client.forwardDrag(super.bounds[0] + x, super.bounds[1] + y, super.bounds[0] + endX, super.bounds[1] + endY, false);
            }
        }
        else {
            final FigurePainter rootHost = this.findRootHost();
            if (rootHost != null) {
                if (rootHost.isVerticalSwipe()) {
                    // Adds the movement since the last event and clamps it. With visible height
                    // 300, content 500, velocity 0 and glyph height 10, the offset stays within
                    // -210 to 0.
                    int offset = this.dragDeltaX + (y - this.lastY);
                    final int glyphHeight = Font.glyphHeight;
                    this.lastY = y;
                    if (offset < MathUtil.min(super.bounds[3] - super.savedBounds[3], 0) - this.velocityY - glyphHeight) {
                        offset = MathUtil.min(super.bounds[3] - super.savedBounds[3], 0) - this.velocityY - glyphHeight;
                    }
                    else if (offset > this.velocityY) {
                        offset = this.velocityY;
                    }
                    // Relayout and repaint happen only on an actual change.
                    if (offset != super.dragDeltaX) {
                        super.dragDeltaX = offset;
                        this.relayoutBounds();
                        this.invalidate();
                    }
                }
                else {
                    int offset = this.dragDeltaY + (x - this.lastX);
                    final int glyphHeight = Font.glyphHeight;
                    this.lastX = x;
                    if (offset < MathUtil.min(super.bounds[2] - super.savedBounds[2], 0) - this.velocityX - glyphHeight) {
                        offset = MathUtil.min(super.bounds[2] - super.savedBounds[2], 0) - this.velocityX - glyphHeight;
                    }
                    else if (offset > this.velocityY) {
                        offset = this.velocityY;
                    }
                    if (offset != super.dragDeltaY) {
                        super.dragDeltaY = offset;
                        this.relayoutBounds();
                        this.invalidate();
                    }
                }
            }
        }
    }
    
    /**
     * Shows the optimizer's latest report on button 6 and keeps its proposals for button 7. Button
     * 7 appears only when the proposals differ from the stored code of the same slot.
     */
    public void setPendingInfo(final int percent, final int index, final int[] values, final int[] slots, final int count, final int subCount, final int seconds) {
        String text = "";
        boolean differs;
        if (values != null || seconds != 0) {
            final TextBuilder charSource = new TextBuilder();
            // Labelled block: a mismatch breaks out with differs true, and every other path falls
            // through to false.
            compare: {
                if (values != null) {
                    charSource.appendInt(count).append(' ');
                    if (subCount != 0) {
                        charSource.append('(').appendInt(subCount).append(") ");
                    }
                    // The text reads count, optional sub-count, label, then the nonzero values in
                    // brackets.
                    charSource.append(AppConstants.labels[(count <= 1) ? 54 : 53]).append(" [");
                    for (int i = 0; i < values.length; ++i) {
                        if (values[i] != 0) {
                            if (i > 0) {
                                charSource.append(", ");
                            }
                            charSource.appendInt(values[i]);
                        }
                    }
                    charSource.append("] ");
                    if (values != null && slots != null && this.lastIndex == this.selectedIndex) {
                        // This lookup maps slots below 20 straight to codeBlocks and slots from 20
                        // on to userIndicators, falling back to defaultCode.
                        int[] code = IndicatorRunner.defaultCode;
                        int slot = this.lastIndex;
                        if (slot < 0) {
                            slot = 0;
                        }
                        if (slot < 20) {
                            if (IndicatorRunner.codeBlocks != null && slot < IndicatorRunner.codeBlocks.length) {
                                code = IndicatorRunner.codeBlocks[slot];
                            }
                        }
                        else if (IndicatorRunner.userIndicators != null && (slot -= 20) < IndicatorRunner.userIndicators.length) {
                            code = IndicatorRunner.userIndicators[slot];
                        }
                        if (code != null && code != IndicatorRunner.defaultCode) {
                            for (int j = 0; j < slots.length; ++j) {
                                final int position = slots[j];
                                // Position 0 and positions outside the code are never compared.
                                if (position > 0 && position < code.length && code[position] != values[j]) {
                                    differs = true;
                                    break compare;
                                }
                            }
                        }
                    }
                }
                differs = false;
            }
            this.pendingValues = values;
            this.pendingSlots = slots;
            this.lastIndex = index;
            // 125 seconds reads "in 2min 5sec"; 60 and below are shown in seconds only.
            if (seconds > 60) {
                charSource.append("in ").appendInt(seconds / 60).append("min ").appendInt(seconds % 60).append("sec");
            }
            else if (seconds > 0) {
                charSource.append("in ").appendInt(seconds).append("sec");
            }
            text = charSource.toString();
        }
        else {
            differs = false;
        }
        this.buttons[6].setName(text);
        this.buttons[6].setVisibleFlag(true);
        this.buttons[7].setVisibleFlag(differs);
        // A report of 0 is stored as 1, so a minimal bar is still drawn. Only a change repaints
        // the strip at barY.
        final int newProgress = (percent != 0) ? percent : 1;
        if (newProgress != this.progress) {
            this.progress = newProgress;
            this.clipAndRepaint(0, this.barY, super.bounds[2], Font.underlineY);
        }
    }
    
    /**
     * Loads a slot into the editor: resolves its code and title, substitutes given or cached
     * values if asked, and snapshots the original per title. It rebuilds the rows when the slot
     * changed or values were given, then refreshes the labels and buttons.
     */
    public void selectSlot(int slot, final boolean force, int[] values, final G2 view, final boolean preferCached) {
        synchronized (this.items) {
            int userCount;
            if (IndicatorRunner.userIndicators != null) {
                userCount = IndicatorRunner.userIndicators.length;
            }
            else {
                userCount = 0;
            }
            int blockCount;
            if (IndicatorRunner.codeBlocks == null) {
                blockCount = 0;
            }
            else {
                blockCount = IndicatorRunner.codeBlocks.length;
            }
            final int previousIndex = this.selectedIndex;
            if (slot < 0) {
                slot = 0;
            }
            // Any pending optimizer report belongs to the previous view, so buttons 6 and 7 are
            // cleared.
            for (int i = 6; i < 8; ++i) {
                this.buttons[i].setVisibleFlag(false);
            }
            this.buttons[6].setName("");
            if (this.selectedIndex != slot) {
                this.progress = 0;
            }
            this.selectedIndex = slot;
            // slots from 20 on are user indicators; built-in ones follow them in the combined list
            if (slot < 20) {
                if (IndicatorRunner.userIndicators != null) {
                    slot += IndicatorRunner.userIndicators.length;
                }
            }
            else {
                slot -= 20;
            }
            // With 3 user entries, slot 2 becomes 5 and reads codeBlocks[2], and slot 21 becomes 1
            // and reads userIndicators[1]. Indexes past both arrays fall back to defaultCode.
            int[] code;
            if (slot < userCount) {
                code = IndicatorRunner.userIndicators[slot];
            }
            else if (slot < userCount + blockCount) {
                code = IndicatorRunner.codeBlocks[slot - userCount];
            }
            else {
                code = IndicatorRunner.defaultCode;
            }
            final String[] customNames = GameView.userNames;
            int customCount;
            if (customNames != null) {
                customCount = customNames.length;
            }
            else {
                customCount = 0;
            }
            // Titles use the same combined index: user names first, then base names with a suffix,
            // then a fallback.
            final int presetCount = GameView.baseNames.length;
            String title;
            if (slot < customCount) {
                title = customNames[slot];
            }
            else if (slot < customCount + presetCount) {
                title = GameView.baseNames[slot - customCount] + ListTables.strings[0][8];
            }
            else {
                title = ListTables.strings[8][2];
            }
            this.headerLabel.setName(title);
            // With preferCached, the title's snapshot wins over the passed values; either way the
            // editor works on a copy.
            if (values != null && preferCached) {
                final int[] cached = (int[])TradeWindow.cacheMap.get(this.headerLabel.getName2());
                if (cached != null) {
                    values = cached;
                }
                code = new int[values.length];
                System.arraycopy(values, 0, code, 0, code.length);
            }
            final boolean changed = previousIndex != this.selectedIndex;
            // On the first visit to a title, a copy of its code becomes the snapshot. Later visits
            // reuse it, so button 2 restores what was first seen.
            if (changed && values == null) {
                int[] cached = (int[])TradeWindow.cacheMap.get(this.headerLabel.getName2());
                if (cached == null) {
                    cached = new int[code.length];
                    System.arraycopy(code, 0, cached, 0, code.length);
                    TradeWindow.cacheMap.put(this.headerLabel.getName2(), cached);
                }
                this.cachedValues = cached;
            }
            this.currentValues = new int[code.length];
            System.arraycopy(code, 0, this.currentValues, 0, code.length);
            final int length = code.length;
            // Code position 6 holds the pair index; the label is entry twice that index of table
            // 9, the same pairs findChild lists.
            this.infoLabel.setName(Config.elementAt(ListTables.strings[9], code[6] << 1));
            if (changed || values != null) {
                // Old rows are detached before the array is refilled.
                for (int j = 0; j < this.itemCount; ++j) {
                    final ExpressionRow row = this.items[j];
                    if (row != null) {
                        row.applyTo(this, false);
                        this.items[j] = null;
                    }
                }
                int offset = 0;
                int count;
                // One row per complete 16-int block; a trailing partial block gets no row, so 50
                // ints give 3 rows.
                for (count = 0; offset + 16 <= length; ++count) {
                    this.items[count] = new ExpressionRow(code, offset, this, 0, false, offset);
                    offset += 16;
                }
                this.itemCount = count;
                for (int l = 0; l < this.itemCount; ++l) {
                    final ExpressionRow row = this.items[l];
                    if (row != null) {
                        row.applyTo(this, true);
                    }
                }
                // Names and colours the new rows; action 0 does not save anything back.
                this.updateItems(null, 0);
            }
            if (changed) {
                this.summaryLabel.setName("");
                this.ratio = Double.NaN;
                if (view != null) {
                    if (previousIndex != -1) {
                        // Skipped on the constructor's first load, when previousIndex is -1.
                        view.setVolume(this.selectedIndex + 501);
                    }
                    // Queries the view with the third argument true and labels button 1 from the
                    // answer.
                    final boolean enabled = view.toggleIndicator(this.selectedIndex, false, true);
                    this.buttons[1].setName(ListTables.strings[0][enabled ? 9 : 1]);
                }
            }
        }
        // Delete and rename apply only to user entries.
        this.buttons[3].setVisibleFlag(this.selectedIndex >= 20);
        this.buttons[4].setVisibleFlag(this.selectedIndex >= 20);
    }
    
    /**
     * Draws the row backgrounds, the progress bar and the ratio highlight under the children,
     * recomputing the setBounds columns from the current width.
     */
    @Override
    public void paint(final Graphics canvas, final int layer, final int[] area, final int depth, final FigurePainter figurePainter) {
        final int length = this.itemTypes.length;
        final int lineHeight = Font.underlineY;
        final int left = super.dragDeltaY;
        int contentWidth = super.bounds[2];
        if (contentWidth < lineHeight * 14) {
            contentWidth = lineHeight * 14;
        }
        // Rows start three lines down, below the header, button row and info row, plus one more
        // line in the compact layout.
        int rowY = lineHeight * 3 + super.dragDeltaX;
        int column = (contentWidth - lineHeight) / 5;
        int firstColumn = contentWidth - column * 4;
        int rowHeight;
        if (this.compactLayout) {
            column = (contentWidth - lineHeight) / 4;
            firstColumn = contentWidth - column * 3;
            rowHeight = lineHeight + lineHeight;
            rowY += lineHeight;
        }
        else {
            rowHeight = lineHeight;
        }
        final Skin palette = canvas.stroke;
        // The loop runs once past the last row, so rowY ends one row beyond it. Row 0 gets the
        // skin's tone 5 over the full content width; other rows use their itemTypes colour over
        // the first column only.
        for (int i = 0; i <= this.itemCount && i < length; ++i) {
            int color;
            if (i == 0) {
                color = palette.tones[5].fillColor;
            }
            else {
                color = this.itemTypes[i];
            }
            if (color != 0) {
                canvas.setColor(color);
                if (i == 0) {
                    canvas.drawLine(left, rowY, contentWidth, rowHeight);
                }
                else {
                    canvas.drawLine(left, rowY, firstColumn, lineHeight);
                }
            }
            final ExpressionRow row = this.items[i];
            if (this.compactLayout && row != null && row.kind == 1 && row.params[1] == 113) {
                rowY += rowHeight >> 1;
            }
            else {
                rowY += rowHeight;
            }
        }
        // The bar sits one line below the top of the row after the last item, where buttons 5 to 7
        // are placed.
        this.barY = rowY - rowHeight + lineHeight;
        final int savedColor = canvas.getColor();
        canvas.setStroke(2011011328);
        canvas.drawLine(left, rowY - rowHeight, column + firstColumn, lineHeight);
        if (this.progress > 0) {
            canvas.setStroke(0x77000000 | palette.background);
            // Bar width scales with percent: at 50, with column 76 and firstColumn 96, it is 86
            // pixels wide and an eighth of a line tall.
            canvas.drawLine(left, this.barY, this.progress * (column + firstColumn) / 100, lineHeight >> 3);
        }
        // NaN marks an unknown ratio
        if (this.ratio == this.ratio) {
            // A positive ratio uses background, anything else backgroundAlt, both with the 0x77
            // alpha.
            canvas.setStroke(((this.ratio > 0.0) ? palette.background : palette.backgroundAlt) | 0x77000000);
            if (this.compactLayout) {
                canvas.drawLine(left, lineHeight + rowHeight + super.dragDeltaX, super.bounds[2], lineHeight);
            }
            else {
                canvas.drawLine(left + firstColumn + column, lineHeight + lineHeight + super.dragDeltaX, column + column, lineHeight);
            }
        }
        canvas.setColor(savedColor);
        super.paint(canvas, layer, area, depth, figurePainter);
    }
    
    /**
     * Removes target (-1), inserts before it (1) or after it (2), or only renumbers for other
     * values. Every path then recolours the rows, and the structural actions save through
     * saveItems. Rows refer to each other by their nameOf names, so each rename is also applied to
     * the text of the rows after it.
     */
    void updateItems(final ExpressionRow target, final int action) {
        final Skin active = Skin.active;
        synchronized (this.items) {
            if (action == -1) {
                // At least two rows always remain.
                if (this.itemCount > 2) {
                    for (int i = 0; i < this.itemCount; ++i) {
                        ExpressionRow row = this.items[i];
                        if (row == target) {
                            --this.itemCount;
                            // Shifts later rows up one place, and the freed last entry is nulled.
                            System.arraycopy(this.items, i + 1, this.items, i, this.itemCount - i);
                            this.items[this.itemCount] = null;
                            row.applyTo(this, false);
                            // A reference to the removed row reads the row before it.
                            for (int k = i; k < this.itemCount; ++k) {
                                this.items[k].replaceText(row.prefix.getName2(), ExpressionRow.nameOf(i - 1, true));
                            }
                            while (i < this.itemCount) {
                                row = this.items[i];   // the old name is the moved row's own
                                final String oldName = row.prefix.getName2();
                                final String newName = ExpressionRow.nameOf(i, true);
                                row = this.items[i];
                                if (row != null) {
                                    row.prefix.setName(newName);
                                    row.scale = i;
                                }
                                for (int k = i; k < this.itemCount; ++k) {
                                    row = this.items[k];
                                    if (row != null) {
                                        row.replaceText(oldName, newName);
                                    }
                                }
                                ++i;
                            }
                            this.relayoutBounds();
                            this.invalidate();
                            break;
                        }
                    }
                }
            }
            else if (action == 1 || action == 2) {
                // Insertion needs room for the extra row, which caps the list one below the array
                // length.
                if (this.itemCount < this.items.length - 1) {
                    ExpressionRow source = target;
                    for (int i = 0; i < this.itemCount; ++i) {
                        ExpressionRow row = this.items[i];
                        if (row == source) {
                            if (action == 2) {
                                ++i;
                            }
                            if (this.itemCount > i) {
                                // Opens a gap at i.
                                System.arraycopy(this.items, i, this.items, i + 1, this.itemCount - i);
                            }
                            ExpressionRow template;
                            // Inserting before copies the row above when i is past 1; otherwise
                            // target itself is copied.
                            if (action == 1 && i > 1) {
                                template = this.items[i - 1];
                            }
                            else {
                                template = source;
                            }
                            if (template != null) {
                                source = template;
                            }
                            int kind = source.params[0];
                            // Kinds 3 to 6 are created as kind 20.
                            if (kind == 3 || kind == 4 || kind == 5 || kind == 6) {
                                kind = 20;
                            }
                            source = new ExpressionRow(source.params, 0, this, kind, true, (action == 2) ? (i + 1) : i);
                            source.applyTo(this, true);
                            this.items[i] = source;
                            ++this.itemCount;
                            for (int j = i; j < this.itemCount; ++j) {
                                final String oldName = row.prefix.getName2();
                                final String newName = ExpressionRow.nameOf(j, true);
                                row = this.items[j];
                                if (row != null) {
                                    row.prefix.setName(newName);
                                    row.scale = j;
                                }
                                for (int k = j; k < this.itemCount; ++k) {
                                    row = this.items[k];
                                    if (row != null) {
                                        row.replaceText(oldName, newName);
                                    }
                                }
                            }
                            this.relayoutBounds();
                            this.invalidate();
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < this.itemCount; ++i) {
                    final ExpressionRow row = this.items[i];
                    if (row != null) {
                        row.prefix.setName(ExpressionRow.nameOf(i, true));
                        row.scale = i;
                    }
                }
            }
            // Kind 4 rows not matched by opcode keep the tone of the row above. Opcode 3 sets 15
            // in light mode, otherwise 13; opcode 4 sets 14; other rows get 0.
            int tone = 0;
            int i;
            for (i = 0; i < this.itemCount; ++i) {
                final ExpressionRow row = this.items[i];
                if (row != null) {
                    if (row.opcode == 3) {
                        if (Skin.lightMode) {
                            tone = 15;
                        }
                        else {
                            tone = 13;
                        }
                    }
                    else if (row.opcode == 4) {
                        tone = 14;
                    }
                    else if (row.kind != 4) {
                        tone = 0;
                    }
                    this.itemTypes[i] = ((tone == 0) ? 0 : active.tones[tone].tintColor);
                    // Tone 13 gives setLeftWidth(13, 20); tone 0 gives (0, 0).
                    row.setLeftWidth((tone == 0) ? 0 : tone, (tone == 0) ? 0 : (tone + 20 - 13));
                }
            }
            // Clears stale colours so paint draws nothing below the last row.
            for (; i < this.itemTypes.length; ++i) {
                this.itemTypes[i] = 0;
            }
            if (action == -1 || action == 1 || action == 2) {
                this.saveItems(null, false);
            }
        }
    }
    
    /**
     * Handles a choice from one of the findChild menus. The event text is converted to an int and
     * used as a slot or a pair index.
     */
    @Override
    public void onKeyDown(final Event event) {
        final Object source = event.getSource();
        final int value = Config.toInt(event.getText());
        if (source == this.itemLookup) {
            this.selectSlot(value, false, null, this.client, false);
            this.relayoutBounds();
            this.invalidate();
        }
        else if (source == this.pairLookup) {
            final String[] ss = ListTables.strings[9];
            // Only in-range pair indexes are taken. The choice goes into parameter 6 of the first
            // row if that row is of kind 0, and into position 6 of the working copy, which is then
            // stored.
            if (value * 2 < ss.length) {
                this.infoLabel.setName(ss[value * 2]);
                final ExpressionRow row = this.items[0];
                if (row != null && row.kind == 0) {
                    row.params[6] = value;
                }
                if (this.currentValues != null) {
                    this.currentValues[6] = value;
                    IndicatorRunner.setEntry(this.selectedIndex, this.currentValues);
                    if (this.client != null) {
                        this.client.setVolume(this.selectedIndex + 501);
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches presses on the name field and buttons 0 to 5 and 7; button 6 has no branch here.
     */
    @Override
    public void onTouch(final ActionEvent actionEvent) {
        final Object source = actionEvent.getSource();
        if (source == this.nameField) {
            // Leaving the field commits the name unless the event carries code 10015.
            if (this.mode != 0 && actionEvent.getCode() != 10015) {
                this.ensureCapacity(0);
            }
        }
        else if (source == this.buttons[0]) {
            this.ensureCapacity((this.mode == 0) ? 1 : 0);
            if (this.mode == 1) {
                this.nameField.onPointerDown(-1, -1, true, false);
            }
        }
        else if (source == this.buttons[1]) {
            if (this.client != null) {
                final boolean enabled = this.client.toggleIndicator(this.selectedIndex, false, false);
                this.buttons[1].setName(ListTables.strings[0][enabled ? 9 : 1]);
            }
        }
        else if (source == this.buttons[2]) {
            // Restores the title's snapshot: selectSlot with preferCached rebuilds from it, and
            // the same array is stored back.
            if (this.cachedValues != null) {
                this.selectSlot(this.selectedIndex, true, this.cachedValues, null, true);
                IndicatorRunner.setEntry(this.selectedIndex, this.cachedValues);
                if (this.client != null) {
                    this.client.setVolume(this.selectedIndex + 501);
                }
                this.relayoutBounds();
                this.invalidate();
            }
        }
        else if (source == this.buttons[3]) {
            if (this.selectedIndex >= 20) {
                final int defEntry = IndicatorRunner.removeEntry(this.selectedIndex);
                // removeEntry returns the entry to show next. selectedIndex is set one past it so
                // selectSlot sees a change and rebuilds.
                this.selectedIndex = defEntry + 1;
                this.selectSlot(defEntry, true, null, this.client, false);
                this.relayoutBounds();
                this.invalidate();
            }
        }
        else if (source == this.buttons[4]) {
            this.ensureCapacity((this.mode == 0) ? 4 : 0);
            if (this.mode == 4) {
                this.nameField.onPointerDown(-1, -1, true, false);
            }
        }
        else if (source == this.buttons[5]) {
            if (this.client != null) {
                // Starts an optimizer run. The chart is first refreshed with currentChart set to
                // the data; while the client reports recalculating, this thread sleeps in 500 ms
                // steps, at most 15, which is 7.5 s.
                this.client.recalculating = false;
                DataSet dataSet = this.pending2;
                // Without data, the indicator is switched on, with the second call made only if
                // the first returns false; pending2 is then read again.
                if (dataSet == null) {
                    if (this.client != null) {
                        if (!this.client.toggleIndicator(this.selectedIndex, false, true)) {
                            this.client.toggleIndicator(this.selectedIndex, false, false);
                        }
                        this.buttons[1].setName(ListTables.strings[0][9]);
                    }
                    dataSet = this.pending2;
                }
                if (dataSet != null) {
                    int revision = dataSet.revision;
                    IndicatorRunner.currentChart = dataSet;
                    this.client.refresh(true, true, 0L);
                    IndicatorRunner.currentChart = null;
                    this.client.repaintChart();
                    this.client.updateLayout(true);
                    if (this.client.recalculating) {
                        // wait for the recalculation; once the data changes only a few more rounds are waited
                        for (int limit = 15, i = 0; i < limit; ++i) {
                            try {
                                if (dataSet.revision != revision || (dataSet != this.pending2 && this.pending2 != null)) {
                                    dataSet = this.pending2;
                                    if (i < 15) {
                                        limit = i + 3;
                                    }
                                    revision = dataSet.revision;
                                }
                                Thread.sleep(500L);
                            }
                            catch (final InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                IndicatorRunner.currentChart = null;
                // Asks the old loader to stop and waits up to 30 times 30 ms for busy to clear; an
                // interrupt abandons the new start.
                final OptimizerThread loader = this.loader;
                if (loader != null) {
                    loader.running = false;
                    for (int l = 0; l < 30; ++l) {
                        if (!loader.busy) {
                            break;
                        }
                        try {
                            Thread.sleep(30L);
                        }
                        catch (final InterruptedException ex2) {
                            return;
                        }
                    }
                }
                // Each run gets a fresh thread, configured with the slot, the data, this window
                // for reports and the client state.
                final OptimizerThread newLoader = new OptimizerThread();
                this.loader = newLoader;
                newLoader.configure(this.selectedIndex, dataSet, this, this.client.getState());
                Config.startThread(newLoader, 2, null);
            }
        }
        else if (source == this.buttons[7]) {
            // Takes and clears the proposals before applying them, so a second press does nothing.
            // They are dropped if another slot is now selected.
            final int[] pendingValues = this.pendingValues;
            final int[] pendingSlots = this.pendingSlots;
            this.pendingValues = null;
            this.pendingSlots = null;
            this.buttons[7].setVisibleFlag(false);
            if (pendingValues != null && pendingSlots != null) {
                if (this.lastIndex != this.selectedIndex) {
                    return;
                }
                int[] code = IndicatorRunner.defaultCode;
                int slot = this.lastIndex;
                if (slot < 0) {
                    slot = 0;
                }
                if (slot < 20) {
                    if (IndicatorRunner.codeBlocks != null && slot < IndicatorRunner.codeBlocks.length) {
                        code = IndicatorRunner.codeBlocks[slot];
                    }
                }
                else if (IndicatorRunner.userIndicators != null && (slot -= 20) < IndicatorRunner.userIndicators.length) {
                    code = IndicatorRunner.userIndicators[slot];
                }
                if (code == null) {
                    code = IndicatorRunner.defaultCode;
                }
                // Writes the differing values into the stored code array itself. selectSlot is
                // then given values with preferCached false, so it rebuilds the rows from that
                // updated code.
                if (code != IndicatorRunner.defaultCode) {
                    boolean changed = false;
                    for (int i = 0; i < pendingSlots.length; ++i) {
                        final int position = pendingSlots[i];
                        if (position > 0 && position < code.length && code[position] != pendingValues[i]) {
                            code[position] = pendingValues[i];
                            changed = true;
                        }
                    }
                    if (changed) {
                        this.selectSlot(this.lastIndex, true, this.cachedValues, null, false);
                        if (this.client != null) {
                            this.client.setVolume(this.lastIndex + 501);
                        }
                        this.relayoutBounds();
                        this.invalidate();
                    }
                }
            }
        }
    }
    
    /**
     * Packs each row into its own 16-int block. Slot -1 adds a new user entry and selects it at
     * the index addEntry returns plus 20; any other slot is overwritten and the client notified.
     */
    void saveSlot(final String name, final int slot) {
        // Leaves two spare ints beyond the blocks; position 0 is set before the rows write their
        // blocks.
        int[] values = new int[this.itemCount * 16 + 2];
        values[0] = 1;
        for (int i = 0; i < this.itemCount; ++i) {
            final ExpressionRow row = this.items[i];
            if (row != null) {
                if (values.length < (i + 1) * 16) {
                    final int[] grown = new int[(i + 1) * 16];
                    System.arraycopy(values, 0, grown, 0, values.length);
                    values = grown;
                }
                row.saveState(values, i * 16, i);
            }
        }
        if (slot == -1) {
            this.selectSlot(IndicatorRunner.addEntry(name, values) + 20, false, null, null, false);
        }
        else {
            IndicatorRunner.setEntry(slot, values);
            if (this.client != null) {
                this.client.setVolume(slot + 501);
            }
        }
        this.invalidate();
    }
    
    /**
     * Returns the popup for a tapped label: pairs for the info label, slots for the header, and
     * null otherwise.
     */
    @Override
    public Component findChild(final Component component) {
        ListMenu listMenu;
        if (component == this.infoLabel) {
            if (this.pairLookup == null) {
                this.pairLookup = new ListMenu(this);
                final String[] ss = ListTables.strings[9];
                // Table 9 is read as name and key pairs; an odd last entry is skipped.
                for (int i = 0; i + 1 < ss.length; i += 2) {
                    this.pairLookup.addItem(ss[i], ss[i + 1]);
                }
            }
            listMenu = this.pairLookup;
        }
        else if (component == this.headerLabel) {
            if (this.itemLookup == null) {
                this.itemLookup = new ListMenu(this);
            }
            // Rebuilt on each open, so it lists the current user names keyed from 20 up, then an
            // appendItem call when any exist, then base names keyed from 0.
            this.itemLookup.clearChildren(false);
            final String[] customNames = GameView.userNames;
            if (customNames != null) {
                for (int i = 0; i < customNames.length; ++i) {
                    this.itemLookup.addItem(customNames[i], ExpressionRow.nameOf(i + 20, false));
                }
                this.itemLookup.appendItem();
            }
            final String[] presetNames = GameView.baseNames;
            for (int j = 0; j < presetNames.length; ++j) {
                this.itemLookup.addItem(presetNames[j], ExpressionRow.nameOf(j, false));
            }
            listMenu = this.itemLookup;
        }
        else {
            listMenu = null;
        }
        return listMenu;
    }
    
    /**
     * Starts a gesture from rest and clamps both offsets: zero when the content fits, otherwise
     * between the overhang minus one glyph height and 0. For example, width 300, content 380 and
     * glyph 10 give -90 to 0.
     */
    @Override
    public void resetDrag(final int x, final int y) {
        this.touchDownX = x;
        this.touchDownY = y;
        this.horizontalDrag = false;
        this.verticalDrag = false;
        this.velocityX = 0;
        this.velocityY = 0;
        final int glyphHeight = Font.glyphHeight;
        if (super.savedBounds[2] <= super.bounds[2]) {
            super.dragDeltaY = 0;
        }
        else if (super.dragDeltaY < MathUtil.min(super.bounds[2] - super.savedBounds[2], 0) - glyphHeight) {
            super.dragDeltaY = MathUtil.min(super.bounds[2] - super.savedBounds[2], 0) - glyphHeight;
        }
        else if (super.dragDeltaY > 0) {
            super.dragDeltaY = 0;
        }
        if (super.savedBounds[3] <= super.bounds[3]) {
            super.dragDeltaX = 0;
        }
        else if (super.dragDeltaX < MathUtil.min(super.bounds[3] - super.savedBounds[3], 0) - glyphHeight) {
            super.dragDeltaX = MathUtil.min(super.bounds[3] - super.savedBounds[3], 0) - glyphHeight;
        }
        else if (super.dragDeltaX > 0) {
            super.dragDeltaX = 0;
        }
        this.relayoutBounds();
        this.invalidate();
    }
    
    /**
     * Only a panel at the origin with a client checks the chart. The test point is in absolute
     * coordinates with a margin of twice doubleHeight, and a hit also forwards the press.
     */
    @Override
    public void beginDrag(final int x, final int y, final int x2, final int y2) {
        boolean overGame = false;
        if (super.bounds[0] == 0 && super.bounds[1] == 0 && this.client != null) {
            overGame = this.client.chartArea.containsPoint(super.absoluteBounds[0] + x, super.absoluteBounds[1] + y, Font.doubleHeight << 1);
            if (overGame) {
                this.client.forwardPress(x, y, x2, y2);
            }
        }
        this.overGame = overGame;
        super.beginDrag(x, y, x2, y2);
    }
    
    /**
     * Writes every row back into the working copy, growing it as needed and trimming it to exactly
     * itemCount blocks, then stores it for the selected slot and notifies the client. With
     * exclusive, other hovered rows are reset and the indicator is switched on.
     */
    public void saveItems(final ExpressionRow keep, final boolean exclusive) {
        int[] currentValues = this.currentValues;
        for (int i = 0; i < this.itemCount; ++i) {
            final ExpressionRow row = this.items[i];
            if (row != null) {
                if (currentValues.length < (i + 1) * 16) {
                    final int[] grown = new int[(i + 1) * 16];
                    System.arraycopy(currentValues, 0, grown, 0, currentValues.length);
                    currentValues = grown;
                }
                if (exclusive && row != keep && row.prefix.hovered) {
                    row.prefix.hovered = false;
                    row.prefix.iconIndex = 5;
                    row.params[9] = 0;
                }
                row.saveState(currentValues, i * 16, i);
            }
        }
        final int length = currentValues.length;
        // A removed row leaves a longer array behind: four blocks held for 3 rows are cut to 48
        // ints.
        if (length != this.itemCount * 16) {
            final int[] trimmed = new int[this.itemCount * 16];
            System.arraycopy(currentValues, 0, trimmed, 0, MathUtil.min(trimmed.length, length));
            currentValues = trimmed;
        }
        IndicatorRunner.setEntry(this.selectedIndex, currentValues);
        if (this.client != null) {
            if (exclusive) {
                if (!this.client.toggleIndicator(this.selectedIndex, false, true)) {
                    this.client.toggleIndicator(this.selectedIndex, false, false);
                }
                this.buttons[1].setName(ListTables.strings[0][9]);
            }
            this.client.setVolume(this.selectedIndex + 501);
        }
    }
    
    /**
     * Clickable only while a name is being edited.
     */
    @Override
    public boolean isClickable() {
        return this.mode != 0;
    }
    
    /**
     * Cancels naming: mode is cleared before ensureCapacity(0), so neither the create branch nor
     * the rename branch runs and the field text is dropped.
     */
    @Override
    public void toggleState() {
        if (this.mode != 0) {
            this.mode = 0;
            this.ensureCapacity(0);
        }
    }
    
    /**
     * Builds a name for a new copy from the title: cuts it at the base-name suffix, then at the
     * copy suffix, appends the copy suffix, and numbers the result like ensureCapacity.
     */
    String makeUniqueName() {
        String s = this.headerLabel.getName2();
        if (s == null) {
            s = ListTables.strings[0][6];
        }
        // A suffix found at position 0 stays in place; only later matches cut the string.
        if (s.indexOf(ListTables.strings[0][8]) > 0) {
            s = s.substring(0, s.indexOf(ListTables.strings[0][8]));
        }
        String substring = s;
        if (s.indexOf(ListTables.strings[0][7]) > 0) {
            substring = s.substring(0, s.indexOf(ListTables.strings[0][7]));
        }
        final String string = substring + ListTables.strings[0][7];
        final String[] customNames = GameView.userNames;
        String s2 = string;
        if (customNames != null) {
            s2 = string;
            for (int i = 2; i < 30; ++i) {
                if (customNames == null) {
                    break;
                }
                boolean taken = false;
                for (int j = 0; j < customNames.length; ++j) {
                    if (s2.equals(customNames[j])) {
                        s2 = string + " " + i;
                        taken = true;
                        break;
                    }
                }
                if (!taken) {
                    break;
                }
            }
        }
        return s2;
    }
    
    /**
     * Stops the optimizer by clearing its running flag and dropping the reference before the base
     * reset; unlike button 5, it does not wait for the thread.
     */
    @Override
    public void reset() {
        final OptimizerThread loader = this.loader;
        if (loader != null) {
            this.loader = null;
            loader.running = false;
        }
        super.reset();
    }
    
}
