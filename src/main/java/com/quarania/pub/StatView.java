/*
 * Shows statistics pages for one kind, with groupB picking the kind through switchPage and groupC
 * picking a level through applyLevel. At level 0 or below, an index list, a detail list and a
 * sidebar chart share the area; above 0, leftView or rightView fills it, and indexView and
 * detailPanel stay beside it when the bounds are large. Symbols picked in indexView are kept in
 * pageCache under the kind's name and round-trip through the URL query via appendText and
 * setCaption, together with the level. onDataAt takes the newest stamp from the session record and
 * the visible lists, then relayouts when the index row count changes or repaints when checkTimeout
 * allows. Pointer events reach the chart only at level 0 or below.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.BasePanel;
import com.quarania.and.Config;
import com.quarania.and.EventSink;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.HitSpot;
import com.quarania.and.ActionEvent;
import com.quarania.and.ListTables;
import com.quarania.and.ListView;
import com.quarania.and.Engine;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.GlyphRun;
import com.quarania.and.ListPainterBase;
import com.quarania.and.SplitView;
import com.quarania.and.TextBuilder;
import com.quarania.and.Component;
import com.quarania.and.FigurePainter;

public class StatView extends BasePanel {
   /**
    * Last seen count of valid index rows; setBounds sizes the index list from it.
    */
   int lastRow;
   /**
    * Holds the large flag given to applyLevel; setBounds sets it true when either side exceeds 22
    * bar heights.
    */
   boolean compact;
   SplitView sidebar;
   ListPainterBase leftView;
   ListPainterBase indexView;
   ListPainterBase rightView;
   /**
    * Maps a kind's name to the symbol chosen for that kind's chart.
    */
   ObjectHashMap pageCache = new ObjectHashMap();
   /**
    * Column sizes handed to detailPanel in onResult.
    */
   int[] splitSizes;
   /**
    * Current groupC level; 0 or below means chart mode.
    */
   int level;
   /**
    * Tracks isBelowLimit for the current kind, which picks the groupC label row and the fieldNames
    * row for the level lists.
    */
   boolean flipped;

   public StatView() {
      this.tier = 7;
      this.index = 16;
      this.kind = Config.defaultKind;
      // A saved setting with a name replaces the default kind with the kind interned from its
      // alias.
      GlyphRun saved = Config.getSetting("me2cf", "jcntp", Engine.nameForId(this.kind));
      if(saved != null && saved.name != null) {
         this.kind = Engine.internName(saved.alias);
      }

      this.flipped = isBelowLimit(this.kind);
      // Below-limit kinds use label row 0 for the level selector, and other kinds use row 3.
      this.createGroups(ListTables.fieldNames[this.flipped?0:3], Config.headerTitle(6), null, true, false);
      this.addChild(this.groupC);
      this.detailPanel = new ListView();
      this.addChild(this.detailPanel);
      this.detailPanel.setListener((EventSink) this);
      this.sidebar = new SplitView(false, this);
      this.addChild(this.sidebar.mainView);
      this.sidebar.setVisibleFlag(true);
      this.widgetState = 31;
      this.leftView = new ListPainterBase();
      this.leftView.wideFirstColumn = true;
      this.leftView.setListener((EventSink) this);
      this.indexView = new ListPainterBase();
      this.indexView.wideFirstColumn = true;
      this.indexView.lockedRows = true;
      this.indexView.setListener((EventSink) this);
      this.addChild(this.indexView);
      this.rightView = new ListPainterBase();
      this.rightView.setListener((EventSink) this);
      this.splitSizes = new int[2];
      // Both detail columns start at 80.
      this.splitSizes[1] = this.splitSizes[0] = 80;
      this.clickable = true;
      this.listening = true;
      this.createScroller(0);
   }

   /**
    * true when the kind's name is not in the fieldNames[2] row
    */
   public static boolean isBelowLimit(int kind) {
      return Config.indexOf(Engine.nameForId(kind), ListTables.fieldNames[2]) < 0;
   }

   void ensureCapacity(int newLevel) {
      // rightView is used only for a below-limit kind at level 1; every other level above 0 uses
      // leftView.
      boolean useRight = isBelowLimit(this.kind) && newLevel == 1;
      if(this.session == null) {
         // A missing session is created through switchPage for the current kind before any filter
         // is applied.
         this.switchPage(this.kind);
      }

      this.indexView.applyFilter(this.kind, "indices");
      if(this.session != null) {
         this.detailPanel.applyFilter(this.session.typeIndex, this.session.name);
      }

      if(newLevel > 0){
         // newLevel indexes fieldNames row 4 for non-flipped kinds and row 1 for flipped ones, so
         // it must lie within that row.
         if(useRight) this.rightView.applyFilter(this.kind, ListTables.fieldNames[!this.flipped?4:1][newLevel]);
         else this.leftView.applyFilter(this.kind, ListTables.fieldNames[!this.flipped?4:1][newLevel]);
      }

      if(newLevel <= 0) {
         // In chart mode the sidebar is told the current time so it can pick up fresh data.
         this.sidebar.onDataAt(null, Config.now());
      }

      this.level = newLevel;
      this.invalidate();
   }

   @Override
   public void setLastPoint(int x, int y, int pointer) {
      if(this.level <= 0) {
         // In chart mode pointer moves go to the sidebar; x is made relative to the sidebar's left
         // edge, and y goes through offsetFrom.
         this.sidebar.measureExtra(x - this.sidebar.bounds[0], this.sidebar.offsetFrom(y, this, 1), 1, 0, -1, -1, true);
      }

      super.setLastPoint(x, y, pointer);
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      int glyph = Font.glyphHeight;
      int barHeight = Font.underlineY;
      this.groupC.setBounds(0, height - barHeight, width, barHeight);
      // e.g. with barHeight 20 the threshold is 440, so 480 by 300 counts as large.
      boolean large = width > barHeight * 22 || height > barHeight * 22;
      // applyLevel runs only when the large flag flips, and it calls relayoutBounds.
      if(large != this.compact) {
         this.applyLevel(this.groupC.getWidgetType(), large);
      }

      // A level view on large bounds fills everything above the level bar.
      if(this.level > 0 && !this.compact){
         this.leftView.setBounds(0, 0, width, height - barHeight);
         this.rightView.setBounds(0, 0, width, height - barHeight);
      }
      else {
         int rowHeight = Font.baseline;
         // Index height is a header glyph plus one row per valid index row, capped by the space
         // above the bar; e.g. glyph 16, baseline 20 and 5 rows give 116.
         int indexHeight = Math.min(glyph + rowHeight * this.lastRow, height - barHeight);
         // landscape puts the lists beside the chart, portrait above it
         if(width > height){
            // The side column takes half the width, capped at 12 rows' height; e.g. 800 by 480
            // with rowHeight 20 gives min(400, 240) = 240.
            int sideWidth = Math.min(width / 2, rowHeight * 12);
            this.indexView.setBounds(0, 0, sideWidth, indexHeight);
            this.detailPanel.setBounds(0, indexHeight, sideWidth, height - barHeight - indexHeight);
            this.sidebar.setBounds(sideWidth, 0,width - sideWidth, height - barHeight);
            this.leftView.setBounds(sideWidth, 0,width - sideWidth, height - barHeight);
            this.rightView.setBounds(sideWidth, 0,width - sideWidth, height - barHeight);
         }
         else {
            // The split sits at half the height, or lower when two glyphs plus seven line spacings
            // need more room.
            int splitY = Math.max(height / 2, glyph + Font.lineSpacing * 7 + glyph);
            this.indexView.setBounds(0, 0, width, indexHeight);
            this.detailPanel.setBounds(0, indexHeight, width, splitY - indexHeight);
            this.sidebar.setBounds(0, splitY, width, height - splitY - barHeight);
            this.leftView.setBounds(0, splitY, width, height - splitY - barHeight);
            this.rightView.setBounds(0, splitY, width, height - splitY - barHeight);
         }
      }

   }

   @Override
   public void setTouchDown(int x, int y, int pointer, int button, boolean cancelled) {
      if(this.level <= 0) {
         // In chart mode presses are converted into sidebar coordinates and forwarded before the
         // base handling, which always receives false for cancelled.
         this.sidebar.measureExtra(this.sidebar.offsetFrom(x, this, 0), this.sidebar.offsetFrom(y, this, 1), 3, 2, -1, -1, false);
      }

      super.setTouchDown(x, y, pointer, button, false);
   }

   @Override
   public void clearChangeFlags(int x, int y, int button, int pointer, boolean longPress, boolean repeat) {
      if(this.level <= 0) {
         // Releases in chart mode reach the sidebar with the button and long-press flag.
         this.sidebar.measureExtra(this.sidebar.offsetFrom(x, this, 0), this.sidebar.offsetFrom(y, this, 1), 2, button, -1, -1, longPress);
      }

      super.clearChangeFlags(x, y, button, pointer, longPress, repeat);
   }

   @Override
   public void paint(Graphics graphics, int flags, int[] clip, int depth, FigurePainter panel) {
      // The sidebar syncs with the graphics before the base paint draws the children.
      this.sidebar.syncBoard(graphics);
      super.paint(graphics, flags, clip, depth, panel);
   }

   @Override
   public void appendText(TextBuilder query) {
      // Kind-only state is written with a null name; symbols and level are added only when that
      // state produced text.
      Config.appendState(this, new GlyphRun(this.kind, null), query);
      if(query.length() > 0) {
         String[] keys = Config.paramKeys(6);
         if(keys != null) {
            for(int k = 0; k < keys.length; ++k) {
               String key = keys[k];
               String symbol = (String)this.pageCache.get(key);
               if(symbol != null) {
                  // only symbols that differ from the default go into the query
                  String fallback = Config.defaultSymbol(Engine.internName(key));
                  if(fallback != null && !fallback.equals(symbol)) {
                     // Each entry takes the form "&i", key, "=", symbol, and setCaption parses it
                     // back under the same "i" prefix.
                     query.append("&i").append(key).append('=').append(symbol);
                  }
               }
            }
         }

         if(this.level > 0) {
            // Level 0 and below are left out, and setCaption then leaves the level unchanged.
            query.append('&').append(AppConstants.fieldKeys[2]).append('=').appendInt(this.level);
         }
      }

   }

   @Override
   public void onResult(ObjectHashMap state, String prefix) {
      super.onResult(state, prefix);
      this.sidebar.setOwner(this.owner);
      // Each list restores from its own prefix: "i" for leftView, "t" for detailPanel, "n" for
      // indexView and "s" for rightView.
      this.leftView.loadState(state, "i");
      this.leftView.model.caption = "D";
      this.detailPanel.loadState(state, "t");
      this.detailPanel.host = this;
      // The shared splitSizes array becomes detailPanel's column sizes.
      this.detailPanel.setSizes(this.splitSizes);
      this.detailPanel.model.setFrozen(true);
      this.detailPanel.model.setGroupId(0);
      this.detailPanel.model.setFrozen(true);
      this.indexView.loadState(state, "n");
      this.rightView.loadState(state, "s");
   }

   @Override
   public void onTouch(ActionEvent event) {
      Object source = event.getSource();
      if(source == this.scroller) {
         Config.protocol.addBatch(Component.mainWidget, this, null, null, null, this.scroller.absoluteBounds[0], this.scroller.absoluteBounds[1] + this.scroller.bounds[3], null, null, null, 0, 0, false, null);
      } else if(source == this.groupB) {
         // A kind chosen from groupB switches the page, then parseUrl(null, false) reapplies
         // filters and refreshes data.
         this.switchPage(Config.kindForLabel(this.groupB.getSelectedText()));
         this.parseUrl(null, false);
         Config.notifyChange(128);
      } else if(source == this.groupC) {
         // The current compact value is passed, so only the level can trigger applyLevel's work.
         this.applyLevel(this.groupC.getWidgetType(), this.compact);
         Config.notifyChange(128);
      } else if(source == this.detailPanel || source == this.leftView || source == this.rightView || source == this.indexView) {
         Object item = event.getPayload();
         if(item != null && item instanceof HitSpot) {
            HitSpot hit = (HitSpot)item;
            String link = hit.label;
            // Links are followed only from leftView, rightView and indexView; a detailPanel hit
            // that has a label falls through to the later branches.
            if(link != null && (source == this.leftView || source == this.rightView || source == this.indexView)) {
               hit.label = null;
               Config.runAction(this, link, hit.tag, null, hit, false, false, false);
            } else if(event.getCode() != 1 && source != this.leftView && source != this.rightView && (this.sidebar.session == null || !this.sidebar.session.equals(hit.tag))) {
               // picking an index shows it in the sidebar chart
               if(source == this.indexView) {
                  // The tag is copied into a new sidebar session, data is requested for it, and
                  // the name is stored in pageCache under the kind's name so appendText can write
                  // it out; lastUpdate -1 forces the sidebar to repaint.
                  GlyphRun picked = (GlyphRun)hit.tag;
                  if(picked != null && picked.name != null) {
                     this.sidebar.session = new GlyphRun(picked);
                     Config.engine.processFlag(picked.typeIndex, false);
                     Config.engine.requestChangesNow(picked.typeIndex, picked.name, Engine.CODE_SB_SC_SI);
                     this.pageCache.put(Engine.nameForId(picked.typeIndex), picked.name);
                     this.sidebar.lastUpdate = -1L;
                     this.sidebar.onDataAt(null, Config.now());
                     this.sidebar.invalidate();
                  }
               }
            } else {
               // The menu gets the full string set except for leftView hits.
               Config.rootScreen.showItems(hit, event.getCode(), this, this.getStrings(hit, source != this.leftView), true, false, 0, 4064);
            }
         }
      }

   }

   @Override
   public void hideChild(Component bar) {
      bar.addChild(this.groupB);
      // childWidget lets the kind dropdown point back to this panel.
      this.groupB.childWidget = this;
      if(!Config.rootScreen.isCompact()) {
         bar.addChild(this.scroller);
      }

   }

   @Override
   public void layoutChild(Component bar, int width, int height, int left, Component parent) {
      // On non-compact screens the menu button takes the rightmost buttonWidth, and groupB fills
      // the rest from left.
      int buttonWidth = Font.descentLine;
      if(!Config.rootScreen.isCompact()) {
         this.scroller.setBounds(width - buttonWidth, 0, buttonWidth, height);
         width -= buttonWidth;
      }

      this.groupB.setBounds(left, 0, width - left, height);
   }

   @Override
   public void onDataAt(Object source, long time) {
      Engine cache = Config.engine;
      // latest starts at -1 and becomes the newest stamp among the session record and the lists in
      // use.
      long latest = -1L;
      GlyphRun current = Config.engine.findExisting(this.session);
      if(current != null) {
         latest = current.minValue;
      }

      // Chart mode and large bounds show the side lists, so the sidebar, detail, index and right
      // view stamps all count.
      if(this.level <= 0 || this.compact) {
         this.sidebar.onDataAt(source, time);
         latest = Math.max(latest, this.sidebar.lastUpdate);
         if(this.detailPanel.model != null) {
            latest = Math.max(latest, this.detailPanel.model.lastSync);
         }

         if(this.indexView.model != null) {
            latest = Math.max(latest, this.indexView.model.lastSync);
         }

         if(this.rightView.model != null) {
            latest = Math.max(latest, this.rightView.model.lastSync);
         }
      }

      if(this.level > 0) {
         // The level list is chosen by the same rule as in applyLevel.
         ListPainterBase shown = isBelowLimit(this.kind) && this.level == 1 ? this.rightView : this.leftView;
         if(shown.model != null) {
            latest = Math.max(latest, shown.model.lastSync);
         }
      }

      // switchPage sets childCount2 to -1, so after a page change this asks the engine to
      // processFlag the session's type once the engine reports ready.
      if(this.childCount2 < 0 && cache != null && cache.ready && this.session != null) {
         this.childCount2 = -1;
         Config.engine.processFlag(this.session.typeIndex, false);
      }

      // a changed index row count needs a new layout
      if((this.level <= 0 || this.compact) && this.indexView != null && this.indexView.model != null && this.lastRow != this.indexView.model.validCount) {
         // e.g. a change from 4 to 6 index rows grows the index list by two rows, so bounds are
         // recomputed before the repaint.
         this.lastRow = this.indexView.model.validCount;
         this.lastUpdate = latest;
         this.relayoutBounds();
         this.invalidate();
      } else if(this.checkTimeout(latest, time)) {
         this.lastUpdate = latest;
         this.invalidate();
      }

   }

   @Override
   public void parseUrl(Object target, boolean reload) {
      if(!this.initialized) {
         // While uninitialized, the base parse runs and the URL query is applied to pageCache,
         // kind and level.
         super.parseUrl(target, reload);
         this.setCaption(this.urlQuery);
      }

      if(target != null && target instanceof GlyphRun) {
         // Only a GlyphRun target switches the page, to its kind.
         this.switchPage(((GlyphRun)target).typeIndex);
      }

      this.setText(Config.kindLabel(this.kind));
      // Filters are reapplied at the current level even when nothing changed.
      this.ensureCapacity(this.level);
      this.onDataAt(null, 0L);
   }

   @Override
   public void setCaption(String query) {
      if(query != null) {
         String[] keys = Config.paramKeys(6);
         if(keys != null) {
            for(int k = 0; k < keys.length; ++k) {
               String key = keys[k];
               // Each paramKeys(6) key is read from the query under an "i" prefix, matching
               // appendText.
               String symbol = Config.extractParam(query, "i" + key);
               if(symbol != null) {
                  this.pageCache.put(key, symbol);
               }
            }
         }

         int requestedKind = Engine.internName(Config.extractParam(query, "c"));
         // Only a positive kind that differs from the current one switches the page.
         if(requestedKind > 0 && requestedKind != this.kind) {
            this.switchPage(requestedKind);
         }

         int requestedLevel = Config.parseIntParam(query, AppConstants.fieldKeys[2]);
         // A negative parse result leaves the level alone; any other value updates both the
         // selector and the layout.
         if(requestedLevel >= 0) {
            this.groupC.setWidgetType(requestedLevel);
            this.applyLevel(requestedLevel, this.compact);
         }
      }

   }

   @Override
   public String[] getStrings(HitSpot hit, boolean full) {
      // A full menu uses row 12; otherwise row 1 applies only for a GlyphRun tag enabled under 7,
      // and row -1 yields null.
      int row = !full?(hit != null && hit.tag != null && hit.tag instanceof GlyphRun && Config.isEnabled(7, (GlyphRun)hit.tag)?1:-1):12;
      return row >= 0 && row < ListTables.symbolTexts.length?Config.filterItems(ListTables.symbolTexts[row], this, hit != null?hit.tag:null, full?1:0):null;
   }

   void switchPage(int newKind) {
      // A session without a name counts as none, so the page is rebuilt even when newKind equals
      // kind.
      boolean noSession = this.session == null || this.session.name == null;
      int newLevel = this.level;
      if(newKind >= 0 && (noSession || newKind != this.kind)) {
         this.kind = newKind;
         // The page session gets a fixed name, and the sidebar symbol is reloaded for the new
         // kind.
         this.session = new GlyphRun(newKind, "$$STAT");
         this.loadPageState(newKind);
         this.childCount2 = -1;
         this.groupB.selectByText(Config.labelIn(newKind, Config.kindList(6)));
         this.groupB.invalidate();
         boolean below = isBelowLimit(this.kind);
         if(this.flipped != below) {
            this.flipped = below;
            this.groupC.setLabels(ListTables.fieldNames[!below?3:0], this);
            // the label lists are offset by one, so keep the same entry selected
            if(newLevel > 0) {
               // e.g. level 2 becomes 3 when switching to a below-limit kind, and 3 becomes 2 when
               // switching back.
               if(below) {
                  ++newLevel;
               } else {
                  --newLevel;
               }
            }

            this.groupC.invalidate();
         }

         this.groupC.setWidgetType(newLevel);
         this.applyLevel(newLevel, this.compact);
         this.setText(Config.kindLabel(newKind));
         Config.selectKind(newKind);
         // Only a switch away from a named session with an owner reports change 8, so the first
         // page set up does not notify.
         if(!noSession && this.owner != null) {
            Config.notifyChange(8);
         }
      }

   }

   void applyLevel(int newLevel, boolean large) {
      // A call with the same level and flag does nothing, so repeated selector events cost no
      // relayout.
      if(newLevel != this.level || large != this.compact) {
         this.compact = large;
         if(newLevel <= 0){
            // Chart mode hides both level lists and brings back the detail, index and chart views.
            this.showChild(this.leftView, false);
            this.showChild(this.rightView, false);
            this.addChild(this.detailPanel);
            this.addChild(this.indexView);
            this.addChild(this.sidebar.mainView);
            this.sidebar.setVisibleFlag(true);
            this.indexView.setVisibleFlag(true);
            this.leftView.setVisibleFlag(false);
            this.rightView.setVisibleFlag(false);
         }
         else {
            // At a level above 0, detailPanel and indexView stay only on large bounds, while the
            // chart is always hidden.
            this.showChild(this.detailPanel, large);
            this.showChild(this.indexView, large);
            this.showChild(this.sidebar.mainView, false);
            boolean useRight = isBelowLimit(this.kind) && newLevel == 1;
            this.showChild(this.leftView, !useRight);
            this.showChild(this.rightView, useRight);
            this.rightView.setVisibleFlag(useRight);
            this.leftView.setVisibleFlag(!useRight);
            this.sidebar.setVisibleFlag(false);
         }

         // Filters are applied before relayoutBounds, so setBounds lays out the newly chosen set
         // of views.
         this.ensureCapacity(newLevel);
         this.relayoutBounds();
         this.invalidate();
      }

   }

   @Override
   public void onEnabledChanged(boolean visible) {
      if(this.leftView != null) {
         this.leftView.onEnabledChanged(visible);
      }

      super.onEnabledChanged(visible);
   }

   @Override
   public void setLastPos(int x, int y) {
      if(this.level <= 0) {
         if(x == -1 && y == -1) {
            // The (-1, -1) pair goes to the sidebar unconverted rather than through offsetFrom.
            this.sidebar.measureExtra(-1, -1, 0, 0, -1, -1, false);
         } else {
            this.sidebar.measureExtra(this.sidebar.offsetFrom(x, this, 0), this.sidebar.offsetFrom(y, this, 1), 0, 0, -1, -1, false);
         }
      }

      super.setLastPos(x, y);
   }

   void loadPageState(int pageKind) {
      // The symbol comes from pageCache under the kind's name, and the kind's default is used when
      // none is cached.
      String symbol = (String)this.pageCache.get(Engine.nameForId(pageKind));
      if(symbol == null) {
         symbol = Config.defaultSymbol(pageKind);
      }

      GlyphRun record = new GlyphRun();
      Config.parseRecord(symbol, pageKind, record);
      this.sidebar.session = record;
      // Data is requested only when parsing produced a name; otherwise the sidebar keeps the empty
      // record.
      if(record != null && record.name != null) {
         Config.engine.processFlag(record.typeIndex, false);
         Config.engine.requestChangesNow(record.typeIndex, record.name, Engine.CODE_SB_SC_SI);
         this.sidebar.lastUpdate = -1L;
         this.sidebar.onDataAt(null, Config.now());
         this.sidebar.invalidate();
      }

   }

   @Override
   public void setDrawBackground(boolean drawBackground) {
      this.drawBackground = drawBackground;
      // Turning the background on while the chart is pressed resets its cursor to (-1, -1).
      if(drawBackground && this.sidebar != null && this.sidebar.mainView.pressCount > 0) {
         this.sidebar.mainView.setCursor(-1, -1);
      }

   }

   @Override
   public void setVisibleFlag(boolean visible) {
      if(this.sidebar != null) {
         // The sidebar may show only in chart mode, and leftView only at a level above 0.
         this.sidebar.setVisibleFlag(visible && this.level <= 0);
      }

      if(this.leftView != null) {
         this.leftView.setVisibleFlag(visible && this.level > 0);
      }

      super.setVisibleFlag(visible);
   }

   @Override
   public void reset() {
      // Teardown runs only while not disposed; children are reset and then dropped, so the null
      // checks in setVisibleFlag, onEnabledChanged and setDrawBackground skip them afterwards.
      if(!this.disposed) {
         this.repaintable = false;
         if(this.sidebar != null) {
            this.sidebar.reset();
         }

         this.sidebar = null;
         if(this.leftView != null) {
            this.leftView.reset();
         }

         this.leftView = null;
         this.splitSizes = null;
         super.reset();
      }

   }
}
