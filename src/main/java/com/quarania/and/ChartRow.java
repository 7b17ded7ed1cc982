/*
 * ChartRow is a Component whose layout, painting and touch handling all switch on widgetState:
 * text labels, framed buttons with triangle markers, check items, icon cells cut from shared
 * static sheets, a pie chart with a legend, and a horizontal bar chart fed by a DataSet. The
 * static factories build preconfigured rows on top of the four-argument constructor, which derives
 * defaults from widgetState and zOrder. paint dispatches by state, then draws an icon cell when
 * minWidth is not negative, registers a hit area through addHit, paints the prevSibling and
 * finally a badge. On release, onHit dispatches again by state: it posts an event, hands the hit
 * to tagWidget or the parent, or places a found child beside this row with linkSibling.
 * paintLevels derives the scale that paintScale draws with, and formatValue rewrites name only
 * when the number differs from the one it last saw.
 */
package com.quarania.and;

public class ChartRow extends Component {
   /**
    * Icon indices below iconSheetStart come from this sheet in Font.maxWidth square cells, eight
    * per row; paint skips this sheet while it is null.
    */
   public static Display iconSheet;
   /**
    * Icons at or past iconSheetStart come from this sheet, indexed from iconSheetStart in
    * Font.tabWidth cells, eight per row.
    */
   public static Display iconSheetAlt;
   public static int iconSheetStart;
   /**
    * Seeds the local flag in paint that, with hidden and focusable, decides whether a hit area is
    * registered; the chart states 17 and 18 rely on it, since their cases never set the local.
    */
   public boolean painted;
   /**
    * Set by createItems and setChecked, flipped in onHit for state 7, and passed to
    * Painter.drawCheckBox.
    */
   boolean checked;
   public int indicatorIndex;
   /**
    * -1 means no emphasis; the constructor gives 5 to states 4, 5, 7, 8 and 15, while
    * createCloseButton stores a colour here, which paint then applies because it is neither -1 nor
    * 5.
    */
   public int iconIndex;
   public TextBuilder textBuffer;
   /**
    * Negative hides the badge; otherwise paint draws it left of the text when it fits.
    */
   public int badge;
   /**
    * Drawn instead of name by state 15; in paintBars a non-null caption also labels the extra
    * remainder slice.
    */
   public String caption;
   /**
    * Starts at 0.0, so a first formatValue call with 0 reports no change and leaves name as it
    * was.
    */
   public double lastValue;
   public boolean highlighted;
   public boolean enabled;
   /**
    * Upper bound on how many DataSet rows paintBars shows as slices and legend rows.
    */
   public int highlightIndex;
   public DataSet dataSet;
   /**
    * Shown below the pie centre when it is not NaN and its magnitude is at least 1.
    */
   public double change;
   public String summaryText;
   /**
    * Drawn at the pie centre only when it is neither NaN nor zero.
    */
   public double summary;
   /**
    * Angle share of the remainder slice; also taken out of the angle given to the others slot.
    */
   public double remainder;
   /**
    * Denominator for every slice; zero makes paintBars use remainder plus the positive values
    * instead.
    */
   public double total;
   /**
    * State 29 tiles it across the width; other states draw it only when no icon index is set.
    */
   public Display picture;
   /**
    * Passed to addHit and, for an icon row without a name, drawn over the placeholder cell.
    */
   public String tooltip;

   public ChartRow(int widgetState) {
      // Delegates with no name or container, so zOrder follows the default of the three-argument
      // form.
      this(widgetState, (String)null, (EventSink)null);
   }

   public ChartRow(int widgetState, String name, EventSink container) {
      // zOrder defaults to 5 for state 7 and 0 for every other state.
      this(widgetState, name, container, widgetState == 7?5:0);
   }

   public ChartRow(int widgetState, String name, EventSink container, int zOrder) {
      super(container);
      this.widgetState = widgetState;
      this.name = name;
      this.zOrder = zOrder;
      // scrollOffset is the tone index paint switches to when the row is emphasised, focused or
      // hovered.
      if(zOrder == 2) {
         this.scrollOffset = 3;
      }

      // alphaLevel selects the font row in Font.fontTable, so state 1 draws in row 6.
      if(widgetState == 1) {
         this.alphaLevel = 6;
      }

      // marginLeft 1 makes paint draw the downward triangle marker for these states.
      if(this.widgetState == 15 || this.widgetState == 5) {
         this.marginLeft = 1;
      }

      this.indicatorIndex = -1;
      this.iconIndex = this.widgetState != 4 && this.widgetState != 5 && this.widgetState != 15 && this.widgetState != 7 && this.widgetState != 8?-1:5;
      // hidden must stay true for paint to register a hit area for a focusable row.
      this.hidden = true;
      // -1 means no icon; paint then skips the icon block and may draw picture instead.
      this.minWidth = -1;
      this.badge = -1;
   }

   /**
    * iconWidth is stored as the icon index in minWidth; the tooltip comes from
    * ListTables.jumpLabels[0] only when labelIndex falls inside that row, otherwise it stays null.
    */
   public static ChartRow createIconItem(int widgetState, int iconWidth, EventSink container, int labelIndex) {
      ChartRow item = new ChartRow(widgetState, (String)null, container, 0);
      item.minWidth = iconWidth;
      if(labelIndex >= 0 && ListTables.jumpLabels != null && labelIndex < ListTables.jumpLabels[0].length) {
         item.tooltip = ListTables.jumpLabels[0][labelIndex];
      }

      item.setBounds(0, 0, 16, 16);
      return item;
   }

   /**
    * When the container is a Component it becomes childWidget, so a release in onHit searches it
    * for the child instead of parentWidget.
    */
   public static ChartRow createParentItem(EventSink container) {
      ChartRow item = new ChartRow(15, (String)null, container, 0);
      if(container instanceof Component) {
         item.childWidget = (Component)container;
      }

      return item;
   }

   /**
    * Font row 10, name "X", and a colour from the active skin stored in iconIndex, which paint
    * applies as the current colour and, when above 10 with no prevSibling, uses in the highlight
    * arc.
    */
   public static ChartRow createCloseButton(EventSink container, Component target) {
      ChartRow item = new ChartRow(16, (String)null, container);
      item.alphaLevel = 10;
      item.name = "X";
      item.repaintable = true;
      if(target != null) {
         item.tagWidget = target;
      }

      item.clickable = true;
      item.iconIndex = Skin.active.tones[14].fillColor;
      return item;
   }

   /**
    * The text goes to caption, which state 15 draws; marginTop 2 makes paint align that caption to
    * the right edge of clipWidth.
    */
   public static ChartRow createTextItem(String tagName, int paddingLeft, int zOrder) {
      ChartRow item = new ChartRow(15, (String)null, (EventSink)null, zOrder);
      item.caption = tagName;
      item.paddingLeft = paddingLeft;
      item.marginTop = 2;
      return item;
   }

   /**
    * A firstChecked or secondChecked of -1 checks nothing, and a negative zOrder keeps the
    * constructor default.
    */
   public static ChartRow[] createItems(String[] labels, int widgetState, EventSink container, int firstChecked, int secondChecked, int zOrder) {
      ChartRow[] items = new ChartRow[labels.length];

      for(int index = 0; index < labels.length; ++index) {
         items[index] = new ChartRow(widgetState, labels[index], container);
         items[index].checked = index == firstChecked || index == secondChecked;
         // For three labels in state 8, item 1 links to item 0 and item 2 to item 1; the step
         // after the loop links item 0 to item 2.
         if(widgetState == 8 && index > 0) {
            items[index].tagWidget = items[index - 1];
         }

         if(zOrder >= 0) {
            items[index].setZOrder(zOrder);
         }
      }

      // radio items form a ring
      if(widgetState == 8 && items.length > 1) {
         items[0].tagWidget = items[items.length - 1];
      }

      return items;
   }

   /**
    * Despite its name it sets the icon index, and only invalidates when the value differs, so
    * repeated calls with the same index cause no repaint.
    */
   public void setIndex(int iconWidth) {
      if(this.minWidth != iconWidth) {
         this.minWidth = iconWidth;
         this.invalidate();
      }

   }

   @Override
   public void setTouchDown(int x, int y, int startX, int startY, boolean pressed) {
      this.touchDownX = x;
      this.touchDownY = y;
      // Only state 29 rows narrower than 32 descent lines react; the shift binds after the
      // subtraction, so moving from lastX 10 to x 14 adds 8 to dragDeltaY.
      if(this.widgetState == 29 && this.bounds[2] < Font.descentLine << 5 && this.lastX != this.touchDownX) {
         this.dragDeltaY += this.touchDownX - this.lastX << 1;
         this.lastX = this.touchDownX;
         this.invalidate();
      }

   }

   // pie chart with a legend
   public void paintBars(Graphics graphics, int fontIndex) {
      DataSet data = this.dataSet;
      // Values come from data.data[1]; a null DataSet or row means nothing is painted.
      double[] values = data == null?null:data.data[1];
      if(values != null) {
         Skin palette = graphics.stroke;
         // Example: 10 values, data.length 8 and highlightIndex 5 give 5 shown rows; zero paints
         // nothing at all.
         int shown = Math.min(values.length, Math.min(data.length, this.highlightIndex));
         int glyph = Font.glyphHeight;
         int indent = Font.glyphHeight;
         int lineHeight = Font.lineHeight;
         if(shown != 0) {
            double sum = this.total;
            double positive = 0.0D;

            for(int index = 0; index < data.length; ++index) {
               // The self-comparison rejects NaN, so only real positive values across all
               // data.length rows add to positive, shown or not.
               if(values[index] == values[index] && values[index] > 0.0D) {
                  positive += values[index];
               }
            }

            if(sum == 0.0D) {
               sum = this.remainder + positive;
            }

            boolean hasSum;
            // A zero sum becomes 1 to keep the divisions finite, and hasSum false skips the pie
            // while the legend is still drawn.
            if(sum == 0.0D) {
               hasSum = false;
               sum = 1.0D;
            } else {
               hasSum = true;
            }

            int slices;
            // An extra slice is added only when the positive values cover under 99.9% of sum:
            // positive 50 against sum 100 gives 500, so a remainder slice follows the shown ones.
            if(this.caption != null && positive * 1000.0D / sum < 999.0D) {
               slices = shown + 1;
            } else {
               slices = shown;
            }

            int[] colors = palette.accentColors;
            int space = Font.spaceWidth;
            int layers = glyph * 3;
            Font font = Font.fontTable[10][fontIndex];
            int fontHeight = font.glyphWidth;
            int rowY = 0;
            // Rows split the height, less 2, into slices + 1 bands, held between fontHeight +
            // glyph and lineHeight; height 202 with 4 slices gives bands of 40 before the clamp.
            int rowHeight = Math.min(lineHeight, Math.max(fontHeight + glyph, (this.bounds[3] - 2) / (slices + 1)));
            ColorTone tone = palette.tones[this.zOrder];
            graphics.setColor(tone.lineAltColor);
            graphics.setFont(font);
            int widest = 0;
            int halfFont = fontHeight >> 1;
            // Wide rows add each value label to the legend width and draw it in the legend.
            boolean wide = this.bounds[2] > space * 20;

            for(int index = 0; index < shown; ++index) {
               int labelWidth = font.measureTrimmed(data.getChars(index)) + glyph;
               widest = Math.max(widest, (wide?font.stringWidth(data.getLabel(index)):0) + labelWidth);
            }

            // The legend takes at most a third of the width, and the pie gets at least half of it.
            int legendWidth = widest > this.bounds[2] / 3?this.bounds[2] / 3:widest;
            int pieWidth = Math.max(this.bounds[2] >> 1, this.bounds[2] - legendWidth - space * 2 - glyph * 3);
            int availableHeight = this.bounds[3] - space * 3;
            if(this.textBuffer == null) {
               this.textBuffer = new TextBuilder();
            }

            int pieX;
            // The pie is capped at 24 spaces wide and centred in the width it gives up.
            if(pieWidth > space * 24) {
               pieX = halfFont + (pieWidth - space * 24 >> 1);
               pieWidth = space * 24;
            } else {
               pieX = halfFont;
            }

            // Height starts at two lines, grows to the free height, and is capped at 5/7 of the
            // width: a pie 140 wide is at most 100 high.
            int pieHeight = lineHeight << 1;
            if(pieWidth < pieHeight) {
               pieWidth = pieHeight;
            }

            if(availableHeight >= pieHeight) {
               pieHeight = availableHeight;
            }

            if(pieHeight > pieWidth * 5 / 7) {
               pieHeight = pieWidth * 5 / 7;
            }

            int legendX = pieWidth + space + glyph;
            int pieY = Math.min(space << 1, Math.max(space + glyph + glyph, this.bounds[3] - space * 2 - pieHeight >> 1));
            if(data.title != null) {
               rowY = 0 + glyph;
            }

            int halfHeight = pieHeight >> 1;
            int halfWidth = pieWidth >> 1;
            int othersPercent;
            if(hasSum) {
               othersPercent = 0;

               // stacked layers give the pie its depth
               for(; layers >= 0; --layers) {
                  // 600 marks that no slice has been placed yet; the first slice starts at its
                  // sweep plus 40 and each later one starts where the previous ended, drawn with a
                  // negative sweep.
                  int angle = 600;
                  int shade = (space >> 1) - (layers < space >> 1?-layers:glyph + layers - space);
                  int sweep = 0;
                  int covered = 0;
                  int shownLeft = 0, shownRight = 0, shownY = 0;   // the last share written, which the next keeps clear of

                  // Stops once 360 degrees are covered, even with slices left.
                  for(int slice = 0; covered < 360 && slice < slices; ++slice) {
                     // The others slot absorbs whatever angle earlier slices and the remainder
                     // leave, and only an index below data.length - 1 can hold it.
                     boolean others = slice < data.length - 1 && (slice == shown - 1 && slices > shown || slices == shown && (slice == shown || slice == shown - 1 && slice >= this.highlightIndex - 1));
                     if(others) {
                        // Example: covered 200 and a remainder share of 0.25 give round(90), so
                        // sweep is 70 and othersPercent is 70 * 100 / 360 = 19.
                        sweep = 360 - covered - (int)Math.round(360.0D * this.remainder / sum);
                        othersPercent = (360 - covered - (int)Math.round(360.0D * this.remainder / sum)) * 100 / 360;
                     } else if(slice == shown) {
                        // The extra slice at index shown is sized by remainder alone.
                        sweep = (int)Math.round(360.0D * this.remainder / sum);
                     } else if(slice < data.length) {
                        // Non-positive and NaN values get no slice and leave angle and covered
                        // unchanged.
                        if(Double.isNaN(values[slice]) || values[slice] <= 0.0D) {
                           continue;
                        }

                        sweep = (int)Math.round(360.0D * values[slice] / sum);
                     }

                     covered += sweep;
                     if(angle == 600) {
                        angle = sweep + 40;
                     }

                     // angle * 2 - sweep is twice the slice's middle angle, with selector 0 or 1
                     // for the two coordinates the label position scales.
                     double arcX = Config.pointOnArc(angle * 2 - sweep, 0);
                     double arcY = Config.pointOnArc(angle * 2 - sweep, 1);
                     int color = colors[slice % colors.length];
                     if(slice == shown) {
                        color = palette.dark?12294400:6702080;
                     }

                     // Each layer is drawn layers pixels lower; only layer 0 gets the final flag
                     // and the labels.
                     Painter.drawSlice(graphics, color, pieX, pieY + layers, pieWidth, pieHeight, angle, -sweep, shade, layers == 0);
                     if(layers == 0) {
                        graphics.setColor(ColorTone.contrastOf(color));
                        double labelX = 0.7D * arcX + 0.5D;
                        double labelY = 0.7D * arcY + 0.5D;
                        String text = data.getLabel(slice);
                        // Labels are drawn for the remainder slice and for named slices holding at
                        // least 1% of sum.
                        if(slice == shown || text != null && values[slice] / sum >= 0.01D) {
                           if(text == null) {
                              text = "";
                           }

                           if(others || slice == shown) {
                              // Both others and remainder slices show a percentage instead of
                              // their label.
                              Config.formatNumber(others?othersPercent:100.0D * this.remainder / sum, 0, 0, true, false, this.textBuffer, false);
                              text = this.textBuffer.toString();
                           }

                           int textWidth = graphics.textWidth(text);
                           // A single slice centres its label from the pie origin instead of from
                           // the arc point.
                           int textX = slices > 1?(int)((double)pieX + (double)pieWidth * labelX - (double)(textWidth >> 1)):(pieWidth - (textWidth >> 1) >> 1) + pieX;
                           int textY = slices > 1?(int)((double)pieY + (double)pieHeight * labelY) + (halfFont >> 1):(pieHeight >> 1) + pieY;
                           // An overlapping label is still drawn when it sits at least one glyph
                           // height above or below the last one written.
                           if(shownRight == shownLeft || textX >= shownRight || textX + textWidth <= shownLeft || Math.abs(textY - shownY) >= font.glyphWidth) {
                              graphics.drawStringAt(text, textX, textY);
                              shownLeft = textX;
                              shownRight = textX + textWidth;
                              shownY = textY;
                           }
                        }
                     }

                     angle -= sweep;
                  }

                  graphics.setColor(tone.fillColor);
                  graphics.drawOval((halfWidth >> 1) + pieX, (halfHeight >> 1) + pieY, halfWidth, halfHeight);
               }
            } else {
               othersPercent = 0;
            }

            graphics.setColor(tone.lineAltColor);
            graphics.drawStringAt(data.title, Math.max(0, this.bounds[2] - graphics.textWidth(data.title) >> 1), halfFont + glyph + halfFont);

            // rowY starts one glyph lower when a title is present, and each row advances before it
            // is drawn.
            for(int row = 0; row < slices; ++row) {
               boolean others = row < data.length - 1 && (row == shown - 1 && slices > shown || slices == shown && (row == shown || row == shown - 1 && row >= this.highlightIndex - 1));
               rowY += rowHeight;
               // Past four rows the legend bends: with 6 rows, rows 0 and 5 move 12 pixels left
               // and row 2 not at all.
               int rowX = pieX + (slices <= 4?legendX - glyph:legendX - ((row * 2 - slices + 1) * (row * 2 - slices + 1) >> 1));
               int color = colors[row % colors.length];
               if(row == shown) {
                  color = palette.dark?12294400:6702080;
               }

               Painter.drawBar(graphics, rowX, rowY, space, glyph * 2, true, ColorTone.adjustBrightness(color, 17), ColorTone.adjustBrightness(color, 34), color);
               graphics.setColor(tone.lineAltColor);
               char[] label = data.getChars(row);
               if(label != null || others || row == shown) {
                  int valueWidth = 0;
                  // The value column appears only on wide rows with more than three shown;
                  // otherwise valueWidth becomes -indent and pulls the label left.
                  if(wide && shown > 3) {
                     if(!others && row != shown) {
                        valueWidth = graphics.textWidth(data.getLabel(row));
                        graphics.drawStringAt(data.getLabel(row), rowX + space + glyph, rowY + halfFont);
                     } else {
                        Config.formatNumber(others?othersPercent:100.0D * this.remainder / sum, 0, 0, true, false, this.textBuffer, false);
                        valueWidth = graphics.measureSource(this.textBuffer, 0, this.textBuffer.length());
                        graphics.drawSource(this.textBuffer, rowX + space + glyph, rowY + halfFont);
                     }
                  }

                  if(!others && (slices <= shown || row != shown)) {
                     int textX = rowX + space + glyph + glyph;
                     if(shown <= 3) {
                        valueWidth = -indent;
                     }

                     graphics.drawRange(label, valueWidth + textX, rowY + halfFont);
                  } else {
                     // The remainder row reads the caption, the others row the fixed word
                     // "Others".
                     String text = slices > shown && row == shown?this.caption:"Others";
                     int textX = rowX + space + glyph + glyph;
                     if(shown <= 3) {
                        valueWidth = -indent;
                     }

                     graphics.drawStringAt(text, valueWidth + textX, rowY + halfFont);
                  }
               }
            }

            // The self-comparison rejects NaN, so the centre block needs a real non-zero summary.
            if(this.summary == this.summary && this.summary != 0.0D) {
               graphics.setStroke(0x99000000 | tone.lineColor);
               graphics.drawStringAt(this.summaryText, pieX + halfWidth - (graphics.textWidth(this.summaryText) >> 1), pieY + halfHeight - font.glyphWidth - glyph);
               graphics.setStroke(0xdd000000 | tone.lineColor);
               Config.formatNumber(this.summary, 0, 0, false, true, this.textBuffer, false);
               graphics.drawSource(this.textBuffer, pieX + halfWidth - (graphics.measureSource(this.textBuffer, 0, this.textBuffer.length()) >> 1), pieY + halfHeight);
               if(this.change == this.change && (this.change >= 1.0D || this.change <= -1.0D)) {
                  // The buffer is emptied so the plus sign leads the formatted change.
                  this.textBuffer.setLength(0);
                  if(this.change > 0.0D) {
                     this.textBuffer.append('+');
                  }

                  Config.formatNumber(this.change, 0, 0, false, true, this.textBuffer, true);
                  // Positive change uses the second accent colour, negative backgroundAlt.
                  graphics.setColor(this.change > 0.0D?palette.accentColors[1]:palette.backgroundAlt);
                  graphics.drawSource(this.textBuffer, pieX + halfWidth - (graphics.measureSource(this.textBuffer, 0, this.textBuffer.length()) >> 1), pieY + halfHeight + font.glyphWidth + glyph);
               }

               graphics.setColor(tone.lineColor);
            }

         }
      }
   }

   // horizontal bars scaled between min and min + range
   public void paintScale(Graphics graphics, int rows, double min, double max, double range, int fontIndex) {
      DataSet data = this.dataSet;
      double[] values = data == null?null:data.data[1];
      // A non-positive row count, such as the -1 paintLevels can pass on a short row, paints
      // nothing.
      if(values != null && rows > 0) {
         Skin palette = graphics.stroke;
         Font font = Font.fontTable[10][fontIndex];
         int fontHeight = font.glyphWidth;
         int spacing = font.lineSpacing;
         int glyph = Font.glyphHeight;
         int top = fontHeight + glyph;
         // Row height is the free height divided by rows, capped at Font.ascentLimit.
         int rowHeight = Math.min(Font.ascentLimit, (this.bounds[3] - top - glyph) / rows);
         int halfRow = rowHeight >> 1;
         graphics.setFont(font);
         graphics.setColor(palette.tones[this.zOrder].lineAltColor);
         // With a title the rows start twice as far down.
         if(data.title != null) {
            graphics.drawStringAt(data.title, this.bounds[2] - graphics.textWidth(data.title) >> 1, top);
            top += top;
         }

         int rowY = halfRow - glyph + top;
         if(data.hasData()) {
            // slant is at least fontHeight + glyph, less a quarter height, and sets both the bar
            // offset and how far each row steps left.
            int slant = (halfRow < fontHeight + glyph?fontHeight + glyph:halfRow) - Font.quarterHeight;
            int widest = 0;
            int textOffset;
            if(slant > font.glyphLead) {
               textOffset = slant - (slant - fontHeight + spacing - 1 >> 1);
            } else {
               textOffset = 1 - glyph - 1;
            }

            // left drops by slant + 1 per row, so each label is measured against the offset it
            // will have.
            for(int row = 0; row < rows; ++row) {
               widest = Math.max(widest, font.measureTrimmed(data.getChars(row)) + slant - (rows - row) * (slant + 1));
            }

            int left = (slant + 1) * rows + glyph + widest;
            int barSpan = this.bounds[2] - left - slant - glyph;
            double[] signs;
            // A third raw row, when present, decides label colours by sign.
            if(data.rawValues != null && data.rawValues.length > 2) {
               signs = data.rawValues[2];
            } else {
               signs = null;
            }

            for(int row = 0; row < rows; ++row) {
               // NaN or zero values and a zero range skip drawing, yet the row still advances.
               if(values[row] == values[row] && values[row] != 0.0D && range != 0.0D) {
                  double value = values[row];
                  int color;
                  // Negative values use borderAlt and are drawn by magnitude.
                  if(value < 0.0D) {
                     color = palette.borderAlt;
                  } else {
                     color = palette.border;
                  }

                  if(value < 0.0D) {
                     value = -value;
                  }

                  // Example: barSpan 200, min 0, range 50 and value 25 put barEnd 100 past left.
                  int barEnd = (int)((double)barSpan * (value - min) / range) + left;
                  char[] label = data.getChars(row);
                  String valueText = data.getLabel(row);
                  if(value != 0.0D && value == value) {
                     if(barEnd < left) {
                        barEnd = left;
                     }

                     graphics.setColor(ColorTone.adjustBrightness(color, -51));

                     for(int line = rowY; line < rowY + slant - glyph; ++line) {
                        graphics.fillOval(barEnd - glyph, line, barEnd - glyph + slant, line - slant);
                     }

                     graphics.setColor(ColorTone.adjustBrightness(color, -34));

                     for(int line = left - glyph; line < barEnd - glyph; ++line) {
                        graphics.fillOval(line, rowY, line + slant, rowY - slant);
                     }

                     graphics.fillRect(left - glyph, rowY - slant - fontHeight, barSpan, slant * 2 + glyph + fontHeight + textOffset);
                     int current = graphics.getColor();
                     Painter.drawBar(graphics, left - glyph - 1, rowY, barEnd - left + 1, slant - glyph, true, current, ColorTone.bright(current), ColorTone.shift(current));
                     graphics.flushGraphics();
                     // The value reads on the bar in a light shade; past a bar too short for it, after its end in the text colour.
                     int valueX = (glyph << 2) + left;
                     boolean onBar = valueText == null || valueX + graphics.textWidth(valueText) <= barEnd - glyph;
                     graphics.setColor(onBar?ColorTone.adjustBrightness(color, color == palette.border?151:204):palette.tones[this.zOrder].lineColor);
                     graphics.drawStringAt(valueText, onBar?valueX:barEnd + slant, rowY + textOffset + Font.quarterHeight);
                  }

                  // With sign data a negative entry colours its label backgroundAlt; without it
                  // the label takes a brightened bar colour.
                  graphics.setColor(signs != null && signs.length > row?(signs[row] < 0.0D?palette.backgroundAlt:palette.tones[0].lineColor):ColorTone.adjustBrightness(color, 34));
                  if(label != null) {
                     graphics.drawRange(label, left - fontHeight - font.measureTrimmed(label), rowY + textOffset);
                  }
               }

               // Rows overlap by 2 pixels and shift left by slant + 1.
               rowY += rowHeight - 2;
               left -= slant + 1;
            }

         }
      }
   }

   @Override
   public void paint(Graphics graphics, int layer, int[] clip, int fontIndex, FigurePainter painter) {
      // A null font leaves textY and textWidth at zero.
      Font font = Font.fontTable[this.alphaLevel][fontIndex];
      int glyph = Font.glyphHeight;
      int gap = Font.doubleHeight;
      int offset = Font.quarterHeight;
      int textSize = Font.spaceWidth;
      int width = this.bounds[2];
      int height = this.bounds[3];
      // Bounds changes count only while the painter is not locked.
      boolean changed = this.boundsChanged && !painter.locked;
      boolean plain = this.widgetState == 0 || this.widgetState == 1;
      // States 0 and 1 use the full width; others use paddingLeft less a glyph when paddingLeft is
      // set or paddingTop is zero.
      int clipWidth = !plain && (this.paddingLeft != 0 || this.paddingTop == 0)?this.paddingLeft - glyph:width;
      int textY;
      int textWidth;
      if(font != null) {
         graphics.setFont(font);
         textWidth = graphics.textWidthIn(this.alphaLevel, fontIndex, this.name);
         textSize = font.glyphWidth;
         textY = height - (height - this.paddingTop - textSize + (font.lineSpacing >> 1) >> 1);
      } else {
         textY = 0;
         textWidth = 0;
      }

      // State 7 reserves room for its check box.
      if(this.widgetState == 7) {
         textWidth += textSize + gap;
      }

      // The badge is shown only when it fits beside the text.
      boolean showBadge = this.badge >= 0 && Font.sideBearing + textWidth + gap + Font.underlineY < width;
      int free = width - this.paddingLeft - textWidth - (this.widgetState != 7 && this.widgetState != 8?0:textSize + gap);
      // Example: width 100, paddingLeft 0 and text 40 wide give free 60 and textX 30; rows with
      // marginLeft 0, other than states 4 and 16, then align left at paddingLeft + gap.
      int textX = free > 0?(free >> 1) + this.paddingLeft:this.paddingLeft + glyph;
      if(this.marginLeft == 0 && this.widgetState != 4 && this.widgetState != 16) {
         textX = this.paddingLeft + gap;
      }

      boolean painted = this.painted;
      HitSpot focus = FigurePainter.focusEntry;
      // Touchable means not resized, focusable, unlocked, with a widget found by
      // findTouchWidget(0).
      boolean touchable = !this.sizeChanged && this.focusable && !painter.locked && this.findTouchWidget(0) != null;
      boolean focused = touchable && changed && focus != null;
      Skin palette = graphics.stroke;
      ColorTone tone = palette.tones[this.zOrder];
      boolean emphasized = this.iconIndex != -1 && this.focusable && !painter.locked && this.findTouchWidget(1) != null;
      // Emphasis, focus or hover switch to the tone at scrollOffset.
      if(emphasized || focused || this == hoverWidget) {
         tone = palette.tones[this.scrollOffset];
         emphasized = true;
      }

      int shift = focused?Font.quarterHeight:0;
      boolean arrowShown = false;
      switch(this.widgetState) {
      case 0:
      case 1:
      case 15:
         String label = plain?this.name:this.caption;
         if(label != null) {
            graphics.fillRect(0, 0, clipWidth, height);
            graphics.setColor(this.focusable?tone.midColor:tone.dimColor);
            graphics.drawStringAt(label, (plain?this.marginLeft:this.marginTop) == 2?clipWidth - graphics.textWidth(label):textX, this.paddingTop == 0?textY:this.paddingTop - (this.paddingTop - font.glyphWidth >> 1));
         }

         // State 15 continues into the button cases below to get its frame and marker; states 0
         // and 1 stop here.
         if(this.widgetState != 15) {
            break;
         }

         // The marker shows when the row has room for it or no name to draw.
         if(width >= this.paddingLeft + (Font.underlineY << 1) || this.name == null || this.name.length() == 0) {
            arrowShown = true;
            if(this.marginLeft == 1) {
               textX = Math.max(textX - (Font.underlineY >> 1), this.paddingLeft + gap);
            }
         }

         graphics.flushGraphics();
      case 4:
      case 5:
      case 11:
      case 16:
         // State 11 never gets the highlight arc.
         if((emphasized || focused || this.focusable && this.highlighted) && this.widgetState != 11) {
            graphics.drawArc(this.iconIndex > 10 && this.prevSibling == null?this.iconIndex | 0xee000000:tone.lightColor | 0xaa000000, this.paddingLeft + offset, this.paddingTop + offset, width - this.paddingLeft - glyph, height - this.paddingTop - glyph, glyph);
         }

         if(this.widgetState != 5 && this.widgetState != 9 && this.widgetState != 11 && (this.widgetState != 15 || arrowShown) && (touchable || focused || this.widgetState != 16)) {
            Painter.drawFrame(graphics, this.paddingLeft, this.paddingTop, width - this.paddingLeft, height - this.paddingTop, tone.fillColor, tone.deepColor);
         }

         if(textX < glyph) {
            textX = glyph;
         }

         // marginLeft 1 draws a downward triangle only when arrowShown, 2 a right-pointing one, 3
         // a corner triangle at the left edge, any other non-zero value Painter.drawArrow.
         if(this.marginLeft != 0) {
            graphics.setColor(this.focusable?tone.lineColor:tone.lineAltColor);
            int size = glyph + offset;
            // Small line heights get a larger marker.
            if(Font.lineHeight < 40) {
               size += offset;
            }

            int arrowX = this.marginLeft == 3?glyph:width - Font.underlineY + (Font.underlineY - size - size >> 1);
            int arrowY = ((this.paddingTop == 0?height:height - this.paddingTop) - size >> 1) + this.paddingTop;
            if(focused) {
               arrowX += Font.quarterHeight;
               arrowY = Font.quarterHeight + arrowY;
            }

            if(this.marginLeft == 1) {
               if(arrowShown) {
                  graphics.fillPolygon(arrowX, arrowY + size, arrowX + size, arrowY + size + size, arrowX + size + size, arrowY + size);
               }
            } else if(this.marginLeft == 2) {
               graphics.fillPolygon(arrowX + size, arrowY, arrowX + size, arrowY + size + size, arrowX + size + size, arrowY + size);
            } else if(this.marginLeft == 3) {
               graphics.fillPolygon(arrowX + size, arrowY + size, arrowX + size + size, arrowY, arrowX + size + size, arrowY + size);
            } else {
               ++arrowY;
               Painter.drawArrow(graphics, arrowX + 1, arrowY, 4, tone.deepColor);
            }
         }

         if(this.name != null) {
            graphics.fillRect(this.paddingLeft, 0, width - this.paddingLeft - (arrowShown?Font.underlineY:glyph), height);
            graphics.drawStringShadow(this.name, shift + textX, shift + textY, this.widgetState == 15?tone.lineColor:(this.focusable?tone.lineColor:tone.lineAltColor), tone.fillColor, 1);
            graphics.flushGraphics();
         }

         // An iconIndex other than -1 and 5 is a colour and becomes the current one.
         if(this.iconIndex != -1 && this.iconIndex != 5) {
            graphics.setColor(this.iconIndex);
         }

         if(arrowShown && this.widgetState == 15) {
            graphics.fillQuad(width - Font.underlineY, this.paddingTop + offset, offset, height - glyph, tone.fillColor, tone.deepColor, 0, 0);
         }

         // Marks the row for hit registration below.
         painted = true;
         break;
      case 6:
         if(this.name != null) {
            graphics.setColor(touchable?14526976:13404160);
            graphics.drawStringAt(this.name, textX, textY);
         } else {
            // A nameless state 6 row records its width in savedBounds[2] instead of drawing.
            this.savedBounds[2] = width;
         }

         painted = true;
         break;
      case 7:
      case 8:
         graphics.setColor(tone.lineColor);
         graphics.drawStringAt(this.name, textX + textSize + gap + glyph, textY);
         if((this.checked || emphasized || touchable || focused) && this.widgetState == 7) {
            graphics.drawArc(tone.lightColor | 0x77000000, textX + offset, textY - textSize, textSize, textSize, glyph);
         }

         Painter.drawCheckBox(graphics, textX, textY - textSize - offset, textSize + glyph, this.widgetState == 7, this.checked, tone, this.focusable, this == hoverWidget);
         painted = true;
         break;
      case 9:
         painted = true;
         break;
      // The chart states leave the local painted at the field's value.
      case 17:
         this.paintBars(graphics, fontIndex);
         break;
      case 18:
         this.paintLevels(graphics, fontIndex);
         break;
      case 29:
         // textX is reused as the tile width; pictures 72 wide or less are not tiled.
         textX = this.picture == null?0:this.picture.getWidth();
         if(textX > 72) {
            for(int tileX = 0; tileX < width; tileX += textX) {
               graphics.drawDisplay(this.picture, tileX, 0);
            }
         }
      }

      if(this.minWidth >= 0) {
         int icon = this.minWidth;
         // Pressed state 11 rows swap icons by palette: dark maps 35 to 9 and 36 to 26, light maps
         // 9 to 35 and 26 to 36.
         if(this.pressed && this.widgetState == 11) {
            if(graphics.stroke.dark) {
               if(icon == 35) {
                  icon = 9;
               } else if(icon == 36) {
                  icon = 26;
               }
            } else if(icon == 9) {
               icon = 35;
            } else if(icon == 26) {
               icon = 36;
            }
         }

         if(iconSheet != null && icon < iconSheetStart) {
            int cell = Font.maxWidth;
            int cellHeight;
            int cellWidth;
            // marginLeft 32 doubles the cell when the row has room for it.
            if(this.marginLeft == 32) {
               cellHeight = cell << 1;
               cellWidth = width >= cellHeight?cellHeight:cell;
               if(height < cellHeight) {
                  cellHeight = cell;
               }
            } else {
               cellHeight = cell;
               cellWidth = cell;
            }

            int iconX = width - cellWidth >> 1;
            int iconY = height - cellHeight >> 1;
            graphics.fillRect(iconX + shift, iconY + shift, cellWidth, cellHeight);
            // The sheet is shifted so cell icon lands in place: icon 13 is column 5, row 1, also
            // moved left by the palette's iconOffset.
            graphics.drawDisplay(iconSheet, iconX + shift - icon % 8 * cell - graphics.stroke.iconOffset, iconY + shift - (icon >> 3) * cell);
         } else {
            // One cell of the sheet, at the control's corner.
            graphics.fillRect(0, 0, Font.tabWidth, Font.tabWidth);
            graphics.drawDisplay(iconSheetAlt, -((icon - iconSheetStart) % 8) * Font.tabWidth, -((icon - iconSheetStart) / 8) * Font.tabWidth);
            graphics.flushGraphics();
            // The cell is a plain placeholder: a control without a name shows its word (its tooltip), the spin and
            // zoom cells their minus (9, 35) and plus (26, 36); white over the cell, in the text colour past the sheet.
            String word = this.name != null?null:(icon == 9 || icon == 35?"\u2212":(icon == 26 || icon == 36?"+":this.tooltip));
            if(word != null && font != null) {
               graphics.setColor(iconSheetAlt != null && (icon - iconSheetStart) / 8 < iconSheetAlt.getHeight() / Font.tabWidth?0xffffff:tone.lineColor);
               graphics.drawStringAt(word, Math.max(0, Math.min(width, Font.tabWidth) - graphics.textWidth(word) >> 1), Math.min(textY, Font.tabWidth - (Font.tabWidth - font.glyphWidth >> 1)));
            }
         }
      } else if(this.picture != null && this.widgetState != 29) {
         Display image = this.picture;
         if(image != null) {
            graphics.drawDisplay(image, 0, -this.dragDeltaX);
         }
      }

      // Icons 29 and 23 register a hit while Config.state is 0 even when unpainted.
      if(this.hidden && this.focusable && painted || (this.minWidth == 29 || this.minWidth == 23) && Config.state == 0) {
         // The id is widgetState + 512 + depth * 16, so state 4 at depth 2 gives 548.
         HitSpot entry = addHit(layer, this, this.widgetState + 512 + (this.depth << 4), this.paddingLeft, this.paddingTop, width - this.paddingLeft, height - this.paddingTop, this.minWidth == 29?9:(this.minWidth == 23?10:-1), this.clickable, false, this.widgetState == 11 || this.depth == 11, false, this.tooltip, 0, 0, 0, painter);
         if(entry != null) {
            this.touchState = entry;
            // The parent keeps the first entry registered for it.
            if(this.parentWidget != null && this.parentWidget.touchState == null) {
               this.parentWidget.touchState = entry;
            }
         }
      }

      // The sibling paints inside this row's bounds after it.
      if(this.prevSibling != null) {
         this.prevSibling.paintWith(graphics, layer, this.bounds, this, painter);
      }

      if(showBadge && textX > Font.sideBearing + gap + glyph) {
         FigurePainter.drawNumber(graphics, this.badge, textX - Font.sideBearing - gap, textY, height - this.paddingTop, false);
      }

   }

   @Override
   public void onKeyDown(Event event) {
      // State 15 mirrors the event status into checked.
      if(this.widgetState == 15) {
         this.setChecked(event.getStatus());
      }

   }

   @Override
   public void onMessage(HitSpot entry) {
      // States 4 and 7 hand hover to their parent unless the parent is selected; a null entry or
      // an index below 1072 qualifies.
      if((entry == null || entry.index < 1072) && (this.widgetState == 4 || this.widgetState == 7)) {
         Component parent = this.parentWidget;
         if(parent == null || !parent.selected) {
            this.setHoverWidget(parent);
         }
      }

   }

   @Override
   public void onHit(HitSpot entry, int layer, int x, int y, boolean released) {
      // Only releases act; presses are ignored.
      if(released) {
         switch(this.widgetState) {
         case 0:
         case 1:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 16:
            if(this.listener != null) {
               if(this.parentWidget != null) {
                  this.parentWidget.touchState = entry;
               }

               // Toggled before the event is posted so the listener sees the new state.
               if(this.widgetState == 7) {
                  this.checked = !this.checked;
               }

               this.postEvent(entry.owner, entry.id, (Object)null, 0);
               this.invalidate();
            }
            break;
         case 11:
            // depth -1 forwards a pointer press; otherwise focus changes, true only for icons 26
            // and 36.
            if(this.depth == -1) {
               this.tagWidget.onPointerDown(-1, -1, true, false);
            } else {
               this.tagWidget.onFocusChanged(this.minWidth == 26 || this.minWidth == 36);
            }
            break;
         case 15:
            // Searches childWidget when createParentItem set it, otherwise parentWidget.
            Component target = this.childWidget == null?this.parentWidget.findChild(this):this.childWidget.findChild(this);
            if(target != null) {
               int[] screenBounds = ((Desktop)Config.rootScreen).getBounds();
               int snap = Font.spaceWidth;
               // snap to the left or right edge of this item
               if(Math.abs(this.bounds[0] - x) < snap) {
                  x = this.bounds[0];
               } else if(Math.abs(this.bounds[0] + this.bounds[2] - x) < snap) {
                  x = this.bounds[0] + this.bounds[2] - target.savedBounds[2];
               }

               // x is clamped so the target's saved width fits on screen: screen 320, width 100
               // and x 250 give 220.
               linkSibling(target, this, Math.min(x, Math.max(screenBounds[2] - target.savedBounds[2], 0)));
               this.tagWidget = target;
            }
            break;
         case 29:
            // State 29 hands the release to its parent.
            this.parentWidget.onHit(entry, layer, x, y, released);
         }

      }
   }

   public boolean isChecked() {
      return this.checked;
   }

   /**
    * Returns whether name was rewritten; NaN never equals lastValue, so every NaN call sets name
    * to an empty string and returns true.
    */
   public boolean formatValue(double value, int precision, int minDigits, boolean grouped, boolean compact, boolean fixed) {
      boolean changed = false;
      if(value != this.lastValue) {
         this.lastValue = value;
         if(value == value) {
            if(this.textBuffer == null) {
               this.textBuffer = new TextBuilder();
            }

            this.textBuffer.setLength(0);
            if(fixed) {
               // fixed ignores the other format settings and uses 6 digits.
               Config.formatNumber(value, 6, false, this.textBuffer);
            } else {
               Config.formatNumber(value, precision, minDigits, grouped, compact, this.textBuffer, false);
            }

            this.name = this.textBuffer.toString();
         } else {
            this.name = "";
         }

         changed = true;
      }

      return changed;
   }

   public void paintLevels(Graphics graphics, int fontIndex) {
      DataSet data = this.dataSet;
      double[] values = data == null?null:data.data[1];
      if(values != null) {
         Font font = Font.fontTable[10][fontIndex];
         int count = data.length;
         int height = this.bounds[3];
         int fontHeight = font.glyphWidth;
         // Example: height 200 and rows 20 pixels tall give 10 - 1 = 9, bounded by the data
         // length; a short row can yield -1, which paintScale ignores.
         int rows = Math.min(count, height / (font.lineSpacing + fontHeight + Font.glyphHeight) - 1);
         if(rows != 0) {
            double min = Double.MAX_VALUE;
            double max = 0.0D;
            double range = 0.0D;

            for(int row = 0; row < rows; ++row) {
               double value = values[row];
               if(value == value) {
                  // Scaling uses magnitudes, matching paintScale drawing negative values by size.
                  if(value < 0.0D) {
                     value = -value;
                  }

                  min = Math.min(value, min);
                  max = Math.max(value, max);
               }
            }

            if(min != Double.MAX_VALUE) {
               // min is forced to zero or below, so range is max - 0; with all values NaN range
               // stays 0 and no bars are drawn.
               if(min > 0.0D) {
                  min = 0.0D;
               }

               range = max - min;
            }

            this.paintScale(graphics, rows, min, max, range, fontIndex);
         }
      }

   }

   public void setChecked(boolean checked) {
      this.checked = checked;
   }
}
