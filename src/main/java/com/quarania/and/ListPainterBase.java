/*
 * Draws and drives a scrollable table of rows from a MoveHistory model, with per-column widths, a
 * header band of up to two rows, frozen leading columns and row sorting by a focus column. measure
 * fits the column sizes to the bounds and sets headerRows and rowHeight. paint then calls
 * drawColumns to fill cell backgrounds and drawRows to draw text and icons and register hit spots,
 * whose ids pack the row above bit 10 and the column below. Touch, key and hit callbacks change
 * the shared scroll offsets dragDeltaX and dragDeltaY, the size arrays and focusIndex, then
 * invalidate so the next measure and paint pick up the change. Column layouts travel as
 * comma-joined strings through setLayoutString, buildLayoutString and the primaryLink and
 * secondaryLink records.
 */
package com.quarania.and;

public class ListPainterBase extends Component {
    public boolean moved;
    /**
     * Width seen by the last measure; when the width changes, a refit of the column sizes is
     * requested.
     */
    int lastWidth;
    /**
     * Number of leading columns that stay in place during horizontal scroll. setLayoutString sets
     * it to column 0 plus attached columns 1 and 2, and drawRows adds dragDeltaX starting at this
     * column.
     */
    int frozenCount;
    /**
     * Pixel width of the frozen lead group, written by drawColumns. Scrolled cells whose left edge
     * is under it are clipped to start at this edge.
     */
    int frozenWidth;
    /**
     * The model.lastSync value that the current visibleIndices order was sorted for; -1 makes
     * sortByFocus sort again.
     */
    long cacheStamp;
    /**
     * When set, onHit stores the new sort direction in element 0.
     */
    public int[] state;
    public boolean multiColumn;
    public boolean lockedRows;
    public boolean readOnly;
    protected int styleIndex;
    protected int paletteId;
    /**
     * Background color of plain cells; several draw paths compare a computed color with it to tell
     * whether a row kept its default look.
     */
    public int baseColor;
    int bevelColor;
    int shadowColor;
    int lightShadow;
    int selectColor;
    int selectBorder;
    int textColor;
    int selectedTextColor;
    int selectedTextShade;
    public boolean useAltPalette;
    public MoveHistory model;
    /**
     * Set by setSizes; while true, updateSizes keeps the caller's baseSizes instead of rebuilding
     * them from the model.
     */
    boolean customSizes;
    ChartRow header;
    public boolean useRoot;
    public boolean wideFirstColumn;
    public boolean includeEmpty;
    public ChartRow scrollBar;
    public boolean auxiliary;
    protected boolean collapsed;
    /**
     * Layout string kept while collapsed and restored by setCollapsed on expand; while collapsed,
     * loadLayoutPair writes here instead of applying the layout.
     */
    String savedState;
    protected HitSpot focusEvent;
    protected boolean fixedHeight;
    protected boolean paired;
    /**
     * Hit spot chosen by onHit whose value onKeyDown applies when the follow-up event arrives.
     */
    public HitSpot editedItem;
    String currentLayout;
    public FigurePainter host;
    /**
     * Layout record preferred by loadLayoutPair and written by saveLayout; its alias holds the
     * layout string.
     */
    public GlyphRun primaryLink;
    /**
     * Fallback layout record; saveLayout does nothing unless this is set.
     */
    public GlyphRun secondaryLink;
    /**
     * Up to 12 layout names filled by loadLayout; selectLabel applies one of them by index.
     */
    protected String[] labels;
    public boolean paginated;
    /**
     * True while rowCount includes one row beyond the model's valid rows; paint then passes
     * clipLast so that row stays pinned at the bottom.
     */
    boolean hasExtraRow;
    /**
     * Rows shown: model.validCount plus the extra row, capped at maxItems by updateRowCount.
     */
    public int rowCount;
    /**
     * Columns shown, set by updateSizes to model.count minus hiddenCount.
     */
    public int itemCount;
    public int totalSize;
    public int hiddenCount;
    /**
     * Height of the header band in rows, 0 to 2, chosen by measure; data row r is drawn at row
     * index r plus this value.
     */
    public int headerRows;
    /**
     * Column widths in scale units as the layout or the user set them; column drags rescale these.
     */
    protected int[] baseSizes;
    /**
     * Column widths in scale units after fitting to the bounds; measure stretches the base sizes
     * into these.
     */
    protected int[] currentSizes;
    /**
     * Column widths in pixels, used for drawing, hit areas and scroll clamping. Each is the scaled
     * counterpart of currentSizes, with the last column trimmed so the total matches the width.
     */
    protected int[] renderSizes;
    public boolean dimmed;
    public boolean highlightFirst;
    public boolean showIcons;
    public int maxItems;
    public boolean autoLayout;
    public boolean resizable;
    public boolean useHighlight;
    public boolean showScrollbar;
    public int itemHeight;
    public int rowHeight;
    public float scale;
    /**
     * Maps each displayed row to a model row. It is the identity after resetIndices and permuted
     * by sortByFocus; its length is a multiple of 64 and at least rowCount.
     */
    int[] visibleIndices;
    /**
     * Column the rows are sorted by, or -1 for model order; paint resorts while it is in range and
     * focusDirection is nonzero.
     */
    public int focusIndex;
    /**
     * Sort direction: a negative value sorts ascending and any other nonzero value descending, per
     * sortByFocus.
     */
    public int focusDirection;
    public int selectedIndex;
    int hoverIndex;
    protected String layoutName;
    /**
     * Column that measure counts only once in paired mode, and that setItemValue compares with its
     * target index.
     */
    protected int scrollAnchor;

    {
        // Cap on rowCount, applied in updateRowCount.
        maxItems = 16000;
    }

    public ListPainterBase() {
        widgetState = 30;
        autoLayout = true;
        resizable = true;
        useHighlight = true;
        showScrollbar = true;
        itemHeight = Font.lineSpacing;
        rowHeight = Font.baseline;
        scale = Font.scaleTable[0];
        // Starts with 64 slots; resetIndices(0) fills them with the identity order without growing
        // the array.
        visibleIndices = new int[64];
        resetIndices(0);
        // -1 means no sort column and no selection yet.
        focusIndex = -1;
        focusDirection = 1;
        selectedIndex = -1;
        hoverIndex = -1;
        // Colors start from tone 7 of the active skin; paint restyles when the skin background
        // changes.
        setStyle(7, Skin.active);
        repaintMode = 1;
        layoutName = "me2cf";
        listening = true;
        scrollAnchor = -1;
        index = 64;
        enabled = true;
    }

    /**
     * Draws at most one status mark for flags, testing bit groups in a fixed order: 0x60 first,
     * then 0x81, then 0x10. Flags of 0 return at once, and other bits draw nothing.
     */
    public static void drawStatusIcon(
            Graphics g,
            int flags,
            int x,
            int y,
            int spare,
            int color,
            int size
    ) {
        final int neutralColor = 0x666666;

        if (flags == 0) {
            return;
        }

        // The size is floored at 4 and doubled. Size 3 gives side 8, half 4 and thickness 1; size
        // 10 gives side 20, half 10 and thickness 2 (half >> 2).
        int side = size < 4 ? 4 : size;

        side <<= 1;

        int half = side >> 1;
        int thickness = half >> 2;

        if (thickness == 0) {
            thickness = 1;
        }

        // The oval is red and its top is moved down by a quarter side; the stroke uses the
        // caller's color.
        if ((flags & 0x60) != 0) {
            g.setColor(0xB33130);

            int top = y + (half >> 1);

            g.drawOval(x, top, side, side);
            g.setColor(color);

            // With bit 0x40 the stroke crosses the oval at half height, with side and thickness as
            // its extents. Otherwise it runs down from the oval's top, with the extents swapped.
            if ((flags & 0x40) != 0) {
                g.drawLine(x, top + half, side, thickness);
                return;
            }

            g.drawLine(x + half, top, thickness, side);
            return;
        }

        if ((flags & 0x81) != 0) {
            Font savedFont = g.getFont();

            g.setFont(Font.boldFonts[0]);

            // Bit 1 picks the first arrow glyph in a yellow-brown. Otherwise the second glyph is
            // drawn in grey, a lighter grey on a light skin.
            int rising = (flags & 1) != 0 ? 1 : 0;
            int glyphColor = neutralColor;

            if (rising != 0) {
                glyphColor = 0xA08000;
            } else if (!g.stroke.dark) {
                glyphColor = 0x888888;
            }

            g.setColor(glyphColor);
            // The glyph is centred by the width of the first glyph in the font that was current
            // before the bold font was set, and that font is restored afterwards.
            g.drawStringAt(
                    Config.arrowGlyphs[rising != 0 ? 0 : 1],
                    x + (side - savedFont.stringWidth(Config.arrowGlyphs[0]) >> 1),
                    Font.lineSpacing + y - Font.clipTop - 1
            );
            g.setFont(savedFont);
            return;
        }

        // Bit 0x10 draws a grey oval, lighter on a dark skin, with two strokes starting at its
        // centre column: one down and one across.
        if ((flags & 0x10) != 0) {
            g.setColor(g.stroke.dark ? 0xAAAAAA : neutralColor);

            int top = y + (half >> 1);

            g.drawOval(x, top, side, side);
            g.setColor(color);

            int inner = x + half;

            g.drawLine(inner, top, thickness, half);
            g.drawLine(inner, top + half, half, thickness);
        }
    }

    /**
     * Returns the pixel width that a header caption at column i should cover when it spans
     * following columns sharing its group values. The result is x when there is nothing to merge,
     * -1 when the caption is not drawn at i, or x plus the widths of the run. drawRows treats a
     * result equal to cellWidth as no span.
     */
    int measureSpan(int i, int x, MoveHistory series) {
        if (series == null || !series.hasLabels(i)) {
            return x;
        }

        int flags = series.flags[i];

        // Attached columns (mask 0x84800, the same mask isLocked tests) never start a span.
        if ((flags & 0x84800) == 0) {
            // When groupEnds is set and below groupStarts, every earlier column must share i's
            // groupEnds. Otherwise, when groupStarts is set, every earlier column must share it.
            // Any difference returns -1.
            if (series.groupEnds[i] > 0 && series.groupEnds[i] < series.groupStarts[i]) {
                for (int k = i - 1; k >= 0; k--) {
                    if (series.groupEnds[k] != series.groupEnds[i]) {
                        return -1;
                    }
                }
            } else if (series.groupStarts[i] > 0) {
                for (int k = i - 1; k >= 0; k--) {
                    if (series.groupStarts[k] != series.groupStarts[i]) {
                        return -1;
                    }
                }
            }

            // rowOk follows the run of equal, nonzero groupStarts and colOk the run of equal,
            // nonzero groupEnds. The first following column is only checked against zero; later
            // ones are checked against their left neighbour.
            int sumEnd = 0;
            int rowOk = 1;
            int colOk = 1;
            int sumStart = 0;

            for (int k = i + 1; k < this.itemCount; k++) {
                // A break in groupEnds ends colOk, or ends the loop if rowOk already stopped; the
                // groupStarts test below mirrors this.
                if (series.groupEnds[k] == 0 || k > i + 1 && series.groupEnds[k] != series.groupEnds[k - 1]) {
                    if (rowOk == 0) {
                        break;
                    }

                    colOk = 0;
                }

                if (series.groupStarts[k] == 0 || k > i + 1 && series.groupStarts[k] != series.groupStarts[k - 1]) {
                    if (colOk == 0) {
                        break;
                    }

                    rowOk = 0;
                }

                if (rowOk != 0) {
                    sumStart += this.renderSizes[k];
                }

                if (colOk != 0) {
                    sumEnd += this.renderSizes[k];
                }
            }

            // Adds the groupEnds run if the groupStarts run stopped, and the groupStarts run
            // otherwise. With cell width 80 and two following columns of 60 sharing both values
            // before a column of zeros, both sums reach 120 and the result is 200.
            x += rowOk == 0 ? sumEnd : sumStart;
        }

        return x;
    }

    /**
     * Fits the column widths to the current width and works out the header rows and content
     * height. It syncs rowCount, picks up font metric changes, rebuilds base sizes through
     * updateSizes, then stretches the base sizes over spare width or uses them unstretched.
     * Finally it stores the width and height it wants in savedBounds. bottom is passed to every
     * Font scale call, and the value 2 forces an exact fit and a two-row header.
     */
    @Override
    public int measure(
            Graphics g,
            int[] eventState,
            int bottom
    ) {
        int height = Font.lineSpacing;
        int used = 0;
        int available = this.bounds[2];

        if (this.model != null) {
            boolean hasGroup;

            // The extra row counts only while the model is shown and has valid rows; rowCount must
            // equal validCount plus that row, or it is recomputed.
            if (this.model.shown && this.model.validCount > 0) {
                hasGroup = true;
            } else {
                hasGroup = false;
            }

            if (this.hasExtraRow != hasGroup || this.rowCount != (hasGroup ? 1 : 0) + this.model.validCount) {
                this.updateRowCount(hasGroup);
            }

            // A change of line spacing or scale makes every width stale, so a refit is requested.
            if (height != this.itemHeight || this.scale != Font.scaleTable[0]) {
                this.itemHeight = height;
                this.scale = Font.scaleTable[0];
                this.requested = true;
            }

            // updateSizes runs first so baseSizes has one entry per shown column before it is
            // summed.
            this.updateSizes(this.baseSizes, bottom);

            if (this.lastWidth != available) {
                this.lastWidth = available;
                this.requested = true;
            }

            // total is the pixel width of the unstretched base sizes; it decides below whether the
            // columns are stretched.
            int total = this.sumSizes(this.baseSizes, bottom);

            this.totalSize = total;
            int[] previousSizes = this.renderSizes;

            // Sizes are only refitted when a refit was requested, or when there is room to spare (or a tenth too little)
            // or mode 2 forces an exact fit. Otherwise the base sizes are used unstretched and the
            // table may scroll sideways.
            if (!this.requested && this.currentSizes != null || available >= 2 && (available * 10 > total * 9 || bottom == 2)) {
                // Sizes are recomputed only for bottom 2, or when a refit is pending or no fit
                // exists yet. Otherwise currentSizes and renderSizes stay as they are.
                if (bottom == 2 || this.itemCount > 0 && (this.requested || this.currentSizes == null)) {
                    int cnt;

                    if (this.paired) {
                        cnt = this.itemCount + this.itemCount;
                    } else {
                        cnt = this.itemCount;
                    }

                    if (cnt <= 0) {
                        cnt = 1;
                    }

                    // Spread the spare width evenly over the columns, in scale units. Paired mode
                    // counts every column twice, and cnt is at least 1, so an empty model cannot
                    // divide by zero. A negative result means the columns are too wide, and it is
                    // clamped to 0 below, unless they overflow by a tenth or less: then they shrink to fit.
                    double delta = Font.scaleToUnits((double) (available - total), bottom) / (1.0 * cnt);

                    if (delta < 0.0 && available * 10 <= total * 9) {
                        delta = 0.0;
                    }

                    if (delta > 0.1 || this.requested || bottom == 2) {
                        int[] rawSizes = new int[this.baseSizes.length];
                        int[] scaledSizes = new int[this.baseSizes.length];
                        int accum = 0;

                        // Running sums keep rounding from being lost: each raw size is the
                        // truncated cumulative target minus what earlier columns took. With bases
                        // 10 and 10 and delta 6.5, column 0 gets (int)16.5 = 16 and column 1 gets
                        // (int)(20 + 13) - 16 = 17, so all 13 spare units are placed.
                        for (int k = 0; k < this.baseSizes.length; k++) {
                            int base = this.baseSizes[k];

                            rawSizes[k] = (int) (accum + base + (k + 1) * delta) - used;
                            used += rawSizes[k];
                            accum += base;
                        }

                        int totalScaled = 0;
                        int k;

                        // k ends at the array length, so k - 1 below is the last column. In paired
                        // mode every column except scrollAnchor is counted twice toward
                        // totalScaled.
                        for (k = 0; k < rawSizes.length; k++) {
                            scaledSizes[k] = Font.scaleFromUnits(rawSizes[k], bottom);
                            totalScaled += scaledSizes[k];

                            if (this.paired && k != this.scrollAnchor) {
                                totalScaled += scaledSizes[k];
                            }
                        }

                        // Rounding can leave the pixel total off from available, so the last
                        // column absorbs the gap; the gap is halved in paired mode, and a negative
                        // correction is at most one unit. If the columns still overflow, the last
                        // one keeps at least Font.tabWidth in units.
                        if (totalScaled != available) {
                            if (this.paired) {
                                rawSizes[k - 1] += MathUtil.max(-1, Font.scaleToUnits((double) (available - totalScaled >> 1), bottom));
                            } else {
                                rawSizes[k - 1] += MathUtil.max(-1, Font.scaleToUnits((double) (available - totalScaled), bottom));
                            }

                            if (available < totalScaled) {
                                int minSize = Font.scaleToUnits((double) Font.tabWidth, bottom);
                                if (rawSizes[k - 1] < minSize) {
                                    rawSizes[k - 1] = minSize;
                                }
                            }

                            scaledSizes[k - 1] = Font.scaleFromUnits(rawSizes[k - 1], bottom);
                        }

                        this.currentSizes = rawSizes;
                        this.renderSizes = scaledSizes;
                    }

                    // needsRedraw is set even when delta was too small to change the sizes, and
                    // the pending request is cleared either way.
                    this.needsRedraw = true;
                    this.requested = false;
                }
            } else {
                // With too little room and no forced fit, the base sizes are used unstretched.
                // Their pixel sizes are written into the existing render array, and the table
                // scrolls sideways.
                this.currentSizes = this.baseSizes;
                if (this.baseSizes != null) {
                    for (int k = 0; k < this.baseSizes.length; k++) {
                        previousSizes[k] = Font.scaleFromUnits(this.baseSizes[k], bottom);
                    }
                }

                this.requested = false;
            }

            // Starts with one header row, or two when multiColumn. One row becomes two when any
            // unlocked, labelled column is narrower than its name plus Font.padding; the name is
            // measured through g when given and through Font otherwise.
            int b = this.multiColumn ? 2 : 1;
            int[] sizes = this.renderSizes;
            int sum = 0;

            for (int k = 0; sizes != null && k < sizes.length; k++) {
                sum += sizes[k];
                if (this.paired && k != 0) {
                    sum += sizes[k];
                }

                b = !this.isLocked(k) && b == 1 && this.model.getLabel(k) != null && sizes[k] < (g == null ? Font.stringWidthAt(0, bottom, this.model.getNameOf(k)) : g
                        .textWidthIn(0, bottom, this.model.getNameOf(k))) + Font.padding ? 2 : b;
            }

            // lockedRows removes the header band; bottom 2 always uses two rows.
            if (this.lockedRows) {
                b = 0;
            } else if (bottom == 2) {
                b = 2;
            }

            this.headerRows = b;
            // One header row is a baseline tall and two rows are one and a half baselines:
            // baseline 20 gives 10 * 3 = 30, and baseline 21 also gives 30 because the half is
            // truncated first.
            this.rowHeight = this.headerRows == 0 ? 0 : this.headerRows == 1 ? Font.baseline : (Font.baseline >> 1) * 3;

            // With autoLayout, the horizontal offset is cleared when there are no sizes or fewer
            // than two columns.
            if (this.autoLayout && (this.dragDeltaX == 0 || sizes == null || this.itemCount < 2)) {
                this.dragDeltaX = 0;
            }
        }

        // Keeps dragDeltaX inside the range that the new render sizes allow.
        this.clampScroll();

        // The height is the rows plus the header band: 10 rows of 18 under a 30 header give 210.
        // It is capped at the bounds height, except in mode 2, which reports the full height.
        int contentHeight = this.rowCount * this.itemHeight + this.rowHeight;

        this.savedBounds[3] = bottom != 2 ? MathUtil.min(contentHeight, this.bounds[3]) : contentHeight;

        this.savedBounds[2] = available;
        return available;
    }

    @Override
    public String textFor(
            HitSpot item,
            Object o
    ) {
        // Text comes from the parent widget; without a parent the result is null.
        Component parent = this.parentWidget;
        return parent != null ? parent.textFor(item, o) : null;
    }

    /**
     * Grows visibleIndices to the next multiple of 64 above i when it is shorter than i: i = 65
     * gives 128, while i = 64 keeps an array of 64. It then resets every slot to the identity
     * order and clears the sort stamp so sortByFocus sorts again.
     */
    protected void resetIndices(int i) {
        if (this.visibleIndices.length < i) {
            this.visibleIndices = new int[(i >> 6) + 1 << 6];
        }

        for (int k = 0; k < this.visibleIndices.length; k++) {
            this.visibleIndices[k] = k;
        }

        this.cacheStamp = -1L;
    }

    /**
     * Requests a column refit when the width or font metrics change, so the next measure stretches
     * the columns again, then places the header row above the table.
     */
    @Override
    public void setBounds(
            int x,
            int y,
            int w,
            int h
    ) {
        // dragDeltaX is saved before super.setBounds and put back for fixedHeight lists.
        int savedDrag = this.dragDeltaX;
        int itemH = Font.lineSpacing;

        if (w != this.bounds[2]) {
            this.requested = true;
        }

        if (itemH != this.itemHeight || this.scale != Font.scaleTable[0] || w != this.bounds[2]) {
            this.scale = Font.scaleTable[0];
            this.requested = true;
        }

        super.setBounds(x, y, w, h);

        if (this.fixedHeight) {
            this.dragDeltaX = savedDrag;
        }

        this.itemHeight = itemH;

        if (this.paginated) {
            int rowsFit = this.itemHeight * (h / this.itemHeight);
        }

        if (this.header != null) {
            // The header is 17 pixels tall and sits right above the top edge, inset one pixel on
            // each side, with its top clamped at 0.
            this.header.setBounds(x + 1, MathUtil.max(0, this.bounds[1] - 17), w - 2, 17);
        }
    }

    /**
     * Handles a drag. On a header or resize hit it resizes a column; otherwise a horizontal swipe
     * scrolls the columns and a vertical swipe scrolls the rows. lastX and lastY only advance when
     * something changed, so small moves build up until they pass the threshold.
     */
    @Override
    public void setTouchDown(
            int x,
            int y,
            int dx,
            int dy,
            boolean b
    ) {
        int changed = 0;

        moved = false;

        FigurePainter painter = this.findRootHost();

        if (painter != null) {
            HitSpot hit = findTouchWidget(1);

            // A hit with id 510 counts as no hit.
            if (hit != null && hit.id == 510) {
                hit = null;
            }

            int deltaX = x - this.lastX;
            int deltaY = y - this.lastY;

            // Moves shorter than a quarter line plus one, in either direction, are ignored.
            int minStep = Font.quarterHeight + 1;

            // Ids below 1024 are header cells (id = column) and resize handles (id = column +
            // itemCount), so both map back to the column below. Paired mode also folds ids from
            // 512 up.
            if (hit != null && hit.id < 1024) {
                int column = hit.id;

                if (this.paired && column < 1024 && column >= 512) {
                    column -= 512;
                }

                if (column >= this.itemCount) {
                    column -= this.itemCount;
                }

                // A handle on an attached column resizes the plain column to its left.
                while (column > 0 && this.isLocked(column)) {
                    column--;
                }

                if (column >= 0 && column < this.currentSizes.length) {
                    // step is the pixel move converted to scale units with mode 0.
                    int step = Font.scaleToUnits((double) deltaX, 0);

                    if (step != 0 && (step >= minStep || step <= -minStep)) {
                        int newSize = this.currentSizes[column] + step;
                        int minEdge = Font.tabWidth;
                        int lowLimit = Font.scaleToUnits((double) Font.lineLimitDefault, 0);
                        int highLimit = Font.scaleToUnits((double) (this.bounds[2] - minEdge), 0);
                        int applied;

                        // newSize is kept between Font.lineLimitDefault and the table width minus
                        // one tab, both in units; applied is the step actually taken after that
                        // limit.
                        if (deltaX < 0 && newSize < lowLimit) {
                            applied = lowLimit - this.currentSizes[column];
                            newSize = lowLimit;
                        } else {
                            applied = step;
                        }

                        if (deltaX > 0 && newSize > highLimit) {
                            applied = highLimit - this.currentSizes[column];
                            newSize = highLimit;
                        }

                        int oldSize = this.currentSizes[column];
                        int oldBase = this.baseSizes[column];

                        // The base size moves in proportion to the change of the stretched size:
                        // oldBase 100, oldSize 120 and newSize 132 give 12 * 100 / 120 + 100 =
                        // 110. If that is within one unit of the current base, the base instead
                        // moves by 2 in the drag's direction, so slow drags still take effect. The
                        // result is floored at the low limit.
                        if (!isLocked(column) && (deltaX < 0 && newSize >= lowLimit || deltaX > 0 && newSize <= highLimit) && oldSize != 0 && oldBase != 0
                                && (newSize - oldSize) * oldBase / oldSize + oldBase != 0) {
                            int projected = (newSize - oldSize) * oldBase / oldSize + oldBase;
                            int chosen = MathUtil.abs(this.baseSizes[column] - projected) < 2L ? (applied < 0 ? -2 : 2) + this.baseSizes[column] : projected;

                            this.baseSizes[column] = MathUtil.max(lowLimit, chosen);
                            this.currentSizes[column] = newSize;

                            int carry = 0;

                            // shrinking the last column widens the columns before it
                            if (column == this.itemCount - 1 && step < 0) {
                                // The loop starts two columns left of the last, and one further
                                // for each locked column among those two. It skips locked and
                                // out-of-range columns, adds half the shrink to each, and moves
                                // each base by the proportional part; the column next to the last
                                // takes the step minus the parts already carried.
                                for (int k = column - 2 - (isLocked(column - 1) ? 1 : 0) - (isLocked(column - 2) ? 1 : 0); k < column; k++) {
                                    if (k >= 0 && (k < this.currentSizes.length && !isLocked(k))) {
                                        int prev = this.currentSizes[k];

                                        this.currentSizes[k] -= step >> 1;

                                        int cur = this.currentSizes[k];
                                        int curBase = this.baseSizes[k];

                                        if (cur != 0 && curBase != 0) {
                                            int part = (prev - cur) * curBase / cur;

                                            this.baseSizes[k] = MathUtil.max(lowLimit, (k == column - 1 ? step - carry : part) + curBase);
                                            carry += part;
                                        }
                                    }
                                }
                            }

                            // A resize requests a refit, writes the layout back to its record and
                            // notifies with code 2.
                            changed = 1;
                            this.requested = true;
                            this.saveLayout();
                            Config.notifyChange(2);
                        }
                    }
                }
            } else if (painter.isHorizontalSwipe() && this.itemCount > 2) {
                if (deltaX > minStep || deltaX < -minStep) {
                    // Columns move one and a half times the finger distance: deltaX 10 adds 15.
                    // Only tables with more than two columns scroll this way.
                    this.dragDeltaX += (deltaX >> 1) + deltaX;
                    this.clampScroll();
                    changed = 1;
                }
            } else if (painter.isVerticalSwipe()) {
                // Moving the finger up scrolls down. The offset stays between -velocityX and the
                // content overflow plus velocityX; when all rows fit it may not exceed velocityX.
                int moveY = -deltaY;

                if (moveY != 0) {
                    int visibleCount = (this.bounds[3] - this.rowHeight) / this.itemHeight;
                    int newOffset = moveY + this.dragDeltaY;

                    if (visibleCount > this.rowCount) {
                        if (newOffset > this.velocityX) {
                            newOffset = this.velocityX;
                        }
                    } else if (this.itemHeight * visibleCount + newOffset > this.rowCount * this.itemHeight + this.velocityX) {
                        newOffset = this.rowCount * this.itemHeight - visibleCount * this.itemHeight + this.velocityX;
                    }

                    if (newOffset < -this.velocityX) {
                        newOffset = -this.velocityX;
                    }

                    if (newOffset != this.dragDeltaY) {
                        this.dragDeltaY = newOffset;
                        changed = 1;
                    }
                }
            }

            if (changed != 0) {
                this.lastX = x;
                this.lastY = y;
                this.invalidate();
                Config.requestUpdate();
            }
        }
    }

    /**
     * Derives every list color from tone i of the palette. Brightness offsets change sign or size
     * on dark palettes. useAltPalette takes the text color from tone 1 and the shadow from the
     * tone's light color.
     */
    @Override
    public void setStyle(
            int i,
            Skin palette
    ) {
        this.styleIndex = i;

        ColorTone tone = palette.tones[i];

        // paletteId starts at the tone's fill color; paint compares it with the skin background
        // and reruns this method when they differ.
        this.paletteId = tone.fillColor;
        this.baseColor = tone.fillColor;
        this.selectedTextColor = this.useAltPalette ? palette.tones[1].lineColor : tone.lineColor;
        this.selectedTextShade = ColorTone.adjustBrightness(this.selectedTextColor, palette.dark ? 51 : -51);
        this.textColor = tone.midColor;
        this.selectColor = ColorTone.adjustBrightness(this.baseColor, palette.dark ? -17 : 7);
        this.selectBorder = ColorTone.adjustBrightness(this.selectColor, palette.dark ? -34 : 17);
        this.bevelColor = ColorTone.adjustBrightness(this.baseColor, !palette.dark ? 17 : -34);
        this.shadowColor = this.useAltPalette ? tone.lightColor : (palette.dark ? tone.deepColor : tone.deepColor);
        this.lightShadow = ColorTone.adjustBrightness(this.shadowColor, 17);
    }

    /**
     * Applies the layout named at index i in labels; an index outside the array, or a missing
     * array, does nothing.
     */
    public void selectLabel(
            int i,
            boolean b
    ) {
        if (this.labels != null && i >= 0 && i < this.labels.length) {
            this.loadLayoutPair(this.layoutName, this.labels[i], b);
        }
    }

    /**
     * Draws the header captions and the cell contents row by row, left to right, and registers hit
     * spots for headers, resize handles, checkboxes, icons and data cells. Rows advance by
     * nextIndex, so the header band is one pass, and data rows map through visibleIndices to model
     * rows. A cell that falls outside the height ends its row, and in mode 2 the graphics clip
     * area also ends the loop.
     */
    public void drawRows(
            Graphics g,
            int layer,
            int row,
            int end,
            int mode,
            int hoverRow,
            int hoverColumn,
            HitSpot hover,
            long now,
            FigurePainter painter,
            int visibleCount,
            boolean clipLast,
            Skin palette
    ) {
        int columns = this.itemCount;
        Font fontA = Font.fontTable[0][mode];
        Font fontB = Font.fontTable[1][mode];

        g.setFont(fontA);

        int pad = Font.quarterHeight;
        int border = Font.quarterHeight;
        int spacing = Font.halfHeight;
        int inset = spacing + pad;
        int rowBottom = (row + 1) * this.itemHeight;
        int fontHeight = Font.spaceWidth;
        // capOffset and textOffset centre the header cap height and the text line within
        // itemHeight; headerShift and headerExtra move header text when the band differs from one
        // line.
        int capOffset = this.itemHeight - Font.clipWidth + 1 >> 1;
        int textOffset = this.itemHeight - fontHeight + border >> 1;
        int height = this.bounds[3];
        int width = this.bounds[2];
        int headerShift = Font.baseline - this.itemHeight >> 1;
        int fullWidth = this.bounds[2];
        int headerExtra = this.rowHeight - Font.baseline >> 1;
        int rowSpan = !this.lockedRows && row < this.headerRows ? this.rowHeight : this.itemHeight;
        int spanEnd = -1;
        MoveHistory series = this.model;

        if (series != null) {
            // These flags are read once per call; firstSlot and secondSlot use 512 to mean not yet
            // looked up.
            boolean hasGroupColumn = series.getGroupIdValue() > 0;
            boolean hasPriority = series.getPriority() > 0;
            boolean hasSideColumns = series.lastCol > 0 || series.floatMaxCol > 0;
            boolean extendedHits = Font.metricsReady;

            int fade = 0;
            int firstSlot = 512;
            int secondSlot = 512;
            int markSize = (pad << 1) + border;
            boolean menuOpen = Config.rootScreen.isActive();
            boolean lastRow = false;

            for (; row < end; row = this.nextIndex(row)) {
                int dataRow = row - this.headerRows;

                GlyphRun record = null;

                // With the pinned extra row, a data row that would reach the bottom edge is
                // replaced by the final row and drawn as lastRow in selectedTextShade, so the
                // extra row stays visible at the bottom.
                if (clipLast) {
                    if (dataRow > 0 && MathUtil.min(this.dragDeltaY, 0) + rowBottom + rowSpan >= height + pad) {
                        dataRow = end - 1 - this.headerRows;
                        lastRow = true;
                    } else {
                        lastRow = dataRow == end - 1 - this.headerRows;
                    }
                }

                if (dataRow >= 0) {
                    if (dataRow >= visibleCount || rowBottom - this.itemHeight > height) {
                        break;
                    }

                    if (visibleCount > dataRow) {
                        dataRow = this.visibleIndices[dataRow];
                        record = series.getSeries(dataRow);
                    } else {
                        record = null;
                    }

                    // fade is 1 when the model is locked, or when the row's update stamp is more
                    // than 640 from now; rows that are fresh or were never updated draw without
                    // it.
                    fade = !series.locked
                            && (series.updateStamps[dataRow] <= 0L || MathUtil.abs(now - series.updateStamps[dataRow]) <= 640L) ? 0 : 1;
                }

                GlyphRun base = record == null ? null : record.sibling;

                if (this.itemHeight + rowBottom >= 0 && rowBottom - this.itemHeight < height) {
                    int x = 0;
                    int xAcc = 0;

                    for (int col = 0; col < this.itemCount && col < columns; col++) {
                        // dragDeltaX is added once, at the first scrolling column, so the frozen
                        // columns before it stay in place.
                        if (col == this.frozenCount) {
                            x += this.dragDeltaX;
                        }

                        boolean frozen;

                        // A scrolling column whose left edge has slid under the frozen area counts
                        // as frozen here: its fill is clipped to start at frozenWidth.
                        if (col >= this.frozenCount && x < this.frozenWidth) {
                            frozen = true;
                        } else {
                            frozen = false;
                        }

                        g.flushGraphics();

                        int cellWidth = this.renderSizes[col];
                        int flags = series.flags[col];
                        int columnId = series.ids[col];

                        boolean isHeader = dataRow < 0;
                        boolean attached;
                        boolean badgeColumn = false;
                        boolean iconColumn = false;
                        boolean trendColumn = false;

                        // Attached columns carry a bit of the lock mask, which this code treats as
                        // 0x800 badge, 0x80000 icon and 0x4000 trend.
                        if ((flags & 0x84800) != 0) {
                            attached = true;
                            badgeColumn = (flags & 0x800) != 0;
                            iconColumn = (flags & 0x80000) != 0;
                            trendColumn = (flags & 0x4000) != 0;
                        } else {
                            attached = false;
                        }

                        int next = col + 1;
                        int nextFlags = series.getFlags(next);
                        boolean hasTrend = (nextFlags & 0x4000) != 0;
                        boolean hasIcon = (nextFlags & 0x80000) != 0;
                        boolean hasBadge = (nextFlags & 0x800) != 0;

                        // a plain column takes in the attached columns that follow it
                        if ((flags & 0x84800) == 0 && (hasTrend || hasIcon || hasBadge)) {
                            // The next column, plus up to two more attached columns, is added to
                            // this cell's width, stopping at the first unattached one. Their kinds
                            // are collected so the text leaves room for them.
                            cellWidth += this.renderSizes[next];

                            for (int k = 0; k < 2; k++) {
                                int moreFlags = series.getFlags(next + 1 + k);

                                if ((moreFlags & 0x84800) == 0) {
                                    break;
                                }

                                if ((moreFlags & 0x4000) != 0) {
                                    hasTrend = true;
                                }

                                if ((moreFlags & 0x80000) != 0) {
                                    hasIcon = true;
                                }

                                if ((moreFlags & 0x800) != 0) {
                                    hasBadge = true;
                                }

                                cellWidth += this.renderSizes[next + 1 + k];
                            }
                        }

                        int textInset;

                        // With an icon next to the text, the inset grows by Font.sideBearing on
                        // top of spacing for records with slot 300 or more, and on top of pad for
                        // the rest.
                        if (hasIcon) {
                            textInset = (record != null && record.slot >= 300 ? spacing : pad) + Font.sideBearing;
                        } else {
                            textInset = spacing;
                        }

                        int inner = cellWidth - pad;
                        int top = rowBottom - this.itemHeight;
                        int visibleHeight;

                        // A row reaching the bottom is cut to end pad above it.
                        if (top + rowSpan + pad >= height) {
                            visibleHeight = height - top - pad;
                        } else {
                            visibleHeight = rowSpan;
                        }

                        // When scrolled, a data row sliding under the header band is trimmed to
                        // start below it, and a row hidden there completely is skipped.
                        if (dataRow >= 0 && this.dragDeltaY != 0 && top < this.rowHeight + border) {
                            visibleHeight -= this.rowHeight + border - top;
                            top = this.rowHeight + border;

                            if (visibleHeight <= 0) {
                                continue;
                            }
                        }

                        // The row stops once cells run out of height, or start past the right
                        // edge; attached cells are still handled past the edge.
                        if (visibleHeight <= 0 || x > width && !attached) {
                            break;
                        }

                        int visibleWidth;

                        if (x + inner > width) {
                            visibleWidth = width - x;
                        } else {
                            visibleWidth = inner;
                        }

                        if (visibleWidth > 0) {
                            if (isHeader) {
                                String name = series.getNameOf(col);

                                if (name != null) {
                                    g.setFont(fontB);

                                    int nameWidth = g.textWidth(name);

                                    // Frozen cells fill only the part right of the frozen area.
                                    if (frozen) {
                                        g.fillRect(this.frozenWidth + pad, top, x + visibleWidth - this.frozenWidth, visibleHeight);
                                    } else {
                                        g.fillRect(x + pad, top, visibleWidth, visibleHeight);
                                    }

                                    int cellHeight;

                                    if (!attached && dataRow < 0) {
                                        String description = series.getLabel(col);

                                        // With useHighlight, the hovered header uses the selected
                                        // color; without it, captions are drawn in the base color.
                                        g.setColor(this.useHighlight
                                                ? hover != null && hover.id == col ? this.selectedTextColor : this.textColor
                                                : this.baseColor);
                                        cellHeight = this.rowHeight;

                                        if (!trendColumn && !iconColumn) {
                                            if (this.headerRows != 1 && description != null) {
                                                String caption = series.getDescription(col);

                                                int span;

                                                // spanEnd marks where the last group caption ends;
                                                // columns inside it get -1 and draw no group
                                                // caption.
                                                if (spanEnd > 0 && spanEnd >= xAcc + cellWidth) {
                                                    span = -1;
                                                } else {
                                                    span = this.measureSpan(col, cellWidth, series);
                                                }

                                                // A real span draws a group title centred over the
                                                // whole span on the upper line. When this column's
                                                // label equals the next column's, the label becomes
                                                // the title and the description the lower caption;
                                                // otherwise the description is the title.
                                                if (span != cellWidth && span != -1) {
                                                    if (span > 0) {
                                                        String groupTitle;

                                                        if (description != null && description.equals(series.getLabel(col + 1))) {
                                                            groupTitle = series.getLabel(col);
                                                            description = caption;
                                                        } else {
                                                            groupTitle = caption;
                                                        }

                                                        spanEnd = span + xAcc;

                                                        // A span wider than the cell first extends the
                                                        // background under the following columns.
                                                        if (span > cellWidth) {
                                                            g.flushGraphics();

                                                            if (frozen) {
                                                                g.fillRect(this.frozenWidth + pad, top, x + visibleWidth + span - cellWidth - this.frozenWidth, visibleHeight);
                                                            } else {
                                                                g.fillRect(x + pad, top, visibleWidth + span - cellWidth, visibleHeight);
                                                            }
                                                        }

                                                        g.setColor(this.textColor);
                                                        g.drawStringAt(
                                                                groupTitle,
                                                                x + pad + (span - g.textWidth(groupTitle)) / 2,
                                                                rowBottom - capOffset - (headerExtra >> 1) + headerShift
                                                        );

                                                        g.setColor(hover != null && hover.id == col ? this.selectedTextColor : this.textColor);

                                                        if (frozen) {
                                                            g.fillRect(this.frozenWidth + pad, top, x + visibleWidth - this.frozenWidth, visibleHeight);
                                                            caption = groupTitle;
                                                        } else {
                                                            g.fillRect(x + pad, top, visibleWidth, visibleHeight);
                                                            caption = groupTitle;
                                                        }
                                                    }
                                                } else if (span != -1) {
                                                    // Without a span, the tooltip goes on the upper line
                                                    // and the unit becomes the lower caption.
                                                    caption = series.getTooltip(col);
                                                    description = series.getUnit(col);

                                                    g.drawStringAt(
                                                            caption,
                                                            x + pad + (inner - g.textWidth(caption)) / 2,
                                                            rowBottom - capOffset - (headerExtra >> 1) + headerShift
                                                    );
                                                }

                                                // The lower line shows description unless the column
                                                // lies inside a span and shares its label with the
                                                // column before; then the caption stays.
                                                if (span != -1 || !description.equals(series.getLabel(col - 1))) {
                                                    caption = description;
                                                }

                                                g.drawStringAt(
                                                        caption,
                                                        x + pad + (inner - g.textWidth(caption)) / 2,
                                                        rowBottom - capOffset + (this.rowHeight - headerExtra >> 1) + headerShift
                                                );
                                            } else {
                                                g.drawStringAt(name, (inner + pad + pad - nameWidth >> 1) + x, rowBottom - capOffset + headerExtra + headerShift);
                                            }
                                        }
                                    } else {
                                        cellHeight = rowSpan;
                                    }

                                    // Hit areas are added only for cells that reach past the
                                    // frozen area.
                                    if (!frozen || x + inner > this.frozenWidth) {
                                        int left;

                                        // Plain header cells get a sort hit that leaves room for
                                        // the resize handle on its right; icon cells and their
                                        // neighbours shift the hit over the icon column.
                                        if (!iconColumn && !hasIcon) {
                                            if (frozen) {
                                                left = this.frozenWidth;
                                            } else {
                                                left = x + (col != 0 ? inset + spacing : 0);
                                            }

                                            if (frozen) {
                                                visibleWidth = x + visibleWidth - this.frozenWidth;
                                            } else {
                                                visibleWidth -= col != 0 ? inset * 3 : inset + spacing;
                                            }

                                            addHit(
                                                    layer,
                                                    name,
                                                    col,
                                                    left,
                                                    0,
                                                    visibleWidth,
                                                    cellHeight,
                                                    -1,
                                                    false,
                                                    true,
                                                    false,
                                                    this.dimmed ? 0 : 8192,
                                                    cellWidth,
                                                    painter
                                            );
                                        } else {
                                            if (iconColumn) {
                                                left = x + pad - (col < 1 ? 0 : this.renderSizes[col - 1]);
                                            } else {
                                                left = x + pad - (col + 1 < this.itemCount ? 0 : this.renderSizes[col + 1]);
                                            }

                                            if (iconColumn) {
                                                addHit(
                                                        layer,
                                                        name,
                                                        col,
                                                        frozen ? this.frozenWidth : left,
                                                        0,
                                                        frozen ? x + visibleWidth - this.frozenWidth : visibleWidth,
                                                        cellHeight,
                                                        12,
                                                        false,
                                                        true,
                                                        false,
                                                        this.dimmed ? 0 : 8192,
                                                        cellWidth,
                                                        painter
                                                );
                                            } else {
                                                if (frozen) {
                                                    left = this.frozenWidth;
                                                }

                                                if (frozen) {
                                                    visibleWidth = x + visibleWidth - this.frozenWidth;
                                                } else {
                                                    visibleWidth = visibleWidth - inset - spacing;
                                                }

                                                addHit(
                                                        layer,
                                                        name,
                                                        col,
                                                        left,
                                                        0,
                                                        visibleWidth,
                                                        cellHeight,
                                                        -1,
                                                        false,
                                                        true,
                                                        false,
                                                        this.dimmed ? 0 : 8192,
                                                        cellWidth,
                                                        painter
                                                );
                                            }
                                        }

                                        // The resize handle hit, with id column + itemCount, sits
                                        // right of the sort hit and is inset * 3 wide;
                                        // setTouchDown maps it back to the column.
                                        if (!iconColumn) {
                                            addHit(
                                                    layer,
                                                    name,
                                                    col + this.itemCount,
                                                    left + visibleWidth,
                                                    0,
                                                    inset * 3,
                                                    cellHeight,
                                                    !this.lockedRows && !this.dimmed ? 10 : -1,
                                                    false,
                                                    true,
                                                    false,
                                                    0,
                                                    cellWidth,
                                                    painter
                                            );
                                        }
                                    }
                                }
                            } else {
                                char[] text = series.getTextAt(dataRow, col);
                                double value = series.getValueAt(dataRow, col);

                                // The background is fitted to the cell kind: the icon strip, the
                                // frozen part, a trend cell widened on both sides, the badge strip
                                // at the right edge, or the plain cell.
                                if (iconColumn) {
                                    if (col >= this.frozenCount) {
                                        g.fillRect(this.frozenWidth, top, Font.sideBearing + x + pad - this.frozenWidth, visibleHeight);
                                    } else {
                                        g.fillRect(x - (col < 1 ? 0 : this.renderSizes[col - 1]), top, Font.sideBearing + pad, visibleHeight);
                                    }
                                } else if (frozen) {
                                    g.fillRect(this.frozenWidth + pad, top, x + visibleWidth - this.frozenWidth, visibleHeight);
                                } else if (trendColumn) {
                                    g.fillRect(x - inset, top, visibleWidth + inset + spacing, visibleHeight);
                                } else if (badgeColumn) {
                                    g.fillRect(x + cellWidth - Font.margin - pad, rowBottom - this.itemHeight, Font.margin, this.itemHeight);
                                } else {
                                    g.fillRect(x + pad, top, visibleWidth, visibleHeight);
                                }

                                // Bits 0x30000 turn the cell into a control: bit 0x10000 a
                                // checkbox read from the numeric value, bit 0x20000 a bevelled box
                                // around the text.
                                if ((flags & 0x30000) != 0) {
                                    double cellValue = series.getValueAt(dataRow, col);

                                    if ((flags & 0x10000) != 0) {
                                        int box = Font.spaceWidth * 7 >> 3;

                                        // NaN reads as unchecked; -1 draws the box disabled and
                                        // adds no hit.
                                        if (cellValue != cellValue) {
                                            cellValue = 0.0;
                                        }

                                        Painter.drawCheckBox(
                                                g,
                                                x + pad,
                                                rowBottom - box - textOffset,
                                                Font.lineSpacing >> 1,
                                                true,
                                                cellValue != 0.0,
                                                palette.tones[this.styleIndex],
                                                cellValue != -1.0,
                                                false
                                        );

                                        if (cellValue != -1.0) {
                                            // The checkbox hit id packs the data row plus one
                                            // above bit 10 and the model column id below, so onHit
                                            // recovers the row as id >> 10 minus 1.
                                            addHit(
                                                    layer,
                                                    record,
                                                    (row - this.headerRows + 1 << 10) + columnId,
                                                    x + pad,
                                                    rowBottom - box - textOffset,
                                                    box,
                                                    box,
                                                    -1,
                                                    false,
                                                    true,
                                                    false,
                                                    1012,
                                                    0,
                                                    painter
                                            );
                                        }
                                    } else if (text != null && (flags & 0x20000) != 0) {
                                        ColorTone tone = palette.tones[0];
                                        int boxTop = rowBottom + pad - this.itemHeight;
                                        int textWidth = Font.charsWidthAt(0, mode, text);

                                        g.setColor(tone.fillColor);
                                        g.drawLine(x + pad, boxTop + pad, textWidth + spacing, this.itemHeight - spacing);

                                        Painter.drawBevel(
                                                g,
                                                x + pad,
                                                boxTop + pad,
                                                textWidth + spacing,
                                                this.itemHeight - spacing,
                                                tone.lightColor,
                                                tone.fillColor
                                        );

                                        g.setColor(tone.midColor);
                                        g.setFont(fontA);
                                        g.drawChars(text, x + spacing, boxTop + this.itemHeight - pad);
                                    }
                                } else {
                                    int markWidth = 0;

                                    // group marker in front of the first row of a group
                                    if (hasGroupColumn && col == series.target
                                            && base != null
                                            && (base.typeIndex == 3 || base.typeIndex == 4 || base.typeIndex == 5)
                                            && (dataRow <= 0 || record != series.getSeries(dataRow - 1))
                                            && base.getOptions() != 32
                                            && mode != 2
                                            && this.dragDeltaX + x + this.frozenWidth + markSize + markSize + spacing > 0) {
                                        // The marker color comes from the row color, faded like
                                        // text when needed. An unchanged base color falls back to
                                        // the protocol slot color unless the row is hidden, and -1
                                        // falls back to the base color.
                                        int markBottom = rowBottom - pad;
                                        int markColor = series.getRowColor(dataRow, this.baseColor, now, record.sibling, palette);

                                        if (fade != 0) {
                                            markColor = series.adjustTextColor(dataRow, 0, series.idOf(0), markColor, now, record, false, palette);
                                        }

                                        if (markColor == this.baseColor && (series.hiddenFlags == null || series.hiddenFlags[dataRow] == 0)) {
                                            markColor = Config.protocol.getSlotFor(base, palette);
                                        }

                                        if (markColor == -1) {
                                            markColor = this.baseColor;
                                        }

                                        g.setColor(ColorTone.adjustBrightness(markColor, palette.dark ? -17 : 17));
                                        g.drawRect(x + pad, markBottom - markSize, markSize, markSize);
                                        g.drawLine(x + pad, markBottom - markSize, markSize, markSize);
                                        g.setColor(ColorTone.adjustBrightness(markColor, palette.dark ? -68 : 51));

                                        // The marker's vertical stroke is drawn only when
                                        // groupOf(record) is 0 or less. markWidth, twice markSize,
                                        // moves the cell hit right of the marker.
                                        if (this.model.groupOf(record) <= 0) {
                                            g.drawLine(x + pad + pad, markBottom - markSize, border, markSize);
                                        }

                                        g.drawLine(x + pad, markBottom - pad - border, markSize, border);
                                        markWidth = markSize << 1;

                                        int cellTop = rowBottom - this.itemHeight;

                                        addHit(
                                                layer,
                                                base,
                                                row,
                                                x,
                                                cellTop,
                                                markWidth,
                                                MathUtil.min(height - cellTop, rowSpan),
                                                -1,
                                                false,
                                                col == 0 || columnId == 0,
                                                false,
                                                false,
                                                null,
                                                cellWidth,
                                                2,
                                                0,
                                                painter
                                        );
                                    }

                                    if (text != null && text[0] != '\uffff') {
                                        int textWidth = fontA.charsWidth(text);

                                        int color;

                                        // The pinned last row uses the fixed shade instead of a
                                        // value color.
                                        if (lastRow) {
                                            color = this.selectedTextShade;
                                        } else {
                                            color = series.getValueColor(dataRow, col, columnId, null, value, this.selectedTextColor, now, record, palette);
                                        }

                                        // highlightFirst makes column 0 bold only when neither the
                                        // value nor the row changed its color.
                                        if (this.highlightFirst
                                                && col == 0
                                                && this.selectedTextColor == color
                                                && this.baseColor == series.getRowColor(dataRow, this.baseColor, now, record, palette)) {
                                            g.setFont(fontB);
                                        } else {
                                            g.setFont(fontA);
                                        }

                                        int badgeWidth;

                                        if (trendColumn) {
                                            FigurePainter.drawTrendArrow(
                                                    g,
                                                    value,
                                                    x + cellWidth + border,
                                                    rowBottom,
                                                    this.itemHeight
                                            );
                                            badgeWidth = 0;
                                        } else if (iconColumn) {
                                            // Slots below 300 draw as numbers, and -1 is first
                                            // replaced by a hash of the text and cached in
                                            // record.slot. Slot 300 draws a sprite cell from the
                                            // value, with its own hit, except in mode 2.
                                            if (record != null) {
                                                int icon = record.slot;

                                                if (icon < 300) {
                                                    if (icon == -1) {
                                                        icon = Config.hashChars(text);
                                                        record.slot = icon;
                                                    }

                                                    FigurePainter.drawNumber(
                                                            g,
                                                            icon,
                                                            x + border - (col < 1 ? 0 : this.renderSizes[col - 1]),
                                                            rowBottom - textOffset,
                                                            this.itemHeight,
                                                            false
                                                    );
                                                    badgeWidth = 0;
                                                } else if (icon == 300 && value >= 0.0 && mode != 2) {
                                                    int iconX = x + border - (col < 1 ? 0 : this.renderSizes[col - 1]);
                                                    int iconY = rowBottom - this.itemHeight;

                                                    FigurePainter.drawSpriteCell(
                                                            g,
                                                            (int) value,
                                                            iconX,
                                                            iconY,
                                                            this.itemHeight,
                                                            false
                                                    );

                                                    addHit(
                                                            layer,
                                                            record,
                                                            (row - this.headerRows + 1 << 10) + col,
                                                            iconX,
                                                            iconY,
                                                            this.itemHeight,
                                                            this.itemHeight,
                                                            -1,
                                                            false,
                                                            false,
                                                            false,
                                                            false,
                                                            null,
                                                            0,
                                                            (int) value,
                                                            0,
                                                            painter
                                                    );

                                                    badgeWidth = 0;
                                                } else {
                                                    badgeWidth = 0;
                                                }
                                            } else {
                                                badgeWidth = 0;
                                            }
                                        } else if (!badgeColumn) {
                                            // Bit 0x2000000 draws a bar whose length is the raw
                                            // value's magnitude over the column increment times
                                            // the cell width, rounded: 0.5 over increment 2 in a
                                            // 100 pixel cell gives 25. Negative values use
                                            // accentAlt and positive ones panelColor; NaN or a
                                            // value near zero draws no bar.
                                            if ((flags & 0x2000000) != 0) {
                                                double change = series.getRawValue(dataRow, col);

                                                if (change == change && (change > 1.0E-5 || change < -1.0E-5)) {
                                                    g.setColor(change < 0.0 ? palette.accentAlt : palette.panelColor);
                                                    g.drawLine(
                                                            x + 2,
                                                            rowBottom - this.itemHeight + pad,
                                                            (int) ((change < 0.0 ? -change : change) * cellWidth / series.getIncrement(col) + 0.5),
                                                            this.itemHeight - spacing
                                                    );
                                                }
                                            }

                                            // Column 0 of a model with a priority gets a status
                                            // mark whose color is chosen like the group marker's.
                                            if (base != null && col == 0 && hasPriority) {
                                                int statusColor = series.getRowColor(dataRow, this.baseColor, now, record, palette);

                                                if (fade != 0) {
                                                    statusColor = series.adjustTextColor(dataRow, 0, series.idOf(0), statusColor, now, record, false, palette);
                                                }

                                                if (statusColor == this.baseColor && (series.hiddenFlags == null || series.hiddenFlags[dataRow] == 0)) {
                                                    statusColor = Config.protocol.getSlotFor(base, palette);
                                                }

                                                if (statusColor == -1) {
                                                    statusColor = this.baseColor;
                                                }

                                                int status = base.getFlags();

                                                // The mark shows only for flags within 0xf1 and when
                                                // the model's anchor is 0 or 1024.
                                                if (hasPriority && (status & 0xf1) != 0 && (series.anchor == 0 || series.anchor == 1024)) {
                                                    drawStatusIcon(
                                                            g,
                                                            status,
                                                            spacing,
                                                            rowBottom - this.itemHeight,
                                                            statusColor,
                                                            statusColor,
                                                            pad
                                                    );
                                                }

                                                int trend = base.depth();

                                                // The two span columns are looked up once per call.
                                                // A value update in either of them within 3200 of
                                                // now frames the text, colored by the sign of
                                                // depth().
                                                if (trend != 0 && series.updateStamps[dataRow] > 0L) {
                                                    if (firstSlot == 512) {
                                                        firstSlot = series.columnOf(series.getSpan(1));
                                                    }

                                                    if (secondSlot == 512) {
                                                        secondSlot = series.columnOf(series.getSpan(2));
                                                    }

                                                    // frame the text while a recent update is fresh
                                                    if (firstSlot >= 0 && now - series.valueStamps[dataRow][firstSlot] < 3200L
                                                            || secondSlot >= 0 && now - series.valueStamps[dataRow][secondSlot] < 3200L) {
                                                        g.setColor(trend > 0 ? palette.panelColor : palette.accentAlt);
                                                        g.drawQuad(
                                                                textInset + x - border,
                                                                rowBottom - textOffset - fontHeight - pad,
                                                                textWidth + pad + border,
                                                                fontHeight + pad + border,
                                                                border,
                                                                border
                                                        );
                                                    }
                                                }
                                            }

                                            g.setColor(color);
                                            // Text with none of bits 0x6ff is left aligned at x +
                                            // textInset. Otherwise it is right aligned in the
                                            // cell, leaving room for a trend arrow and a badge.
                                            g.drawChars(
                                                    text,
                                                    ((flags & 0x6ff) == 0
                                                            ? pad
                                                            : inner
                                                            + pad
                                                            - textWidth
                                                            - (hasTrend ? Font.sideBearing - pad : 0)
                                                            - (hasBadge ? Font.margin + spacing : 0)
                                                            - textInset)
                                                            + (textInset - pad + x),
                                                    rowBottom - textOffset
                                            );

                                            int level;

                                            // Status icons on column 0 show only for levels
                                            // between Engine.oldKey and Engine.farFutureKey, not
                                            // while collapsed and not in mode 2; badgeWidth then
                                            // keeps the cell hit clear of them.
                                            if (col == 0
                                                    && this.showIcons
                                                    && record != null
                                                    && base != null
                                                    && !this.collapsed
                                                    && (level = base.getFlag(1)) > 0
                                                    && level >= Engine.oldKey
                                                    && level <= Engine.farFutureKey
                                                    && mode != 2) {
                                                int iconWidth = Font.sideBearing;
                                                badgeWidth = (hasTrend && !hasBadge ? Font.margin + border : Font.sideBearing - spacing) + iconWidth;
                                                int iconX = x + cellWidth - badgeWidth - pad;
                                                int iconY = rowBottom - this.itemHeight;

                                                FigurePainter.drawStatusIcons(
                                                        g,
                                                        iconX,
                                                        (this.itemHeight - Font.margin >> 1) + iconY,
                                                        base.getFlag(-1),
                                                        level,
                                                        true,
                                                        false
                                                );
                                            } else {
                                                badgeWidth = 0;
                                            }
                                        } else if (value > 0.0 && record != null) {
                                            badgeWidth = Font.margin;

                                            FigurePainter.drawStatusIcons(
                                                    g,
                                                    x + cellWidth - Font.margin - pad,
                                                    rowBottom - this.itemHeight + (this.itemHeight - Font.margin >> 1),
                                                    0,
                                                    (int) value,
                                                    false,
                                                    false
                                            );

                                            addHit(
                                                    layer,
                                                    base,
                                                    (row - this.headerRows + 1 << 10) + 1010,
                                                    x + cellWidth - badgeWidth,
                                                    rowBottom - this.itemHeight,
                                                    badgeWidth - border,
                                                    this.itemHeight,
                                                    -1,
                                                    false,
                                                    false,
                                                    false,
                                                    false,
                                                    null,
                                                    0,
                                                    1010,
                                                    0,
                                                    painter
                                            );
                                        } else {
                                            badgeWidth = 0;
                                        }

                                        // A row hit goes on column 0, on column id 0, or on any
                                        // column when side columns exist, and never on hidden
                                        // rows. Without side columns, columnId becomes -2 so that
                                        // side is 0.
                                        if ((record != null || this.includeEmpty)
                                                && (col == 0 || columnId == 0 || hasSideColumns)
                                                && (series.hiddenFlags == null || series.hiddenFlags[dataRow] == 0)) {
                                            if (!hasSideColumns) {
                                                columnId = -2;
                                            }

                                            int side;

                                            // side is 24 for series.lastCol, the column id itself
                                            // for the four side columns, and 0 otherwise. Side
                                            // hits are only added once Font.metricsReady is set.
                                            if (columnId == series.lastCol) {
                                                side = 24;
                                            } else if (columnId != series.floatMaxCol && columnId != series.closeCol
                                                    && columnId != series.floatMinCol && columnId != series.openCol) {
                                                side = 0;
                                            } else {
                                                side = columnId;
                                            }

                                            if (col == 0 || columnId == 0 || side != 0 && extendedHits) {
                                                // cellTop is computed from the row index and the
                                                // scroll instead of from rowBottom, so the hit
                                                // follows the unclipped row position.
                                                int cellTop = this.rowHeight + this.itemHeight * (row - this.headerRows) - this.dragDeltaY;

                                                // The hit spans the full width for the first column
                                                // with wideFirstColumn, or while collapsed;
                                                // otherwise the visible width minus badge and
                                                // marker.
                                                addHit(
                                                        layer,
                                                        this.useRoot ? record.root() : record,
                                                        (row - this.headerRows + 1 << 10) + col,
                                                        x + markWidth,
                                                        cellTop,
                                                        (col == 0 && this.wideFirstColumn || this.collapsed ? fullWidth : visibleWidth - badgeWidth) - markWidth,
                                                        MathUtil.min(height - cellTop, rowSpan),
                                                        -1,
                                                        false,
                                                        col == 0 || columnId == 0,
                                                        false,
                                                        false,
                                                        col == 0 && base != null ? base.alias : null,
                                                        cellWidth,
                                                        side,
                                                        !this.dimmed && menuOpen ? base != null ? base.getOptions() : record.getOptions() : 0,
                                                        painter
                                                );
                                            }

                                            if (badgeWidth > 0) {
                                                addHit(
                                                        layer,
                                                        base,
                                                        (row - this.headerRows + 1 << 10) + 1010,
                                                        x + cellWidth - badgeWidth - spacing,
                                                        rowBottom - this.itemHeight,
                                                        badgeWidth + pad,
                                                        this.itemHeight,
                                                        -1,
                                                        false,
                                                        false,
                                                        false,
                                                        false,
                                                        null,
                                                        0,
                                                        1010,
                                                        0,
                                                        painter
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Positions after column 0 restart from 0 plus its width.
                        if (col == 0) {
                            x = 0;
                            xAcc = 0;
                        }

                        x += this.renderSizes[col];
                        xAcc += this.renderSizes[col];
                    }
                }

                // The header pass subtracts the vertical scroll once, so every data row after it
                // is shifted by dragDeltaY while the header stays put.
                rowBottom += rowSpan;

                if (dataRow < 0) {
                    rowBottom -= this.dragDeltaY;
                }

                rowSpan = this.itemHeight;

                // Drawing stops once a row starts more than one row plus pad below the bottom.
                if (rowBottom > this.itemHeight + pad + height) {
                    break;
                }

                if (mode == 2) {
                    g.flushGraphics();

                    if (rowBottom > g.clipHeight + g.areaHeight) {
                        break;
                    }
                }

                if (lastRow && rowBottom >= pad + height) {
                    break;
                }

                // The next row span is cut to the height left plus one row.
                if (rowSpan > height - rowBottom + this.itemHeight) {
                    rowSpan = height - rowBottom + this.itemHeight;
                }
            }

            g.flushGraphics();
        }
    }

    /**
     * Paints the cell backgrounds, header bevels and the hover and sort marks column by column,
     * each from top to bottom, before drawRows draws text over them. It also sets frozenWidth,
     * which drawRows reads, and ends with shadow strips at the scroll edge, the right edge and the
     * top.
     */
    public void drawColumns(
            Graphics g,
            int firstRow,
            int lastRow,
            int mode,
            int hoverRow,
            int hoverColumn,
            HitSpot hover,
            long now,
            boolean clipLast,
            Skin palette
    ) {
        int availableWidth = this.bounds[2];
        int lineThickness = Font.padding;
        int spacing = Font.halfHeight;
        int border = Font.quarterHeight;
        int radius = Font.glyphHeight;

        if (radius < 2) {
            radius = 2;
        }

        int headerSplit = (this.rowHeight >> 1) + border;
        int columns = this.itemCount;
        int rowSpan = 0;
        int bottomEdge = this.bounds[3];
        MoveHistory series = this.model;
        int scrollStart = -1;

        // Models with override colors get the replacement table that matches a dark or bright
        // palette.
        if (series != null && series.overrideColors != null) {
            series.replacements = palette.dark ? series.darkColors : series.brightColors;
        }

        boolean hasGroupColumn = series.getGroupIdValue() > 0;
        int spanEnd = -1;
        int col = 0;
        boolean first = true;
        int y = 0;
        int lastLeft = 0;
        int left;
        int cellWidth;

        // pos runs across in pixels. Each pass handles one plain column together with the attached
        // columns after it, then moves col past them.
        for (int pos = 0; pos < availableWidth && col < columns; pos = left + cellWidth) {
            cellWidth = this.renderSizes[col];

            int columnId = series.ids[col];

            // The first scrolling column shifts by dragDeltaX; its unscrolled left is kept for the
            // shadow strip.
            if (col == this.frozenCount) {
                left = this.dragDeltaX + pos;
                scrollStart = pos;
            } else {
                left = pos;
            }

            int last = col;

            while (this.isLocked(last + 1)) {
                last++;
                cellWidth = this.renderSizes[last] + cellWidth;
            }

            // A group ending before frozenCount is the frozen lead group, and its width becomes
            // frozenWidth.
            if (last < this.frozenCount) {
                this.frozenWidth = cellWidth;
            }

            boolean frozen = col >= this.frozenCount && left < this.frozenWidth;

            y = 0;

            int span;

            // Spans are measured only for two-row headers on labelled columns.
            if (!this.multiColumn && this.headerRows < 2 || series == null || series.getLabel(col) == null) {
                span = cellWidth;
            } else if (spanEnd > 0 && spanEnd >= left + cellWidth) {
                span = -1;
            } else {
                span = this.measureSpan(col, cellWidth, series);
            }

            int sideIndex;

            // sideIndex numbers the four side columns 0 to 3 and the two spare ids 4 and 5; it
            // picks the tint for hidden-row shading.
            if (hasGroupColumn && series.spare != null) {
                if (columnId == series.floatMaxCol) {
                    sideIndex = 0;
                } else if (columnId == series.closeCol) {
                    sideIndex = 1;
                } else if (columnId == series.floatMinCol) {
                    sideIndex = 2;
                } else if (columnId == series.openCol) {
                    sideIndex = 3;
                } else if (columnId == series.spare[0]) {
                    sideIndex = 4;
                } else if (columnId == series.spare[1]) {
                    sideIndex = 5;
                } else {
                    sideIndex = -1;
                }
            } else {
                sideIndex = -1;
            }

            // Columns hidden under the frozen area (judged with the next column's width added),
            // columns without width and columns past the right edge are skipped.
            if ((last < this.frozenCount || (last + 1 < columns ? this.renderSizes[last + 1] : 0) + (left + span) > this.frozenWidth)
                    && cellWidth > 0 && left < availableWidth) {
                for (int row = firstRow; row <= lastRow; row = nextIndex(row)) {
                    int dataRow = row - this.headerRows;

                    if (dataRow >= this.rowCount) {
                        break;
                    }

                    // With the pinned extra row, reaching the last row or the bottom draws one
                    // more cell at lastLeft and ends the column.
                    if (clipLast && dataRow > 0
                            && (dataRow == lastRow - this.headerRows || MathUtil.min(this.dragDeltaY, 0) + y + rowSpan + rowSpan >= bottomEdge + lineThickness)) {
                        g.flushGraphics();
                        Painter.drawCell(
                                g,
                                lastLeft,
                                y,
                                cellWidth,
                                rowSpan,
                                this.selectColor,
                                this.shadowColor,
                                radius,
                                this.baseColor
                        );
                        break;
                    }

                    if (y + rowSpan >= 0) {
                        g.flushGraphics();

                        if (dataRow >= 0) {
                            int visibleHeight = this.itemHeight;
                            int cellHeight;

                            // The final row, and a row touching the bottom edge, are one pixel
                            // shorter.
                            if (y + visibleHeight < bottomEdge && dataRow + 1 != this.rowCount) {
                                cellHeight = visibleHeight;
                            } else {
                                cellHeight = visibleHeight - 1;
                            }

                            int top;

                            if (y < this.rowHeight) {
                                visibleHeight -= this.rowHeight - y;
                                top = this.rowHeight;
                            } else {
                                top = y;
                            }

                            if (visibleHeight > 0 && series != null && top < bottomEdge) {
                                int index = this.visibleIndices[dataRow];
                                GlyphRun record = series.getSeries(index);

                                if (record != null && this.useRoot) {
                                    record = record.root();
                                }

                                int defaultColor;
                                int fillColor;

                                // Indices below rowCount take the model's row color; others take
                                // selectColor.
                                if (this.rowCount > index) {
                                    defaultColor = series.getRowColor(index, this.baseColor, now, record, palette);
                                    fillColor = defaultColor;
                                } else {
                                    defaultColor = this.selectColor;
                                    fillColor = defaultColor;
                                }

                                // An anchor of 1024 colors every column by the protocol slot, 0
                                // only the first, and any other value the column with that id.
                                // Hidden rows keep the row color, and -1 from the protocol keeps
                                // it too.
                                if (record != null && series.anchor != -1
                                        && (series.anchor == 1024 || first && series.anchor == 0 || columnId == series.anchor)) {
                                    if (series.hiddenFlags == null || series.hiddenFlags[index] == 0) {
                                        fillColor = Config.protocol.getSlotFor(record.sibling, palette);
                                    }

                                    if (fillColor == -1) {
                                        fillColor = defaultColor;
                                    } else {
                                        defaultColor = fillColor;
                                    }
                                }

                                // Locked models, and rows last updated more than 640 from now,
                                // take the adjusted color; when unlocked, a changed color marks
                                // the parent for another redraw.
                                if (series.locked || series.updateStamps[index] > 0L && MathUtil.abs(now - series.updateStamps[index]) > 640L) {
                                    fillColor = series.adjustTextColor(index, col, columnId, defaultColor, now, record, false, palette);

                                    if (!series.locked && fillColor != defaultColor) {
                                        this.parentWidget.needsRedraw = true;
                                    }
                                }

                                if (fillColor == this.baseColor) {
                                    fillColor = series.mapValue(col, fillColor);
                                }

                                if (frozen) {
                                    g.fillRect(this.frozenWidth, top, left + cellWidth - this.frozenWidth, visibleHeight);
                                } else {
                                    g.fillRect(left, top, cellWidth, visibleHeight);
                                }

                                // Hidden rows in side columns get a two-color fill between tint
                                // and base, with weights level * 3 + 84 and (level + 1) * 3 + 85
                                // out of 100, so level 2 gives 90 and 94.
                                if (fillColor == this.baseColor && sideIndex >= 0 && this.model.hiddenFlags != null && this.model.hiddenFlags[index] > 0) {
                                    int level = this.model.hiddenFlags[index];
                                    int tint;

                                    if (sideIndex != 0 && sideIndex != 1 && sideIndex != 4) {
                                        tint = palette.sideAlt;
                                    } else {
                                        tint = palette.sideColor;
                                    }

                                    int topColor = ColorTone.blend(tint, this.baseColor, level * 3 + 84, 100);
                                    int background = this.baseColor;

                                    level++;
                                    g.fillQuad(left + border, y, cellWidth - border, cellHeight - border, topColor,
                                            ColorTone.blend(tint, background, level * 3 + 85, 100), 0, 0);

                                    fillColor = this.baseColor;
                                } else {
                                    Painter.drawCell(
                                            g,
                                            left,
                                            y,
                                            cellWidth,
                                            cellHeight,
                                            fillColor,
                                            fillColor == this.baseColor ? this.shadowColor : ColorTone.adjustBrightness(fillColor, -34),
                                            radius,
                                            fillColor == this.baseColor ? fillColor : ColorTone.adjustBrightness(fillColor, 17)
                                    );
                                }

                                // The hovered row gets a translucent overlay when it kept the base
                                // color.
                                if (row == hoverRow - 1 + this.headerRows && fillColor == this.baseColor) {
                                    g.drawArc(
                                            0x44000000 | palette.tones[5].fillAltColor,
                                            left,
                                            y,
                                            cellWidth,
                                            cellHeight,
                                            0
                                    );

                                    lastLeft = left;
                                } else {
                                    lastLeft = left;
                                }
                            }
                        } else if (last < columns) {
                            // splitTop is where the column's own header bevel begins: 0 normally,
                            // or headerSplit under a group bevel.
                            int splitTop = 0;

                            // Header shading is drawn only when the header band is in the painted
                            // range.
                            if (!this.lockedRows && this.useHighlight && firstRow <= this.headerRows) {
                                // For a two-row header, a spanning group gets a half-height bevel
                                // across its whole span, and the column's own bevel starts below
                                // it.
                                if ((this.multiColumn || this.headerRows == 2) && span != cellWidth) {
                                    if (span > 0) {
                                        spanEnd = span + left;

                                        if (frozen) {
                                            g.fillRect(this.frozenWidth, 0, left + span - this.frozenWidth, this.rowHeight);
                                        } else {
                                            g.fillRect(left, 0, span, this.rowHeight);
                                        }

                                        Painter.drawCell(
                                                g,
                                                left,
                                                0,
                                                span,
                                                headerSplit,
                                                this.bevelColor,
                                                this.shadowColor,
                                                radius,
                                                this.selectBorder
                                        );
                                    }

                                    splitTop = headerSplit;
                                }

                                if (cellWidth > 0) {
                                    if (frozen) {
                                        g.fillRect(this.frozenWidth, 0, left + cellWidth - this.frozenWidth, this.rowHeight);
                                    }

                                    Painter.drawCell(
                                            g,
                                            left,
                                            splitTop,
                                            cellWidth,
                                            this.rowHeight - splitTop,
                                            this.bevelColor,
                                            this.shadowColor,
                                            radius,
                                            this.selectBorder
                                    );

                                    // The hovered header cell is redrawn inset in selectColor; the
                                    // sort column also gets an arrow pointing by focusDirection.
                                    if (hover != null && hover.id == col) {
                                        Painter.drawCell(
                                                g,
                                                left,
                                                splitTop + lineThickness,
                                                cellWidth,
                                                this.rowHeight - splitTop - lineThickness,
                                                this.selectColor,
                                                this.shadowColor,
                                                radius,
                                                this.selectBorder
                                        );

                                        if (col == this.focusIndex && this.headerRows > 0 && this.headerRows >= firstRow) {
                                            Painter.drawSortArrow(
                                                    g,
                                                    (double) this.focusDirection,
                                                    left + cellWidth - (this.itemHeight >> 2),
                                                    this.rowHeight - lineThickness,
                                                    ColorTone.adjustBrightness(this.selectColor, 51),
                                                    this.itemHeight >> 1,
                                                    this.itemHeight >> 2
                                            );
                                            lastLeft = left;
                                        } else {
                                            lastLeft = left;
                                        }
                                    } else {
                                        if (col == this.focusIndex && this.headerRows > 0 && this.headerRows >= firstRow) {
                                            Painter.drawSortArrow(
                                                    g,
                                                    (double) this.focusDirection,
                                                    left + cellWidth - (this.itemHeight >> 2),
                                                    this.rowHeight - lineThickness,
                                                    ColorTone.adjustBrightness(this.selectColor, 51),
                                                    this.itemHeight >> 1,
                                                    this.itemHeight >> 2
                                            );
                                        }

                                        lastLeft = left;
                                    }
                                } else {
                                    lastLeft = left;
                                }
                            } else {
                                lastLeft = left;
                            }
                        }
                    }

                    // The header band advances by rowHeight and removes the vertical scroll once;
                    // data rows advance by itemHeight.
                    if (!this.lockedRows && row <= 0) {
                        rowSpan = this.rowHeight;
                    } else {
                        rowSpan = this.itemHeight;
                    }

                    if (row == 0) {
                        y -= this.dragDeltaY;
                    }

                    y += rowSpan;

                    // y stops at the bottom so the shadow strips below end there.
                    if (y > bottomEdge) {
                        y = bottomEdge;
                        break;
                    }

                    if (mode == 2) {
                        g.flushGraphics();

                        if (this.itemHeight + y > g.clipHeight + g.areaHeight) {
                            break;
                        }
                    }

                    if (clipLast && y >= bottomEdge + spacing) {
                        break;
                    }
                }
            }

            col = last + 1;
            first = false;
        }

        g.flushGraphics();

        // The shadow strip is half a quarter line, at least 1 pixel.
        int shadowStrip = border >> 1;

        if (shadowStrip < 1) {
            shadowStrip = 1;
        }

        // Shadows mark the scroll edge while scrolled sideways, and the right edge when the table
        // ends before its parent.
        if (scrollStart > 0 && this.dragDeltaX != 0) {
            g.fillQuad(scrollStart - shadowStrip, shadowStrip, shadowStrip, y - shadowStrip, this.baseColor, this.shadowColor, 1, 0);
        }

        if (this.parentWidget != null && this.bounds[0] + this.bounds[2] < this.parentWidget.bounds[2]) {
            g.fillQuad(availableWidth - shadowStrip, shadowStrip, shadowStrip, y - shadowStrip, this.baseColor, this.shadowColor, 1, 0);
        }

        g.fillQuad(0, 0, availableWidth, shadowStrip, this.shadowColor, this.baseColor, 0, 0);
    }

    /**
     * Draws the whole table: restyles when the skin changes, resorts, finds the hover, then draws
     * backgrounds, contents and, when needed, a scroll bar.
     */
    @Override
    public void paint(
            Graphics g,
            int layer,
            int[] clip,
            int mode,
            FigurePainter painter
    ) {
        Skin palette = g.stroke;

        // A new skin background restyles the list.
        if (palette.background != this.paletteId) {
            this.paletteId = palette.background;
            this.setStyle(this.styleIndex, palette);
        }

        int rows = this.rowCount;
        int end = rows + this.headerRows;

        // Nothing is drawn before the first fit, for an empty table, or while not repaintable.
        if (this.currentSizes != null && 0 < end && this.repaintable) {
            if (this.focusIndex >= 0 && this.focusIndex < this.itemCount && this.focusDirection != 0) {
                this.sortByFocus();
            }

            HitSpot hover = this.findTouchWidget(1);

            // A badge hit does not count as hover.
            if (hover != null && hover.id == 1010) {
                hover = null;
            }

            int hoverRow = this.getRowOf(hover);
            int hoverColumn = this.indexOfEvent(hover);
            long now = Config.now();

            // While collapsed, the selected row stands in for the hover row, offset by one as
            // getRowOf counts rows.
            if (this.collapsed && hoverRow < 0) {
                hoverRow = this.selectedIndex + 1;
            }

            this.itemHeight = Font.lineSpacing;
            boolean extraRow = this.hasExtraRow;

            // The pinned extra row is left out of the column pass range and handled through
            // clipLast.
            this.drawColumns(g, 0, end - (extraRow ? 1 : 0), mode, hoverRow, hoverColumn, hover, now, extraRow, palette);
            this.drawRows(g, layer, 0, end, mode, hoverRow, hoverColumn, hover, now, painter, rows, extraRow, palette);

            int focused;

            if (boundsChanged && painter != null && this == painter.hoverChild) {
                focused = 1;
            } else {
                focused = 0;
            }

            // Outside mode 2, a scroll bar is considered when it is enabled and the content fills
            // the height, or when this is the hovered child of a host with no background of its
            // own. It is drawn only when focused or when the rows overflow.
            if (mode != 2 && (this.showScrollbar && this.savedBounds[3] >= this.bounds[3] || focused != 0 && this.parentWidget != null
                    && !this.parentWidget.drawBackground && FigurePainter.activeChild == this)) {
                int pad = Font.padding;
                int visibleRows = (this.bounds[3] - this.rowHeight) / this.itemHeight;

                if (focused != 0 || visibleRows > 0 && this.itemHeight * rows + this.rowHeight > this.bounds[3]) {
                    int barWidth = this.bounds[2];
                    int barHeight = this.bounds[3];
                    // The bar offset includes the fling velocity, pushed away from zero.
                    int offset = this.dragDeltaY + (this.dragDeltaY < 0 ? this.velocityY : -this.velocityY);
                    int viewport = visibleRows * this.itemHeight;
                    int shownRows = MathUtil.max(this.rowCount, visibleRows);

                    FigurePainter.drawProgressBar(
                            g,
                            barWidth,
                            barHeight,
                            offset,
                            viewport,
                            this.itemHeight * shownRows,
                            pad,
                            this.rowHeight,
                            false,
                            this.velocityY != 0 || Component.boundsChanged,
                            0,
                            palette.tiles[focused != 0 ? 2 : 9]
                    );
                }
            }
        }
    }

    /**
     * Swaps the model and requests a refit; sizes and row count follow at the next measure.
     */
    public void setModel(MoveHistory model) {
        this.model = model;
        this.requested = true;
    }

    /**
     * Applies the answer to the edit that onHit began through editedItem. Events from
     * ListMenu.EMPTY, or with one fixed text, set a column override or a record flag from the
     * event value, or -1 otherwise. Other events post the text to the listener, pass the key to
     * the root host, or change the layout through setItemValue.
     */
    @Override
    public void onKeyDown(Event event) {
        boolean insertMode = false;
        Object target = event.getSource();
        String text = event.getText();

        if (this.editedItem != null) {

            if (target != ListMenu.EMPTY && !Colors.names[6][2].equals(text)) {

                // Events from the active root, for locked-row lists or data cells (ids from 1024),
                // post the text to the listener once and clear it afterwards.
                if (target == Component.activeRoot && (this.lockedRows || this.editedItem.id >= 1024)) {

                    if (this.listener != null) {
                        this.editedItem.text = text;

                        if (text != null) {
                            this.postEvent(this, this.editedItem.id, this.editedItem, 1);
                        }

                        this.editedItem.text = null;
                    }
                } else if (!Colors.names[1][1].equals(text) && (text == null || text.length() <= 0
                        || !Character.isDigit(text.charAt(0)))) {

                    // Text that does not start with a digit, other than one fixed entry, goes to
                    // the root host.
                    FigurePainter rootHost = this.findRootHost();

                    if (rootHost != null) {
                        rootHost.onKeyDown(event);
                    }
                } else {
                    // The fixed entry passes false to setItemValue and any other text passes true;
                    // the panel is then laid out again.
                    this.setItemValue(this.editedItem, text, !Colors.names[1][1].equals(text) ? true : insertMode);
                    Config.notifyChange(2);

                    FigurePainter panel = this.findRootPanel();

                    if (panel != null) {
                        panel.relayoutBounds();
                        panel.invalidate();
                    }
                }
            } else {

                // Header edits (ids below 1024) store an override on the model column and save the
                // layout only on a change; data cell edits set a flag on the edited record.
                int column = this.editedItem.id;
                int code;

                if (target == ListMenu.EMPTY) {
                    code = event.getValue();
                } else {
                    code = -1;
                }

                if (column < 1024) {
                    if (code != this.model.getOverride(column)) {
                        this.model.setOverride(column, code);
                        this.saveLayout();
                        Config.notifyChange(2);
                    }
                } else {
                    Config.protocol.setFlag((GlyphRun) this.editedItem.tag, code, true);
                    Config.notifyChange(4);
                }

                this.invalidate();
            }
        }
    }

    /**
     * Selects the row packed in the hit id and scrolls it into view; header ids give row -1 and
     * change nothing.
     */
    @Override
    public void onMessage(HitSpot item) {
        boolean scrolled = false;
        int row = (item.id >> 10) - 1;

        if (row >= 0) {
            scrolled = this.scrollToIndex(row, item, false);
            this.selectedIndex = row;
        }

        if (scrolled) {
            this.invalidate();
        }
    }

    /**
     * Routes a click by its hit id. 1010 runs an action on an Instrument tag; row hits and odd
     * header clicks begin an edit or run a side action; id 2 toggles a series group; other header
     * presses change the sort column.
     */
    @Override
    public void onHit(
            HitSpot item,
            int clicks,
            int px,
            int py,
            boolean pressed
    ) {
        int rowIndex = (item.id >> 10) - 1;
        // The low 10 bits hold the column and the rest the row plus one, so header hits have row
        // -1.
        int colIndex = item.id % 1024;

        if (this.paired && colIndex >= 512) {
            colIndex -= 512;
        }

        if (item.id == 1010) {
            if (pressed && item.tag instanceof Instrument) {
                Instrument quote = (Instrument) item.tag;
                Config.dispatchAction(47, quote.getEmpty(), null, true, 0, null, null, quote, this.findRootHost());
            }

            return;
        }

        if (rowIndex < 0) {
            // Resize handle ids fold back to their column.
            if (colIndex >= this.itemCount) {
                colIndex -= this.itemCount;
            }

            if (colIndex < 0) {
                return;
            }
        }

        // Presses on data rows always count; header presses count on odd click counts while the
        // list is neither dimmed nor collapsed.
        boolean plainRecordClick = pressed && (rowIndex >= 0 || clicks % 2 == 1 && !this.dimmed && !this.collapsed);

        if (plainRecordClick) {
            int kind = item.id >= 0 ? item.id : -1;

            // kind is the full hit id. A kind equal to one of the four side columns sets the
            // record's level to it and runs a side action: index 1 for floatMaxCol and closeCol, 0
            // for the other two.
            if (kind <= 0 || clicks != 0 || this.model.floatMaxCol < 0) {
                if (kind >= 0 && (kind == this.model.floatMaxCol || kind == this.model.floatMinCol
                        || kind == this.model.closeCol || kind == this.model.openCol)) {
                    Object target = item.tag;

                    if (target instanceof GlyphRun) {
                        ((GlyphRun) target).level = item.id;
                        ((GlyphRun) target).position = 0;
                    }

                    Config.runAction(
                            this,
                            AppConstants.sideKeys[kind != this.model.floatMaxCol && kind != this.model.closeCol ? 0 : 1],
                            item.tag,
                            null,
                            item,
                            false,
                            false,
                            false
                    );
                } else {
                    this.editedItem = item;
                    item.text = null;

                    // A click on the wide first column to the right of its own width and its
                    // attached columns is reported with clicks set to 10.
                    if (this.wideFirstColumn && colIndex == 0 && clicks == 0 && this.renderSizes != null) {
                        int offset = px - this.absoluteBounds[0];
                        int firstWidth = this.renderSizes[0];
                        int lockedWidth;

                        if (this.isLocked(1)) {
                            int secondWidth = this.renderSizes[1];
                            lockedWidth = (this.isLocked(2) ? this.renderSizes[2] : 0) + secondWidth;
                        } else {
                            lockedWidth = 0;
                        }

                        if (offset > lockedWidth + firstWidth) {
                            clicks = 10;
                        }
                    }

                    // Without a listener, header clicks open the item menu on the root screen.
                    if (this.listener != null) {
                        this.postEvent(this, item.id, item, clicks);
                    } else if (rowIndex < 0) {
                        Config.rootScreen.showItems(item, 1, this.parentWidget, null, false, false, 0, 0);
                    }
                }
            }
        } else if (item.id == 2) {
            if (this.model.getGroupIdValue() > 0) {
                this.model.toggleSeries((GlyphRun) item.tag);
                this.invalidate();
            }
        } else {
            if (item.id != 0 && this.listener != null) {
                this.postEvent(this.listener, this, item.id, item, 4);
            }

            // Header presses on editable lists cycle the sort. A new column starts at direction 1;
            // pressing it again flips to -1, and a further press back to 1 clears the sort.
            // Starting and flipping reset vertical scroll, and the order returns to identity so
            // paint resorts.
            if (rowIndex < 0 && !this.readOnly && !this.collapsed) {
                if (this.findRootHost() != null && FigurePainter.focusEntry == FigurePainter.previousEntry) {
                    if (this.focusIndex == colIndex) {
                        this.focusDirection *= -1;

                        if (this.focusDirection == 1) {
                            this.focusIndex = -1;
                        } else {
                            this.dragDeltaY = 0;
                        }
                    } else {
                        this.focusIndex = colIndex;
                        this.focusDirection = 1;
                        this.dragDeltaY = 0;
                    }

                    if (this.state != null) {
                        this.state[0] = this.focusDirection;
                    }

                    this.resetIndices(0);
                    this.invalidate();
                }
            } else if (this.listener != null) {
                this.selectedIndex = rowIndex;
                item.text = null;

                if (plainRecordClick) {
                    this.postEvent(this, item.id, item, clicks);
                }
            }
        }
    }

    /**
     * Builds a new layout from an edit on header column h; the first field of s gives the chosen
     * column id. groupSize counts h and up to two attached columns after it. The target index,
     * span and b go to Config.buildSelection, whose layout string is applied and saved. A sort
     * focus after h moves one right when b is true and one left otherwise, and a focus on h is
     * cleared.
     */
    public void setItemValue(
            HitSpot item,
            String s,
            boolean b
    ) {
        int span = 2;
        int h = item.id;

        if (this.paired && h < 1024 && h >= 512) {
            h -= 512;
        }

        int columnId = (int) Config.parseField(s, 0, 44, 0);
        // With wholeGroup, the target is h itself instead of the group's last column: b must be
        // true and the source column must carry bit 0x80000.
        boolean wholeGroup = b && (this.model.source.getValue(columnId) & 0x80000) != 0;
        int nextFlags = this.model.getFlags(h + 1);
        int secondFlags = this.model.getFlags(h + 2);
        int groupSize = hasLockFlags(nextFlags) ? (hasLockFlags(secondFlags) ? 3 : 2) : 1;
        // span is the group size, except that a three-column group whose next column carries
        // 0x80000 uses 2 when b is false.
        span = b || groupSize != 3 || (nextFlags & 0x80000) == 0 ? groupSize : 2;

        String layout = null;

        // Without b, a layout is built only when the model has more columns than the span, and not
        // when the target equals scrollAnchor.
        if (b || this.model.count > span) {
            int targetIndex = wholeGroup ? h : h + span - 1;

            // For b, target 0 with column id 0 becomes -1.
            if (b && targetIndex == 0 && columnId == 0) {
                targetIndex = -1;
            }

            if (b || targetIndex != this.scrollAnchor) {
                layout = Config.buildSelection(this.model.ids, targetIndex, columnId, b, b ? span : 1);
            }
        }

        if (this.focusIndex > h) {
            this.focusIndex = (b ? 1 : -1) + this.focusIndex;
        } else if (this.focusIndex == h) {
            this.focusIndex = -1;
            this.focusDirection = 1;
        }

        this.resetIndices(0);

        if (layout != null) {
            this.needsRedraw = true;
            this.setLayoutString(layout, true);
            this.saveLayout();
        }
    }

    /**
     * Switches between the full layout and a collapsed one. Collapsing keeps the current columns
     * in savedState, applies s if given while dropping any sort, and resets the order; expanding
     * restores savedState. Scroll is reset both ways. When collapsing without a dropped sort, the
     * given item is selected and scrolled to. dimmed follows collapsed.
     */
    public synchronized void setCollapsed(
            String s,
            boolean collapsed,
            GlyphRun item
    ) {
        int i = 0;

        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;

            if (this.model != null) {
                boolean hasGroup;

                if (this.model.shown && this.model.validCount > 0) {
                    hasGroup = true;
                } else {
                    hasGroup = false;
                }

                if (this.hasExtraRow != hasGroup || this.rowCount != (hasGroup ? 1 : 0) + this.model.validCount) {
                    this.updateRowCount(hasGroup);
                }
            }

            if (this.collapsed) {
                this.savedState = this.getTitle();

                if (s != null) {
                    if (this.focusIndex != -1) {
                        this.dragDeltaY = 0;
                        this.focusIndex = -1;
                        this.focusDirection = 1;
                        i = 1;
                    }

                    this.setLayoutString(s, true);
                }

                this.resetIndices(0);
            } else if (this.savedState != null) {
                this.setLayoutString(this.savedState, true);
            }

            this.resetDrag(0, 0);

            if (item != null && this.collapsed && i == 0) {
                this.selectedIndex = this.indexOfItem(item);
                this.scrollToIndex(this.selectedIndex, null, false);
            }

            this.dimmed = this.collapsed;
            this.invalidate();
        }
    }

    /**
     * Fixes the base sizes from outside; updateSizes no longer replaces them.
     */
    public void setSizes(int[] sizes) {
        this.customSizes = true;
        this.baseSizes = sizes;
    }

    /**
     * Keeps itemCount in step with the model's shown columns. Unless custom sizes are set, it
     * rebuilds base and current sizes from model.getSortKey whenever the given array's length
     * differs, then roughs in render sizes so the columns fit the width until measure refits them.
     */
    public void updateSizes(
            int[] is,
            int i
    ) {
        int k = 0;

        if (this.model != null) {
            int count = this.model.count - this.hiddenCount;

            if (!this.customSizes && (is == null || is.length != count)) {
                int[] base = new int[count];
                int[] current = new int[count];

                for (int c = 0; c < count; c++) {
                    base[c] = current[c] = this.model.getSortKey(c);
                }

                this.baseSizes = base;
                this.currentSizes = current;

                if (current != null) {
                    if (this.renderSizes == null || this.renderSizes.length != current.length) {
                        this.renderSizes = new int[current.length];
                    }

                    int available = this.bounds[2];
                    int used = 0;

                    for (; k < current.length; k++) {
                        int size = Font.scaleFromUnits(current[k], i);

                        if (k != 0 && (k != 1 || !this.isLocked(1)) && (k != 2 || !this.isLocked(1) || !this.isLocked(2))) {
                            if (this.isLocked(k)) {
                                size = Font.sideBearing;
                            } else if (used + size + Font.lineSpacing > available) {
                                size = MathUtil.max(Font.lineSpacing, available - used - Font.lineSpacing);
                            }
                        } else {
                            used += size;
                        }

                        this.renderSizes[k] = size;
                    }
                }

                // Any rebuild asks measure for a refit.
                this.requested = true;
            }

            this.itemCount = count;
        }
    }

    /**
     * Makes this the host's active child. Keys 3 and 7 become page moves (3 toward the top) and
     * actions 1 and 6 become row moves (1 toward the top), through dispatchFlag. Returns true only
     * when dispatchFlag does, and false for any other key.
     */
    @Override
    public boolean handleKey(
            int key,
            int keyChar,
            int action,
            boolean repeated,
            int modifiers
    ) {
        boolean handled = true;

        if (this.findRootHost() != null) {
            FigurePainter.activeChild = this;
        }

        return (key != 3 && key != 7
                ? action != 6 && action != 1 || !this.dispatchFlag(action == 1, true)
                : !this.dispatchFlag(key == 3, false)) ? false : handled;
    }

    /**
     * Moves dragDeltaY so that row i is in view with a margin of rows around it (two when z is
     * true), and returns whether the offset changed. With itemHeight 20, offset 100, i 3 and
     * margin 1, (3 - 1) * 20 - 100 = -60 moves the offset to 40. A row below the bottom moves the
     * offset down by the overflow, and near the top a small positive offset is pulled back by up
     * to one row.
     */
    public boolean scrollToIndex(
            int i,
            HitSpot item,
            boolean z
    ) {
        boolean changed = false;

        if (i >= 0) {
            int margin = z ? 2 : 1;
            int delta;

            if (i > 0 && (i - margin) * this.itemHeight - this.dragDeltaY < 0) {
                delta = (i - margin) * this.itemHeight - this.dragDeltaY;
            } else if (i < this.rowCount
                    && this.rowHeight + (i + margin) * this.itemHeight - this.dragDeltaY > this.bounds[3]) {
                int s = this.rowHeight;

                delta = (margin + i) * this.itemHeight + s - this.dragDeltaY - this.bounds[3];
            } else if (this.dragDeltaY > 0 && this.itemHeight * i - this.dragDeltaY < this.itemHeight) {
                delta = -MathUtil.min(this.dragDeltaY, this.itemHeight);
            } else {
                delta = 0;
            }

            this.dragDeltaY += delta;

            // With z, a move also snaps through resetDrag.
            if (delta != 0 && z) {
                this.resetDrag(0, 0);
            }

            if (delta != 0) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Passes the symbol to the model; on success it clears the selection, forces a resort and
     * scrolls to the top. A missing model or a rejected symbol returns false and changes nothing.
     */
    public boolean applyFilter(
            int i,
            String s
    ) {
        if (this.model == null || !this.model.setSymbol(i, s)) {
            return false;
        } else {
            this.selectedIndex = -1;
            this.cacheStamp = -1L;
            this.dragDeltaY = 0;
            this.invalidate();
            return true;
        }
    }

    /**
     * Like applyFilter, with the item's typeIndex and name; a null item returns false.
     */
    public boolean applyItem(GlyphRun item) {
        if (item == null || this.model == null || !this.model.setSymbol(item.typeIndex, item.name)) {
            return false;
        } else {
            this.selectedIndex = -1;
            this.cacheStamp = -1L;
            this.dragDeltaY = 0;
            this.invalidate();
            return true;
        }
    }

    /**
     * Handles a dragged header (order bits 0x6000, owned by this list) over the header zone,
     * claiming any point inside it with true. On drop, the column at from moves to the index of
     * the column under the drop point, and the new order is applied as a comma-joined layout and
     * saved.
     */
    @Override
    public boolean dispatchHit(
            HitSpot item,
            int x,
            int y,
            Component target,
            boolean drop
    ) {
        int localX = x - this.absoluteBounds[0];
        int localY = y - this.absoluteBounds[1];

        if ((item.order & 0x6000) != 0 && item.owner == this) {
            Font font = Font.leftFonts[0];
            int spacing = Font.halfHeight;
            int fontTop = font.glyphWidth;
            int lineCenter = spacing + (font.glyphAdvance + fontTop >> 1);

            // The zone is the whole height for fixedHeight lists, and otherwise the header band
            // plus three line centres.
            if (localY >= 0 && localY < (this.fixedHeight ? this.bounds[3] : this.rowHeight + lineCenter * 3)
                    && localX >= 0 && localX < this.bounds[2]) {
                if (drop) {
                    FigurePainter painter = (FigurePainter) target;

                    if (painter != null) {
                        int hitX = localX + this.absoluteBounds[0];
                        int originY = this.absoluteBounds[1];
                        // The probe point is the pointer height for fixedHeight lists, and just
                        // above the header bottom otherwise.
                        HitSpot hit = painter.entryAt(hitX, (this.fixedHeight ? localY - lineCenter : this.rowHeight - spacing) + originY, false);

                        if (hit != null) {
                            int from = item.id;
                            int to = hit.id;

                            if (to >= this.itemCount) {
                                to -= this.itemCount;
                            }

                            int[] ids = this.model.ids;
                            int length = ids.length;
                            TextBuilder builder = new TextBuilder();

                            if (to >= 0 && from >= 0 && to != from && to < length && from < length) {
                                // Removes the id at from, opens a gap at to and places it there:
                                // ids 10,11,12,13 with from 1 and to 3 give 10,12,13,11, and from
                                // 3 to 1 give 10,13,11,12.
                                int[] order = new int[length];
                                System.arraycopy(ids, 0, order, 0, from);
                                System.arraycopy(ids, from + 1, order, from, length - from - 1);
                                System.arraycopy(order, to, order, to + 1, length - to - 1);
                                order[to] = ids[from];

                                for (int k = 0; k < length; k++) {
                                    if (k > 0) {
                                        builder.append(',');
                                    }

                                    builder.appendInt(order[k]);
                                }

                                this.needsRedraw = true;
                                this.setLayoutString(builder.toString(), true);
                                this.saveLayout();
                                Config.notifyChange(2);
                                return true;
                            }
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reads up to 12 layout names from the engine table under name into labels, stopping at the
     * first record without a name or alias. It then applies the one at selectedIndex, or index 0
     * when selectedIndex is above the count, clears the unused slots and returns true. With no
     * names it returns false and leaves labels as they were.
     */
    public boolean loadLayout(
            String name,
            int selectedIndex,
            boolean applyToChart
    ) {
        int chosen = 0;
        OrderList table = Config.engine.getOrCreateTable(16, name, true, false);
        int labelCount;

        if (table != null) {
            this.layoutName = name;

            for (labelCount = 0; labelCount < table.size() && labelCount < 12; labelCount++) {
                GlyphRun record = table.getRecordAt(labelCount);

                if (record == null || record.name == null || record.alias == null) {
                    break;
                }

                if (this.labels == null) {
                    this.labels = new String[12];
                }

                this.labels[labelCount] = record.name;
            }
        } else {
            labelCount = 0;
        }

        if (labelCount > 0) {
            if (selectedIndex <= labelCount) {
                chosen = selectedIndex;
            }

            for (; labelCount < 12; labelCount++) {
                this.labels[labelCount] = null;
            }

            this.selectLabel(chosen, applyToChart);
            return true;
        }

        return chosen != 0;
    }

    /**
     * Looks up the layout record in two places and prefers the first for the layout string. While
     * collapsed, the string only replaces savedState, to be applied on expand. Returns false only
     * when neither record exists.
     */
    public boolean loadLayoutPair(
            String primaryLayoutKey,
            String fallbackTitle,
            boolean applyToChart
    ) {
        this.primaryLink = Config.getSetting(primaryLayoutKey, fallbackTitle, null);
        this.secondaryLink = Config.findRecordAlt(primaryLayoutKey, fallbackTitle, null);

        if (this.primaryLink == null && this.secondaryLink == null) {
            return false;
        }

        String layout = this.primaryLink != null ? this.primaryLink.alias : this.secondaryLink.alias;

        if (layout != null) {
            if (this.collapsed) {
                this.savedState = layout;
            } else {
                this.setLayoutString(layout, applyToChart);
            }
        }

        return true;
    }

    /**
     * Parses s into the model's columns. On a change it rebuilds the sizes, records the layout,
     * sets frozenCount to column 0 plus attached columns 1 and 2, and resets the sort stamp and
     * scroll. b then reloads the model and repaints even when nothing changed. Returns whether the
     * columns changed.
     */
    public boolean setLayoutString(
            String s,
            boolean b
    ) {
        int lockedCount = 2;
        boolean changed = this.model.parseColumns(s);

        if (changed) {
            this.updateSizes(null, 0);
            this.currentLayout = this.model.getColumns();
            this.requested = true;
            this.totalSize = this.sumSizes(this.baseSizes, 0);
            this.needsRedraw = true;

            if (this.isLocked(1)) {
                if (this.isLocked(2)) {
                    lockedCount = 3;
                }
            } else {
                lockedCount = 1;
            }

            this.frozenCount = lockedCount;
            this.cacheStamp = -1L;
            this.resetDrag(0, 0);
        }

        if (b) {
            this.model.reload(true);
            this.model.onToggle(true);
            this.invalidate();
        }

        return changed;
    }

    /**
     * When rows overflow, scrolls one row (z1) or a page, toward the top when z is set and toward
     * the bottom otherwise. The offset stays between 0 and (rowCount - visibleRows + 1) rows: 20
     * rows, 8 visible and height 20 allow up to 260. A row move on a list that cannot scroll moves
     * the focus to the neighbouring row instead and tells the host.
     */
    @Override
    public boolean dispatchFlag(
            boolean z,
            boolean z1
    ) {
        boolean result = true;
        int h = this.itemHeight;
        int savedScroll = this.dragDeltaY;

        this.moved = false;

        int scrolled;

        if (this.rowHeight + this.rowCount * h > this.bounds[3]) {
            int visibleRows = (this.bounds[3] - this.rowHeight) / h;
            int step;

            if (z1) {
                step = 1;
            } else {
                // A page is the number of visible rows, at least 1.
                step = (this.bounds[3] - this.rowHeight) / h;
            }

            if (step == 0) {
                step = 1;
            }

            int current = this.dragDeltaY;

            savedScroll = clamp((z ? -step : step) * this.itemHeight + current, h * (this.rowCount - visibleRows + 1));

            if (this.dragDeltaY != savedScroll) {
                this.dragDeltaY = savedScroll;
                this.invalidate();
            }

            scrolled = 1;
        } else {
            scrolled = 0;
        }

        if (z1 && scrolled == 0) {
            FigurePainter rootHost = this.findRootHost();

            if (rootHost != null) {
                HitSpot focus = FigurePainter.focusEntry;
                int focusRow = this.getRowOf(findTouchWidget(0));

                // The focus moves only while a neighbour exists in that direction.
                if (z && focusRow > 0 || !z && focusRow < this.rowCount) {
                    this.scrollToIndex((z ? -1 : 1) + focusRow, focus, true);
                    rootHost.dispatchHit(this, focus, z ? 1 : 6, false);
                    this.invalidate();
                    return result;
                }
            }
        }

        if (savedScroll != this.dragDeltaY) {
            this.dragDeltaY = savedScroll;
        }

        this.invalidate();

        if (savedScroll == this.dragDeltaY) {
            result = false;
        }

        return result;
    }

    /**
     * Sums the pixel sizes after scaling each unit entry; null gives 0.
     */
    int sumSizes(int[] is, int i) {
        int s = 0;

        int k = 0;

        while (is != null && k < is.length) {
            s += Font.scaleFromUnits(is[k], i);
            ++k;
        }

        return s;
    }

    /**
     * Maps a display row to its model row through visibleIndices; out of range gives null.
     */
    public GlyphRun getItemAt(int index) {
        return index >= 0 && index < this.rowCount ? this.model.getSeries(this.visibleIndices[index]) : null;
    }

    /**
     * getRowOf counts data rows from 1, so one is subtracted; header hits and hits owned by other
     * components give null.
     */
    public GlyphRun getItemForEvent(HitSpot item) {
        int index = this.getRowOf(item) - 1;
        return index >= 0 && index >= 0 && index < this.rowCount ? this.model.getSeries(this.visibleIndices[index]) : null;
    }

    /**
     * Resets drag state and syncs rowCount, then clamps the vertical offset so the last page stays
     * filled and rounds it to a whole row: with rows of 20, offset 47 becomes 40 and 51 becomes
     * 60.
     */
    @Override
    public void resetDrag(
            int i,
            int i2
    ) {
        super.resetDrag(i, i2);

        if (this.model != null) {
            boolean hasGroup;

            if (this.model.shown && this.model.validCount > 0) {
                hasGroup = true;
            } else {
                hasGroup = false;
            }

            if (this.hasExtraRow != hasGroup || this.rowCount != (!hasGroup ? 0 : 1) + this.model.validCount) {
                this.updateRowCount(hasGroup);
            }
        }

        int visibleRows = (this.bounds[3] - this.rowHeight) / this.itemHeight;

        if (visibleRows > this.rowCount) {
            this.dragDeltaY = 0;
        } else if (this.dragDeltaY + this.itemHeight * visibleRows > this.rowCount * this.itemHeight) {
            this.dragDeltaY = this.rowCount * this.itemHeight - visibleRows * this.itemHeight;
        } else if (this.dragDeltaY < 0) {
            this.dragDeltaY = 0;
        }

        this.dragDeltaY = this.itemHeight * ((this.dragDeltaY + this.itemHeight / 2) / this.itemHeight);
        this.clampScroll();
        this.invalidate();
    }

    /**
     * Restores the model stored under "tb" plus the suffix, then tries layouts in order: the named
     * table ("grc"), the key and title pair ("grr", "grk"), and the raw layout string ("cl"). An
     * exception keeps whatever was set before it.
     */
    public void loadState(
            ObjectHashMap values,
            String s
    ) {
        try {
            this.model = (MoveHistory) values.get("tb" + s);

            if (this.model != null && !this.loadLayout((String) values.get("grc" + s), 0, false)
                    && !this.loadLayoutPair((String) values.get("grr" + s), (String) values.get("grk" + s), false)) {
                this.setLayoutString((String) values.get("cl" + s), false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the display row showing item, or the record whose sibling it is, then selects it and
     * scrolls it into view; nothing happens when no row does.
     */
    public void revealItem(GlyphRun item) {
        if (item != null) {
            for (int i = 0; i < this.rowCount; ++i) {
                GlyphRun candidate = this.model.getSeries(this.visibleIndices[i]);
                if (candidate != null && (item == candidate || item == candidate.sibling)) {
                    this.selectedIndex = i;
                    this.scrollToIndex(i, null, false);
                    this.invalidate();
                    return;
                }
            }
        }
    }

    /**
     * Drops the selection when it shows item, before item leaves the model.
     */
    public void remove(GlyphRun item) {
        if (item != null && this.getItemAt(this.selectedIndex) == item) {
            this.selectedIndex = -1;
            this.invalidate();
        }
    }

    /**
     * Turns the model's mode on or off with the list; enabling also calls onDataAt with a time
     * 2560 before now.
     */
    @Override
    public void onEnabledChanged(boolean z) {
        if (this.model != null) {
            this.model.setMode(z);
            if (z) {
                this.model.onDataAt((Object) null, Config.now() - 2560L);
            }
        }
    }

    /**
     * Returns v limited to 0..max, testing 0 first.
     */
    protected int clamp(
            int v,
            int max
    ) {
        return v < 0 ? 0 : v > max ? max : v;
    }

    /**
     * Returns the model index, not the display row, of item or of the record whose sibling it is;
     * -1 when absent.
     */
    public int indexOfItem(GlyphRun item) {
        if (item != null && this.model != null) {
            for (int k = 0; k < this.model.validCount; ++k) {
                GlyphRun candidate = this.model.getSeries(k);
                if (candidate != null && (item == candidate || item == candidate.sibling)) {
                    return k;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the column in the low 10 bits, or -1 for null hits and hits owned by other
     * components.
     */
    public int indexOfEvent(HitSpot item) {
        return item != null && item.owner == this ? item.id % 1024 : -1;
    }

    protected void updateRowCount(boolean extraRow) {
        int count = MathUtil.min(this.maxItems, (extraRow ? 1 : 0) + this.model.validCount);
        if (this.rowCount != count) {
            this.needsRedraw = true;
            this.resetIndices(count);
            this.rowCount = count;
        }

        this.hasExtraRow = extraRow;
    }

    /**
     * Returns the display row showing model row i by linear search; -1 when i is out of range or
     * not found.
     */
    public int findVisibleIndex(int i) {
        if (i >= 0 && i < this.rowCount) {
            for (int k = 0; k < this.rowCount; ++k) {
                if (this.visibleIndices[k] == i) {
                    return k;
                }
            }
        }

        return -1;
    }

    /**
     * Returns id >> 10: the data row plus one for cell hits, 0 for header hits, and -1 for null
     * hits or hits owned by other components.
     */
    public int getRowOf(HitSpot item) {
        return item != null && item.owner == this ? item.id >> 10 : -1;
    }

    /**
     * A column is attached when its flags carry any bit of 0x84800; attached columns join the
     * plain column before them.
     */
    protected boolean isLocked(int i) {
        return (this.model.getFlags(i) & 0x84800) != 0;
    }

    /**
     * Writes the current layout string into primaryLink's alias, creating primaryLink from
     * layoutName and secondaryLink's name when needed. Nothing is saved while collapsed or without
     * secondaryLink.
     */
    protected void saveLayout() {
        if (this.secondaryLink != null && !this.collapsed) {
            String s = this.buildLayoutString();

            if (this.primaryLink == null) {
                this.primaryLink = Config.getSetting(this.layoutName, this.secondaryLink.name, s);
            }

            if (this.primaryLink != null) {
                this.primaryLink.alias = s;
            }
        }
    }

    /**
     * Same mask test as isLocked, applied to flags that were already read.
     */
    protected boolean hasLockFlags(int i) {
        return (i & 0x84800) != 0;
    }

    /**
     * Steps from any header row straight to the first data row, so the header band is one step:
     * with two header rows, 0 is followed by 2, 3, 4.
     */
    protected int nextIndex(int i) {
        return i < this.headerRows ? this.headerRows : i + 1;
    }

    /**
     * Stops repainting and turns the model's mode off before dropping the model.
     */
    @Override
    public void reset() {
        this.repaintable = false;

        MoveHistory series = this.model;

        if (series != null) {
            series.setMode(false);
            this.model = null;
        }

        super.reset();
    }

    /**
     * Returns the model's current column layout string.
     */
    public String getTitle() {
        return this.model.getColumns();
    }

    /**
     * Writes each shown column as its id, then :size when its base size differs from
     * model.getHistory (not for fixedHeight lists), then #override as the low 24 bits, giving for
     * example 5,7:120#3. Negative ids are left out.
     */
    public String buildLayoutString() {
        StringBuilder builder = new StringBuilder();

        for (int k = 0; k < this.model.count; ++k) {
            if (this.model.ids[k] >= 0) {
                if (k > 0) {
                    builder.append(',');
                }

                builder.append(this.model.ids[k]);

                if (!this.fixedHeight && this.baseSizes != null && this.baseSizes[k] != this.model.getHistory(k)) {
                    builder.append(':').append(this.baseSizes[k]);
                }

                int p = this.model.getOverride(k);

                if (p != -1) {
                    builder.append('#').append(Integer.toString(p & 16777215));
                }
            }
        }

        return builder.toString();
    }

    public void reloadLayout() {
        if (this.model != null) {
            // The list's layout as loadLayoutPair applied it (VO's me2cf.m_op kept over an expiry's reload), else
            // all the model's columns.
            GlyphRun link = this.primaryLink != null ? this.primaryLink : this.secondaryLink;
            this.setLayoutString(link != null && link.alias != null ? link.alias : this.model.getTitle(), false);
        }
    }

    /**
     * Drops the sort and restores model order; does nothing when no column is focused.
     */
    public void clearFocus() {
        if (this.focusIndex != -1) {
            this.focusIndex = -1;
            this.focusDirection = 1;
            this.resetIndices(0);
        }
    }

    /**
     * Sorts visibleIndices by the focus column only when the model synced after the last sort:
     * ascending for a negative direction, descending otherwise. The bound passed is rowCount minus
     * 1, or minus 2 with the extra row, and the model then resolves the sorted order. Without a
     * model the stamp is cleared so the next call tries again.
     */
    void sortByFocus() {
        int extra = 2;
        if (this.focusIndex >= 0 && this.focusIndex < this.itemCount && this.focusDirection != 0
                && (this.model == null || this.model.lastSync > this.cacheStamp)) {
            this.resetIndices(0);
            if (this.model != null) {
                this.cacheStamp = this.model.lastSync;
                if (this.focusDirection < 0) {
                    Config.sortIndicesAsc(this.visibleIndices, 0, this.rowCount - (!this.hasExtraRow ? 1 : extra), this.focusIndex, this.model);
                } else {
                    Config.sortIndicesDesc(this.visibleIndices, 0, this.rowCount - (!this.hasExtraRow ? 1 : extra), this.focusIndex, this.model);
                }

                this.model.resolveIndices(this.visibleIndices);
            } else {
                this.cacheStamp = -1L;
            }
        }
    }

    public String[] getLabels() {
        return this.labels;
    }

    /**
     * Keeps dragDeltaX at most velocityX. When negative, it goes no further left than lets the
     * columns' right edge reach the width minus velocityX: columns totalling 500, width 300 and
     * velocityX 0 give a limit of -200. In paired mode the first column is taken out and the
     * remaining width halved.
     */
    void clampScroll() {
        if (this.dragDeltaX > this.velocityX) {
            this.dragDeltaX = this.velocityX;
        } else {
            if (this.dragDeltaX < 0) {
                int first = 0;
                int s = 0;
                for (int k = 0; k < this.itemCount; ++k) {
                    int size = this.renderSizes[k];
                    if (k == 0 && this.paired) {
                        first = size;
                    }

                    s += size;
                }

                int w = this.bounds[2];
                if (this.paired) {
                    w = w - first >> 1;
                }

                if (this.dragDeltaX + s < w + first - this.velocityX) {
                    this.dragDeltaX = w + first - this.velocityX - s;
                }
            }
        }
    }

    /**
     * Clears the vertical offset and its drag state together, without the clamping and snapping
     * that resetDrag does.
     */
    public void resetScroll() {
        this.prevDragY = 0;
        this.dragDeltaY = 0;
        this.velocityY = 0;
    }

    public boolean isFixed() {
        return this.fixedHeight;
    }

}
