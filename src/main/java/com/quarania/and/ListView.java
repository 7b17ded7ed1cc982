/*
 * Measures and paints a model's items as rows of name and value cells, laid out in one column or
 * split across two, with touch, paging and scroll-bar handling. measure fills renderSizes with a
 * name width at each even index and a value width at the next odd index per column, chooses
 * layoutMode and stores content width and height in savedBounds[2] and savedBounds[3]; paint reads
 * those values, so measure has to run first. Despite their names, dragDeltaX holds the vertical
 * scroll offset and dragDeltaY the horizontal one, and the drag, paging and reset methods clamp
 * them against bounds and savedBounds. columnCount counts rows per column, not columns.
 */
package com.quarania.and;

public class ListView extends ListPainterBase {
    public int columnCount;
    public boolean compact;
    public int columnGap;
    public int layoutMode;
    public int rowSpan;
    int[] dividerRows;
    String[] labels2;
    GlyphRun cachedData;
    int lastWidth2;
    int lastHeight;

    /**
     * Starts in two-column layout; rowSpan sets the minimum value-cell width measure uses, in
     * character advances.
     */
    public ListView() {
        this.fixedHeight = true;
        this.layoutMode = 2;
        this.rowSpan = 8;
        this.readOnly = true;
    }

    /**
     * Called at the start of every paint with the current item count; empty here, and protected so
     * a subclass can react.
     */
    protected void onItemCountChanged(int count) {
    }

    @Override
    public void onKeyDown(Event event) {
        // Only scroll-bar events rebind the model; every other event goes to the base class.
        if (event.getSource() == this.scrollBar) {
            Object payload = event.getPayload();
            GlyphRun record;
            if (payload instanceof GlyphRun) {
                record = (GlyphRun) payload;
            } else {
                record = null;
            }
            if (record == null) {
                // no record supplied: reuse a cleared one holding only the event's value
                if (this.cachedData == null) {
                    this.cachedData = new GlyphRun();
                }
                record = this.cachedData;
                // The shared record is cleared to itemCount null segments on each such event, so
                // nothing from an earlier event survives; a negative value leaves all of them
                // null. Example: itemCount 4 and value 2 give null, null, text, null.
                record.allocSegments(this.itemCount);
                for (int i = 0; i < this.itemCount; i++) {
                    record.setSegment(i, null);
                }
                int index = event.getValue();
                if (index >= 0) {
                    record.setSegment(index, event.getText());
                }
            }
            // With no model the view only repaints.
            if (this.model != null) {
                this.model.setParent(record);
                this.model.restart();
            }
            this.invalidate();
        } else {
            super.onKeyDown(event);
        }
    }

    @Override
    public void onMessage(HitSpot hitSpot) {
        if (this.active) {
            this.focusEvent = hitSpot;
        }
        this.setHoverWidget(this);
        // The hit id maps to a row within its column by modulo rows per column; the offset below
        // then moves by one row at a time.
        int row = hitSpot.id % this.columnCount;
        int offset = this.dragDeltaX;
        // If the row's bottom edge, counting the offset in rows, passes the panel height less two
        // glyph heights, scroll one row further; otherwise, when already scrolled, step back if
        // the previous row would sit above the offset. Example: row 3, offset 0, step 20, height
        // 70, glyphHeight 5 give 4 × 20 = 80 > 60, so the offset becomes 1.
        if ((row + 1 - offset) * (this.itemHeight + this.columnGap) > this.bounds[3] - Font.glyphHeight * 2) {
            offset++;
        } else if (offset > 0) {
            row--;
            if (row - this.dragDeltaX < 0) {
                offset--;
            }
        }
        if (offset != this.dragDeltaX) {
            this.dragDeltaX = offset;
            this.invalidate();
        }
    }

    @Override
    public int measure(Graphics graphics, int[] area, int fontIndex) {
        int total;
        // A zero-height area measures as 0 and leaves every field untouched.
        if (area != null && area[3] == 0) {
            total = 0;
        } else {
            int lineSpacing = Font.lineSpacing;
            Font font = Font.fontTable[1][fontIndex];
            Font font2 = Font.fontTable[0][fontIndex];
            int nameWidth = 0;
            int glyphHeight = Font.glyphHeight;
            int doubleHeight = Font.doubleHeight;
            // Half the area width, or 512 without an area; value widths of items whose low 12 flag
            // bits are all zero are capped to it.
            int maxTextWidth = (area == null ? 1024 : area[2]) / 2;
            int firstColumnWidth = 0;
            int halfSpace = Font.halfSpace;
            // A font change alters itemHeight and sets requested, which forces the scroll offsets
            // below to be recomputed.
            if (lineSpacing != this.itemHeight) {
                this.itemHeight = lineSpacing;
                this.requested = true;
            }
            MoveHistory series = this.model;
            this.itemCount = series == null ? 0 : series.count;
            if (series != null) {
                boolean extra;
                if (series.shown && series.validCount > 0) {
                    extra = true;
                } else {
                    extra = false;
                }
                // The model gains one extra row when shown with valid entries; updateRowCount runs
                // only when that flag or the expected count of validCount plus the extra row
                // differs.
                if (this.hasExtraRow != extra || this.rowCount != (extra ? 1 : 0) + series.validCount) {
                    this.updateRowCount(extra);
                }
            }
            // 32 slots hold at most 16 name/value pairs; the column * 2 < length - 1 test in the
            // loop stops writing after column 15.
            if (this.renderSizes == null || this.renderSizes.length < 32) {
                this.renderSizes = new int[32];
            }
            // Rows per column: half the items rounded up, so 7 items give 4, putting items 0-3 in
            // column 0 and 4-6 in column 1.
            this.columnCount = this.itemCount + 1 >> 1;
            total = 0;
            int column = 0;
            int advance = font2.pixelAdvance;
            // The first column's value width starts at rowSpan advances; each later column
            // restarts at rowSpan - 1 advances.
            int textWidth = this.rowSpan * advance;
            if (series != null) {
                for (int i = 0; i < this.itemCount; i++) {
                    int flags = series.getFlags(i);
                    nameWidth = MathUtil.max(nameWidth, font.stringWidth(series.getNameOf(i)));
                    int width = font2.measureTerminated(series.getTextAt(0, i)) + doubleHeight;
                    if ((flags & 0xfff) == 0 && width > maxTextWidth) {
                        width = maxTextWidth;
                    }
                    textWidth = MathUtil.max(textWidth, width);
                    // end of a column: store its name and value widths
                    if (((i + 1) % this.columnCount == 0 || i == this.itemCount - 1) && column * 2 < this.renderSizes.length - 1) {
                        // Name cell: widest name plus two glyph heights. Value cell: widest text
                        // plus one glyph height plus two advances in compact mode or two glyph
                        // heights otherwise, and never less than itemHeight.
                        int nameColumn = nameWidth + glyphHeight * 2;
                        int valueColumn = (this.compact ? font2.pixelAdvance * 2 : glyphHeight * 2) + glyphHeight + textWidth;
                        if (valueColumn < this.itemHeight) {
                            valueColumn = this.itemHeight;
                        }
                        this.renderSizes[column * 2] = nameColumn;
                        if (this.renderSizes[column * 2 + 1] != valueColumn) {
                            this.renderSizes[column * 2 + 1] = valueColumn;
                        }
                        // total adds every column with a glyphHeight gap after it;
                        // firstColumnWidth keeps only the first, which sets the horizontal offset
                        // below.
                        total += nameColumn + valueColumn + glyphHeight;
                        if (firstColumnWidth == 0) {
                            firstColumnWidth = nameColumn + valueColumn + glyphHeight;
                        }
                        column++;
                        nameWidth = 0;
                        textWidth = font2.pixelAdvance * (this.rowSpan - 1);
                    }
                }
            }
            if (total > 0) {
                // Falls back to one column when all items stacked fit the area height, or when the
                // first two columns together are wider than the area; the merged column takes the
                // larger widths of columns 0 and 1. Example: 6 items of height 20 in a 150-high
                // area need 120, so they share one column. Without an area the layout stays
                // two-column.
                if (area != null && (this.itemCount * this.itemHeight <= area[3]
                        || this.renderSizes[0] + this.renderSizes[1] + this.renderSizes[2] + this.renderSizes[3] > area[2])) {
                    // everything in a single column
                    this.layoutMode = 1;
                    this.columnCount = this.itemCount;
                    this.renderSizes[0] = MathUtil.max(this.renderSizes[0], this.renderSizes[2]);
                    this.renderSizes[1] = MathUtil.max(this.renderSizes[1], this.renderSizes[3]);
                    total = this.renderSizes[0] + this.renderSizes[1] + glyphHeight;
                    firstColumnWidth = total;
                } else {
                    this.layoutMode = 2;
                }
                // Offsets are recomputed only when a remeasure was requested, the area changed
                // size, or the content width differs from the stored one.
                if (area != null && (this.requested || area[2] != this.lastWidth2 || area[3] != this.lastHeight || this.savedBounds[2] != total)) {
                    if (area[2] != this.lastWidth2 || this.savedBounds[2] != total || this.requested) {
                        this.lastWidth2 = area[2];
                        // The horizontal offset resets so the first column's right edge plus a
                        // glyphHeight fits: firstColumnWidth 300 in width 250 with glyphHeight 10
                        // gives -60, and a column that fits gives 0.
                        this.dragDeltaY = -MathUtil.max(0, firstColumnWidth - this.lastWidth2 + glyphHeight);
                    }
                    this.lastHeight = area[3];
                    // Keeps the horizontal offset between min(width - total, 0) - velocityX -
                    // glyphHeight and velocityX, so overscroll reaches only as far as the current
                    // velocity.
                    if (this.dragDeltaY < MathUtil.min(this.bounds[2] - total, 0) - this.velocityX - glyphHeight) {
                        this.dragDeltaY = MathUtil.min(this.bounds[2] - total, 0) - this.velocityX - glyphHeight;
                    } else if (this.dragDeltaY > this.velocityX) {
                        this.dragDeltaY = this.velocityX;
                    }
                    // A nonzero vertical offset may not fall below the area height minus all rows
                    // with their gaps, one more row and halfSpace, and never rises above
                    // halfSpace.
                    if (this.dragDeltaX != 0 && this.dragDeltaX < this.lastHeight - (this.itemHeight + this.columnGap) * this.columnCount - this.itemHeight - halfSpace) {
                        this.dragDeltaX = this.lastHeight - (this.itemHeight + this.columnGap) * this.columnCount - this.itemHeight - halfSpace;
                    }
                    if (this.dragDeltaX > halfSpace) {
                        this.dragDeltaX = halfSpace;
                    }
                }
                // Each divider row costs a full itemHeight, or half of one when its label is "hr";
                // dividers count only when labels2 is set.
                int dividerHeight = 0;
                if (this.labels2 != null) {
                    for (int row = 0; row < this.columnCount; row++) {
                        for (int d = 0; this.dividerRows != null && d < this.dividerRows.length; d++) {
                            if (this.dividerRows[d] == row) {
                                dividerHeight = this.itemHeight + dividerHeight;
                                if ("hr".equals(this.labels2[d])) {
                                    dividerHeight -= this.itemHeight / 2;
                                }
                            }
                        }
                    }
                }
                // Height left after dividers, one glyphHeight and the rows is shared out as a
                // per-row gap between 0 and halfSpace; total > 0 means at least one item, so
                // columnCount is at least 1 here. Example: height 200, no dividers, glyphHeight 10
                // and 8 rows of 20 give (200 - 10 - 160) / 8 = 3.
                this.columnGap = MathUtil.max(0, MathUtil.min(halfSpace, (this.bounds[3] - dividerHeight - glyphHeight - this.columnCount * this.itemHeight) / this.columnCount));
                // Content height counts rows without their gaps; both stored sizes drive the
                // clamping in the drag, paging and reset methods and the layout in paint.
                this.savedBounds[3] = this.itemHeight * this.columnCount + glyphHeight;
                this.savedBounds[2] = total;
                this.requested = false;
            }
        }
        return total;
    }

    @Override
    public void setTouchDown(int lastX, int lastY, int x2, int y2, boolean done) {
        // A vertical swipe from the root host scrolls rows through dragDeltaX; any other drag
        // scrolls columns through dragDeltaY.
        FigurePainter widgetPanel = this.findRootHost();
        if (widgetPanel != null && widgetPanel.isVerticalSwipe()) {
            int offset = this.dragDeltaX + (lastY - this.lastY);
            int glyphHeight = Font.glyphHeight;
            this.lastY = lastY;
            // The offset stays between min(height - contentHeight, 0) - velocityY - glyphHeight
            // and velocityY. Example: height 300, content 500, velocity 0 and glyphHeight 10 allow
            // -210 to 0.
            if (offset < MathUtil.min(this.bounds[3] - this.savedBounds[3], 0) - this.velocityY - glyphHeight) {
                offset = MathUtil.min(this.bounds[3] - this.savedBounds[3], 0) - this.velocityY - glyphHeight;
            } else if (offset > this.velocityY) {
                offset = this.velocityY;
            }
            if (offset != this.dragDeltaX) {
                this.dragDeltaX = offset;
                this.invalidate();
            }
        } else {
            // Horizontal drags move the content twice the finger distance.
            int offset = this.dragDeltaY + (lastX - this.lastX) * 2;
            this.lastX = lastX;
            int glyphHeight = Font.glyphHeight;
            if (offset < MathUtil.min(this.bounds[2] - this.savedBounds[2], 0) - this.velocityX - glyphHeight) {
                offset = MathUtil.min(this.bounds[2] - this.savedBounds[2], 0) - this.velocityX - glyphHeight;
            } else if (offset > this.velocityX) {
                offset = this.velocityX;
            }
            if (offset != this.dragDeltaY) {
                this.dragDeltaY = offset;
                this.invalidate();
            }
        }
    }

    /**
     * Called after each value text is drawn, with the cell it was drawn in; empty here.
     */
    protected void onTextPainted(int item, char[] text, int x, int y, int width, int height) {
    }

    @Override
    public void paint(Graphics graphics, int layer, int[] area, int fontIndex, FigurePainter widgetPanel) {
        Skin skin = graphics.stroke;
        // Restyles only when the skin's background differs from the one last applied.
        if (skin.background != this.paletteId) {
            this.paletteId = skin.background;
            this.setStyle(this.styleIndex, skin);
        }
        long time = Config.now();
        int lastColumn = -1;
        int padding = Font.quarterHeight;
        Font font = Font.fontTable[1][fontIndex];
        Font font2 = Font.fontTable[0][fontIndex];
        int glyphHeight = Font.glyphHeight;
        int doubleHeight = Font.doubleHeight;
        this.onItemCountChanged(this.itemCount);
        // Rows per column again from layoutMode: one column gives itemCount + 1, so every item
        // lands in column 0, and two columns give half rounded up.
        this.columnCount = (this.itemCount + 1) / this.layoutMode;
        int columnX = this.dragDeltaY;
        int panelHeight = this.bounds[3];
        int gap;
        // Spare width becomes a gap before each column and its value cell only when one share
        // exceeds layoutMode glyph heights. Example: width 600, content 450, two columns,
        // glyphHeight 10: 150 / 3 = 50 > 20, so gap = 150 / 5 = 30.
        if ((this.bounds[2] - this.savedBounds[2]) / (this.layoutMode + 1) > this.layoutMode * glyphHeight) {
            gap = (this.bounds[2] - this.savedBounds[2]) / (this.layoutMode * 2 + 1);
        } else {
            gap = 0;
        }
        HitSpot hitSpot = this.findTouchWidget(1);
        // A hit spot with index 1010 is not treated as hovering any row.
        if (hitSpot != null && hitSpot.index == 1010) {
            hitSpot = null;
        }
        int spaceWidth = Font.spaceWidth;
        // Baseline offset that centres space-width text in the row: itemHeight 24, spaceWidth 8
        // and padding 3 give 24 - 8 - 3 = 13.
        int textOffset = this.itemHeight - (this.itemHeight - spaceWidth >> 1) - padding;
        int rowStep = this.itemHeight + this.columnGap;
        int offsetY = this.dragDeltaX;
        MoveHistory series = this.model;
        GlyphRun selected;
        if (series == null) {
            selected = null;
        } else {
            selected = series.getSelected();
        }
        int topInset = this.columnGap / 3;
        int visibleHeight = this.itemHeight;
        int columnWidth = 0;
        for (int i = 0; i < this.itemCount; i++) {
            int item;
            if (i >= this.itemCount) {
                if (hitSpot == null) {
                    break;
                }
                item = hitSpot.id;
            } else {
                item = i;
            }
            // Items beyond the model's id array are skipped.
            if (item < this.itemCount && item < series.ids.length) {
                int column = item / this.columnCount;
                // Row position within its column, shifted by the vertical offset dragDeltaX;
                // topInset is a third of the row gap.
                int rowY = item % this.columnCount * rowStep + topInset + padding + offsetY;
                // Rows more than a step below the panel are not drawn, but the loop goes on
                // because later items start the next column at the top.
                if (rowY <= this.bounds[3] + rowStep) {
                    int id = series.ids[item];
                    // Entering a new column advances x by the previous column's width and the gap;
                    // x starts at the horizontal offset dragDeltaY.
                    if (column != lastColumn) {
                        columnX += columnWidth + gap;
                        columnWidth = this.renderSizes[column * 2] + this.renderSizes[column * 2 + 1] + glyphHeight + gap;
                        lastColumn = column;
                    }
                    // A divider drawn before its item fills a whole row, shows its label unless it
                    // is null or the text "null", and pushes this item one row down.
                    for (int d = 0; this.dividerRows != null && d < this.dividerRows.length; d++) {
                        if (this.dividerRows[d] == item) {
                            graphics.fillRect(columnX, rowY, columnWidth, visibleHeight);
                            if (this.labels2[d] != null && !"null".equals(this.labels2[d])) {
                                graphics.setColor(this.textColor);
                                graphics.setFont(Font.fontTable[12][fontIndex]);
                                graphics.drawStringAt(this.labels2[d], columnX, rowY + textOffset);
                            }
                            rowY += this.itemHeight;
                            graphics.flushGraphics();
                        }
                    }
                    visibleHeight = this.itemHeight;
                    int top;
                    // Fills start no higher than glyphHeight and are shortened to end padding
                    // above the panel's bottom.
                    if (rowY < glyphHeight) {
                        top = glyphHeight;
                    } else {
                        top = rowY;
                    }
                    if (top + visibleHeight + padding > panelHeight - padding) {
                        visibleHeight = panelHeight - top - padding;
                    }
                    // When fontIndex is 2, drawing stops once a row passes clipHeight + areaHeight
                    // and only rows below clipHeight are drawn.
                    if (fontIndex == 2 && rowY + rowStep > graphics.clipHeight + graphics.areaHeight) {
                        break;
                    }
                    if (rowY + rowStep >= 0 && visibleHeight >= 0 && (fontIndex != 2 || rowY > graphics.clipHeight)) {
                        int cellX = columnX;
                        // part 0 is the name cell, part 1 the value cell
                        for (int part = 0; part < 2; part++) {
                            boolean valuePart = part % 2 == 1;
                            int cellWidth = this.renderSizes[column * 2 + part];
                            int flags = series.getFlags(item);
                            if (valuePart) {
                                cellWidth = cellWidth + gap - glyphHeight;
                                cellX += glyphHeight;
                            }
                            // Both the name hit (id item) and the marker hit (id itemCount + item)
                            // registered below mark the row as hovered.
                            boolean hovered = hitSpot != null && (hitSpot.id == item || hitSpot.id == this.itemCount + item);
                            if (valuePart) {
                                char[] text = series.getTextAt(0, item);
                                int color = series.adjustTextColor(0, item, id, this.baseColor, time, selected, false, skin);
                                int textWidth = font2.charsWidth(text);
                                graphics.setColor(color);
                                graphics.setFont(font2);
                                int width;
                                if (hovered) {
                                    // widen the hovered cell to the full text, kept inside the panel
                                    width = MathUtil.max(cellWidth, Font.glyphHeight * 2 + textWidth);
                                    // Example: cellX 500, width 150, panel width 600 and
                                    // glyphHeight 10 move cellX left by 150 + 500 - 600 - 10 = 40
                                    // to 460; a result below 1 is pinned at 1.
                                    if (width > cellWidth && width + cellX > this.bounds[2]) {
                                        cellX -= width + cellX - this.bounds[2] - glyphHeight;
                                        if (cellX < 1) {
                                            width -= cellX - 1;
                                            cellX = 1;
                                        }
                                    }
                                    graphics.fillRect(cellX, top, width, visibleHeight);
                                    int shade = skin.tones[5].shadeColor;
                                    Painter.drawCell(graphics, cellX, rowY, width, this.itemHeight, color, shade, padding, shade);
                                    graphics.fillQuad(cellX, rowY, width, padding, shade, color, 0, 0);
                                    graphics.fillQuad(cellX + width - padding, rowY, padding, this.itemHeight, shade, color, 1, 0);
                                } else {
                                    graphics.fillRect(cellX, top, cellWidth, visibleHeight);
                                    width = cellWidth;
                                }
                                graphics.setColor(series.getValueColor(0, item, id, null, series.getValueAt(0, item), this.selectedTextColor, time, selected, skin));
                                if (hitSpot == null || !hovered) {
                                    // Unhovered value cells get an inner fill 2 pixels in from
                                    // each side in the value colour.
                                    graphics.fillRect(cellX + 2, top, width - 4, visibleHeight);
                                }
                                // Text sits one glyphHeight in from the left when the flag bits
                                // under mask 0x4ff are clear, otherwise it is right-aligned
                                // doubleHeight from the edge.
                                graphics.drawChars(text, ((flags & 0x4ff) == 0 ? glyphHeight : width - textWidth - doubleHeight) + cellX, rowY + textOffset);
                                this.onTextPainted(item, text, cellX, rowY, width, visibleHeight);
                                cellWidth = width;
                            } else {
                                String name = series.getNameOf(item);
                                if (hitSpot == null || !hovered) {
                                    graphics.fillRect(cellX + 1, top, cellWidth - 2, visibleHeight - 2);
                                }
                                graphics.setFont(font);
                                if (name != null) {
                                    graphics.setColor(hitSpot != null && hovered ? this.selectedTextColor : this.textColor);
                                    // Names are right-aligned in their cell, padding in from its
                                    // edge.
                                    graphics.drawStringAt(name, cellX + cellWidth - graphics.textWidth(name) - padding, rowY + textOffset);
                                    int marker;
                                    // The first model column field equal to this id picks the
                                    // marker; 0 means no marker.
                                    if (id == series.lastCol) {
                                        marker = 24;
                                    } else if (id == series.floatMaxCol) {
                                        marker = 20;
                                    } else if (id == series.closeCol) {
                                        marker = 21;
                                    } else if (id == series.floatMinCol) {
                                        marker = 22;
                                    } else if (id == series.openCol) {
                                        marker = 23;
                                    } else if (id == series.changeCol) {
                                        marker = 18;
                                    } else {
                                        marker = 0;
                                    }
                                    // The name cell is a hit with id item; rows with a marker also
                                    // get a hit with id itemCount + item spanning the value cell,
                                    // which the hover test above matches.
                                    this.addHit(layer, name, item, cellX, rowY, cellWidth, this.itemHeight, -1, false, true, false, 0, cellWidth, widgetPanel);
                                    if (marker != 0) {
                                        this.addHit(layer, selected, this.itemCount + item, cellX + cellWidth, rowY, gap - glyphHeight + this.renderSizes[column * 2 + 1], this.itemHeight, -1, false,
                                                true, false, false, null, 0, marker, 0, widgetPanel);
                                    }
                                }
                            }
                            cellX += cellWidth;
                            graphics.flushGraphics();
                        }
                    }
                    int nextY = rowY + rowStep;
                }
            }
        }
        // The scroll indicator is skipped when fontIndex is 2, and otherwise drawn when this view
        // is focused or its content height reaches the panel height.
        boolean focused = this.boundsChanged && this == widgetPanel.hoverChild;
        if (fontIndex != 2 && (focused || this.savedBounds[3] >= this.bounds[3])) {
            int width = this.bounds[2];
            int height = this.bounds[3];
            int offset = this.dragDeltaX;
            FigurePainter.drawProgressBar(graphics, width, height, -((this.dragDeltaX < 0 ? this.velocityY : -this.velocityY) + offset), this.bounds[3], this.savedBounds[3], glyphHeight, glyphHeight, false, this.velocityY != 0, 0,
                    skin.tiles[focused ? 2 : 10]);
        }
        // Up to three status icons for an Instrument selection, one per flag 1 to 3 whose value
        // lies above Engine.oldKey and at most Engine.farFutureKey, stacked downward; their hits
        // get ids 1011 to 1013.
        if (this.showIcons && selected instanceof Instrument) {
            int iconTop = Font.boldFonts[0].glyphWidth;
            int spacing = glyphHeight << 1;
            int count = 0;
            for (int flag = 1; flag <= 3; flag++) {
                int value = selected.getFlag(flag);
                if (value > Engine.oldKey && value <= Engine.farFutureKey) {
                    int iconY = iconTop + spacing + count * (Font.margin + spacing);
                    FigurePainter.drawStatusIcons(graphics, padding + padding, iconY, selected.getFlag(-flag), value, true, true);
                    this.addHit(layer, selected, flag + 1010, spacing + padding, iconY, Font.margin + doubleHeight, Font.lineSpacing, -1, false, false, false, false, null, 0,
                            1010, 0, widgetPanel);
                    count++;
                }
            }
        }
    }

    @Override
    public boolean dispatchFlag(boolean up, boolean single) {
        boolean changed = true;
        int itemHeight = this.itemHeight;
        int offset = this.dragDeltaX;
        // Paging moves only when content is taller than the panel; otherwise the offset stays and
        // the view is just activated and repainted.
        if (this.savedBounds[3] > this.bounds[3]) {
            int rows;
            if (single) {
                rows = 1;
            } else {
                // A page is as many whole rows as fit in the height after rowHeight, at least one.
                // Example: height 200, rowHeight 20 and itemHeight 20 move 9 rows, 180 pixels.
                rows = (this.bounds[3] - this.rowHeight) / itemHeight;
            }
            if (rows == 0) {
                rows = 1;
            }
            int glyphHeight = Font.glyphHeight;
            // Up raises the offset toward 0, showing earlier rows; the result is kept between
            // height - contentHeight - glyphHeight and 0.
            offset = this.dragDeltaX - (up ? -rows : rows) * this.itemHeight;
            if (offset > 0) {
                offset = 0;
            } else if (offset < this.bounds[3] - this.savedBounds[3] - glyphHeight) {
                offset = this.bounds[3] - this.savedBounds[3] - glyphHeight;
            }
        }
        FigurePainter widgetPanel = this.findRootHost();
        if (widgetPanel != null) {
            // Marks this view as the active child and asks the root host to scroll it into view.
            FigurePainter.activeChild = this;
            Component.boundsChanged = true;
            widgetPanel.ensureVisible(this);
        }
        if (offset != this.dragDeltaX) {
            this.dragDeltaX = offset;
        }
        this.invalidate();
        return offset == this.dragDeltaX ? false : changed;
    }

    @Override
    public void resetDrag(int touchDownX, int touchDownY) {
        // A new touch clears drag direction and velocity, then brings both offsets back inside
        // their ranges without overscroll.
        this.touchDownX = touchDownX;
        this.touchDownY = touchDownY;
        this.verticalDrag = false;
        this.horizontalDrag = false;
        this.velocityX = 0;
        this.velocityY = 0;
        int glyphHeight = Font.glyphHeight;
        // Content no wider than the panel returns to offset 0; wider content is clamped between
        // min(width - contentWidth, 0) - glyphHeight and 0.
        if (this.savedBounds[2] <= this.bounds[2]) {
            this.dragDeltaY = 0;
        } else if (this.dragDeltaY < MathUtil.min(this.bounds[2] - this.savedBounds[2], 0) - glyphHeight) {
            this.dragDeltaY = MathUtil.min(this.bounds[2] - this.savedBounds[2], 0) - glyphHeight;
        } else if (this.dragDeltaY > 0) {
            this.dragDeltaY = 0;
        }
        if (this.savedBounds[3] <= this.bounds[3]) {
            this.dragDeltaX = 0;
        } else {
            // snap to whole rows
            int step = this.columnGap + this.itemHeight;
            // Integer division truncates toward zero, so with step 25 an offset of -60 becomes -50
            // and -30 becomes -25; the result is then kept no lower than height - contentHeight -
            // glyphHeight.
            this.dragDeltaX = step * ((this.dragDeltaX - step / 2) / step);
            if (this.dragDeltaX < this.bounds[3] - this.savedBounds[3] - glyphHeight) {
                this.dragDeltaX = this.bounds[3] - this.savedBounds[3] - glyphHeight;
            }
        }
        this.invalidate();
    }
}
