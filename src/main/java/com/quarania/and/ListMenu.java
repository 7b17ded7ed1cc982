/*
 * Shows a pop-up panel whose behaviour depends on widgetState: 41 is a scrollable row list with an
 * optional title, icons, check or group flags and submenus; 40 and 47 are a wrapped message with
 * one or two buttons; 44 is a 16 by 16 colour grid; 45 is a framed holder for childWidget. Rows
 * are filled through setItemData, addItem or addChild, which keep savedBounds (the preferred width
 * and height) in step, and setBounds turns the real size into the padding geometry that drawItems
 * and the scroll code read. Touches, hovers and keys arrive through onHit, onMessage, setTouchDown
 * and handleKey, and most of them end in activate, which updates checked and sends an Event to
 * secondaryListener. widgetType holds the current row, or the packed tile for the grid, and
 * dragDeltaY holds the vertical scroll, which is zero or negative. Submenus are shown through
 * Desktop.showPopup by openChild and are linked back through parent and activeChild2.
 */
package com.quarania.and;

/**
 * Pop-up panel that shows, depending on its widget state, a selectable item list (41),
 * a message with buttons (40, 47), a colour picker (44) or a header with child content (45).
 */
public class ListMenu extends FigurePainter {
   /**
    * Shared instance built with no listener; the field is public, static and not final, so any
    * caller can replace it.
    */
   public static ListMenu EMPTY = new ListMenu(null);
   // display row of each of the 16 colour rows of the picker
   static int[] rowOrder = new int[]{0, 15, 10, 9, 1, 14, 11, 8, 2, 13, 12, 7, 3, 4, 5, 6};
   /**
    * Icon at the left of a message; its minWidth holds the sheet index, or -1 while no icon is
    * shown, and setBounds and layoutContent test that -1 to decide the text indent.
    */
   ChartRow iconButton;
   /**
    * Extra check box that setContent creates only for one command and state combination; onTouch
    * copies its state into Config.selectionChanged.
    */
   ChartRow optionCheckBox;
   /**
    * Name sent with the button Event in onTouch and with a state 40 pick in activate; onTouch sets
    * it to null after sending, and the value "_ax" makes layoutContent build a single button with
    * id 1.
    */
   public String command;
   public String hint;
   /**
    * A non-zero value switches the button labels to the label sets, and the value 2 makes onTouch
    * answer sideButtons[1] instead of sideButtons[0].
    */
   int buttonStyle;
   /**
    * Icon number 0 to 6 taken from setContent, or -1 when the message has no icon; values 0 to 4
    * also widen the layout when there are no buttons.
    */
   int iconType;
   boolean withButtons;
   int textStyle;
   /**
    * Submenu that is currently open; it is cleared whenever that submenu is hidden or a pick
    * finishes.
    */
   public ListMenu activeChild2;
   /**
    * Raw message text from setContent, kept so setVisibleFlag can test its prefix when the message
    * closes.
    */
   String complexItems;
   /**
    * Payload; in state 47 an Entity here adds status icons beside the text rows.
    */
   public Object data;
   /**
    * False until the first layoutContent after setContent, which then gives the first button focus
    * once.
    */
   boolean laidOut;
   /**
    * Passed on again when measure lays the message out against the parent's bounds.
    */
   boolean needsUpdate;
   /**
    * Packed colour that the grid outlines.
    */
   public int selectedValue;
   public boolean compactLayout;
   /**
    * Id sent in the Event when a message button is pressed.
    */
   public int actionId;
   /**
    * Flag bits used for every row not covered by itemFlags; bit 1 marks a free check row and bit 2
    * a row of an exclusive group.
    */
   public int defaultFlags;
   /**
    * A flagged row toggles in activate only with the modifier bit set or when the pick differs
    * from this index; setItemData resets it to -1.
    */
   int focusedIndex;
   /**
    * Menu that opened this one through openChild; its depth picks the overlay layer and the
    * direction in which a further submenu opens.
    */
   ListMenu parent;
   /**
    * Key under which addChild attached this menu; hasChild and the arrow in drawItems accept the
    * submenu only when this matches the key of its row, or when it is null.
    */
   String name2;
   String title;
   String subtitle;
   int backColor;
   /**
    * Row texts; an entry equal to AppConstants.separator is drawn as a divider line and takes no
    * row height, and a null entry ends the list in computeSize.
    */
   public String[] items;
   /**
    * Optional keys per row; where present they replace the text as the name in hit spots and
    * Events.
    */
   public String[] itemKeys;
   public int[] itemIcons;
   public String[] itemTexts;
   /**
    * Offset into itemFlags and checked: row i reads index i - baseIndex, and rows outside that
    * window fall back to defaultFlags or count as unchecked.
    */
   public int baseIndex;
   /**
    * Per-row state where non-zero means on; activate writes it and drawItems reads it.
    */
   public int[] checked;
   public int[] itemFlags;
   /**
    * True marks a row that isSelectable rejects and drawItems greys out.
    */
   boolean[] disabled;
   /**
    * Submenu per row index; a null slot means that row has no submenu.
    */
   ListMenu[] children3;
   /**
    * List geometry set by setBounds in state 41: [1] is the top of row 0 (the title height), [2]
    * the row width and [3] the height left for rows; [0] is only ever zeroed.
    */
   int[] padding;
   /**
    * First row that is enabled and not unchecked; computeSize fills it only while it is still -1,
    * and setOrigin resets it.
    */
   public int firstSelectable;
   /**
    * Rows in use, separators included; items may hold more slots than this.
    */
   protected int count;
   /**
    * Separators among the counted rows, so count - spacerCount is the number of rows that take
    * height.
    */
   protected int spacerCount;
   /**
    * Font.lineHeight when a title is set, else 0; it reserves the top row in layout, size and
    * scrolling.
    */
   public int titleHeight;
   /**
    * Reset to 0 on each list paint and added into the subtitle width in drawItems.
    */
   public int scrollX;
   int lastState;
   public boolean listReady;
   /**
    * One or two message buttons; with two, index 0 sits on the right half and index 1 on the left.
    */
   ChartRow[] sideButtons;
   /**
    * Wraps the message text, split on "|;", and owns the text elements and the optional link that
    * setBounds positions.
    */
   WrappedText layout;

   /**
    * Starts hidden, with target as the listener that receives Events, and creates the text layout
    * at once because setContent and setBounds read it.
    */
   public ListMenu(Component target) {
      secondaryListener = target;
      visible = false;
      pivotX = -1;
      setScrollOffset(5, 5);
      listening = true;
      layout = new WrappedText();
   }

   /**
    * Fills the area with the fill colour using p as both arc sizes, then draws a light outline
    * inset by p/2 on each side; p = ((blurRadius >> 1) + 1) * 2, so a blurRadius of 4 gives p = 6,
    * an outline inset by 3 and 6 pixels smaller.
    */
   public static void drawFrame(Graphics g, ColorTone palette, int width, int height, int blurRadius) {
      g.setColor(palette.fillColor);
      int p = (blurRadius >> 1) + 1;
      p <<= 1;
      g.fillArc(0, 0, width, height, p, p);
      g.setColor(palette.lightColor);
      g.drawQuad(p >> 1, p >> 1, width - p, height - p, p, p);
   }

   /**
    * Scrolls so the keyboard selection is in view: it walks the rows as drawItems places them,
    * counts those more than a row above the top as hidden and the rest as visible, and stops at
    * the first row whose bottom passes the space under the title.
    */
   private void adjustScroll() {
      int itemHeight = Font.lineHeight;
      int firstVisible = titleHeight;
      int visibleItems = 0;
      int hiddenCount = 0;
      int count = this.count;
      int tally = dragDeltaY;
      int i = 0;
      while (i < count) {
         int y = padding[1] + i * itemHeight + tally;
         if (y < -itemHeight) {
            hiddenCount++;
         } else {
            visibleItems++;
         }
         if (y + itemHeight > bounds[3] - firstVisible) {
            break;
         }
         // A separator takes no row, so the offset is pulled up one row and later rows land where
         // drawItems draws them.
         if (AppConstants.separator.equals(items[i])) {
            tally -= itemHeight;
         }
         i++;
      }
      // Scrolling only happens when not every row fit; for example, with rows 20 high, 5 visible,
      // 0 hidden and the selection on row 6, dragDeltaY drops by (6 - 5 - 0 + 1) * 20 = 40.
      if (count > visibleItems) {
         int sel = widgetType;
         if (sel >= visibleItems + hiddenCount && sel < this.count) {
            dragDeltaY -= (sel - visibleItems - hiddenCount + 1) * itemHeight;
         } else if (hiddenCount > 0 && sel < hiddenCount) {
            dragDeltaY = (hiddenCount - sel) * itemHeight + dragDeltaY;
         }
      }
      // After scrolling, focus is moved to the current touchState hit and the menu repaints.
      Desktop desktop = findRootHost();
      if (desktop != null) {
         desktop.changeFocus(touchState, false);
      }
      invalidate();
   }

   @Override
   public int getWidgetType() {
      return widgetType;
   }

   /**
    * Reports the row count, not a scroll offset.
    */
   @Override
   public int getScrollPosition() {
      return count;
   }

   /**
    * For a message inside a parent, the text is laid out again against the parent's bounds first
    * so that the returned preferred width is current.
    */
   @Override
   public int measure(Graphics gh1, int[] l, int color) {
      if ((widgetState == 40 || widgetState == 47) && parentWidget != null) {
         layoutContent(parentWidget.bounds, false, needsUpdate, color);
      }
      return savedBounds[2];
   }

   /**
    * Sets the state; for the colour grid it also sizes the panel as 16 square tiles of
    * min(ascentLimit, (viewport - ascentLimit) / 24) plus Font.padding, so a 500 wide viewport
    * with ascentLimit 20 gives tiles of min(20, 480 / 24) = 20, which is 320 plus padding.
    */
   public void ensureCapacity(int state) {
      widgetState = state;
      int edge = Font.padding;
      int minTile = Font.ascentLimit;
      if (state == 44) {
         int[] bounds = ((Desktop) Config.rootScreen).getViewport();
         savedBounds[2] = MathUtil.min(minTile, (bounds[2] - minTile) / 24) * 16 + edge;
         savedBounds[3] = MathUtil.min(minTile, (bounds[3] - minTile) / 24) * 16 + edge;
         minHeight = 2;
      }
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      if (widgetState == 41) {
         if (padding == null) {
            padding = new int[4];
         }
         padding[2] = width;
         // With a title, row 0 starts below it and the rows get the remaining height.
         if (titleHeight > 0) {
            padding[1] = titleHeight;
            padding[3] = height - titleHeight;
         } else {
            padding[1] = 0;
            padding[3] = height;
         }
         // Opened on its current item (setItemsAndTitle) below its rows' foot, the menu shows that row whole above it.
         int below = padding[1] + (widgetType + 1) * Font.lineHeight - height;
         // This applies only when no scroll has happened yet; for example, rows at 20, padding[1]
         // 0, row 9 current and height 150 give below = 10 * 20 - 150 = 50, so dragDeltaY becomes
         // -50.
         if (overlayShown && dragDeltaY == 0 && below > 0) {
            dragDeltaY = -below;
         }
      } else if (widgetState == 40 || widgetState == 47) {
         int swapSquareSpace = Font.inset;
         int symbolHeight = Font.spaceWidth;
         int iconSize = Font.iconSize;
         int checkMarkSize = Font.padding;
         int spacing = Font.descentLine + swapSquareSpace;
         int itemHeight;
         if (compactLayout) {
            itemHeight = Font.ascentLimit;
         } else {
            itemHeight = Font.baseline - Font.halfHeight;
         }
         int y1;
         if (compactLayout) {
            y1 = 0;
         } else {
            y1 = swapSquareSpace;
         }
         // The buttons sit along the bottom edge in a strip spacing high.
         int buttonOffsetY = bounds[3] - spacing;
         int textX;
         // The text is moved right past the icon column when an icon is shown, and always in state
         // 47, whose status icons use that column.
         if (iconButton != null && iconButton.minWidth >= 0 || widgetState == 47) {
            textX = iconSize + symbolHeight + swapSquareSpace;
         } else {
            textX = symbolHeight + checkMarkSize;
         }
         int lineCount = layout.lineCount;
         Component[] widgets = layout.elements;
         int buttonCount = sideButtons == null ? 0 : sideButtons.length;
         // vertical center single line
         if (lineCount == 1) {
            // A single line is centred in the height left after one button strip, or two when two
            // buttons share the panel with the check box; the max keeps it from rising above the
            // starting offset.
            y1 = MathUtil.max(0, bounds[3] - y1 - itemHeight
                    - (buttonCount > 1 && optionCheckBox != null ? 2 : 1) * (spacing + checkMarkSize) >> 1) + y1;
         }
         int textTop;
         int i;
         if (widgets != null) {
            textTop = 0;
            for (i = 0; i < lineCount; i++) {
               // Line slots keep their index, but an element with no name pulls every later line
               // up by symbolHeight.
               Component widget = widgets[i];
               if (widget != null) {
                  if (widget.name != null && widget.name.length() > 0) {
                     widget.setBounds(textX, i * itemHeight + y1, width - textX, itemHeight - swapSquareSpace);
                  } else {
                     y1 -= symbolHeight;
                  }
                  // textTop records the top of the first present element; it is used later so that
                  // centring never pushes the text above the panel top.
                  if (textTop == 0) {
                     textTop = (withButtons && widgets.length == 1 ? checkMarkSize << 1 : checkMarkSize)
                             + i * itemHeight + y1;
                  }
               }
            }
         } else {
            textTop = 0;
            i = 0;
         }
         // The link takes the row after the last text line and starts four line heights from the
         // left.
         if (layout.link != null) {
            layout.link.setBounds(itemHeight * 4, i * itemHeight + symbolHeight + y1, Font.lineHeight * 3,
                    itemHeight - swapSquareSpace);
            i++;
         }
         if (iconButton != null) {
            // The icon is centred vertically for a lone line with no buttons, sits symbolHeight /
            // 2 from the top otherwise, and drops to a checkMarkSize margin when the panel is
            // shorter than the icon plus symbolHeight.
            iconButton.setBounds(checkMarkSize, height >= iconSize + symbolHeight
                    ? buttonCount == 0 && lineCount == 1 ? (height - iconSize) / 2 : symbolHeight / 2
                    : checkMarkSize, iconSize, iconSize);
         }
         if (buttonCount > 0) {
            int halfWidth = width >> 1;
            int buttonMarginX = Font.halfHeight;
            // Two buttons split the width: [1] on the left half and [0] on the right half, each
            // inset by halfHeight at the outer edge, with the check box one strip above them.
            if (buttonCount > 1) {
               sideButtons[1].setBounds(buttonMarginX, buttonOffsetY, halfWidth - buttonMarginX, spacing);
               sideButtons[0].setBounds(halfWidth, buttonOffsetY, width - halfWidth - buttonMarginX, spacing);
               ChartRow checkBox = optionCheckBox;
               if (checkBox != null) {
                  checkBox.setBounds(textX, buttonOffsetY - spacing - checkMarkSize, width - textX - swapSquareSpace,
                          itemHeight);
                  i++;
               }
            } else {
               sideButtons[0].setBounds(buttonMarginX, buttonOffsetY, width - buttonMarginX - buttonMarginX, spacing);
            }
            // With buttons, the text area covers everything above the button strip.
            layout.setBounds(0, 0, width, buttonOffsetY);
         } else if (layout != null) {
            // Without buttons, the text block is centred in the height but clamped at -textTop,
            // then shifted down by checkMarkSize.
            layout.setBounds(0, MathUtil.max(-textTop, height + y1 - layout.height >> 1) + checkMarkSize,
                    width, layout.height);
         }
      }
   }

   @Override
   public void setTouchDown(int x, int y, int width, int height, boolean explicit) {
      int ly = 0;
      Desktop rootDesktop = findRootHost();
      if (widgetState != 40 && widgetState != 47) {
         if (widgetState == 44) {
            int xPad = Font.padding;
            int xTileWidth = bounds[2] - xPad >> 4;
            int yTileHeight = bounds[3] - xPad >> 4;
            int swapSquareSpace = Font.inset;
            // The tile is packed as (row + 1) * 4096 + column, the same form onHit builds, and
            // stored as the current selection before being turned into a colour.
            int c = ((y - swapSquareSpace) / yTileHeight + 1) * 4096 + (x - swapSquareSpace) / xTileWidth;
            widgetType = c;
            int k = c;
            c /= 4096;
            int tX = k % 4096;
            for (int i = 0; i < rowOrder.length; i++) {
               if (rowOrder[i] == c) {
                  c = i;
                  break;
               }
            }
            // Columns above 7 are mirrored (8 becomes 15 and 15 becomes 8) to match paint; from
            // index = column + 16 * row the red level is index % 8, green (index >> 3) % 8 and
            // blue (index >> 6) % 4, so index 9 gives red 34, green 34, blue 0.
            int index = (tX > 7 ? 23 - tX : tX) + c * 16;
            int rr = index % 8;
            int gg = (index >> 3) % 8;
            int bb = (index >> 6) % 4;
            rr *= 34;
            gg *= 34;
            bb *= 68;
            rr <<= 8;
            rr += gg;
            rr <<= 8;
            rr += bb;
            if (secondaryListener != null) {
               secondaryListener.onKeyDown(new Event(this, rr, null, ""));
            }
            return;
         }
         // The drag moves twice as far as the finger; for example, dragDeltaY -40 and a 10 pixel
         // move down give -20. The result is clamped below so that the last real row stays at the
         // bottom, and any positive result collapses to 0.
         if (savedBounds[3] > bounds[3] && rootDesktop.canScroll()) {
            // A drag that starts over a hit widget clears the root's touch.
            if (findTouchWidget(0) != null) {
               rootDesktop.clearTouch();
            }
            int range = dragDeltaY + (y - lastY) * 2;
            lastY = y;
            int cy = Font.lineHeight;
            int tc = count - spacerCount;
            if (range < bounds[3] - tc * cy) {
               range = bounds[3] - cy * tc;
            }
            if (range <= 0) {
               ly = range;
            }
            if (ly != dragDeltaY) {
               dragDeltaY = ly;
               invalidate();
            }
         }
      } else if (findTouchWidget(0) == null && rootDesktop == Config.rootScreen) {
         dragTo(x, y, width, height);
      }
   }

   public void setListener(int actionId, EventSink listener) {
      this.actionId = actionId;
      this.secondaryListener = listener;
   }

   /**
    * Opens the submenu of a row as a popup beside this menu; setItemData on the submenu clears its
    * children3, so the nested submenus are saved first and put back afterwards.
    */
   void openChild(int dataIndex, HitSpot entry) {
      Desktop desktop = findRootHost();
      if (desktop != null && hasChild(dataIndex)) {
         ListMenu submenu = children3[dataIndex];
         submenu.parent = this;
         activeChild2 = submenu;
         ListMenu[] moreChildren = submenu.children3;
         int paddingL = Font.inset;
         if (submenu.widgetState != 44) {
            submenu.setItemData(submenu.items, submenu.itemKeys, submenu.itemFlags, submenu.checked, submenu.disabled,
                    submenu.title, false);
         }
         submenu.children3 = moreChildren;
         submenu.widgetType = 0;
         submenu.overlayShown = true;
         // The submenu opens to the left only when this menu already lies left of its own parent
         // and there is room for the submenu's preferred width.
         boolean horizontal = parent != null && parent.bounds[0] > bounds[0] && bounds[0] >= submenu.savedBounds[2];
         // The overlay layer grows with depth: 7 for a top menu, 8 for its child and 9 deeper.
         int overlayLayer = (parent == null ? 1 : parent.parent == null ? 2 : 3) + 6;
         if (submenu.widgetState == 44) {
            submenu.ensureCapacity(44);
         }
         // Separators above the row take no height, so they are subtracted to find the row's y; a
         // row at index 5 with one separator above it opens at 4 line heights down.
         int extraCount = 0;
         for (int i = 0; i < dataIndex && items[i] != null; i++) {
            if (AppConstants.separator.equals(items[i])) extraCount++;
         }
         int targetX;
         if (horizontal) {
            targetX = bounds[0] - submenu.savedBounds[2] + paddingL;
         } else {
            // To the right, the submenu overlaps this menu's right edge by two insets, and the x
            // never goes below 0.
            targetX = MathUtil.max(0, bounds[0] + bounds[2] - paddingL * 2);
         }
         int targetY = bounds[1] + (dataIndex - extraCount) * Font.lineHeight;
         desktop.showPopup(submenu, this, targetX, targetY, overlayLayer, this);
         submenu.overlayWidget = this;
      }
   }

   /**
    * Turns a pick into state changes and an Event: index -1 means a confirm without a row, and
    * 4096 added to a row index means the pick came from the check box area or the space key and
    * toggles its flag.
    */
   public void activate(int dataIndex, HitSpot entry, boolean validateSelection) {
      int rowIndex = 0;
      if (dataIndex == 1025 || dataIndex == 1026) {
         return;
      }
      boolean toggleXor = false;
      boolean ctrlIsDown = false;
      // isSelectable treats -1 and indices of 4096 and above as selectable, so only a plain row
      // index can be refused here.
      if (dataIndex == -1 || isSelectable(dataIndex) || isSelectable(dataIndex - 4096)) {
         if (dataIndex >= 0 && validateSelection) {
            // A row with a submenu opens it and becomes the selection instead of sending an Event.
            if (hasChild(dataIndex)) {
               if (validateSelection)
                  openChild(dataIndex, entry);
               this.widgetType = dataIndex;
               return;
            }

            if (dataIndex >= 4096) {
               dataIndex -= 4096;
               ctrlIsDown = true;
            }

            // a second press only toggles a linked group, otherwise a single item is selected
            if (hasFlag(dataIndex, 3) && (ctrlIsDown || focusedIndex != dataIndex)) {
               if (checked != null && dataIndex >= baseIndex && dataIndex - baseIndex < checked.length) {
                  // Group row: it is set on, and the neighbours that also carry bit 2 are cleared
                  // outward in both directions until a row without that bit; with rows 2 to 4
                  // grouped, picking 3 sets checked[3] to 1 and clears 2 and 4.
                  if (hasFlag(dataIndex, 2)) {
                     checked[dataIndex - baseIndex] = 1;

                     for (int i = dataIndex - 1; i >= 0; i--) {
                        if (hasFlag(i, 2)) {
                           checked[i - baseIndex] = 0;
                        } else {
                           break;
                        }
                     }
                     for (int i = dataIndex + 1; i < items.length; i++) {
                        if (i >= checked.length) {
                           break;
                        }
                        if (hasFlag(i, 2)) {
                           checked[i - baseIndex] = 0;
                        } else {
                           break;
                        }
                     }
                     toggleXor = true;
                  } else {
                     // A free check row flips, and toggleXor reports whether it ended up on.
                     checked[dataIndex - baseIndex] = checked[dataIndex - baseIndex] == 0 ? 1 : 0;
                     toggleXor = checked[dataIndex - baseIndex] == 1;
                  }
               }
            }
         }
         if (validateSelection) {
            ListMenu child = activeChild2;
            Desktop desktop = findRootHost();
            // If a submenu is open, this pick only closes it and nothing is sent.
            if (child != null && child.visible) {
               if (desktop != null) desktop.setFocus(child, false);
               activeChild2 = null;
            } else {
               if (desktop != null) desktop.setFocus(this, true);
               if (dataIndex >= 0) {
                  widgetType = dataIndex;

                  ListMenu local = this;
                  // Every menu up the parent chain gets the same focus call, and local ends at the
                  // top menu, which becomes the Event source for list picks.
                  while (local.parent != null) {
                     if (desktop != null) desktop.setFocus(local.parent, true);
                     local = local.parent;
                  }

                  if (secondaryListener != null) {
                     int sourceID = dataIndex;
                     if (widgetState == 44) {
                        // decode ID
                        int tX = sourceID % 4096;
                        int rM = sourceID / 4096;
                        // The stored display row is looked up in rowOrder to recover the colour
                        // row; a value not found there is used as it stands.
                        while (true) {
                           if (rowIndex >= rowOrder.length) {
                              rowIndex = rM;
                              break;
                           }
                           if (rowOrder[rowIndex] == rM) {
                              break;
                           }
                           rowIndex++;
                        }
                        int A = tX;
                        if (A > 7) A = 23 - A;
                        int index = A + (rowIndex * 16);
                        // encode color
                        int r2 = index % 8;
                        int g2 = (index >> 3) % 8;
                        int b2 = (index >> 6) % 4;
                        r2 *= 34;
                        g2 *= 34;
                        b2 *= 68;
                        r2 <<= 8;
                        r2 += g2;
                        r2 <<= 8;
                        r2 += b2;
                        sourceID = r2;
                        local = this;
                     }
                     String linkName;
                     // The Event name is empty for the grid and the holder, the command for state
                     // 40, and otherwise the row key if present, falling back to the row text.
                     if (widgetState == 44 || widgetState == 45) {
                        linkName = "";
                     } else if (widgetState == 40) {
                        linkName = command;
                     } else {
                        linkName = itemKeys != null && itemKeys[sourceID] != null ?
                                itemKeys[sourceID] :
                                (items == null ? null : items[sourceID]);
                     }
                     Event event = new Event(local, sourceID, null, linkName, ctrlIsDown, toggleXor);
                     secondaryListener.onKeyDown(event);
                  }

                  activeChild2 = null;
                  return;
               }
            }
         } else if (entry != null) {
            onMessage(entry);
         }
      }
   }

   boolean isAxCommand() {
      return "_ax".equals(command);
   }

   /**
    * Draws the list rows inside the frame and registers a hit spot for each drawn row.
    */
   public void drawItems(Graphics g, int rows, int ms, FigurePainter widget1, int inset, HitSpot touched, int mode) {
      int x = Font.inset;
      int margin = Font.padding;
      int rad = Font.halfHeight;
      int rowWidth = padding[2];
      int checkOffset;
      // Text moves right by two paddings whenever any row may carry a check mark, so plain and
      // flagged rows line up.
      if (itemFlags == null && this.defaultFlags == 0) {
         checkOffset = 0;
      } else {
         checkOffset = margin << 1;
      }
      ColorTone palette = g.stroke.tones[zOrder];
      int rowHeight = Font.lineHeight;
      int boxSize = Font.spaceWidth;
      // Clips to the frame's inside: row 0 starts at the top (padding[1]), so the clip starts at the frame's inset.
      g.fillRect(x, x, rowWidth - (x << 1), bounds[3] - (x << 1));
      // A hovered hit wins over the stored selection; % 4096 strips the check box bit, so hovering
      // a box highlights its row.
      int selected = touched == null ? widgetType : touched.index % 4096;
      int textWidth = rowWidth - x;
      // The title takes one of the rows the caller allowed.
      if (titleHeight > 0) {
         rows--;
      }
      int scroll = this.dragDeltaY;
      int count = this.count;
      if (titleHeight > 0) {
         // The title band is filled in backColor across the top, the title is drawn with a shadow,
         // and the subtitle is right-aligned in the reserved width.
         int titleY = scroll + rowHeight - (rowHeight - boxSize) / 2;
         int titleX = rad + boxSize + margin;
         if (backColor == -1) {
            backColor = 5592405;
         }
         g.flushGraphics();
         g.setColor(backColor);
         g.drawLine(rad, scroll + x, textWidth - rad, rowHeight - x);
         int subtitleWidth;
         if (subtitle == null) {
            subtitleWidth = 0;
         } else {
            subtitleWidth = g.textWidthIn(4, mode, subtitle) + scrollX + (margin << 1) + x;
         }
         g.setFont(Font.fontTable[5][0]);
         g.fillRect(x, x, bounds[2] - subtitleWidth, rowHeight - x);
         g.setColor(palette.lineColor);
         g.drawStringShadow(title, titleX + margin, titleY, g.stroke.dark ? 16777215 : 13421772, 0, -rad);
         g.flushGraphics();
         if (subtitle != null) {
            g.setFont(Font.leftFonts[0]);
            g.drawStringShadow(subtitle, rowWidth - subtitleWidth + margin + x, titleY,
                    g.stroke.dark ? 16777215 : 13421772, 0, -rad);
         }
         drawLabel(ms, itemKeys == null ? items[0] : itemKeys[0], 0, 0, scroll, rowWidth, rowHeight, widget1);
      }
      int textX = rad + boxSize + margin;
      int iconSize = Font.iconSize;
      int[] itemIcons = this.itemIcons;
      String[] itemTexts = this.itemTexts;
      // An icon column widens the text indent by iconSize - margin - rad, a text-icon column by
      // the full iconSize.
      if (itemIcons != null) {
         textX += iconSize - margin - rad;
      } else if (itemTexts != null) {
         textX += Font.iconSize;
      }
      HitSpot lastHit = FigurePainter.hoverEntry;
      // Drawing stops once the scrolled row position passes the allowed number of rows.
      for (int i = 0; i < count && scroll / rowHeight + i <= rows; i++) {
         int y = padding[1] + i * rowHeight + scroll;
         if (AppConstants.separator.equals(items[i])) {
            // A separator lifts the rows after it by one row and extends count by one, up to
            // items.length, so it does not use up a visible row slot.
            scroll -= rowHeight;
            count = count < items.length ? count + 1 : count;
         } else if (y >= -rowHeight) {
            g.setFont(Font.leftFonts[0]);
            boolean selectedRow = selected == i;
            boolean enabled = isSelectable(i);
            ColorTone selectedPalette = g.stroke.tones[scrollOffset];
            int textY = y + rowHeight - (rowHeight - boxSize) / 2;
            if (selectedRow) {
               g.setColor(selectedPalette.lineAltColor);
               g.drawLine(rad, y + rad, textWidth - rad, rowHeight - x);
            }
            int icon;
            if (itemIcons != null && i < itemIcons.length) {
               icon = itemIcons[i];
            } else {
               icon = -1;
            }
            // The sheet holds 8 icons per row, and the dark theme uses the cells 8 columns further
            // right; icon 10 is column 2 of sheet row 1, so the sheet is drawn 2 icons left and 1
            // icon up so that cell lands in the clipped square.
            if (icon >= 0) {
               g.fillRect(margin, textY - iconSize + x, iconSize, iconSize);
               int sheetOffset = g.stroke.dark ? iconSize << 3 : 0;
               g.drawDisplay(ChartRow.iconSheet, margin - icon % 8 * iconSize - sheetOffset,
                       textY - iconSize + x - icon / 8 * iconSize);
               g.flushGraphics();
            } else if (itemTexts != null) {
               int textIcon;
               if (itemTexts != null && i < itemTexts.length) {
                  textIcon = Config.iconForName(itemTexts[i]);
               } else {
                  textIcon = -1;
               }
               if (textIcon >= 0) {
                  FigurePainter.drawSpriteCell(g, textIcon, margin << 1, textY, rowHeight, false);
                  g.flushGraphics();
               }
            }
            g.setColor(enabled ? selectedRow ? selectedPalette.lineColor : palette.lineColor : palette.lineAltColor);
            int flags;
            // Rows outside the itemFlags window use defaultFlags.
            if (itemFlags != null && i >= baseIndex && i - baseIndex < itemFlags.length) {
               flags = itemFlags[i - baseIndex];
            } else {
               flags = this.defaultFlags;
            }
            if (selectedRow) {
               g.drawStringShadow(items[i], textX + checkOffset, textY, palette.lineColor, palette.fillColor, 1);
            } else {
               g.drawStringAt(items[i], textX + checkOffset, textY);
            }
            // hitX is the left edge of the row's hit spot: the whole row for plain rows, and only
            // the text for flagged rows.
            int hitX = 1;
            if (flags != 0) {
               boolean on = checked != null && i >= baseIndex && i - baseIndex < checked.length
                       && checked[i - baseIndex] != 0;
               // While the selected row is pressed, its box shows the state a release would
               // produce.
               if (enabled && pressed && selectedRow) {
                  on = !on;
               }
               switch (flags & 0xff) {
                  case 1:
                  case 2: {
                     hitX = textX + checkOffset;
                     // A check row (type 1) that is on gets a translucent highlight behind its
                     // box.
                     if (enabled && on && (flags & 0xff) == 1) {
                        g.drawArc(0xcc000000 | selectedPalette.lineAltColor, margin + x, textY - boxSize - rad,
                                boxSize + x, boxSize + x, 0);
                     }
                     Painter.drawCheckBox(g, margin + x, textY - boxSize - rad, boxSize + x, (flags & 0xff) == 1, on,
                             enabled && selectedRow ? selectedPalette : palette, enabled, false);
                     // The box area is registered with index i + 4096, so touching it reaches
                     // activate with the modifier bit and toggles the row.
                     drawLabel(ms, itemKeys == null ? items[i] : itemKeys[i], i + 4096, 1, y, textX + checkOffset,
                             rowHeight, widget1);
                     break;
                  }
                  default:
                     break;
               }
            }
            if (hitX != -1) {
               HitSpot hit = addHit(ms, itemKeys == null ? items[i] : itemKeys[i], i, hitX, y, rowWidth - hitX,
                       rowHeight, -1, false, false, false, children3 != null, null, 0, i, 0, widget1);
               // The first hit for the selected row becomes touchState; in a keyboard-opened menu,
               // a hover left on another row of this menu is released to the selected row and the
               // keyboard mode ends.
               if (hit != null && i == widgetType && visible) {
                  if (touchState == null) {
                     touchState = hit;
                  }
                  if (overlayShown && lastHit != null && lastHit.owner == this && lastHit.index != widgetType
                          && widgetType == i) {
                     overlayShown = false;
                     widget1.releaseEntry(hit, false);
                     touchState = hit;
                  }
               }
            }
            // arrow marking an item that opens a submenu
            if (children3 != null && children3[i] != null
                    && (children3[i].name2 == null || children3[i].name2.equals(itemKeys[i]))) {
               // Arrow size comes from the inset; the triangle points right near the right edge,
               // centred on the row.
               int arrow = x + 1;
               int arrowHeight = arrow << 1;
               int arrowX = textWidth - (arrow << 2) - x - rad;
               int arrowY = rowHeight / 2 + y - arrow / 2 - 1;
               Painter.fillTriangle(g, arrowX + arrow, arrowY, arrowX + arrow, arrowY + arrowHeight,
                       arrowX + arrowHeight, arrowY + arrow, palette.lightColor);
            }
         }
      }
      g.flushGraphics();
   }

   @Override
   public void paint(Graphics g, int ms, int[] l, int forLink, FigurePainter widget1) {
      int w = bounds[2];
      int h = bounds[3];
      int x = Font.inset;
      int y = Font.padding;
      int[] palette = g.stroke.tiles;
      ColorTone p = g.stroke.tones[zOrder];
      if (widgetState != 40 && widgetState != 47) {
         if (widgetState == 44) {
            // color cube
            drawFrame(g, p, bounds[2], bounds[3], Font.halfHeight);
            int vp = Font.padding;
            int tileWidth = bounds[2] - vp >> 4;
            int tileHeight = bounds[3] - vp >> 4;
            // Tiles are lightened by 34 on a dark theme and darkened by 51 otherwise.
            int brightness = g.stroke.dark ? 34 : -51;
            for (int i = 0; i < 256; i++) {
               int row = i / 16;
               int col = i % 16;
               // Colour i is drawn on display row rowOrder[i / 16], with columns 8 to 15 mirrored
               // as in the touch code; the colour matching selectedValue gets an outline.
               int rgb = ((i % 8 * 34 << 8) + (i >> 3) % 8 * 34 << 8) + (i >> 6) % 4 * 68;
               int locaRow = rowOrder[row];
               if (col > 7) col = 23 - col;
               int srcX = col * tileWidth + x;
               int srcY = locaRow * tileHeight + x;
               g.setColor(ColorTone.adjustBrightness(rgb, brightness));
               g.drawLine(srcX, srcY, tileWidth - 1, tileHeight - 1);
               if (selectedValue == rgb) {
                  g.setColor(16777215);
                  g.drawRect(srcX, srcY, tileWidth - 1, tileHeight - 1);
               }
            }
            // A single label entry named "pc" with index 44 covers the whole grid.
            drawLabel(ms, "pc", 44, x, x, tileWidth << 4, tileHeight << 4, widget1);
            return;
         }
         if (widgetState == 45) {
            drawFrame(g, p, bounds[2], bounds[3], Font.halfHeight);
            if (childWidget != null) {
               childWidget.paintWith(g, ms, l, this, widget1);
            }
         } else if (padding != null && widgetState == 41) {
            scrollX = 0;
            int radius = Font.halfHeight;
            drawFrame(g, p, w, h, radius);
            HitSpot touched = findTouchWidget(1);
            int visibleRows = Font.lineHeight;
            int yStart = titleHeight;
            // Full rows under the title; for example, height 200, title 20 and rows 20 give 9, and
            // drawItems is allowed one more so that a partial row shows.
            int itemsVisible = (bounds[3] - yStart) / visibleRows;
            // Hover moves the selection unless the menu was opened from the keyboard.
            if (!overlayShown && touched != null && touched.index != widgetType) {
               widgetType = touched.index;
               invalidate();
            }
            drawItems(g, itemsVisible + 1, ms, widget1, x, touched, forLink);
            int iy = 0;
            int sw = Font.halfHeight;
            if (sw > 1) sw--;
            // iy counts only real rows, so each divider is drawn at the top of the next row slot,
            // between its neighbours, halfHeight - 1 thick when that is more than 1.
            for (int i = 0; i < count; i++) {
               // draw line in middle of spacing
               if (AppConstants.separator.equals(items[i])) {
                  g.fillQuad(radius,
                          padding[1] + iy * visibleRows + dragDeltaY,
                          w - radius - radius, sw,
                          p.deepColor,
                          ColorTone.adjustBrightness(p.fillColor, 34), 0, 0);
               } else iy++;
            }
            g.flushGraphics();
            // The scroll bar appears only when more real rows exist than fit and forLink is not 2.
            if (forLink != 2 && count - spacerCount > itemsVisible) drawProgressBar(g, bounds[2], bounds[3],
                    -dragDeltaY, bounds[3], savedBounds[3],
                    x, x,
                    false, velocityY != 0, 0,
                    g.stroke.tiles[8]);
            super.paint(g, ms, l, forLink, widget1);
            return;
         }
      } else {
         // Message: background first, then a darker band from the top of the buttons to the
         // bottom.
         g.drawArc(palette[0], 0, 0, w, h, x);
         if (sideButtons != null && sideButtons[0] != null) {
            int rY = sideButtons[0].bounds[1];
            int cTB = Font.halfSpace;
            int bColor = g.stroke.dark ? -521080592 : -858993460;
            g.drawArc(bColor, cTB, rY, w - cTB - cTB, bounds[3] - rY - cTB, 0);
         }
         super.paint(g, ms, l, forLink, widget1);
         // In state 47 each of flags 1 to 3 with a valid code draws status icons on the next text
         // row; an Instrument accepts only codes above Engine.oldKey and up to
         // Engine.farFutureKey.
         if (widgetState == 47 && data instanceof Entity) {
            Entity entity = (Entity) data;
            int indicatorX = (y << 1) + (Font.iconSize - Font.margin >> 1);
            int itemHeight = Font.baseline - Font.halfHeight;
            boolean history = data instanceof Instrument;
            Component[] widgets = layout.elements;
            int index = 1;
            int row = 1;
            for (int i = 1; i <= 3; i++) {
               int code = entity.getFlag(i);
               if (!history && code > 0 ||
                       history && code > Engine.oldKey && code <= Engine.farFutureKey) {
                  int nextRow = row + 1;
                  int yRow = x + row * itemHeight;
                  int bar = entity.getFlag(-i);
                  drawStatusIcons(g, x + indicatorX, yRow, bar, 111, false, true);
                  drawStatusIcons(g, x + indicatorX, yRow, bar, code, false, true);
                  row = nextRow;
                  index++;
                  // Following elements without a tab character belong to the same entry, so rows
                  // are skipped until the next element that contains a tab.
                  while (widgets != null && index < widgets.length) {
                     String label = widgets[index] == null ? null : widgets[index].name;
                     if (label != null && label.indexOf(9) >= 0) break;
                     index++;
                     row++;
                  }
               }
            }
         }
         Desktop.drawBorder(g, 10, w, h);
      }
   }

   @Override
   public void onTouch(ActionEvent e) {
      Object src = e.getSource();
      Desktop root = findRootHost();
      if (optionCheckBox != null && src == optionCheckBox) {
         Config.selectionChanged = optionCheckBox.isChecked();
      } else {
         if (!isAxCommand() && sideButtons != null
                 && (e == null || e.getSource() == sideButtons[buttonStyle == 2 ? 1 : 0])) {
            if (e != null) {
               sideButtons[0].setFocusable(false);
               releaseEntry((HitSpot) null, false);
            }
            secondaryListener.onKeyDown(new Event(this, actionId, null, command));
            command = null;
         }
         if (root != null) {
            root.setFocus(this, true);
         }
      }
   }

   @Override
   public void onMessage(HitSpot obj) {
      int dataIndex = obj.index % 4096;
      boolean changed = widgetType != dataIndex;
      widgetType = dataIndex;

      ListMenu child;
      int rowHeight = Font.lineHeight;
      if (savedBounds[3] > bounds[3]) {
         int yStart = titleHeight;
         int itemsVisible = (bounds[3] - yStart) / rowHeight;

         int count = this.count - spacerCount;
         // At or above the top visible row while scrolled, the list moves back one row but never
         // past 0; at the last visible slot and not on the last row it moves one row forward,
         // clamped so the last row stays at the bottom.
         if (widgetType + dragDeltaY / rowHeight <= 0 && dragDeltaY < 0) {
            dragDeltaY = rowHeight + dragDeltaY;
            if (dragDeltaY > 0) {
               dragDeltaY = 0;
            }
         } else if (widgetType + 1 + (dragDeltaY / rowHeight) >= itemsVisible && widgetType <
                 count - 1) {
            dragDeltaY -= rowHeight;
            if (dragDeltaY < bounds[3] - count * rowHeight) {
               dragDeltaY = bounds[3] - rowHeight * count;
            }
         }
      }
      Desktop desktop;
      child = activeChild2;
      boolean childOpen = child != null && child.visible;

      // An open submenu that does not belong to the new row is closed and counts as a change.
      if (childOpen && (dataIndex < 0 || children3 == null || children3[dataIndex] != child)) {
         desktop = findRootHost();
         if (desktop != null) {
            activeChild2 = null;
            desktop.setFocus(child, false);
            changed = true;
         }
      }
      // openChild does nothing for rows without a submenu.
      if (changed || dataIndex >= 0 && children3 != null && children3[dataIndex] != child) {
         openChild(dataIndex, obj);
      }

      invalidate();
   }

   @Override
   public void onHit(HitSpot entry, int pointer, int x, int y, boolean state) {
      this.touchState = entry;
      int widgetAction = entry != null ? entry.index : 0;
      // The grid tile is computed from the pointer position relative to the absolute origin and
      // packed as (row + 1) * 4096 + column.
      if (widgetState == 44) {
         int tY = Font.padding;
         int xTileWidth = bounds[2] - tY >> 4;
         int yTileHeight = bounds[3] - tY >> 4;
         int atY = Font.inset;
         int xOffset = x - (absoluteBounds[0] + atY);
         int yOffset = y - (atY + absoluteBounds[1]);
         widgetAction = (yOffset / yTileHeight + 1) * 4096 + xOffset / xTileWidth;
      }

      activate(widgetAction, entry, state);
      // Any pointer action ends the keyboard-opened mode.
      overlayShown = false;
   }

   /**
    * Replaces the rows with copies of list's texts and keys and shares its submenus by index; the
    * clearing runs only in list state.
    */
   public void setItemsAndSetup(ListMenu list) {
      clearChildren(true);
      if (list != null) {
         for (int i = 0; i < list.count; i++)
            addItem(list.items[i], list.itemKeys == null ? null : list.itemKeys[i]);
         if (list.children3 != null) {
            children3 = Config.resizeArray(children3, count);
            System.arraycopy(list.children3, 0, children3, 0, list.count);
         }
      }
   }

   public void addChild(ListMenu child, String value, String key) {
      if (child != null) {
         // A full items or itemKeys array is grown by one slot before the new row is added.
         if (items != null && items.length <= count) {
            String[] oldItems = items;
            items = new String[oldItems.length + 1];
            System.arraycopy(oldItems, 0, items, 0, oldItems.length);
         }
         if (itemKeys != null && itemKeys.length <= count) {
            String[] itemKeys2 = itemKeys;
            itemKeys = new String[itemKeys2.length + 1];
            System.arraycopy(itemKeys2, 0, itemKeys, 0, itemKeys2.length);
         }
         addItem(value, null);
         // The submenu array starts at 64 slots and is grown to count when needed; the child's
         // name2 and the row's key are set to the same key so that hasChild accepts it.
         if (children3 == null) {
            children3 = new ListMenu[64];
         }
         if (children3.length < count) children3 = Config.resizeArray(children3, count);
         children3[count - 1] = child;
         child.name2 = key;
         if (itemKeys == null) {
            itemKeys = new String[items == null ? 128 : items.length];
         }
         itemKeys[count - 1] = key;
      }
   }

   /**
    * Selects whatever index Config.indexOf returns for the name.
    */
   public void selectByName(String indexValue) {
      widgetType = Config.indexOf(indexValue, items);
   }

   /**
    * Appends one row and switches to list state; a row is dropped if items has no free slot.
    */
   public void addItem(String name, String key) {
      items = Config.growArray(items, count + 1);
      if (itemKeys != null) itemKeys = Config.growArray(itemKeys, count + 1);

      this.widgetState = 41;
      repaintMode = 1;
      minHeight = 2;
      if (items == null) {
         items = new String[256];
      }
      if (key != null && itemKeys == null) {
         itemKeys = new String[256];
      }
      if (count < items.length) {
         if (key != null) {
            itemKeys[count] = key;
         }
         items[count++] = name;
         if (AppConstants.separator.equals(name)) spacerCount++;
      }
      // The preferred width is the widest row plus two line heights, and the height is the title
      // plus the real rows; for example, rows 20 high, 5 rows with 1 separator and a title give 20
      // + 4 * 20 = 100.
      savedBounds[2] = MathUtil.max(savedBounds[2], Font.lineHeight * 2 + (Font.stringWidthAt(4, 0, name)));
      savedBounds[3] = titleHeight + (count
              - spacerCount) * Font.lineHeight;
   }

   /**
    * A title clears the selection (-1) and reserves one line height at the top.
    */
   public void setHeader(String title, String subtitle, int backColor) {
      this.title = title;
      this.subtitle = subtitle;
      this.titleHeight = title == null ? 0 : Font.lineHeight;
      this.backColor = backColor;
      if (title != null)
         widgetType = -1;
   }

   /**
    * Turns the panel into a message: stores the text and options, decides on the check box and the
    * icon, picks state 47 when icon is 47 and 40 otherwise, and lays out with resizing.
    */
   public void setContent(String data, String cmd, int[] ids, int style, boolean buttons, int icon, int buttonKind,
                          String hint, boolean needsUpdate) {
      complexItems = data;
      layout.setText(data, "|;");
      command = cmd;
      this.hint = hint;
      this.needsUpdate = needsUpdate;
      withButtons = buttons;
      textStyle = style;
      sideButtons = null;
      buttonStyle = buttonKind;
      if (optionCheckBox != null) {
         showChild(optionCheckBox, false);
      }
      // The check box exists only with a non-zero button kind, the command equal to
      // RequestNames.suffixes[1] and some of bits 1 to 8 of Config.stateBits set; otherwise it is
      // dropped.
      if (buttonKind != 0 && cmd != null && cmd.equals(RequestNames.suffixes[1]) &&
              (Config.stateBits & 0x1fe) != 0) {
         if (optionCheckBox == null)
            optionCheckBox = new ChartRow(7, RequestNames.spareSuffixes[36], this);
         optionCheckBox.setAlphaLevel(8);
         optionCheckBox.setScrollOffset(1, 1);
         Config.selectionChanged = false;
         optionCheckBox.setChecked(false);
      } else {
         optionCheckBox = null;
      }
      // Icons 0 to 6 map to consecutive sheet cells from ChartRow.iconSheetStart, and the existing
      // button is reused; any other value hides it with minWidth -1.
      if (icon >= 0 && icon <= 6) {
         if (iconButton == null) {
            iconButton = ChartRow.createIconItem(0, ChartRow.iconSheetStart + icon, this, -1);
         } else {
            iconButton.minWidth = ChartRow.iconSheetStart + icon;
         }
         iconType = icon;
      } else {
         iconType = -1;
         if (iconButton != null) {
            iconButton.minWidth = -1;
         }
      }
      widgetState = icon == 47 ? 47 : 40;
      setScrollOffset(2, 2);
      repaintMode = 2;
      minHeight = icon == 0 ? 3 : 2;
      // Clearing laidOut lets the coming layout give focus to the first button again.
      laidOut = false;

      layoutContent(ids, true, needsUpdate, 0);
   }

   public void setIcons(int[] itemIcons) {
      this.itemIcons = itemIcons;
   }

   /**
    * Lays out the message text against the viewport under the lock, derives the preferred size,
    * builds or reuses the buttons, and resizes the panel when flag is set.
    */
   @Override
   public void layoutContent(int[] l, boolean resize, boolean flag, int screenWidth) {
      synchronized (lock) {
         int swapSquareSpace = Font.inset;
         int sizeDropDown = Font.padding;
         int space = Font.descentLine + swapSquareSpace;
         int iconSize = Font.iconSize;
         int[] screen = ((Desktop) Config.rootScreen).getViewport();
         layout.layout(screen, resize, this, iconButton != null && iconButton.minWidth >= 0,
                 withButtons, textStyle, screenWidth, compactLayout);
         int textHeight = layout.height;
         int textWidth = layout.contentHeight3 + sizeDropDown;
         if (textWidth != 0 || textHeight != 0) {
            if (widgetState == 47) {
               textWidth += space << 1;
            }
            showChild(iconButton, iconType >= 0 && iconType <= 6 && iconButton != null);
            showChild(layout.link, withButtons && layout.hasLink);
            showChild(optionCheckBox, true);

            boolean buttonsCreated;
            if (withButtons) {
               if (layout.hasLink)
                  textHeight += space;
               boolean update = command == null;
               int updateCommandId = 0;
               if (isAxCommand()) {
                  updateCommandId = 1;
                  update = true;
               }
               // One button when there is no command or the command is "_ax", otherwise two; items
               // is reused to hold the button names, and the selection starts at the only button's
               // id.
               if (sideButtons == null || sideButtons.length != (update ? 1 : 2)) {
                  sideButtons = new ChartRow[update ? 1 : 2];
                  items = new String[sideButtons.length];
                  widgetType = updateCommandId;
               }
               buttonsCreated = false;
               for (int i = 0; i < sideButtons.length; i++) {
                  if (sideButtons[i] == null) {
                     // Labels come from the first label set, or the fixed button labels from index
                     // 6, when buttonStyle is set, otherwise from the spare suffix list.
                     sideButtons[i] = new ChartRow(5, buttonStyle != 0 ? Colors.labelSets != null ? Colors.labelSets[0][i] :
                             AppConstants.buttonLabels[i + 6] :
                             RequestNames.spareSuffixes[update ? updateCommandId : i], this, 2);
                  }
                  items[i] = RequestNames.spareSuffixes[update ? updateCommandId : i];
                  sideButtons[i].marginLeft = 1;
                  sideButtons[i].setAlphaLevel(8);
                  buttonsCreated = true;
                  sideButtons[i].setListener((EventSink) this);
                  sideButtons[i].pivotX = -1;
               }
            } else if (iconType >= 0 && iconType <= 4) {
               textWidth += iconSize + sizeDropDown + sizeDropDown;
               textHeight = MathUtil.max(textHeight + sizeDropDown, iconSize + sizeDropDown);
               buttonsCreated = false;
            } else {
               buttonsCreated = false;
            }
            if (sideButtons != null) {
               for (int i = 0; i < sideButtons.length; i++) {
                  showChild(sideButtons[i], withButtons);
               }
               textHeight += sizeDropDown;
            }
            ChartRow checkBox = optionCheckBox;
            if (checkBox != null) {
               textWidth = MathUtil.max(textWidth, Font.stringWidthAt(checkBox.alphaLevel, screenWidth, checkBox.name)
                       + iconSize + sizeDropDown + sizeDropDown + (Font.spaceWidth + sizeDropDown) * 3);
            }
            // The width is raised to six line heights when the screen is that wide; with rows 20
            // high, a screen of 120 or more gives a width of at least 120.
            if (screen[2] >= Font.lineHeight * 6 && textWidth < Font.lineHeight * 6) {
               textWidth = Font.lineHeight * 6;
            }
            if (iconType >= 0) {
               int iconBox = Font.spaceWidth + (iconSize + sizeDropDown);
               textHeight = MathUtil.max(textHeight, (withButtons ? Font.lineHeight : sizeDropDown) + iconBox);
            }
            if (checkBox != null) {
               textHeight += Font.bottomLine;
            }
            savedBounds[3] = textHeight;
            savedBounds[2] = textWidth;
            if (screen[3] - Font.bottomLine - textHeight < 0) {}
            // The width is clamped to the screen after savedBounds is stored, so savedBounds keeps
            // the unclamped width.
            int dw = screen[2] - textWidth;
            if (dw < 0) {
               textWidth += dw;
            }
            if (flag) {
               // Inside a nested desktop the root places the panel, otherwise it resizes itself in
               // place.
               Desktop root = findRootHost();
               if (root != null && root != Config.rootScreen) {
                  root.placeChild(this, tagWidget, 0, 0, textWidth, textHeight);
               } else {
                  setBounds(bounds[0], bounds[1], textWidth, textHeight);
               }
            }
            if (!laidOut) {
               laidOut = true;
               if (buttonsCreated && sideButtons != null)
                  focusChild = sideButtons[0];
            }
         }
      }
   }

   /**
    * Fills a plain text list without icons and opens it in keyboard mode.
    */
   public void setItems(String[] list) {
      setItemData(list, null, null, null, null, null, true);
      itemTexts = null;
      itemIcons = null;
      overlayShown = true;
   }

   public void setItemData(String[] items, String[] keys, int[] flags, final int[] checked, final boolean[] disabled,
                           String title, boolean resetFlags) {
      // A panel not yet set up as a list is reset through setOrigin, which also zeroes actionId
      // and defaultFlags and hides it.
      if (widgetState != 41 || padding == null) {
         setOrigin(0, 0);
      }
      if (Component.mainWidget == this) {
         secondaryListener = null;
      }
      itemTexts = null;
      // A null items array changes nothing apart from clearing itemTexts.
      if (items != null) {
         if (items != null) {
            this.items = items;
         }
         widgetType = -1;
         this.itemKeys = keys;
         this.itemFlags = flags;
         this.checked = checked;
         focusedIndex = -1;
         this.disabled = disabled;
         setHeader(title, null, -1);
         minHeight = 2;
         lastState = 0;
         baseIndex = 0;
         itemTexts = null;
         int itemCount = items == null ? 0 : items.length;
         if (itemCount > 0) {
            // trailing empty slots are not counted
            for (int i = items.length - 1; i >= 0 && items[i] == null; i--) {
               if (i > 0)
                  itemCount = i;
            }
         }
         count = itemCount;
         children3 = null;
         if (resetFlags) {
            defaultFlags = 0;
         }
         dragDeltaY = 0;
         // The selection starts on row 0, overriding the -1 that setHeader set.
         widgetType = 0;
         computeSize();
      }
   }

   /**
    * Fills the list with texts, keys and text icons, then selects the row named by the given
    * component.
    */
   public void setItemsAndTitle(String[] items1, String[] items2, String[] items2b, Component items3) {
      setItemData(items1, items2, null, null, null, null, true);
      itemTexts = items2b;
      if (items3 != null)
         selectByName(items3.getName2());
      itemIcons = null;
      overlayShown = true;
   }

   @Override
   public boolean handleKey(int key, int c, int action, boolean keyHandled, int modifiers) {
      int flagOffset = 0;
      if (action != 6 && (!keyHandled || key != 7)) {
         if (action != 1 && (!keyHandled || key != 3)) {
            if (key == 7 || key == 3) {
               boolean forward = key == 7;
               // Paging moves three single steps, each skipping separators, then scrolls once.
               for (int j = 0; j < 3; j++) {
                  moveSelection(forward ? 1 : -1, false);
               }
               adjustScroll();
               return true;
            }
            if (key >= 48) {
               // The jump matches the first row whose first character equals the upper-cased key,
               // so rows starting with a lower-case letter are not matched.
               char ch = String.valueOf((char) key).toUpperCase().charAt(0);
               if (items != null) {
                  for (int i = 0; i < count; i++) {
                     String item = items[i];
                     if (item != null && item.length() > 0 && item.charAt(0) == ch) {
                        if (moveSelection(i - widgetType, false)) adjustScroll();
                        break;
                     }
                  }
               }
            } else if (key != AppConstants.offsetMinus6 && key != 10) {
               if (key != AppConstants.offsetMinus8 && key != AppConstants.offsetMinus7) {
                  if (key == 32 && widgetType >= 0) {
                     // Space on a flagged row adds 4096 so that activate toggles the row instead
                     // of only selecting it.
                     if (hasFlag(widgetType, 3)) {
                        flagOffset = 4096;
                     }
                     activate(widgetType + flagOffset, null, true);
                  } else if (widgetState == 41 && action == 2) {
                     activate(-1, null, true);
                  } else {
                     // Only action 5 in a list opens the submenu; any other unhandled key returns
                     // false.
                     if (widgetState != 41 || action != 5) {
                        return flagOffset != 0;
                     }
                     openChild(widgetType, null);
                  }
               } else {
                  activate(-1, null, true);
               }
            } else {
               activate(widgetType, null, true);
            }
         } else if (widgetType > 0 && moveSelection(-1, true)) {
            adjustScroll();
         } else if (dragDeltaY < 0) {
            adjustScroll();
         }
      } else if (widgetType < count - 1 && moveSelection(1, true)) {
         adjustScroll();
      }
      return true;
   }

   /**
    * Moves the selection by delta, skipping separators in that direction while the next step stays
    * inside items, and returns false when the target is outside 0 to count - 1; with [A,
    * separator, B], moving down from A lands on B.
    */
   boolean moveSelection(int delta, boolean recursive) {
      int rightState;
      int ni = widgetType + delta;
      if (ni >= 0 && ni < count) {
         // skip separators
         while (true) {
            if (ni + delta >= items.length || ni + delta < 0 || items[ni] == null || !AppConstants.separator.equals(items[ni])) {
               break;
            }
            ni += delta;
         }
         widgetType = ni;
         overlayShown = true;
         ni = widgetType;
         // With recursive set, landing on a row with a submenu opens it.
         if (recursive && ni >= 0 && children3 != null && ni < children3.length && children3[ni] != null) {
            openChild(ni, null);
         }
         rightState = 1;
      } else {
         rightState = 0;
      }
      return rightState != 0;
   }

   /**
    * Swaps the row with key to newKey, or back when reverse is set; a row already in the wanted
    * form returns true without change.
    */
   public boolean renameItem(String key, String simpleName, String newKey, String newSimpleName, boolean reverse) {
      boolean haveChanges = false;
      if (itemKeys != null) {
         for (int i = 0; i < itemKeys.length; i++) {
            if (key.equals(itemKeys[i])) {
               if (reverse) {
                  return true;
               }
               itemKeys[i] = newKey;
               items[i] = newSimpleName;
               haveChanges = true;
               break;
            }
            if (newKey.equals(itemKeys[i])) {
               if (!reverse) {
                  return true;
               }
               itemKeys[i] = key;
               items[i] = simpleName;
               haveChanges = true;
               break;
            }
         }
      }
      if (haveChanges) {
         // After a rename the width is taken from the row texts again, clamped to the root width
         // when that width is over 120.
         int itemWidth = 0;
         for (int i = 0; i < count; i++) {
            if (items[i] == null) break;
            itemWidth = MathUtil.max(itemWidth, Font.lineHeight * 2 + (Font.stringWidthAt(4, 0, items[i])));
         }
         Desktop root = findRootHost();
         if (root != null && root.bounds[2] > 120 && root.bounds[2] < itemWidth)
            itemWidth = root.bounds[2];
         savedBounds[2] = itemWidth;
         return true;
      }
      // When no row here changed, each submenu is searched and the first hit returns true.
      if (children3 != null) {
         for (int i = 0; i < children3.length; i++) {
            if (children3[i] != null) {
               if (children3[i].renameItem(key, simpleName, newKey, newSimpleName, reverse))
                  return true;
            }
         }
      }
      return false;
   }

   /**
    * Appends source's rows and copies its submenus into the slots after the old count.
    */
   public void appendChildren(ListMenu source) {
      if (source != null) {
         int c = count;
         for (int i = 0; i < source.count; i++) {
            addItem(source.items[i], source.itemKeys == null ? null : source.itemKeys[i]);
         }
         if (source.children3 != null) {
            children3 = Config.resizeArray(children3, count);
            System.arraycopy(source.children3, 0, children3, c, count - c);
         }
      }
   }

   /**
    * Renames the first named text element, the first one starting with prefix, or any named
    * element when prefix is null, then repaints.
    */
   public void setItemTextByPrefix(String text, String prefix) {
      Component[] elements = layout == null ? null : layout.elements;
      if (elements != null && elements.length > 0) {
         for (int i = 0; i < elements.length; i++) {
            Component widget = elements[i];
            if (widget != null && widget.name != null) {
               if (prefix == null || widget.name.startsWith(prefix)) {
                  widget.setName(text);
                  invalidate();
                  return;
               }
            }
         }
      }
   }

   @Override
   public void onSelectedChanged(boolean direction) {
   }

   /**
    * Indices outside 0 to count - 1, including -1 and values with the 4096 bit, count as
    * selectable.
    */
   public boolean isSelectable(int i) {
      return i < 0 || i >= count || disabled == null || !disabled[i];
   }

   /**
    * Prepares an empty, hidden list with the given action id and default flags and no selection.
    */
   public void setOrigin(int actionId, int defaultFlags) {
      this.actionId = actionId;
      this.defaultFlags = defaultFlags;
      firstSelectable = -1;
      widgetType = -1;
      setVisibleFlag(false);
      if (padding == null) {
         padding = new int[4];
      }
      listReady = true;
      widgetState = 41;
      repaintMode = 1;
      minHeight = 2;
   }

   /**
    * True when the key names this menu or any menu down the chain of open submenus.
    */
   public boolean containsKey(String key) {
      boolean found;
      if (key != null && key.equals(name2)) {
         found = true;
      } else {
         ListMenu child = activeChild2;
         found = child != null ? child.containsKey(key) : false;
      }
      return found;
   }

   @Override
   public void setVisibleFlag(boolean visible) {
      // Hiding first closes an open submenu.
      if (!visible && activeChild2 != null) {
         ListMenu child = activeChild2;
         if (child != null && child.visible) {
            Desktop root = findRootHost();
            if (root != null) root.setFocus(child, false);
            activeChild2 = null;
         }
      }

      // A fresh show starts unscrolled with no submenu, and a hide also ends keyboard mode.
      if (visible && !this.visible) {
         activeChild2 = null;
         dragDeltaY = 0;
      } else if (!visible) {
         dragDeltaY = 0;
         overlayShown = false;
      }
      if (!visible && widgetState == 40 && RequestNames.suffixes[0].equals(command)) {
         Config.stateFlag = false;
      }

      // This is computed before super changes visible, so it is true only when a message panel
      // goes from shown to hidden.
      boolean hidingLoader = widgetState == 40 &&
              !visible && this.visible;
      super.setVisibleFlag(visible);
      if (hidingLoader) {
         Desktop screen = Config.rootScreen;
         // When the root state is -1 and the message starts with AppConstants.messageTexts[37],
         // the pending work is cleared.
         if (screen != null && screen.getState() == -1) {
            String text = complexItems;
            if (text != null && text.startsWith(AppConstants.messageTexts[37])) {
               Config.clearPending();
            }
         }
      }
   }

   public String getItemKey(int i) {
      return itemKeys != null && i >= 0 && i < itemKeys.length ? itemKeys[i] : null;
   }

   @Override
   public void clearChildren(boolean keepScreen) {
      // In list state everything row-related is dropped, and the preferred size falls back to
      // three by two line heights (60 by 40 with rows 20 high).
      if (widgetState == 41) {
         count = 0;
         actionId = 0;   // new rows: a pick no longer answers the action of the last owner (PG's page switcher)
         spacerCount = 0;   // the separators went with the rows: addItem sizes the new rows without them
         items = null;
         itemKeys = null;
         children3 = null;
         parent = null;
         itemFlags = null;
         checked = null;
         disabled = null;
         name2 = null;
         widgetType = -1;
         activeChild2 = null;
         itemTexts = null;
         defaultFlags = 0;
         baseIndex = 0;
         itemIcons = null;
         if (padding != null) {
            padding[3] = padding[2] = padding[1] = padding[0] = 0;
         }
         savedBounds[2] = Font.lineHeight * 3;
         savedBounds[3] = Font.lineHeight * 2;

         // Clears the title and titleHeight and leaves no selection.
         setHeader(null, null, -1);
      } else {
         super.clearChildren(keepScreen);
      }
   }

   /**
    * Adds a separator only after at least one row, so a list never starts with one.
    */
   public void appendItem() {
      if (count > 0) {
         items = Config.growArray(items, count + 1);
         if (itemKeys != null) itemKeys = Config.growArray(itemKeys, count + 1);
         items[count++] = AppConstants.separator;
         spacerCount++;
      }
   }

   @Override
   public void setWidgetType(int p) {
      widgetType = p;
   }

   public int getSize() {
      return count;
   }

   /**
    * A grid child always qualifies; any other child needs items and a name2 that is null or equal
    * to the row's key.
    */
   boolean hasChild(int index) {
      return children3 != null && index >= 0 &&
              index < children3.length &&
              children3[index] != null &&
              (children3[index].widgetState == 44 || children3[index].items != null &&
                      (children3[index].name2 == null ||
                              children3[index].name2.equals(itemKeys[index])));
   }

   /**
    * Tests bits against the row's flags or defaultFlags; passing 3 asks whether either bit is set.
    */
   boolean hasFlag(final int itemIndex, final int flag) {
      int flags = (itemFlags != null && itemIndex >= baseIndex && itemIndex - baseIndex < itemFlags.length) ?
              itemFlags[itemIndex - baseIndex] : defaultFlags;
      return (flags & flag) != 0;
   }

   /**
    * Out-of-range or missing indices give null.
    */
   public ListMenu getChild(int index) {
      return children3 != null && index >= 0 && index < children3.length ? children3[index] : null;
   }

   public String getItem(int i) {
      return items != null && i >= 0 && i < items.length ? items[i] : null;
   }

   /**
    * Counts rows up to the first null, finds the first enabled, checked row, and sets the
    * preferred size: width is the maximum of the title line and each row's text plus two line
    * heights (text widths 50 and 80 with rows 20 high give 120), clamped to the viewport.
    */
   public void computeSize() {
      if (widgetState == 41) {
         int itemsCount = items == null ? 0 : items.length;

         int packX = title != null ? Font.lineHeight + Font.spaceWidth + Font.stringWidthAt(5, 0, title)
                 + Font.stringWidthAt(4, 0, subtitle) : 0;
         int spacerCount = 0;

         for (int j = 0; j < itemsCount; j++) {
            if (items[j] == null) {
               count = j;
               break;
            }
            if (AppConstants.separator.equals(items[j])) {
               spacerCount++;
            } else {
               if (firstSelectable == -1 && (disabled == null || !disabled[j]) &&
                       (checked == null || j < baseIndex || j - baseIndex >= checked.length || checked[j - baseIndex] != 0)) {
                  firstSelectable = j;
               }
               packX = MathUtil.max(packX, Font.lineHeight * 2 + (Font.stringWidthAt(4, 0, items[j])));
            }
         }
         Desktop root = findRootHost();
         if (root != null) {
            int[] roots = root.getViewport();
            if (roots != null && roots[2] < packX) {
               packX = roots[2];
            }
         }
         this.spacerCount = spacerCount;
         this.savedBounds[2] = packX;
         // Height counts only real rows plus the title, matching addItem.
         this.savedBounds[3] = (count - spacerCount) * Font.lineHeight + titleHeight;
      }
   }

}
