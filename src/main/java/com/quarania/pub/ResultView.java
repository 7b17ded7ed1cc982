/*
 * Shows one entry, identified by a kind and a name held in session, as a list in detailPanel, with
 * either a header dropdown (tableView) or a mode toolbar on the bar. showEntry updates session and
 * the header or title, then refilters detailPanel and drops the cached engine entry whenever that
 * filter changes. onDataAt looks that entry up in Config.engine, caches it, and repaints only when
 * its minValue stamp passes lastUpdate. onResult turns on detailMode when the restored model is at
 * level 11 or 12. After that, toolbar touches go through switchMode, which rewrites the model
 * level and session before showing the entry again.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.BasePanel;
import com.quarania.and.MoveHistory;
import com.quarania.and.Config;
import com.quarania.and.DropdownList;
import com.quarania.and.Dropdown;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.EventSink;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.ListTables;
import com.quarania.and.Engine;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.GlyphRun;
import com.quarania.and.ListPainterBase;
import com.quarania.and.TextBuilder;
import com.quarania.and.Component;

public class ResultView extends BasePanel {
   /**
    * Set only by onResult, and never cleared here; it picks the toolbar over the tableView header
    * in showEntry, hideChild and layoutChild, and gates getStrings and getStatusStrings.
    */
   boolean detailMode;
   /**
    * Holds the engine lookup result until the detail filter changes, so onDataAt skips repeated
    * findExisting calls.
    */
   Instrument cachedEntry;
   DropdownList toolbar;

   public ResultView() {
      this.tier = 8;
      this.detailPanel = new ListPainterBase();
      // Registering this panel as listener is what routes detailPanel touches into onTouch with
      // detailPanel as the source.
      this.detailPanel.setListener((EventSink) this);
      this.detailPanel.showIcons = true;
      this.detailPanel.wideFirstColumn = true;
      this.tableView = new Dropdown(this);
      this.index = 64;
      this.createScroller(0);
      this.addChild(this.detailPanel);
      this.toolbar = new DropdownList(0, 0, 0);
      // The toolbar reports back to this panel, and onTouch answers its changes by calling
      // switchMode.
      this.toolbar.setLabels(ListTables.dialogTexts[10], this);
      this.toolbar.setWidgetType(0);
   }

   @Override
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      this.detailPanel.setBounds(0, 0, width, height);
   }

   protected void showEntry(int kind, String name, boolean force, boolean refresh) {
      // nothing to do unless forced, the kind matches or the name changed
      if ((!force || kind < 0 || name == null) && (kind < 0 || this.session != null && kind != this.session.typeIndex) && (name == null || this.session != null && name.equals(this.session.name))) {
         return;
      }

      this.kind = kind;
      // The session is created on the first call; later calls change the same GlyphRun in place.
      if(this.session == null){ this.session = new GlyphRun(kind, name);}
      else {
         this.session.name = name;
         this.session.typeIndex = kind;
      }

      if(!this.detailMode){
         this.tableView.setSelected(kind);
         // resolveAlias may yield null, in which case the raw name is shown as the header.
         String title = Config.engine.resolveAlias(kind, name);
         this.tableView.header.setName(title == null?name:title);
         this.tableView.header.invalidate();
      }
      else {
         // In detail mode the title is the toolbar's selected text, a space, then the kind label.
         this.title = (new StringBuilder(String.valueOf(this.toolbar.getSelectedText()))).append(" ").append(Config.kindLabel(kind)).toString();
         this.updateText(this.title, null, 0.0D, 0.0D);
      }

      // Only a real filter change resets state: a null cache and lastUpdate -1 make the next
      // onDataAt look the entry up again and repaint for any non-negative stamp.
      if(this.detailPanel.applyFilter(kind, name) != false){
         this.cachedEntry = null;
         this.lastUpdate = -1L;
         if(refresh){this.refreshIfActive();}
      }
      this.invalidate();
   }

   @Override
   public void appendText(TextBuilder query) {
      Config.appendState(this, this.session, query);
      // Level 12 is written as fieldKeys[0]=1, which setCaption reads back to restore toolbar mode
      // 1.
      if(this.detailPanel.model != null && this.detailPanel.model.getLevel() == 12) {query.append('&').append(AppConstants.fieldKeys[0]).append('=').appendInt(1);}
   }

   @Override
   public void onResult(ObjectHashMap state, String prefix) {
      super.onResult(state, prefix);
      this.detailPanel.loadState(state, "r0");
      this.detailPanel.host = this;
      MoveHistory series = this.detailPanel.model;
      if(series != null && (series.getLevel() == 11 || series.getLevel() == 12)) {
         this.detailMode = true;
         // Level 12 maps to toolbar type 1 and level 11 to type 0, the reverse of the mapping in
         // switchMode.
         this.toolbar.setWidgetType(series.getLevel() == 12?1:0);
      }
   }

   @Override
   public void onKeyDown(Event event) {
      // Every key event stops here with no other handling.
      event.consume();
      event.release();
   }

   @Override
   public void onTouch(ActionEvent event) {
      Object source = event.getSource();
      if(source == this.scroller) {
         // open the menu just below the menu button
         Config.protocol.addBatch(Component.mainWidget, this, null, null, null, this.scroller.absoluteBounds[0], this.scroller.absoluteBounds[1] + this.scroller.bounds[3], null, null, null, 0, 0, false, null);
      } else if(source == this.detailPanel) {
         Object item = event.getPayload();
         if(item instanceof HitSpot) {
            HitSpot hit = (HitSpot)item;
            String link = hit.label;
            if(link == null) {
               // A hit without a link opens the item menu, using the strings from getStrings.
               Config.rootScreen.showItems(hit, event.getCode(), this, this.getStrings(hit, false), true, false, 0, 4064);
            } else {
               // The label is cleared before the action runs, so the same HitSpot does not carry
               // the link into a later touch.
               hit.label = null;
               Config.runAction(this, link, hit.tag, null, hit, false, false, false);
            }
         }
      } else if(source == this.toolbar) {
         this.switchMode();
         this.refreshIfActive();
      }

   }

   @Override
   public void hideChild(Component bar) {
      // The toolbar appears on the bar only in detail mode, and tableView receives the same flag
      // for its own children.
      bar.showChild(this.toolbar, this.detailMode);
      this.tableView.notifyChildren(bar, this.detailMode);
      if(!Config.rootScreen.isCompact()) {
         bar.addChild(this.scroller);
      }

   }

   @Override
   public void layoutChild(Component bar, int width, int height, int left, Component parent) {
      // On non-compact screens the menu button takes the rightmost buttonWidth; e.g. width 300 and
      // buttonWidth 24 place it at x 276 and leave 276 for the rest.
      int buttonWidth = Font.descentLine;
      if(!Config.rootScreen.isCompact()) {
         this.scroller.setBounds(width - buttonWidth, 0, buttonWidth, height);
         width -= buttonWidth;
      }

      if(this.detailMode) {
         this.toolbar.setBounds(left, 0, width - left, height);
      } else {
         this.tableView.layoutItems(bar, left, width - left);
      }

   }

   @Override
   public void onDataAt(Object source, long time) {
      Engine cache = Config.engine;
      if(cache != null) {
         Instrument entry = this.cachedEntry;
         if(this.cachedEntry == null) {
            // Only an Instrument result is cached; any other result is looked up again on the next
            // call.
            GlyphRun found = cache.findExisting(this.session);
            if(found instanceof Instrument) {
               entry = (Instrument)found;
               this.cachedEntry = entry;
            }
         }

         // repaint only when the cached entry has newer data
         if(entry != null) {
            // minValue serves as the entry's update stamp; lastUpdate keeps the last one painted.
            long stamp = ((GlyphRun)entry).minValue;
            if(this.lastUpdate < stamp) {
               this.invalidate();
               this.lastUpdate = stamp;
            }
         }
      }

   }

   @Override
   public void parseUrl(Object target, boolean reload) {
      boolean init = false;
      if(!this.initialized) {
         // Base URL parsing and setCaption run only on the first call, which is then marked by
         // init.
         super.parseUrl(target, reload);
         this.setCaption(this.url);
         this.initialized = true;
         init = true;
      }

      if(target != null) {
         // effective() may yield null, in which case nothing is shown for this target.
         GlyphRun record = ((GlyphRun)target).effective();
         if(record != null) {
            this.showEntry(record.typeIndex, record.name, true, false);
         }
      } else if(init && this.session != null) {
         // On the first call without a target, any saved session is shown again with force so its
         // filter and title are applied.
         this.showEntry(this.session.typeIndex, this.session.name, true, false);
      }

      // A time of 0 makes the panel check at once for data that is already loaded.
      this.onDataAt(null,  0L);
   }

   @Override
   public void setCaption(String query) {
      int mode = Config.parseIntParam(query, AppConstants.fieldKeys[0]);
      // Only mode 1 changes anything; any other value leaves the toolbar as built.
      if(mode == 1) {
         this.toolbar.setWidgetType(1);
         this.toolbar.invalidate();
         this.switchMode();
      }

   }

   @Override
   public boolean dispatchHit(HitSpot hit, int x, int y, Component target, boolean pressed) {
      boolean handled = false;
      // Only hits with bit 13 or 14 set (mask 24576, 0x6000) go to their owner, and a hit without
      // an owner reports unhandled.
      if((hit.order & 24576) != 0) {
         Component hitOwner = hit.owner;
         if(hitOwner == null) {
            return false;
         }

         handled = hitOwner.dispatchHit(hit, x, y, target, pressed);
      }

      return handled;
   }

   @Override
   public String[] getStrings(HitSpot hit, boolean full) {
      return this.detailMode?ListTables.symbolTexts[2]:null;
   }

   @Override
   public GlyphRun lookupRecord(String key) {
      // The key is ignored; the current session is returned for every lookup.
      return this.session;
   }

   @Override
   public Component findChild(Component widget) {
      return null;
   }

   void switchMode() {
      if(this.session != null) {
      int mode = this.toolbar.getWidgetType();
         MoveHistory series = this.detailPanel.model;
         if(series != null && this.session != null) {
            // Toolbar mode 1 asks for model level 12, and any other mode asks for level 11.
            int wanted = mode == 1?12:11;
            if(series.getLevel() != wanted) {
               // On a level change the session is replaced by one of the same kind whose name
               // comes from Instrument.labelFor, with 2048 for mode 1 and 256 otherwise.
               this.session = new GlyphRun(this.session.typeIndex, Instrument.labelFor(mode == 1?2048:256));
            }

            series.setLevel(mode != 1?11:12);
            // The model is flagged as shown only at level 11.
            series.shown = mode != 1;
            this.showEntry(this.session.typeIndex, this.session.name, true, false);
            // Mode 1 loads layout "m_oi", and every other mode loads "m_ot".
            this.detailPanel.loadLayoutPair("me2cf", mode == 1?"m_oi":"m_ot", true);
         }
      }

   }

   @Override
   public String[] getStatusStrings() {
      // In detail mode the status rows are built from the engine record for the session, with 15
      // passed as the row argument.
      return this.detailMode?this.buildRows(Config.engine.findExisting(this.session), 15):null;
   }
}
