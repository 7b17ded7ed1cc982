/*
 * Shows the selected portfolio's orders in a detail list and, once one is picked, six order tables
 * with inputs and buttons to place, change, withdraw or re-route orders tied to it. onResult loads
 * the list models from saved state, and onDataAt then keeps the view current: it filters the
 * detail list, periodically asks the engine about order codes not yet seen, and works out which
 * order of the picked chain is still open before laying out again. onTouch routes every click, and
 * each order action ends in submitOrder, which builds a request Order plus a confirmation text and
 * hands both to TradePanel3.showPopup. ensureCapacity fills per-exchange key/value tables that
 * translateValue and isAllowedValue read. setBounds places and shows controls according to
 * currentOrder, selectedOrder and orderMode.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.TradePanel3;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.OrderList;
import com.quarania.and.Order;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.Skin;
import com.quarania.and.EventSink;
import com.quarania.and.HitSpot;
import com.quarania.and.FigurePainter;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.InputField;
import com.quarania.and.DropdownList;
import com.quarania.and.ListPainterBase;
import com.quarania.and.ListView;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.ItemCallback;
import com.quarania.and.BasePanel;
import com.quarania.and.Instrument;
import com.quarania.and.Portfolio;
import com.quarania.and.Indicator2;
import com.quarania.and.ColumnModel;

public class FX extends BasePanel implements ItemCallback {
   static String[] tagPrefixes;
   /**
    * Order codes already handed to the engine by publishOrders, shared by every instance; the
    * shown code only adds entries, so each code is requested once.
    */
   static ObjectHashMap lookupCache;
   /**
    * Passed unchanged to Config.engine.requestChangesFor alongside the collected codes.
    */
   static char[] exchangeCodes;
   public static char separator;
   /**
    * Indexes into ListTables.pageLabels[3] for the input captions; its length sets how many inputs
    * exist. Input 0 is read as quantity, input 1 as the validity text and input 2 as price.
    */
   static int[] fieldIndexes;
   /**
    * Shared by all instances; [0] stays fixed, and setBounds rewrites [1] from the panel width
    * before passing both to the two list views.
    */
   static int[] columnWidths;
   /**
    * Fraction of the reference price a new price may deviate before a second press is needed; the
    * "fixlimit" setting holds it as a percentage, so 3 becomes 0.03. While it is 0, any price that
    * differs from the reference needs confirming.
    */
   double fixLimit;
   /**
    * Deviation ratio of the last price held back by the limit check; set back to 0 once a submit
    * gets through.
    */
   double lastRatio;
   /**
    * Column model of detailPanel, assigned in onResult; publishOrders asks it for the row that
    * decides whether codes are published.
    */
   ColumnModel book;
   boolean busy;
   /**
    * Time passed to onDataAt at the last publish, used to space publishes more than 20000 apart.
    */
   long lastRefreshTime;
   /**
    * Highest portfolio lastMaxTime already scanned; -1 after picking a new current order, so the
    * next onDataAt rescans whenever lastMaxTime is 0 or more.
    */
   long lastSequence;
   /**
    * The still-open order of the current order's chain, recomputed in onDataAt; while set,
    * setBounds forces mode -1 and shows its change and withdraw buttons.
    */
   Order selectedOrder;
   /**
    * Together with sideCounts, created on the first scroller touch and then reused for every
    * addBatch call.
    */
   int[] pendingCounts;
   int[] sideCounts;
   /**
    * Order picked in the detail list; while null, setBounds hides the lower tables, tabs and
    * dropdowns and gives the list nearly all the height.
    */
   Order currentOrder;
   /**
    * 0 is the idle mode; setBounds and the submit button read 1 to 4, with 3 and 4 sending "rb" or
    * "rs" against the order's uid.
    */
   int orderMode;
   /**
    * Only while true does the submit button build a request; a successful submit clears it.
    */
   boolean awaitingReply;
   /**
    * Exchange id the key/value tables were last loaded for.
    */
   int windowId;
   /**
    * Row offset into ListTables.pageLabels; row rowCount + 1 gives the captions of rightButtons.
    */
   int rowCount = 22;
   /**
    * Flat label/code pairs: even positions hold the display text and the next odd position its
    * code.
    */
   public String[] orderTypes = new String[]{"Automated Execution Order Private", "1", "Automated Execution Order Public", "2", "Manual Order", "3"};
   /**
    * Same flat layout as orderTypes, each label followed by its one-character code.
    */
   public String[] instructionCodes = new String[]{"Stay on Offer Side", "0", "Not Held", "1", "Work", "2", "Go Along", "3", "Over the Day", "4", "Held", "5", "Participate dont Initiate", "6", "Strict Scale", "7", "Try to Scale", "8", "Stay on Bidside", "9", "No Cross", "A", "Ok to Cross", "B", "Call First", "C", "Percent of Volume", "D", "Do not Increase", "E", "Do not Reduce", "F", "All or None", "G", "Reinstate on System Failure", "H", "Institutions Only", "I", "Reinstate on trading halt", "J", "Cancel on trading halt", "K", "Last Peg", "L", "Mid Price", "M", "Non Negotiable", "N", "Opening Peg", "O", "Market Peg", "P", "Cancel on System Failure", "Q", "Primary Peg", "R", "Suspend", "S", "Fixed Peg to Local Best Bid or Offer at Time of Order", "T", "Customer Display Instruction", "U", "Netting", "V", "Peg to Vwap", "W", "Trade Along", "X", "Try to Stop", "Y", "Cancel if not Best", "Z", "Trailing Stop Peg", "a", "Strict Limit", "b", "Ignore Price Validity Checks", "c", "Peg to Limit Price", "d", "Work to Target Strategy", "e", "Intermarket Sweep", "f", "External Routing Allowed", "g", "External Routing not Allowed", "h", "Imbalance Only", "i", "Single Execution Requested for Block Trade", "j", "Best Execution", "k"};
   ChartRow[] rightButtons;
   public ChartRow cancelButton;
   String[] labels;
   double[] values;
   /**
    * [0] shows the mode, [1] and [2] caption the lower tables, and [3] and [4] describe the
    * selected order.
    */
   Component[] labelFields;
   DropdownList[] headerFields;
   /**
    * [0] runs resetButtonClicked and [1] closes the order view, clearing current and selected
    * order.
    */
   ChartRow[] tabButtons;
   /**
    * [2] submits the typed order, [3] leaves the mode, [4] changes the selected order with the
    * typed values and [5] withdraws it; [0] and [1] only trigger a relayout.
    */
   ChartRow[] actionButtons;
   /**
    * Entries 0 to 3 are plain list painters and 4 and 5 list views; 2 and 3 follow the current
    * order through matchKey, the others through onTime.
    */
   ListPainterBase[] orderTables;
   /**
    * Per-slot codes filled by ensureCapacity, parallel to valueTable; sized slotNine + 1 so any
    * slot up to slotNine can be indexed.
    */
   String[][] keyTable;
   String[][] valueTable;
   public Component[] inputFields;
   Component[] hiddenFields;
   public int fieldWidth;
   /**
    * Title row that layoutChild places beside the scroller and parseUrl fills with the mapped
    * title.
    */
   ChartRow detailField;

   /**
    * Builds all child controls in a fixed order; the static block has already run, so fieldIndexes
    * and columnWidths are set before the loops below read them.
    */
   public FX() {
      this.kind = 9;
      this.detailPanel = new ListPainterBase();
      this.detailPanel.wideFirstColumn = true;
      this.detailPanel.multiColumn = true;
      this.detailPanel.setListener((EventSink)this);
      this.detailPanel.focusIndex = 0;
      this.rightButtons = new ChartRow[2];

      int i;
      for(i = 0; i < 2; ++i) {
         // These captions come from row rowCount + 1; unlike the other controls, these buttons are
         // not added as children here.
         this.rightButtons[i] = new ChartRow(1, ListTables.pageLabels[this.rowCount + 1][i], null);
      }

      this.addChild(this.detailPanel);
      this.cancelButton = ChartRow.createParentItem((EventSink)this);
      this.labels = new String[15];
      this.values = new double[15];
      this.labelFields = new ChartRow[5];

      for(i = 0; i < 5; ++i) {
         this.labelFields[i] = new ChartRow(0, ListTables.footerTexts[6][i], null);
         this.addChild(this.labelFields[i]);
      }

      this.headerFields = new DropdownList[3];

      for(i = 0; i < 3; ++i) {
         this.headerFields[i] = new DropdownList();
         this.headerFields[i].setLabels(ListTables.footerTexts[i], this);
         this.addChild(this.headerFields[i]);
      }

      this.tabButtons = new ChartRow[2];

      for(i = 0; i < 2; ++i) {
         this.tabButtons[i] = new ChartRow(7, ListTables.footerTexts[3][i], this);
         this.addChild(this.tabButtons[i]);
      }

      this.actionButtons = new ChartRow[6];

      for(i = 0; i < 6; ++i) {
         this.actionButtons[i] = new ChartRow(4, ListTables.footerTexts[4][i], this);
         this.addChild(this.actionButtons[i]);
      }

      this.orderTables = new ListPainterBase[6];

      for(i = 0; i < 6; ++i) {
         // The first four tables are list painters and the last two list views, which take column
         // sizes from columnWidths in setBounds.
         this.orderTables[i] = (ListPainterBase)(i < 4 ? new ListPainterBase() : new ListView());
         this.addChild(this.orderTables[i]);
         this.orderTables[i].setListener((EventSink)this);
         this.orderTables[i].host = this;
         if (i < 4) {
            this.orderTables[i].setListener((EventSink)this);
         }
      }

      this.keyTable = new String[TradePanel3.slotNine + 1][];
      this.valueTable = new String[TradePanel3.slotNine + 1][];
      int count = fieldIndexes.length;
      this.inputFields = new Component[count];
      this.hiddenFields = new Component[count];
      // The light skin gets wider inputs: 15 instead of 13.
      this.fieldWidth = Skin.lightMode ? 15 : 13;
      int gap = Font.lineSpacing * 3;

      for(int index = 0; index < count; ++index) {
         String caption = ListTables.pageLabels[3][fieldIndexes[index]];
         // Input 1 is a text item for the validity, all others are InputField; the casts below for
         // inputs 0 and 2 rely on that split.
         if (index == 1) {
            this.inputFields[index] = ChartRow.createTextItem(caption, gap, this.fieldWidth);
         } else {
            this.inputFields[index] = new InputField(3, caption, null, this.fieldWidth, false);
         }

         this.inputFields[index].paddingLeft = gap;
         this.inputFields[index].pivotX = 3;
         this.inputFields[index].passThrough = true;
         this.addChild(this.inputFields[index]);
         if (index == 0 || index == 2) {
            ((InputField)this.inputFields[index]).mode = InputField.FLAG_NUMERIC;
         }

         this.inputFields[index].listener = this;
      }

      ((InputField)this.inputFields[2]).forwardKeys = true;
      this.detailField = new ChartRow(0, null, null);
      this.createScroller(0);
   }

   /**
    * Maps key to its code through the slotFour table, then looks for that code in column col. With
    * slotFour keys {"Day","Good"} and values {"0","1"}, key "G" maps to "1", and the result is
    * true only if col's list holds "1". Unknown columns or unmapped keys give false.
    */
   private boolean isAllowedValue(String key, int col) {
      boolean found = false;
      if (col >= 0 && col < this.keyTable.length && this.keyTable[col] != null) {
         String mapped = this.translateValue(key, TradePanel3.slotFour, true);
         if (mapped != null) {
            for(int i = 0; i < this.keyTable[col].length; ++i) {
               if (mapped.equals(this.keyTable[col][i])) {
                  found = true;
                  break;
               }
            }
         }
      }

      return found;
   }

   /**
    * Walks the selected portfolio's main records from the last one back, so when several share the
    * uid the latest wins; returns null if nothing matches or no list exists.
    */
   Order findOrderById(long orderId) {
      Portfolio portfolio = (Portfolio)Config.engine.selected;
      ObjectArrayList orders = null;
      if (portfolio != null && portfolio.mainList != null) {
         orders = portfolio.mainList.records;
      }

      if (orders != null) {
         for(int i = orders.size() - 1; i >= 0; --i) {
            Order order = (Order)orders.get(i);
            if (order != null && order.uid == orderId) {
               return order;
            }
         }
      }

      return null;
   }

   /**
    * With reverse set, the first key starting with the given text yields its value; otherwise the
    * first value equal to it yields its key. Only the first hit counts, and with no table or no
    * match the input comes back unchanged.
    */
   String translateValue(String key, int col, boolean reverse) {
      if (col >= 0 && col < this.keyTable.length && this.keyTable[col] != null) {
         for(int i = 0; i < this.keyTable[col].length; ++i) {
            if (reverse && this.keyTable[col][i] != null && this.keyTable[col][i].startsWith(key)) {
               key = this.valueTable[col][i];
               break;
            }

            if (!reverse && this.valueTable[col][i] != null && this.valueTable[col][i].equals(key)) {
               key = this.keyTable[col][i];
               break;
            }
         }
      }

      return key;
   }

   /**
    * Fills slots slotEight down to 0 from the aliases of engine table 15; slot 0 uses a fixed
    * name, slot i uses the exchange name followed by i. Runs on every setBounds and every
    * submitOrder.
    */
   void ensureCapacity(int exchangeId) {
      String name = Engine.nameForId(exchangeId);
      OrderList table = Config.engine.getOrCreateTable(15, ListTables.defaultNames[20], true, false);

      for(int i = TradePanel3.slotEight; i >= 0; --i) {
         String[] parts = Config.split(table.aliasOf(i == 0 ? ListTables.defaultNames[9] : name + i), ",");
         if (parts == null) {
            // A missing alias clears the slot, so lookups on it fall back to the unmapped key.
            this.valueTable[i] = this.keyTable[i] = null;
         } else if (i >= TradePanel3.slotSeven) {
            // From slotSeven upward the entries are plain lists, so key and value share one array.
            this.valueTable[i] = this.keyTable[i] = parts;
         } else {
            // entries come as value,key pairs
            this.keyTable[i] = new String[parts.length / 2];
            // For "Day,0,Good,1" the values are {Day, Good} and the keys {0, 1}; an odd trailing
            // element is dropped by the halving.
            this.valueTable[i] = new String[parts.length / 2];

            for(int pair = 0; pair < this.keyTable[i].length; ++pair) {
               this.keyTable[i][pair] = parts[pair * 2 + 1];
               this.valueTable[i][pair] = parts[pair * 2];
            }
         }
      }

      this.windowId = exchangeId;
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      int glyphHeight = Font.glyphHeight;
      int doubleHeight = Font.doubleHeight;
      int gap = Font.underlineY;
      int top;
      // Without a current order only two gaps are left below the list. With one, the list keeps at
      // least a third: height 600 and gap 20 give max(200, 360) = 360.
      if (this.currentOrder == null) {
         top = height - gap - gap;
      } else {
         top = Math.max(height / 3, height - gap * 12);
      }

      this.detailPanel.setBounds(0, 0, width, top);
      int lowerTop = top + 150;
      int halfWidth = width / 2 - 4;
      // The list views grow with half the width beyond 790: width 1000 gives 120 + 105 = 225.
      int listWidth = columnWidths[0] + (width - 790) / 2;
      this.headerFields[0].setBounds(0, top + 4, width, 20);
      this.headerFields[1].setBounds(0, lowerTop + 4, halfWidth, 20);
      this.headerFields[2].setBounds(halfWidth + 4, lowerTop + 4, halfWidth, 20);
      // Tables 0 and 1 share the left rectangle and tables 2 and 3 the right one.
      this.orderTables[0].setBounds(2, lowerTop + 28, halfWidth, height - lowerTop - 28);
      this.labelFields[1].setBounds(2, lowerTop + 24, halfWidth, 20);
      this.orderTables[1].setBounds(2, lowerTop + 28, halfWidth, height - lowerTop - 28);
      this.orderTables[2].setBounds(halfWidth + 4, lowerTop + 28, halfWidth, height - lowerTop - 28);
      this.labelFields[2].setBounds(halfWidth + 4, lowerTop + 28, halfWidth, 20);
      this.orderTables[3].setBounds(halfWidth + 4, lowerTop + 28, halfWidth, height - lowerTop - 28);
      // Must be updated before setSizes so both list views get the new width.
      columnWidths[1] = (width - 790) / 2;
      this.orderTables[4].setSizes(columnWidths);
      this.orderTables[5].setSizes(columnWidths);
      this.orderTables[4].setBounds(2, top + 28, listWidth, lowerTop - 28);
      this.orderTables[5].setBounds(halfWidth + 4, top + 28, listWidth, lowerTop - 28);
      int mode = this.orderMode;
      Order selected = this.selectedOrder;

      int index;
      for(index = 0; index < 2; ++index) {
         this.tabButtons[index].setBounds(width - (index + 1) * 100, top + 2, 100, 20);
         this.tabButtons[index].setVisibleFlag(this.currentOrder != null);
      }

      for(index = 0; index < 3; ++index) {
         this.headerFields[index].setVisibleFlag(this.currentOrder != null);
      }

      if (selected != null) {
         int flags = selected.getInt(2);
         int side;
         // Flag bits pick the caption set, checked in this order: 32 gives side 2, 16 side 1, and
         // either of bits 1 and 2 side 0; side 1 uses captions 4 and 5, side 2 captions 6 and 7.
         if ((flags & 32) != 0) {
            side = 2;
         } else if ((flags & 16) != 0) {
            side = 1;
         } else if ((flags & 3) != 0) {
            side = 0;
         } else {
            side = -1;
         }

         if (side >= 0) {
            this.labelFields[3].marginLeft = 1;
            this.labelFields[4].marginLeft = 1;
            this.labelFields[3].setName(ListTables.footerTexts[6][3] + ' ' + selected.uid);
            this.actionButtons[4].setName(ListTables.footerTexts[5][side == 0 ? 0 : side * 2 + 2]);
            this.actionButtons[5].setName(ListTables.footerTexts[5][side == 0 ? 1 : side * 2 + 3]);
            // A selected order forces mode -1. That moves the side column to the left half and
            // hides the mode buttons; the quantity and price inputs show beside its Change.
            mode = -1;
         } else {
            // An order with none of these bits is treated as not selected, so its buttons stay
            // hidden.
            selected = null;
         }
      }

      this.actionButtons[4].setVisibleFlag(selected != null);
      this.actionButtons[5].setVisibleFlag(selected != null);
      this.labelFields[3].setVisibleFlag(selected != null);
      this.labelFields[4].setVisibleFlag(selected != null);
      // Modes 1 and 2 keep the column near the right edge; -1, 0, 3 and 4 move it into the left
      // half, at 0 or more.
      int sx = this.bounds[2] - 214;
      if (mode < 0 || mode > 2) {
         sx = Math.max(0, halfWidth - 214);
      }

      this.labelFields[3].setBounds(sx, top + 26, 180, 20);
      this.labelFields[4].setBounds(sx, top + 46, 180, 20);
      this.actionButtons[4].setBounds(sx, top + 70, 180, 24);
      this.actionButtons[5].setBounds(sx, top + 124, 180, 24);

      for(index = 0; index < 2; ++index) {
         // Button 0 shows only in mode 0; button 1 shows unless the mode is 3 or the current order
         // is itself the selected one.
         this.actionButtons[index].setVisibleFlag(this.currentOrder != null && (index == 1 ? mode != 3 && this.currentOrder != selected : mode == 0));
         this.actionButtons[index + 2].setVisibleFlag(mode > 0);
      }

      if (this.orderTables[0] != null && this.orderTables[0].model != null) {
         // The first table model's duration is used as the exchange id to reload the code tables.
         this.ensureCapacity((int)this.orderTables[0].model.getDuration());
      }

      this.actionButtons[0].setBounds(halfWidth + 160, lowerTop, 190, 20);
      this.actionButtons[1].setBounds(160, lowerTop, 190, 20);
      if (this.inputFields != null) {
         for(index = 0; index < 3; ++index) {
            // Modes 1 and 2 stack the three inputs 30 apart; other modes put inputs 0 and 1 on one
            // row (index / 2 is 0) and input 2 on the next.
            this.inputFields[index].setBounds(sx, top + 56 + 30 * (mode != 1 && mode != 2 ? index / 2 : index), index == 1 ? 168 : 180, 20);
            this.inputFields[index].setVisibleFlag(mode == 1 || mode == 2 || index != 1 && mode > 0);
         }

         // A picked order's quantity and price, to type over for its Change: right of its Change and Cancel, at the edge.
         int inputX = Math.max(sx + 190, width - 184);
         for(index = 0; selected != null && index < 3; index += 2) {
            // Width 1000 in mode -1 gives halfWidth 496, sx 282 and inputX max(472, 816) = 816, so
            // both fields are 180 wide; stepping by 2 puts them at top + 70 and top + 124, level
            // with the two buttons.
            this.inputFields[index].setBounds(inputX, top + 70 + 27 * index, Math.min(180, width - inputX - 4), 24);
            this.inputFields[index].setVisibleFlag(true);
         }
      }

      this.actionButtons[2].setBounds(sx, top + 146, 90, 20);
      this.actionButtons[3].setBounds(sx + 100, top + 146, 90, 20);
      this.labelFields[0].setBounds(sx, top + 28, 90, 20);
      this.labelFields[0].setVisibleFlag(mode > 0);

      for(index = 0; index < this.orderTables.length; ++index) {
         this.orderTables[index].setVisibleFlag(this.currentOrder != null);
      }

      for(index = 1; index < 3; ++index) {
         this.labelFields[index].setVisibleFlag(this.currentOrder != null);
      }

   }

   @Override
   public void setItemText(int index, String text) {
   }

   @Override
   public void setItemChecked(int index, boolean checked) {
   }

   @Override
   public void paint(Graphics graphics, int state, int[] clip, int offset, FigurePainter panel) {
      // Redone on every paint so the change and withdraw buttons take tones 20 and 23 of the
      // current stroke before the children are drawn.
      this.actionButtons[4].setZOrder(20);
      this.actionButtons[4].iconIndex = graphics.stroke.tones[20].fillColor;
      this.actionButtons[4].highlighted = true;
      this.actionButtons[5].setZOrder(23);
      this.actionButtons[5].iconIndex = graphics.stroke.tones[23].fillColor;
      this.actionButtons[5].highlighted = true;
      super.paint(graphics, state, clip, offset, panel);
   }

   /**
    * Must run before onDataAt relies on book: it binds the detail list to the "i1" state and the
    * six tables to "om0" to "om5".
    */
   @Override
   public void onResult(ObjectHashMap state, String key) {
      super.onResult(state, key);
      this.detailPanel.loadState(state, "i1");
      this.book = (ColumnModel)this.detailPanel.model;
      this.book.consumer = this;
      this.book.hideZero = true;
      String limit = Config.readSetting("fixlimit");
      if (limit != null) {
         this.fixLimit = Double.parseDouble(limit) / 100.0;
      }

      this.detailPanel.host = this;

      for(int i = 0; i < 6; ++i) {
         this.orderTables[i].loadState(state, "om" + i);
      }

   }

   /**
    * The request carries the action's hash in number 24, the order's texts 0 and 4, the exchange
    * by id and name, quantity, price and the target uid. The text lists the portfolio label, the
    * side label with quantity, symbol and exchange, the validity and the action caption, separated
    * by '|'. subType picks the caption from ListTables.footerTexts[5], and value 1 sets one
    * showPopup flag.
    */
   public void submitOrder(Order order, String orderType, String actionCode, double quantity, double price, String label, boolean confirm, long targetOrderId, int subType) {
      new TextBuilder(512);
      Order request = new Order();
      int exchange = order.getInt(3);
      int actionValue = Portfolio.hash(actionCode);
      this.ensureCapacity(exchange);
      request.setNumber(24, (double)actionValue);
      request.setSegment(0, order.getText(0));
      request.setSegment(2, orderType);
      request.setSegment(3, Engine.nameForId(exchange));
      request.setNumber(3, (double)exchange);
      request.setSegment(4, order.getText(4));
      request.setNumber(5, quantity);
      request.setNumber(6, price);
      request.setLong(9, targetOrderId);
      request.setSegment(24, actionCode == null ? "0" : actionCode);
      request.setSegment(25, label);
      request.setSegment(26, "D");
      request.setSegment(27, "N");
      TextBuilder text = new TextBuilder();
      Portfolio portfolio = (Portfolio)order.refA;
      if (portfolio != null) {
         if (portfolio.extraFields != null && portfolio.extraFields[2] != null) {
            text.append(portfolio.extraFields[2]);
         } else {
            text.append(portfolio.name);
         }
      }

      if (Config.verbose) {
         Indicator2 info = portfolio.info;
         if (info != null && info.names2[1] != null) {
            text.append('|').append(info.names2[1]);
         }
      }

      text.append('|').append(this.translateValue(label, 2, false)).append(' ');
      Config.formatNumber(quantity, 0, 0, false, false, text, true);
      text.append(' ').append(order.getText(4)).append(' ').append(Engine.nameForId(exchange)).append('|');
      // Only the first character of the validity is looked up.
      String validity = order.getText(10);
      if (validity != null && validity.length() > 1) {
         validity = validity.substring(0, 1);
      }

      text.append(this.translateValue(validity, TradePanel3.slotFour, false)).append(' ');
      // The price appears in the confirmation only when the validity's code is in slotSeven's
      // list.
      if (this.isAllowedValue(validity, TradePanel3.slotSeven)) {
         text.append(ListTables.nameList[2]);
         Config.formatNumber(price, 0, 4, false, true, text, true);
      }

      text.append('|').append(ListTables.footerTexts[5][subType]).append(' ').append('?');
      TradePanel3.showPopup(request, 0, text, null, null, -1, this, this.owner, null, subType == 1, true, false);
   }

   @Override
   public void onKeyDown(Event event) {
      event.consume();
   }

   /**
    * Each branch matches one source; only this class's own controls reach the final invalidate,
    * since other sources go to super.onTouch and return.
    */
   @Override
   public void onTouch(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.tabButtons[0]) {
         this.resetButtonClicked();
      } else if (source == this.tabButtons[1]) {
         this.currentOrder = null;
         this.selectedOrder = null;
         this.orderMode = 0;
         this.relayoutBounds();
      } else if (source == this.detailPanel) {
         HitSpot spot = (HitSpot)event.getPayload();
         String label = spot == null ? null : spot.label;
         // An odd click count opens the row menu, or carries out a menu key that resolveCode
         // placed on the spot; an even count picks the row as the current order.
         if (event.getClicks() % 2 == 1) {
            boolean showMenu = true;
            if (label != null) {
               showMenu = false;
               if ("mantc".equals(label) || "mantr".equals(label)) {
                  Order order = spot.tag instanceof Order ? (Order)spot.tag : null;
                  if (order != null) {
                     String status = order.getText(24);
                     // Only rows with no status or status "P" can be changed or withdrawn from
                     // here; quantity is truncated to a whole number.
                     if (status == null || "P".equals(status)) {
                        if ("mantr".equals(label)) {
                           this.submitOrder(order, "rd", "rd", (double)((int)order.getNumberOrZero(5)), order.getNumberOrZero(6), order.getText(2), true, order.uid, 1);
                        } else {
                           this.submitOrder(order, "rc", "rc", (double)((int)order.getNumberOrZero(5)), order.getNumberOrZero(6), order.getText(2), true, order.uid, 0);
                        }
                     }
                  }
               }
            }

            if (showMenu) {
               Config.rootScreen.showItems(spot, 1, this, this.getStrings(spot, false), this.acceptsObject(spot), false, 0, 0);
            }
         } else {
            GlyphRun item = this.detailPanel.getItemAt(this.detailPanel.selectedIndex);
            if (item != null && item instanceof Order) {
               this.currentOrder = (Order)item;
               if (this.currentOrder.refA != null) {
                  for(int index = 0; index < 6; ++index) {
                     if (index != 2 && index != 3) {
                        // Tables 2 and 3 are keyed by matchKey; the rest move to the order's uid
                        // via onTime, and all restart filtered by portfolio name.
                        this.orderTables[index].model.onTime(this.currentOrder.uid);
                     } else {
                        ((ColumnModel)this.orderTables[index].model).matchKey = this.currentOrder.uid;
                     }

                     this.orderTables[index].model.restart();
                     this.orderTables[index].applyFilter(this.kind, this.currentOrder.refA.name);
                  }

                  this.selectedOrder = null;
                  this.orderMode = 0;
                  this.labelFields[0].setName("");
                  // Forces the next onDataAt to rescan the chain for the new current order.
                  this.lastSequence = -1L;
                  this.relayoutBounds();
               }

               String name = this.currentOrder.refA == null ? this.currentOrder.getText(0) : this.currentOrder.refA.name;
            }
         }
      } else if (source != this.orderTables[4] && source != this.orderTables[5]) {
         if (source != this.actionButtons[0] && source != this.actionButtons[1]) {
            if (source == this.actionButtons[2]) {
               int mode = this.orderMode;
               if (this.awaitingReply) {
                  Order order = this.findOrderById((long)this.orderTables[0].model.getDuration());
                  String side = order == null ? null : order.getText(2);
                  int[] error = new int[1];
                  double quantity = Config.parseNumber(this.inputFields[0].getName2(), error);
                  if (error[0] != 0 || quantity != quantity || quantity == 0.0D) {
                  }

                  double price = Config.parseNumber(this.inputFields[2].getName2(), error);
                  // more than four decimal places
                  if (((long)(price * 100000.0D + (price < 0.0D ? -0.1D : 0.1D))) % 10L != 0L) {
                     error[0] = 3;
                  }

                  if (error[0] != 0 || price != price || price == 0.0D) {
                  }

                  String validity = this.translateValue(this.inputFields[1].getName2(), TradePanel3.slotFour, true);
                  double reference = order.getNumberOrZero(26);
                  // Without a stored reference, the instrument's last price is used, and a counter
                  // value if that is missing or not positive.
                  if (reference == 0.0D) {
                     Instrument instrument = (Instrument)Config.engine.getItem(order.getInt(3), order.getText(4));
                     if (instrument != null) {
                        reference = instrument.lastPrice();
                        if (reference != reference || reference <= 0.0D) {
                           reference = instrument.counters[30];
                        }
                     }
                  }

                  if (reference > 0.0D) {
                     // Reference 100, price 105 and limit 0.03 give ratio 0.05, which is held back
                     // once; pressing again with the same price passes.
                     double ratio = (price - reference) / reference;
                     if (this.lastRatio != ratio && Math.abs(ratio) >= this.fixLimit) {
                        // kept, so the same price pressed again is the confirmation that lets it through
                        this.lastRatio = ratio;
                        // Returning here also skips the relayout and the final invalidate.
                        return;
                     }
                  }

                  this.lastRatio = 0.0D;
                  if (side != null && quantity > 0.0D) {
                     this.awaitingReply = false;
                     this.orderMode = 0;
                     this.labelFields[0].setName("");
                     // Modes 3 and 4 send "rb" or "rs" aimed at the order's uid; other modes send
                     // the side code with no target. Quantity is truncated to a whole number.
                     this.submitOrder(order, mode == 3 ? "rb" : (mode == 4 ? "rs" : side), side, (double)((int)quantity), price, validity, true, mode != 3 && mode != 4 ? 0L : order.uid, mode);
                  }
               }

               this.relayoutBounds();
            } else if (source == this.actionButtons[3]) {
               this.orderMode = 0;
               this.labelFields[0].setName("");
               this.relayoutBounds();
            } else if (source != this.orderTables[0] && source != this.orderTables[1]) {
               if (source == this.actionButtons[4]) {
                  if (this.selectedOrder != null) {
                     // Change uses the typed quantity and price, which onDataAt filled from the
                     // selected order when it was chosen.
                     this.submitOrder(this.selectedOrder, "rc", "rc", Config.parseNumber(this.inputFields[0].getName2()), Config.parseNumber(this.inputFields[2].getName2()), this.selectedOrder.getText(2), true, this.selectedOrder.uid, 0);
                  }
               } else if (source == this.actionButtons[5]) {
                  if (this.selectedOrder != null) {
                     // Withdrawal reuses the order's own quantity and price.
                     this.submitOrder(this.selectedOrder, "rd", "rd", this.selectedOrder.getNumberOrZero(5), this.selectedOrder.getNumberOrZero(6), this.selectedOrder.getText(2), true, this.selectedOrder.uid, 1);
                  }
               } else if (source != this.orderTables[1]) {
                  if (source != this.orderTables[2]) {
                     if (source != this.scroller) {
                        super.onTouch(event);
                        return;
                     }

                     // Allocated once; both side counts start at 1.
                     if (this.pendingCounts == null) {
                        this.sideCounts = new int[2];
                        this.pendingCounts = new int[2];

                        for(int index = 0; index < 2; ++index) {
                           this.sideCounts[index] = 1;
                        }
                     }

                     // The batch opens under the scroller, at its left edge and just below its
                     // bottom.
                     Config.protocol.addBatch(Component.mainWidget, this, this.sideCounts, this.pendingCounts, null, this.scroller.absoluteBounds[0], this.scroller.bounds[3] + this.scroller.absoluteBounds[1], ListTables.footerTexts[10], null, null, 0, 0, false, null);
                  }
               }
            } else {
               // Menu keys from tables 0 and 1 arrive through resolveCode; "mantw" sends quantity
               // 0 with caption 3.
               HitSpot spot = (HitSpot)event.getPayload();
               Order order = spot == null ? null : (Order)spot.tag;
               if (order != null) {
                  String label = spot.label;
                  if ("mantc".equals(label)) {
                     this.submitOrder(order, "rc", "rc", order.getNumberOrZero(5), order.getNumberOrZero(6), order.getText(2), true, order.uid, 0);
                  } else if ("mantr".equals(label)) {
                     this.submitOrder(order, "rd", "rd", order.getNumberOrZero(5), order.getNumberOrZero(6), order.getText(2), true, order.uid, 1);
                  } else if ("mantw".equals(label)) {
                     this.submitOrder(order, "rw", "rw", 0.0D, order.getNumberOrZero(6), order.getText(2), true, order.uid, 3);
                  }
               }
            }
         } else {
            this.relayoutBounds();
         }
      } else {
         HitSpot spot = (HitSpot)event.getPayload();
         if (spot != null) {
            String label = spot.label;
         }

         // For the list views only the odd-click menu applies, and getStrings gives them no items.
         if (event.getClicks() % 2 == 1) {
            Config.rootScreen.showItems(spot, 1, this, this.getStrings(spot, false), this.acceptsObject(spot), false, 0, 0);
         }
      }

      this.invalidate();
   }

   /**
    * A pick in a row's menu comes back as its key (Desktop.resolveCode): the row's spot, labelled with the key, goes
    * to the list's handling as a long press does (mantc asks to change the order, mantr to withdraw it).
    */
   @Override
   public int resolveCode(String source, String code, Object data, HitSpot spot, boolean fixPrice) {
      if (spot == null || spot.owner != this.detailPanel && spot.owner != this.orderTables[0] && spot.owner != this.orderTables[1]) {
         return 1001;
      }

      // The key is set only for this one call, so a later touch on the same spot does not act as a
      // menu pick.
      spot.label = code;
      this.onTouch(new ActionEvent(spot.owner, 1, spot, 1));
      spot.label = null;
      return 0;
   }

   @Override
   public void layoutChild(Component panel, int width, int height, int left, Component other) {
      int gap = Font.underlineY;
      // The scroller takes a gap-wide strip on the right; the title row fills from left to it.
      this.scroller.setBounds(width - gap, 0, gap, height);
      this.detailField.setBounds(left, 0, width - gap - left, height);
   }

   @Override
   public void hideChild(Component parent) {
      // Both controls move to the given parent.
      parent.addChild(this.detailField);
      parent.addChild(this.scroller);
   }

   @Override
   public void onDataAt(Object source, long time) {
      // Nothing updates while the panel cannot repaint.
      if (this.repaintable) {
         GlyphRun root = Config.engine.selected;
         if (root != null) {
            this.detailPanel.applyFilter(root.typeIndex, root.name);
         }

         // Time 0 never publishes. With last 100000 and time 125000 the gap is 25000, so it
         // publishes; the absolute value lets a clock going back also trigger it.
         if (time != 0L && Math.abs(time - this.lastRefreshTime) > 20000L) {
            this.lastRefreshTime = time;
            this.publishOrders();
         }

         if (this.currentOrder != null && this.currentOrder.refA != null) {
            Portfolio portfolio = (Portfolio)this.currentOrder.refA;
            if (portfolio != null) {
               portfolio.recalc(false);
            }

            // Scans only when the portfolio reports a newer change than the last scan.
            if (this.lastSequence < portfolio.lastMaxTime) {
               this.lastSequence = portfolio.lastMaxTime;
               ObjectArrayList buys = portfolio.mainList == null ? null : portfolio.mainList.records;
               ObjectArrayList sells = portfolio.sellOrders == null ? null : portfolio.sellOrders.records;
               boolean settled = false;
               Order pending = null;
               if (buys != null) {
                  for(int index = 0; index < buys.size(); ++index) {
                     Order order = (Order)buys.get(index);
                     // The chain is the current order plus any record whose field 9 points at it,
                     // skipping debit codes.
                     if (order != null && (order.uid == this.currentOrder.uid || this.currentOrder.uid == order.getNumberOrZero(9)) && !Portfolio.isDebitCode(order.getText(2))) {
                        boolean closed = false;
                        if (sells != null) {
                           for(int inner = 0; inner < sells.size(); ++inner) {
                              Order fill = (Order)sells.get(inner);
                              // A removal entry (R) whose field 9 points at this order
                              // closes it. If the closed order is the current order itself, the
                              // current order counts as settled.
                              if (fill != null && order.uid == fill.getNumberOrZero(9) && Portfolio.isRollCode(fill.getText(2))) {
                                 if (order.uid != this.currentOrder.uid) {
                                    closed = true;
                                    break;
                                 }

                                 settled = true;
                                 closed = true;
                                 break;
                              }
                           }
                        }

                        // pending holds the last open chain order seen, and a closed later one
                        // clears it again.
                        pending = closed ? null : order;
                     }
                  }
               }

               Order shown = this.selectedOrder;
               // While the current order is still open it stays selected; once removed, the last
               // open follow-up takes over, or null if none.
               this.selectedOrder = settled ? pending : this.currentOrder;
               if (this.selectedOrder != null && this.selectedOrder != shown) {   // its numbers in the inputs its Change sends
                  this.inputFields[0].setName(Config.formatNumber(this.selectedOrder.getNumberOrZero(5), 0, false, new TextBuilder()));
                  this.inputFields[2].setName(Config.formatNumber(this.selectedOrder.getNumberOrZero(6), Config.defaultPrecision, false, new TextBuilder()));
               }
               this.relayoutBounds();
            }
         }

         Engine cache = Config.engine;
         // A negative count marks a page opened without a session; once the engine is ready, flag
         // 9 is processed once and the count goes back to 0.
         if (this.childCount2 < 0 && cache != null && cache.ready) {
            this.childCount2 = 0;
            cache.processFlag(9, false);
         }

         this.invalidate();
      }
   }

   @Override
   public void parseUrl(Object source, boolean reload) {
      // Without a session, onDataAt later triggers the engine once it is ready.
      if (Config.session == null) {
         this.childCount2 = -1;
      }

      this.setText("");
      this.detailField.setName(AppConstants.findMappedValue(this.title));
      // Time 0 refreshes filters and the chain but never publishes.
      this.onDataAt(null, 0L);
   }

   @Override
   public void setKeyEnabled(String key, boolean enabled) {
   }

   @Override
   public void setKeyEnabledAt(String key, boolean enabled, int index) {
   }

   @Override
   public void setActive(boolean active) {
   }

   @Override
   public String[] getStrings(HitSpot spot, boolean forced) {
      boolean fallback = false;
      Order order = spot == null || !(spot.tag instanceof Order) ? null : (Order)spot.tag;
      String[] items;
      if (order == null) {
         items = null;
      } else if (this.detailPanel == spot.owner) {
         String status = ((Order)spot.tag).getText(24);
         items = status != null && !"P".equals(status) ? TradePanel3.pickLabels(order, spot.owner == this.orderTables[2], true) : ListTables.footerTexts[7];
      } else {
         items = this.orderTables[0] == spot.owner ? ListTables.footerTexts[7] : (this.orderTables[1] == spot.owner ? ListTables.footerTexts[8] : (this.orderTables[2] == spot.owner ? TradePanel3.pickLabels(order, spot.owner == this.orderTables[2] ? true : fallback, true) : null));
      }

      return items;
   }

   @Override
   public Component findChild(Component component) {
      return null;
   }

   @Override
   public void onKeyUp(Event event) {
      if (this.busy) {
      }

   }

   void resetButtonClicked() {
   }

   void publishOrders() {
      // Publishes only when the book's row is active for Config.
      if (Config.isActiveFor(this.book != null ? this.book.resolveRow() : null)) {
         GlyphRun root = Config.engine.selected;
         if (root instanceof Portfolio && ((Portfolio)root).mainList != null) {
            OrderList orders = ((Portfolio)root).mainList;
            int size = orders.size();
            int added = 0;
            ObjectArrayList codes = null;

            // Scans from the end; only orders without a portfolio are considered, and codes
            // already in lookupCache are skipped.
            for(int index = size; index >= 0; --index) {
               Order order = (Order)orders.getAt(index);
               if (order != null && order.refA == null) {
                  String code = order.getText(0);
                  boolean known = true;
                  if (code != null && lookupCache.get(code) == null) {
                     synchronized(lookupCache) {
                        lookupCache.put(code, code);
                        known = false;
                     }
                  }

                  if (!known) {
                     if (codes == null) {
                        codes = new ObjectArrayList(50);
                     }

                     codes.add(code);
                     ++added;
                     // At most 48 new codes per call; the rest wait for a later publish, since
                     // they are not yet in the cache.
                     if (added >= 48) {
                        break;
                     }
                  }
               }
            }

            if (added > 0) {
               // The batch goes out only when new codes were found.
               Config.engine.requestChangesFor(9, codes, exchangeCodes, this.book, false);
            }

         }
      }
   }

   @Override
   public void refresh() {
   }

   static {
      // Runs once before any constructor, so fieldIndexes sets the number of inputs at three and
      // columnWidths has both entries before setBounds writes [1].
      tagPrefixes = new String[]{"_p_", "_g_", "_u_", "_s_", "_m_"};
      lookupCache = new ObjectHashMap();
      exchangeCodes = new char[]{'e', 'x', 'o'};
      separator = '~';
      fieldIndexes = new int[]{5, 6, 7};
      columnWidths = new int[]{120, 140};
   }
}
