/*
 * A horizontal strip of selectable text entries laid side by side, each optionally carrying an
 * icon number or an icon-sheet glyph. Entries live in `store` and are filled by setLabels (plain
 * strings), setModel (GlyphRun names) or setItemsFrom (records or strings, capped at 64). measure
 * sums the entry widths into savedBounds[2]. paint walks the same widths, draws each entry through
 * drawItem (which also registers a hit spot), then draws underline bars around the selected entry
 * via drawArrow. onHit turns a hit into a new selectedIndex and posts an event, and
 * getWidgetType/setWidgetType read and write that same index.
 */
package com.quarania.and;

public class DropdownList extends Component {
   /**
    * Number of entries measured and painted; the fill methods set it to the store size, but
    * setCount can set it to any value.
    */
   int count;
   /**
    * Excluded name used by the last rebuild in setItemsFrom, compared to decide whether the next
    * call must rebuild.
    */
   String lastExcluded;
   public int align;
   /**
    * Last array given to setLabels, compared by identity so an unchanged array can skip
    * rebuilding.
    */
   public Object items;
   /**
    * Per-index hint strings handed to each entry's hit spot; in glyph mode their first letter is
    * also drawn over the glyph.
    */
   public String[] hints;
   /**
    * Per-index cell numbers in the icon sheet; when set, every entry gets the same fixed width and
    * no text is drawn.
    */
   int[] glyphs;
   public boolean hasIcons;
   public boolean flat;
   public int padding;
   int style;
   public int gap;
   ObjectArrayList store;
   boolean multiSelect;
   boolean[] selectedFlags;
   int[] widthCache;
   boolean expanded;
   public boolean textOverride;
   public boolean showSelection;
   public boolean forceUpdate;
   /**
    * Per-index names; a non-null name reserves icon space and picks the icon drawn through
    * Config.iconForName.
    */
   public String[] labels;
   public int selectedIndex;

   /**
    * Style 0, left alignment, z-order 5.
    */
   public DropdownList() {
      this(0, 0, 5);
   }

   public DropdownList(int style, int align, int zOrder) {
      this.padding = 2;
      this.gap = 1;
      this.store = null;
      this.multiSelect = false;
      this.selectedFlags = null;
      this.widthCache = null;
      this.expanded = false;
      this.showSelection = true;
      this.labels = null;
      this.selectedIndex = 0;
      // setOrigin also resets the alpha level to 4, so any alpha level has to be set after
      // construction.
      this.setOrigin(style, align);
      this.setZOrder(zOrder);
      this.repaintMode = 2;
      this.widgetState = 35;
   }

   /**
    * The alpha level is applied after the constructor so it replaces the default of 4;
    * setWidgetType(0) then selects the first entry.
    */
   public static DropdownList create(String[] texts, int style, int alphaLevel, int zOrder, EventSink listener) {
      DropdownList list = new DropdownList(style, 0, zOrder);
      list.setAlphaLevel(alphaLevel);
      list.setLabels(texts, listener);
      list.needsRedraw = true;
      list.pivotX = 4;
      list.setWidgetType(0);
      list.clickable = true;
      return list;
   }

   private void setOrigin(int style, int align) {
      this.style = style;
      this.align = align;
      this.setAlphaLevel(4);
   }

   @Override
   public int getWidgetType() {
      return this.selectedIndex;
   }

   @Override
   public int measure(Graphics g, int[] values, int fontStyle) {
      int glyphHeight = Font.glyphHeight;
      int doubleHeight = Font.doubleHeight;
      boolean measureLast = fontStyle == -1;
      if (measureLast) {
         fontStyle = 0;
      }

      String[] labels = this.labels;
      int lastOffset = 0;
      int offset = doubleHeight;

      for(int index = 0; index < this.count; ++index) {
         String text = this.getItemText(index);
         if (text != null) {
            int iconWidth;
            // An entry with a name in labels gets room for an icon: sideBearing plus two glyph
            // heights.
            if (labels != null && index < labels.length && labels[index] != null) {
               iconWidth = Font.sideBearing + glyphHeight + glyphHeight;
            } else {
               iconWidth = 0;
            }

            if (measureLast && index == this.count - 1) {
               lastOffset = Font.descentLine + offset;
            }

            int itemWidth;
            if (this.glyphs != null) {
               itemWidth = Math.max(Font.descentLine, this.padding * doubleHeight + Font.lineLimitDefault - glyphHeight);
            } else {
               // Without a Graphics, Font.stringWidthAt measures the text, so layout can run
               // before any painting.
               itemWidth = Math.max(Font.descentLine, (g == null ? Font.stringWidthAt(this.alphaLevel, fontStyle, text) : g.textWidthIn(this.alphaLevel, fontStyle, text)) + this.padding * doubleHeight + iconWidth);
            }

            offset += itemWidth;
            if (measureLast || index != this.count - 1) {
               lastOffset = offset;
            }
         }
      }

      this.savedBounds[2] = offset;
      return lastOffset;
   }

   /**
    * Rebuilds the store from GlyphRun records, dropping null records and any contained in
    * excluded, and stores each record's nameExcluding(typeIndex). typeIndex comes from the first
    * excluded record, otherwise from the first record, and is returned. With keepSelection, the
    * object at the old selected index is looked up again with indexOf after the rebuild.
    */
   public int setModel(ObjectArrayList records, EventSink listener, ObjectArrayList excluded, boolean keepSelection) {
      if (this.store == null) {
         this.store = new ObjectArrayList();
      }

      Object previous;
      if (keepSelection) {
         previous = this.store.get(this.selectedIndex);
      } else {
         previous = null;
      }

      this.store.clear();
      GlyphRun record;
      int typeIndex;
      if (excluded != null && (record = (GlyphRun)excluded.get(0)) != null) {
         typeIndex = record.typeIndex;
      } else {
         typeIndex = -1;
      }

      for(int index = 0; records != null && index < records.size(); ++index) {
         record = (GlyphRun)records.get(index);
         // Only index 0 can supply typeIndex, so if the first record is null it stays -1.
         if (typeIndex == -1 && index == 0 && record != null) {
            typeIndex = record.typeIndex;
         }

         if (record != null && (excluded == null || !excluded.contains(record))) {
            this.store.add(record.nameExcluding(typeIndex));
         }
      }

      this.count = this.store.size();
      if (previous == null) {
         this.selectedIndex = -1;
      }

      this.selectedIndex = this.store.indexOf(previous);
      this.listener = listener;
      return typeIndex;
   }

   /**
    * Rebuilds only when the source size (capped at 64) or the excluded name differs from the last
    * build, and a rebuild resets the selection to -1. The size test counts one extra slot for the
    * excluded entry. Example: a source of 5, an excluded record and a store of 4 with the same
    * excluded name means no rebuild, so the selection survives. With cachedOnly but not asRecords,
    * the store is cleared and left empty.
    */
   public int setItemsFrom(ObjectArrayList source, EventSink listener, GlyphRun excluded, boolean cachedOnly, boolean asRecords) {
      if (this.store == null) {
         this.store = new ObjectArrayList();
      }

      Engine cache = Config.engine;
      int size = source == null ? 0 : source.size();
      int typeIndex = -1;
      String excludedName = null;
      if (excluded != null) {
         typeIndex = excluded.typeIndex;
         // The excluded name takes the same form as the stored names: nameExcluding in the record
         // modes, the raw name for plain strings.
         if (asRecords || cachedOnly) {
            excludedName = excluded.nameExcluding(typeIndex);
         } else {
            excludedName = excluded.name;
         }
      }

      if (size > 64) {
         size = 64;
      }

      // rebuild only when the source size or the excluded entry changed
      boolean changed = size != this.store.size() + (excluded != null ? 1 : 0) || !Config.sameText(excludedName, this.lastExcluded);
      if (changed) {
         this.lastExcluded = excludedName;
         this.store.clear();
         if (asRecords) {
            for(int index = 0; index < size; ++index) {
               GlyphRun record = (GlyphRun)source.get(index);
               if (record != null) {
                  if (typeIndex < 0) {
                     typeIndex = record.typeIndex;
                  }

                  if (record != null && (excluded == null || !excluded.matchesAny(record))) {
                     // With cachedOnly, a record whose cached copy exists with options other than
                     // 64 is left out.
                     if (cachedOnly && cache != null) {
                        GlyphRun cached = cache.findExisting(record);
                        if (cached != null && cached.getOptions() != 64) {
                           continue;
                        }
                     }

                     this.store.add(record.nameExcluding(typeIndex));
                  }
               }
            }
         } else if (!cachedOnly) {
            // The string mode walks the whole source size rather than the 64-entry cap.
            for(int index = 0; source != null && index < source.size(); ++index) {
               String text = (String)source.get(index);
               if (text != null && (excludedName == null || !text.equals(excludedName))) {
                  this.store.add(text);
               }
            }
         }

         this.count = this.store.size();
         this.selectedIndex = -1;
         this.listener = listener;
      }

      return typeIndex;
   }

   /**
    * Keeps the selection inside the new count; a count of 0 leaves it at -1. The store is not
    * touched, and getItemText returns null for indexes past its end, so paint skips those.
    */
   public void setCount(int count) {
      if (this.selectedIndex >= count) {
         this.selectedIndex = count - 1;
      }

      this.count = count;
   }

   /**
    * Replaces only an existing slot and ignores negative or out-of-range indexes; the root host is
    * laid out again only when the text actually changes.
    */
   public void setItemText(int index, String text) {
      if (index < 0) {
         return;
      }

      if (this.store != null && this.store.size() > index) {
         String current = (String)this.store.get(index);
         if (current == null || !current.equals(text)) {
            this.store.set(index, text);
            Desktop root = this.findRootHost();
            if (root != null) {
               root.relayout();
            }
         }
      }
   }

   /**
    * Draws an underline bar of thickness Font.spacing ending at bottom, only for styles up to 1. A
    * leading bar spans start to end plus one spacing, a trailing bar starts two spacings before
    * start, and otherwise end is used as the width.
    */
   public void drawArrow(Graphics g, int start, int end, int bottom, boolean leading, boolean trailing) {
      if (this.style <= 1) {
         int spacing = Font.spacing;
         ColorTone tone = g.stroke.tones[this.zOrder];
         if (leading) {
            g.fillQuad(start, bottom - spacing, end - start + spacing, spacing, tone.fillColor, tone.fillAltColor, 0, 0);
         } else {
            if (trailing) {
               g.fillQuad(start - spacing - spacing, bottom - spacing, end - start, spacing, tone.fillColor, tone.fillAltColor, 0, 0);
               return;
            }

            g.fillQuad(start, bottom - spacing, end, spacing, tone.fillColor, tone.fillAltColor, 0, 0);
         }
      }

   }

   /**
    * Registers the entry's hit spot, with the first spot kept as touchState, then paints its
    * background, a bevelled frame from brightness-shifted tones, and the centred icon number and
    * text.
    */
   void drawItem(Graphics g, int entryId, String text, int index, int x, int y, int width, int height, FigurePainter panel, int textWidth, int icon, int iconWidth, boolean selected, int color) {
      boolean tabStyle = this.style == 1;
      Skin skin = g.stroke;
      ColorTone tone = skin.tones[this.zOrder];
      int parentFill;
      if (this.parentWidget == null) {
         parentFill = -1;
      } else {
         parentFill = skin.tones[this.parentWidget.zOrder].fillColor;
      }

      int glyphHeight = Font.glyphHeight;
      int spacing = Font.spacing;
      // The hit area starts (padding - 1) glyph heights into the entry and is padding glyph
      // heights narrower.
      HitSpot spot = this.addHit(entryId, this, index, this.padding * glyphHeight + x - glyphHeight, y, width - this.padding * glyphHeight, height - glyphHeight, 12, !tabStyle, false, false, false, this.hints != null && index < this.hints.length ? this.hints[index] : null, 0, 0, 0, panel);
      if (spot != null && this.touchState == null) {
         this.touchState = spot;
      }

      width -= spacing;
      height -= spacing;
      ColorTone itemTone = tone;
      if (this.hasIcons) {
         // With hasIcons, the first entry uses tone 15 in light mode or 13 otherwise, and the rest
         // use tone 14.
         itemTone = skin.tones[index == 0 ? (Skin.lightMode ? 15 : 13) : 14];
      }

      boolean drawBackground;
      // An unselected entry whose tone matches the parent's fill gets no background; a dark skin
      // without icons inverts this choice.
      if (!selected && parentFill == tone.fillColor) {
         drawBackground = false;
      } else {
         drawBackground = true;
      }

      if (skin.dark && !this.hasIcons) {
         drawBackground = !drawBackground;
      }

      if (selected) {
         if (this.hasIcons) {
            color = itemTone.fillColor;
         }
      } else if (this.hasIcons) {
         color = itemTone.fillColor;
      } else if (!skin.dark) {
         color = itemTone.fillAltColor;
      }

      g.setColor(color);
      // Tab style draws its bevel along the left, bottom and right edges, while the other style
      // draws it along the left, top and right.
      if (tabStyle) {
         int top = y + spacing;
         if (drawBackground) {
            g.drawLine(x + spacing, top - spacing, width - spacing, height - (selected && !this.flat ? 0 : spacing));
         }

         g.setColor(itemTone.deepColor);
         int shade = ColorTone.adjustBrightness(selected ? itemTone.fillColor : itemTone.fillAltColor, -11);
         int light = ColorTone.adjustBrightness(itemTone.fillColor, selected ? 51 : 34);
         int edge = ColorTone.adjustBrightness(light, -17);
         g.fillQuad(x, y, spacing, height - spacing, shade, light, 0, 0);
         g.fillQuad(x, y + height - spacing, width, spacing, edge, itemTone.fillColor, 1, 0);
         g.fillQuad(x + width - spacing, y, spacing, height - spacing, itemTone.fillAltColor, itemTone.fillColor, 0, 0);
      } else {
         if (drawBackground) {
            g.drawLine(x + spacing, y + spacing, width - spacing, height - (selected && !this.flat ? 0 : spacing));
         }

         int shade = ColorTone.adjustBrightness(selected ? itemTone.fillColor : itemTone.fillAltColor, -11);
         int light = ColorTone.adjustBrightness(itemTone.fillColor, selected ? 51 : 34);
         int edge = ColorTone.adjustBrightness(light, -22);
         g.setColor(itemTone.deepColor);
         g.fillQuad(x, y, spacing, height, light, shade, 0, 0);
         g.fillQuad(x, y, width, spacing, light, edge, 1, 0);
         g.fillQuad(x + width - spacing, y, spacing, height, itemTone.fillColor, itemTone.fillAltColor, 0, 0);
      }

      if (this.flat) {
         g.fillQuad(x, height - spacing - spacing, width - spacing, spacing, itemTone.deepColor, selected ? itemTone.fillColor : itemTone.fillAltColor, 1, 0);
      }

      Desktop root = this.findRootHost();
      if (this.activeRoot == null && root != null) {
         HitSpot focus = FigurePainter.focusEntry;
      }

      int textColor;
      if (this.hasIcons) {
         textColor = tone.lineColor;
      } else if (selected) {
         textColor = tone.lineColor;
      } else {
         textColor = tone.softColor;
      }

      // With textOverride, the parent widget chooses the text color through paintLabel.
      g.setColor(this.textOverride && this.parentWidget != null ? this.parentWidget.paintLabel(g, this, index, text, textColor) : textColor);
      int bottom = y + height;
      int slack = height - g.getFont().glyphWidth;
      // A selected tab's baseline moves up half a spacing and another selected entry's moves down.
      // Example: height 20, glyphWidth 12, spacing 2 gives y+16 unselected, y+17 selected, or y+15
      // for a selected tab.
      if (selected) {
         if (tabStyle) {
            spacing = -spacing;
         }
      } else {
         spacing = 0;
      }

      int baseline = bottom - (slack - spacing >> 1);
      if (icon >= 0) {
         FigurePainter.drawNumber(g, icon, x + (width - iconWidth - textWidth >> 1), baseline, height, false);
         g.flushGraphics();
      }

      // Icon and text are centred as one block. Example: width 60, iconWidth 10, textWidth 30 puts
      // the icon at x+10 and the text at x+20.
      g.drawStringAt(text, iconWidth + x + (width - iconWidth - textWidth >> 1), baseline);
   }

   @Override
   public void paint(Graphics g, int entryId, int[] area, int flags, FigurePainter panel) {
      if (this.count > 0) {
         int selected = this.getWidgetType();
         g.setFont(Font.fontTable[this.alphaLevel][0]);
         int doubleHeight = Font.doubleHeight;
         int glyphHeight = Font.glyphHeight;
         int margin = Font.glyphHeight;
         int width = this.bounds[2];
         int height = this.bounds[3];
         int start;
         if (this.align == 0) {
            start = glyphHeight;
         } else {
            // Example: bounds[2] 100, savedBounds[2] 64, glyphHeight 2 and doubleHeight 4 give
            // start 34 for align 2 or 20 when centred.
            start = glyphHeight + (this.align == 2 ? this.bounds[2] - this.savedBounds[2] - doubleHeight : this.bounds[2] - this.savedBounds[2] >> 1);
         }

         int end = this.savedBounds[2];
         String[] labels = this.labels;
         int shade = ColorTone.adjustBrightness(g.stroke.tones[this.zOrder].fillColor, g.stroke.dark ? -34 : 48);
         int offset = start;

         for(int index = 0; index < this.count; ++index) {
            String text = this.getItemText(index);
            if (text != null) {
               int textWidth;
               if (this.glyphs != null) {
                  textWidth = Font.lineLimitDefault - glyphHeight;
                  // In glyph mode the text is cleared so drawItem draws no string; the glyph is
                  // drawn separately below.
                  text = null;
               } else {
                  textWidth = g.textWidth(text);
               }

               int itemWidth = Math.max(Font.descentLine, this.padding * doubleHeight + textWidth);
               int iconWidth = 0;
               int icon = -1;
               if (labels != null && index < labels.length && labels[index] != null) {
                  icon = Config.iconForName(labels[index]);
                  iconWidth = Font.sideBearing + glyphHeight + glyphHeight;
                  itemWidth = Math.max(Font.descentLine, this.padding * doubleHeight + textWidth + iconWidth);
               }

               if (index == selected) {
                  start = offset;
               }

               // Entries starting at a negative offset are not drawn, but their widths still
               // advance the offset.
               if (offset >= 0) {
                  this.drawItem(g, entryId, text, index, offset, 0, itemWidth, height, panel, textWidth, icon, iconWidth, this.showSelection && index == selected, shade);
               }

               if (this.glyphs != null) {
                  Display sheet = ChartRow.iconSheet;
                  int glyph = this.glyphs[index];
                  int size = Font.lineLimitDefault;
                  int top = (height - size >> 1) + 0;
                  // The sheet is drawn shifted by the glyph's column (glyph % 8) and row (glyph /
                  // 8) times the cell size, so that cell lands on the filled square. Example:
                  // glyph 10 with size 16 shifts it 32 left and 16 up.
                  int left = (Font.baseline - size >> 1) + offset + margin;
                  g.fillRect(left, top, size, size);
                  // the icon sheet holds 8 glyphs per row
                  g.drawDisplay(sheet, left - glyph % 8 * size - g.stroke.textColor, top - glyph / 8 * size);
                  g.flushGraphics();
                  if (this.hints != null && index < this.hints.length && this.hints[index] != null) {   // the placeholder cell's mark: its hint's letter
                     String mark = this.hints[index].substring(0, 1);
                     g.setColor(0xffffff);
                     g.drawStringAt(mark, left + (size - g.textWidth(mark) >> 1), top + size - (size - g.getFont().glyphWidth >> 1));
                  }
               }

               if (index == selected) {
                  end = offset + itemWidth;
               }

               offset += itemWidth;
            }
         }

         // Flat lists get no underline. Without showSelection, one full-width bar is drawn;
         // otherwise two bars leave a gap under the selected entry's span.
         if (!this.flat) {
            int bottom = Font.spacing;
            if (this.style != 1) {
               bottom = this.bounds[3];
            }

            if (!this.showSelection) {
               this.drawArrow(g, 0, this.bounds[2], bottom, false, false);
               return;
            }

            this.drawArrow(g, this.dragDeltaY, start, bottom, true, false);
            this.drawArrow(g, end, this.bounds[2], bottom, false, true);
         }
      }

   }

   @Override
   public void onHit(HitSpot spot, int action, int x, int y, boolean pressed) {
      if (this.focusable && this.listener != null && spot.id < this.count && (this.selectedIndex != spot.id || this.forceUpdate)) {
         this.selectedIndex = spot.id;
         this.touchState = spot;

         // in multi-select mode only the chosen entry stays flagged
         for(int index = 0; this.multiSelect && index < this.selectedFlags.length; ++index) {
            this.selectedFlags[index] = index == spot.id;
         }

         this.postEvent(this, spot.id, spot, action);
      }

   }

   /**
    * Selects by stored text without posting an event; unmatched text yields whatever indexOf
    * returns for a miss.
    */
   public void selectByText(String text) {
      if (this.store != null) {
         this.selectedIndex = this.store.indexOf(text);
      }

   }

   public void setGlyphs(int[] glyphs) {
      this.glyphs = glyphs;
   }

   /**
    * Returns early when given the same array with as many non-null entries as count, which keeps
    * the store and listener. Null entries are dropped, so after a null the store indexes no longer
    * match the array indexes used by labels and hints. The selection is not reset.
    */
   public void setLabels(String[] texts, EventSink listener) {
      if (this.items == texts) {
         int filled = 0;

         for(int index = 0; texts != null && index < texts.length; ++index) {
            if (texts[index] != null) {
               ++filled;
            }
         }

         if (filled == this.count) {
            return;
         }
      }

      if (this.store == null) {
         this.store = new ObjectArrayList();
      }

      this.store.clear();
      if (texts != null) {
         for(int index = 0; index < texts.length; ++index) {
            if (texts[index] != null) {
               this.store.add(texts[index]);
            }
         }
      }

      this.items = texts;
      this.count = this.store.size();
      this.listener = listener;
   }

   /**
    * Returns null for out-of-range indexes or null items; other items are converted with toString.
    */
   public String getItemText(int index) {
      Object result = null;
      String text = null;
      if (this.store != null && index >= 0 && index < this.store.size()) {
         Object item = this.store.get(index);
         if (item != null) {
            text = item.toString();
         }

         result = text;
      }

      return (String)result;
   }

   public int getCount() {
      return this.count;
   }

   /**
    * Returns null when nothing is selected.
    */
   public String getSelectedText() {
      return this.getItemText(this.getWidgetType());
   }

   @Override
   public void setWidgetType(int selectedIndex) {
      this.selectedIndex = selectedIndex;
   }
}
