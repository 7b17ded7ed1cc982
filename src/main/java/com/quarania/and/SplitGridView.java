/*
 * Paints a two-pane table that shares one list of columns: the left pane starts at column 1, and
 * the right pane starts at the anchor column `scrollAnchor`. The two panes sit either side of the
 * anchor column's width. `drawColumns` paints the cell backgrounds and header cells column by
 * column, and it records `frozenWidth`, the right edge of the frozen columns in the right pane.
 * `drawRows` then walks the rows of each pane and draws the header titles, the cell text, the
 * widgets and the clickable hit areas. It reads that same `frozenWidth` to clip scrolled cells
 * that pass under the frozen columns. `sumSizes` gives the total width of this layout by counting
 * every non-anchor column twice.
 */
package com.quarania.and;

/**
 * Pane 0 reads its rows through `model.getSeries` and pane 1 through `model.getChild`, both
 * indexed through `visibleIndices`. Cell ids in pane 1 are offset by 512 (`pane << 9`), so one id
 * space covers both panes.
 */
public class SplitGridView extends ListPainterBase {
   /**
    * `paired` is set for the base painter, and the anchor column starts at 0, so by default pane 1
    * begins with column 0 and pane 0 never draws it.
    */
   public SplitGridView() {
      paired = true;
      scrollAnchor = 0;
   }

   /**
    * Draws the header rows and data rows of both panes row by row, and registers hit areas through
    * `addHit` as it goes. `rowBottom` tracks the bottom edge of the current row. Header rows have
    * a negative `dataIndex`, and data rows are mapped through `visibleIndices` before any model
    * lookup. The method draws nothing when `model` is null.
    */
   @Override
   public void drawRows(Graphics g, int layer, int firstRow, int endRow, int fontSize, int offsetX, int offsetY, HitSpot highlight, long now, FigurePainter painter, int visibleRows, boolean focused, Skin theme) {
      int columns = itemCount;
      Font font = Font.fontTable[0][fontSize];
      Font boldFont = Font.fontTable[1][fontSize];
      g.setFont(font);
      int padding = Font.quarterHeight;
      int spacing = Font.quarterHeight;
      int height = bounds[3];
      int width = bounds[2];
      int gap = Font.halfHeight;
      // Shift binds looser than + and -, so `padding + spacing >> 1` below means (padding +
      // spacing) / 2. The same holds for the other centring offsets.
      int doubleGap = gap << 1;
      int halfInset = padding + spacing >> 1;
      int fontHeight = Font.spaceWidth;
      // Vertical offset used to centre header text. For example, rowHeight 20 and clipWidth 9 give
      // (20 - 9 + 1) >> 1 = 6.
      int lineOffset = rowHeight - Font.clipWidth + 1 >> 1;
      // Distance from the row bottom up to the text baseline for data cells. For example,
      // rowHeight 20, spaceWidth 8 and spacing 2 give ((20 - 8) >> 1) + 2 = 8.
      int baseline = (rowHeight - fontHeight >> 1) + spacing;
      int blockOffset = Font.baseline - rowHeight >> 1;
      int headerExtra = rowHeight - rowHeight >> 1;
      MoveHistory model = this.model;
      if(model != null) {
         // A positive priority enables the coloured status marker that is drawn before the text in
         // column 0.
         boolean hasStatus = model.getPriority() > 0;
         // Link hit areas are added for every column only when the model has a last-price or
         // float-max column id. Otherwise only column 0, or a column whose id is 0, can get one.
         boolean hasLinks = model.lastCol > 0 || model.floatMaxCol > 0;
         boolean linksEnabled = Engine.modeFlag == 0;
         boolean flashing = false;
         // Each pane gets half of the width left over after the anchor column. For example, width
         // 800 and an anchor of 100 give 350 pixels per pane.
         int paneWidth = width - renderSizes[scrollAnchor] >> 1;
         // True when the centre column takes more than a sixth of the width. In that case the
         // sibling options are not passed to the row hit areas.
         boolean narrow = renderSizes[0] * 6 > width;

         for(int pane = 0; pane < 2; pane++) {
            int rowBottom = (firstRow + 1) * rowHeight;
            int currentHeight;
            if(!lockedRows && firstRow < headerRows) {
               currentHeight = rowHeight;
            } else {
               currentHeight = rowHeight;
            }

            // Pane 0 stops `padding` short of its half, so its cells do not touch the pane 1
            // boundary.
            int paneRight = pane == 0?paneWidth - padding:width;

            // `nextIndex` decides which row follows, so rows need not be consecutive.
            for(int row = firstRow; row < endRow; row = nextIndex(row)) {
               int x = pane == 0?0:paneWidth;
               int dataIndex = row - headerRows;
               GlyphRun entry = null;
               if(dataIndex >= 0) {
                  // Stops at the last visible data row, or once the top of the row lies below the
                  // visible height.
                  if(dataIndex >= visibleRows || rowBottom - rowHeight > height) {
                     break;
                  }

                  // From here on `dataIndex` is a model row index rather than a screen row index.
                  dataIndex = visibleIndices[dataIndex];
                  if(pane == 0) {
                     entry = model.getSeries(dataIndex);
                  } else {
                     entry = model.getChild(dataIndex);
                  }

                  if(entry == null) {
                     continue;
                  }

                  if(pane == 0) {
                     // A row flashes while the model is locked, or when its stamp is set and more
                     // than 640 ms away from `now`, in either direction. Pane 1 checks
                     // `timestamps` instead of `updateStamps`, and it stops drawing rows once that
                     // array has no entry for the row.
                     flashing = model.locked || model.updateStamps[dataIndex] > 0L && MathUtil.abs(now - model.updateStamps[dataIndex]) > 640L;
                  } else {
                     if(model.timestamps == null || model.timestamps.length <= dataIndex) {
                        break;
                     }

                     flashing = model.locked || model.timestamps[dataIndex] > 0L && MathUtil.abs(now - model.timestamps[dataIndex]) > 640L;
                  }
               }

               // Draws columns only for rows that overlap the band from one row above the top to
               // the visible height.
               if(rowHeight + rowBottom >= 0 && rowBottom - rowHeight < height) {
                  // Pane 0 skips column 0. Pane 1 starts at the anchor column.
                  for(int column = pane == 0?1:scrollAnchor; column < columns && column < columns; column++) {
                     // Columns from `frozenCount` onward are shifted by the horizontal drag
                     // offset, and the columns before it stay in place.
                     if(column == frozenCount) {
                        x += dragDeltaX;
                     }

                     // A scrolled column in pane 1 whose left edge has slid under the frozen
                     // columns. Its fills start at `frozenLeft`, so they do not paint over the
                     // frozen area.
                     boolean clippedByFrozen = pane == 1 && column >= frozenCount && x < frozenWidth;
                     g.flushGraphics();
                     // For example, column 3 has id 3 in pane 0 and id 515 in pane 1.
                     // `drawColumns` tests header highlights against these same ids.
                     int cellId = column + (pane << 9);
                     int cellWidth = renderSizes[column];
                     int columnId = model.ids[column];
                     int flags = model.flags[column];
                     boolean isHeader = dataIndex < 0;
                     // 0x84800 is the union of the arrow (0x4000), status (0x80000) and icon
                     // (0x800) bits.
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

                     // `model.getFlags` is used for the neighbour columns, which may lie past the
                     // last column. `model.flags` is indexed directly only for the current column.
                     int nextColumn = column + 1;
                     int nextFlags = model.getFlags(nextColumn);
                     boolean nextArrow = (nextFlags & 0x4000) != 0;
                     boolean nextStatus = (0x80000 & nextFlags) != 0;
                     boolean nextIcon = (nextFlags & 0x800) != 0;
                     // up to three special columns after a plain one are drawn as part of its cell
                     if((0x84800 & flags) == 0 && (nextArrow || nextStatus || nextIcon)) {
                        // For example, a plain column of 60 followed by an arrow column of 10 and
                        // a status column of 8 gives a merged cell of 78 pixels. Only two further
                        // columns are checked after the first neighbour.
                        cellWidth += renderSizes[nextColumn];
                        for(int extra = 0; extra < 2; extra++) {
                           int mergedFlags = model.getFlags(nextColumn + 1 + extra);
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

                           cellWidth += renderSizes[nextColumn + 1 + extra];
                        }
                     }

                     int textInset;
                     // When a status column follows, the text moves right by the glyph side
                     // bearing so that it clears the status graphic.
                     if(nextStatus) {
                        textInset = Font.sideBearing + padding + 1;
                     } else {
                        textInset = gap;
                     }

                     int innerWidth = cellWidth - padding;
                     // The clip starts one pixel below the row top and stops `padding` above the
                     // visible bottom.
                     int clipY = rowBottom - rowHeight + 1;
                     int clipHeight = currentHeight - 1;
                     if(clipY + clipHeight + padding >= height) {
                        clipHeight = height - clipY - padding;
                     }

                     // Data rows are clipped so they never paint over the header band, whose
                     // height is rowHeight + padding. For example, rowHeight 20, padding 2, clipY
                     // 15 and clipHeight 19 give clipHeight 12 and clipY 22.
                     if(dataIndex >= 0 && clipY < rowHeight + padding) {
                        clipHeight -= rowHeight + padding - clipY;
                        clipY = rowHeight + padding;
                        if(clipHeight <= 0) {
                           continue;
                        }
                     }

                     int frozenLeft;
                     if(pane == 1 && column >= frozenCount) {
                        frozenLeft = frozenWidth;
                     } else {
                        frozenLeft = 0;
                     }

                     // Plain columns stop the column loop once they start past the pane edge.
                     // Special columns carry on, because they may belong to a merged cell.
                     if(clipHeight <= 0 || x > paneRight && !special) {
                        break;
                     }

                     int visibleWidth;
                     // The drawn width is cut at the pane edge. For example, x 300, innerWidth 80
                     // and paneRight 350 give a visible width of 50.
                     if(x + innerWidth > paneRight) {
                        visibleWidth = paneRight - x;
                     } else {
                        visibleWidth = innerWidth;
                     }

                     if(visibleWidth > 0) {
                        // Header rows draw the column title and register the header hit areas.
                        // Data rows take the other branch.
                        if(isHeader) {
                           String title = model.getNameOf(column);
                           if(title != null) {
                              g.setFont(boldFont);
                              int titleWidth = g.textWidth(title);
                              if(clippedByFrozen) {
                                 g.fillRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                              } else {
                                 g.fillRect(x + padding, clipY, visibleWidth, clipHeight);
                              }

                              int areaHeight;
                              if(!special && dataIndex < 0) {
                                 String groupTitle = model.getLabel(column);
                                 // With `useHighlight` set, the header whose id matches the
                                 // highlighted spot uses `selectedTextColor`. Without it, the base
                                 // colour is used.
                                 g.setColor(useHighlight?highlight != null && highlight.id == cellId?selectedTextColor:textColor:baseColor);
                                 areaHeight = rowHeight;
                                 if(!arrowCell && !statusCell) {
                                    // A second header row with a group label switches to two-line
                                    // headers. Otherwise the title is centred across the cell.
                                    if(headerRows != 1 && groupTitle != null) {
                                       String subTitle = model.getDescription(column);
                                       // `measureSpan` returns the width of the label group that
                                       // starts at this column, or -1 when there is none. The span
                                       // is then cut at the pane edge.
                                       int span = measureSpan(column, visibleWidth, model);
                                       if(span != -1 && x + span > paneRight) {
                                          span = paneRight - x;
                                       }

                                       if(span != visibleWidth && span != -1) {
                                          if(span > 0) {
                                             String topText;
                                             // When the next column shares this group label, the
                                             // label goes on the top line and the description on
                                             // the second. Otherwise the description goes on top.
                                             if(groupTitle != null && groupTitle.equals(model.getLabel(column + 1))) {
                                                topText = model.getLabel(column);
                                                groupTitle = subTitle;
                                             } else {
                                                topText = subTitle;
                                             }

                                             // A group wider than this cell gets its background
                                             // extended over the extra width before the shared top
                                             // text is drawn.
                                             if(span > cellWidth) {
                                                g.flushGraphics();
                                                if(clippedByFrozen) {
                                                   g.fillRect(frozenLeft + padding, clipY, x + visibleWidth + span - cellWidth - frozenLeft, clipHeight);
                                                } else {
                                                   g.fillRect(x + padding, clipY, visibleWidth + span - cellWidth, clipHeight);
                                                }
                                             }

                                             g.setColor(textColor);
                                             g.drawStringAt(topText, x + padding + (span - g.textWidth(topText)) / 2, rowBottom - lineOffset - (headerExtra >> 1) + blockOffset);
                                             g.setColor(highlight != null && highlight.id == column?selectedTextColor:textColor);
                                             if(clippedByFrozen) {
                                                g.fillRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                                                subTitle = topText;
                                             } else {
                                                g.fillRect(x + padding, clipY, visibleWidth, clipHeight);
                                                subTitle = topText;
                                             }
                                          }
                                       } else if(span != -1) {
                                          // A group exactly as wide as this cell uses the tooltip
                                          // as the top line and the unit as the second.
                                          subTitle = model.getTooltip(column);
                                          groupTitle = model.getUnit(column);
                                          g.drawStringAt(subTitle, x + padding + (innerWidth - g.textWidth(subTitle)) / 2, rowBottom - lineOffset - (headerExtra >> 1) + blockOffset);
                                       }

                                       // The second line shows the group title unless there is no
                                       // span and the previous column has the same label. In that
                                       // case the earlier text is kept.
                                       if(span != -1 || !groupTitle.equals(model.getLabel(column - 1))) {
                                          subTitle = groupTitle;
                                       }

                                       g.drawStringAt(subTitle, x + padding + (innerWidth - g.textWidth(subTitle)) / 2, rowBottom - lineOffset + (rowHeight - headerExtra >> 1) + blockOffset);
                                    } else {
                                       g.drawStringAt(title, (innerWidth + padding + padding - titleWidth >> 1) + x, rowBottom - lineOffset + headerExtra + blockOffset);
                                    }
                                 }
                              } else {
                                 areaHeight = currentHeight;
                              }

                              // Hit areas are registered unless the header is wholly hidden under
                              // the frozen columns.
                              if(!clippedByFrozen || x + innerWidth > frozenLeft) {
                                 int areaX;
                                 // Plain headers get an inset area, 3 gaps wide on the left (none
                                 // for column 0). The width is cut by 6 gaps, or 3 for column 0.
                                 // Headers under the frozen edge start at `frozenWidth`.
                                 if(!statusCell && !nextStatus) {
                                    if(clippedByFrozen) {
                                       areaX = frozenWidth;
                                    } else {
                                       areaX = x + (column != 0?doubleGap + gap:0);
                                    }

                                    if(clippedByFrozen) {
                                       visibleWidth = x + visibleWidth - frozenWidth;
                                    } else {
                                       visibleWidth -= column != 0?doubleGap * 3:doubleGap + gap;
                                    }

                                    addHit(layer, title, cellId, areaX, 0, visibleWidth, areaHeight, -1, false, true, false, dimmed?0:8192, cellWidth, painter);
                                 } else {
                                    // A status column's area reaches back over the previous
                                    // column, which it is drawn next to. A column followed by a
                                    // status column reaches back over the next column only when
                                    // that column is the last one.
                                    if(statusCell) {
                                       areaX = MathUtil.max(frozenLeft, x + padding - (column < 1?0:renderSizes[column - 1]));
                                    } else {
                                       areaX = MathUtil.max(frozenLeft, x + padding - (column + 1 < itemCount?0:renderSizes[column + 1]));
                                    }

                                    if(statusCell) {
                                       addHit(layer, title, cellId, areaX, 0, clippedByFrozen?x + innerWidth - frozenLeft:visibleWidth, areaHeight, -1, false, true, false, false, null, 0, -1, 8192, painter);
                                    } else {
                                       addHit(layer, title, cellId, areaX, 0, clippedByFrozen?x + innerWidth - frozenLeft:visibleWidth - doubleGap - gap, areaHeight, -1, false, true, false, false, null, 0, -1, 8192, painter);
                                    }
                                 }

                                 if(!statusCell) {
                                    // A strip 3 × doubleGap wide just right of the title area,
                                    // under id cellId + itemCount, so it never clashes with a
                                    // title id. It passes 10 only when rows are not locked and the
                                    // view is not dimmed.
                                    addHit(layer, title, cellId + itemCount, areaX + visibleWidth, 0, doubleGap * 3, areaHeight, !lockedRows && !dimmed?10:-1, false, true, false, 0, 0, painter);
                                 }
                              }
                           }
                        } else {
                           double value;
                           char[] text;
                           // Pane 1 columns other than the anchor read cached text and values.
                           // Pane 0 and the anchor column read them live from the model.
                           if(pane == 1 && column != scrollAnchor) {
                              text = model.getCachedText(dataIndex, column);
                              value = model.getCachedValue(dataIndex, column);
                           } else {
                              text = model.getTextAt(dataIndex, column);
                              value = model.getValueAt(dataIndex, column);
                           }

                           // The background fill depends on the cell kind. A status cell fills
                           // around the previous column, an arrow cell extends left by
                           // `doubleGap`, and an icon cell fills only its badge strip at the right
                           // edge.
                           if(statusCell) {
                              if(column >= frozenCount) {
                                 g.fillRect(frozenLeft, clipY, Font.sideBearing + x + halfInset - frozenLeft, clipHeight);
                              } else {
                                 g.fillRect(x - (column < 1?0:renderSizes[column - 1]), clipY, Font.sideBearing + halfInset, clipHeight);
                              }
                           } else if(clippedByFrozen) {
                              g.fillRect(frozenLeft + padding, clipY, x + visibleWidth - frozenLeft, clipHeight);
                           } else if(arrowCell) {
                              g.fillRect(x - doubleGap, clipY, visibleWidth + doubleGap + gap, clipHeight);
                           } else if(iconCell) {
                              g.fillRect(x + cellWidth - Font.margin - padding, rowBottom - rowHeight, Font.margin, rowHeight);
                           } else {
                              g.fillRect(x + padding, clipY, visibleWidth, clipHeight);
                           }

                           // Flag 0x10000 draws a checkbox and flag 0x20000 draws a bevelled
                           // label. Both replace the normal text.
                           if((0x30000 & flags) != 0) {
                              double state = value;
                              if((0x10000 & flags) != 0) {
                                 int boxSize = Font.spaceWidth * 7 >> 3;
                                 Painter.drawCheckBox(g, x + padding, rowBottom - boxSize - baseline, Font.lineSpacing >> 1, true, state != 0.0, theme.tones[styleIndex], state != -1.0, false);
                                 // A value of -1.0 draws the checkbox disabled and registers no
                                 // hit area. Any other non-zero value draws it checked.
                                 if(state != -1.0) {
                                    addHit(layer, entry, columnId, x + padding, rowBottom - boxSize - baseline, boxSize, boxSize, -1, false, true, false, false, null, 0, -1, 0, painter);
                                 }
                              } else if(text != null && (0x20000 & flags) != 0) {
                                 ColorTone style = theme.tones[0];
                                 int labelTop = rowBottom + 5 - rowHeight;
                                 int labelWidth = Font.charsWidthAt(0, fontSize, text);
                                 g.setColor(style.fillColor);
                                 g.drawLine(x + padding, labelTop + padding, labelWidth + gap, rowHeight - gap);
                                 Painter.drawBevel(g, x + padding, labelTop + padding, labelWidth + gap, rowHeight - padding - 1, style.lightColor, style.fillColor);
                                 g.setColor(style.lineAltColor);
                                 g.setFont(font);
                                 g.drawChars(text, x + gap, rowHeight + labelTop - padding);
                              }
                           } else if(text != null && text[0] != '\uffff') {
                              int textWidth = font.charsWidth(text);
                              int color = model.getValueColor(dataIndex, column, columnId, null, value, selectedTextColor, now, entry, theme);
                              // Column 0 is drawn in bold only when `highlightFirst` is set and
                              // both the value colour and the row colour are still the defaults.
                              if(highlightFirst && column == 0 && selectedTextColor == color && baseColor == model.getRowColor(dataIndex, baseColor, now, entry, theme)) {
                                 g.setFont(boldFont);
                              } else {
                                 g.setFont(font);
                              }

                              int badgeWidth = 0;
                              // An arrow cell draws the trend arrow just past its own right edge,
                              // inside the merged cell of the plain column on its left.
                              if(arrowCell) {
                                 FigurePainter.drawTrendArrow(g, value, x + cellWidth + spacing, rowBottom, rowHeight);
                              } else if(statusCell) {
                                 if(entry != null) {
                                    int iconId = entry.slot;
                                    // Ids below 300 draw as numbers. An id of -1 is resolved once
                                    // from the text and cached on the entry. Id 300 draws the
                                    // sprite cell given by the value, and other ids draw nothing.
                                    if(iconId < 300) {
                                       if(iconId == -1) {
                                          iconId = Config.hashChars(text);
                                          entry.slot = iconId;
                                       }

                                       FigurePainter.drawNumber(g, iconId, x + spacing - 1 - (column < 1?0:renderSizes[column - 1]), rowBottom, rowHeight, false);
                                    } else if(iconId == 300 && value >= 0.0) {
                                       int iconX = x + padding - (column < 1?0:renderSizes[column - 1]);
                                       int iconY = rowBottom - rowHeight + halfInset;
                                       FigurePainter.drawSpriteCell(g, (int)value, iconX, iconY, rowHeight, false);
                                       addHit(layer, entry, (row - headerRows + 1 << 10) + cellId, iconX, iconY, rowHeight, rowHeight, -1, false, false, false, false, null, 0, (int)value, 0, painter);
                                    }
                                 }
                              } else if(iconCell) {
                                 // Icon cells draw status icons only for positive values. The
                                 // badge hit area carries 510 and an id built from the data row
                                 // above bit 10 plus 1010.
                                 if(value > 0.0 && entry != null) {
                                    badgeWidth = Font.margin;
                                    FigurePainter.drawStatusIcons(g, x + cellWidth - Font.margin - padding, rowBottom - rowHeight + (rowHeight - Font.margin >> 1), 0, (int)value, false, false);
                                    addHit(layer, entry.sibling, (row - headerRows + 1 << 10) + 1010, x + cellWidth - badgeWidth, rowBottom - rowHeight, badgeWidth - spacing, rowHeight, -1, false, false, false, false, null, 0, 510, 0, painter);
                                 }
                              } else {
                                 // Flag 0x2000000 draws a bar under the text. Pane 1 uses the
                                 // stored value and pane 0 uses the raw value.
                                 if((0x2000000 & flags) != 0) {
                                    double bar;
                                    if(pane == 1) {
                                       bar = model.getStoredValue(dataIndex, column);
                                    } else {
                                       bar = model.getRawValue(dataIndex, column);
                                    }

                                    // bar == bar is false only for NaN
                                    if(bar == bar && (bar > 1e-05 || bar < -1e-05)) {
                                       g.setColor(bar < 0.0?theme.accentAlt:theme.panelColor);
                                       // The bar length is |bar| × cellWidth / increment, rounded.
                                       // For example, bar -0.5, cellWidth 80 and increment 1 give
                                       // a 40-pixel bar in `accentAlt`. Values within 1e-5 of zero
                                       // draw no bar.
                                       g.drawLine(x + 2, rowBottom - rowHeight + padding, (int)((bar < 0.0?-bar:bar) * cellWidth / model.getIncrement(column) + 0.5), rowHeight - gap);
                                    }
                                 }

                                 // The status marker is drawn only in column 0, for entries that
                                 // have a sibling.
                                 if(entry != null && entry.sibling != null && column == 0 && entry != null && entry.sibling != null) {
                                    if(hasStatus) {
                                       int markerColor = model.getRowColor(dataIndex, baseColor, now, entry, theme);
                                       if(flashing) {
                                          markerColor = model.adjustTextColor(dataIndex, 0, model.idOf(0), markerColor, now, entry, pane == 1, theme);
                                       }

                                       // A marker still at the base colour on a row that is not
                                       // hidden takes the protocol slot colour of the sibling. A
                                       // result of -1 falls back to the base colour.
                                       if(markerColor == baseColor && (model.hiddenFlags == null || model.hiddenFlags[dataIndex] == 0)) {
                                          markerColor = Config.protocol.getSlotFor(entry.sibling, theme);
                                       }

                                       if(markerColor == -1) {
                                          markerColor = baseColor;
                                       }

                                       int statusFlags = entry.sibling.getFlags();
                                       // Only status flag bits in 0xf3 draw an icon, and only when
                                       // the anchor is 0 or 1024.
                                       if(hasStatus && (statusFlags & 0xf3) != 0 && (model.anchor == 0 || model.anchor == 1024)) {
                                          drawStatusIcon(g, statusFlags, x + textInset - padding, rowBottom - rowHeight + padding, markerColor, markerColor, padding);
                                       }
                                    }
                                 }

                                 g.setColor(color);
                                 // Columns with no bit of 0x6ff set are left-aligned at `padding`.
                                 // Others are right-aligned, with the widths of a merged arrow
                                 // column, an icon margin, `textInset` and `padding` taken off.
                                 // For example, innerWidth 100, textWidth 40, textInset 4 and
                                 // padding 2 with no merged columns give 54, before the x +
                                 // textInset - halfInset shift is added.
                                 g.drawChars(text, ((flags & 0x6ff) == 0?padding:innerWidth - textWidth - (nextArrow?renderSizes[nextColumn]:0) - (nextIcon?Font.margin + gap:0) - textInset - padding) + (textInset - halfInset + x), rowBottom - baseline);
                                 int badge;
                                 // The badge is drawn only when its key lies between
                                 // `Engine.oldKey` and `Engine.farFutureKey`. Its width then
                                 // shortens the row's link area.
                                 if(column == 0 && showIcons && entry != null && entry.sibling != null && !collapsed && (badge = entry.sibling.getFlag(1)) > 0 && badge >= Engine.oldKey && badge <= Engine.farFutureKey) {
                                    int arrowWidth = Font.sideBearing;
                                    badgeWidth = (nextArrow && !nextIcon?Font.margin + padding:Font.sideBearing - padding) + arrowWidth;
                                    FigurePainter.drawStatusIcons(g, x + cellWidth - badgeWidth, rowBottom - rowHeight + (rowHeight - Font.margin >> 1), entry.sibling.getFlag(-1), badge, true, false);
                                 }
                              }

                              // Link and badge hit areas are skipped for rows marked in
                              // `hiddenFlags`.
                              if((entry != null || includeEmpty) && (column == 0 || columnId == 0 || hasLinks) && (model.hiddenFlags == null || model.hiddenFlags[dataIndex] == 0)) {
                                 if(!hasLinks) {
                                    // Without link columns, the id becomes -2, so it matches none
                                    // of the price column ids below.
                                    columnId = -2;
                                 }

                                 int linkColumn;
                                 // The last-price column maps to link type 24. The float-max,
                                 // float-min, close and open columns pass their own id. Any other
                                 // column gets 0.
                                 if(columnId == model.lastCol) {
                                    linkColumn = 24;
                                 } else if(columnId != model.floatMaxCol && columnId != model.floatMinCol && columnId != model.closeCol && columnId != model.openCol) {
                                    linkColumn = 0;
                                 } else {
                                    linkColumn = columnId;
                                 }

                                 // Column 1 always gets a row hit area. Other columns get one only
                                 // when they have a link type and `Engine.modeFlag` is 0.
                                 if(column == 1 || linkColumn != 0 && linksEnabled) {
                                    // The area top comes from the data row number, not from
                                    // `rowBottom`. For example, rowHeight 20, data row 3 and
                                    // dragDeltaY 10 give 20 + 60 - 10 = 70.
                                    int areaY = rowHeight + rowHeight * (row - headerRows) - dragDeltaY;
                                    GlyphRun target = useRoot?entry.root():entry;
                                    // area ids keep the data row above bit 10
                                    int areaId = (row - headerRows + 1 << 10) + cellId;
                                    int areaLeft = x;
                                    // Column 1 with `wideFirstColumn`, or any column while
                                    // collapsed, stretches the area to the pane edge.
                                    if(column == 1 && wideFirstColumn || collapsed) {
                                       visibleWidth = paneRight - x;
                                    }

                                    // Column 0, or a column whose id is 0, is passed true in the
                                    // tenth argument. Column 1 also passes its merged width.
                                    addHit(layer, target, areaId, areaLeft, areaY, visibleWidth - badgeWidth, MathUtil.min(height - areaY, currentHeight), -1, false, column == 0 || columnId == 0, false, false, null, column == 1?cellWidth:0, linkColumn, !narrow && entry.sibling != null?entry.sibling.getOptions():0, painter);
                                 }

                                 // The badge drawn in column 0 gets its own hit area, under the
                                 // same row-based id scheme as the icon cells.
                                 if(badgeWidth > 0) {
                                    addHit(layer, entry.sibling, (row - headerRows + 1 << 10) + 1010, x + cellWidth - badgeWidth, rowBottom - rowHeight, badgeWidth - spacing, rowHeight, -1, false, false, false, false, null, 0, 1010, 0, painter);
                                 }
                              }
                           }
                        }
                     }

                     // `x` advances by the column's own size, not the merged width, so columns
                     // absorbed into a merged cell still move x when the loop reaches them. In
                     // pane 1, column 0 restarts from `paneWidth`.
                     x = (pane == 1 && column == 0?paneWidth:x) + renderSizes[column];
                  }
               }

               // After a header row, the vertical drag offset is applied once, so all data rows
               // below it scroll while the header stays put.
               rowBottom += currentHeight;
               if(dataIndex < 0) {
                  rowBottom -= dragDeltaY;
               }

               currentHeight = rowHeight;
               // Row drawing stops once a row bottom passes the visible height plus the header
               // band.
               if(rowBottom > rowHeight + padding + height) {
                  break;
               }

               // At font size 2, rows are also cut at the graphics clip bottom after a flush.
               if(fontSize == 2) {
                  g.flushGraphics();
                  if(rowBottom > g.clipHeight + g.areaHeight) {
                     break;
                  }
               }

               // The last row's height is cut to the space that remains.
               if(currentHeight > height - rowBottom + rowHeight) {
                  currentHeight = height - rowBottom + rowHeight;
               }
            }
         }

         // Pending drawing is flushed once, after both panes.
         g.flushGraphics();
         return;
      }
   }

   /**
    * Paints cell backgrounds and header cells one column at a time, top to bottom, for both panes.
    * It also updates `frozenWidth`, which `drawRows` later reads. It does nothing when there are
    * no columns.
    */
   @Override
   public void drawColumns(Graphics g, int firstRow, int endRow, int fontSize, int selectedRow, int offset, HitSpot highlight, long now, boolean focused, Skin theme) {
      int width = bounds[2];
      int height = bounds[3];
      int gap = Font.halfHeight;
      int spacing = Font.quarterHeight;
      int radius = Font.glyphHeight;
      // The corner radius never drops below 2.
      if(radius < 2) {
         radius = 2;
      }

      // The height of the upper band of a two-tier header: half a row plus `spacing`.
      int headerSplit = (rowHeight >> 1) + spacing;
      int columns = itemCount;
      boolean firstColumn = true;
      MoveHistory model = this.model;
      if(columns != 0) {
         int centerWidth = renderSizes[0];
         // Uses the same pane split as `drawRows`: half the width left after the centre column.
         int paneWidth = bounds[2] - centerWidth >> 1;
         // When override colours are present, the dark or bright set is chosen to match the theme
         // before any cell colours are looked up.
         if(model != null && model.overrideColors != null) {
            model.replacements = theme.dark?model.darkColors:model.brightColors;
         }

         // Column 0 is drawn 24 darker on dark themes and 12 brighter on light themes.
         int firstColumnColor = ColorTone.adjustBrightness(baseColor, theme.dark?-24:12);

         for(int pane = 0; pane < 2; pane++) {
            int cellHeight = 0;
            int x = pane == 0?0:paneWidth;
            int paneRight;
            if(pane == 0) {
               paneRight = paneWidth;
            } else {
               paneRight = bounds[2];
            }

            // Pane 0 starts at column 1 and pane 1 at the anchor, as in `drawRows`.
            int column = pane == 0?1:scrollAnchor;

            int cellWidth;
            for(; x < (pane == 0?paneWidth:width) && column < columns; x += cellWidth) {
               cellWidth = renderSizes[column];
               // Scrolled columns shift by the horizontal drag offset from `frozenCount` onward.
               if(column == frozenCount) {
                  x += dragDeltaX;
               }

               int columnId = model.ids[column];
               int lastMerged = column;
               // Following locked columns are merged into this cell, and their widths are added to
               // it. The loop later resumes after `lastMerged`.
               while(isLocked(lastMerged + 1)) {
                  lastMerged++;
                  cellWidth += renderSizes[lastMerged];
               }

               int frozenLeft;
               // In pane 1, every cell that ends before `frozenCount` moves `frozenWidth` to its
               // right edge. The value is shared with `drawRows` for clipping.
               if(pane == 1) {
                  if(lastMerged < frozenCount) {
                     frozenWidth = cellWidth + x;
                  }

                  frozenLeft = frozenWidth;
               } else {
                  frozenLeft = 0;
               }

               // The cell is cut at the pane edge.
               if(x + cellWidth > paneRight) {
                  cellWidth = paneRight - x;
               }

               int span;
               // Multi-line group spans are measured only when multi-column headers or two header
               // rows are active and the column has a label. Otherwise the span equals the cell
               // width.
               if(!multiColumn && headerRows < 2 || model == null || model.getLabel(column) == null) {
                  span = cellWidth;
               } else {
                  span = measureSpan(column, cellWidth, model);
               }

               if(span != -1 && x + span > paneRight) {
                  span = paneRight - x;
               }

               boolean clippedByFrozen = pane == 1 && column >= frozenCount && x < frozenWidth;
               int y = 0;
               if(cellWidth > 0) {
                  // Walks the rows of this column. `y` tracks the top of the current row.
                  for(int row = firstRow; row < endRow; row = nextIndex(row)) {
                     int dataIndex = row - headerRows;
                     if(dataIndex >= rowCount) {
                        break;
                     }

                     if(y + cellHeight >= 0) {
                        g.flushGraphics();
                        if(dataIndex >= 0) {
                           int clipHeight = rowHeight;
                           // Cells are drawn one pixel short on the last data row, or when the row
                           // reaches the bottom.
                           if(y + clipHeight < height && dataIndex + 1 != rowCount) {
                              cellHeight = clipHeight;
                           } else {
                              cellHeight = clipHeight - 1;
                           }

                           int clipTop;
                           // Clipping starts below the header band, so rows scrolled upward do not
                           // cover the header.
                           if(y < rowHeight) {
                              clipHeight -= rowHeight - y;
                              clipTop = rowHeight;
                           } else {
                              clipTop = y;
                           }

                           if(clipHeight > 0 && model != null && clipTop < height) {
                              int index = visibleIndices[dataIndex];
                              GlyphRun entry;
                              if(pane == 0) {
                                 entry = model.getSeries(index);
                              } else {
                                 entry = model.getChild(index);
                              }

                              // With `useRoot`, colours are taken from the root entry.
                              if(entry != null && useRoot) {
                                 entry = entry.root();
                              }

                              if(entry == null) {
                                 continue;
                              }

                              int rowColor = model.getRowColor(index, baseColor, now, entry, theme);
                              int color;
                              // An anchor of 1024 colours every column, 0 colours only the first
                              // column drawn, and any other value colours the column with that id.
                              // -1 disables this. Hidden rows keep the row colour, and a slot
                              // colour of -1 also falls back to it.
                              if(model.anchor != -1 && (model.anchor == 1024 || firstColumn && model.anchor == 0 || columnId == model.anchor)) {
                                 if(model.hiddenFlags != null && model.hiddenFlags[index] != 0) {
                                    color = rowColor;
                                 } else {
                                    color = Config.protocol.getSlotFor(entry.sibling, theme);
                                 }

                                 if(color == -1) {
                                    color = rowColor;
                                 } else {
                                    rowColor = color;
                                 }
                              } else {
                                 color = rowColor;
                              }

                              // Uses the same flash rule as `drawRows`. While not locked, a colour
                              // change asks the parent widget to redraw, so the flash keeps
                              // updating.
                              if(model.locked || model.updateStamps[index] > 0L && MathUtil.abs(now - model.updateStamps[index]) > 640L) {
                                 color = model.adjustTextColor(index, column, columnId, rowColor, now, entry, pane == 1, theme);
                                 if(!model.locked && color != rowColor) {
                                    this.parentWidget.needsRedraw = true;
                                 }
                              }

                              // Column 0 takes the fixed first-column tint over any row or flash
                              // colour.
                              if(column == 0) {
                                 color = firstColumnColor;
                              }

                              // Cells still at the base colour may be remapped per column by the
                              // model.
                              if(color == baseColor) {
                                 color = model.mapValue(column, color);
                              }

                              if(clippedByFrozen) {
                                 g.fillRect(frozenLeft, clipTop, x + cellWidth - frozenLeft, clipHeight);
                              } else {
                                 g.fillRect(x, clipTop, cellWidth, clipHeight);
                              }

                              // Plain cells use the shadow colour for the border. Coloured cells
                              // get a border 24 darker and a highlight 17 brighter.
                              Painter.drawCell(g, x, y, cellWidth, cellHeight, color, color == baseColor?shadowColor:ColorTone.adjustBrightness(color, -24), radius, color == baseColor?color:ColorTone.adjustBrightness(color, 17));
                              // `selectedRow` counts data rows from 1. For example, with one
                              // header row, `selectedRow` 3 marks screen row 3. Only
                              // plain-coloured cells get the translucent (0x44 alpha) overlay.
                              if(row == selectedRow - 1 + headerRows && color == baseColor) {
                                 g.drawArc(theme.tones[5].fillAltColor | 0x44000000, x, y, cellWidth, cellHeight, 0);
                              }
                           }
                        } else if(lastMerged < columns) {
                           int headerTop = 0;
                           // Header cells are drawn only when rows are not locked, `useHighlight`
                           // is set, and the header row is in view.
                           if(!lockedRows && useHighlight && firstRow <= headerRows) {
                              // Two-tier headers draw the group band over the span first. The
                              // lower cell then starts at `headerSplit`.
                              if((multiColumn || headerRows == 2) && span != cellWidth) {
                                 if(span > 0) {
                                    if(clippedByFrozen) {
                                       g.fillRect(frozenLeft, 0, x + span + span - cellWidth - frozenLeft, rowHeight);
                                    } else {
                                       g.fillRect(x, 0, span + span - cellWidth, rowHeight);
                                    }

                                    Painter.drawCell(g, x, 0, span, headerSplit, bevelColor, shadowColor, radius, selectBorder);
                                 }

                                 // The lower header cell is shortened by the band height.
                                 headerTop = headerSplit;
                              }

                              if(cellWidth > 0) {
                                 if(clippedByFrozen) {
                                    g.fillRect(frozenLeft, 0, x + cellWidth - frozenLeft, rowHeight);
                                 } else {
                                    g.fillRect(x, 0, cellWidth, rowHeight);
                                 }

                                 Painter.drawCell(g, x, headerTop, cellWidth, rowHeight - headerTop, bevelColor, shadowColor, radius, selectBorder);
                                 // The pressed header is matched by id: the column in pane 0 and
                                 // column + 512 in pane 1. It is drawn inset by `gap`.
                                 if(highlight != null && (pane == 0 && highlight.id == column || pane == 1 && highlight.id == column + 512)) {
                                    int pressedTop = headerTop + gap;
                                    Painter.drawCell(g, x, pressedTop, cellWidth, rowHeight - headerTop - gap, selectColor, shadowColor, radius, selectBorder);
                                    // The sort arrow goes on the focused header, whose id uses the
                                    // same pane offset. Its direction comes from `focusDirection`.
                                    if((pane << 9) + column == focusIndex && headerRows > 0 && headerRows >= firstRow) {
                                       Painter.drawSortArrow(g, (double)focusDirection, x + cellWidth - (rowHeight >> 2), rowHeight - gap, ColorTone.adjustBrightness(selectColor, 51), rowHeight >> 1, rowHeight >> 2);
                                    }
                                 } else if((pane << 9) + column == focusIndex && headerRows > 0 && headerRows >= firstRow) {
                                    Painter.drawSortArrow(g, (double)focusDirection, x + cellWidth - (rowHeight >> 2), rowHeight - gap, ColorTone.adjustBrightness(selectColor, 51), rowHeight >> 1, rowHeight >> 2);
                                 }
                              }
                           }
                        }
                     }

                     if(!lockedRows && row <= 0) {
                        cellHeight = rowHeight;
                     } else {
                        cellHeight = rowHeight;
                     }

                     // The vertical drag offset is applied after row 0, so the rows after it
                     // scroll.
                     if(row == 0) {
                        y -= dragDeltaY;
                     }

                     y += cellHeight;
                     // The column walk stops below the visible height. At font size 2 it also
                     // stops at the graphics clip bottom.
                     if(y > height) {
                        break;
                     }

                     if(fontSize == 2) {
                        g.flushGraphics();
                        if(rowHeight + y > g.clipHeight + g.areaHeight) {
                           break;
                        }
                     }
                  }
               }

               // The next column comes after any locked columns merged into this one.
               column = lastMerged + 1;
               firstColumn = false;
            }
         }

         g.flushGraphics();
         // A gradient strip of `spacing` height across the top, from the shadow colour to the base
         // colour.
         g.fillQuad(0, 0, width, spacing, shadowColor, baseColor, 0, 0);
         return;
      }
   }

   /**
    * Each size is scaled from `units`, and every index except `scrollAnchor` counts twice,
    * matching one copy in each pane with the anchor between them. For example, sizes {40, 30, 20}
    * at scale 1 with anchor 0 give 40 + 60 + 40 = 140. A null array gives 0.
    */
   @Override
   int sumSizes(int[] sizes, int units) {
      int total = 0;

      for(int index = 0; sizes != null && index < sizes.length; index++) {
         int size = Font.scaleFromUnits(sizes[index], units);
         if(index != scrollAnchor) {
            size <<= 1;
         }

         total += size;
      }

      return total;
   }
}
