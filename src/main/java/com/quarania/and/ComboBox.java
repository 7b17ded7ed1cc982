/*
 * Shows a pop-up list of GlyphRun records under or over an anchor widget and hands the picked
 * record back to that widget. configure sets the mode, key and filter, may send a fetch request,
 * and then calls onDataAt, whose refreshItems rebuilds items from an engine table, sorted by match
 * position. measure and layoutFor size and place the pop-up, and paint with paintItems draws the
 * visible rows from the shared scroll offset dragDeltaX. Touch drags, key presses and hits move
 * selected5, and select writes the chosen record into tagWidget before onTouch dismisses the
 * pop-up. select clears text, so later table updates do nothing until configure or prepare sets a
 * key again.
 */
package com.quarania.and;

public class ComboBox extends FigurePainter {

	/**
	 * Rows currently listed, of which only the first count slots are meaningful; refreshItems
	 * fills at most 256 of them.
	 */
	public GlyphRun items[];
	public int count;
	/**
	 * Number of rows that fit, recomputed by measure from the final height minus the header row
	 * when scrollable.
	 */
	public int visibleCount;
	/**
	 * True when the list opens above its anchor; rows are then laid out bottom-up and up and down
	 * keys are swapped.
	 */
	boolean dropDown;
	/**
	 * True when the option list has more than one entry, which adds a header row holding
	 * scrollBar.
	 */
	boolean scrollable;
	public ListMenu popup;
	/**
	 * Pop-up type: 3, 4 and 5 pick their own table, option list and matching rules in
	 * refreshItems, paintItems and getOptions.
	 */
	private int mode;
	/**
	 * Name of the current key; refreshItems returns early while it is null, and select clears it
	 * after a commit.
	 */
	private String text;
	/**
	 * Query text that rows are matched against and whose first match is drawn in a highlight
	 * color.
	 */
	private String filter;
	/**
	 * When true, an icon or counter is drawn before the first column and the text is shifted
	 * right.
	 */
	private boolean matchPrefix;
	private boolean changed;
	/**
	 * table.minValue seen at the last rebuild; -1 makes the next refreshItems rebuild whatever the
	 * table holds.
	 */
	private long lastStamp;
	/**
	 * Whether this list is registered as the engine's record listener; kept in step with
	 * visibility by setVisibleFlag.
	 */
	private boolean registered;
	/**
	 * Set by the down key; Enter commits selected5 only while it is set, and any other key clears
	 * it.
	 */
	private boolean pressed2;
	/**
	 * Index of the selected row, or -1 for none.
	 */
	private int selected5;
	private int firstVisible;
	/**
	 * Top coordinate of the last placement; a change makes measure place the pop-up again, and -1
	 * forces that.
	 */
	private int lastIndex;
	private int rowHeight;
	private int columnCount;
	/**
	 * Column matched against the filter and copied into the anchor on selection; 100 means the
	 * whole item name is copied.
	 */
	private int sortColumn;
	/**
	 * Widest text per column among the rows from firstVisible on, rebuilt on each measure.
	 */
	private int columnWidths[];
	/**
	 * Scratch arrays shared by index during refreshItems: matched records and their sort keys,
	 * each capped at 256.
	 */
	GlyphRun itemsBuffer[];
	long keysBuffer[];
	/**
	 * First two characters of the key, sent as the prefix of fetch requests.
	 */
	private char charBuffer[];
	
	/**
	 * Header child that shows the mapped key label; findChild gives it the option menu.
	 */
	public ChartRow scrollBar;

    public ComboBox() {
        visible = false;
        pivotX = -1;
        // With layoutFlags[0] zero the row height is the mean of baseline and bottomLine; for
        // example 20 and 30 give (50 >> 1) = 25.
        rowHeight = Config.layoutFlags[0] == 0 ? (Font.baseline + Font.bottomLine) >> 1 : Font.baseline;
        columnCount = 2;
        sortColumn = 100;
        widgetState = 0x2b;
        setScrollOffset(5, 5);
        columnWidths = new int[8];
        setListener(this);
        // These fixed sizes set the cap of 256 rows that refreshItems can hold.
        itemsBuffer = new GlyphRun[256];
        keysBuffer = new long[256];
        listening = true;
        charBuffer = new char[2];
        repaintMode = 1;
        scrollBar = new ChartRow(15, null, this, 5);
        scrollBar.selected = true;
        addChild(scrollBar);
        selected = true;
    }

    /**
     * Scrolls one row at most per key step so the selection stays visible. With rowHeight 25,
     * firstVisible 0, visibleCount 5 and selected5 at 5, the test 5 - 0 + 1 > 5 holds. dragDeltaX
     * then drops by 25, which moves the view down one row. Moving the selection onto or above
     * firstVisible scrolls back up by one row.
     */
    private void scrollToSelection() {
        if (selected5 - firstVisible + 1 > visibleCount && selected5 < count + 1 && firstVisible + visibleCount < count + 1) {
            dragDeltaX -= rowHeight;
        } else if (firstVisible > 0 && selected5 <= firstVisible) {
            dragDeltaX += rowHeight;
        }
        invalidate();
    }

    @Override
    public int getWidgetType() {
        // Reports the selected row index, -1 when nothing is selected.
        return selected5;
    }

    @Override
    public int getScrollPosition() {
        return count;
    }

    @Override
    public boolean isAccepting() {
        // Accepting only after keyboard navigation has chosen a row.
        return pressed2 && selected5 >= 0;
    }

    @Override
    public int measure(Graphics g, int visArr[], int visCount) {
        Component anchor = tagWidget;
        InputField active = InputField.activeRoot;
        Desktop host = anchor == null ? null : anchor.findRootHost();
        // A visible active input field takes over from the anchor's own host, so the list follows
        // that field.
        if (active != null && active.visible) {
            host = active.findRootHost();
        }
        if (host != null) {
            int bounds2[] = host.getBounds();
            // When getBounds returns an array other than host.bounds, the vertical position is
            // left to the desktop and bounds[1] is not written below.
            boolean detached = bounds2 != host.bounds;
            int topOffset = Font.bottomLine;
            rowHeight = Config.layoutFlags[0] == 0 ? (Font.baseline + Font.bottomLine) >> 1 : Font.baseline;
            int height = 0;
            int offsetY;
            // For a nested host, offsetY is its vertical offset from the root desktop, and no
            // bottom margin is kept.
            if (host != Config.rootScreen) {
                int hostPos[] = host.getAbsoluteBounds();
                int desktopPos[] = ((Desktop) Config.rootScreen).getAbsoluteBounds();
                int offsetX = hostPos[0] - desktopPos[0];
                offsetY = hostPos[1] - desktopPos[1];
                topOffset = 0;
            } else {
                offsetY = 0;
            }
            if (active != null && active.visible) {
                dropDown = true;
                anchor = active;
            } else {
                // Opens upward when the anchor's top lies in the lower half of the host; with a
                // host height of 800 and anchor y 500 the list goes above.
                dropDown = anchor == null ? false : anchor.absoluteBounds[1] > bounds2[3] / 2;
            }
            int gap = Font.doubleHeight;
            if (scrollable) {
                height += rowHeight + gap + gap;
            }
            if (g != null) {
                scrollBar.paddingLeft = gap + g.textWidthIn(4, visCount, scrollBar.caption);
            }
            // First row in view follows the scroll offset. dragDeltaX -75 with rowHeight 25 gives
            // row 3, clamped to the range 0 to count - visibleCount + 2.
            firstVisible = Math.max(0, Math.min(count - visibleCount + 2, -dragDeltaX / rowHeight));
            if (count > 0) {
                // Rows that fit: upward uses the space above the anchor, and downward uses the
                // space from the anchor's bottom to the host's bottom minus the header and gap.
                int rows = bounds2 == null ? 2 : (dropDown ? anchor.absoluteBounds[1] + offsetY : bounds2[1] + bounds2[3] - offsetY - anchor.bounds[3] - rowHeight - height - gap) / rowHeight;
                int shown = Math.min(rows, count);
                int listHeight = shown * rowHeight;
                // The list part never exceeds 16 rows (rowHeight << 4).
                if (listHeight > rowHeight << 4) {
                    listHeight = rowHeight << 4;
                }
                height += listHeight + gap;
            }
            int newHeight = height;
            absoluteBounds[3] = savedBounds[3] = newHeight;
            int top;
            boolean moved;
            if (dropDown) {
                // Upward placement drops one row at a time until the top is at least one row below
                // the screen top.
                for (top = anchor.absoluteBounds[1] + offsetY - newHeight; top < rowHeight && newHeight >= rowHeight; top = (anchor.absoluteBounds[1] + offsetY) - newHeight) {
                    newHeight -= rowHeight;
                }
                // At least one row plus two gaps is kept, and the top is recomputed for that
                // height.
                if (newHeight < rowHeight + gap + gap) {
                    newHeight = rowHeight + gap + gap;
                    top = (anchor.absoluteBounds[1] + offsetY) - newHeight;
                }
                moved = lastIndex != top;
                if (moved) {
                    lastIndex = top;
                }
                if (bounds[1] != top) {
                    top += 0;
                }
                if (!detached) {
                    bounds[1] = top;
                    absoluteBounds[1] = top;
                }
                absoluteBounds[3] = savedBounds[3] = newHeight;
            } else {
                top = anchor.absoluteBounds[1] + anchor.absoluteBounds[3];
                // Downward placement drops rows until the bottom fits inside the host, but keeps
                // at least one row.
                while (top + newHeight > bounds2[1] + bounds2[3] - topOffset && newHeight > rowHeight) {
                    newHeight -= rowHeight;
                }
                moved = lastIndex != top;
                if (moved) {
                    lastIndex = top;
                }
                if (!detached) {
                    absoluteBounds[1] = top;
                }
                absoluteBounds[3] = savedBounds[3] = newHeight;
            }
            // The header row, when shown, is not counted as a list row.
            visibleCount = newHeight / rowHeight - (scrollable ? 1 : 0);
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] = 0;
            }
            for (int row = firstVisible; row < count; row++) {
                GlyphRun item = items[row];
                if (item != null) {
                    for (int column = 0; column < columnCount; column++) {
                        // Column 0 is measured with font 7 and the others with font 6, matching
                        // how the columns are drawn.
                        columnWidths[column] = Math.max(columnWidths[column], Font.stringWidthAt(column != 0 ? 6 : 7, visCount, item.getPart(column)));
                    }
                }
            }
            int spaceWidth = Font.spaceWidth;
            // Base width is four gaps, plus either the icon width and a gap or a space, plus one
            // more space; each non-empty column then adds its width and a gap.
            int colureWidth = (gap << 2) + ((matchPrefix ? Font.sideBearing + gap : Font.spaceWidth) + spaceWidth);
            for (int col = 0; col < columnWidths.length; col++) {
                if (columnWidths[col] != 0) {
                    colureWidth += columnWidths[col] + gap;
                }
            }
            // A list narrower than the active field is widened to it, and the extra goes to column
            // 1.
            if (active != null && colureWidth < active.bounds[2]) {
                columnWidths[1] += active.bounds[2] - colureWidth;
                colureWidth = active.bounds[2];
            }
            // A host narrower than 18 rows makes the list take its full width; otherwise the list
            // is at least 10 rows wide.
            if (bounds2 != null && bounds2[2] < rowHeight * 18) {
                colureWidth = bounds2[2];
            } else if (colureWidth < rowHeight * 10) {
                colureWidth = rowHeight * 10;
            }
            if (newHeight < rowHeight + gap + gap) {
                newHeight = rowHeight + gap + gap;
            }
            if (bounds2 != null) {
                if (newHeight > bounds2[3]) {
                    newHeight = bounds2[3];
                }
                if (colureWidth > bounds2[2]) {
                    colureWidth = bounds2[2];
                }
            }
            absoluteBounds[2] = savedBounds[2] = colureWidth;
            // A size change reapplies the bounds and asks the desktop to place the pop-up again. A
            // move alone only re-places it.
            if (newHeight != bounds[3] || colureWidth != bounds[2]) {
                setBounds(bounds[0], bounds[1], colureWidth, newHeight);
                absoluteBounds[2] = colureWidth;
                absoluteBounds[3] = newHeight;
                ((Desktop) Config.rootScreen).placeChild(this, anchor, anchor.absoluteBounds[0], dropDown ? (anchor.absoluteBounds[1] + offsetY - newHeight) : (anchor.absoluteBounds[1] + anchor.bounds[3]), colureWidth, newHeight);
                invalidate();
            } else if (moved) {
                ((Desktop) Config.rootScreen).placeChild(this, anchor, anchor.absoluteBounds[0], dropDown ? anchor.absoluteBounds[1] + offsetY - newHeight : anchor.absoluteBounds[1] + anchor.bounds[3], colureWidth, newHeight);
            }
            return savedBounds[2];
        }
        return 0;
    }

    /**
     * Turns a stored value into its display label through the parallel lists from getOptions. The
     * input is returned unchanged when no value matches or a list is null, as in mode 5.
     */
    public String mapLabel(String s) {
        String labels[] = getOptions(true);
        String values[] = getOptions(false);
        if (s != null && labels != null && values != null) {
            for (int i = 0; i < labels.length && i < values.length; i++) {
                if (s.equals(values[i])) {
                    return labels[i];
                }
            }

        }
        return s;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        if (y != bounds[1]) {
            y += 0;
        }
        rowHeight = Config.layoutFlags[0] == 0 ? (Font.baseline + Font.bottomLine) >> 1 : Font.baseline;
        int left = Font.doubleHeight;
        int gap = Font.doubleHeight;
        super.setBounds(x, y, w, h);
        // The header bar sits at the bottom when the list opens upward and at the top otherwise.
        scrollBar.setBounds(left + gap, (dropDown ? h - rowHeight - left : left), w - left - gap - gap, rowHeight + Font.halfHeight);
    }

    @Override
    public void setTouchDown(int x, int y, int y2, int x0, boolean pressed) {
        FigurePainter host = findRootHost();
        if (!host.isVerticalSwipe())
            return;
        if (findTouchWidget(0) != null)
            host.clearFocusEntry();
        int gap = Font.doubleHeight;
        int header = scrollable ? gap + (rowHeight + gap) : 0;
        int offset = dragDeltaX;
        int delta = (y - lastY) * 2;
        int target = (dropDown ? -1 : 1) * delta + offset;
        lastY = y;
        // Clamps the offset to the content range widened by velocityY. For example, height 200, 20
        // rows of 25 and no header give a lower bound of min(0, 200 - 500) = -300, so the range is
        // -300 to 0 when velocityY is 0.
        if (target < Math.min(0, bounds[3] - count * rowHeight - header) - velocityY)
            target = Math.min(0, bounds[3] - count * rowHeight - header) - velocityY;
        if (target > velocityY)
            target = velocityY;
        if (target != dragDeltaX) {
            dragDeltaX = target;
            invalidate();
        }
    }

    /**
     * Resets the list for a new pop-up type and key without sending any request, so the next
     * configure starts from an empty list and an unplaced pop-up.
     */
    public void prepare(int popupType, int stateCode, String tagName, int sortIndex, int columns, boolean icons, Component tagWidget, boolean force) {
        mode = popupType;
        String key = Engine.nameForId(stateCode);
        if (!"".equals(tagName)) {
            int unused = stateCode + 0;
        }
        text = key;
        if (key != null) {
            charBuffer[0] = key.charAt(0);
            charBuffer[1] = key.length() > 1 ? key.charAt(1) : '\0';
        }
        filter = null;
        this.tagWidget = tagWidget;
        count = 0;
        selected5 = -1;
        firstVisible = 0;
        lastIndex = -1;
        if (key != null) {
            scrollBar.setName(mapLabel(text));
            scrollBar.caption = ListTables.exchangeNames[6][0];
        }
    }

    /**
     * Commits a row: the anchor receives either the whole item name or the sortColumn part, is
     * closed with the item, and the pop-up dismisses itself. Clearing text and tagWidget
     * afterwards stops refreshItems until the list is configured again. Indices past count may hit
     * null slots, which leaves everything unchanged.
     */
    public void select(int index, boolean fireAction, boolean keyEvent) {
        if (index >= 0 && index < items.length) {
            selected5 = index;
            GlyphRun item = items[index];
            if (item != null && tagWidget != null) {
                tagWidget.name = sortColumn == 100 || mode == 5 || mode == 3 || mode == 4 ? item.name : item.getPart(sortColumn);
                tagWidget.invalidate();
                tagWidget.closeWith(true, item, false);
                onTouch((ActionEvent) null);
                text = null;
                tagWidget = null;
            }
        }
    }

    /**
     * Draws the rows in view, with a hover band, optional icons and the filter match highlighted
     * in each column, and then the scroll indicator. Row positions come from dragDeltaX; upward
     * lists place row 0 at the bottom.
     */
    public void paintItems(Graphics g, int layer, int visArr[], int left, int top, boolean fill, FigurePainter host) {
        int glyph = Font.glyphHeight;
        int gap = Font.doubleHeight;
        int rowPadding = Font.halfHeight;
        int width = bounds[2];
        int rowHeight2 = rowHeight;
        int space = Font.spaceWidth;
        HitSpot touch = findTouchWidget(1);
        // A touch on one of this list's rows overrides the keyboard selection for highlighting.
        int highlighted = touch != null && touch.owner == this ? touch.index : selected5;
        int right = width - glyph;
        int originY = top + dragDeltaX;

        String filterStr = filter;
        int filterLen = filterStr == null ? 0 : filterStr.length();

        int dy = scrollable ? rowHeight2 + gap : 0;
        g.fillRect(left, (dropDown ? 0 : dy) + gap, bounds[2] - gap - glyph, bounds[3] - dy - gap - glyph);
        g.getDepth();
        // Draws up to visibleCount + 2 rows from firstVisible, so partly scrolled rows at both
        // ends are covered.
        for (int row = firstVisible; row - firstVisible <= visibleCount + 1 && row < count; row++) {
            int oy = (scrollable ? (gap + rowHeight2 + gap) : 0) + (originY + rowHeight2 * row);
            if (dropDown)
                oy = bounds[3] - originY - (row + 1) * rowHeight2 - (scrollable ? (gap + rowHeight2 + gap) : 0);
            // Centers text in the row. For example, rowHeight 25 and spaceWidth 9 put the text
            // baseline at oy + 25 - 8 = oy + 17.
            int textY = oy + rowHeight2 - (rowHeight2 - space) / 2;
            boolean isHover = highlighted == row;
            if (isHover) {
                // Keyboard navigation uses the scrollOffset tone, and touch hover uses the list
                // tone brightened by 17.
                g.setColor(pressed2 ? g.stroke.tones[scrollOffset].fillColor : ColorTone.adjustBrightness(g.stroke.tones[zOrder].fillColor, 17));
                g.drawLine(rowPadding, oy + rowPadding, right - rowPadding, rowHeight2 - glyph);
            }
            GlyphRun item = items[row];
            if (item != null) {
                g.setFont(Font.rightFonts[0]);
                int textX = gap << 1;
                if (matchPrefix) {
                    // Modes 3 and 4 draw a sprite found by the name in part 4; other modes draw a
                    // counter indexed by part 4 in the country code list.
                    if (mode == 3 || mode == 4) {
                        int bkIndex = Config.iconForName(item.getPart(4));
                        if (bkIndex >= 0) {
                            FigurePainter.drawSpriteCell(g, bkIndex, gap, textY, rowHeight, false);
                            g.flushGraphics();
                        }
                    } else {
                        String code = item.getPart(4);
                        if (code != null)
                            drawCounter(g, AppConstants.countryCodes.indexOf(code), gap, textY, rowHeight);
                    }
                    textX = Font.sideBearing + gap + textX;
                }

                ColorTone textTheme = g.stroke.tones[zOrder];
                g.setColor(textTheme.lineColor);
                boolean flag2 = mode == 5 && (filter == null || filter.length() == 0);
                for (int column = 0; column < (fill ? columnCount : 1); column++) {
                    String value = item.getPart(column);
                    if (value != null) {
                        int length = value.length();
                        // Mode 5 with an empty filter highlights nothing. Modes 3 and 4 search
                        // only the sortColumn column, and other modes search every column.
                        int pos = flag2 ? -1 : ((mode != 3 && mode != 4) || column == sortColumn) ? Config.find(value, 0, filter, 0) : -1;
                        // Outside modes 3 and 4, columns past 1 are always drawn plain.
                        if (pos < 0 || (column > 1 && mode != 3 && mode != 4)) {
                            g.drawStringBox(value, 0, length, textX, textY);
                        } else {
                            // draw the matched part of the text in the highlight color
                            char chars[] = item.charsOf(column);
                            g.drawCharsBox(chars, 0, pos, textX, textY);
                            int textWidth = g.measureChars(chars, 0, pos);
                            g.setColor(isHover ? 0x1199cc : 0x3399cc);
                            g.drawCharsBox(chars, pos, filterLen, textX + textWidth, textY);
                            int matchWidth = g.measureChars(chars, pos, filterLen) + textWidth;
                            g.setColor(textTheme.lineColor);
                            g.drawCharsBox(chars, pos + filterLen, length - pos - filterLen, textX + matchWidth, textY);
                        }
                    }
                    textX += columnWidths[column] + gap + glyph;
                }

                // Registers the row as a hit area; the entry for row 0 is kept as touchState.
                HitSpot entry = drawLabel(layer, item, row, left, oy - glyph, bounds[2] - gap - left, rowHeight, host);
                if (entry != null && row == 0)
                    touchState = entry;
            } else {
                // A null slot pulls the following rows one row back, so it leaves no gap.
                originY -= rowHeight;
            }
        }

        g.setAntialias(false);
        g.flushGraphics();
        int x = bounds[2] - glyph;
        int y = bounds[3] - (dropDown ? dy : 0) - gap;
        // The indicator position is the scrolled distance, capped at the full content height minus
        // the visible height minus velocityY.
        int scrollPos = Math.min(count * rowHeight - visibleCount * rowHeight - velocityY, -dragDeltaX);
        drawProgressBar(g, x, y, scrollPos, visibleCount * rowHeight, count * rowHeight, glyph, (dropDown ? 0 : dy) + glyph, dropDown, velocityY != 0, 0, g.stroke.tiles[8]);

    }


    @Override
    public void paint(Graphics g, int layer, int visArr[], int visCount, FigurePainter host) {
        int w = bounds[2];
        int h = bounds[3];
        int edge = Font.glyphHeight;
        // Frame first, then a shaded separator beside the header when shown, then the children, so
        // the rows are painted last on top.
        ListMenu.drawFrame(g, g.stroke.tones[zOrder], w - edge, h, Font.glyphHeight);
        if (scrollable) {
            int spacing = Font.halfHeight > 1 ? (Font.halfHeight - 1) : Font.halfHeight;
            g.fillQuad(edge, (dropDown ? (scrollBar.bounds[1] - edge) : (scrollBar.bounds[1] + scrollBar.bounds[3] + spacing)), scrollBar.bounds[0] + scrollBar.bounds[2] - edge, spacing, g.stroke.tones[zOrder].fillColor, ColorTone.adjustBrightness(g.stroke.tones[zOrder].fillColor, 34), 0, 0);
        }
        super.paint(g, layer, visArr, visCount, host);
        paintItems(g, layer, visArr, 0, 0, true, host);
    }

    @Override
    public void onKeyDown(Event event) {
        Object obj = event.getSource();
        InputField active = InputField.activeRoot;
        if (obj == popup) {
            String value = event.getText();
            InputField field = (InputField) tagWidget;
            if (active != null && active.tagWidget != null)
                field = (InputField) active.tagWidget;
            if (field != null) {
                int code = Engine.internName(value);
                // For field types 3 and 4 the event value becomes anchorX, and zero or non-zero
                // picks the global mode and tick settings before the keys are refreshed.
                if (field.popupType == 3 || field.popupType == 4) {
                    int anchorX = event.getValue();
                    field.savedBr = code;
                    field.anchorX = anchorX;
                    Config.selectCode(code);
                    if (anchorX == 0)
                        AppConstants.modeTwo = 0;
                    else {
                        AppConstants.modeTwo = 2;
                        AppConstants.tickCount = Config.layoutMode == 0 ? 0 : 1;
                    }
                    InputField.refreshKeys();
                } else {
                    field.savedBr = code;
                }
                field.stateCode = code;
                if (active != null)
                    active.stateCode = code;
                configure(field.popupType, code, field.getName2(), field.anchorX, field.anchorY, field.hovered, field, false);
                if (field.listener != null)
                    field.listener.onKeyDown(event);
                setHoverWidget(field);
            }
        }
    }

    @Override
    public void onTouch(ActionEvent event) {
        Desktop host = findRootHost();
        if (host != null) {
            host.clearFocus();
            host.dismiss(this);
        }
        lastStamp = -1L;
    }

    @Override
    public void onMessage(HitSpot touchEntry) {
    }

    @Override
    public void onHit(HitSpot spot, int i, int j, int k, boolean flag) {
        select(spot.index, true, false);
    }

    @Override
    public void onDataAt(Object source, long l) {
        // Record-change callback from the engine; rebuilds the rows with the filter applied.
        refreshItems(source, l, false);
    }

    /**
     * Rebuilds items from the engine table for the current mode and key. Passing true for flag, or
     * mode 5 with an empty filter, copies every row in table order; otherwise only rows matching
     * the filter are kept, sorted by match position. Nothing happens while the table's minValue
     * has not advanced past lastStamp.
     */
    public void refreshItems(Object source, long l, boolean flag) {
        if (repaintable || mode == 5) {
            if (text == null)
                return;
            // Mode 5 reads a fixed settings table, modes 3 and 4 fixed table names, and other
            // modes the table named by the key.
            OrderList table = Config.engine.getOrCreateTable(8, mode == 5 ? AppConstants.settingKeys[50] : (mode == 3 ? "--" : (mode == 4 ? "__" : text)), true, false);
            String label = mapLabel(text);
            if (label != null && !label.equals(scrollBar.name))
                scrollBar.setName(mapLabel(text));
            if (table == null || table.minValue <= lastStamp) {
                return;
            }
            lastStamp = table.minValue;
            GlyphRun found[] = itemsBuffer;
            int matched = 0;
            for (int i = 0; i < keysBuffer.length; i++) {
                keysBuffer[0] = 0L;
            }
            String query = filter;
            boolean all = flag || (mode == 5 && (query == null || query.length() == 0));
            int total = table.size();
            // With no filter and no copy-all request, nothing matches and the list becomes empty.
            if (all || (query != null && query.length() > 0)) {
                for (int index = 0; index < total; index++) {
                    GlyphRun item = (GlyphRun) table.getAt(index);
                    if (all) {
                        if (index < found.length) {
                            found[index] = item;
                            keysBuffer[index] = index;
                        }
                        if (matched < found.length)
                            matched++;
                    } else {
                        long stamp = item.matchAt(query, sortColumn);
                        // In modes 3 and 4, a miss on column 0 is retried on column 1.
                        if ((mode == 3 || mode == 4) && stamp < 0L && sortColumn == 0)
                            stamp = item.matchAt(query, 1);
                        if (stamp >= 0L) {
                            // sort by match position first, then by the record's sequence
                            long order = (stamp << 32) + -1L - (item.uid & ~0);
                            int pos = 0;
                            label0:
                            {
                                // Insertion point is the first kept key greater than the new one,
                                // so equal keys keep their arrival order.
                                for (; pos < matched; pos++) {
                                    if (order < keysBuffer[pos])
                                        break label0;
                                }

                                pos = matched;
                            }
                            // Shifts later entries up one slot; the entry in the last of the 256
                            // slots falls off.
                            for (int from = matched - 1; from >= pos; from--) {
                                if (from < found.length - 1) {
                                    found[from + 1] = found[from];
                                    keysBuffer[from + 1] = keysBuffer[from];
                                }
                            }

                            if (pos < found.length) {
                                found[pos] = item;
                                keysBuffer[pos] = order;
                            }
                            if (matched < found.length)
                                matched++;
                        }
                    }
                }

            }
            if (matched > 0) {
                // Copies matches into a fresh array so items does not share the scratch buffer
                // that the next refresh overwrites; with no matches, items is the scratch buffer
                // and count is 0.
                GlyphRun copy[] = new GlyphRun[256];
                for (int index = 0; index < matched; index++)
                    copy[index] = found[index];

                found = copy;
            }
            items = found;
            boolean dirty = false;
            // A new row count drops the keyboard selection, because the old index may point
            // elsewhere.
            if (count != matched) {
                dirty = true;
                count = matched;
                pressed2 = false;
                selected5 = -1;
                invalidate();
            }
            // While registered, or after a copy-all, the pop-up is re-measured and shown;
            // otherwise it is dismissed.
            if (registered || all) {
                measure((Graphics) null, (int[]) null, 0);
                layoutFor(tagWidget, false);
                dirty = true;
            } else {
                if (visible)
                    invalidate();
                onTouch((ActionEvent) null);
            }
            if (dirty)
                invalidate();
        }
    }

    @Override
    public boolean handleKey(int i, int j, int k, boolean flag, int l) {
        // Upward lists run bottom-up, so keys 6 and 1 are swapped to keep the movement matching
        // the screen.
        if (dropDown)
            if (k == 6)
                k = 1;
            else if (k == 1)
                k = 6;
        // Key 6 moves down and turns on keyboard mode; key 1 moves up. The selection stays within
        // 0 to count - 1.
        if (k == 6) {
            pressed2 = true;
            if (selected5 < count - 1)
                selected5++;
            scrollToSelection();
        } else if (k == 1) {
            if (selected5 > 0)
                selected5--;
            scrollToSelection();
        } else if (i == 10 || k == 8) {
            // Enter commits only a keyboard selection; without one it closes the pop-up.
            if (pressed2 && selected5 >= 0)
                select(selected5, true, true);
            else
                onTouch((ActionEvent) null);
        } else {
            pressed2 = false;
        }
        invalidate();
        // Always reports the key as not consumed.
        return false;
    }

    @Override
    public Component findChild(Component source) {
        ListMenu menu = null;
        // The header bar gets a menu created on first use and refilled with the current labels and
        // values each time.
        if (source == scrollBar) {
            if (popup == null) {
                popup = new ListMenu(this);
                popup.selected = true;
            }
            String menuLabels[] = getOptions(false);
            popup.setItemsAndTitle(getOptions(true), menuLabels, (String[]) null, source);
            menu = popup;
        }
        return menu;
    }

    @Override
    public void resetDrag(int i, int j) {
        super.resetDrag(i, j);

        int sliderHeight = Font.doubleHeight;
        int header = scrollable ? sliderHeight + (rowHeight + sliderHeight) : 0;
        int offset = dragDeltaX;
        if (offset < Math.min(0, bounds[3] - count * rowHeight - header))
            offset = Math.min(0, bounds[3] - count * rowHeight - header);
        if (offset > velocityY)
            offset = velocityY;
        if (offset != dragDeltaX) {
            dragDeltaX = offset;
            invalidate();
        }
    }

    /**
     * Points the list at a key, filter and anchor. It rebuilds from cached data, shows the pop-up
     * and, unless the same request was already sent or is covered by a known prefix, asks the
     * engine for fresh records. Nothing is done when the anchor, key and filter all match the
     * current ones.
     */
    public void configure(int popupType, int stateCode, String tagName, int stateCode1, int anchorY, boolean useDiff, Component tagWidget, boolean flag) {
        String key = Engine.nameForId(stateCode);
        boolean modeChanged = false;
        if (mode != popupType) {
            modeChanged = true;
            changed = true;
            mode = popupType;
        }
        // Only the text before the first colon is used as the filter.
        if (tagName != null && tagName.indexOf(':') >= 0)
            tagName = tagName.substring(0, tagName.indexOf(':'));
        if (tagWidget != this.tagWidget || (!Config.sameText(key, text) || !Config.sameText(tagName, filter))) {
            // A new key resets the prefix characters, the filter and the placement, and keeps
            // changed only when the mode also changed.
            if (!Config.sameText(key, text)) {
                text = key;
                charBuffer[0] = key.charAt(0);
                charBuffer[1] = key.length() > 1 ? key.charAt(1) : '\0';
                filter = null;
                lastIndex = -1;
                changed = modeChanged;
            }
            if (flag)
                changed = true;
            // no request is needed when the new filter only narrows the previous one or was already requested
            boolean cached = tagName == null || tagName.trim().length() == 0 || (filter != null && filter.startsWith(tagName));
            if (!cached) {
                // Request key combining the two prefix characters with the encoded filter; the map
                // lock serializes the check-and-insert.
                String request = "?Q=" + charBuffer[0] + charBuffer[1] + "&S=" + Config.encode(tagName);
                ObjectHashMap requests = Config.engine.index;
                synchronized (requests) {
                    cached = requests.get(request) != null;
                    if (!cached) {
                        requests.put(request, request);
                        ObjectArrayList registry = Config.engine.getRegistry();
                        // A request starting with any registry prefix counts as already covered.
                        for (int index = registry.size() - 1; index >= 0; index--) {
                            String prefix = (String) registry.get(index);
                            if (prefix != null && request.startsWith(prefix)) {
                                cached = true;
                                break;
                            }
                        }
                    }
                }
            }
            // repaintable is held false while the fields are reset, then set true so onDataAt can
            // rebuild.
            repaintable = false;
            filter = tagName;
            text = key;
            this.tagWidget = tagWidget;
            count = 0;
            selected5 = -1;
            firstVisible = 0;
            sortColumn = stateCode1;
            matchPrefix = useDiff;
            columnCount = anchorY;
            lastStamp = -1L;
            repaintable = true;
            if (!registered) {
                registered = true;
                Engine network = Config.engine;
                if (network != null)
                    network.setRecordListener(this, true);
            }
            // Rebuilds from whatever the table already holds before any new records arrive.
            onDataAt(null, -1L);
            scrollBar.caption = ListTables.exchangeNames[6][0];
            measure((Graphics) null, (int[]) null, 0);
            layoutFor(tagWidget, false);
            // Fetches only for uncached filters, and only when the mode or flag forced a change or
            // the mode is 1 or 3; mode 5 never fetches.
            boolean fetch = !cached && (changed || mode == 1 || mode == 3) && mode != 5;
            if (fetch) {
                // Mode 3 and mode 4 send the prefix and filter with their own request codes; other
                // modes pass the prefix characters separately.
                if (mode == 3) {
                    Config.engine.requestChangesNow(9, (new StringBuilder(String.valueOf(charBuffer[0]))).append(charBuffer[1]).append(Config.encode(tagName)).toString(), Engine.CODE_LF);
                } else if (mode == 4) {
                    Config.engine.requestChangesNow(11, (new StringBuilder(String.valueOf(charBuffer[0]))).append(charBuffer[1]).append(Config.encode(tagName)).toString(), Engine.CODE_PL);
                } else {
                    Config.engine.requestChangesNow(8, Config.encode(tagName), charBuffer);
                }
                Thread.yield();
            }
        }
    }

    /**
     * Option values, or their labels when labels is true, for the current mode; mode 5 has none,
     * which turns off the header and makes mapLabel pass values through.
     */
    public String[] getOptions(boolean labels) {
        String options[];
        switch (mode) {
            case 3:
                options = ListTables.tables[labels ? 5 : 6];
                break;

            case 4:
                options = ListTables.tables[labels ? 24 : 25];
                break;

            case 5:
                options = null;
                break;

            case 2:
                options = labels ? ListTables.labelNames : ListTables.keyNames;
                break;

            default:
                options = labels ? Config.labelsFor(9) : Config.valuesFor(9);
                break;
        }
        return options;
    }

    /**
     * Shows the pop-up when it is hidden and there are rows or a header to show. It first sets the
     * initial height and width, then opens it above or below the chosen parent through the
     * desktop.
     */
    void layoutFor(Component anchor, boolean force) {
        Desktop host = anchor == null ? null : anchor.findRootHost();
        if (host != null)
            if (!visible) {
                repaintable = true;
                String labels[] = getOptions(false);
                scrollable = labels != null && labels.length > 1;
                scrollBar.setVisibleFlag(scrollable);
                if (mode == 5)
                    onDataAt((Object) null, 0L);
                if (count > 0 || scrollable) {
                    int gap = Font.doubleHeight;
                    // A forced layout starts at one row plus gaps; otherwise the saved height is
                    // kept, with at least the header height when there is one.
                    int height = force ? (gap + rowHeight + gap) : savedBounds[3];
                    if (height == 0 && scrollable)
                        height = gap + rowHeight + gap;
                    if (force || savedBounds[3] < height)
                        absoluteBounds[3] = savedBounds[3] = height;
                    // Width is the host width, capped at 10 units when the host is at least 18
                    // units wide. With a unit of 25 and a host of 600, the width is 250.
                    int width = host.bounds[2];
                    int unit = (Font.baseline + Font.bottomLine) >> 1;
                    if (width >= unit * 18)
                        width = Math.min(unit * 10, width);
                    if (force || savedBounds[2] < width)
                        absoluteBounds[2] = savedBounds[2] = width;
                    Component newParent;
                    if (host != Config.rootScreen) {
                        // Inside a nested host a visible active field becomes the parent, and the
                        // list opens upward from it.
                        InputField active = InputField.activeRoot;
                        if (active != null && active.visible) {
                            dropDown = true;
                            active.findRootHost();
                            newParent = active;
                        } else {
                            newParent = anchor;
                        }
                    } else {
                        newParent = anchor;
                    }
                    Desktop desktop = (Desktop) Config.rootScreen;
                    int left = newParent.absoluteBounds[0];
                    int top = dropDown ? newParent.absoluteBounds[1] - height : newParent.absoluteBounds[1] + newParent.bounds[3];
                    int placement = 5;
                    desktop.showPopup(this, newParent, left, top, placement, newParent);
                }
            } else if (scrollable || count > 0) {
                // An already visible list with content is left as is; a visible empty one only
                // takes focus.
                return;
            } else {
                host.setFocus(this, true);
            }
    }

    public GlyphRun getSelectedItem() {
        // Null when nothing is selected.
        return selected5 < 0 ? null : items[selected5];
    }

    @Override
    public void setVisibleFlag(boolean flag) {
        if (registered != flag) {
            registered = flag;
            Engine network = Config.engine;
            if (network != null)
                network.setRecordListener(this, flag);
        }
        dragDeltaX = 0;
        super.setVisibleFlag(flag);
        if (!flag) {
            pressed2 = false;
            lastStamp = -1L;
        }
    }

    @Override
    public void reset() {
        repaintable = false;
        count = 0;
        GlyphRun list[] = items;
        if (list != null) {
            for (int i = 0; i < list.length; i++)
                list[i] = null;

        }
        items = null;
        super.reset();
    }

    public void clearItems() {
        // Hides all rows without touching the array, and leaves selected5 as it is.
        count = 0;
        pressed2 = false;
    }

    @Override
    public void setWidgetType(int tag) {
        selected5 = tag;
        select(tag, false, false);
    }



}
