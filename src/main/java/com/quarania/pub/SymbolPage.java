/*
 * A panel that shows one symbol's details in a SplitGridView, with a Dropdown symbol selector and
 * two header rows. parseUrl copies the requested record into session. A type-4 session, or any
 * session when Engine has no state provider (which is first turned into type 4), is cut to a root
 * name in title6 and selected7, subscribed to "B" list updates, and then requested; other sessions
 * use session as selected7. onDataAt reads the live item and, when checkTimeout allows, updates
 * text, selects the instrument's first note, filters the detail panel and centres the scroll.
 * Right-label picks call selectByName, and selector or editor input re-enters parseUrl.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.HitSpot;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.Dropdown;
import com.quarania.and.BasePanel;
import com.quarania.and.Instrument;
import com.quarania.and.ShiftIndicator;
import com.quarania.and.SplitGridView;

public class SymbolPage extends BasePanel
{
    /**
     * Name used to fetch the live item and filter the panel; for type-4 sessions it holds the cut
     * root name.
     */
    String title6;
    /**
     * While true, onDataAt keeps moving the selection to the instrument's first note; a manual
     * pick clears it and a new session sets it again.
     */
    boolean autoRefresh;
    /**
     * Record whose engine entry supplies the notes: the session itself for ordinary symbols, or a
     * new type-4 record for the root name.
     */
    GlyphRun selected7;
    ChartRow leftLabel;
    ChartRow rightLabel;
    
    public SymbolPage()
    {
        state = 1;
        tier = 17;
        kind = 17;
        index = 64;
        detailPanel = new SplitGridView();
        detailPanel.setListener(this);
        detailPanel.multiColumn = true;
        detailPanel.wideFirstColumn = true;
        leftLabel = ChartRow.createParentItem(this);
        leftLabel.setName(AppConstants.symbolMenus[0][0]);
        rightLabel = ChartRow.createParentItem(this);
        rightLabel.setName(AppConstants.symbolMenus[1][0]);
        autoRefresh = true;
        // Set so the first adjustScroll centres the detail rows.
        detailPanel.moved = true;
        tableView = new Dropdown(this);
        createScroller(0);

        // add subview
        addChild(detailPanel);
        enabled = true;
    }

    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        detailPanel.setBounds(0, 0, w, h);
    }
    
    @Override
    public void appendText(TextBuilder buffer)
    {
        // The saved state uses title6, which may be the cut root name, creating a session from
        // kind when none exists yet.
        if (null != title6) {

            if (null == session) {
                session = new GlyphRun(kind, title6);
            }

            session.name = title6;
        }

        Config.appendState(this, session, buffer);
    }

    @Override
    public void onResult(ObjectHashMap json, String url)
    {
        super.onResult(json, url);
        // Panel state is read from the "t" entry of the result; precision -1 is then passed to the
        // model.
        detailPanel.loadState(json, "t");
        detailPanel.host = this;
        detailPanel.model.active = true;
        detailPanel.model.setPrecision(-1);
    }

    @Override
    public void onKeyDown(Event event)
    {
        Object source = event.getSource();
        String newText = event.getText();
        
        // Action 1912 comes from the notes menu built in findChild; the pick counts as manual and
        // stops auto-refresh.
        if (source == Component.mainWidget && Component.mainWidget.actionId == 1912) {
            
            GlyphRun set = Config.engine.findExisting(selected7);
            if (set instanceof Instrument) {
                
                selectByName(newText, (Instrument) set, true);
            }
        }
        else if (source == tableView.header) {
            
            Object res = event.getPayload();
            GlyphRun sessionSave = session;
            GlyphRun set = null;
            // A record payload is copied by type and name; otherwise non-blank typed text is
            // parsed with the header's savedBr, and a failed parse leaves no record.
            if (null != res && res instanceof GlyphRun) {
                set = new GlyphRun(((GlyphRun) res).typeIndex, ((GlyphRun) res).name);
            }
            else {              
                
                if (newText != null && newText.trim().length() > 0) {
                    
                    // update item
                    set = new GlyphRun();
                    if (!Config.parseRecord(newText, tableView.header.savedBr, set)) {
                        set = null;
                    }
                }
            }
            // Only a record with a name that differs from the current session triggers a reparse,
            // so re-entering the same symbol does nothing.
            if (null != set && null != set.name && 
                    (null == sessionSave || !sessionSave.sameName(set))) {
                
                // lookup item and call custom parse
                lastUpdate = -1;
                parseUrl(set, false);
                refreshIfActive();
            }
        }
        else if (source == Component.mainWidget && Component.mainWidget.actionId == 1907) {

            // parse editor text
            GlyphRun tl = new GlyphRun();
            // Editor text from action 1907 always reparses when it parses; the header shows the
            // engine's alias when one exists, or else the parsed name.
            if (Config.parseRecord(newText, tableView.index, tl)) {
                String id = Config.engine.resolveAlias(tl.typeIndex, tl.name);
                tableView.header.setName(null == id ? tl.name : id);
                tableView.header.invalidate();

                // lookup item and call custom parse
                lastUpdate = -1;
                parseUrl(tl, false);
                refreshIfActive();
            }
        }
        else {

            // default handling
            Config.runAction(this, newText, null, null, null, Component.mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
        }
    }
    
    @Override
    public void onTouch(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == detailPanel) {
            Object res = event.getPayload();
            if (null == res || !(res instanceof HitSpot)) {
                return;
            }

            HitSpot rec = (HitSpot) res;
            GlyphRun set = (rec.tag instanceof GlyphRun) ? (GlyphRun) rec.tag : null;

            String param = rec.label;
            // A tagged hit spot with a label runs that label as an action once; the label is
            // cleared first, so a later touch on it shows the item menu instead.
            if (set != null && param != null) {

                rec.label = null;

                // split parameters
                Config.runAction(this, param, set, null, rec, false, false, false);
            }
            else {
                Config.rootScreen.showItems((HitSpot) res, event.getClicks(), this, getStrings(rec, false), true, false, 0, 0x600);
            }
        }
        else if (source == scroller) {
            
            Config.protocol.addBatch(Component.mainWidget, this, null, null, null, 
                    scroller.absoluteBounds[0], scroller.absoluteBounds[1] + scroller.bounds[3], null, null, 
                    getStatusStrings(), 0, 2, true, null);
        }        
    }
    
    @Override
    public void hideChild(Component parent)
    {
        parent.addChild(leftLabel);
        parent.addChild(rightLabel);
        tableView.hideChild(parent);
        // Unlike the header rows, the selector adds its own parts through its own hideChild.
        parent.addChild(scroller);
    }

    @Override
    public void layoutChild(Component compT, int w, int h, int iSh, Component current)
    {
        int scW = Font.underlineY;
        scroller.setBounds(w - scW, 0, scW, h);
        // Example with underlineY 10, halfSpace 2, w 320: since 310 is above 120, lW = 40. The
        // scroller takes 310..320, the left label 230 with width 38, and the right label 268 with
        // width 42 up to 310, and the selector gets 230 - iSh.
        int lW = w - scW > scW * 12 ? scW * 4 : 3 * scW - Font.halfSpace - Font.halfSpace;
        leftLabel.setBounds(w - scW - lW - lW, 0, lW - Font.halfSpace, h);       
        rightLabel.setBounds(w - scW - lW - Font.halfSpace, 0, lW + Font.halfSpace, h);
        tableView.layoutItems(compT, iSh, w - iSh - scW - lW - lW);
        int[] field = tableView.header.bounds, name = tableView.tail.bounds;
        if (name[2] < field[2]) {   // the symbol's name beside its field (one unit to the field's two at 320 px): they share alike
            // Example: header width 150 and tail width 50 give half = 100; the header shrinks to
            // 100, and the tail starts 100 past the header's start and still ends where it ended
            // before.
            int half = field[2] + name[2] >> 1;
            tableView.header.setBounds(field[0], field[1], half, field[3]);
            tableView.tail.setBounds(field[0] + half, name[1], name[0] + name[2] - field[0] - half, name[3]);
        }
    }

    @Override
    public void onDataAt(Object object, long tLast)
    {
        Engine engine = Config.engine;
        if (null == engine) {
            return;
        }
        
        // get live item
        GlyphRun item = engine.getItem(kind, title6);
        long minTime = item == null ? -1 : item.clampMinimum(0);

        // check and exit
        if (!checkTimeout(minTime, tLast)) {
            return;
        }

        // save update time
        lastUpdate = minTime;
        
        // update text
        String caption = null;
        // caption is always null here, so it comes from the engine's alias for selected7.
        if (null == caption && selected7 != null) {
            caption = Config.engine.resolveAlias(selected7.typeIndex, selected7.name);
        }
        updateText(selected7 == null ? null : selected7.name, caption, 0.0, 0.0);

        // call sub event
        if (autoRefresh) {
            GlyphRun tL = engine.findExisting(selected7);
            // Only Instrument entries have notes; others skip auto-selection.
            if (tL instanceof Instrument) {
                selectByName(((Instrument) tL).firstNote, (Instrument) tL, false);
            }
        }

        // call for texts
        detailPanel.applyFilter(kind, title6);

        // adjust scroll
        adjustScroll();

        // update text
        invalidate();
    }
    
    @Override
    public void parseUrl(Object object, boolean b)
    {
        // check mode
        boolean isSymbol = false;

        // parse page
        if (!initialized) {

            super.parseUrl(object, b);
            setCaption(urlQuery);

            isSymbol = true;
            initialized = true;
        }

        // create session object
        if (null != object) {
            
            // check object type
            GlyphRun set = ((GlyphRun) object);
            GlyphRun ts = set.effective();
            // A matching session is kept as it is, so the auto-refresh and scroll state survive.
            if (null == session || !session.matchesAny(ts)) {

                // clone context
                session = new GlyphRun(ts);
                autoRefresh = true;
                detailPanel.moved = true;
                lastUpdate = -1;
                isSymbol = true;
            }
        }

        // update context
        if (isSymbol && null != session) {

            // extract session text
            title6 = session.name;

            if (title6 != null) {

                // Without a state provider only the derivatives market (4) lists option chains, a stock's under
                // its name (AppConstants.resolveSymbol): a stock's page shows that root's chain.
                if (Engine.stateProvider == null && 4 != session.typeIndex) {
                    session = new GlyphRun(4, title6);
                }

                // check session type
                String value = title6;
                // Any earlier type-4 subscription is turned off before the new record is chosen.
                if (null != selected7 && 4 == selected7.typeIndex) {
                    Config.engine.updateListParam(selected7.typeIndex, selected7.name, "B", false, false, this);
                }
                // For example, if findSeparator returns 3 for a seven-character name, only its
                // first three characters become title6 and selected7's name, and the request below
                // also uses them.
                if (4 == session.typeIndex) { 

                    // create item
                    int index = Config.findSeparator(value);
                    if (index > 0) {
                        value = value.substring(0, index);
                    }

                    title6 = value;
                    kind = 18;
                    selected7 = new GlyphRun(session.typeIndex, value);

                    Config.engine.updateListParam(selected7.typeIndex, selected7.name, "B", true, false, this);
                } 
                else { // ordinary symbol

                    selected7 = session;
                    kind = 17;
                }

                // set session
                tableView.setSelected(session.typeIndex);
                Config.engine.requestChangesNow(session.typeIndex, value, Engine.CODE_SC_SO);
            }
        }
        
        // Runs on every call, even when nothing was reparsed.
        onDataAt(null, 0);
    }
    
    @Override
    public void setCaption(String query)
    {
        if (query != null) {

            // parse query
            Config.putValue(query, AppConstants.fieldKeys[2]);
        }
    }
    
    /**
     * Moves the detail model to the id listed for a note and shows that note in the right label.
     * Null text or the note already shown does nothing, as does a note whose index is not within
     * sortedIds. A manual call turns auto-refresh off, and an automatic call is ignored once it is
     * off. The model must be a ShiftIndicator, and the reload and rescroll happen only when its
     * lockId differs from the target id.
     */
    void selectByName(String newText, Instrument rec, boolean manual)
    {
        if (newText == null || newText.equals(rightLabel.getName2())) {
            return;
        }

        // lookup quote
        int index = rec.notes.indexOf(newText);
        if (index >= 0 && index < rec.sortedIds.length) {

            // update auto-refresh flag
            if (manual) {
                autoRefresh = false;
            }
            else if (!autoRefresh) {
                return;
            }

            if (((ShiftIndicator) detailPanel.model).lockId != rec.sortedIds[index]) {
                detailPanel.model.onTime(rec.sortedIds[index]);
                detailPanel.reloadLayout();

                // adjust caption label
                rightLabel.setName(newText);
                rightLabel.invalidate();

                // update text
                detailPanel.moved = true;
                adjustScroll();
                invalidate();
            }
        }    
    }
    
    @Override
    public boolean dispatchHit(HitSpot sender, int mod, int p, Component to, boolean b)
    {
        // declare vars
        boolean bLL = false;
        Object tag = sender.tag;

        // test record
        if ((sender.order & 0x0000fe0) != 0
                && tag instanceof GlyphRun) {

            if (b) {
                lastUpdate = -1;
                parseUrl(tag, false);
                refreshIfActive();
            }

            // update
            bLL = true;
        }

        return bLL;
    }

    @Override
    public String[] getStrings(HitSpot rec, boolean b)
    {
        String[] menu = null;
        Object tL = null;
        // The texts are filtered only when the row has more than two entries; otherwise the result
        // is null.
        if (ListTables.symbolTexts[2].length > 2) {

            // get menu
            menu = Config.filterItems(ListTables.symbolTexts[2], this, rec == null ? null : rec.tag, 2);
            tL = null == menu ? null : menu;
        }

        return (String[]) tL;
    }

    @Override
    public GlyphRun lookupRecord(String name)
    {
        // The name is ignored; the current session is always the answer.
        return session;
    }

    @Override
    public Component findChild(Component parent)
    {
        Component pnl = null;
        if (parent == rightLabel) {
            // The notes menu appears only for an Instrument with at least one listed note, and
            // returns through action 1912 to selectByName.
            GlyphRun set = Config.engine.findExisting(selected7);
            if (set instanceof Instrument) {
                // get spread notes
                String[] spreadNotes = Config.listNotes(((Instrument) set).notes);

                // create list menu
                if (null != spreadNotes && spreadNotes.length > 0) {
                    Component.mainWidget.setItemsAndTitle(spreadNotes, spreadNotes, null, parent);
                    Component.mainWidget.setListener(1912, this);
                    pnl = Component.mainWidget;
                }
            }
        } 
        else if (parent == leftLabel) {

            // lookup texts
            String[] texts = AppConstants.symbolMenus[0];

            // create menu
            Component.mainWidget.setItemsAndTitle(texts, texts, null, parent);
            Component.mainWidget.setListener(1914, this);

            // set result
            pnl = Component.mainWidget;
        }

        return pnl;
    }
    
    void adjustScroll()
    {
        // When the rows are taller than the view, the drag offset is set to half the overflow.
        // Example: 20 rows of 30 give max 600, and height 400 minus row height 40 gives vH 360, so
        // the offset is -((360 - 600) >> 1) = 120. The moved flag is not cleared here.
        if (detailPanel.moved && null != detailPanel.model) {
            
            // get size
            int rh = detailPanel.itemHeight;
            int max = detailPanel.model.validCount * rh;
            int vH = bounds[3] - detailPanel.rowHeight;

            // check size and adjust scroll offset
            if (vH < max && 0 != rh) {
                detailPanel.dragDeltaX = -((vH - max) >> 1);
                detailPanel.resetDrag(0, 0);
            }
        }
    }
    
    @Override
    public void setVisibleFlag(boolean visible)
    {
        super.setVisibleFlag(visible);
        
        // check menu
        if (null == selected7) {
            return;
        }

        // This local kind shadows the field and holds selected7's type.
        int kind = selected7.typeIndex;
        String name = selected7.name;

        // check type spread
        if (4 == kind) {

            // follow the visibility for the list updates
            Config.engine.updateListParam(kind, name, "B", visible, false, this);
        }
    }
    
    @Override
    public String[] getStatusStrings()
    {
        GlyphRun set = Config.engine.findExisting(this.session);
        // Status rows come from the engine entry for the current session.
        return buildRows(set, 15);
    }
}
