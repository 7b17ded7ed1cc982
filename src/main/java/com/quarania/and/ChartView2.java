/*
 * Shows a horizontally scrolling strip of row cells from one table model with a header line of
 * labelled values from a second model beneath it, and lets the user pick visible columns, open a
 * statistics window or act on a row. onResult binds both models and their column settings,
 * onDataAt feeds them new data, and paint measures and then draws both the cells and the header.
 * Measured widths and offsets are stored in fields and moved towards their targets in steps, so
 * repeated paints animate. onTimeout keeps those paints coming until they settle. Hits recorded
 * during paint come back through onHit; their ids choose between the statistics window and an item
 * menu whose choice arrives in onKeyDown.
 */
package com.quarania.and;

import com.quarania.pub.VC;
import com.quarania.pub.StatView;
import com.quarania.pub.VW;

/**
 * Horizontal scroll position lives in dragDeltaY, and savedBounds[2] holds the header width
 * measured by the last paint, which the drag and reset code use as the content width.
 */
public class ChartView2 extends BasePanel {
    public static ChartView2 current;
    /**
     * Model drawn as the header line; its column definition string is what the checkbox slots
     * edit.
     */
    public MoveHistory model;
    GlyphRun key;
    ChartRow[] slots;
    /**
     * Model whose valid rows become the cells; may be null, in which case no cells are drawn.
     */
    MoveHistory auxModel;
    /**
     * Hit chosen in onHit, read later by onKeyDown to find the row the menu command applies to.
     */
    HitSpot pendingTarget;
    VW popup;
    StatView statsPopup;
    /**
     * Animated left offset of the cell strip; a negative value makes the next paint jump straight
     * to its target.
     */
    int scrollOffset3;
    /**
     * Animated left offset of the header line, with the same negative-means-jump rule as
     * scrollOffset3.
     */
    int rowOffset;
    /**
     * Non-zero while a paint reported unfinished animation; it marks the animator as registered
     * and stops onDataAt from requesting extra repaints.
     */
    long lastChangeTime;
    /**
     * Per-row cell widths, not heights: pass 0 of paint stores them and pass 1 reads them.
     */
    int[] rowHeights;
    /**
     * Lower bound for the header offset target in paint.
     */
    public int minScroll;

    /**
     * Applies a new comma-separated column list to the header model only if it differs from the
     * current one, so the same list does not trigger a reload, a settings update and a change
     * notice. A null list is ignored.
     */
    private void commitValue(String columns) {
        if (this.model != null) {
            if (columns == null) {
                return;
            }
            if (!columns.equals(this.model.getColumns())) {
                this.model.parseColumns(columns);
                // The list is also written as the alias of a setting looked up with fixed keys,
                // which is where onResult reads column lists back from.
                GlyphRun setting = Config.getSetting("me2cf", "jmstp", columns);
                if (setting != null) setting.alias = columns;
                this.model.reload(true);
                invalidate();
                Config.notifyChange(2);
            }
        }
    }

    /**
     * Rebinds the header model to a new type index under the same key name. The key is updated
     * only when setSymbol succeeds, and childCount2 is set to -1 so the next onDataAt calls
     * processFlag for the new type.
     */
    public void ensureCapacity(int typeIndex) {
        if (this.model != null) {
            if (typeIndex != this.key.typeIndex) {
                if (this.model.setSymbol(typeIndex, this.key.name)) {
                    this.key.typeIndex = typeIndex;
                    this.childCount2 = -1;
                }
                invalidate();
            }
        }
    }

    @Override
    public void setTouchDown(int x, int y, int downX, int downY, boolean pressed) {
        // Dragging moves content by twice the finger movement: a 5 px move changes the offset by
        // 10 px.
        if (findRootHost().isHorizontalSwipe()) {
            int i = this.dragDeltaY + 2 * (x - this.lastX);
            this.lastX = x;
            int j = Font.glyphHeight;
            int k = this.bounds[2];
            // The offset is kept between velocityX at the right and the content overflow (view
            // width minus header width, never above 0) minus velocityX and one glyph height at the
            // left.
            if (i < MathUtil.min(k - this.savedBounds[2], 0) - this.velocityX - j)
                i = MathUtil.min(k - this.savedBounds[2], 0) - this.velocityX - j;
            else if (i > this.velocityX)
                i = this.velocityX;
            if (i != this.dragDeltaX) {
                this.dragDeltaY = i;
                invalidate();
            }
        }
    }

    /**
     * Two loops draw cells and then the header, each measuring in its first pass and drawing in
     * its second, so widths and centring are known before anything is drawn. Any pass that changes
     * a stored width or offset sets animating, which registers or releases the animator at the
     * end.
     */
    @Override
    public void paint(Graphics g, int layer, int[] area, int fontIndex, FigurePainter painter) {
        MoveHistory series = this.auxModel;
        int rowCount;
        if (series == null) {
            rowCount = 0;
        } else {
            rowCount = series.validCount;
        }
        Font font = Font.fontTable[0][fontIndex];
        g.setFont(font);
        long now = Config.currentTime();
        int scrollX = this.dragDeltaY;
        int headerScrollX = this.dragDeltaY;
        int gap = Font.gap;
        int glyphHeight = Font.glyphHeight;
        int doubleHeight = Font.doubleHeight;
        int baseline = Font.baseline;
        int spaceWidth = Font.spaceWidth;
        int viewWidth = this.bounds[2];
        int textColor = g.stroke.tones[7].lineColor;
        g.setColor(textColor);
        int x = 0;
        int headerX = 0;
        boolean animating = false;
        // The width array grows in blocks of 64 rows: 70 rows give ((70 >> 6) + 1) << 6 = 128
        // slots, and 0 rows give 64.
        if (this.rowHeights == null || this.rowHeights.length < rowCount) {
            this.rowHeights = new int[(rowCount >> 6) + 1 << 6];
        }
        // Cells after the second column take at least six character advances so short values keep
        // a stable width.
        int minCellWidth = font.pixelAdvance * 6;
        // pass 0 measures the rows, pass 1 draws them
        for (int pass = 0; pass < 2; pass++) {
            int rowY = spaceWidth + glyphHeight;
            int cellStart = glyphHeight;
            for (int row = 0; row < rowCount; row++) {
                GlyphRun record = series.getSeries(row);
                if (record != null) {
                    double change = series.getValueAt(row, 2);
                    // Rows whose column 2 value is NaN or zero are skipped entirely and take no
                    // width.
                    if (change == change && change != 0.0) {
                        int count = series.count;
                        int columnCount = count > 4 ? 4 : count;
                        if (pass == 1) {
                            g.fillRect(x + scrollX, rowY - baseline, this.rowHeights[row], baseline << 1);
                        }
                        int firstLineEnd = glyphHeight;
                        int lineOffset = 0;
                        int cursor = cellStart;
                        int secondColumnX = 0;
                        // Columns 0 and 1 form the first line; column 2 ends it, and columns 2 and
                        // 3 are drawn on a second line offset by lineOffset.
                        for (int column = 0; column < columnCount; column++) {
                            char[] text = series.getTextAt(row, column);
                            double value = series.getValueAt(row, column);
                            int textWidth = font.charsWidth(text);
                            int columnId = series.ids[column];
                            if (column == 1) {
                                // Column 1 starts after the padded end of column 0 or after the
                                // width of column 2's text, whichever is further right, so both
                                // lines line up.
                                int padded = Font.padding + glyphHeight + cursor;
                                if (value == value && value != 0.0) {
                                    cursor = doubleHeight + font.charsWidth(series.getTextAt(row, 2));
                                    if (padded >= cursor) {
                                        cursor = padded;
                                    }
                                } else {
                                    cursor = padded;
                                }
                                if (pass == 1 && value == value && value != 0.0) {
                                    FigurePainter.drawTrendArrow(g, value, x + cursor - gap + scrollX, rowY + doubleHeight, baseline - doubleHeight - glyphHeight);
                                    g.flushGraphics();
                                    if (pass == 1) {
                                        g.fillRect(x + scrollX, rowY - baseline, this.rowHeights[row], baseline << 1);
                                        secondColumnX = cursor;
                                    } else {
                                        secondColumnX = cursor;
                                    }
                                } else {
                                    secondColumnX = cursor;
                                }
                            } else if (column == 2) {
                                if (pass == 1) {
                                    GlyphRun sibling = record.sibling;
                                    // Cell hit ids are (row + 1) << 10, so the first row gets
                                    // 1024; onHit treats ids of 1024 and above as cells and
                                    // smaller ids as header items.
                                    addHit(layer, sibling, row + 1 << 10, x, rowY - baseline, cursor + scrollX, (baseline << 1) - doubleHeight, -1, false, true,
                                            false, false, sibling == null ? null : sibling.alias, 0, 0, sibling.getOptions(), painter);
                                }
                                firstLineEnd = cursor;
                                lineOffset = spaceWidth + doubleHeight + gap;
                                cursor = glyphHeight;
                            } else if (column == 3 && cursor < secondColumnX) {
                                cursor = secondColumnX;
                            }
                            if (pass == 1 && text != null && text[0] != '\uffff') {
                                g.setColor(series.getValueColor(row, column, columnId, null, value, textColor, now, record, g.stroke));
                                g.drawChars(text, x + cursor + scrollX, rowY + lineOffset);
                            }
                            cursor += (column > 1 && textWidth < minCellWidth ? minCellWidth : textWidth) + doubleHeight;
                        }
                        int cellWidth;
                        if (pass == 0) {
                            // Width is the longer of the two lines plus a trailing gap.
                            cellWidth = MathUtil.max(firstLineEnd, cursor) + doubleHeight;
                            if (this.rowHeights[row] > gap) {
                                // step the stored width towards the measured one
                                if (this.rowHeights[row] > gap && cellWidth - cellStart < this.rowHeights[row]) {
                                    this.rowHeights[row] -= gap;
                                    if (cellWidth - cellStart > this.rowHeights[row]) {
                                        this.rowHeights[row] = cellWidth - cellStart;
                                    }
                                    cellWidth = this.rowHeights[row] + cellStart;
                                    animating = true;
                                } else if (this.rowHeights[row] > gap && cellWidth - cellStart > this.rowHeights[row]) {
                                    this.rowHeights[row] += gap;
                                    if (this.rowHeights[row] > cellWidth - cellStart) {
                                        this.rowHeights[row] = cellWidth - cellStart;
                                    }
                                    cellWidth = this.rowHeights[row] + cellStart;
                                    animating = true;
                                }
                            }
                            this.rowHeights[row] = cellWidth - cellStart;
                        } else {
                            cellWidth = this.rowHeights[row];
                        }
                        // x adds up the cell widths, so after pass 0 it is the total strip width.
                        x += cellWidth;
                        if (pass == 1) {
                            g.flushGraphics();
                        }
                        // Drawing stops at the first cell that passes the right edge of the view.
                        if (pass == 1 && x + scrollX + spaceWidth > this.bounds[2]) {
                            break;
                        }
                        cellStart = glyphHeight;
                    }
                }
            }
            if (pass == 0) {
                scrollX = scrollX < MathUtil.min(viewWidth - x, 0) - this.velocityX - glyphHeight
                        ? MathUtil.min(viewWidth - x, 0) - this.velocityX - glyphHeight
                        : scrollX > this.velocityX ? this.velocityX : scrollX;
                // A strip narrower than the view is centred: view 400 and strip 300 give target
                // (400 - 300) >> 1 = 50, and a wider strip gives 0.
                int target = MathUtil.max(0, this.bounds[2] - x >> 1);
                if (this.scrollOffset3 < 0) {
                    this.scrollOffset3 = target;
                } else if (this.scrollOffset3 < target) {
                    // The offset moves by one glyph height per paint: at 10 with target 40 and
                    // step 16 it becomes 26, then 40 on the next paint.
                    this.scrollOffset3 += glyphHeight;
                    if (this.scrollOffset3 > target)
                        this.scrollOffset3 = target;
                    if (this.scrollOffset3 != target)
                        animating = true;
                } else if (this.scrollOffset3 > target) {
                    this.scrollOffset3 -= glyphHeight;
                    if (this.scrollOffset3 < target)
                        this.scrollOffset3 = target;
                    if (this.scrollOffset3 != target)
                        animating = true;
                }
                // Pass 1 starts drawing from the animated offset.
                x = this.scrollOffset3;
                headerX = x;
            }
        }

        MoveHistory columns = this.model;
        // Column 0 of the header is the kind label of the key; columns 1 onward map to model
        // columns 0 onward.
        int headerCount = columns.count + 1;
        g.flushGraphics();
        ColorTone colors = g.stroke.tones[this.zOrder];
        g.setColor(colors.lineColor);
        int headerY = (spaceWidth + doubleHeight) * 3 - gap;
        // Labels are drawn 34 brightness steps lighter on a dark stroke and 34 darker on a light
        // one.
        int labelColor = ColorTone.adjustBrightness(colors.lineAltColor, g.stroke.dark ? 34 : -34);
        int headerPass = 0;
        int headerWidth = 0;
        while (headerPass < 2) {
            int cursor = glyphHeight;
            for (int column = 0; column < headerCount; column++) {
                String name;
                if (column == 0) {
                    name = Config.kindLabel(this.key.typeIndex);
                } else {
                    name = columns.getNameOf(column - 1);
                }
                char[] text;
                double value;
                if (column > 0) {
                    text = columns.getTextAt(0, column - 1);
                    value = columns.getValueAt(0, column - 1);
                } else {
                    value = 0.0;
                    text = null;
                }
                // Header entries whose value is NaN are left out; a zero value shows a separator
                // instead of the value text.
                if (value == value) {
                    int start = headerX + cursor + headerScrollX;
                    if (headerPass == 1) {
                        g.setColor(labelColor);
                        g.drawStringAt(name, headerX + cursor + headerScrollX, headerY);
                        if (column != 0) {
                            g.setColor(colors.lineColor);
                        }
                    }
                    cursor += font.stringWidth(name) + doubleHeight;
                    if (value == 0.0) {
                        String separator = (column == 0) ? ":" : "-";
                        if (headerPass == 1) {
                            g.drawStringAt(separator, headerX + cursor + headerScrollX, headerY);
                        }
                        cursor += font.stringWidth(separator) + doubleHeight;
                    } else if (text != null) {
                        if (headerPass == 1) {
                            g.drawChars(text, headerX + cursor + headerScrollX, headerY);
                        }
                        cursor += doubleHeight + doubleHeight + font.charsWidth(text);
                    }
                    if (headerPass == 1) {
                        // Header hit ids are 0 for the kind label and the model's column id
                        // otherwise.
                        addHit(layer, this.key, column == 0 ? 0 : columns.ids[column - 1], start, headerY - spaceWidth,
                                headerX + cursor + headerScrollX - start - gap, baseline + doubleHeight, painter);
                    }
                }
            }
            if (headerPass == 0) {
                headerScrollX = headerScrollX < MathUtil.min(viewWidth - cursor, 0) - this.velocityX - glyphHeight
                        ? MathUtil.min(viewWidth - cursor, 0) - this.velocityX - glyphHeight
                        : headerScrollX > this.velocityX ? this.velocityX : headerScrollX;
                int target = MathUtil.max(0, this.bounds[2] - cursor >> 1);
                // The centred header target is never allowed below minScroll.
                if (target < this.minScroll)
                    target = this.minScroll;
                if (this.rowOffset < 0) {
                    this.rowOffset = target;
                } else if (this.rowOffset < target) {
                    this.rowOffset += glyphHeight;
                    if (this.rowOffset > target)
                        this.rowOffset = target;
                    if (this.rowOffset != target)
                        animating = true;
                } else if (this.rowOffset > target) {
                    this.rowOffset -= glyphHeight;
                    if (this.rowOffset < target)
                        this.rowOffset = target;
                    if (this.rowOffset != target)
                        animating = true;
                }
                headerX = this.rowOffset;
            } else {
                // In the second pass the measured width from the first pass is kept, so
                // headerWidth ends as the pass 0 width.
                cursor = headerWidth;
            }
            headerPass++;
            headerWidth = cursor;
        }

        // The header width becomes the content width that setTouchDown and resetDrag use when
        // limiting the scroll offset.
        this.savedBounds[2] = headerWidth;
        if (this.dragDeltaY < MathUtil.min(viewWidth - headerWidth, 0) - this.velocityX - glyphHeight)
            this.dragDeltaY = (MathUtil.min(viewWidth - headerWidth, 0) - this.velocityX - glyphHeight);
        else if (scrollX > this.velocityX)
            this.dragDeltaY = this.velocityX;

        super.paint(g, layer, area, fontIndex, painter);

        // The animator is registered only on the move from settled to animating and released only
        // on the move back, so each change happens once.
        if (animating && (this.lastChangeTime == 0L)) {
            this.lastChangeTime = System.currentTimeMillis();
            Component.eventSink.updateAnimator(this, 0, true);
        } else if (!animating && (this.lastChangeTime != 0L)) {
            this.lastChangeTime = 0L;
            Component.eventSink.updateAnimator(this, 0, false);
        }
    }

    /**
     * Builds the session and key records and takes the cell model from "tbt" and the header model
     * from "tbj", restoring each model's column list from the alias of a setting named by the
     * other parameters.
     */
    @Override
    public void onResult(ObjectHashMap params, String nodeCode) {
        super.onResult(params, nodeCode);

        this.session = new GlyphRun(this.kind, AppConstants.messageTexts[29]);
        this.key = new GlyphRun(Config.statKind, "$$STAT");
        this.auxModel = ((MoveHistory) params.get("tbt"));
        if (this.auxModel != null) {
            GlyphRun setting = Config.getSetting((String) params.get("grrt"), (String) params.get("grkt"), null);
            if (setting != null) this.auxModel.parseColumns(setting.alias);
        }

        this.model = ((MoveHistory) params.get("tbj"));
        if (this.model != null) {
            // The header model is frozen when it is bound.
            this.model.setFrozen(true);
            GlyphRun setting = Config.getSetting((String) params.get("grrj"), (String) params.get("grkj"), null);
            if (setting != null) this.model.parseColumns(setting.alias);
        }
    }

    @Override
    public void onKeyDown(Event event) {
        // Only commands from the main widget are handled, and only after onHit has chosen a
        // target.
        if (event.getSource() != Component.mainWidget) return;
        String command = event.getText();
        HitSpot target = this.pendingTarget;
        if (target == null) return;
        OrderList list = Config.engine.getOrCreateTable(this.kind, this.session.name, true, false);
        Object tag = target.tag;
        // The row is looked up in the order table for this kind and session; a tag that is not a
        // record gives index -1, and a missing row ends the call.
        GlyphRun record = list.getRecordAt((tag instanceof GlyphRun) ? list.indexOf((GlyphRun) tag) : -1);
        if (record == null) return;

        // The remove command deletes the row, stores a new global sequence number on the list,
        // saves it and reloads the cell model; any other command goes to runAction for that row.
        if (ListTables.defaultNames[17].equals(command)) {
            if (record != null) {
                list.removeObject((Object) record);
                list.minValue = (++Engine.nextSequence);
                Config.save(list);
                this.auxModel.reload(true);
            }
        } else Config.runAction(this, command, record, null, null, false, false, false);
    }

    @Override
    public void onTouch(ActionEvent event) {
        Object source = event.getSource();
        // Scroller index 11 means the popup should be shown; the popup is created once and then
        // reused, and any other index dismisses it.
        if (source == this.scroller) {
            boolean expanded = this.scroller.minWidth == 11;
            if (expanded) {
                String str = AppConstants.messageTexts[30];
                if (this.popup == null) {
                    this.popup = ((VW) VC.createOrReuse("VW", str, null));
                    this.popup.disposed = true;
                    this.popup.footerButton = this.scroller;
                }
                Config.showWindow(this.popup, "VI", str);
                this.popup.setCaption(str);
            } else if (this.popup != null)
                this.owner.dismiss(this.popup);
            return;
        }
        if (this.slots == null) return;
        if ((this.slots == null) || (this.model == null)) {
            return;
        }
        // Slot i stands for column i - 1, and slot 0 is never a checkbox.
        for (int i = 1; i < this.slots.length; i++) {
            if ((this.slots[i] != null) &&
                    (source == this.slots[i])) {
                boolean checked = this.slots[i].isChecked();
                String definition = this.model.getColumns();
                String str1 = Integer.toString(i - 1);
                String str2 = "," + str1;
                String str3 = str1 + ",";
                String str4 = "," + str1 + ",";

                if (definition != null) {
                    if (checked) {
                        // Checking appends ",n" unless n is already the whole list, its last entry
                        // or its first entry; an empty list becomes "n".
                        if ((!definition.equals(str1)) && (!definition.endsWith(str2)) && (!definition.startsWith(str3))) {
                            if (definition.length() == 0) {
                                definition = Integer.toString(i - 1);
                            } else {
                                definition = definition + str2;
                            }
                        }
                    } else if (definition.equals(str1)) {
                        definition = "";
                    } else if (definition.startsWith(str3)) {
                        definition = definition.substring(str3.length());
                    } else if (definition.endsWith(str2)) {
                        definition = definition.substring(0, definition.length() - str2.length());
                    } else if (definition.indexOf(str4) >= 0) {
                        // A middle entry is removed by joining the text before ",n," with the text
                        // from its last comma: "0,3,5" with n 3 gives "0" + ",5" = "0,5".
                        definition = definition.substring(0, definition.indexOf(str4)) + definition.substring(definition.indexOf(str4) + str4.length() - 1);
                    }
                    // Only the first slot matching the event is handled, and only when the model
                    // has a column list.
                    commitValue(definition);
                    return;
                }
            }
        }
    }

    @Override
    public void onHit(HitSpot spot, int screen, int x, int y, boolean pressed) {
        if (spot != null) {
            // Ids under 1024 come from header entries and open the statistics window, with the
            // query choosing a value from ids 6, 9 and 7 and from whether the key's type is below
            // the limit; larger ids come from cells and open the item menu.
            if (spot.id < 1024) {
                String str = "j&v=0";
                boolean belowLimit = StatView.isBelowLimit(this.key.typeIndex);
                if ((spot.id == 6) || (spot.id == 9))
                    str = "j&v=" + (belowLimit ? 3 : 2);
                if (spot.id == 7)
                    str = "j&v=" + (belowLimit ? 4 : 3);
                if (this.key != null)
                    str = str + "&c=" + Engine.nameForId(this.key.typeIndex);
                if (this.statsPopup == null) {
                    this.statsPopup = ((StatView) VC.createOrReuse("VS", str, null));
                    this.statsPopup.disposed = true;
                }
                Config.showWindow(this.statsPopup, "VS", str);
                this.statsPopup.setCaption(str);
            } else {
                // The hit is kept so the menu choice in onKeyDown knows which row it targets.
                this.pendingTarget = spot;
                Config.rootScreen.showItems(spot, screen, this, getStrings(spot, false), true, false, 0, 4064);
            }
        }
    }

    @Override
    public void onDataAt(Object source, long time) {
        // Once the popup has been closed, the scroller is reset to index 11 so its next touch
        // opens it again.
        if ((this.popup != null) && (!this.popup.visible) && (this.scroller.minWidth != 11)) {
            this.scroller.setIndex(11);
            if (ListTables.jumpLabels != null) {
                this.scroller.tooltip = ((this.scroller.minWidth == 7) ? ListTables.jumpLabels[0][15] : ListTables.jumpLabels[8][10]);
            }
        }

        if (this.auxModel != null) {
            this.auxModel.onDataAt(source, time);
            if (this.model != null) {
                this.model.onDataAt(source, time);
            }
            // While animating, the animator drives repaints, so a data repaint is requested only
            // when the view is settled.
            if (this.lastChangeTime == 0L) {
                clipAndRepaint(0, 0, this.bounds[2], this.bounds[3]);
            }
        }

        // childCount2 below zero means the key's flag still has to be processed; it is set to 0 so
        // this runs once per rebind, and only when the engine is ready.
        if ((this.childCount2 < 0) && (this.key != null) && (Config.engine.ready)) {
            this.childCount2 = 0;
            Config.engine.processFlag(this.key.typeIndex, false);
        }
    }

    /**
     * Rebinds the cell model to this view's kind and session and the header model to the key, then
     * marks the key's flag for processing in onDataAt.
     */
    @Override
    public void parseUrl(Object source, boolean flag) {
        if (this.auxModel != null) {
            this.auxModel.setSymbol(this.kind, this.session.name);
        }
        if ((this.model != null) && (this.key != null)) {
            this.model.setSymbol(this.key.typeIndex, this.key.name);
        }
        this.childCount2 = -1;
    }

    /**
     * With no items given, one checkbox row is built per text of the header model's source,
     * leaving index 0 empty and skipping texts that start with "*". Each row is checked when its
     * column index is in the model's rows. The array is also stored in slots for onTouch.
     */
    public ChartRow[] buildItems(ChartRow[] items) {
        MoveHistory localModel = this.model;
        if ((items == null) && (localModel != null)) {
            TextModel source = localModel.source;
            if (source != null) {
                items = new ChartRow[source.count + 1];
                for (int j = 1; j < items.length; j++) {
                    String str = source.getText(j - 1);
                    if ((str != null) && (!str.startsWith("*"))) {
                        items[j] = new ChartRow(7, str, this);
                    }
                }
            }
        }
        if ((items == null) || (localModel == null)) {
            this.slots = items;
            return items;
        }
        for (int i = 1; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setChecked(localModel.indexOfRow(i - 1) >= 0);
            }
        }
        this.slots = items;
        return items;
    }

    /**
     * Chooses the menu text set for a hit: the alternate set when option 7 is enabled for the
     * record's effective form, except for instruments of type 73 or 89, which use the first set
     * and quote kind 1.
     */
    @Override
    public String[] getStrings(HitSpot spot, boolean flag) {
        int quoteKind = 0;
        GlyphRun record = null;
        if ((spot != null) && ((spot.tag instanceof GlyphRun))) {
            record = (GlyphRun) spot.tag;
        }
        boolean alternate;
        if (record != null) {
            GlyphRun effective = record.effective();
            alternate = Config.isEnabled(7, effective);
            record = Config.engine.findExisting(effective);
            boolean bool = ((record instanceof Instrument)) && ((((Instrument) record).type == 73) || (((Instrument) record).type == 89));
            quoteKind = bool ? 1 : 0;

            if (bool) {
                alternate = false;
            }
        } else {
            alternate = false;
        }

        return Config.filterItems(ListTables.symbolTexts[(alternate ? 1 : 0)], this, record, quoteKind);
    }

    /**
     * Ends a drag by clearing flags and velocities and pulling the offset back inside its bounds
     * with no extra margin.
     */
    @Override
    public void resetDrag(int x, int y) {
        this.touchDownY = x;
        this.touchDownX = y;

        this.horizontalDrag = false;
        this.verticalDrag = false;

        this.velocityX = 0;
        this.velocityY = 0;

        int step = Font.glyphHeight;
        int viewWidth = this.bounds[2];

        // Content that fits the view resets to 0; otherwise the offset stays between 0 and the
        // overflow minus one step: view 300, content 500 and step 16 give a lower limit of -216.
        if (this.savedBounds[2] <= this.bounds[2]) {
            this.dragDeltaY = 0;
        } else if (this.dragDeltaY < MathUtil.min(viewWidth - this.savedBounds[2], 0) - step)
            this.dragDeltaY = (MathUtil.min(viewWidth - this.savedBounds[2], 0) - step);
        else if (this.dragDeltaY > 0) {
            this.dragDeltaY = 0;
        }
        invalidate();
    }

    /**
     * Keeps repainting for as long as the last paint reported animation, once the recorded start
     * time has been reached.
     */
    @Override
    public void onTimeout(long now) {
        if ((this.lastChangeTime != 0L) &&
                (this.lastChangeTime <= now))
            invalidate();
    }

}
