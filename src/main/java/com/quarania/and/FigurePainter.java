/*
 * Keeps a tree of child components and a pool of HitSpot entries that record clickable areas, and
 * routes presses, releases, hover moves and direction keys to those entries. It also draws
 * sprite-sheet icons, digit cells, a scroll thumb, a hover hint box and a tooltip. A full paint
 * from the root marks every entry dirty. At the end of that pass, compactEntries moves the entries
 * that are no longer dirty to the front and sets activeCount, the only range that entryAt,
 * moveFocus and isEntryEnabled scan. Focus, hover, tooltip and hint state live in static fields,
 * so all instances share them. A press goes through setLastPoint and its release through
 * clearChangeFlags, which activates the focused entry via selectEntry only when the release lands
 * on it or within Font.unit of it.
 */
package com.quarania.and;

public class FigurePainter extends Component {
    /**
     * tooltipEntry and tooltipOwner are static and shared by every instance; a root paint calls
     * drawTooltip only when tooltipOwner is that root and tooltipEntry is set.
     */
    public static HitSpot tooltipEntry;
    public static Component tooltipOwner;
    /**
     * Passed to the five-argument dispatchHit when drawTooltip decides whether to draw the
     * tooltip's two inner lines.
     */
    protected static Component tooltipRoot;
    /**
     * The focused entry for all instances. releaseEntry moves it through setFocusEntry and
     * setLastPoint assigns it directly; reset clears it only when it belongs to the painter being
     * reset.
     */
    public static HitSpot focusEntry;
    /**
     * Set in setLastPoint after a press. compactEntries never strips the owner of this entry or
     * focusEntry, and removeEntriesOf never releases them, so both survive a pass that marks them
     * dirty.
     */
    public static HitSpot previousEntry;
    /**
     * Entry under the pointer, kept by setLastPos, setLastPoint and releaseEntry; paint reads its
     * text for the hint box.
     */
    public static HitSpot hoverEntry;
    /**
     * The hint box is drawn by the root paint only when hintVisible is set, hintOwner is that root
     * and hintSuppressed is clear; setLastPoint suppresses it on each press and setLastPos lifts
     * the suppression when the pointer moves onto an entry other than the focused one.
     */
    public static boolean hintVisible;
    public static Component hintOwner;
    public static boolean hintSuppressed;
    /**
     * Cleared by setLastPoint, by clearChangeFlags when a key is held, by reset, and by
     * updateChild when the child it names is removed.
     */
    public static Component activeChild;
    /**
     * Set by setLastPoint after it has already run clearChangeFlags for a press on a hidden entry;
     * the next clearChangeFlags call clears it, redraws the focus and returns without selecting
     * anything.
     */
    protected static boolean deferredClick;
    /**
     * The sheets are static, loaded by the draw methods below on first use and then shared by all
     * instances.
     */
    public static Display arrowSheet;
    public static Display iconSheet;
    private static Display digitSheet;
    /**
     * Whether the last hovered entry was sticky; setLastPos redraws only when this or the hover
     * entry changes.
     */
    static boolean hoverState;
    public boolean locked;
    protected int spacing;
    /**
     * Number of live entries packed at the start of entries. obtainEntry raises it, compactEntries
     * recomputes it, invalidateEntries with all and reset set it to 0, and removeEntriesOf lowers
     * it.
     */
    protected int activeCount;
    /**
     * children holds childCount components in its first slots with no gaps; updateChild allocates
     * 64 slots and grows the array by 64.
     */
    protected Component[] children;
    protected int childCount;
    /**
     * Set by onPointerCancel and returned by getOwner.
     */
    public Component hoverChild;
    /**
     * Fixed 64 slots that may contain holes; findTopChild and entryAt scan from the last slot, so
     * higher slots take precedence.
     */
    protected Component[] overlays;
    public boolean modal;
    /**
     * The child that received the current press: the owner of the pressed entry, or the top
     * overlay child when no entry was hit. clearChangeFlags clears it on release.
     */
    protected Component focusChild;
    /**
     * Pool of hit entries. After compactEntries, the slots from activeCount on hold only null or
     * dirty entries.
     */
    protected HitSpot[] entries;

    /**
     * Per instance: only the first exception thrown by a child's paint is printed; later ones are
     * caught silently.
     */
    boolean errorLogged;

    /**
     * Grows the pool to the next multiple of 256 above idx and keeps old entries at the same
     * indices; it returns at once when entries is null or already longer than idx. The
     * constructor's empty array with idx 0 becomes 256 slots, and idx 300 gives ((300 >> 8) + 1)
     * << 8 = 512, since + binds tighter than <<.
     */
    private void ensureCapacity(int idx) {
        if (entries == null || entries.length > idx) return;
        HitSpot[] newArr = new HitSpot[(idx >> 8) + 1 << 8];
        System.arraycopy(entries, 0, newArr, 0, entries.length);
        entries = newArr;
    }

    /**
     * Draws one square cell of side Font.padding from the arrow sheet, with its right edge at sx,
     * vertically centred in a band of height offset that ends at sy. A zero value draws nothing. A
     * negative value picks the next cell along, and light mode moves four cells further. The whole
     * sheet is drawn shifted left by the cell's offset so that the chosen cell lands on the filled
     * square.
     */
    public static void drawTrendArrow(Graphics g, double value, int sx, int sy, int offset) {
        if (value == 0) {
            return;
        }
        // Loaded on the first call and kept in the static field afterwards.
        if (arrowSheet == null) {
            arrowSheet = Config.loadSprite(AppConstants.specFileNames[10]);
        }
        int width = Font.padding;
        int xi = 0;
        if (value < 0) {
            xi = width;
        }
        if (Skin.lightMode) {
            xi += width << 2;
        }
        if (width > 0) {
            // (offset - width) >> 1 is half the spare height, so the cell is centred: with offset
            // 20 and width 10, y = sy - 15 and the cell spans sy - 15 to sy - 5.
            int y = sy - (offset - (offset - width >> 1));
            g.fillRect(sx - width, y, width, width);
            // iconOffset, which drawStatusIcons sets on its first load to half the icon sheet's
            // width for a dark stroke, shifts this lookup as well.
            g.drawDisplay(arrowSheet, sx - xi - width - g.stroke.iconOffset, y);
        }

    }

    /**
     * Draws one digit-sheet cell for number / 3 (integer division), with the ones digit choosing
     * the column and the tens digit the row, then flushes the graphics. A negative number draws
     * nothing; 75 becomes 25, so column 5 of row 2 is shown.
     */
    public static void drawCounter(Graphics graphics, int number, int x, int y, int align) {
        if (number < 0) {
            return;
        }
        number /= 3;
        if (digitSheet == null) {
            digitSheet = Config.loadSprite(AppConstants.specFileNames[9]);
        }
        // Cells are Font.padding wide and Font.margin high; a zero margin skips drawing.
        int height = Font.margin;
        int xi = Font.padding * (number % 10);
        int yi = height * (number / 10);
        if (height > 0) {
            int y2 = y - height;
            graphics.fillRect(x, y2, Font.padding, height);
            graphics.drawDisplay(digitSheet, x - xi, y2 - yi);
            graphics.flushGraphics();
        }
    }

    /**
     * Draws a scroll thumb with fillArc whose length and position follow the visible share of the
     * content. The thumb starts at viewSize * scrollPos / contentSize and is viewSize * viewSize /
     * contentSize minus two bar widths long, but at least four bar widths. It is then kept between
     * one bar width and trackLength - thumbSize - trackStart. Example: view 200, content 800,
     * position 400 and bar 4 give start 100 and length 50 - 8 = 42.
     */
    public static void drawProgressBar(Graphics graphics,
                                       int x, int trackLength, int scrollPos, int viewSize,
                                       int contentSize, int scrollBarSize, int trackStart,
                                       boolean pivot, boolean fully,
                                       int align, int color) {
        // Nothing is drawn while the layout is locked.
        if (Component.layoutLocked) {
            return;
        }
        // Returns when there is no content, or when the view has no size or shows everything and
        // fully is false; fully forces a thumb only in the second case.
        if (contentSize <= 0 || (viewSize <= 0 || viewSize >= contentSize) && !fully) {
            return;
        }
        int thumbStart = viewSize * scrollPos / contentSize;
        int thumbSize = viewSize * viewSize / contentSize - scrollBarSize - scrollBarSize;
        if (thumbSize < scrollBarSize << 2) {
            thumbSize = scrollBarSize << 2;
        }
        if (thumbStart < scrollBarSize) {
            thumbStart = scrollBarSize;
        }
        if (thumbStart > trackLength - thumbSize - trackStart) {
            thumbStart = trackLength - thumbSize - trackStart;
        }
        // The colour read here is restored at the end, after setStroke has applied the thumb
        // colour.
        int oldColor = graphics.getColor();
        graphics.setStroke(color);
        // Alignment 0 draws a vertical bar two bar widths left of x; pivot mirrors the thumb so
        // that it is measured from the far end of the track.
        if (align == 0) {
            if (pivot) {
                thumbStart = trackLength - trackStart - thumbStart - thumbSize;
            }
            thumbStart += trackStart;
            int barX = x - scrollBarSize - scrollBarSize;
            if (scrollBarSize > 0 && thumbSize > 0) {
                graphics.fillArc(barX - (scrollBarSize >> 1) - 1, thumbStart, scrollBarSize << 1, thumbSize, scrollBarSize, scrollBarSize);
            }
        } else {
            // Any other alignment draws a horizontal bar whose y is derived from trackLength, with
            // the thumb running along x and no mirroring.
            thumbStart += trackStart;
            int barY = trackLength - scrollBarSize - scrollBarSize;
            if (scrollBarSize > 0 && thumbSize > 0) {
                graphics.fillArc(thumbStart, barY - (scrollBarSize >> 1) - 1, thumbSize, scrollBarSize << 1, scrollBarSize, scrollBarSize);
            }
        }
        graphics.setColor(oldColor);
    }

    /**
     * Same cell lookup as drawCounter, but on the number as given and without flushing: 37 shows
     * column 7 of row 3. Negative numbers draw nothing.
     */
    public static void drawNumber(Graphics graphics, int number, int x, int y, int align, boolean unused) {
        if (number < 0) {
            return;
        }
        if (digitSheet == null) {
            digitSheet = Config.loadSprite(AppConstants.specFileNames[9]);
        }
        int height = Font.margin;
        int xi = Font.padding * (number % 10);
        int yi = height * (number / 10);
        if (height > 0) {
            int y2 = y - height;
            graphics.fillRect(x, y2, Font.padding, height);
            graphics.drawDisplay(digitSheet, x - xi, y2 - yi);
        }
    }

    /**
     * Draws a composite icon from statusCode. The two lowest decimal digits form a number drawn as
     * digit cells, and the next two digits minus one choose a group cell: 523 gives number 23 and
     * group 4. Codes whose group falls outside 0 to 11 draw nothing, and so does a square for
     * which g.clipOverlaps reports no overlap. Cells are Font.margin square on the icon sheet;
     * digit cells are Font.padding square, starting six digit rows down.
     */
    public static void drawStatusIcons(Graphics g, int x, int y, int offset, int statusCode, boolean withBg, boolean withBorder) {
        int iconId = statusCode % 100;
        int groupId = (statusCode / 100) % 100 - 1;
        int size = Font.margin;
        if (groupId < 0 || groupId > 11 || !g.clipOverlaps(x, y, size, size)) {
            return;
        }
        // On the first load with a dark stroke, iconOffset becomes half the sheet's width, which
        // shifts every later lookup on this stroke by that amount; a light stroke keeps its
        // existing offset.
        if (iconSheet == null) {
            iconSheet = Config.loadSprite(AppConstants.specFileNames[11]);
            if (g.stroke.dark && iconSheet != null) {
                g.stroke.iconOffset = iconSheet.getWidth() >> 1;
            }
        }
        // offset picks one of three background cells in row zero: offset 4 gives column 1.
        int offsetX = offset % 3 * size;
        int centerX = g.stroke.iconOffset;
        // Code 111 shows only the cell at column 0, six cell heights down, instead of the
        // background, group and digit cells.
        if (statusCode == 111) {
            g.fillRect(x, y, size, size);
            g.drawDisplay(iconSheet, x - 0 - centerX, y - size * 6);
        } else {
            g.fillRect(x, y, size, size);
            g.drawDisplay(iconSheet, x - offsetX - centerX, y - 0);
            // Groups are laid out four per row in rows one to three: group 4 sits at column 0, row
            // 2.
            int groupOffsetX = size * (groupId % 4);
            int groupOffsetY = size * ((groupId / 4) + 1);
            g.drawDisplay(iconSheet, x - groupOffsetX - centerX, y - groupOffsetY);
            // An extra cell from column 3 of row zero is drawn when withBg is set and
            // Engine.todayKey is greater than the whole status code.
            if (withBg && Engine.todayKey > statusCode) {
                g.drawDisplay(iconSheet, x - (size * 3) - centerX, y);
            }
            // The ones digit is always drawn, and the tens digit only when it is non-zero, with
            // five digit cells per row. For 23 the ones digit is column 3 and the tens digit
            // column 2, both in the first digit row. A lone ones digit is shifted right by a
            // quarter cell; one with a tens digit is shifted by half a cell.
            int lastDigit = iconId % 10;
            int firstDigit = iconId / 10;
            // paddingX is 3/16 of the cell in two parts: for a 32-pixel cell, 2 + 4 = 6.
            int paddingX = (size >> 4) + (size >> 3);
            int digitSize = Font.padding;
            int offset1x = digitSize * (lastDigit % 5);
            int offset1y = digitSize * ((lastDigit / 5) + 6);
            int shift = digitSize >> (firstDigit == 0 ? 2 : 1);
            g.fillRect(x + paddingX, paddingX + (y + paddingX), digitSize, digitSize);
            g.drawDisplay(iconSheet, shift + (x - offset1x) - centerX, y - offset1y);
            if (firstDigit != 0) {
                int offset2x = firstDigit % 5 * digitSize;
                int offset2y = ((firstDigit / 5) + 6) * digitSize;
                g.drawDisplay(iconSheet, x - offset2x - centerX, y - offset2y);
            }
        }
        // withBorder only adds a flush after drawing.
        if (withBorder) {
            g.flushGraphics();
        }
    }

    /**
     * Draws one cell of ChartRow's icon sheet, eight cells per row, vertically centred in a band
     * of the given height starting at y. Sprite 19 is column 3, row 2; with height 40 and a
     * 24-pixel cell it sits 8 pixels below y.
     */
    public static void drawSpriteCell(Graphics graphics, int spriteId, int x, int y, int height, boolean active) {
        int cellSize = Font.margin;
        graphics.fillRect(x, (height - cellSize >> 1) + y, cellSize, cellSize);
        graphics.drawDisplay(ChartRow.iconSheet, x - ((spriteId % 8) * cellSize) - graphics.stroke.iconOffset, (height - cellSize >> 1) + y - (cellSize * (spriteId / 8)));
    }

    /**
     * Turns a direction code into the single bit that moveFocus tests against navMask and
     * blockMask. Going by moveFocus, 1 moves up, 2 left, 5 right and 6 down; any other code gives
     * 0, which matches no bit.
     */
    static int mapDirectionMask(int dir) {
        switch (dir) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
        }
        return 0;
    }

    /**
     * Starts with an empty pool, which the first obtainEntry grows to 256 slots. needsRedraw is
     * set so that the first forced root paint runs in full mode.
     */
    public FigurePainter() {
        this.entries = new HitSpot[0];
        this.spacing = 8;
        this.needsRedraw = true;
    }

    /**
     * Packs live entries to the front of the pool and sets activeCount to their number. Each null
     * or dirty slot takes the next live entry found after it, and that entry is counted where it
     * lands, so none is counted twice. A dirty entry that has an owner and is neither focusEntry
     * nor previousEntry loses its owner and tag, which frees it for obtainEntry's second pass.
     * Example: [A, dirty B, C] becomes [A, C, B] with activeCount 2 and B stripped.
     */
    protected void compactEntries() {
        int activeIdx = 0;
        int total = 0;
        if (this.entries != null) {
            total = this.entries.length;
        }
        if (total <= 0) {
            return;
        }
        HitSpot focus = focusEntry;
        HitSpot prev = previousEntry;
        for (int i = 0; i < total; i++) {
            HitSpot curr = this.entries[i];
            if (curr == null || curr.dirty) {
                for (int j = i + 1; j < total; j++) {
                    HitSpot swap = this.entries[j];
                    if (swap != null && !swap.dirty) {
                        this.entries[j] = curr;
                        this.entries[i] = swap;
                        activeIdx++;
                        break;
                    }
                }
                if (curr != null && curr != focus && curr != prev &&
                        (curr.owner != null)) {
                    curr.owner = null;
                    curr.tag = null;
                }
            } else {
                activeIdx++;
            }
        }
        this.activeCount = activeIdx;
    }

    /**
     * Under the shared lock, releases every entry whose owner is still alive but no longer lies
     * under this painter; entries with no owner or a disposed owner are left as they are.
     */
    public void pruneEntries() {
        synchronized (lock) {
            if (this.entries == null) {
                return;
            }
            for (int i = 0; i < this.entries.length; i++) {
                HitSpot h = this.entries[i];
                Component c = h == null ? null : h.owner;
                if (c == null || c.disposed) {
                    continue;
                }
                if (!c.isDescendantOf(this)) {
                    h.release();
                }
            }
        }
    }

    public void clearFocusEntry() {
        focusEntry = null;
    }

    /**
     * Returns null here, so the drag-owner branches of dispatchHit do nothing for this class
     * unless a subclass overrides this method.
     */
    public Component getDragOwner() {
        return null;
    }

    /** A row's hit in a menu or a pick list: the row is its id and its index, which their onHit reads. */
    public HitSpot drawLabel(int kind, Object tag, int row, int x, int y, int width, int height, FigurePainter painter) {
        return addHit(kind, tag, row, x, y, width, height, -1, false, false, false, false, null, 0, row, 0, painter);
    }

    /**
     * Returns the entry to use for one clickable area and keeps the same HitSpot object across
     * repaints when the area comes back with the same id, owner and tag. Only actionType 1 gets an
     * entry; any other type, or a null pool, returns null. An entry taken from past activeCount is
     * swapped into slot activeCount, and activeCount grows by one.
     */
    public HitSpot obtainEntry(int actionType, Component owner, Object tag, int entryHash, int x, int y, int width, int height, int order, boolean clickable, boolean repaintable, boolean longClickable, boolean contextHighlight, String hotkey, int keyCode, int style, int priority) {
        HitSpot result = null;
        if (actionType == 1 && this.entries != null) {
            int middleIdx;
            // Growing whenever the pool is full guarantees activeCount < total below, so the
            // fallback always finds a slot.
            if (this.entries.length <= this.activeCount) {
                ensureCapacity(this.activeCount);
            }
            int total = 0;
            if (this.entries == null) {
                total = 0;
            } else {
                total = this.entries.length;
            }
            HitSpot found;

            // first pass reuses an entry of the same owner, second pass takes a free one
            for (int pass = 0; pass < 2 && result == null; pass++, result = found) {
                // found starts from result, and the loop's update copies it back into result, so
                // the loop stops after the first pass that finds an entry.
                found = result;
                for (int i = 0; i < total; i++) {
                    HitSpot curr = this.entries[i];
                    // Owner and tag are matched by identity, not equals.
                    if (curr != null && (
                            pass == 0 && curr.id == entryHash &&
                                    owner == curr.owner && tag == curr.tag ||
                                    pass == 1 && curr.owner == null)) {
                        // An entry below activeCount stays where it is and the count is unchanged;
                        // the count grows only when the entry sat exactly at activeCount or was
                        // swapped there.
                        if (i > this.activeCount) {
                            HitSpot swap = this.entries[this.activeCount];
                            this.entries[this.activeCount] = curr;
                            this.entries[i] = swap;
                            curr.reuse(entryHash, x, y, width, height, order, clickable, repaintable,
                                    longClickable, contextHighlight, hotkey, keyCode, style, tag, i, priority);
                            middleIdx = this.activeCount;
                            this.activeCount = middleIdx + 1;
                        } else {
                            curr.reuse(entryHash, x, y, width, height, order, clickable, repaintable,
                                    longClickable, contextHighlight, hotkey, keyCode, style, tag, i, priority);
                            if (i == this.activeCount) {
                                this.activeCount++;
                            }
                        }
                        curr.owner = owner;
                        found = curr;
                        break;
                    }
                }
            }
            // Nothing reusable was found, so a new entry goes into slot activeCount. An entry
            // already there moves to the first null slot after it; when there is none, it loses
            // its owner and tag and drops out of the pool.
            if (result == null && this.activeCount < total) {
                HitSpot swap = this.entries[this.activeCount];
                if (swap != null) {
                    for (int i = this.activeCount + 1; i < total; i++) {
                        if (this.entries[i] == null) {
                            this.entries[i] = swap;
                            swap = null;
                            break;
                        }
                    }
                    if (swap != null) {
                        swap.owner = null;
                        swap.tag = null;
                    }
                }
                result = new HitSpot(tag, owner, entryHash, x, y, width,
                        height, order, clickable, repaintable, longClickable, hotkey, priority);
                // The style argument is stored as the entry's index, the field that selectEntry,
                // entryAt and dispatchHit test.
                result.index = style;
                this.entries[this.activeCount++] = result;
            }
        }
        return result;
    }

    /**
     * Makes target the focus and runs it. A target whose index is 1072 or 1080 is neither focused
     * nor dispatched here. It is dispatched when longClick is false or when it was already the
     * focus. With longClick and a matching key (mouse key 1, or isTouch differing from
     * target.hidden), its owner is scrolled into view unless selected and then notified; otherwise
     * the target and the old focus are redrawn. Always returns target, null included.
     */
    public HitSpot selectEntry(HitSpot target, int mouseKey, int pressX, int pressY, boolean longClick, boolean isTouch) {
        HitSpot retEntry = null;
        // focusedComponent is dropped when there is no target, or when the target belongs outside
        // activeRoot, has no visible child and has an index below 1072.
        if (focusedComponent != null && (target == null || (target.owner != activeRoot && !target.hasVisibleChild() && target.index < 1072))) {
            focusedComponent = null;
        }
        if (target != null && target.index != 1072 && target.index != 1080) {
            boolean flag = focusEntry == target;
            retEntry = focusEntry;
            releaseEntry(target, false);
            if (!longClick || flag) {
                target.dispatch();
                if (retEntry != null && retEntry != target) {
                    retEntry.draw(this);
                }
            }
        }
        if (longClick && target != null && (mouseKey == 1 || isTouch != target.hidden)) {
            Component widget = target.owner;
            if (widget == null || !widget.selected) {
                ensureVisible(widget);
            }
            // The key passed on becomes 10013 when a previous entry exists and the visible dialog
            // widget is tagged with this owner.
            target.notifyOwner(previousEntry != null && widget != null && dialogWidget.visible &&
                    dialogWidget.tagWidget == widget ? 10013 : mouseKey, pressX, pressY, true);
        } else if (target != null) {
            target.draw(this);
            if (retEntry != null && retEntry != target) {
                retEntry.draw(this);
            }
        }
        return target;
    }

    /**
     * Finds the entry that a direction key should move to. Only the root host does the work: any
     * other instance forwards to it, and without a root host the result is null. A drag owner in
     * widgetState 41 takes the key itself and nothing is returned. When there is a current entry
     * and the call is not already handled, the source's widget resolves it; otherwise the root's
     * area is scanned in steps of 4 * Font.unit, starting from the current entry.
     */
    @Override
    public HitSpot dispatchHit(Component source, HitSpot curEntry, int direction, boolean alreadyHandled) {
        HitSpot entry;
        Desktop screen = this.findRootHost();
        if (screen == null || screen != this) {
            if (screen != null) {
                return screen.dispatchHit(source, curEntry, direction, alreadyHandled);
            }
            return null;
        }
        // The widget asked first is the source's listener when that is a Component, else its
        // parent widget.
        Component sourceWidget = source == null ? null : source.listener instanceof Component ? (Component) source.listener : source.parentWidget;
        Component dragOwner = this.getDragOwner();
        boolean hasDragOwner = dragOwner != null;
        if (dragOwner != null && dragOwner.widgetState == 41) {
            dragOwner.handleKey(direction == 10 ? 10 : 0, 0, direction, true, 0);
            return null;
        }
        if (curEntry != null && !hasDragOwner && !alreadyHandled) {
            entry = null;
            if (sourceWidget != null && sourceWidget != this) {
                // alreadyHandled is passed as true, so if this call reaches this method again it
                // goes straight to the scan instead of asking again.
                entry = sourceWidget.dispatchHit(source, curEntry, direction, true);
            }
            // A changed result takes the focus, and a focusable owner in widgetState 3 gets a
            // synthetic press at (-1, -1).
            if (entry != curEntry) {
                screen.releaseEntry(entry, false);
            }
            Component e = entry == null ? null : entry.owner;
            if (e != null && entry != curEntry && e.widgetState == 3 && e.focusable) {
                e.onPointerDown(-1, -1, true, false);
            }
            return entry;
        }
        int paddingX = Font.unit;
        int paddingY = Font.quarterHeight;
        int stepX = paddingX * 4;
        // signX -1 scans backwards for direction 1 and the back key; the single-column directions
        // 1, 6 and 8 test only the first column of each row.
        int signX = direction != 1 && direction != Config.backKey ? 1 : -1;
        boolean singleColumn = direction == 1 || direction == 6 || direction == 8;
        int boundsW = screen.bounds[2];
        int boundsH = screen.bounds[3];
        // The first row starts at the current entry: its middle when scanning forward, its left
        // and top edges when scanning backward, and always its left edge for single-column
        // directions.
        int startX = curEntry == null ? 0 : curEntry.left + (singleColumn ? 0 : (signX == -1 ? 0 : curEntry.width >> 1));
        int startY = curEntry == null ? 0 : curEntry.top + (signX == -1 ? 0 : curEntry.height >> 1);
        if (dragOwner != null) {
            dragOwner = screen.findContainer(dragOwner);
        }
        // A root with no width or height cannot be scanned.
        if (boundsW == 0 || boundsH == 0) {
            return null;
        }
        // scan the screen in a grid, wrapping around once for the paging keys
        boolean canWrap = direction == Config.forwardKey || direction == Config.backKey;
        for (int row = 0; row <= boundsH + stepX; row += stepX) {
            // y is taken modulo the root's height, so a forward scan past the bottom continues
            // from the top.
            int y = (row * signX + startY) % boundsH;
            for (int col = 0; col < boundsW; col += stepX) {
                int x = col * signX + startX;
                if (x > boundsW || x < 0) {
                    break;
                }
                entry = screen.entryAt(x, y, false);
                // A hit counts only when it is not the current entry, has index 0, and has a
                // focusable owner that is not in widgetState 10 and not marked skipFocus. When
                // there is a drag owner, the hit must also lie under that owner's container.
                if (entry != null && entry != curEntry && entry.owner != null && ((dragOwner == null) || entry.owner.isDescendantOf(dragOwner)) &&
                        entry.owner.focusable && entry.owner.widgetState != 10 && entry.index == 0 && !entry.owner.skipFocus) {
                    screen.releaseEntry(entry, false);
                    Component e = entry == null ? null : entry.owner;
                    if (e != null && entry != curEntry && e.widgetState == 3 && e.focusable) {
                        e.onPointerDown(-1, -1, true, false);
                    }
                    return entry;
                }
                if (singleColumn) {
                    break;
                }
            }
            // After the first row, whole rows are scanned. Forward, each row starts at the left
            // edge paddingY below the current entry; backward, it starts at the right edge less
            // paddingY, paddingY above the entry.
            if (row == 0) {
                startX = 0;
                if (curEntry != null) {
                    if (signX > 0) {
                        startY = curEntry.top + curEntry.height + paddingY;
                        startX = 0;
                    } else {
                        startY = curEntry.top - paddingY;
                        startX = boundsW - paddingY;
                    }
                }
            }
            // row is reset to 0 and canWrap cleared, so the second sweep starts at stepX after the
            // loop's step and cannot wrap again.
            if (row > boundsH && canWrap) {
                if (signX < 0) {
                    startY = bounds[2];
                    startX = bounds[3];
                    signX = -1;
                } else {
                    startY = 0;
                    signX = 1;
                    startX = 0;
                }
                canWrap = false;
                row = 0;
            }
        }
        return null;
    }

    /**
     * Returns the direct child under (x, y), trying children from the highest index down, the
     * order in which paint draws them last first. Null, non-repaintable, invisible and
     * non-focusable children are skipped, and touch mode accepts points within halfSpace + unit of
     * a child. A nested FigurePainter is searched further: normally its deepest hit is returned,
     * but with excludeOverlays only a hit that is one of this painter's overlays is returned, and
     * otherwise the nested painter itself.
     */
    public Component findChildAt(int x, int y, boolean touch, boolean excludeOverlays) {
        if (this.children != null) {
            int childCount = this.childCount;
            int margin = Font.halfSpace + Font.unit;
            for (int i = childCount - 1; i >= 0; --i) {
                Component curr = this.children[i];
                if (curr == null || !curr.repaintable ||
                        !curr.visible || !curr.focusable) continue;
                boolean contains = touch ? curr.containsPoint(x, y, margin) : curr.containsLocal(x, y);
                if (!contains) continue;
                if (curr instanceof FigurePainter) {
                    Component inner = ((FigurePainter) curr).findChildAt(x, y, touch, excludeOverlays);
                    if (excludeOverlays) {
                        if (inner != null && this.overlays != null) {
                            for (int k = this.overlays.length - 1; k >= 0; --k) {
                                if (this.overlays[k] == inner) {
                                    return inner;
                                }
                            }
                        }
                        return curr;
                    }
                    if (inner != null) {
                        return inner;
                    }
                }
                return curr;
            }
        }
        return null;
    }

    /**
     * Handles a press at (moveX, moveY) in this component's coordinates; (-1, -1) means no
     * position and skips the lookup. The entry under the point becomes the focus and hover entry,
     * and its owner becomes focusChild; a press on empty space clears the focus. With no entry,
     * the press passes to the top overlay child in that child's coordinates. A press on a hidden
     * entry is released at once through clearChangeFlags, and deferredClick is set only after that
     * call so that the call does not consume it.
     */
    @Override
    public void setLastPoint(int moveX, int moveY, int moveDir) {
        this.initialX = moveX;
        this.initialY = moveY;
        this.lastX = moveX;
        this.lastY = moveY;
        activeChild = null;
        HitSpot entry = null;
        if (moveX != -1 || moveY != -1) {
            this.boundsChanged = true;
            this.drawBackground = false;

            // hover true also forwards the position to the overlay under the point.
            entry = this.entryAt(moveX, moveY, true);
        } else {
            this.boundsChanged = false;
        }
        releaseEntry(entry, false);
        // previousEntry takes the focus as releaseEntry left it, unless that entry's index is 1072
        // or 1080.
        if (entry != null && focusEntry != null &&
                focusEntry.index != 1072 &&
                focusEntry.index != 1080) {
            previousEntry = focusEntry;
        }
        if (entry != null) {
            this.focusChild = entry.owner;
        }
        if (entry == null && (moveX != -1 || moveY != -1)) {
            Component topChild = this.findTopChild(moveX, moveY);
            if (topChild != null && topChild != this) {
                this.focusChild = topChild;
                topChild.initialX = this.initialX;
                topChild.initialY = this.initialY;
                topChild.setLastPoint(moveX - topChild.absoluteBounds[0], moveY - topChild.absoluteBounds[1], moveDir);
            }
        }
        if (this.focusChild != null) {
            this.focusChild.pressed = false;
        }
        if (entry != null) {
            entry.draw(this);
            if (entry.hidden) {
                this.clearChangeFlags(moveX, moveY, moveDir, 0, false, false);
                deferredClick = true;
            }
        }
        focusEntry = entry;
        hoverEntry = entry;
        hintSuppressed = true;
    }

    /**
     * Handles the release at (x, y). It forwards the release to the top overlay child in that
     * child's coordinates and redraws the entry under the point. Last, it activates the focus read
     * on entry through selectEntry, but only when the point lies within Font.unit of that entry,
     * so a press dragged off its entry does not activate it. The point is shifted by
     * absoluteBounds only when activeCount is 0: with absoluteBounds (40, 10), a release at (5, 5)
     * is tested as (45, 15).
     */
    @Override
    public void clearChangeFlags(int x, int y, int keyCode, int flags, boolean keyHeld, boolean animate) {
        HitSpot focus = focusEntry;
        // Consumes the flag that setLastPoint sets for hidden entries: only the focus is redrawn.
        if (deferredClick) {
            deferredClick = false;
            this.boundsChanged = false;
            if (focus != null) {
                focus.draw(this);
            }
            return;
        }
        Component topChild = this.findTopChild(x, y);
        // With a key held, boundsChanged is cleared unless animate is set, and a hidden focus
        // entry stops here unless the top overlay child is activeRoot.
        if (keyHeld) {
            if (!animate) {
                this.boundsChanged = false;
            }
            activeChild = null;
            if (focusEntry != null) {
                focusEntry.draw(this);
                if (focusEntry.hidden && (topChild == null || topChild != activeRoot)) {
                    return;
                }
            }
        }
        HitSpot target = this.entryAt(x, y, false);
        this.focusChild = null;
        if (topChild != null) {
            topChild.clearChangeFlags(x - topChild.absoluteBounds[0], y - topChild.absoluteBounds[1], keyCode, flags, keyHeld, animate);
        }
        if (target != null) {
            target.draw(this);
        }
        int slack = activeCount != 0 ? 0 : absoluteBounds[0];
        int yOffset = (activeCount != 0 ? 0 : absoluteBounds[1]) + y;
        boolean inBoundsCheck = focus != null && focus.containsMargin(x + slack, yOffset, Font.unit);

        if (focus != null && inBoundsCheck) {
            this.selectEntry(focus, keyCode, x, y, true, keyHeld);
        }
    }

    /**
     * Draws a framed text button. When this component is focusable and component is not null, it
     * also registers the area (areaX, areaY, areaWidth, areaHeight) as a hit with id entryKey and
     * the label as tag. The active colours are used only when this component is focusable and
     * either the entry from painter.findTouchWidget(0) is this label of this component, or
     * selectedKey equals entryKey. Only the first case also frames the button with skin tone 4
     * instead of tone 0.
     */
    protected void drawEntryLabel(Graphics g, int key, Component component, ColorTone normalColors,
                                  ColorTone activeColors, String label, int x, int y, int width, int height,
                                  int entryKey, int align, int areaX, int areaY, int areaWidth, int areaHeight,
                                  boolean hidden, int selectedKey, Skin skin, FigurePainter painter) {
        Font orgFont = g.getFont();
        int strWidth = g.textWidth(label);
        // width -1 fits the text; align 1 ends the text at x, and align 2 centres it on x.
        if (width == -1) {
            width = strWidth;
        }
        if (align == 1) {
            x -= strWidth;
        } else if (align == 2) {
            x -= strWidth / 2;
        }
        HitSpot ho = painter == null ? null : painter.findTouchWidget(0);
        // The label is compared with equals, unlike the identity checks elsewhere, so an equal
        // string from another call still matches.
        boolean normalHolder = (ho != null && ho.owner == component && ho.id == entryKey &&
                (label != null && label.equals(ho.tag)));
        if (!focusable || !normalHolder && selectedKey != entryKey) {
            normalHolder = false;
            activeColors = normalColors;
        }
        ColorTone bgColor = normalHolder ? skin.tones[4] : skin.tones[0];
        Painter.drawFrame(g, x, y, width, height, bgColor.fillColor, bgColor.deepColor);
        if (align == 0) {
            y -= Font.halfSpace;
        }
        // While a press is in progress, the held button's text moves one pixel right.
        if (normalHolder && this.boundsChanged) {
            x++;
        }
        if (label != null) {
            // With height 30, glyphLead 10 and glyphAdvance 12, (30 - 10 + 6) >> 1 = 13, so the
            // text baseline sits at y + 17.
            int strY = y + height - (height - orgFont.glyphLead + (orgFont.glyphAdvance >>
                    1) >> 1);
            g.drawStringShadow(label, x + (width - strWidth) / 2, strY,
                    focusable ? activeColors.lineColor : activeColors.lineAltColor, activeColors.fillColor,
                    1);
        }
        if (focusable && component != null) {
            component.addHit(key, label, entryKey, areaX, areaY, areaWidth, areaHeight, -1,
                    false, hidden, false, false, null, 0, entryKey, 0, painter);
        }
    }

    /**
     * Paints the children and, on the root, also handles the entry pool, the hint box and the
     * tooltip; overlayWidget is painted last. A non-negative mode makes the pass forced. Mode 1 is
     * a full pass that paints every child, while other modes paint only children whose bounds pass
     * the clip test. A root with needsRedraw is upgraded to mode 1, and a full root pass with
     * children marks every entry dirty first and compacts the pool at the end.
     */
    @Override
    public void paint(Graphics g, int mode, int[] clip, int layer, FigurePainter root) {
        if (repaintable) {
            boolean forced = mode >= 0;
            boolean isRoot = root == this;
            if (forced && isRoot && needsRedraw) {
                needsRedraw = false;
                mode = 1;
            }
            if (this.childCount > 0) {
                if (isRoot && mode == 1) {
                    invalidateEntries(this, true);
                }
                int childCount = this.childCount;
                // first pass prepares the children, second pass paints them
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < childCount; i++) {
                        Component child = children[i];
                        // Children with no size in either their bounds or their absoluteBounds are
                        // skipped in both passes.
                        if (child != null && child.repaintable && child.visible && child.bounds[3] > 0 && child.bounds[2] > 0
                                && child.absoluteBounds[2] > 0 && child.absoluteBounds[3] > 0) {
                            boolean inClip = g.clipTest(child.bounds);
                            if (pass == 0) {
                                child.measure(g, child.bounds, layer);
                            } else if (mode == 1 || inClip) {
                                g.getDepth();
                                int childX = child.bounds[0];
                                int childY = child.bounds[1];
                                // A child's absolute position adds its offset to this component's,
                                // treating a negative offset as 0.
                                child.absoluteBounds[0] = (childX > 0 ? childX : 0) + absoluteBounds[0];
                                child.absoluteBounds[1] = (childY > 0 ? childY : 0) + absoluteBounds[1];
                                if (inClip) {
                                    // The rectangle is limited to this component's size; a child
                                    // outside the clip in a full pass gets an empty one.
                                    g.fillRect(childX, childY, Math.min(bounds[2] - childX, child.bounds[2]),
                                            Math.min(bounds[3] - childY, child.bounds[3]));
                                } else {
                                    g.fillRect(0, 0, 0, 0);
                                }
                                int childMode;
                                // A child that needs a redraw in a forced pass is painted in full;
                                // if this pass is not already full, only that child's entries are
                                // marked dirty.
                                if (forced && child.needsRedraw) {
                                    if (mode != 1) {
                                        root.invalidateEntries(child, false);
                                    }
                                    child.needsRedraw = false;
                                    childMode = 1;
                                } else {
                                    childMode = mode;
                                }
                                // The origin moves into the child and moves back afterwards, which
                                // still happens when the child's paint throws, because the
                                // exception is caught.
                                g.setOrigin(childX, childY);
                                g.getDepth();
                                try {
                                    child.paint(g, childMode, bounds, layer, root);
                                } catch (Exception e) {
                                    if (!errorLogged) {
                                        errorLogged = true;
                                        System.err.println("*** IOSTRY1: " + e + " ***");
                                        e.printStackTrace();
                                    }
                                }
                                g.setAntialias(false);
                                g.setOrigin(-childX, -childY);
                                g.setAntialias(true);
                                // A child's linkedWidget is focused through its touchState once
                                // the child has been painted in full inside the clip, and is then
                                // cleared. With Config.touchFlag, a focused owner in widgetState 3
                                // also gets a synthetic press.
                                Component pending = child.linkedWidget;
                                if (inClip && forced && childMode == 1 && pending != null && pending.touchState != null
                                        && pending.touchState.owner != null) {
                                    root.releaseEntry(pending.touchState, false);
                                    child.linkedWidget = null;
                                    if (Config.touchFlag && pending == focusedComponent && pending.widgetState == 3) {
                                        pending.onPointerDown(-1, -1, true, false);
                                    }
                                }
                            }
                        }
                    }
                }
                if (isRoot && this.linkedWidget != null) {
                    mode += 0;
                }
                // The root's own linkedWidget is focused the same way, but with edit true.
                if (isRoot && this.linkedWidget != null && this.linkedWidget.touchState != null
                        && this.linkedWidget.touchState.owner != null) {
                    root.releaseEntry(this.linkedWidget.touchState, true);
                    this.linkedWidget = null;
                }
                if (isRoot) {
                    compactEntries();
                }
            }
            if (isRoot && !drawBackground && hintVisible && !boundsChanged && !hintSuppressed && hintOwner == this) {
                HitSpot hover = hoverEntry;
                String hint;
                if (hover == null) {
                    hint = null;
                } else {
                    hint = hover.text;
                }
                // Hint text needs at least two characters. When the entry has a padding and the
                // pointer is past left + padding, no box is drawn and eventSink.focusTime is reset
                // to 0 instead.
                if (hint != null && hint.length() > 1) {
                    if (hover.padding != 0 && lastX >= hover.left + hover.padding) {
                        if (hover.padding != 0) {
                            Component.eventSink.focusTime = 0L;
                        }
                    } else {
                        // The box is one line for the hint, or two when the entry has a value,
                        // which then goes on the first line after its caption; the width fits the
                        // widest line.
                        int unit = Font.unit;
                        int inset = Font.quarterHeight;
                        int pad = inset + unit;
                        int lineHeight = Font.lineSpacing + pad;
                        g.setFont(Font.leftFonts[0]);
                        int boxWidth = g.textWidth(hint) + pad + unit;
                        String value = hover.getText();
                        int boxHeight;
                        String caption;
                        if (value != null) {
                            caption = hover.getTagText();
                            boxWidth = Math.max(boxWidth, pad + pad + g.textWidth(value) + g.textWidth(caption));
                            boxHeight = lineHeight + lineHeight;
                        } else {
                            caption = null;
                            boxHeight = lineHeight;
                        }
                        // The box is placed below and right of the pointer, raised to fit the
                        // bottom, and flipped to the pointer's left when it would pass the right
                        // edge, but never left of 0. With lastX 300, pad 6, width 120 and a
                        // 400-wide root: boxX = 312, and 432 > 400, so boxX = 312 - 132 = 180.
                        int boxX = lastX + pad + pad;
                        int boxY = lastY + lineHeight + pad;
                        if (boxY + boxHeight > bounds[3]) {
                            boxY = bounds[3] - boxHeight - unit;
                        }
                        if (boxX + boxWidth > bounds[2]) {
                            boxX -= boxWidth + pad + pad;
                            if (boxX < 0) {
                                boxX = 0;
                            }
                        }
                        g.drawArc(-1141969221, boxX, boxY, boxWidth, boxHeight, 0);
                        g.setColor(3355443);
                        g.drawRect(boxX, boxY, boxWidth, boxHeight);
                        int textY = lineHeight - inset + Font.halfSpace + boxY;
                        int textX = boxX + inset;
                        if (value != null) {
                            if (caption != null) {
                                g.drawStringAt(caption, textX, textY);
                                g.drawStringAt(value, textX + inset + g.textWidth(caption), textY);
                            } else {
                                g.drawStringAt(value, textX, textY);
                            }
                            textY += lineHeight - unit;
                        }
                        g.drawStringAt(hint, textX, textY);
                    }
                }
            }
            // The tooltip is drawn after the hint, and overlayWidget after both.
            if (isRoot && tooltipOwner == this && tooltipEntry != null) {
                drawTooltip(g);
            }
            Component decoration = this.overlayWidget;
            if (decoration != null) {
                decoration.paintWith(g, mode, clip, this, root);
            }
        }
    }

    /**
     * Stores the component that paint draws last, after the children, hint and tooltip.
     */
    public void setInputHandler(Component inputHandler) {
        this.overlayWidget = inputHandler;
    }

    /**
     * Marks entries dirty, so entryAt and moveFocus ignore them and compactEntries frees them.
     * With all, every entry is marked and the active range is emptied at once. Otherwise only live
     * entries belonging to component are marked and activeCount stays, leaving dirty entries
     * inside the range until compactEntries packs it.
     */
    protected void invalidateEntries(Component component, boolean all) {
        int total = entries == null ? 0 : entries.length;
        for (int i = 0; i < total; i++) {
            HitSpot entry = entries[i];
            if (entry != null && (all || !entry.dirty && entry.ownsNode(component))) {
                entry.dirty = true;
            }
        }
        if (all) {
            activeCount = 0;
        }
    }

    /**
     * Adds child at index, or removes it, keeping children packed. Adding a child already present,
     * or removing one that is absent, leaves the array as it is; passing this itself only prints a
     * message. A childWidget in widgetState 16 follows the same add or remove and is always placed
     * at the end.
     */
    public void updateChild(Component child, boolean add, int index) {
        if (child == this) {
            System.out.println("THAP");
        } else if (child != null) {
            FigurePainter screen;
            if (!hasChild(child)) {
                if (add) {
                    if (children == null) {
                        // Storage is allocated at 64 slots and grown 64 at a time; an index at or
                        // past childCount appends.
                        children = new Component[64];
                    } else if (childCount == children.length) {
                        Component[] grown = new Component[childCount + 64];
                        System.arraycopy(children, 0, grown, 0, childCount);
                        children = grown;
                    }
                    if (index < childCount) {
                        // Insertion shifts the children from index onward up by one slot.
                        System.arraycopy(children, index, children, index + 1, childCount - index);
                        children[index] = child;
                        childCount++;
                    } else {
                        children[childCount++] = child;
                    }
                    child.setParentWidget(this);
                    child.needsRedraw = true;
                    invalidate();
                    screen = null;
                } else {
                    screen = null;
                }
            } else if (!add) {
                // The root host is looked up before the child is detached.
                screen = findRootHost();
                for (int i = 0; i < childCount; i++) {
                    if (children[i] == child) {
                        children[i] = null;
                        if (childCount > i) {
                            System.arraycopy(children, i + 1, children, i, childCount - i - 1);
                        }
                        children[--childCount] = null;
                    }
                }
                child.setParentWidget(null);
                invalidate();
            } else {
                screen = null;
            }
            // This cleanup runs only when child still names this as its parent at this point. It
            // drops focusedComponent and the root widget's parent link, has the root host remove
            // and release the child's entries, calls updateOwner, and clears focusChild and
            // activeChild if they name the child.
            if (!add && child.parentWidget == this) {
                if (focusedComponent == child) {
                    focusedComponent = null;
                }
                if (child == Component.rootWidget) {
                    child.parentWidget = null;
                }
                if (screen == null) {
                    screen = findRootHost();
                }
                if (screen != null) {
                    screen.removeEntriesOf(child, true);
                    child.updateOwner(screen, false);
                    if (screen.focusChild == child) {
                        screen.focusChild = null;
                    }
                    if (activeChild == child) {
                        activeChild = null;
                    }
                }
                child.parentWidget = null;
            }
            if (child.childWidget != null && child.childWidget.widgetState == 16) {
                updateChild(child.childWidget, add, childCount);
            }
        }
    }

    /**
     * Moves the focus for a key press. Direction 0 selects the entry under (x, y) as a long click,
     * and direction 8 reselects the current focus the same way. Directions 1, 2, 5 and 6 search
     * for the nearest suitable entry that way with one wrap-around. Any other direction takes the
     * nearest other entry without a direction filter or wrap. Returns the entry passed to
     * selectEntry, or null when the pool is missing or nothing qualifies.
     */
    public HitSpot moveFocus(int x, int y, int key, int direction, boolean isTouch) {
        HitSpot result;
        if (entries == null) {
            result = null;
        } else if (direction == 0) {
            result = selectEntry(entryAt(x, y, false), key, x, y, true, isTouch);
        } else {
            if (direction != 8) {
                synchronized (lock) {
                    // The search starts at the focus's top-left corner, clamped to at least 0, or,
                    // without a focus, at half the width and bounds[1].
                    HitSpot focus = focusEntry;
                    int mask = mapDirectionMask(direction);
                    int fromX = bounds[2] / 2;
                    int fromY = bounds[1];
                    Component focusOwner;
                    boolean overlayFocus;
                    Component scope;
                    if (focus != null) {
                        focusOwner = focus.owner;
                        fromX = focus.left;
                        fromY = focus.top;
                        if (fromX < 0) {
                            fromX = 0;
                        }
                        if (fromY < 0) {
                            fromY = 0;
                        }
                        overlayFocus = focus.hasVisibleChild();
                        // When the focus owner's navMask has the direction's bit, candidates are
                        // limited to one area: the owner itself, or its parent for widgetState 3,
                        // 4, 6 and 15.
                        if (focusOwner != null && (focusOwner.navMask & mask) != 0) {
                            if (focusOwner != null && (focusOwner.widgetState == 4 || focusOwner.widgetState == 6
                                    || focusOwner.widgetState == 3 || focusOwner.widgetState == 3
                                    || focusOwner.widgetState == 15)) {
                                scope = focusOwner.getParentWidget();
                            } else {
                                scope = focusOwner;
                            }
                        } else {
                            scope = null;
                        }
                    } else {
                        focusOwner = null;
                        overlayFocus = false;
                        scope = null;
                    }
                    boolean vertical = false;
                    int weightY;
                    int weightX;
                    // The score is dx * dx * weightX + dy * dy * weightY. Left and right weight dx
                    // by 16 and other directions weight dy by 16. Right starts from the focus's
                    // right edge and down from its bottom edge.
                    if (direction != 1 && direction != 6) {
                        if (direction == 2 || direction == 5) {
                            fromX = direction != 2 && focus != null ? fromX + (focus.width - 1) : fromX;
                            weightY = 1;
                            weightX = 16;
                            vertical = false;
                        } else {
                            weightY = 16;
                            weightX = 1;
                        }
                    } else {
                        vertical = true;
                        if (direction == 1) {
                            weightY = 16;
                            weightX = 1;
                            vertical = true;
                        } else if (focus != null) {
                            fromY += focus.height - 1;
                            weightY = 16;
                            weightX = 1;
                            vertical = true;
                        } else {
                            weightY = 16;
                            weightX = 1;
                        }
                    }
                    int pass = 0;
                    result = null;
                    search:
                    while (pass < 2) {
                        // Children are tried from the last down until one contains the start
                        // point, and only that child's entries are searched. A result from the
                        // first pass is kept, because best restarts at 0 on the second pass and no
                        // score undercuts it.
                        int c = childCount - 1;
                        while (true) {
                            if (c >= 0) {
                                Component child = children[c];
                                if (child != null && child.repaintable && child.visible && child.containsLocal(fromX, fromY)) {
                                    int best = 0;
                                    for (int e = activeCount - 1; e >= 0; e--) {
                                        HitSpot cand = entries[e];
                                        if (cand != null && cand != focus) {
                                            Component owner = cand.owner;
                                            if (owner != null && !cand.dirty && owner.focusable) {
                                                // Inside a clickable child, entries of owners
                                                // outside it are accepted only when they belong to
                                                // the focus owner.
                                                if (child.isClickable() && !owner.isDescendantOf(child)) {
                                                    if (focus == null) {
                                                        continue;
                                                    }
                                                    if (owner != focusOwner) {
                                                        continue;
                                                    }
                                                }
                                                if (focus != null) {
                                                    // Up needs a top above the start, down a top below
                                                    // it, left a left edge before it and right one after
                                                    // it; without a focus nothing is filtered.
                                                    if (direction == 2 && cand.left >= fromX || direction == 5 && cand.left <= fromX
                                                            || direction == 1 && cand.top >= fromY) {
                                                        continue;
                                                    }
                                                    if (direction == 6 && cand.top <= fromY) {
                                                        continue;
                                                    }
                                                }
                                                if ((scope == null || scope == owner || cand.ownsNode(scope))
                                                        && (focus == null || focusOwner == owner || (owner.blockMask & mask) == 0)
                                                        && (!overlayFocus || cand.hasVisibleChild())) {
                                                    // Moving left with weightX 16, an entry 30 pixels
                                                    // left in the same row scores 900 * 16 = 14400,
                                                    // while one 10 left and 40 down scores 1600 + 1600 =
                                                    // 3200 and wins.
                                                    int dist = (cand.left - fromX) * weightX * (cand.left - fromX)
                                                            + (cand.top - fromY) * weightY * (cand.top - fromY);
                                                    // favour entries aligned with the current one
                                                    if (vertical && focus != null
                                                            && (cand.left == focus.left || cand.left + cand.width == focus.left + focus.width)) {
                                                        // Shifting by 8 divides the score by 256, so 14400
                                                        // becomes 56.
                                                        dist >>= 8;
                                                    } else if (!vertical && focus != null
                                                            && (cand.top == focus.top || cand.top + cand.height == focus.top + focus.height)) {
                                                        dist >>= 8;
                                                    }
                                                    if (result == null || best > dist) {
                                                        best = dist;
                                                        result = cand;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (result == null) {
                                    c--;
                                    continue;
                                }
                            }
                            // Second pass: the start point jumps just outside the opposite edge so
                            // the search wraps around; other directions stop after one pass.
                            if (direction == 1) {
                                fromY = bounds[3] + 1;
                            } else if (direction == 2) {
                                fromX = bounds[2] + 1;
                            } else if (direction == 6) {
                                fromY = -1;
                            } else {
                                if (direction != 5) {
                                    break;
                                }
                                fromX = -1;
                            }
                            pass++;
                            continue search;
                        }
                        break;
                    }
                    if (result != null) {
                        HitSpot target;
                        // If the chosen entry's owner has groupFocus and is not the focus owner,
                        // that owner's touchState entry is focused instead when it exists.
                        // Likewise, a groupFocus parent's touchState takes over when the focus is
                        // not already under that parent.
                        if (result.owner == null || !result.owner.groupFocus || focus != null && focusOwner == result.owner
                                || (target = result.owner.touchState) == null) {
                            target = result;
                        }
                        if (target.owner != null && target.owner.parentWidget != null && target.owner.parentWidget.groupFocus
                                && (focus == null || focusOwner == null || focusOwner.parentWidget != target.owner.parentWidget)) {
                            HitSpot parentEntry = target.owner.parentWidget.touchState;
                            if (parentEntry != null) {
                                target = parentEntry;
                            }
                        }
                        result = selectEntry(target, key, fromX, fromY, false, false);
                    }
                    return result;
                }
            }
            result = selectEntry(focusEntry, key, -1, -1, true, isTouch);
        }
        return result;
    }

    /**
     * Draws tooltipEntry's tag string in a box centred on the entry's right value, with its bottom
     * half the entry's height below the entry's bottom value. The box width is the entry's
     * padding, or its width when the padding is at most Font.spaceWidth. Nothing is drawn when the
     * entry has no tag string.
     */
    public void drawTooltip(Graphics g) {
        HitSpot tip = tooltipEntry;
        if (tip != null) {
            int width = tip.padding;
            if (width <= Font.spaceWidth) {
                width = tip.width;
            }
            int height = tip.height;
            int x = tip.right - (width >> 1);
            int bottom = (height >> 1) + tip.bottom;
            String text = tip.getTagString();
            if (text != null) {
                Font font = Font.boldFonts[0];
                int inset = Font.quarterHeight;
                g.setFont(font);
                int textY = height - (height - font.glyphLead + (font.glyphAdvance >> 1) >> 1);
                g.setStroke(g.stroke.tiles[9]);
                g.drawLine(x, bottom - height, width, height);
                // The two inner lines are drawn only when the five-argument dispatchHit returns
                // false.
                if (!dispatchHit(tip, x, bottom, tooltipRoot, false)) {
                    int unit = Font.unit;
                    g.setColor(g.stroke.border);
                    g.drawLine(x + unit, bottom, x + width, bottom - height + unit);
                    g.drawLine(x, bottom - unit, x + width - unit, bottom - height);
                }
                g.setColor(g.stroke.dark ? 1118481 : 13421772);
                g.setFont(font);
                // Order bits 0x6000 centre the text; otherwise it starts one inset from the left.
                if ((tip.order & 0x6000) != 0) {
                    g.drawStringAt(text, (width - g.textWidth(text) >> 1) + x, bottom + textY - height);
                } else {
                    g.drawStringAt(text, x + inset, bottom + textY - height);
                }
                g.setColor(6710886);
                g.drawRect(x, bottom - height, width, height);
            }
        }
    }

    /**
     * Moves the focus to target (null clears it), redrawing the old and new focus, and makes the
     * hover entry follow. With edit set, a target owner in widgetState 3 gets a synthetic press at
     * (-1, -1); when target is already the focus, this happens only if that owner is not editing.
     */
    public void releaseEntry(HitSpot target, boolean edit) {
        HitSpot focus = focusEntry;
        if (focus != target) {
            // Moving from an entry without a visible child onto one with a visible child stores a
            // way back in the target's action child: the old focus position and, if the focused
            // component is not clickable, that component.
            if (target != null && target.hasVisibleChild() && focus != null && !focus.hasVisibleChild()) {
                Component owner = target.owner;
                if (owner != null) {
                    owner = owner.findActionChild();
                }
                if (owner != null) {
                    Component editing = focusedComponent;
                    if (editing != null && !editing.isClickable()) {
                        owner.returnFocus = editing;
                    }
                    owner.returnX = focus.left;
                    owner.returnY = focus.top;
                }
            }
            setFocusEntry(target);
            // The old focus is redrawn when the focus is cleared, or moves to an owned entry
            // outside activeRoot, dialogWidget, its popup and widgetState 37. With this painter in
            // widgetState 3, notifyChild(null) is called on it first.
            if (focus != null && (target == null || target.owner != activeRoot && target.owner != dialogWidget
                    && target.owner != dialogWidget.popup && target.owner != null && target.owner.widgetState != 37)
                    && focus != null) {
                if (widgetState == 3) {
                    focus.notifyChild(null);
                }
                focus.draw(this);
                if (hoverEntry == focus) {
                    hoverEntry = focus;
                }
            }
            if (target != null) {
                Component owner = target.owner;
                if (owner == null || !owner.selected) {
                    ensureVisible(target.owner);
                }
                if (target.owner != null) {
                    // The new focus is redrawn unless it stays within the same owner in editMode
                    // 2.
                    if (focus == null || focus.owner != target.owner || target.owner.editMode != 2) {
                        target.draw(this);
                    }
                    if (edit && target.owner.widgetState == 3) {
                        target.owner.onPointerDown(-1, -1, true, false);
                    }
                }
            }
        } else if (edit && target != null && target.owner != null && !target.owner.editing
                && target.owner.widgetState == 3) {
            target.owner.onPointerDown(-1, -1, true, false);
        }
        // The hover entry always ends as target, and the previous hover entry is redrawn when it
        // changes.
        HitSpot previousHover = hoverEntry;
        if (previousHover != target) {
            hoverEntry = target;
            if (previousHover != null) {
                previousHover.draw(this);
            }
        }
    }

    /**
     * Under the shared lock, marks dirty every entry belonging to component; with release set, it
     * also releases those that are neither focusEntry nor previousEntry. An entry inside the
     * active range swaps with the first dirty entry found after it, the slot is examined again,
     * and activeCount drops by one.
     */
    public void removeEntriesOf(Component component, boolean release) {
        int i = 0;
        int total;
        if (entries == null) {
            total = 0;
        } else {
            total = entries.length;
        }
        if (total > 0) {
            synchronized (lock) {
                for (; i < total; i++) {
                    HitSpot entry = entries[i];
                    if (entry != null && entry.ownsNode(component)) {
                        entry.dirty = true;
                        if (release && focusEntry != entry && previousEntry != entry) {
                            entry.release();
                        }
                        if (i < activeCount) {
                            for (int j = i + 1; j < total; j++) {
                                HitSpot other = entries[j];
                                if (other != null && other.dirty) {
                                    entries[j] = entry;
                                    entries[i] = other;
                                    i--;
                                    break;
                                }
                            }
                            activeCount--;
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when entry is found, by identity, in the first activeCount slots and its owner
     * reports isAccepting; an entry outside that range gives false.
     */
    public boolean isEntryEnabled(HitSpot entry) {
        if (entries != null) {
            for (int i = 0; i < activeCount; i++) {
                if (entries[i] == entry && entry.owner != null && entry.owner.isAccepting()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tracks hover at (x, y); a -1 coordinate leaves everything unchanged. It records the point
     * for the hint box and sets hoverEntry. Hovering over an entry other than the focus lifts hint
     * suppression, and while a hint is visible the painter repaints. The old and new hover entries
     * are redrawn only when the entry or its sticky state changed, and a sticky entry's owner is
     * then notified with key 0.
     */
    @Override
    public void setLastPos(int x, int y) {
        boolean hoverable = true;
        HitSpot previous = hoverEntry;
        if (x != -1 && y != -1) {
            HitSpot entry = entryAt(x, y, true);
            this.lastX = x;
            this.lastY = y;
            if (entry != null) {
                x += 0;
            }
            hoverEntry = entry;
            if (entry != null) {
                if (entry != focusEntry) {
                    hintSuppressed = false;
                }
                if (hintVisible) {
                    invalidate();
                }
            }
            if (entry == null || !entry.sticky) {
                hoverable = false;
            }
            if (previous != entry || hoverable != hoverState) {
                if (previous != null) {
                    previous.draw(this);
                }
                if (entry != null) {
                    entry.draw(this);
                }
                if (entry != null && entry.sticky) {
                    entry.notifyOwner(0, x, y, false);
                }
                hoverState = hoverable;
            }
        }
    }

    /**
     * Finds the live entry under (x, y) that belongs to the direct child findChildAt returns; the
     * margin pass uses touch mode with Font.unit + Font.halfSpace. Entries are tried from the end
     * of the active range, so the latest registered wins. Returns null when there are no children,
     * no pool or no child under the point.
     */
    public HitSpot entryAt(int x, int y, boolean hover) {
        HitSpot result = null;
        if (children != null && entries != null) {
            int margin = Font.unit + Font.halfSpace;
            result = null;
            // exact hit first, then a hit with touch margin
            for (int pass = 0; pass < 2; pass++) {
                Component child = findChildAt(x, y, pass == 1, false);
                if (child != null) {
                    for (int i = activeCount - 1; i >= 0; i--) {
                        HitSpot entry = entries[i];
                        if (entry != null && !entry.dirty && entry.ownsNode(child)
                                && (pass == 0 && entry.contains(x, y) || pass == 1 && entry.containsMargin(x, y, margin))) {
                            if (entry.index == 1072 || entry.index == 1073) {
                                result = entry;
                                break;
                            }
                            if (entry.ownsNode(child)) {
                                result = entry;
                                break;
                            }
                        }
                    }
                }
                if (result != null) {
                    break;
                }
            }
            // With hover set, the position is also passed, in that overlay's own coordinates, to
            // the visible overlay in the highest slot that contains it and is the top child or
            // lies under it; the result is unchanged.
            if (hover) {
                Component top = findChildAt(x, y, false, true);
                if (overlays != null) {
                    for (int i = overlays.length - 1; i >= 0; i--) {
                        Component overlay = overlays[i];
                        if (overlay != null && overlay != this && overlay.parentWidget != null && overlay.repaintable
                                && overlay.visible && (overlay == top || overlay.isDescendantOf(top)) && overlay.containsLocal(x, y)) {
                            overlay.setDrawBackground(false);
                            overlay.setLastPos(x - overlay.absoluteBounds[0], y - overlay.absoluteBounds[1]);
                            return result;
                        }
                    }
                    return result;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Drags the scroll offset by twice the pointer's vertical move since lastY, or keeps the
     * current offset when x and y are both -1, then clamps it and relays out on change. Nothing
     * happens unless the root host allows scrolling. The clamp reuses limit: a value below
     * contentHeight - viewHeight - limit gives that bound, and a value above limit gives limit.
     * With content 200, view 500 and limit 0, -350 becomes -300, 40 becomes 0 and -100 stays.
     */
    public void scrollBy(int x, int y, int contentHeight, int viewHeight, int limit) {
        if (findRootHost().canScroll()) {
            int newScroll = this.scrollOffset;
            if (x != -1 || y != -1) {
                newScroll = this.scrollOffset + (y - this.lastY) * 2;
                this.lastY = y;
            }
            if (newScroll < contentHeight - viewHeight - limit) {
                limit = contentHeight - viewHeight - limit;
            } else if (newScroll <= limit) {
                limit = newScroll;
            }
            if (limit != this.scrollOffset) {
                this.scrollOffset = limit;
                relayoutBounds();
                invalidate();
            }
        }
    }

    /**
     * Scrolls every ancestor whose content (paddings[3]) is taller than itself so that widget's
     * rows lie inside it; the scroll stays between bounds[3] - paddings[3] and 0.
     */
    public void ensureVisible(Component widget) {
        // The ancestor's savedBounds[3] is the height compared and clamped against. top is the
        // widget's offset from the ancestor's top; a widget above the top scrolls by -top, and one
        // running past the bottom by the negative overhang. Example: height 300, savedBounds[3]
        // 900, top 280, widget height 40, scroll -100: shift = min(0, 300 - 280 - 40) = -20, and
        // the scroll becomes max(-600, -120) = -120.
        for (Component p = widget == null ? null : widget.parentWidget; p != null; p = p.parentWidget) {
            if (p.savedBounds[3] > p.bounds[3]) {
                int top = widget.absoluteBounds[1] - p.absoluteBounds[1];
                int shift = top < 0 ? -top : Math.min(0, p.bounds[3] - top - widget.bounds[3]);
                int scroll = Math.max(p.bounds[3] - p.savedBounds[3], Math.min(0, p.scrollOffset + shift));
                if (scroll != p.scrollOffset) {
                    p.scrollOffset = scroll;
                    p.relayoutBounds();
                    p.invalidate();
                }
            }
        }
    }

    /**
     * Writes the static focus shared by all instances; releaseEntry changes the focus only through
     * this call.
     */
    public void setFocusEntry(HitSpot entry) {
        focusEntry = entry;
    }

    /**
     * Forwards to releaseEntry with edit false.
     */
    public void changeFocus(HitSpot entry, boolean unused) {
        releaseEntry(entry, false);
    }

    /**
     * Appends child at the end, or removes it when add is false.
     */
    @Override
    public void showChild(Component child, boolean add) {
        updateChild(child, add, childCount);
    }

    /**
     * Only for a visible component: sets the bounds, then moves bounds[0] and bounds[1] by the
     * change from lastX and lastY, invalidating before and after the move. lastX or lastY advances
     * by the change only on an axis whose new position went below 0.
     */
    public void dragTo(int x, int y, int width, int height) {
        if (visible) {
            super.setBounds(x, y, width, height);
            int dx = x - lastX;
            int dy = y - lastY;
            if (dy != 0 || dx != 0) {
                invalidate();
                bounds[0] += dx;
                bounds[1] += dy;
                if (bounds[1] < 0) {
                    lastY = dy + lastY;
                }
                if (bounds[0] < 0) {
                    lastX = dx + lastX;
                }
                invalidate();
            }
        }
    }

    public void onChildUpdated(Component child, boolean state) {}

    /**
     * Records as hoverChild, for getOwner, the direct child under (x, y) when it lies under this
     * painter; a -1 coordinate or no such child clears it.
     */
    @Override
    public void onPointerCancel(int x, int y) {
        if (x != -1 && y != -1) {
            Component child = findChildAt(x, y, false, false);
            if (child != null && child != this && child.isDescendantOf(this)) {
                hoverChild = child;
            } else {
                hoverChild = null;
            }
        } else {
            hoverChild = null;
        }
    }

    /**
     * Detaches every child from the last to the first, clearing focusedComponent if it names one,
     * and has the root host remove their entries, releasing them when release is set. Unlike
     * reset, this does not reset the children.
     */
    @Override
    public void clearChildren(boolean release) {
        if (childCount > 0) {
            Desktop screen = findRootHost();
            for (int i = childCount - 1; i >= 0; i--) {
                Component child = children[i];
                if (child != null) {
                    if (focusedComponent == child) {
                        focusedComponent = null;
                    }
                    if (screen != null) {
                        screen.removeEntriesOf(child, release);
                    }
                    child.setParentWidget(null);
                }
                children[i] = null;
            }
            childCount = 0;
        }
    }

    /**
     * Returns the overlay in the highest slot that contains the point, is visible and repaintable,
     * and is the child findChildAt finds with excludeOverlays or lies under it; that child's
     * background drawing is turned off. Returns null when no overlay qualifies, even if a plain
     * child is under the point.
     */
    public Component findTopChild(int x, int y) {
        Component top = findChildAt(x, y, false, true);
        if (overlays != null) {
            for (int i = overlays.length - 1; i >= 0; i--) {
                Component overlay = overlays[i];
                if (overlay != null && (overlay == top || overlay.isDescendantOf(top)) && overlay != this
                        && overlay.parentWidget != null && overlay.repaintable && overlay.visible && overlay.containsLocal(x, y)) {
                    if (top != null && top.drawBackground) {
                        top.setDrawBackground(false);
                    }
                    return overlay;
                }
            }
        }
        return null;
    }

    /**
     * Tears this painter down under the shared lock and does nothing once disposed. repaintable is
     * cleared, every entry is released and cleared, and non-disposed children are reset and
     * detached. The focus, previous and hover entries are cleared when the focus belonged to this
     * painter. It ends invisible before the superclass reset.
     */
    @Override
    public void reset() {
        int i = 0;
        if (!disposed) {
            synchronized (lock) {
                repaintable = false;
                if (entries != null) {
                    for (int j = 0; j < entries.length; j++) {
                        if (entries[j] != null) {
                            entries[j].release();
                        }
                        entries[j] = null;
                    }
                }
                activeCount = 0;
                focusChild = null;
                if (this.childCount > 0) {
                    int childCount = this.childCount;
                    for (int j = 0; j < childCount; j++) {
                        Component child = children[j];
                        if (child != null) {
                            if (!child.disposed) {
                                child.reset();
                            }
                            children[j] = null;
                            child.parentWidget = null;
                        }
                    }
                    this.childCount = 0;
                }
                if (entries != null) {
                    for (; i < entries.length; i++) {
                        entries[i] = null;
                    }
                }
                activeCount = 0;
                HitSpot focus = focusEntry;
                if (focus != null && focus.ownsNode(this)) {
                    previousEntry = null;
                    focusEntry = null;
                    hoverEntry = null;
                }
                focusChild = null;
                activeChild = null;
                visible = false;
                super.reset();
            }
        }
    }

    @Override
    public void addChild(Component child) {
        updateChild(child, true, childCount);
    }

    /**
     * Identity search over the first childCount slots.
     */
    public boolean hasChild(Component child) {
        boolean found = false;
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Stores overlay in the first slot that is empty or already holds it, allocating 64 slots on
     * first use. When all 64 slots hold other overlays, nothing is stored.
     */
    public void addOverlay(Component overlay) {
        if (overlays == null) {
            overlays = new Component[64];
        }
        for (int i = 0; i < overlays.length; i++) {
            if (overlays[i] == null || overlays[i] == overlay) {
                overlays[i] = overlay;
                break;
            }
        }
    }

    /**
     * Clears every slot holding overlay, leaving holes that addOverlay fills again.
     */
    public void removeOverlay(Component overlay) {
        if (overlays != null) {
            for (int i = 0; i < overlays.length; i++) {
                if (overlays[i] == overlay) {
                    overlays[i] = null;
                }
            }
        }
    }

    /**
     * Returns the child that onPointerCancel recorded.
     */
    @Override
    public Component getOwner() {
        return hoverChild;
    }
}
