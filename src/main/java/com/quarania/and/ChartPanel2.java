/*
 * Draws a list split around a movable center line: rows with an index below splitIndex stack
 * upward from the center and the rest go downward. drawColumns paints the shaded cell backgrounds,
 * and drawRows draws the text, registers hit spots and draws the sum labels; both read the same
 * BufferIndicator model, renderSizes and dragDeltaX. Vertical drags in setTouchDown change
 * dragDeltaX, which clamp keeps in range, and resetDrag re-applies that range when velocity stops.
 * onHit decodes hit-spot ids to tell upper rows from lower ones before passing a side key on.
 */
package com.quarania.and;

import com.quarania.pub.VC;

public class ChartPanel2 extends ListPainterBase {

    /**
     * Added to a lower row's index to form its hit-spot id, so onHit can tell lower rows (ids from
     * 129 up) from upper rows (ids 1 to splitIndex, 1 to 5 by default).
     */
    public static int threshold = 129;
    Component owner;
    public String topLabel;
    public String bottomLabel;
    /**
     * Sums last formatted into labelC and labelD; the labels are rebuilt only when the model's sum
     * differs from these, and because they start at 0.0 a zero sum is never formatted.
     */
    double lastValueC;
    double lastValueD;
    String labelC;
    String labelD;
    /**
     * Together with Font.metricsReady, decides whether drawn rows register hit spots in drawRows.
     */
    boolean enabled5;
    /**
     * Count of rows drawn above the center; row splitIndex is the first one below it, in both
     * drawing passes and in the hit ids.
     */
    public static int splitIndex = 5;
    TextBuilder textBuffer;
    Skin style;
    /**
     * Sign of the last vertical move, lastY minus the new y, so it is positive when the finger
     * moves up; clamp uses it to choose the side on which velocityY widens the range.
     */
    int scrollDelta;
    /**
     * Recomputed from the skin on every drawColumns call: two gradient tones and their darker
     * border colors.
     */
    int topColor, bottomColor, lineColor, dotColor;

    public ChartPanel2(boolean flag, Component parent) {
        this.enabled5 = flag;
        this.autoLayout = false;
        this.listening = false;
        this.owner = parent;
    }

    @Override
    public void setTouchDown(int x, int y, int dx, int dy, boolean flag) {
        // A move to the same y, or one made while the root host is absent or locked, is dropped
        // before any state changes.
        Desktop screen = this.findRootHost();
        if (y == this.lastY) {
            return;
        }
        if (screen == null || screen.isLocked()) {
            return;
        }
        // Recorded before clamping, so the direction is kept even when the move is rejected at the
        // check below.
        this.scrollDelta = this.lastY - y;
        // The shift binds looser than the subtraction, so this doubles the move: y going from 100
        // to 90 gives -20, and the list moves twice as far as the finger.
        int delta = y - this.lastY << 1;
        delta = this.clamp(this.dragDeltaX + delta, 0);

        // When the clamp leaves the offset unchanged, lastY keeps its older value, so the next
        // move is measured from there.
        if (delta == this.dragDeltaX) {
            return;
        }
        
        this.lastY = y;
        this.dragDeltaX = delta;
        this.invalidate();
    }

    @Override
    public void drawRows(Graphics g, int x, int y, int w, int fontSize, int h, int clipY, HitSpot mouseX, long mouseY, FigurePainter eventData, int clipH, boolean selected, Skin start) {
        
        int boundsY     = this.bounds[3];
        int boundsX     = this.bounds[2];
        // A cell's margin, as its corners (Font.margin is an icon's size, 24: the cells clipped the top row's text and
        // each number's first digit away).
        int stroke      = Font.glyphHeight;
        int cHeight     = Font.quarterHeight;
        int bigLine     = Font.glyphHeight;
        // Distance of the text baseline above a row's bottom edge; for example itemHeight 30,
        // spaceWidth 12 and glyphHeight 2 give (30 - 12 + 2) >> 1 = 10.
        int fx          = ((this.itemHeight - Font.spaceWidth) + bigLine) >> 1;
        // Vertical middle of the view moved by the drag offset; the split between upper and lower
        // rows sits here.
        int center      = (boundsY >> 1) + this.dragDeltaX;
        BufferIndicator data  = (BufferIndicator) this.model;
        // The least row: its text, fx above the row's foot, and the text's ascent.
        int base        = fx + Font.spaceWidth;
        int defaultVisibleUp;
        if (clipH == 0) {
            defaultVisibleUp = this.itemHeight;
        } else {
            // Row pitch: the height, less two least rows of room for the sum labels when either
            // sum is nonzero, divided by clipH and kept between base and Font.ascentLimit. With
            // height 400, base 22, sums present and clipH 10, this gives (400 - 44) / 10 = 35. A
            // clipH of zero takes itemHeight instead, which avoids the division.
            defaultVisibleUp = MathUtil.min(Font.ascentLimit, MathUtil.max(base, (boundsY - ((data != null) && ((data.sumPositive != 0d) || (data.sumNegative != 0d)) ? (base << 1) : 0)) / clipH));
        }
        
        int splitLimit  = ChartPanel2.splitIndex;
        GlyphRun main2  = data.getSelected();
        boolean bidAsk  = this.enabled5 || Font.metricsReady;
        double mark1    = 0.0;
        double mark2    = 0.0;
        // The owner's first two doubles are marked values; 0.0 means unset, and a column-1 cell
        // within 1e-05 of either gets an outline.
        if (owner != null) {
            double[] marks = owner.getDoubles();
            if (marks != null) {
                if (marks.length > 0) {
                    mark1 = marks[0];
                }
                if (marks.length > 1) {
                    mark2 = marks[1];
                }
            }
        }
        // Last price of the selected run when it is an Instrument, otherwise 0.0; the row whose
        // column-1 value matches it gets a dot in column 2.
        double last2              = (main2 instanceof Instrument) ? (((Instrument) main2).lastPrice()) : (0.0);
        // column in which the extra text of the two rows around the split fits, or -1
        int scale;
        if (this.hiddenCount > 0 && clipH > splitLimit && splitLimit > 0 && this.itemCount > 1) {
            int splitFirst  = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit, 0)) + Font.sideBearing;
            int splitSecond = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit, 1));
            int prevFirst   = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit - 1, 0)) + Font.sideBearing;
            int prevSecond  = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit - 1, 1));
            int splitExtra  = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit, 3));
            int prevExtra   = Font.charsWidthAt(0, fontSize, data.getTextAt(splitLimit - 1, 3));
            // If the column-0 text of both rows is at least as wide as their column-1 text, the
            // extra text goes in column 1 when it fits for both rows; otherwise column 0 is tried
            // against renderSizes[1].
            if (splitFirst >= splitSecond && prevFirst >= prevSecond) {
                if (splitExtra + splitSecond + cHeight < this.renderSizes[0] && prevExtra + prevSecond + cHeight < this.renderSizes[0]) {
                    scale = 1;
                } else {
                    scale = -1;
                }
            } else {
                scale = splitFirst + splitExtra + cHeight < this.renderSizes[1] && prevExtra + prevFirst + cHeight < this.renderSizes[1] ? 0 : -1;
            }
        } else {
            scale = -1;
        }

        for (int i = 0; i < clipH; i++) {
            // rows before the split go upwards from the center, the others downwards
            int r = (i - splitLimit + 1) * defaultVisibleUp + center + bigLine;
            if (i < splitLimit) {
                r = center - i * defaultVisibleUp - bigLine;
            }
            // Rows wholly outside the view, allowing one pitch of slack, are skipped.
            if ((r + defaultVisibleUp > 0) && (r - defaultVisibleUp < boundsY)) {
                int c = 0;
                boolean drawn = false;
                for (int j = 0; j < this.itemCount; ++j) {
                    char[] str = data.getTextAt(i, j);
                    double value = data.getValueAt(i, j);
                    g.flushGraphics();
                    int s = this.renderSizes[j];
                    int style = data.getFlags(j);
                    int type = data.ids[j];
                    // Once the x position passes the width, drawing stops, except for columns
                    // reported locked.
                    if ((c > boundsX) && !this.isLocked(j)) {
                        break;
                    }
                    int cellWidth = s - stroke;
                    // The last visible cell is cut at the right edge.
                    int tWidth = c + cellWidth > boundsX ? boundsX - c : cellWidth;
                    int key = 0;
                    // Column 2 uses font-table row 6; every other column uses row 0.
                    if (j == 2) key = 6;
                    g.setFont(Font.fontTable[key][fontSize]);
                    if (str != null && str[0] != '\uFFFF') {
                        int selectionX = Font.charsWidthAt(key, fontSize, str);
                        int color  = data.getValueColor(i, j, type, null, value, this.selectedTextColor, mouseY, main2, start);
                        // The cell fill starts one pitch above the bottom edge, but never above
                        // stroke.
                        g.fillRect((c + stroke), MathUtil.max(stroke, r - defaultVisibleUp), tWidth, defaultVisibleUp);
                        if ((j == 1) && ((mark1 != 0.0) || (mark2 != 0.0))
                                && ((MathUtil.abs(value - mark1) < 1e-05) || (mark2 != 0.0) && (MathUtil.abs(value - mark2) < 1e-05))) {
                            g.setStroke(((i < splitLimit) ? (start.accentAlt) : (start.panelColor)) | 0xaa000000);
                            g.drawQuad((c + cellWidth - selectionX - cHeight), (r - fx - Font.spaceWidth - bigLine), (selectionX + cHeight + bigLine), (Font.spaceWidth + cHeight), bigLine, bigLine);
                        }
                        if ((j == 2) && (MathUtil.abs(data.getValueAt(i, 1) - last2) < 1e-05)) {
                            g.setStroke(((i < splitLimit) ? (start.accentAlt) : (start.panelColor)) | 0x77000000);
                            g.fillArc((c + stroke + bigLine), (r - fx - cHeight), (cHeight), (cHeight), stroke, stroke);
                        }
                        if ((j == scale) && (data.getValueAt(i, 3) > 1d)) {
                            char[] b = data.getTextAt(i, 3);
                            if ((b != null) && (b[0] != '\uFFFF')) {
                                g.setStroke(0x80000000 | (start.tones[8].lineColor));
                                g.drawChars(b, ((scale == 1 ? 0 : Font.sideBearing) + (c + stroke)), r - fx);
                            }
                        }
                        g.setColor(color);
                        // Flags with no bit of 0x41f set draw the text left-aligned at bigLine;
                        // otherwise the text is right-aligned in the cell.
                        g.drawChars(str, (((style & 0x41f) == 0 ? (bigLine) : (cellWidth - selectionX - stroke)) + (c + bigLine)), r - fx);
                        drawn = true;
                    }
                    if (j == 0) {
                        c = 0;
                    }
                    c += this.renderSizes[j];
                }
                if (drawn && bidAsk) {
                    // The hit area is clipped to the top of the view and kept 4 pixels above the
                    // bottom, and it is added only when taller than cHeight.
                    int y0 = r - defaultVisibleUp;
                    int rowH;
                    if (y0 < 0) {
                        rowH = defaultVisibleUp + y0;
                        y0 = 0;
                    } else {
                        rowH = defaultVisibleUp;
                    }
                    int myHeight = MathUtil.min(boundsY - y0 - 4, rowH);
                    if (myHeight > cHeight) {
                        this.addHit(x, main2, i < splitLimit ? i + 1 : i - splitLimit + threshold, cHeight << 1, y0, c - cHeight * 3, myHeight, -1, false, false, false, false, null, 0, i < splitLimit ? Config.upperRowStyle : Config.lowerRowStyle, 0, eventData);
                    }
                }
            }
            int nextRow = r + defaultVisibleUp;
        }
        g.flushGraphics();

        // The sums are formatted only when they change, reusing one TextBuilder that is created on
        // first need.
        if (data.sumPositive != lastValueC) {
            lastValueC = data.sumPositive;
            if (this.textBuffer == null) {
                this.textBuffer = new TextBuilder();
            }
            this.textBuffer.setLength(0);
            Config.formatNumber(lastValueC, 6, false, this.textBuffer);
            labelC = this.textBuffer.toString();
        }
        if (data.sumNegative != lastValueD) {
            lastValueD = data.sumNegative;
            if (this.textBuffer == null) {
                this.textBuffer = new TextBuilder();
            }
            this.textBuffer.setLength(0);
            Config.formatNumber(lastValueD, 6, false, this.textBuffer);
            labelD = this.textBuffer.toString();
        }
        // The overlay is drawn when either label is set or either sum is nonzero.
        if ((topLabel != null) || (bottomLabel != null) || (lastValueC != 0.0) || (lastValueD != 0.0)) {
            g.setColor(start.tones[8].lineColor);
            g.setFont(Font.rightFonts[fontSize]);
            g.fillRect(bigLine, bigLine, boundsX - stroke, boundsY - stroke);
            int labelWidth = 0;
            if (this.topLabel != null) {
                // labelWidth holds the width of the last label drawn, so labelC is placed to the
                // right of it.
                labelWidth = g.textWidth(this.topLabel) + (cHeight << 1);
                int labelY = Font.baseline + stroke + bigLine;
                g.drawStringAt(this.topLabel, bigLine, labelY);
                if (ListTables.labels != null) {
                    // onHit acts only on ids below 1024, so these 1024 and 1025 spots trigger
                    // nothing there.
                    addHit(x, this, 1024, bigLine, labelY - Font.spaceWidth, labelWidth - cHeight, Font.spaceWidth, -1, false, false, false, false, (ListTables.labels[0][16]), 0, 0, 0, eventData);
                }
            }
            if (this.bottomLabel != null) {
                labelWidth = g.textWidth(this.bottomLabel) + (cHeight << 1);
                int labelY = boundsY - Font.baseline + cHeight;
                g.drawStringAt(this.bottomLabel, bigLine, labelY);
                if (ListTables.labels != null) {
                    addHit(x, this, 1025, bigLine, labelY - Font.spaceWidth, labelWidth - cHeight, Font.spaceWidth, -1, true, false, false, false, (ListTables.labels[0][17]), 0, 0, 0, eventData);
                }
            }
            if (lastValueC != 0.0) {
                // labelC is right-aligned in column 0, just above the topmost upper row, but no
                // higher than the top label's line.
                g.drawStringAt(this.labelC, (MathUtil.max(labelWidth, (this.renderSizes[0] - g.textWidth(this.labelC) - cHeight))), (MathUtil.min(center - splitLimit * defaultVisibleUp - fx + cHeight, (Font.baseline + stroke + bigLine))));
            }
            if (lastValueD != 0.0) {
                // labelD sits just below the lowest lower row, but no higher than the bottom
                // label's line.
                g.drawStringAt(this.labelD, (MathUtil.max(0, ((this.renderSizes[0] - g.textWidth(this.labelD)) - cHeight))), (MathUtil.max((((splitLimit + 1) * defaultVisibleUp) + center - fx - cHeight), (boundsY - Font.baseline + cHeight))));
            }
        }
        int pageRows = (boundsY - this.rowHeight) / this.itemHeight;
        // The scrollbar is shown only when the font size is not 2, at least one page row fits, the
        // content is taller than the view, and this panel is the hovered child.
        if (((fontSize != 2) && (pageRows > 0) && (((w - this.hiddenCount) * defaultVisibleUp) > boundsY))) {
            boolean hover = this.showScrollbar && (eventData != null) && (this == eventData.hoverChild);
            if (hover) {
                FigurePainter.drawProgressBar(g, boundsX, boundsY, (-(this.dragDeltaX << 1) + ((this.dragDeltaX < 0) ? (this.velocityY) : (-this.velocityY))), (pageRows * this.itemHeight), (MathUtil.max(clipH, pageRows) * this.itemHeight), stroke, 0, false, (this.velocityY != 0 || Component.boundsChanged), 0, start.tiles[hover ? (2) : (9)]);
            }
        }
    }

    @Override
    public void drawColumns(Graphics g, int x, int y, int w, int h, int clipY, HitSpot mouseX, long mouseY, boolean flag, Skin start) {
        // Initial setup
        this.rowHeight = 0;
        this.style = start;
        
        // The upper side is tinted with accentAlt and the lower side with panelColor, each blended
        // with the background; the border colors are darker versions of these.
        this.topColor    = ColorTone.blend(start.accentAlt, start.background, 6, 8);
        this.bottomColor = ColorTone.blend(start.panelColor, start.background, 6, 8);
        this.lineColor   = ColorTone.adjustBrightness(this.topColor, -11);
        this.dotColor    = ColorTone.adjustBrightness(this.bottomColor, -11);
        
        int width     = this.bounds[2];
        int margin    = Font.glyphHeight;   // the cells' margin, as the text pass's
        int dotSize   = Font.quarterHeight;
        // dotSize is at least 2 so the borders and the split strip stay visible.
        if (dotSize < 2) {
            dotSize = 2;
        }
        int boundsX   = this.bounds[2];
        int boundsY   = this.bounds[3];
        int nr        = this.itemCount;
        int FY        = Font.glyphHeight;
        int center    = (boundsY >> 1) + this.dragDeltaX;
        
        BufferIndicator data     = (BufferIndicator) this.model;
        // Must match the pitch used by drawRows so that the cells line up with the text; here
        // rowCount plays the part of drawRows' clipH.
        int base = ((this.itemHeight - Font.spaceWidth) + FY >> 1) + Font.spaceWidth;   // the text pass's least row
        int rowH;
        if (this.rowCount == 0) {
            rowH = this.itemHeight;
        } else {
            rowH = MathUtil.min(Font.ascentLimit, MathUtil.max(base, (boundsY - ((data != null) && ((data.sumPositive != 0d) || (data.sumNegative != 0d)) ? (base << 1) : 0)) / this.rowCount));
        }
        int splitsAt = ChartPanel2.splitIndex;
        
        // Half the number of rows that fit in the view, used as the steps over which the shading
        // fades; height 400 and rowH 35 give 11 >> 1 = 5. A rowH of zero gives 0.
        int MH = rowH == 0 ? 0 : boundsY / rowH >> 1;
        // Two gradients meet at the center: the background fades to the upper tone above it, and
        // the lower tone fades to the background below it.
        g.fillQuad(0, 0, boundsX, center, start.background, this.topColor, 0, 0);
        g.fillQuad(0, center, boundsX, boundsY - center, this.bottomColor, start.background, 0, 0);
        
        boolean drawFirstTime = true;
        GlyphRun mainBuffer = data.getSelected();
        g.fillRect(0, 0, boundsX, (this.rowCount - splitsAt) * rowH + center - FY);
        int s = 0;
        for (int i = 0; i < nr; i++) {
            int mm = this.renderSizes[i];
            int deepens = mm - 1;
            int type = data.ids[i];
            // The last column takes the remaining width unless columns are frozen (frozenCount).
            if ((i == nr - 1) && (this.frozenCount == 0)) {
                mm = width - s - 1;
            }
            if ((mm > 0) && (s < width)) {
                for (int j = 0; j < this.rowCount; j++) {
                    if (drawFirstTime) {
                        drawFirstTime = ((data.getValueAt(j, i) > 0.0) ? (false) : (true));
                    }
                    // Here rowY is a row's top edge. With split 5, rowH 30, center 200 and FY 2,
                    // row 5 starts at 202 and row 0 at 168, the same spans the text pass uses.
                    int rowY = (j - splitsAt) * rowH + center + FY;
                    if (j < splitsAt) {
                        rowY = center - (j + 1) * rowH - FY;
                    }
                    // The shade weakens with distance from the split: row 4 is one step away, row
                    // 5 zero steps and row 7 two steps.
                    int c = ColorTone.blend(j < splitsAt ? this.topColor : this.bottomColor, start.background, (j < splitsAt ? splitsAt - j : j - splitsAt), MH);
                    int p;
                    // Only when the row's update stamp is below mouseY does the model choose the
                    // cell color; a color left unchanged falls back to the plain background.
                    if (data.updateStamps[j] < mouseY) {
                        p = data.adjustTextColor(j, i, type, c, mouseY, mainBuffer, false, start);
                    } else {
                        p = c;
                    }
                    if (p == c) {
                        p = start.background;
                    }
                    
                    int MX;
                    int ix;
                    // A column that starts left of the parent's left edge is trimmed to its
                    // visible part. For example bounds[0] -50, s 20 and mm 60 give width 30 drawn
                    // at x 50.
                    if (this.parentWidget != null && this.parentWidget.bounds[0] + s < 0) {
                        MX = mm + (this.parentWidget.bounds[0] + s);
                        ix = -this.parentWidget.bounds[0];
                    } else {
                        MX = mm;
                        ix = s;
                    }
                    if (MX > 0) {
                        // A row taller than the view is drawn at the full height, and a row cut by
                        // the top edge is drawn from 0.
                        if ((margin < boundsY) && (rowH > boundsY)) {
                            Painter.drawCell(g, ix, rowY, MX, boundsY, p, j < splitsAt ? (this.lineColor) : (this.dotColor), dotSize, p);
                        } else if ((rowY < 0) && (rowH + rowY > 0)) {
                            Painter.drawCell(g, ix, 0, MX, rowH + rowY, p, j < splitsAt ? (this.lineColor) : (this.dotColor), dotSize, p);
                        } else {
                            Painter.drawCell(g, ix, rowY, MX, rowH, p, j < splitsAt ? (this.lineColor) : (this.dotColor), dotSize, p);
                        }
                    }
                    // A separator strip is drawn margin above the first lower row, across to the
                    // right edge.
                    if (j == splitsAt) {
                        g.fillQuad(ix, rowY - margin, boundsX, dotSize, this.dotColor, p, 0, 1);
                    }
                }
            }
            s += mm;
        }
        
        int span = (this.rowCount - splitsAt) * rowH + center - (center - splitsAt * rowH - dotSize);
        
        // When the arrow sheet is loaded, one arrow icon is drawn above the center and one below
        // it, moved left by alignMode 1 and, for the lower one, by lightMode.
        Display m = FigurePainter.arrowSheet;
        if (m != null) {
            int pad = Font.padding;
            int spriteH = m.getHeight() - pad;
            int arrowY = center - (margin + FY);
            g.fillRect(margin, arrowY - spriteH, pad, spriteH);
            g.drawDisplay(m, ((Config.alignMode == 1 ? (-(pad << 1)) : (0)) + margin - pad - g.stroke.iconOffset), arrowY - spriteH - pad);
            g.flushGraphics();
            int arrowY2 = arrowY + (margin + margin);
            g.fillRect(margin, arrowY2, pad, spriteH);
            int arrowX = margin + (Config.alignMode == 1 ? (-(pad << 1)) : (0));
            g.drawDisplay(m, ((Skin.lightMode ? (-(pad << 2)) : (0)) + arrowX - g.stroke.iconOffset), arrowY2 - pad);
            g.flushGraphics();
        }
    }

    @Override
    public void onHit(HitSpot mouseX, int id, int x, int y, boolean flag) {
        int kindCode = mouseX.id;
        // Lower-row ids start at threshold; the label ids 1024 and 1025 fail the check below and
        // do nothing.
        boolean market = kindCode >= threshold;
        boolean calledFromSide = kindCode < 1024;
        if (calledFromSide) {
            GlyphRun buff = this.model.getSelected();
            if (buff != null && id == 1) {
                // Only a hit with id 1 changes the selected run, copying the spot's top into
                // position and its id into level.
                buff.position = mouseX.top;
                buff.level = kindCode;

                // The search starts above the direct parent, because the loop moves up a level
                // before it tests for a BasePanel.
                Component group = this.parentWidget;
                while (group != null) {
                    group = group.parentWidget;
                    if (group instanceof BasePanel) {
                        break;
                    }
                }
                if (group instanceof BasePanel) {
                    int parentKind = VC.getTypeId(group);
                    // For panel type ids 0, 1 or 8, a resolveCode result below 1001 ends the hit
                    // here, and runAction is not called.
                    if (((parentKind == 0) || (parentKind == 1) || (parentKind == 8))
                            && ((BasePanel) group).resolveCode(null, (AppConstants.sideKeys[market ? 1 : 0]), buff, mouseX, false) < 1001) {
                        return;
                    }
                }

                Config.runAction(this, (AppConstants.sideKeys[market ? 1 : 0]), buff, null, mouseX, false, false, true);
            }
        }
    }

    @Override
    public void resetDrag(int w, int h) {
        // Stops the motion, then re-applies the range; lastY takes h only when the offset had to
        // move.
        this.velocityY = 0;
        this.velocityX = 0;
        int tmp = clamp(this.dragDeltaX, 0);
        if (tmp != this.dragDeltaX) {
            this.lastY = h;
            this.dragDeltaX = tmp;
            this.invalidate();
        }
    }

    @Override
    protected int clamp(int x, int limitIndex) {
        Object buff  = this.model;
        // The allowed travel is five rows, plus one more when either sum is shown; half the view
        // height is capped at that.
        int limit    = this.itemHeight * 5;
        int half     = this.bounds[3] >> 1;
        int limit1   = limit + this.itemHeight;
        boolean bid  = buff != null && ((((BufferIndicator) buff).sumPositive != 0) || (((BufferIndicator) buff).sumNegative != 0));
        int limit2   = bid ? limit1 : limit;
        if (half > limit2) {
            half     = limit2;
        }
        // The range is from half - limit2 to limit2 - half, shifted by velocityY against the drag
        // direction. With itemHeight 30, height 200 and no sums, limit2 is 150 and half 100, so x
        // stays in -50 to 50; at height 400, half is capped to 150 and the range shrinks to 0.
        if (this.scrollDelta >= 0) {
            if (x < (half - limit2 - this.velocityY)) {
                x = half - limit2 - this.velocityY;
            }
            if (x > (limit2 - half - this.velocityY)) {
                x = limit2 - half - this.velocityY;
            }
        } else {
            if (x > (limit2 - half + this.velocityY)) {
                x = limit2 - half + this.velocityY;
            }
            if (x < (half - limit2 + this.velocityY)) {
                x = half - limit2 + this.velocityY;
            }
        }
        return x;
    }
}
