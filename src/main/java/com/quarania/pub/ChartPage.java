/*
 * A panel that pairs a ChartView grid with three header rows (the owner view, the left label and
 * the right label), all driven by one label table shared by every instance. parseUrl works out the
 * session name and type from the URL, from the table defaults or from a passed GlyphRun, and hands
 * them to setLevel. setLevel refreshes the captions and, when the type or name changes, builds a
 * new session and asks the engine for data. onDataAt later polls the engine table, sends per-slot
 * requests, and forwards to the grid when checkTimeout allows it. The grid mode picks a label from
 * labels[1] and request text from labels[2] or labels[3]. findChild builds the popup for whichever
 * header row was tapped, and onKeyDown applies the selection.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.ChartView;
import com.quarania.and.Engine;
import com.quarania.and.MathUtil;
import com.quarania.and.GlyphRun;
import com.quarania.and.OrderList;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.HitSpot;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.ListMenu;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.BasePanel;

public class ChartPage extends BasePanel
{
    /**
     * Request text held while the grid is not in cached mode; onDataAt sends it to the table slots
     * once the table has rows, then clears it.
     */
    String pendingText;
    /**
     * Last name passed to setLevel; used to detect a change and to preselect the matching entry in
     * the left-label menu.
     */
    String currentText;
    /**
     * Time of the last per-slot request round in cached mode; setLevel zeroes it together with
     * lastCount so the next onDataAt issues a new round.
     */
    long lastUpdate2;
    int lastCount;
    /**
     * Minimum gap between request rounds while the row count stays the same; starts at 0 and is
     * set to 75000 or 750 from the engine's answer for the last slot requested.
     */
    int refreshDelay;
    ChartRow leftLabel;
    ChartRow rightLabel;
    ListMenu dropdown;
    ChartView grid;

    /**
     * Shared by all instances and created lazily by Config.ensureMenu in findChild; its selections
     * come back through onKeyDown.
     */
    protected static ListMenu menu;
    
    /**
     * Loaded once, by the first instance built; row 0 gives the default name and type name used by
     * parseUrl, row 1 the mode labels, and rows 2 and 3 the request texts per mode.
     */
    static String[][] labels;
    /**
     * Entry count of labels[1], or 0 when the table or that row is missing.
     */
    static int labelCount;
    
    public ChartPage()
    {
        tier = 10;

        pending = true;
        ownerView = ChartRow.createParentItem(this);
        leftLabel = ChartRow.createParentItem(this);
        rightLabel = ChartRow.createParentItem(this);
        dropdown = new ListMenu(this);
        widgetState = 0x1f;

        // Later instances reuse the table already loaded instead of reading Config again.
        if (labels == null) {
            labels = Config.loadTable(AppConstants.hashMapKey);
            labelCount = labels == null || labels[1] == null ? 0 : labels[1].length;
        }

        // add grid for widget to show it
        grid = new ChartView(this, false);
        // The constructor needs a loaded table with a non-empty row 1; the grid starts with the
        // first mode label as its separator.
        grid.separator = labels[1][0];
        addChild(grid);
        createScroller(0);
    }
    
    /**
     * Returns the request text for a grid mode, from row 3 when the grid caches and from row 2
     * otherwise, and shows that mode's label in the right label. Modes from 9 on read label index
     * mode - 1, so mode 10 shows labels[1][9]. A mode outside the row returns null and leaves the
     * label unchanged.
     */
    String ensureCapacity(int mode)
    {
        String text = null;
        String[] labelList = labels[grid.cacheEnabled ? 3 : 2];
        
        if (mode >= 0 && mode < labelList.length) {
            text = labelList[mode]; // get text
            // modes from 9 on are shifted by one against the label list
            int iOff = mode >= 9 ? 1 : 0;
            rightLabel.setName(labels[1][mode - iOff]);
        }

        return text;
    }
    
    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        // The grid always fills the whole panel.
        grid.setBounds(0, 0, w, h);
    }
    
    @Override
    protected void setLevel(int type, String name, boolean refresh)
    {
        if (name == null) {
            return;
        }

        // remember whether the kind is valid
        boolean df = Config.isValidKind(0, type);
        String sS = null;
        String caption = null;

        // look up symbol text
        sS = !df ? null : Config.resolveAlias(name);
        if (sS == null) {
            sS = name;
        }
        caption = !df ? ListTables.defaultNames[18] : Config.kindLabel(type);
        
        // set text
        if (null == caption) {
            caption = Engine.nameForId(type);
        }

        // Update panel caption
        caption = leftLabel.bounds[2] == 0 ? sS : caption;
        ownerView.setName(caption);
        ownerView.invalidate();

        // set text
        leftLabel.setName(sS);
        setText(sS);

        // check changes
        if (type != kind || (name != null && !name.equals(currentText))) {

            // set context
            currentText = name;
            // The new session is shared with the grid so both read the same engine table.
            session = new GlyphRun(type, name);
            kind = type;

            // update search    
            grid.session = session;
            grid.cacheEnabled = df;
            // Flat sorting only applies to cached kinds whose name starts with a digit, such as
            // "7ABC".
            grid.flatSort = df && name.length() > 0 && Character.isDigit(name.charAt(0));
            String text = ensureCapacity(grid.mode);

            // check type
            if (!df) {

                Config.engine.requestChangesNow(type, name, Engine.CODE_LS);
                pendingText = text;
            } 
            else {

                Config.engine.processFlag(type, false);

                // A null text means the current mode is outside the request row, so no mode
                // request is made.
                if (null != text) {
                    Config.engine.requestChangesNow(type, name, text.toCharArray());
                }
            }
            
            // refresh layout
            if (refresh) {
                refreshIfActive();
            }

            // refresh label
            leftLabel.invalidate();

            // reset times
            lastUpdate2 = lastCount = 0;
            lastUpdate = -1;
            childCount2 = -1;
            onDataAt(null, 0);

            // invalidate
            invalidate();
        }
    }

    @Override
    public void appendText(TextBuilder buffer)
    {
        Config.appendState(this, session, buffer);

        // The mode is added only after a non-empty state, as a field named by fieldKeys[0], which
        // setCaption later reads back.
        if (buffer.length() > 0) {
            buffer.append('&').append(AppConstants.fieldKeys[0]).append('=').appendInt(grid.mode);
        }
    }
    
    @Override
    public void onResult(ObjectHashMap json, String url)
    {
        super.onResult(json, url);
        // The owner set by the superclass is passed on to the grid.
        grid.owner = owner;
    }
    
    @Override
    public void onKeyDown(Event event)
    {
        Object source = event.getSource();
        String text = event.getText();
        
        // A pick from the shared left-label menu keeps the kind and switches to the chosen name,
        // with a layout refresh.
        if (source == menu) {

            setLevel(kind, text, true);
        } else if (source != null && source == rootMenu) {

            resetTo(text);
        } 
        else if (source == dropdown) {

            // enumerate listMenu values
            String selText = null;
            String[] v = labels[1];
            // The chosen label's index becomes the grid mode, and indexes from 8 on are shifted by
            // one: picking index 8 gives mode 9, and ensureCapacity(9) then reads labels[1][8]
            // again. A text matching no label changes nothing.
            for (int c = 0; c < v.length; ++c) {
                if (text.equals(v[c])) {
                    int iOff = c >= 8 ? 1 : 0;
                    grid.mode = c + iOff;
                    grid.separator = text;
                    selText = ensureCapacity(c + iOff);
                    refreshIfActive();
                    break;
                }
            }

            // update text values
            if (null != selText) {
                // A cached grid requests the new mode text at once; otherwise onDataAt sends it
                // later with the slot requests.
                if (grid.cacheEnabled) {
                    Config.engine.requestChangesNow(session.typeIndex, session.name, selText.toCharArray());
                } else {
                    pendingText = selText;
                }
                lastUpdate = -1;
                onDataAt(null, 0);
                rightLabel.setName(text);
                rightLabel.invalidate();
            }
        } 
        else {

            // default handling
            super.onKeyDown(event);
        }
    }

    @Override
    public void onTouch(ActionEvent event)
    {
        Object source = event.getSource();

        // The batch is anchored at the scroller's bottom-left corner.
        if (source == scroller) {

            Config.protocol.addBatch(Component.mainWidget, this, null, null, null, scroller.absoluteBounds[0], scroller.absoluteBounds[1] + scroller.bounds[3], null, null, null, 0, 0, false, null);
        } 
        else if (source == grid) {

            Object res = event.getPayload();
            // Only hit spots tagged with a GlyphRun open the item view; anything else is ignored.
            if (null == res || !(res instanceof HitSpot)) {
                return;
            }

            HitSpot rec = (HitSpot) res;
            GlyphRun set = rec.tag instanceof GlyphRun ? (GlyphRun) rec.tag : null;
            if (null == set) {
                return;
            }

            Config.storeItem(32, rec.tag instanceof GlyphRun ? (GlyphRun) rec.tag : null);
            // For kind 12 the current session name is also stored globally before the items are
            // shown.
            if (kind == 12 && session != null) {
                Config.selectedName = session.name;
            }
            // In compact mode the click count is always passed as 1.
            Config.rootScreen.showItems((HitSpot) res, Config.rootScreen.isCompact() ? 1 : event.getClicks(), this, getStrings(rec, false), true, false, 0, 0xfe0);
        }
    }
    
    @Override
    public void hideChild(Component parent)
    {
        parent.addChild(ownerView);
        parent.addChild(leftLabel);
        parent.addChild(rightLabel);
        // The scroller is added only outside compact mode, matching layoutChild, which reserves
        // its width only then.
        if (!Config.rootScreen.isCompact()) {
            parent.addChild(scroller);
        }
    }

    @Override
    public void layoutChild(Component compT, int w, int h, int iSh, Component current)
    {
        // Example with scW 10, underlineY 5, w 400, iSh 0, not compact: the scroller takes
        // 390..400 and w becomes 390, sc = 10 + 195 = 205, and iLW = min(20, 102) = 20. Since 390
        // is at least 140, the owner view gets 0..20, the left label 20..205 and the right label
        // 205..390.
        int scW = Font.descentLine;
        if (!Config.rootScreen.isCompact()) {
            scroller.setBounds(w - scW, 0, scW, h);
            w -= scW;
        }
        int sc = scW + ((w - iSh) >> 1);
        int iOcc = Font.underlineY << 2;
        int iLW = iOcc > ((sc) >> 1) ? ((sc) >> 1) : iOcc;

        // A narrow panel collapses the left label to zero size at the right edge; the owner view
        // then takes the whole left part and shows the left label's text.
        if (w - iSh < 14 * scW) {

            ownerView.setBounds(iSh, 0, sc, h);
            leftLabel.setBounds(w, 0, 0, 0);
            ownerView.setName(leftLabel.getName2());
        }
        else {

            ownerView.setBounds(iSh, 0, iLW, h);
            leftLabel.setBounds(iSh + iLW, 0, sc - iLW, h);

            // Kind 12 always uses defaultNames[18] here, even though setLevel decides this from
            // the kind's validity.
            String caption = 12 == kind ? ListTables.defaultNames[18] : Config.kindLabel(kind);
            if (null == caption) {
                caption = Engine.nameForId(kind);
            }

            ownerView.setName(caption);
        }

        rightLabel.setBounds(iSh + sc, 0, w - iSh - sc, h);
    }

    @Override
    public void onDataAt(Object object, long tLast)
    {
        Engine engine = Config.engine;
        // With no table, minTime is -1 and the count is 0, so no requests are sent and only
        // checkTimeout decides whether the grid updates.
        OrderList table = engine.getTableFor(session);
        long minTime = table == null ? -1 : table.applyMinimums(-1);
        int chCount = table == null ? 0 : table.size();
        
        // check count
        if (chCount > 0) {
            
            // check type
            if (grid.cacheEnabled) {

                // adjust time
                if (0 == tLast) {
                    tLast = Config.currentTime();
                }

                // check value count
                if (lastCount != chCount || MathUtil.abs(tLast - lastUpdate2) > refreshDelay) {

                    lastCount = chCount;
                    lastUpdate2 = tLast;

                    int i = 0;
                    // findSlotType is given the previous result and a negative answer ends the
                    // scan; at most 0x100 slots are visited per round.
                    for (int ig = 0; ig < 0x100; ++ig) {

                        i = table.findSlotType(i, false);
                        if (i < 0) {
                            break;
                        }
                        refreshDelay = Config.engine.requestChangesFor(i, table.listForSlot(i, false), Engine.CODE_SJ, null, false) ? 75000 : 750;
                    }
                }
            } 
            else {

                // re/-submit
                if (pendingText != null) {

                    // Two passes, with the slot flag false and then true, so both kinds of slot
                    // get the pending text.
                    for (int c = 0; c < 2; ++c) {

                        char[] values = pendingText.toCharArray();
                        if (null != values && Config.hasContent(values)) {

                            int i = 0;
                            for (int ig = 0; ig < 0x100; ++ig) {

                                i = table.findSlotType(i, 1 == c);
                                if (i < 0) {
                                    break;
                                }
                                engine.requestChangesFor(i, table.listForSlot(i, 1 == c), values, null, false);
                            }
                        }
                    } 

                    // Cleared after the passes even when no slot was found, but kept while the
                    // table has no rows.
                    pendingText = null;
                }
            }
        }

        // check status
        if (childCount2 < 0 && engine != null && engine.ready && session != null) {
            childCount2 = 0;
            parseUrl(engine.getTableFor(session), false);
        }

        // check and exit
        if (!checkTimeout(minTime, tLast)) {
            return;
        }

        // update view
        grid.onDataAt(object, tLast);

        // save update time
        lastUpdate = minTime;
        
        // update text
        invalidate();
    }
    
    @Override
    public void parseUrl(Object object, boolean b)
    {
        // Without a session the type defaults to 12.
        String name = session == null ? null : session.name;
        int type = session == null ? 12 : session.typeIndex;
                
        // update page
        if (!initialized) {

            // parse page
            super.parseUrl(object, b);
            setCaption(urlQuery);
            name = session == null ? null : session.name;
            type = session == null ? 12 : session.typeIndex;

            // update location
            if (name == null && labels != null) {
                // With no name, row 0 of the label table supplies the default name and, from its
                // second entry, the type.
                name = labels[0][0];
                type = Engine.internName(labels[0][1]);
            } 
            else if (name != null && name.indexOf('_') > 0) {

                // update location
                int index = name.indexOf('_');
                type = Engine.internName(name.substring(index + 1));
                if (Config.isEnabled(0, type)) {
                    if (session != null) {
                        session.typeIndex = type;
                    }
                } else {
                    type = session == null ? 12 : session.typeIndex;
                }
            }
            
            // update
            if (null != session) {
                session.name = name;
            }
        }

        // set location
        if (null != object && object instanceof GlyphRun) {

            // parse position
            session = (GlyphRun) object;
            name = session.name;
            type = session.typeIndex;
        }

        // set text
        setLevel(type, name, false);
        onDataAt(null, 0);
    }
    
    @Override
    public void setCaption(String query)
    {
        if (query != null) {

            // parse query
            int sep = Config.indexOfSeparator(query, AppConstants.fieldKeys[0]);
            String separators[] = ChartPage.labels[1];
            if (sep > 0 && sep < separators.length) {

                // fill members
                grid.separator = separators[sep >= 8 ? sep - 1 : sep];
                grid.mode = sep;
            }
        }
    }
        
    @Override
    public boolean handleKey(int gtK, int k, int f, boolean h, int i)
    {
        // Key handling is left entirely to the grid.
        return grid.handleKey(gtK, k, f, h, i);
    }
    
    @Override
    public Component findChild(Component parent)
    {
        Component pnl = null;

        // create panel radiogroup
        if (parent == ownerView) {

            // The owner view opens a menu built from the kind and the current name; the flag is
            // true when the kind's name equals defaultNames[15].
            pnl = buildMenu(parent, kind, currentText, ListTables.defaultNames[15].equals(Engine.nameForId(kind)), index, 2);
        } 
        else if (parent == leftLabel) {

            menu = Config.ensureMenu(menu, this);
            // For kind 12 the shared menu is emptied and refilled by removeItem; other kinds fill
            // it from the menu maps keyed by the kind's name, with titles from map 3 and texts
            // from map 2, and preselect the current name.
            if (12 == kind) {

                // remove children
                menu.clearChildren(true);
                removeItem(menu, currentText, index);
            }
            else {

                // lookup text values
                String key = Engine.nameForId(kind);
                String texts[] = (String[]) Config.menuMaps[2].get(key);
                menu.setItemsAndTitle((String[]) Config.menuMaps[3].get(key), texts, null, null);
                menu.setWidgetType(Config.indexOf(currentText, texts));
            }

            // Listener 1914 routes the pick back to onKeyDown, which matches it through the shared
            // menu.
            menu.setListener(1914, this);
            pnl = menu;
        } 
        else if (parent == rightLabel) { // check dropdown

            // lookup caption
            String[] texts = labels[1];
            // The right label lists the mode labels; the pick comes back through onKeyDown's
            // dropdown branch.
            dropdown.setItemsAndTitle(texts, null, null, parent);
            pnl = dropdown;
        }

        return pnl;
    }
    
    @Override
    public void setVisibleFlag(boolean visible)
    {
        super.setVisibleFlag(visible);
        // The grid is marked visible whatever flag the panel gets.
        grid.setVisibleFlag(true);    
    }
}
