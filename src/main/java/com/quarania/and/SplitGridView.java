package com.quarania.and;

public class SplitGridView extends ListPainterBase {
   /**
    * The view is split into two side panes around a center column, which is column 0.
    */
   public SplitGridView() {
      splitPanes = true;
      centerColumn = 0;
   }

   @Override
   public void drawRows(Graphics g, int layer, int firstRow, int endRow, int fontSize, int offsetX, int offsetY, HitSpot highlight, long now, FigurePainter painter, int visibleRows, boolean focused, Skin theme) {
      int columns = columnCount;
      Font font = Font.fonts[0][fontSize];
      Font boldFont = Font.fonts[1][fontSize];
      g.setFont(font);
      int padding = Font.padding;
      int spacing = Font.spacing;
      int height = bounds[3];
      int width = bounds[2];
      int gap = Font.gap;
      int doubleGap = gap << 1;
      // Shifts bind looser than addition here too: this is (padding + spacing) / 2, and the same
      // reading applies to the offsets below.
      int halfInset = padding + spacing >> 1;
      int fontHeight = Font.height;
      int lineOffset = rowHeight - Font.lineHeight + 1 >> 1;
      int baseline = (rowHeight - fontHeight >> 1) + spacing;
      int blockOffset = Font.blockHeight - rowHeight >> 1;
      int headerExtra = headerHeight - rowHeight >> 1;
      MoveHistory model = this.model;
      if(model != null) {
         boolean hasStatus = model.statusColumnCount() > 0;
         boolean hasLinks = model.primaryLinkColumn > 0 || model.secondLinkColumn > 0;
         boolean linksEnabled = Config.modeFlag == 0;
         boolean flashing = false;
         // Shifts bind looser than subtraction, so this is (width - center width) / 2. With width
         // 800 and a center column 100 wide, each side pane is 350 and pane 1 starts at x = 350.
         int paneWidth = width - columnWidths[centerColumn] >> 1;
         boolean narrow = columnWidths[0] * 6 > width;

         for(int pane = 0; pane < 2; pane++) {
            int rowBottom = (firstRow + 1) * rowHeight;
            int currentHeight;
            if(!lockedRows && firstRow < headerRows) {
               currentHeight = headerHeight;
            } else {
               currentHeight = rowHeight;
            }

            int paneRight = pane == 0?paneWidth - padding:width;

            for(int row = firstRow; row < endRow; row = nextRow(row)) {
               int x = pane == 0?0:paneWidth;
               int dataIndex = row - headerRows;
               GlyphRun entry = null;
               if(dataIndex >= 0) {
                  if(dataIndex >= visibleRows || rowBottom - rowHeight > height) {
                     break;
                  }

                  dataIndex = rowOrder[dataIndex];
                  if(pane == 0) {
                     entry = model.leftRow(dataIndex);
                  } else {
                     entry = model.rightRow(dataIndex);
                  }

                  if(entry == null) {
                     continue;
                  }

                  if(pane == 0) {
                     // A row flashes when highlightAll is set, or when its update time is set and
                     // lies more than 640 from now. Only pane 0 reads updateTimes.
                     flashing = model.highlightAll || model.updateTimes[dataIndex] > 0L && MathUtil.abs(now - model.updateTimes[dataIndex]) > 640L;
                  } else {
                     // Right-pane rows have their own update times. Without an entry for this row,
                     // the rest of the right pane is not drawn.
                     if(model.altUpdateTimes == null || model.altUpdateTimes.length <= dataIndex) {
                        break;
                     }

                     flashing = model.highlightAll || model.altUpdateTimes[dataIndex] > 0L && MathUtil.abs(now - model.altUpdateTimes[dataIndex]) > 640L;
                  }
               }

               if(rowHeight + rowBottom >= 0 && rowBottom - rowHeight < height) {
                  // Pane 0 starts at column 1 and fills the left half. Pane 1 starts with the
                  // center column in the middle and continues rightwards, so the center column is
                  // drawn once.
                  for(int column = pane == 0?1:centerColumn; column < columns && column < columns; column++) {
                     if(column == frozenColumns) {
                        x += scrollX;
                     }

                     boolean clippedByFrozen = pane == 1 && column >= frozenColumns && x < frozenWidth;
                     g.resetClip();
                     // Pane 1 ids are offset by 512 (pane << 9). drawColumns matches highlight.id
                     // and sortColumn against the same encoding, so columns must stay below 512
                     // for the two panes to keep distinct ids.
                     int cellId = column + (pane << 9);
                     int cellWidth = columnWidths[column];
                     int columnId = model.columnIds[column];
                     int flags = model.columnFlags[column];
                     boolean isHeader = dataIndex < 0;
                     // 0x84800 is the union of the arrow (0x4000), status (0x80000) and icon
                     // (0x800) flags. Such columns are not drawn as cells of their own.
                     boolean special = (0x84800 & flags) != 0;
                     boolean iconCell;
                     boolean statusCell;
                     boolean arrowCell;
                     if(special) {
                        arrowCell = (flags & 0x4000) != 0;
                        statusCell = (0x80000 & flags) != 0;
                        iconCell = (flags & 0x800) != 0;
                     } else {
                        iconCell = false;
                        statusCell = false;
                        arrowCell = false;
                     }

                     int nextColumn = column + 1;
                     int nextFlags = model.flagsAt(nextColumn);
                     boolean nextArrow = (nextFlags & 0x4000) != 0;
                     boolean nextStatus = (0x80000 & nextFlags) != 0;
                     boolean nextIcon = (nextFlags & 0x800) != 0;
                     // up to three special columns after a plain one are drawn as part of its cell
                     if((0x84800 & flags) == 0 && (nextArrow || nextStatus || nextIcon)) {
                        // Example: a plain column 80 wide, followed by an arrow column 12 wide and
                        // an icon column 16 wide, is drawn as one cell 108 wide.
                        cellWidth += columnWidths[nextColumn];
                        for(int extra = 0; extra < 2; extra++) {
                           int mergedFlags = model.flagsAt(nextColumn + 1 + extra);
                           if((0x84800 & mergedFlags) == 0) {
                              break;
                           }

                           if((mergedFlags & 0x4000) != 0) {
                              nextArrow = true;
                           }

                           if((0x80000 & mergedFlags) != 0) {
                              nextStatus = true;
                           }

                           if((mergedFlags & 0x800) != 0) {
                              nextIcon = true;
                           }

                           cellWidth += columnWidths[nextColumn + 1 + extra];
                        }
                     }

                     int textInset;
                     // When a status column is merged in, the text is pushed right past the status
                     // arrow area.
                     if(nextStatus) {
                        textInset = Font.arrowWidth + padding + 1;
                     } else {
                        textInset = gap;
                     }

                     int innerWidth = cellWidth - padding;
                     int clipY = rowBottom - rowHeight + 1;
                     int clipHeight = currentHeight - 1;
                     if(clipY + clipHeight + padding >= height) {
                        clipHeight = height - clipY - padding;
                     }

                     // Data rows are clipped so they start below the header and padding, and
                     // scrolled rows never paint over the header. A row whose visible part is used
                     // up by this is skipped.
                     if(dataIndex >= 0 && clipY < headerHeight + padding) {
                        clipHeight -= headerHeight + padding - clipY;
                        clipY = headerHeight + padding;
                        if(clipHeight <= 0) {
                           continue;
                        }
                     }

                     int frozenLeft;
                     if(pane == 1 && column >= frozenColumns) {
                        frozenLeft = frozenWidth;
                     } else {
                        frozenLeft = 0;
                     }

                     // Once a plain column starts past the pane edge, no later column of this row
                     // can be visible. Special columns still run, because they draw back into the
                     // preceding column.
                     if(clipHeight <= 0 || x > paneRight && !special) {
                        break;
                     }

                     int visibleWidth;
                     if(x + innerWidth > paneRight) {
                        visibleWidth = paneRight - x;
                     } else {
                        visibleWidth = innerWidth;
                     }

                     if(visibleWidth > 0) {
                        if(isHeader) {
                           String title = model.headerTitle(column);
                           if(title != null) {
                              g.setFont(boldFont);
                              int titleWidth = g.stringWidth(title);
                              if(clippedByFrozen) {
                                 g.clipRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                              } else {
                                 g.clipRect(x + padding, clipY, visibleWidth, clipHeight);
                              }

                              int areaHeight;
                              if(!special && dataIndex < 0) {
                                 String groupTitle = model.groupTitle(column);
                                 g.setColor(showHeader?highlight != null && highlight.id == cellId?selectedTextColor:textColor:backgroundColor);
                                 areaHeight = headerHeight;
                                 if(!arrowCell && !statusCell) {
                                    if(headerRows != 1 && groupTitle != null) {
                                       String subTitle = model.subTitle(column);
                                       int span = groupSpan(column, visibleWidth, model);
                                       if(span != -1 && x + span > paneRight) {
                                          span = paneRight - x;
                                       }

                                       if(span != visibleWidth && span != -1) {
                                          if(span > 0) {
                                             String topText;
                                             if(groupTitle != null && groupTitle.equals(model.groupTitle(column + 1))) {
                                                topText = model.groupTitle(column);
                                                groupTitle = subTitle;
                                             } else {
                                                topText = subTitle;
                                             }

                                             // When the group title spans past this cell, the clip
                                             // is widened by the excess so the centered text is
                                             // not cut at the cell edge.
                                             if(span > cellWidth) {
                                                g.resetClip();
                                                if(clippedByFrozen) {
                                                   g.clipRect(frozenLeft + padding, clipY, x + visibleWidth + span - cellWidth - frozenLeft, clipHeight);
                                                } else {
                                                   g.clipRect(x + padding, clipY, visibleWidth + span - cellWidth, clipHeight);
                                                }
                                             }

                                             g.setColor(textColor);
                                             g.drawString(topText, x + padding + (span - g.stringWidth(topText)) / 2, rowBottom - lineOffset - (headerExtra >> 1) + blockOffset);
                                             g.setColor(highlight != null && highlight.id == column?selectedTextColor:textColor);
                                             if(clippedByFrozen) {
                                                g.clipRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                                                subTitle = topText;
                                             } else {
                                                g.clipRect(x + padding, clipY, visibleWidth, clipHeight);
                                                subTitle = topText;
                                             }
                                          }
                                       } else if(span != -1) {
                                          // The span equals the cell, so the column is its own
                                          // group and takes both header lines from the
                                          // single-title texts.
                                          subTitle = model.singleTitleTop(column);
                                          groupTitle = model.singleTitleBottom(column);
                                          g.drawString(subTitle, x + padding + (innerWidth - g.stringWidth(subTitle)) / 2, rowBottom - lineOffset - (headerExtra >> 1) + blockOffset);
                                       }

                                       // With no group span, the bottom line shows the group title
                                       // only where it differs from the previous column's.
                                       // Otherwise the subtitle stays.
                                       if(span != -1 || !groupTitle.equals(model.groupTitle(column - 1))) {
                                          subTitle = groupTitle;
                                       }

                                       g.drawString(subTitle, x + padding + (innerWidth - g.stringWidth(subTitle)) / 2, rowBottom - lineOffset + (headerHeight - headerExtra >> 1) + blockOffset);
                                    } else {
                                       g.drawString(title, (innerWidth + padding + padding - titleWidth >> 1) + x, rowBottom - lineOffset + headerExtra + blockOffset);
                                    }
                                 }
                              } else {
                                 areaHeight = currentHeight;
                              }

                              if(!clippedByFrozen || x + innerWidth > frozenLeft) {
                                 int areaX;
                                 if(!statusCell && !nextStatus) {
                                    if(clippedByFrozen) {
                                       areaX = frozenWidth;
                                    } else {
                                       // Columns other than 0 inset the header area by 3 gaps and
                                       // shrink it by 6 gaps; column 0 only shrinks by 3. With gap
                                       // 2 and width 100, column 2's area spans x+6 to x+94, and
                                       // column 0's spans x to x+94.
                                       areaX = x + (column != 0?doubleGap + gap:0);
                                    }

                                    if(clippedByFrozen) {
                                       visibleWidth = x + visibleWidth - frozenWidth;
                                    } else {
                                       visibleWidth -= column != 0?doubleGap * 3:doubleGap + gap;
                                    }

                                    addHitArea(layer, title, cellId, areaX, 0, visibleWidth, areaHeight, -1, false, true, false, compactHeader?0:8192, cellWidth, painter);
                                 } else {
                                    if(statusCell) {
                                       // Status columns draw inside the previous column's area, so
                                       // the hit area reaches back by that column's width.
                                       areaX = MathUtil.max(frozenLeft, x + padding - (column < 1?0:columnWidths[column - 1]));
                                    } else {
                                       areaX = MathUtil.max(frozenLeft, x + padding - (column + 1 < columnCount?0:columnWidths[column + 1]));
                                    }

                                    if(statusCell) {
                                       addHitArea(layer, title, cellId, areaX, 0, clippedByFrozen?x + innerWidth - frozenLeft:visibleWidth, areaHeight, -1, false, true, false, false, null, 0, -1, 8192, painter);
                                    } else {
                                       addHitArea(layer, title, cellId, areaX, 0, clippedByFrozen?x + innerWidth - frozenLeft:visibleWidth - doubleGap - gap, areaHeight, -1, false, true, false, false, null, 0, -1, 8192, painter);
                                    }
                                 }

                                 if(!statusCell) {
                                    // A strip 6 gaps wide starts where the header area ends, so it
                                    // straddles the column's right edge. It gets its own id,
                                    // offset by columnCount.
                                    addHitArea(layer, title, cellId + columnCount, areaX + visibleWidth, 0, doubleGap * 3, areaHeight, !lockedRows && !compactHeader?10:-1, false, true, false, 0, 0, painter);
                                 }
                              }
                           }
                        } else {
                           double value;
                           char[] text;
                           // The center column is read from the left-side data even in pane 1,
                           // because it belongs to neither side.
                           if(pane == 1 && column != centerColumn) {
                              text = model.rightText(dataIndex, column);
                              value = model.rightValue(dataIndex, column);
                           } else {
                              text = model.leftText(dataIndex, column);
                              value = model.leftValue(dataIndex, column);
                           }

                           if(statusCell) {
                              if(column >= frozenColumns) {
                                 g.clipRect(frozenLeft, clipY, Font.arrowWidth + x + halfInset - frozenLeft, clipHeight);
                              } else {
                                 g.clipRect(x - (column < 1?0:columnWidths[column - 1]), clipY, Font.arrowWidth + halfInset, clipHeight);
                              }
                           } else if(clippedByFrozen) {
                              g.clipRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                           } else if(arrowCell) {
                              g.clipRect(frozenLeft - doubleGap, clipY, visibleWidth + doubleGap + gap, clipHeight);
                           } else if(iconCell) {
                              g.clipRect(x + cellWidth - Font.iconSize - padding, rowBottom - rowHeight, Font.iconSize, rowHeight);
                           } else {
                              g.clipRect(x + padding, clipY, visibleWidth, clipHeight);
                           }

                           if((0x30000 & flags) != 0) {
                              double state = model.leftValue(dataIndex, column);
                              if((0x10000 & flags) != 0) {
                                 int boxSize = Font.height * 7 >> 3;
                                 // A state of -1 draws the box inactive and gives it no hit area;
                                 // 0 is unchecked. The box is Font.height * 7/8, for example 14
                                 // for height 16.
                                 Painter.drawCheckBox(g, x + padding, rowBottom - boxSize - baseline, Font.boxSize >> 1, true, state != 0.0, theme.tones[checkBoxStyle], state != -1.0, false);
                                 if(state != -1.0) {
                                    addHitArea(layer, entry, columnId, x + padding, rowBottom - boxSize - baseline, boxSize, boxSize, -1, false, true, false, false, null, 0, -1, 0, painter);
                                 }
                              } else if(text != null && (0x20000 & flags) != 0) {
                                 ColorTone style = theme.tones[0];
                                 int labelTop = rowBottom + 5 - rowHeight;
                                 int labelWidth = Font.charsWidth(0, fontSize, text);
                                 g.setColor(style.fillColor);
                                 g.fillRect(x + padding, labelTop + padding, labelWidth + gap, rowHeight - gap);
                                 Painter.drawBevel(g, x + padding, labelTop + padding, labelWidth + gap, rowHeight - padding - 1, style.lightColor, style.fillColor);
                                 g.setColor(style.lineAltColor);
                                 g.setFont(font);
                                 g.drawChars(text, x + gap, rowHeight + labelTop - padding);
                              }
                           } else if(text != null && text[0] != '\uffff') {
                              int textWidth = font.charsWidth(text);
                              int color = model.cellColor(dataIndex, column, columnId, null, value, selectedTextColor, now, entry, theme);
                              if(boldFirstColumn && column == 0 && selectedTextColor == color && backgroundColor == model.rowColor(dataIndex, backgroundColor, now, entry, theme)) {
                                 g.setFont(boldFont);
                              } else {
                                 g.setFont(font);
                              }

                              int badgeWidth = 0;
                              if(arrowCell) {
                                 FigurePainter.drawArrow(g, value, x + cellWidth + spacing, rowBottom, rowHeight);
                              } else if(statusCell) {
                                 if(entry != null) {
                                    int iconId = entry.iconId;
                                    // Ids below 300 are icons. An id of -1 is resolved once from
                                    // the text and cached on the entry. Id 300 draws a gauge from
                                    // the value, and other ids draw nothing.
                                    if(iconId < 300) {
                                       if(iconId == -1) {
                                          iconId = Config.iconIdFor(text);
                                          entry.iconId = iconId;
                                       }

                                       FigurePainter.drawIcon(g, iconId, x + spacing - 1 - (column < 1?0:columnWidths[column - 1]), rowBottom, rowHeight, false);
                                    } else if(iconId == 300 && value >= 0.0) {
                                       int iconX = x + padding - (column < 1?0:columnWidths[column - 1]);
                                       int iconY = rowBottom - rowHeight + halfInset;
                                       FigurePainter.drawGauge(g, (int)value, iconX, iconY, rowHeight, false);
                                       addHitArea(layer, entry, (row - headerRows + 1 << 10) + cellId, iconX, iconY, rowHeight, rowHeight, -1, false, false, false, false, null, 0, (int)value, 0, painter);
                                    }
                                 }
                              } else if(iconCell) {
                                 if(value > 0.0 && entry != null) {
                                    badgeWidth = Font.iconSize;
                                    FigurePainter.drawBadge(g, x + cellWidth - Font.iconSize - padding, rowBottom - rowHeight + (rowHeight - Font.iconSize >> 1), 0, (int)value, false, false);
                                    addHitArea(layer, entry.instrument, (row - headerRows + 1 << 10) + 1010, x + cellWidth - badgeWidth, rowBottom - rowHeight, badgeWidth - spacing, rowHeight, -1, false, false, false, false, null, 0, 510, 0, painter);
                                 }
                              } else {
                                 if((0x2000000 & flags) != 0) {
                                    double bar;
                                    if(pane == 1) {
                                       bar = model.rightBar(dataIndex, column);
                                    } else {
                                       bar = model.leftBar(dataIndex, column);
                                    }

                                    // bar == bar is false only for NaN
                                    if(bar == bar && (bar > 1e-05 || bar < -1e-05)) {
                                       g.setColor(bar < 0.0?theme.fallColor:theme.riseColor);
                                       g.fillRect(x + 2, rowBottom - rowHeight + padding, (int)((bar < 0.0?-bar:bar) * cellWidth / model.maxValue(column) + 0.5), rowHeight - gap);
                                    }
                                 }

                                 if(entry != null && entry.instrument != null && column == 0 && entry != null && entry.instrument != null) {
                                    if(hasStatus) {
                                       int markerColor = model.rowColor(dataIndex, backgroundColor, now, entry, theme);
                                       if(flashing) {
                                          markerColor = model.flashColor(dataIndex, 0, model.columnIdAt(0), markerColor, now, entry, pane == 1, theme);
                                       }

                                       // The instrument's own color is used only when the row has
                                       // the plain background and no row flags. -1 from the
                                       // resolver falls back to the background.
                                       if(markerColor == backgroundColor && (model.rowFlags == null || model.rowFlags[dataIndex] == 0)) {
                                          markerColor = Config.colorResolver.colorFor(entry.instrument, theme);
                                       }

                                       if(markerColor == -1) {
                                          markerColor = backgroundColor;
                                       }

                                       int statusFlags = entry.instrument.statusFlags();
                                       // colorColumn 0 or 1024 means the color marks the first
                                       // column or the whole row. Only then, and only for status
                                       // bits 0xf3, is the marker drawn.
                                       if(hasStatus && (statusFlags & 0xf3) != 0 && (model.colorColumn == 0 || model.colorColumn == 1024)) {
                                          drawStatusMarker(g, statusFlags, textInset - padding, rowBottom - rowHeight + padding, markerColor, markerColor, padding);
                                       }
                                    }
                                 }

                                 g.setColor(color);
                                 // Columns with none of the 0x6ff alignment bits are left-aligned.
                                 // Others are right-aligned and leave room for a merged arrow
                                 // column and icon.
                                 g.drawChars(text, ((flags & 0x6ff) == 0?padding:innerWidth - textWidth - (nextArrow?columnWidths[nextColumn]:0) - (nextIcon?Font.iconSize + gap:0) - textInset - padding) + (textInset - halfInset + x), rowBottom - baseline);
                                 int badge;
                                 // Only badge ids inside the Badge range are drawn. badgeWidth is
                                 // reserved so the link hit area below stops short of the badge.
                                 if(column == 0 && showBadges && entry != null && entry.instrument != null && !fullWidthCells && (badge = entry.instrument.indicator(1)) > 0 && badge >= Badge.firstId && badge <= Badge.lastId) {
                                    int arrowWidth = Font.arrowWidth;
                                    badgeWidth = (nextArrow && !nextIcon?Font.iconSize + padding:Font.arrowWidth - padding) + arrowWidth;
                                    FigurePainter.drawBadge(g, x + cellWidth - badgeWidth, rowBottom - rowHeight + (rowHeight - Font.iconSize >> 1), entry.instrument.indicator(-1), badge, true, false);
                                 }
                              }

                              // Rows with row flags set get no link or badge hit areas.
                              if((entry != null || linkEmptyRows) && (column == 0 || columnId == 0 || hasLinks) && (model.rowFlags == null || model.rowFlags[dataIndex] == 0)) {
                                 if(!hasLinks) {
                                    // Without link columns, the id is replaced by -2 before it is
                                    // compared with the link column ids. The primary link column
                                    // maps to 24.
                                    columnId = -2;
                                 }

                                 int linkColumn;
                                 if(columnId == model.primaryLinkColumn) {
                                    linkColumn = 24;
                                 } else if(columnId != model.secondLinkColumn && columnId != model.fourthLinkColumn && columnId != model.thirdLinkColumn && columnId != model.fifthLinkColumn) {
                                    linkColumn = 0;
                                 } else {
                                    linkColumn = columnId;
                                 }

                                 // Column 1 always gets a hit area. Link columns get one only when
                                 // Config.modeFlag is 0.
                                 if(column == 1 || linkColumn != 0 && linksEnabled) {
                                    // The hit area's top comes from the row index and scrollY
                                    // rather than rowBottom, so it matches the scrolled layout.
                                    int areaY = headerHeight + rowHeight * (row - headerRows) - scrollY;
                                    GlyphRun target = useLinkedRows?entry.linked():entry;
                                    // area ids keep the data row above bit 10
                                    int areaId = (row - headerRows + 1 << 10) + cellId;
                                    int areaLeft = x;
                                    if(column == 1 && widenSecondColumn || fullWidthCells) {
                                       visibleWidth = paneRight - x;
                                    }

                                    addHitArea(layer, target, areaId, areaLeft, areaY, visibleWidth - badgeWidth, MathUtil.min(height - areaY, currentHeight), -1, false, column == 0 || columnId == 0, false, false, null, column == 1?cellWidth:0, linkColumn, !narrow && entry.instrument != null?entry.instrument.linkId():0, painter);
                                 }

                                 if(badgeWidth > 0) {
                                    addHitArea(layer, entry.instrument, (row - headerRows + 1 << 10) + 1010, x + cellWidth - badgeWidth, rowBottom - rowHeight, badgeWidth - spacing, rowHeight, -1, false, false, false, false, null, 0, 1010, 0, painter);
                                 }
                              }
                           }
                        }
                     }

                     // In pane 1, the position after column 0 is rebuilt from paneWidth. Any
                     // scroll offset added to column 0 therefore does not carry into the next
                     // column.
                     x = (pane == 1 && column == 0?paneWidth:x) + columnWidths[column];
                  }
               }

               // After the header rows, rowBottom drops by scrollY, so data rows scroll beneath
               // the fixed header.
               rowBottom += currentHeight;
               if(dataIndex < 0) {
                  rowBottom -= scrollY;
               }

               currentHeight = rowHeight;
               // Drawing stops one row plus padding below the view, which still lets a partly
               // visible last row be drawn.
               if(rowBottom > rowHeight + padding + height) {
                  break;
               }

               // At font size 2, rows are also stopped at the graphics clip bottom after it is
               // reset.
               if(fontSize == 2) {
                  g.resetClip();
                  if(rowBottom > g.clipY + g.clipHeight) {
                     break;
                  }
               }

               // The next row's height is cut to what remains of the view.
               if(currentHeight > height - rowBottom + rowHeight) {
                  currentHeight = height - rowBottom + rowHeight;
               }
            }
         }

         g.resetClip();
         return;
      }
   }

   @Override
   public void drawColumns(Graphics g, int firstRow, int endRow, int fontSize, int selectedRow, int offset, HitSpot highlight, long now, boolean focused, Skin theme) {
      int width = bounds[2];
      int height = bounds[3];
      int gap = Font.gap;
      int spacing = Font.spacing;
      int radius = Font.cornerRadius;
      if(radius < 2) {
         radius = 2;
      }

      int headerSplit = (headerHeight >> 1) + spacing;
      int columns = columnCount;
      boolean firstColumn = true;
      MoveHistory model = this.model;
      if(columns != 0) {
         int centerWidth = columnWidths[0];
         int paneWidth = bounds[2] - centerWidth >> 1;
         if(model != null && model.styleSource != null) {
            // The style is chosen per paint, so a theme switch takes effect on the next frame.
            model.activeStyle = theme.dark?model.darkStyle:model.lightStyle;
         }

         int firstColumnColor = ColorTone.adjustBrightness(backgroundColor, theme.dark?-24:12);

         for(int pane = 0; pane < 2; pane++) {
            int cellHeight = 0;
            int x = pane == 0?0:paneWidth;
            int paneRight;
            if(pane == 0) {
               paneRight = paneWidth;
            } else {
               paneRight = bounds[2];
            }

            int column = pane == 0?1:centerColumn;

            int cellWidth;
            for(; x < (pane == 0?paneWidth:width) && column < columns; x += cellWidth) {
               cellWidth = columnWidths[column];
               if(column == frozenColumns) {
                  x += scrollX;
               }

               int columnId = model.columnIds[column];
               int lastMerged = column;
               while(isMerged(lastMerged + 1)) {
                  lastMerged++;
                  cellWidth += columnWidths[lastMerged];
               }

               int frozenLeft;
               if(pane == 1) {
                  if(lastMerged < frozenColumns) {
                     // This records the right edge of the last frozen column. drawRows reads
                     // frozenWidth to clip scrolled cells, so the value comes from the latest
                     // drawColumns pass.
                     frozenWidth = cellWidth + x;
                  }

                  frozenLeft = frozenWidth;
               } else {
                  frozenLeft = 0;
               }

               if(x + cellWidth > paneRight) {
                  cellWidth = paneRight - x;
               }

               int span;
               if(!twoLineHeader && headerRows < 2 || model == null || model.groupTitle(column) == null) {
                  span = cellWidth;
               } else {
                  span = groupSpan(column, cellWidth, model);
               }

               if(span != -1 && x + span > paneRight) {
                  span = paneRight - x;
               }

               boolean clippedByFrozen = pane == 1 && column >= frozenColumns && x < frozenWidth;
               int y = 0;
               if(cellWidth > 0) {
                  for(int row = firstRow; row < endRow; row = nextRow(row)) {
                     int dataIndex = row - headerRows;
                     if(dataIndex >= rowCount) {
                        break;
                     }

                     if(y + cellHeight >= 0) {
                        g.resetClip();
                        if(dataIndex >= 0) {
                           int clipHeight = rowHeight;
                           // The last data row, and any row reaching the bottom, is drawn one unit
                           // shorter.
                           if(y + clipHeight < height && dataIndex + 1 != rowCount) {
                              cellHeight = clipHeight;
                           } else {
                              cellHeight = clipHeight - 1;
                           }

                           int clipTop;
                           if(y < headerHeight) {
                              clipHeight -= headerHeight - y;
                              clipTop = headerHeight;
                           } else {
                              clipTop = y;
                           }

                           if(clipHeight > 0 && model != null && clipTop < height) {
                              int index = rowOrder[dataIndex];
                              GlyphRun entry;
                              if(pane == 0) {
                                 entry = model.leftRow(index);
                              } else {
                                 entry = model.rightRow(index);
                              }

                              if(entry != null && useLinkedRows) {
                                 entry = entry.linked();
                              }

                              if(entry == null) {
                                 continue;
                              }

                              int rowColor = model.rowColor(index, backgroundColor, now, entry, theme);
                              int color;
                              // colorColumn -1 means no instrument coloring and 1024 means every
                              // column. 0 colors only the first column drawn, which is pane 0's
                              // first because firstColumn is never set back to true.
                              if(model.colorColumn != -1 && (model.colorColumn == 1024 || firstColumn && model.colorColumn == 0 || columnId == model.colorColumn)) {
                                 if(model.rowFlags != null && model.rowFlags[index] != 0) {
                                    color = rowColor;
                                 } else {
                                    color = Config.colorResolver.colorFor(entry.instrument, theme);
                                 }

                                 if(color == -1) {
                                    color = rowColor;
                                 } else {
                                    // An instrument color replaces the row color, so any flash
                                    // starts from it.
                                    rowColor = color;
                                 }
                              } else {
                                 color = rowColor;
                              }

                              if(model.highlightAll || model.updateTimes[index] > 0L && MathUtil.abs(now - model.updateTimes[index]) > 640L) {
                                 color = model.flashColor(index, column, columnId, rowColor, now, entry, pane == 1, theme);
                                 if(!model.highlightAll && color != rowColor) {
                                    // A flash under way, except under highlightAll, keeps
                                    // Animation running so later frames fade it.
                                    Animation.running = true;
                                 }
                              }

                              // The center column always takes the shifted first-column color,
                              // overriding any flash.
                              if(column == 0) {
                                 color = firstColumnColor;
                              }

                              if(color == backgroundColor) {
                                 color = model.columnBackground(column, color);
                              }

                              if(clippedByFrozen) {
                                 g.clipRect(frozenLeft, clipTop, x + cellWidth - frozenLeft, clipHeight);
                              } else {
                                 g.clipRect(x, clipTop, cellWidth, clipHeight);
                              }

                              Painter.fillBox(g, x, y, cellWidth, cellHeight, color, color == backgroundColor?borderColor:ColorTone.adjustBrightness(color, -24), radius, color == backgroundColor?color:ColorTone.adjustBrightness(color, 17));
                              // selectedRow counts data rows from 1. With one header row,
                              // selectedRow 3 tints row 3, which is data index 2. Only cells with
                              // the plain background are tinted.
                              if(row == selectedRow - 1 + headerRows && color == backgroundColor) {
                                 g.blendRect(theme.tones[5].color | 0x44000000, x, y, cellWidth, cellHeight, 0);
                              }
                           }
                        } else if(lastMerged < columns) {
                           int headerTop = 0;
                           if(!lockedRows && showHeader && firstRow <= headerRows) {
                              // A two-line header splits at half the header height plus spacing.
                              // The top part is the group box across the span.
                              if((twoLineHeader || headerRows == 2) && span != cellWidth) {
                                 if(span > 0) {
                                    if(clippedByFrozen) {
                                       g.clipRect(frozenLeft, 0, x + span + span - cellWidth - frozenLeft, headerHeight);
                                    } else {
                                       g.clipRect(x, 0, span + span - cellWidth, headerHeight);
                                    }

                                    Painter.fillBox(g, x, 0, span, headerSplit, headerColor, borderColor, radius, headerLightColor);
                                 }

                                 headerTop = headerSplit;
                              }

                              if(cellWidth > 0) {
                                 if(clippedByFrozen) {
                                    g.clipRect(frozenLeft, 0, x + cellWidth - frozenLeft, headerHeight);
                                 } else {
                                    g.clipRect(x, 0, cellWidth, headerHeight);
                                 }

                                 Painter.fillBox(g, x, headerTop, cellWidth, headerHeight - headerTop, headerColor, borderColor, radius, headerLightColor);
                                 // Pane 1 header ids carry the +512 offset used for cellId in
                                 // drawRows.
                                 if(highlight != null && (pane == 0 && highlight.id == column || pane == 1 && highlight.id == column + 512)) {
                                    int pressedTop = headerTop + gap;
                                    Painter.fillBox(g, x, pressedTop, cellWidth, headerHeight - headerTop - gap, pressedColor, borderColor, radius, headerLightColor);
                                    if((pane << 9) + column == sortColumn && headerRows > 0 && headerRows >= firstRow) {
                                       Painter.drawSortArrow(g, (double)sortOrder, x + cellWidth - (rowHeight >> 2), headerHeight - gap, ColorTone.adjustBrightness(pressedColor, 51), rowHeight >> 1, rowHeight >> 2);
                                    }
                                 } else if((pane << 9) + column == sortColumn && headerRows > 0 && headerRows >= firstRow) {
                                    Painter.drawSortArrow(g, (double)sortOrder, x + cellWidth - (rowHeight >> 2), headerHeight - gap, ColorTone.adjustBrightness(pressedColor, 51), rowHeight >> 1, rowHeight >> 2);
                                 }
                              }
                           }
                        }
                     }

                     // Unless rows are locked, row 0 and earlier take the header height. scrollY
                     // is applied once after row 0.
                     if(!lockedRows && row <= 0) {
                        cellHeight = headerHeight;
                     } else {
                        cellHeight = rowHeight;
                     }

                     if(row == 0) {
                        y -= scrollY;
                     }

                     y += cellHeight;
                     if(y > height) {
                        break;
                     }

                     if(fontSize == 2) {
                        g.resetClip();
                        if(rowHeight + y > g.clipY + g.clipHeight) {
                           break;
                        }
                     }
                  }
               }

               column = lastMerged + 1;
               firstColumn = false;
            }
         }

         g.resetClip();
         // A gradient strip, spacing high, shades the top edge over the panes.
         g.fillGradient(0, 0, width, spacing, borderColor, backgroundColor, 0, 0);
         return;
      }
   }

   @Override
   int sumSizes(int[] sizes, int units) {
      int total = 0;

      for(int index = 0; sizes != null && index < sizes.length; index++) {
         int size = Font.scaleFromUnits(sizes[index], units);
         if(index != centerColumn) {
            size <<= 1;
         }

         total += size;
      }

      return total;
   }
}
