/*
 * Keeps a grid of up to sixteen order rows typed in by the user (kind, symbol, quantity, price)
 * and applies the valid ones to a working copy of the controller's portfolio. The result shows in
 * a list pane, a table pane and two charts. Portfolio data comes in through onDataAt, which copies
 * the portfolio into liveModel with setModel. Edits end in recalcActive, which, holding the
 * model's lock, collects the rows that pass its checks into activeRows, passes them to syncSet,
 * and has refreshModel point each pane model at the copy. setBounds places the rows above the list
 * pane and a strip that holds the table and both charts; the strip repeats every pageWidth pixels
 * and is shifted by dragDeltaY, which touch drags move and resetDrag snaps to a page.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.ProtocolHandler;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.OrderList;
import com.quarania.and.Quotable;
import com.quarania.and.Order;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.Colors;
import com.quarania.and.Skin;
import com.quarania.and.EventSink;
import com.quarania.and.HitSpot;
import com.quarania.and.FigurePainter;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.ListMenu;
import com.quarania.and.InputField;
import com.quarania.and.DropdownList;
import com.quarania.and.Desktop;
import com.quarania.and.ListPainterBase;
import com.quarania.and.ListView;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.ItemCallback;
import com.quarania.and.Controller;
import com.quarania.and.BasePanel;
import com.quarania.and.Instrument;
import com.quarania.and.DataSet;
import com.quarania.and.Portfolio;
import com.quarania.and.ColumnModel;
import com.quarania.and.ColorTable;

/**
 * Panel that both owns the order grid and listens to its own widgets: every child is created with
 * this as its listener or handler, and the event methods below tell the children apart by
 * identity.
 */
public class MC extends BasePanel implements ItemCallback {
   /**
    * X position where the current drag began; setTouchDown sets it only while it is 0, resetDrag
    * compares it with touchDownX to pick the snap direction and then clears it to 0.
    */
   int lastScroll;
   /**
    * False until the first parseUrl call, which then sets childCount2 to -1 (when ready) so
    * onDataAt can run the engine step once; later parseUrl calls post event 34 instead.
    */
   boolean initialized2;
   /**
    * Toggled by toggleButton; while true, setBounds gives the list pane the full height left after
    * any offset, and the chart strip only gets room when the layout rules drop the list.
    */
   boolean expanded;
   protected ObjectHashMap host;
   /**
    * minValue of the portfolio at the last copy; onDataAt copies again when this no longer
    * matches.
    */
   long snapshotTime;
   /**
    * Working copy that the rows are applied to; created on the first setModel and reused
    * afterwards, so panes holding it keep seeing updates.
    */
   Portfolio liveModel;
   /**
    * The portfolio last passed to setModel; reloadButton copies from it again, and onDataAt copies
    * again when the controller's portfolio is a different object.
    */
   Portfolio pendingModel;
   int activeRow;
   /**
    * Order reused by every updateRow call as the target of Config.parseRecord, so parsing does not
    * allocate per keystroke.
    */
   Order parseBuffer;
   ListMenu popup;
   int lastLevel;
   /**
    * Number of rows counted active by the last recalcActive; a change in the count triggers the
    * update path through onDataAt.
    */
   int activeCount2;
   /**
    * Result of the last DataSet.fromChart call for sideA, passed back into the next call;
    * secondaryPlot does the same for sideB.
    */
   DataSet primaryPlot;
   DataSet secondaryPlot;
   /**
    * Available height used by the last layout; a change makes setBounds rescale and re-anchor the
    * strip offset.
    */
   int lastHeight;
   /**
    * Width of one strip cycle (two charts plus the table), set by setBounds; setTouchDown wraps
    * the drag offset at four times this value.
    */
   int pageWidth;
   /**
    * Scroll offset at the last snap in resetDrag; when it matches the current offset the snap is
    * skipped.
    */
   int lastOffset;
   /**
    * Sum of pane 0's rowHeight, its row count and pane 2's item count at the last update; onDataAt
    * lays out again only when this sum changes.
    */
   int lastBandHeight;
   protected Controller controller;
   /**
    * Three painters. Pane 0 is the list and pane 2 a compact ListView in the strip; both are
    * children. Pane 1 is never added as a child, but its model feeds both charts.
    */
   public ListPainterBase[] panes;
   ChartRow sideA;
   ChartRow sideB;
   /**
    * Arguments handed to DataSet.fromChart: the series number and three sizes, which updateScale
    * and updateOverlay fill in differently before each call.
    */
   int[] seriesIndex;
   int[] seriesSizes;
   /**
    * True when no Config.loader existed at construction; quote subscriptions and the one-time
    * engine step in onDataAt run only while this holds.
    */
   boolean ready;
   ChartRow toggleButton;
   /**
    * Rows currently shown, always between 2 and 16 and changed only in steps of 2 by the add and
    * remove buttons.
    */
   int visibleRows;
   /**
    * 16 rows of 8 cells: 0 include checkbox, 1 kind label that opens the popup, 2 symbol field, 3
    * quantity field, 4 price field, 5 and 6 spin buttons for field 3, 7 hidden mark for a bad
    * number.
    */
   Component[][] cells;
   /**
    * One Order per grid row. Number 2 holds the mapped kind, 3 the instrument type, 5 the
    * quantity, 6 the price, 7 the amount and 63 the popup choice; segments 3 and 4 hold the type
    * name and the symbol text.
    */
   Order[] rowData;
   /**
    * Instrument last resolved for each row; updateRow fills in the price only when this changes or
    * the price field is empty, NaN or zero.
    */
   Instrument[] rowSeries;
   ObjectArrayList activeRows;
   /**
    * Column headings for the left and right row of each line; the right-hand set is hidden when
    * rows are stacked.
    */
   ChartRow[][] labels;
   /**
    * Add and remove change visibleRows by 2. Refresh and reload are checkable rows read elsewhere:
    * refresh's checked state enables the model lock, and reload's checked state makes setModel
    * start from empty order lists.
    */
   ChartRow addButton;
   ChartRow removeButton;
   ChartRow refreshButton;
   ChartRow reloadButton;

   /**
    * Builds the full 16-row grid once; rows past visibleRows are created but not added as children
    * until the add button shows them.
    */
   public MC() {
      this.tier = 19;
      this.state = 1;
      this.index = 4096;
      this.controller = new Controller(this);
      this.panes = new ListPainterBase[3];

      for(int pane = 0; pane < 3; ++pane) {
         // Only pane 2 is fixed, so only pane 2 becomes a ListView; the cast to ListView further
         // down depends on this.
         this.panes[pane] = this.isFixed(pane) ? new ListView() : new ListPainterBase();
         this.panes[pane].host = this;
         this.panes[pane].setListener((EventSink)this);
         // Pane 1 is left out of the child list: it is never drawn, but its model is read by
         // updateScale and updateOverlay.
         if (pane == 0 || pane == 2) {
            this.addChild(this.panes[pane]);
         }
      }

      this.detailPanel = this.panes[0];
      this.detailPanel.useAltPalette = false;
      this.panes[2].listening = false;
      ((ListView)this.panes[2]).compact = true;
      // The two chart rows of the strip; setBounds positions them after the table.
      this.sideA = new ChartRow(17);
      this.sideA.highlightIndex = 7;
      this.sideB = new ChartRow(18);
      this.addChild(this.sideA);
      this.addChild(this.sideB);
      this.listening = true;
      this.seriesIndex = new int[1];
      this.seriesSizes = new int[3];
      this.createScroller(0);
      // Sampled once here; a loader that appears later does not change this flag.
      this.ready = Config.loader == null;
      this.toggleButton = ChartRow.createCloseButton((EventSink)this, (Component)null);
      this.addChild(this.toggleButton);
      if (ListTables.jumpLabels != null) {
         this.toggleButton.tooltip = ListTables.jumpLabels[0][10];
      }

      // Group chooser in the bottom bar; onDataAt fills its items from list 33 and onTouch selects
      // the chosen text in the controller.
      this.groupA = DropdownList.create((String[])null, 1, 6, 0, (EventSink)this);
      this.groupA.forceUpdate = true;
      this.addChild(this.groupA);
      this.enabled = true;
      this.visibleRows = 6;
      this.cells = new Component[16][];
      String[] headings = ListTables.strings[29];
      this.rowData = new Order[16];
      this.rowSeries = new Instrument[16];
      this.activeRows = new ObjectArrayList();
      this.labels = new ChartRow[2][4];

      int column;
      // Both heading sets take their texts from the first four entries of ListTables.strings[29].
      for(int side = 0; side < 2; ++side) {
         for(column = 0; column < 4; ++column) {
            this.labels[side][column] = new ChartRow(0, headings[column], null);
            this.addChild(this.labels[side][column]);
         }
      }

      // Each row starts with kind 1, which is also what recalcActive maps popup choice 0 to, so
      // the default kind matches the first popup entry.
      for(int row = 0; row < 16; ++row) {
         Component[] rowCells = new Component[8];
         this.cells[row] = rowCells;
         this.rowData[row] = new Order(80);
         this.rowData[row].setNumber(2, 1.0D);
         // Checked from the start, so a row counts as soon as its other fields pass the checks in
         // recalcActive.
         ChartRow checkBox = new ChartRow(7, null, this, 5);
         rowCells[0] = checkBox;
         checkBox.setChecked(true);
         Component cell = ChartRow.createTextItem(null, 0, 0);
         cell.setName(ListTables.strings[31][0]);
         cell.listener = this;
         rowCells[1] = cell;

         // Columns 2 to 4 are input fields that report to this panel, so onKeyUp and onKeyDown see
         // their edits.
         for(column = 2; column <= 4; ++column) {
            cell = new InputField(3, null, null, 3, false);
            cell.setHandler(this);
            rowCells[column] = cell;
         }

         // Two spin buttons bound to the quantity field in column 3; the flag passed is true only
         // for the second one.
         for(column = 0; column < 2; ++column) {
            cell = InputField.createButton((InputField)rowCells[3], column == 1, column < 2 ? 0 : 2, true);
            cell.minWidth = column + 35;
            cell.passThrough = true;
            rowCells[column + 5] = cell;
         }

         // Mark for an unparsable number, hidden until onKeyUp finds a bad value; recalcActive
         // skips any row whose mark is visible.
         cell = ChartRow.createIconItem(5, 44, this, -1);
         rowCells[7] = cell;
         cell.setZOrder(0);
         cell.setVisibleFlag(false);
         // Only the first visibleRows (6) rows are attached now; onTouch shows and hides the rest
         // with showChild.
         if (row < this.visibleRows) {
            for(column = 0; column < 8; ++column) {
               this.addChild(rowCells[column]);
            }
         }
      }

      // Sets the popup info on every empty symbol field, using the configured default as the
      // level.
      this.applyLevel(Config.defaultWidth);
      this.addButton = new ChartRow(5, null, this, 0);
      this.addButton.minWidth = 26;
      this.addChild(this.addButton);
      this.removeButton = new ChartRow(5, null, this, 0);
      this.removeButton.minWidth = 9;
      this.addChild(this.removeButton);
      this.refreshButton = new ChartRow(7, ListTables.strings[32][0], this);
      this.reloadButton = new ChartRow(7, ListTables.strings[32][1], this);
      this.refreshButton.setZOrder(6);
      this.reloadButton.setZOrder(6);
      this.addChild(this.refreshButton);
      this.addChild(this.reloadButton);
   }

   // Returns the row holding the given cell, searching one column or all columns when column < 0.
   int findRow(Object cell, int column) {
      int row;
      if (column >= 0) {
         for(row = 0; row < 16; ++row) {
            if (cell == this.cells[row][column]) {
               return row;
            }
         }
      } else {
         for(row = 0; row < 16; ++row) {
            for(int col = 0; col < 8; ++col) {
               if (cell == this.cells[row][col]) {
                  return row;
               }
            }
         }
      }

      return -1;
   }

   @Override
   public int resolveCode(String target, String url, Object data, HitSpot spot, boolean local) {
      int result = 0;
      if (target == null && local) {
         if (url != null) {
            if (url.indexOf(AppConstants.cSeparator) > 0) {
               url.substring(0, url.indexOf(AppConstants.cSeparator));
            } else if (url.indexOf(AppConstants.cParam) > 0) {
               url.substring(0, url.indexOf(AppConstants.cParam));
            }
         }
      } else {
         result = 1001;
      }

      return result;
   }

   @Override
   public HitSpot dispatchHit(Component widget, HitSpot spot, int direction, boolean wrap) {
      int row = this.findRow(widget, -1);
      if (row >= 0 && widget == this.cells[row][2]) {
         this.updateRow(widget.getName2(), row, true);
      }

      return super.dispatchHit(widget, spot, direction, wrap);
   }

   // Lays out the order rows, the bottom bar, the list pane and the horizontally scrolling strip of table and charts.
   @Override
   public void setBounds(int x, int y, int width, int height) {
      // Offset read before super.setBounds; it is written back into dragDeltaY below, so the rest
      // of the layout starts from the offset as it was before this call.
      int scroll = this.dragDeltaY;
      int oldWidth = this.bounds[2];
      int barHeight = Font.lineHeight + Font.padding;
      super.setBounds(x, y, width, height);
      int layoutMode;
      // The layout mode handed to both measure calls: 2 while the panel is locked, 0 otherwise.
      if (this.locked) {
         layoutMode = 2;
      } else {
         layoutMode = 0;
      }

      // Below 3 pixels of width or with zero height nothing is placed, and children keep their old
      // bounds.
      if (width >= 3 && height != 0) {
         int rowStep = Font.lineHeight + Font.padding;
         int gap = Font.inset;
         int margin = Font.doubleHeight;
         int itemHeight = this.panes[0].itemHeight;
         int minListHeight = itemHeight << 1;
         int barTop = height - barHeight;
         this.dragDeltaY = scroll;
         int line = Font.descentLine;
         int indent = line << 1;
         int colWidth = (width - gap - line * 5 - margin * 2) / 8;
         if (colWidth > line << 3) {
            colWidth = line << 3;
         }

         if (colWidth < line * 2) {
            colWidth = line * 2;
         }

         int halfWidth = colWidth * 4 + indent + line / 2 + gap;
         // A page too narrow for two rows side by side stacks them, one a line, each as wide as the page,
         // the price as wide as the symbol and the mark for a bad number beside it.
         boolean stacked = halfWidth * 2 > width;
         if (stacked) {
            // Example: at width 300 with the numbers above, colWidth clamps up to 40, halfWidth
            // becomes 214, and 428 > 300 stacks the rows, so colWidth = (300-40-40)/4 = 55.
            colWidth = (width - indent - line * 2) / 4;
            halfWidth = 0;
         }

         // Headings sit on the first line. The last heading is one line narrower side by side,
         // where the bad-number mark overlaps the end of the price column.
         for(int side = 0; side < 2; ++side) {
            for(int col = 0; col < 2; ++col) {
               this.labels[side][col].setBounds(colWidth * col + indent + side * halfWidth, 0, colWidth - gap, line);
            }

            this.labels[side][2].setBounds(colWidth * 2 + indent + side * halfWidth, 0, colWidth + line - gap, line);
            if (stacked) {
               this.labels[side][3].setBounds(colWidth * 3 + indent + side * halfWidth + line, 0, colWidth - gap, line);
            } else {
               this.labels[side][3].setBounds(colWidth * 3 + indent + side * halfWidth + line, 0, colWidth - line - gap, line);
            }
            for(int col = 0; col < 4; ++col) {
               this.labels[side][col].setVisibleFlag(side == 0 || !stacked);
            }
         }

         // Rows start one rowStep down, below the headings; the add and remove buttons sit on the
         // heading line because their top subtracts rowStep again.
         int rowTop = 0 + rowStep;
         int spinWidth = Font.gap;

         // Even rows go at x 0 and odd rows at halfWidth, and rowTop advances after each odd row,
         // so pairs share a line. When stacked, halfWidth is 0 and odd rows also move down before
         // placing, so each row gets its own line.
         for(int row = 0; row < this.visibleRows; ++row) {
            int rowLeft;
            if (row % 2 == 1) {
               rowLeft = halfWidth;
            } else {
               rowLeft = 0;
            }

            if (stacked && row % 2 == 1) {
               rowTop += line;
            }

            if (row == 0) {
               this.addButton.setBounds(rowLeft + gap, gap + rowTop - rowStep, line, line);
               this.removeButton.setBounds(rowLeft + line + gap, gap + rowTop - rowStep, line, line);
            }

            this.cells[row][0].setBounds(rowLeft + margin, rowTop, line, line);
            this.cells[row][1].setBounds(rowLeft + indent - line, rowTop - gap, colWidth + line - gap, line);
            this.cells[row][2].setBounds(rowLeft + indent + colWidth, rowTop, colWidth, line);
            this.cells[row][3].setBounds(rowLeft + indent + colWidth * 2, rowTop, colWidth + line, line);
            // Both spin buttons sit inside the right end of the quantity field, which is one line
            // wider than a column.
            this.cells[row][5].setBounds(rowLeft + indent + colWidth * 3 + line - spinWidth - spinWidth, rowTop, spinWidth, line);
            this.cells[row][6].setBounds(rowLeft + indent + colWidth * 3 + line - spinWidth, rowTop, spinWidth, line);
            if (stacked) {
               this.cells[row][4].setBounds(rowLeft + indent + colWidth * 3 + line, rowTop, colWidth, line);
               this.cells[row][7].setBounds(rowLeft + indent + colWidth * 4 + line, rowTop, line, line);
            } else {
               this.cells[row][4].setBounds(rowLeft + indent + colWidth * 3 + line, rowTop, colWidth - line, line);
               this.cells[row][7].setBounds(rowLeft + indent + colWidth * 4 - gap, rowTop, line, line);
            }
            if (row % 2 == 1) {
               rowTop += line;
            }
         }

         // The list pane starts a quarter line below the last row line; pane 0 is measured first
         // so its header height is known.
         int top = rowTop + (line >> 2);
         this.panes[0].measure(null, this.panes[0].bounds, layoutMode);
         int headerHeight = this.panes[0].rowHeight;
         int sideHeight = 0;
         if (width / 2 > rowStep * 5) {
            int wideLimit = rowStep * 5;
         }

         int rowCount;
         // Rows the list shows: the valid count plus one when the model's shown flag is set; with
         // no model it is 0.
         if (this.panes[0].model != null) {
            int validCount = this.panes[0].model.validCount;
            rowCount = (this.panes[0].model.shown ? 1 : 0) + validCount;
         } else {
            rowCount = 0;
         }

         // Space the list would like: at least two items plus the header.
         int listHeight = Math.max(2, rowCount) * itemHeight + headerHeight;
         boolean isExpanded = this.expanded;
         // Bottom bar from left to right: refresh and reload sized to their texts, the group
         // dropdown filling the rest, and the toggle as a square at the right edge.
         int refreshWidth = Font.stringWidthAt(6, 0, ListTables.strings[32][0]) + rowStep + gap;
         int reloadWidth = Font.stringWidthAt(6, 0, ListTables.strings[32][1]) + rowStep;
         this.refreshButton.setBounds(gap, barTop, refreshWidth, barHeight);
         this.reloadButton.setBounds(refreshWidth, barTop, reloadWidth, barHeight);
         this.groupA.setBounds(refreshWidth + reloadWidth, barTop, width - barHeight - refreshWidth - reloadWidth, barHeight);
         this.toggleButton.setBounds(width - barHeight, barTop, barHeight, barHeight);
         int spacingShift;
         // Exponent capping the gap added around the charts: at most 2 items tall during an
         // update, 16 items otherwise.
         if (Component.updatePending) {
            spacingShift = 1;
         } else {
            spacingShift = 4;
         }

         int chartItemHeight = this.panes[2].itemHeight;
         int available = barTop - top;
         // When not expanded the strip gets the smaller of four chart items plus margin and a
         // quarter of the space plus margin. Example: available 400, item 20, margin 30 gives
         // min(110, 130) = 110.
         if (!isExpanded) {
            sideHeight = Math.min(chartItemHeight * 4 + margin, (available - 0 >> 2) + margin);
         }

         int listPart = available - 0 - sideHeight;
         if (listPart > listHeight) {
            listPart = listHeight;
         }

         // Rounds the list height to the header plus whole items, rounding up when within gap of
         // the next item. Example: 290 with header 30, item 24, gap 4 gives (4+260)/24 = 11 items,
         // so 294.
         if (sideHeight != 0 && itemHeight != 0) {
            listPart -= listPart - ((gap + (listPart - headerHeight)) / itemHeight * itemHeight + headerHeight);
         }

         int offset;
         // Too short for the header and two items: the strip is dropped, the list gets that
         // minimum, and offset pushes it down to leave one rowStep above the bar.
         if (listPart < headerHeight + minListHeight) {
            sideHeight = 0;
            listPart = headerHeight + minListHeight;
            offset = available - listPart - rowStep;
         } else {
            offset = 0;
         }

         // If less than two rowSteps would be left for the strip, the strip is dropped and the
         // list takes all the space.
         if (available - listPart - offset < rowStep << 1) {
            sideHeight = 0;
            listPart = available - offset;
         }

         // Collapsed with no strip room: the strip takes the list's share instead and the list
         // gets none.
         if (sideHeight == 0 && !isExpanded) {
            sideHeight += listPart;
            listPart = 0;
         }

         if (listPart > 0 && isExpanded) {
            listHeight = available - offset;
         } else if (listPart <= listHeight || sideHeight == 0) {
            listHeight = listPart;
         }

         this.panes[0].setBounds(0, offset + top, width - 0, listHeight);
         // Chart width: a third of the page above 32 rowSteps, the larger half above 16, otherwise
         // the full width. Example: width 700 with rowStep 20 gives 233.
         boolean wide = width > rowStep << 4;
         int chartWidth;
         if (width > rowStep << 5) {
            chartWidth = width / 3;
         } else if (wide) {
            chartWidth = width - width / 2;
         } else {
            chartWidth = width;
         }

         int chartHeight = Math.min(sideHeight, available - listHeight - offset);
         // Pane 2 at x 0 is taken as the first layout, which resets the offset to 0 below.
         boolean firstLayout = this.panes[2].bounds[0] == 0;
         // Temporary bounds used only to measure how wide the table wants to be; they are replaced
         // once the offset is known.
         this.panes[2].setBounds(0, offset + listHeight + top, chartWidth < width ? chartWidth * 2 : chartWidth, chartHeight);
         this.panes[2].measure(null, this.panes[2].bounds, layoutMode);
         // Table width: one chart width if the content fits, two if that fits, otherwise twice the
         // page.
         int neededWidth = this.panes[2].savedBounds[2] - margin;
         int tableWidth;
         if (chartWidth >= neededWidth) {
            tableWidth = chartWidth;
         } else if (chartWidth * 2 >= neededWidth) {
            tableWidth = chartWidth * 2;
         } else {
            tableWidth = width * 2;
         }

         int cycle = chartWidth * 2 + tableWidth;
         // On a size change or a pending update the offset scales with the width; example: -400 at
         // width 800 becomes -300 at 600. If sideA or sideB was at the left edge, the offset is
         // anchored so that chart is at the left edge again.
         if (oldWidth != width || this.lastHeight != available || Component.updatePending) {
            scroll = oldWidth == 0 ? 0 : scroll * width / oldWidth;
            if (firstLayout) {
               scroll = 0;
            } else if (this.sideA.bounds[0] == 0) {
               scroll = -tableWidth;
            } else if (this.sideB.bounds[0] == 0) {
               scroll = -tableWidth - chartWidth;
            }

            if (!Component.updatePending) {
               this.dragDeltaY = scroll;
            }

            this.lastHeight = available;
         }

         this.pageWidth = cycle;
         if (cycle != 0) {
            int halfChart = chartWidth >> 1;
            // The offset is kept at or below 0, so every item start below is reached by adding
            // whole cycles.
            while(scroll > 0) {
               scroll -= cycle;
            }

            int tableLeft;
            if (cycle > 0) {
               // Moves the table right by whole cycles until its right edge is on screen. Example:
               // cycle 900, table 434, scroll -1500: -600 still ends left of 0, so it lands at
               // 300.
               for(tableLeft = scroll; tableLeft + tableWidth < 0; tableLeft += cycle) {
               }
            } else {
               tableLeft = scroll;
            }

            this.panes[2].setBounds(tableLeft, listHeight + offset + top, tableWidth, chartHeight);
            this.panes[2].measure(null, this.panes[2].bounds, layoutMode);
            int contentHeight = this.panes[2].savedBounds[3];
            int spacing;
            // With spare height under the list, the strip may grow to its content height and is
            // spaced by a third of the slack, capped by spacingShift.
            if (sideHeight != 0 && listHeight + offset + Math.min(contentHeight, sideHeight) < available) {
               if (contentHeight > sideHeight) {
                  sideHeight = Math.min(available - listHeight - offset, contentHeight);
               }

               spacing = (available - listHeight - offset - Math.min(contentHeight, sideHeight)) / 3;
               if (spacing > itemHeight << spacingShift) {
                  spacing = itemHeight << spacingShift;
               }

               int grown = sideHeight + spacing;
               if (chartHeight + spacing + barHeight + listHeight + offset + spacing > available) {
                  chartHeight = available - listHeight - offset - spacing;
               } else {
                  chartHeight = Math.min(grown, available - listHeight - offset - spacing);
               }

               this.panes[2].setBounds(tableLeft, listHeight + offset + spacing + top, tableWidth, chartHeight);
            } else if (sideHeight != 0 && chartHeight + barHeight + listHeight + offset + 0 > available) {
               spacing = 0;
               chartHeight = available - listHeight - offset - 0;
            } else {
               spacing = 0;
            }

            // sideA follows the table and is wrapped like it, so at least part of it stays on
            // screen.
            int sideALeft = scroll + tableWidth;
            if (cycle > 0) {
               while(sideALeft + chartWidth < 0) {
                  sideALeft += cycle;
               }
            }

            this.sideA.setBounds(sideALeft, listHeight + offset + spacing + top, chartWidth, chartHeight);

            int sideBLeft;
            // sideB wraps on half its width, so it can stay up to half a chart left of the edge
            // instead of jumping a cycle.
            for(sideBLeft = scroll + tableWidth + chartWidth; sideBLeft + halfChart < 0 && cycle > 0; sideBLeft += cycle) {
            }

            this.sideB.setBounds(sideBLeft, listHeight + offset + spacing + top, chartWidth, chartHeight);
            if (!Component.updatePending) {
               this.dragDeltaY = scroll;
            }
         }
      }
   }

   @Override
   public void setTouchDown(int x, int y, int button, int modifiers, boolean dragging) {
      FigurePainter root = this.findRootHost();
      if (this.visible) {
         super.setTouchDown(x, y, button, modifiers, false);
         Component pressed = activeChild;
         if (!root.locked && (pressed == this.panes[2] || pressed == this.sideA || pressed == this.sideB)) {
            int delta = (this.touchDownX - this.lastX) * 2;
            if (this.lastScroll == 0) {
               this.lastScroll = this.lastX;
            }

            this.lastX = this.touchDownX;
            if (delta != 0) {
               this.dragDeltaY = delta + this.dragDeltaY;
               if (this.pageWidth != 0) {
                  // Java's % keeps the sign, so the offset stays within four cycles either way.
                  // Example: pageWidth 900 and offset 3700 give 100.
                  this.dragDeltaY %= this.pageWidth * 4;
               }

               this.relayoutBounds();
               this.invalidate();
            }
         }
      }

   }

   @Override
   public void setItemText(int item, String text) {
   }

   @Override
   public void setItemChecked(int item, boolean checked) {
   }

   @Override
   public void paint(Graphics graphics, int mode, int[] clip, int flags, FigurePainter root) {
      super.paint(graphics, mode, clip, flags, root);
   }

   @Override
   public void appendText(TextBuilder builder) {
      Portfolio portfolio = this.controller.portfolio;
      if (portfolio != null) {
         Config.appendState(this, portfolio, builder);
      }

   }

   @Override
   public void onResult(ObjectHashMap state, String query) {
      super.onResult(state, query);
      this.host = state;

      for(int pane = 0; pane <= 2; ++pane) {
         this.panes[pane].loadState(state, "i" + pane);
         this.panes[pane].model.setFrozen(this.isFixed(pane));
         this.panes[pane].host = this;
      }

      this.lastUpdate = -1L;
      this.kind = 9;
      String key = Config.extractParam(query, "k");
      if (key != null) {
         this.controller.selectedKey = key;
      }

   }

   @Override
   public void onKeyDown(Event event) {
      Object source = event.getSource();
      String text = event.getText();
      if (source == this.popup) {
         Component target = this.popup.tagWidget;
         if (target != null) {
            // The chosen text is looked up in strings[30] and the label shown comes from
            // strings[31] at the same index; the index goes to field 63 for recalcActive to map.
            int choice = Config.indexOf(text, ListTables.strings[30]);
            if (choice >= 0) {
               target.setName(ListTables.strings[31][choice]);
               int row = this.findRow(target, 1);
               if (row >= 0) {
                  this.rowData[row].setNumber(63, (double)choice);
                  this.recalcActive(row);
               }
            }
         }
      } else if (source == Component.mainWidget) {
         // Action 1908 selects by widget type and 1909 by the event text; any other action posts
         // event 34 and runs the text as an action.
         if (Component.mainWidget.actionId == 1908) {
            this.controller.selectIndex(Component.mainWidget.getWidgetType(), false, false);
            this.refresh();
         } else if (Component.mainWidget.actionId == 1909) {
            this.controller.setSelection(text, true, true, false);
         } else {
            Config.postEvent(34, this.controller.portfolio);
            Config.runAction(this, text, null, this, null, Component.mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
         }
      } else if (source == this.controller.input) {
         GlyphRun item = (GlyphRun)event.getPayload();
         if (item != null && item.name != null) {
            this.controller.setSelection(item.name, true, true, false);
         } else if (this.controller.input.popupType == 0 && text != null) {
            String trimmed = text.trim();
            if (trimmed.length() > 0) {
               this.controller.setSelection(trimmed, true, true, false);
            }
         }
      } else {
         int row = this.findRow(source, -1);
         if (row >= 0 && source == this.cells[row][2]) {
            this.updateRow(((Component)source).getName2(), row, true);
         }
      }

   }

   @Override
   public void onTouch(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.scroller) {
         ProtocolHandler handler = Config.protocol;
         ListMenu menu = Component.mainWidget;
         int left = this.scroller.absoluteBounds[0];
         int top = this.scroller.absoluteBounds[1];
         handler.addBatch(menu, this, null, null, null, left, this.scroller.bounds[3] + top, null, null, this.getStatusStrings(), 0, 0, true, null);
      } else if (source != this.addButton && source != this.removeButton) {
         if (source == this.groupA) {
            this.controller.setSelection(this.groupA.getSelectedText(), true, true, false);
         } else if (source == this.toggleButton) {
            this.expanded = !this.expanded;
            if (this.expanded) {
               // Expanding resets pane 0's horizontal scroll.
               this.panes[0].dragDeltaX = 0;
            }

            // The toggle shows "+" while expanded and "X" otherwise, with tooltips 11 and 10 to
            // match.
            this.toggleButton.setName(this.expanded ? "+" : "X");
            if (ListTables.jumpLabels != null) {
               this.toggleButton.tooltip = ListTables.jumpLabels[0][this.expanded ? 11 : 10];
            }
         } else if (source != this.panes[0] && source != this.panes[2]) {
            if (source == this.refreshButton) {
               this.refreshModel();
               this.refresh2();
            } else if (source == this.reloadButton) {
               // Reload does nothing until a portfolio has been passed to setModel.
               if (this.pendingModel != null) {
                  this.setModel(this.pendingModel);
                  this.refresh2();
               }
            } else {
               // Only the checkbox column is searched, so a click on any other cell falls through
               // to the base class.
               int row = this.findRow(source, 0);
               if (row >= 0) {
                  this.recalcActive(row);
               } else {
                  super.onTouch(event);
               }
            }
         } else {
            Object data = event.getPayload();
            if (data != null && data instanceof HitSpot) {
               HitSpot spot = (HitSpot)data;
               String link = spot.label;
               if (link != null) {
                  // A spot with a label runs it as an action; one without opens the item menu for
                  // the spot.
                  Config.runAction(this, link, spot.tag, null, spot, false, true, false);
               } else {
                  Config.rootScreen.showItems((HitSpot)data, event.getClicks(), this, this.getStrings(spot, false), this.acceptsObject(data), false, 0, 4064);
               }
            }
         }
      } else {
         int count = this.visibleRows;
         // Example: 16 rows plus add gives 18, which clamps to 16, so nothing changes and no
         // relayout happens.
         int newCount = (source == this.addButton ? 2 : -2) + count;
         if (newCount < 2) {
            newCount = 2;
         }

         if (newCount > 16) {
            newCount = 16;
         }

         if (newCount != this.visibleRows) {
            // All 16 rows are visited, showing every cell of rows below the new count and hiding
            // the rest.
            for(int row = 0; row < 16; ++row) {
               Component[] rowCells = this.cells[row];

               for(int col = 0; col < 8; ++col) {
                  this.showChild(rowCells[col], row < newCount);
               }
            }

            this.visibleRows = newCount;
            this.relayoutBounds();
            this.invalidate();
            // Counting again with -1 drops rows that have just been hidden from the active set.
            this.recalcActive(-1);
         }
      }

   }

   @Override
   public void hideChild(Component bar) {
      bar.addChild(this.scroller);
      this.controller.hideChild(bar);
   }

   @Override
   public void layoutChild(Component bar, int width, int height, int left, Component anchor) {
      int gap = Font.gap;
      int barHeight = bar.bounds[3];
      int lineHeight = Font.lineHeight;
      this.scroller.setBounds(width - lineHeight, 0, lineHeight, height);
      int rightGap = Font.padding;
      this.controller.layoutArea(bar, left, width - lineHeight - left, barHeight);
   }

   // Copies the given portfolio into the working model that the order rows are applied to.
   public void setModel(Portfolio source) {
      this.pendingModel = source;
      // The copy is created once and renamed afterwards, so panes already holding it keep the same
      // object.
      if (this.liveModel == null) {
         this.liveModel = new Portfolio(source.typeIndex, source.name);
         this.liveModel.live = false;
      } else {
         this.liveModel.setName(source.typeIndex, source.name);
      }

      // Copying happens under the copy's lock, which recalcActive also holds while it changes the
      // active rows.
      synchronized(this.liveModel.lock) {
         this.snapshotTime = source.minValue;
         this.liveModel.mirror = source;
         System.arraycopy(source.values, 0, this.liveModel.values, 0, 17);
         System.arraycopy(source.fields, 0, this.liveModel.fields, 0, 5);   // its name and group: the summary's Portfolio cell
         // With reload checked, the copy starts with empty order lists and zeros in values 2, 3
         // and 9, keeping only value 7 from the source.
         if (this.reloadButton.isChecked()) {
            this.liveModel.pendingOrders = new OrderList(true);
            this.liveModel.sellOrders = new OrderList(true, true, 1);
            this.liveModel.mainList = new OrderList(true, true, 1);
            this.liveModel.values[2] = 0.0D;
            this.liveModel.values[3] = 0.0D;
            this.liveModel.values[9] = 0.0D;
            this.liveModel.values[7] = this.liveModel.mirror.values[7];
         } else {
            OrderList sourceHoldings = source.pendingOrders;
            OrderList holdings = this.liveModel.pendingOrders;
            if (holdings != null) {
               // Existing lists are cleared and refilled record by record, so the copy never
               // shares list objects with the source.
               holdings.records.clear();
            }

            if (sourceHoldings != null) {
               if (holdings == null) {
                  holdings = new OrderList(true);
               }

               for(int item = 0; item < sourceHoldings.records.size(); ++item) {
                  holdings.addRecord((GlyphRun)sourceHoldings.records.get(item), false);
               }
            }

            this.liveModel.pendingOrders = holdings;
            OrderList sourceTransactions = source.sellOrders;
            OrderList transactions = this.liveModel.sellOrders;
            if (transactions != null) {
               transactions.records.clear();
            }

            if (sourceTransactions != null) {
               if (transactions == null) {
                  transactions = new OrderList(true);
               }

               for(int item = 0; item < sourceTransactions.records.size(); ++item) {
                  transactions.addRecord((GlyphRun)sourceTransactions.records.get(item), false);
               }
            }

            this.liveModel.sellOrders = transactions;
            OrderList sourceOrders = source.mainList;
            OrderList orders = this.liveModel.mainList;
            if (orders != null) {
               orders.records.clear();
            }

            if (sourceOrders != null) {
               if (orders == null) {
                  orders = new OrderList(true);
               }

               for(int item = 0; item < sourceOrders.records.size(); ++item) {
                  Order order = (Order)sourceOrders.records.get(item);
                  int orderType = order.getInt(2);
                  // Orders of kind 112, 128, 144 or 160 are left out of the copied main list; 112
                  // is also the kind recalcActive gives popup choice 6.
                  if (orderType != 144 && orderType != 160 && orderType != 112 && orderType != 128) {
                     orders.addRecord(order, false);
                  }
               }
            }

            this.liveModel.mainList = orders;
         }

         // The copy is then recomputed with the current active rows, so a new source keeps the
         // user's rows.
         this.liveModel.lock.setEnabled(this.refreshButton.isChecked());
         this.liveModel.syncSet(this.activeRows);
         this.refreshModel();
      }
   }

   @Override
   public void onDataAt(Object data, long time) {
      if (this.repaintable) {
         this.controller.onDataAt(data, time);
         long latest = -1L;
         Portfolio portfolio = this.controller.portfolio;
         if (portfolio != null) {
            latest = portfolio.lastUpdate;
            if (this.liveModel == null || this.pendingModel != portfolio || portfolio.minValue != this.snapshotTime) {
               this.setModel(portfolio);
            }
         }

         for(int pane = 0; pane < 3; ++pane) {
            if (this.panes[pane] != null && this.panes[pane].model != null) {
               latest = Math.max(latest, this.panes[pane].model.lastSync);
            }
         }

         if (this.checkTimeout(latest, time)) {
            this.lastUpdate = latest;
            // Charts are rebuilt only while sideB is attached to a parent.
            if (this.sideB.parentWidget != null) {
               this.updateScale(0);
               this.updateOverlay(0);
            }

            int rowCount;
            if (this.panes[0].model != null) {
               int validCount = this.panes[0].model.validCount;
               rowCount = (this.panes[0].model.shown ? 1 : 0) + validCount;
            } else {
               rowCount = 0;
            }

            // Layout is redone only when the list rows, header height or table items change, which
            // keeps regular updates from relaying out the panel.
            if (this.panes[0].model != null && this.lastBandHeight != this.panes[0].rowHeight + rowCount + this.panes[2].itemCount) {
               this.lastBandHeight = rowCount + this.panes[2].itemCount + this.panes[0].rowHeight;
               this.panes[0].dragDeltaX = 0;
               this.relayoutBounds();
            }

            OrderList groups = Config.loadList(33, false);
            if (groups != null) {
               this.groupA.setItemsFrom(groups.records, this, this.controller.info, false, groups.isWritable());
            }

            // Applies only to real updates, not the time-0 calls made internally.
            if (time != 0L && this.ready && this.panes[0].model != null) {
               this.setKeyEnabled(this.panes[0].model.getTitle(), false);
            }

            this.invalidate();
         }

         Engine network = Config.engine;
         // childCount2 is -1 only after the first parseUrl on a ready panel; once the engine is
         // ready, processFlag runs and the value becomes 0, so this happens once.
         if (this.childCount2 < 0 && network != null && network.ready) {
            this.childCount2 = 0;
            Config.engine.processFlag(this.kind, false);
         }

      }
   }

   @Override
   public void parseUrl(Object item, boolean flag) {
      boolean hadSession = this.session != null && this.session.name != null;
      this.tier = 19;
      this.state = 1;
      if (item instanceof GlyphRun && 9 == ((GlyphRun)item).typeIndex && !this.isEditable(4096)) {
         this.controller.setSelection(((GlyphRun)item).name, false, true, false, false);
      }

      if (item == null && !this.initialized) {
         super.parseUrl(item, flag);
         GlyphRun current = this.session;
         // A session of another type is replaced by one built from the query, and kept only if
         // that has a name and a positive type.
         if (current != null && current.typeIndex != 9) {
            this.session = null;
            GlyphRun restored = new GlyphRun(Engine.internName(Config.extractParam(this.urlQuery, "pc")), Config.extractParam(this.urlQuery, "pk"));
            if (restored != null && restored.name != null && restored.typeIndex > 0) {
               this.session = restored;
            }
         }

         this.setCaption(this.urlQuery);
         // The restored session is selected only when none had a name before this call.
         if (!hadSession && this.session != null && this.session.name != null) {
            this.controller.setSelection(this.session.name, false, true, false, false);
         }
      }

      this.initialized = true;
      if (!this.initialized2) {
         if (this.ready) {
            this.childCount2 = -1;
         }

         this.initialized2 = true;
      } else if (this.bounds[2] != 0) {
         Config.postEvent(34, this.controller.portfolio);
      }

      // Without a session, or while the engine step is pending, the update path runs at once.
      if (this.session == null || this.childCount2 < 0) {
         this.onDataAt(null, 0L);
      }

   }

   // Parses the symbol typed into a row and stores it, and optionally subscribes to its quotes.
   void updateRow(String text, int row, boolean subscribe) {
      if (this.parseBuffer == null) {
         this.parseBuffer = new Order();
      }

      // Without a successful parse, the type stays the field's saved one and the raw text is
      // stored as the symbol.
      int type = ((InputField)this.cells[row][2]).savedBr;
      boolean parsed;
      if (Config.parseRecord(text, ((InputField)this.cells[row][2]).savedBr, this.parseBuffer)) {
         type = this.parseBuffer.typeIndex;
         text = this.parseBuffer.name;
         this.parseBuffer.setNumber(0, (double)type);
         this.parseBuffer.setSegment(1, text);
         // A parsed type also becomes the popup level of every empty symbol field.
         this.applyLevel(type);
         parsed = true;
      } else {
         parsed = false;
      }

      this.rowData[row].setNumber(3, (double)type);
      this.rowData[row].setSegment(3, Engine.nameForId(type));
      this.rowData[row].setSegment(4, text);
      if (parsed) {
         GlyphRun item = Config.engine.getItem(type, text);
         if (item instanceof Instrument) {
            double price = Config.parseNumber(this.cells[row][4].getName2(), (int[])null);
            // price != price is true only for NaN, so the price is filled in when the instrument
            // changed or the field holds NaN or zero.
            if (this.rowSeries[row] != (Instrument)item || price != price || price == 0.0D) {
               double lastPrice = ((Instrument)item).displayPrice();
               this.rowSeries[row] = (Instrument)item;
               if (lastPrice != 0.0D) {
                  TextBuilder buffer = new TextBuilder(16);
                  Config.formatNumber(lastPrice, Config.numberFormat, 4, false, true, buffer, false);
                  this.cells[row][4].setName(buffer.toString());
                  this.rowData[row].setNumber(6, lastPrice);
                  this.rowData[row].setNumber(7, this.rowData[row].getValue(5) * lastPrice);   // the amount, as onKeyUp sets it
               }
            }
         }
      }

      // Subscribes to the instrument's own type and to type 25 for the same symbol; onKeyUp passes
      // false, so typing alone does not subscribe.
      if (subscribe) {
         Config.engine.requestChangesNow(type, text, Engine.CODE_SB_SC);
         Config.engine.requestChangesNow(25, text, Engine.CODE_SL);
      }

   }

   @Override
   public void setKeyEnabled(String symbols, boolean enabled) {
      if (this.ready) {
         if (enabled) {
            Config.engine.requestChangesNow(this.kind, symbols, Engine.CODE_PB_PO_PR_PC);
         } else {
            Config.engine.requestChangesNow(27, symbols, Engine.CODE_NL);
         }
      }

   }

   @Override
   public void setKeyEnabledAt(String symbol, boolean flag, int mode) {
      if (symbol != null && this.panes[0].applyFilter(this.kind, symbol)) {
         this.refreshIfActive();
         if (this.ready) {
            this.setKeyEnabled(this.panes[0].model.getTitle(), true);
         }
      }

      this.session = new GlyphRun(this.kind, symbol);
      this.panes[2].applyFilter(this.kind, symbol);
      this.panes[0].applyFilter(this.kind, symbol);
      this.panes[1].model.setSymbol(this.kind, symbol);
      this.updateScale(0);
      this.updateOverlay(0);
      if (mode == 100) {
         Desktop desktop = this.findRootHost();
         if (desktop != null) {
            Config.rootScreen.handleEvent(this.controller.portfolio, this, null, desktop, 4096, false, 0, false);
         }
      }

      this.relayoutBounds();
      this.lastUpdate = -1L;
      this.onDataAt(null, 0L);
   }

   @Override
   public void setActive(boolean active) {
   }

   /**
    * Pane 2 alone is fixed; the constructor and onResult both rely on this to make it a ListView
    * with a frozen model.
    */
   boolean isFixed(int pane) {
      return pane == 2;
   }

   @Override
   public boolean matchesSession(GlyphRun record) {
      return record != null && record.sameName(this.session);
   }

   @Override
   public boolean dispatchHit(HitSpot spot, int x, int y, Component target, boolean drop) {
      boolean handled = false;
      Object data = spot.tag;
      if ((spot.order & 0x1000) != 0 && data instanceof GlyphRun) {
         if (drop) {
            this.parseUrl(data, false);
         }

         handled = true;
      }

      return handled;
   }

   @Override
   public boolean acceptsObject(Object object) {
      boolean accepted = false;
      HitSpot spot;
      if (object != null && object instanceof HitSpot) {
         spot = (HitSpot)object;
      } else {
         spot = null;
      }

      return spot != null && spot.owner == this.panes[0] ? true : accepted;
   }

   @Override
   public String[] getStrings(HitSpot spot, boolean extended) {
      return spot != null && spot.tag instanceof Order && spot.owner == this.panes[0] ? ListTables.symbolTexts[Portfolio.isSellType((Quotable)(Order)spot.tag) ? 2 : 9] : null;
   }

   @Override
   public GlyphRun lookupRecord(String name) {
      return name != null && (name.startsWith("P2") || name.startsWith("PI") || name.startsWith("MC")) ? this.controller.portfolio : null;
   }

   @Override
   public Component findChild(Component anchor) {
      ListMenu menu = null;
      int row = this.findRow(anchor, 1);
      if (row >= 0) {
         this.activeRow = row;
         if (this.popup == null) {
            this.popup = new ListMenu(this);
            this.popup.setItemsAndTitle(ListTables.strings[31], ListTables.strings[30], null, anchor);
         }

         this.popup.tagWidget = anchor;
         menu = this.popup;
      }

      return menu;
   }

   /**
    * Builds sideA's chart from pane 1's model, labelled from 0 up to portfolio value 38 (floored
    * at 0). Caption, summary and change come from portfolio field 4 and values 47 and 48.
    */
   void updateScale(int series) {
      this.seriesIndex[0] = series;
      this.seriesSizes[0] = 5;
      this.seriesSizes[1] = 4;
      this.seriesSizes[2] = 5;
      Portfolio portfolio = this.controller.portfolio;
      double max;
      if (portfolio != null) {
         max = Math.max(0.0D, portfolio.values[38]);
      } else {
         max = 0.0D;
      }

      if (this.panes[1].model != null && portfolio != null) {
         DataSet indicator = DataSet.fromChart(this.panes[1].model, this.seriesIndex, this.seriesSizes, 0, 0, true, this.primaryPlot, false);
         if (indicator != null) {
            this.primaryPlot = indicator;
            indicator.color = Colors.palette[4][0];
            if (this.sideA.textBuffer == null) {
               this.sideA.textBuffer = new TextBuilder();
            }

            indicator.fillLabels(this.owner, 0.0D, max, true, true, this.sideA.textBuffer);
            indicator.group = ColorTable.lastDropIndex;
         }

         // Set even when fromChart returns null, which leaves sideA with no data set.
         this.sideA.dataSet = indicator;
         this.sideA.remainder = max;
         this.sideA.summaryText = AppConstants.cashEquivLabel;
         this.sideA.caption = portfolio == null ? null : portfolio.fields[4];
         this.sideA.summary = portfolio == null ? 0.0D : portfolio.values[47];
         this.sideA.change = portfolio == null ? 0.0D : portfolio.values[48];
      }

   }

   // Snaps the horizontal scroll position to a whole page after a drag.
   @Override
   public void resetDrag(int x, int y) {
      // Snaps the offset to a multiple of the chart width, computed as in setBounds, biased a
      // fifth of a page toward the drag. Example: page 300, target -380, bias +60 gives
      // (-150-320)/300 = -1, so -300.
      super.resetDrag(x, y);
      int scroll = this.dragDeltaY;
      if (this.lastOffset != scroll) {
         this.lastOffset = scroll;
         int page = this.bounds[2];
         int target = this.touchDownX - this.lastX + scroll;
         int lineHeight = Font.lineHeight;
         int rowStep = Font.padding + lineHeight;
         boolean wide = page > rowStep << 4;
         if (page > rowStep << 5) {
            page /= 3;
         } else if (wide) {
            page -= page / 2;
         }

         int biased = target + (this.lastScroll > this.touchDownX ? -page / 5 : page / 5);
         this.dragDeltaY = page * (((target < 0 ? -page / 2 : page / 2) + biased) / page);
         this.lastScroll = 0;
         if (this.lastOffset != this.dragDeltaY) {
            this.lastOffset = this.dragDeltaY;
            this.relayoutBounds();
         }
      }

      // Runs on every reset, even when no snap happened.
      this.panes[2].moveRelative(x, y, this);
      this.invalidate();
   }

   @Override
   public void layoutExtra(int x, int y, int scrollOffset, int viewWidth, int contentWidth, int contentHeight, boolean animated) {
      this.dragDeltaY = scrollOffset;
      this.relayoutBounds();
      FigurePainter root = this.findRootHost();
      if (root != null) {
         root.clipAndRepaint(this.absoluteBounds[0], this.absoluteBounds[1] + this.sideB.bounds[1], this.bounds[2], this.bounds[3] - this.sideB.bounds[1]);
      }

   }

   @Override
   public void onKeyUp(Event event) {
      Object source = event.getSource();
      int row = this.findRow(source, -1);
      if (row >= 0) {
         String text = null;
         if (source instanceof Component) {
            text = ((Component)source).getName2();
         }

         if (source == this.cells[row][2]) {
            this.updateRow(text, row, false);
            this.recalcActive(-1);
         } else if (source == this.cells[row][4] || source == this.cells[row][3]) {
            int[] error = new int[1];
            double value = Config.parseNumber(text, error);
            boolean invalid;
            if (error[0] == 0 && value == value) {
               invalid = false;
            } else {
               invalid = true;
            }

            Component marker = this.cells[row][7];
            // The redraw runs only when the mark's visibility actually flips.
            if (invalid != marker.visible) {
               marker.setVisibleFlag(invalid);
               this.invalidate();
            }

            if (!invalid) {
               // Price goes to number 6 and quantity to 5, and the amount in 7 is the new value
               // times the other one. Example: quantity 10 with price 2.5 stored gives 25. An
               // invalid value leaves the old numbers in place.
               this.rowData[row].setNumber(source == this.cells[row][4] ? 6 : 5, value);
               this.rowData[row].setNumber(7, this.rowData[row].getValue(source != this.cells[row][4] ? 6 : 5) * value);
               this.recalcActive(-1);
            }
            if (invalid) this.recalcActive(-1);   // the row, marked, counts no longer
         }
      }

   }

   @Override
   public void onEnabledChanged(boolean enabled) {
      // Forwards to all three panes, including pane 1, which is not a child.
      for(int pane = 0; pane < 3; ++pane) {
         ListPainterBase panel = this.panes[pane];
         if (panel != null) {
            panel.onEnabledChanged(enabled);
         }
      }

   }

   @Override
   public void toggleState() {
   }

   /**
    * Recomputes the working copy, with the lock enabled by refresh's checked state, and makes
    * every pane model show it as an override. Each model must be a ColumnModel for the cast to
    * hold.
    */
   void refreshModel() {
      if (this.liveModel != null) {
         this.liveModel.lock.setEnabled(this.refreshButton.isChecked());
         this.liveModel.recalc(true);

         for(int pane = 0; pane < 3; ++pane) {
            if (this.panes[pane] != null && this.panes[pane].model != null) {
               ((ColumnModel)this.panes[pane].model).setOverride(true, this.liveModel);
            }
         }

      }
   }

   // Builds the second chart from fractional values shown as percentages.
   void updateOverlay(int series) {
      this.seriesIndex[0] = series;
      this.seriesSizes[0] = 7;
      this.seriesSizes[1] = 6;
      this.seriesSizes[2] = 5;
      if (this.panes[1].model != null) {
         DataSet indicator = DataSet.fromChart(this.panes[1].model, this.seriesIndex, this.seriesSizes, 0, 0, false, this.secondaryPlot, false);
         if (indicator != null) {
            this.secondaryPlot = indicator;

            // NaN and zero points are skipped. Others become percents in series 0 and absolute
            // percents in series 1. Example: 0.125 becomes 12.5 and 12.5; -0.03 becomes -3 and 3.
            for(int point = 0; point < indicator.length; ++point) {
               double value = indicator.rawValues[0][point];
               if (value == value && value != 0.0D) {
                  double percent = value * 100.0D;
                  indicator.rawValues[0][point] = percent;
                  double[] magnitudes = indicator.rawValues[1];
                  if (percent < 0.0D) {
                     percent = -percent;
                  }

                  magnitudes[point] = percent;
                  indicator.rawValues[2][point] = indicator.rawValues[2][point];
               }
            }

            // Points are ordered by series 1, the absolute percents; data[1] then points at the
            // signed percents.
            indicator.sortByValue(1);
            if (this.sideB.textBuffer == null) {
               this.sideB.textBuffer = new TextBuilder();
            }

            indicator.fillLabels(this.owner, 0.0D, 0.0D, false, true, this.sideB.textBuffer);
            indicator.group = ColorTable.lastDropIndex;
            indicator.data[1] = indicator.rawValues[0];
            indicator.color = Colors.palette[4][1];
         }

         this.sideB.dataSet = indicator;
      }

   }

   @Override
   public void refresh() {
   }

   @Override
   public boolean isEditable(int flag) {
      boolean editable = false;
      if (flag == -1) {
         if (this.state == 0 || this.state == 2) {
            editable = true;
         }
      } else if (this.state == 0 || this.state == 2) {
         editable = true;
      }

      return editable;
   }

   public void applyLevel(int level) {
      // A level of 0 or below is ignored; fields that already hold text keep their popup info.
      if (level > 0 && level != this.lastLevel) {
         for(int row = 0; row < 16; ++row) {
            InputField field = (InputField)this.cells[row][2];
            if (!Config.isSet(field.getName2())) {
               field.setPopupInfo(2, level, 100, 3, false);
            }
         }

      }
   }

   @Override
   public void setVisibleFlag(boolean visible) {
      this.panes[0].setVisibleFlag(visible);
      this.panes[2].setVisibleFlag(visible);
      super.setVisibleFlag(visible);
   }

   // Maps the chosen order kind of a row and rebuilds the set of active rows applied to the working model.
   public void recalcActive(int changedRow) {
      int row = 0;
      if (changedRow >= 0) {
         int oldType = this.rowData[changedRow].getInt(2);
         int type = this.rowData[changedRow].getInt(63);
         this.rowData[changedRow].getText(4);
         // Maps popup choice to order kind: 0 to 1, 1 to 2, 3 to 4097, 4 to 4098, 6 to 112. Any
         // other choice, such as 2 or 5, is stored unchanged as the kind.
         switch(type) {
         case 0:
            type = 1;
            break;
         case 1:
            type = 2;
            break;
         case 3:
            type = 4097;
            break;
         case 4:
            type = 4098;
            break;
         case 6:
            type = 112;
            break;
         default:
            break;
         }

         this.rowData[changedRow].setNumber(2, (double)type);
         // Moving into or out of kind 112 hides or shows the symbol and quantity fields, which
         // that kind does not need.
         if (oldType != type && (oldType == 112 || type == 112)) {
            this.cells[changedRow][2].setVisibleFlag(type != 112);
            this.cells[changedRow][3].setVisibleFlag(type != 112);
            this.invalidate();
         }
      }

      int count;
      if (this.liveModel != null) {
         synchronized(this.liveModel.lock) {
            this.activeRows.clear();
            count = 0;

            // Only shown rows count. A kind-112 row needs a price, a checked box and no mark;
            // other kinds also need a quantity, an instrument type above 0 and a symbol.
            for(; row < this.visibleRows; ++row) {
               int type = this.rowData[row].getInt(2);
               if (this.rowData[row].getValue(6) != 0.0D && type > 0 && ((ChartRow)this.cells[row][0]).isChecked()
                     && !this.cells[row][7].visible   // and not marked for a bad number
                     && (type == 112 || this.rowData[row].getValue(5) != 0.0D && this.rowData[row].getValue(3) > 0.0D && Config.isSet(this.rowData[row].getText(4)))) {
                  // uid is the row number plus 1, so every active row has a uid of at least 1.
                  this.rowData[row].uid = row + 1;
                  this.activeRows.add(this.rowData[row]);
                  ++count;
               }
            }

            // Values 2 and 3 come from the source portfolio unless reload is checked, value 7
            // always comes from it, and 9 is cleared, matching setModel.
            this.liveModel.values[2] = this.reloadButton.isChecked() ? 0.0D : this.liveModel.mirror.values[2];
            this.liveModel.values[3] = this.reloadButton.isChecked() ? 0.0D : this.liveModel.mirror.values[3];
            this.liveModel.values[7] = this.liveModel.mirror.values[7];
            this.liveModel.values[9] = 0.0D;
            this.liveModel.syncSet(this.activeRows);
            this.refreshModel();
         }
      } else {
         count = 0;
      }

      // The update path runs only when the number of active rows changes, not when a row's numbers
      // change.
      if (count != this.activeCount2) {
         this.activeCount2 = count;
         this.lastUpdate = -1L;
         this.onDataAt(null, 0L);
      }

   }

   @Override
   public String[] getStatusStrings() {
      return ListTables.rowNames[17];
   }

   /**
    * Runs the update path again, with lastUpdate reset to -1 first.
    */
   protected void refresh2() {
      this.lastUpdate = -1L;
      this.onDataAt(null, 0L);
   }
}
