package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.BasePanel;
import com.quarania.and.ColumnModel;
import com.quarania.and.DateField;
import com.quarania.and.DetailPanel;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.EventSink;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.HitSpot;
import com.quarania.and.ChartRow;
import com.quarania.and.OrderList;
import com.quarania.and.InputField;
import com.quarania.and.ItemCallback;
import com.quarania.and.Labels;
import com.quarania.and.ListTables;
import com.quarania.and.ListMenu;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Order;
import com.quarania.and.Portfolio;
import com.quarania.and.GlyphRun;
import com.quarania.and.ListPainterBase;
import com.quarania.and.TextBuilder;
import com.quarania.and.TradePanel3;
import com.quarania.and.FigurePainter;
import com.quarania.and.Component;
import com.quarania.and.Config;

/**
 * Page panel listing entries in four views: two side modes, each with
 * a variant filtered by a user key. A bottom bar holds the view toggles
 * and an optional header holds the user filter fields.
 * Extends {@link BasePanel}.
 */
public class SO extends BasePanel
implements ItemCallback {
/** Shared registry of keys already requested from the engine.
 *  Keys are never removed, so a key is requested at most once. */
static ObjectHashMap registry;
/** Menu entries built from the label and key names: label at even, key at odd index. */
static String[] choices;
/** Key tags by place index, used to build the user storage key. */
static String[] slotTags = {"_s_","_p_","_u_","_g_","_m_"};
/** Index of the selected place. */
int selectedIndex;
/** Height of the header area above the lists. */
int headerHeight;
/** Whether the user-filtered views (2 and 3) are active. */
boolean alternate;
/** Current user storage key. */
String userKey;
/** Whether no start target was set when the state was loaded. */
boolean firstRun;
/** Whether the first load has run. */
boolean initialized5;
/** Whether the main view has been loaded from the engine. */
boolean primaryLoaded;
/** Whether the user view has been loaded from the engine. */
boolean secondaryLoaded;
/** Detail dialog panel. */
DetailPanel dialog;
/** Whether a detail dialog is currently shown. */
boolean dialogShown;
/** Check states of the header menu items; index 0 shows the user filter fields. */
int[] enabledMask;
/** Item types of the header menu items. */
int[] weights;
/** Time of the last entry sync. */
long lastTime;
/** Lists for the four views. */
ListPainterBase[] panels;
/** Toggles in the bottom bar.
 *  Index 0-1: side mode; 2: grand total; 3-5: summary flags. */
ChartRow[] controls;
/** Date fields of the user filter; null if not supported. */
DateField startDate, endDate;
/** Button applying the user filter. */
ChartRow detailFlag;
/** Place selector control. */
ChartRow placeSelector;
/** User name input field. */
InputField nameField;

/**
 * Constructs a new panel with 4 list views and initializes all controls.
 *
 * <p>The menu entries are built once from the key and label names
 * on first construction.</p>
 */
public SO() {
tier = 18;
//initialize list panels
panels = new ListPainterBase[4];
for (int i=0; i<4; i++) {
    panels[i] = new ListPainterBase();
    panels[i].host = this;
    panels[i].setListener((EventSink) this);

    //first view of each mode
    if (i == 0 || i == 2) {
        // These first views stay visible beneath the second view of the same mode; see setVisible.
        panels[i].wideFirstColumn = true;
    }
}
// Only panel 0 starts as a child and as the current detail panel; refreshView swaps in the others.
detailPanel = panels[0];
addChild(panels[0]);
//initialize task bar
createGroups(Labels.pageLabels[19], Labels.pageLabels[12], null, false, true);
//available fields
controls = ChartRow.createItems(Labels.pageLabels[20],7, this,0,1,5);
controls[3].setVisibleFlag(false); //not visible by default
controls[4].setVisibleFlag(false); //not visible by default
controls[5].setVisibleFlag(false); //not visible by default
//add selectors to task bar
groupC.hasIcons = true;
addChild(groupB);
//add controls to task bar
addAll(controls);
//setup static values
if (choices == null) {
    String[] keys = ListTables.keyNames;
    String[] labels = ListTables.labelNames;
    // Two slots for the leading entry plus one label/key pair per name, limited by the shorter
    // array; e.g. 3 keys and 4 labels give min(6, 8) + 2 = 8 entries. A null array leaves only the
    // leading pair.
    int n = Math.min(keys == null ? 0 : keys.length*2, labels == null ? 0 : labels.length*2) + 2;
    String[] strings = new String[n];
    strings[0] = AppConstants.settingKeys[59];
    strings[1] = AppConstants.settingKeys[60];
    // Index i maps to name i/2-1, so i=2 reads the first label and key; i+1<n keeps each pair
    // inside the array.
    for (int i=2; i+1<n; i+=2) {
        strings[i] = labels[i/2-1];
        strings[i+1] = keys[i/2-1];
    }
    choices = strings;
}
//setup controls
if (Labels.pageLabels.length > 23) {
    startDate = new DateField(Labels.pageLabels[23][0], 5, -1, 0);
    endDate = new DateField(Labels.pageLabels[23][1], 5, -1, 0);
    detailFlag = new ChartRow(4, Labels.pageLabels[23][2], this, 5);
    detailFlag.clickable = true;
}
placeSelector = new ChartRow(15, Labels.pageLabels[22][0], this, 0);
nameField = new InputField(null, this);
nameField.setSecondaryListener(this);
//scroller
createScroller(0);
enabled = true;
listening = true;
}

/**
 * Lays out child widgets within the panel's current bounds.
 *
 * @param x      left edge of the panel
 * @param y      top edge of the panel
 * @param width  allocated width
 * @param height allocated height
 */
@Override
public void setBounds(int x, int y, int width, int height) {
super.setBounds(x, y, width, height);

int w = Font.glyphHeight, w2 = Font.doubleHeight, w21 = w2<<1, w_2 = Font.margin;
int hh = Font.leftFonts[0].pixelAdvance, hh_2 = Font.underlineY, gap=0;
// Default picker width of 20 character advances, capped at twice the panel width.
int wwx = Math.min(hh*20, width<<1);
int dl;
//date range filter
if (startDate != null && alternate) {
    //begin date
    startDate.setBounds(w,0, startDate.savedBounds[2],hh_2);
    int dw = w21+w2+Font.stringWidthAt(4,0,detailFlag.name);
    detailFlag.clickable = true;
    //end date
    if (startDate.savedBounds[2]*2+w21 > width) {
        gap += hh_2;
        endDate.setBounds(w,gap, endDate.savedBounds[2],hh_2);
    } else {
        endDate.setBounds(w21+startDate.savedBounds[2],0, endDate.savedBounds[2],hh_2);
    }
    //apply button beside the end date or on the next row
    if (width-endDate.bounds[0]-endDate.savedBounds[2]-w2 > dw) {
        detailFlag.setBounds(endDate.bounds[0]+w2+endDate.savedBounds[2],gap, dw,hh_2);
    } else {
        gap += hh_2;
        detailFlag.setBounds(startDate.columns[0].paddingLeft+w,gap, dw,hh_2);
    }
    // The user picker shares the date row only if two picker widths fit after the apply button; dl
    // is then its left offset, otherwise it starts at x 0 on a new row.
    if (enabledMask != null && enabledMask[0] != 0 && wwx*2+detailFlag.bounds[0]+dw+w2 < width) {
        dl = dw+w2+detailFlag.bounds[0];
    } else {
        gap += hh_2;
        dl = 0;
    }
} else {
    gap = 0; dl = 0;
}
//user picker
if (enabledMask != null && enabledMask[0] != 0) {
    // With room to spare, the place selector and name field split the remaining width; e.g. width
    // 400, dl 0 and wwx 100 give wwx 200.
    if (width-dl-wwx-wwx > 0) wwx = (width-dl)>>1;
    placeSelector.setBounds(dl,gap, wwx, hh_2);
    nameField.setBounds(dl+wwx+w_2,w_2+gap, wwx-w,hh_2-w);
    gap += hh_2;
}
// The header height is also copied into flags.
headerHeight = gap;this.flags=headerHeight;
//panels
if (alternate) {
    // Lists fill the space between the header and the bottom bar, which is one hh_2 row high.
    panels[0+2].setBounds(0,gap, width,height-gap-hh_2);
    panels[1+2].setBounds(0,gap, width,height-gap-hh_2);
} else {
    panels[0+0].setBounds(0,gap, width,height-gap-hh_2);
    panels[0+1].setBounds(0,gap, width,height-gap-hh_2);
}
//detail
if (dialogShown) {
    dialog.setBounds(0,gap, width,height-gap-hh_2);
}
//bottom bar
groupB.measure((Graphics) null, (int[]) null, 0);
int left = groupB.savedBounds[2];
groupB.setBounds(0,height-hh_2, Math.min(left,width),hh_2);
int base = 0;
for (int i=0; i<controls.length; i++) {
    controls[i].clickable = true;
    // base records where control 2 starts, right after controls 0 and 1.
    if (i==2) {
        //set base for second column
        base = left;
    }
    //width of the control
    int cw = w2+Font.lineSpacing+Font.stringWidthAt(4,0,controls[i].name);
    //controls from 3 on share the place of control 2
    if (i==3)
        left = base;
    // Controls 3-5 restart at base and overlap control 2; the groupB toggle shows either control 2
    // or controls 3-5. Widths are clipped to what is left of the panel.
    controls[i].setBounds(left,height-hh_2,Math.min(width-left,cw),hh_2);
    //add item width + horizontal gap
    left += cw+w;
}
// Where controls 3-5 run past the edge (at 320 px By name lost its label and By symbol its place), controls 2-5 take
// a row of their own above the bar, from its left, and the lists end above that row.
if (left-w > width) {
    for (int i=2; i<controls.length; i++) {
        int cx = controls[i].bounds[0]-base+w;
        controls[i].setBounds(cx,height-hh_2-hh_2,Math.min(width-cx,w2+Font.lineSpacing+Font.stringWidthAt(4,0,controls[i].name)),hh_2);
    }
    for (int i = alternate ? 2 : 0, end = i+2; i<end; i++)
        panels[i].setBounds(0,gap, width,height-gap-hh_2-hh_2);
    if (dialogShown)
        dialog.setBounds(0,gap, width,height-gap-hh_2-hh_2);
}
}
/**
 * Renders the panel and shades the header area.
 *
 * @param gfx  graphics context
 * @param bh   base height offset
 * @param clip clipping rectangle
 * @param mode paint mode
 * @param host hosting panel
 */
@Override
public void paint(Graphics gfx, int bh, int[]clip, int mode, FigurePainter host) {
super.paint(gfx, bh, clip, mode, host);

if (headerHeight > 0) {
    //shade header
    bh = gfx.stroke.tones[5].fillColor;
    // Draws the palette colour with alpha 0x55 over the header area.
    gfx.drawArc(bh | 0x55000000, 0,0,bounds[2],headerHeight,0);
}
}
/**
 * Appends page-specific state data to the text builder.
 *
 * @param dst destination builder
 */
@Override
public void appendText(TextBuilder dst) {
Config.appendState(this, session, dst);
}
/**
 * Loads the list states from the persisted parameters for all 4 views.
 *
 * @param parms persisted parameters
 * @param code  state code
 */
@Override
public void onResult(ObjectHashMap parms, String code) {
super.onResult(parms, code);
//load list states
for (int i=0; i<4; i++) {
    panels[i].loadState(parms,"i"+i);
    // Every model takes its grand-total and percent settings from the ColumnModel statics, so all
    // four views share them.
    panels[i].model.active = true;
    ((ColumnModel)panels[i].model).hideZero = ColumnModel.showGrandTotal;
    ((ColumnModel)panels[i].model).groupByAll = ColumnModel.showPercent;
}
//sync controls
controls[2].setChecked(ColumnModel.showGrandTotal);
controls[3].setChecked(ColumnModel.showPercent);
controls[4].setFocusable(ColumnModel.showPercent);
controls[5].setFocusable(false);
// Read by the first parseUrl to decide whether processFlag must run later.
firstRun = Config.startTarget == null;
}
@Override
public void setItemText(int index, String text) {
}
@Override
public void setItemChecked(int index, boolean flag) {
}
/**
 * Handles selections from the shared menu widget.
 *
 * <ul>
 * <li>Place menu (id 1919): selects the place and updates the filter.</li>
 * <li>Header menu: toggles the user filter fields or applies a
 * symbol filter to all views.</li>
 * </ul>
 *
 * @param evt the event with source and tag
 */
@Override
public void onKeyDown(Event evt) {
Object source = evt.getSource();
String tag = evt.getText();
int flag;

//selection from the place menu
select: if (source == Component.mainWidget && Component.mainWidget.actionId == 1919) {
    //get place
    if (tag != null) {
        for (flag=0; flag<Labels.pageLabels[22].length; flag++) {
            if (tag.equals(Labels.pageLabels[22][flag]))
                break;
        }
        // A tag that is not a place name gives index -1.
        if (flag >= Labels.pageLabels[22].length)
            flag = -1;
    } else {
        break select;
    }
    //set value
    placeSelector.setName(tag);
    //load filter
    selectedIndex = flag;
    updateProfile(flag, nameField.getName2());
} else if (source == Component.mainWidget && tag != null) {
    // Tags the link menu handles are left to it.
    if (parentWidget != Config.rootScreen || !Config.rootScreen.isAllowed(tag)) {
        //check list selection
        if (tag.equals(Labels.pageLabels[21][0])) {
            boolean sel1 = placeSelector.parentWidget != null;
            boolean sel2 = enabledMask != null && enabledMask[0] != 0;
            // Refreshes only when the check state differs from whether the fields are shown;
            // unchecking also clears the typed name.
            if (sel1 != sel2) {
                if (sel2 == false) {
                    nameField.setName("");
                }
                refreshView(false);
            }
        } else if (choices != null) {
            // Steps by two so only the labels at even indices are matched; index 0 is the leading
            // entry.
            for (flag = 0; flag<choices.length; flag += 2) {
                if (tag.equals(choices[flag])) {
                    //sync symbol filter
                    ColumnModel m1 = (ColumnModel)detailPanel.model;
                    if (m1 != null) {
                        //first entry clears the filter
                        int symbol = -1;
                        // The leading entry (flag 0) clears the filter with -1; any other label is
                        // looked up as a symbol.
                        if (flag != 0) {symbol = Config.symbolIndex(Engine.internName(tag), false);}
                        m1.setDisplayModeValue(symbol);
                        //apply to all
                        for (int i=0; i<4; i++) {
                            if (panels[i] == null || panels[i].model == null) continue;
                            panels[i].model.setDisplayModeValue(symbol);
                        }
                        //reload view
                        m1.reload(true);
                        detailPanel.resetVelocity();
                        invalidate();
                    }
                    break;
                }
            }
        }
    }
}
}/**
 * Handles clicks on the selectors, toggles, list items, the header
 * menu button and the apply button.
 *
 * @param evt the action event with source and clicked item
 */
@Override
public void onTouch(ActionEvent evt) {
Object source = evt.getSource();
if (source == groupB) {
    //clear first
    if (dialogShown) toggleState();
    //adjust summary controls
    int tag = groupB.getWidgetType();
    // Group type 1 shows the summary flags, any other type the grand-total toggle;
    // currentPanelIndex uses the same type to pick the second view.
    controls[2].setVisibleFlag(tag != 1);
    controls[3].setVisibleFlag(tag == 1);
    controls[4].setVisibleFlag(tag == 1);
    controls[5].setVisibleFlag(tag == 1);
    //reset views
    refreshView(false);
    //repaint
    FigurePainter w = findRootHost();
    if (w != null) w.invalidate();
} else if (source == groupC) {
    //clear first
    if (dialogShown) toggleState();
    //change active view
    int a = groupC.getWidgetType();
    // The user views need the date fields, so without them alternate stays false.
    boolean b = startDate != null && a != 0;
    if (alternate != b) {
        alternate = b;
        refreshView(false);
    }
    setText(groupC.getSelectedText());
} else if (source == controls[0] || source == controls[1]) {
    //update side mode; both checked means no side filter
    int a = controls[0].isChecked() ? 1 : 0;
    a += controls[1].isChecked() ? 2 : 0;
    // Control 0 adds 1 and control 1 adds 2; both checked gives 3, mapped to 0 (no side filter).
    a = a == 3 ? 0 : a;
    ColumnModel m1 = (ColumnModel)detailPanel.model;
    m1.sideFilter = a;
    m1.reload(true);
    detailPanel.resetVelocity();
    invalidate();
} else if (source == controls[2]) {
    //update grand total
    ColumnModel m1 = (ColumnModel)detailPanel.model;
    m1.hideZero = controls[2].isChecked();
    // Kept in the static too, so onResult restores it for every view.
    ColumnModel.showGrandTotal = m1.hideZero;
    m1.reload(true);
    detailPanel.resetVelocity();
    invalidate();
} else if (source == controls[3]) {
    //update summary flag
    boolean z = controls[3].isChecked();
    ColumnModel m1 = (ColumnModel)detailPanel.model;
    m1.groupByAll = z;
    ColumnModel.showPercent = z;
    m1.mergeNames = false;
    m1.reload(true);
    detailPanel.resetVelocity();
    controls[4].setFocusable(z);
    relayoutBounds();
    invalidate();
    // Turning the summary off also unchecks controls 4 and 5; control 5 is usable only while
    // controls 3 and 4 are both on.
    if (!z) {
        controls[4].setChecked(false);
        controls[5].setChecked(false);
        //repaint
        FigurePainter w = findRootHost();
        if (w != null) w.invalidate();
    }
    controls[5].setFocusable(z && controls[4].isChecked());
} else if (source == controls[4]) {
    //update summary flag
    ColumnModel m1 = (ColumnModel)detailPanel.model;
    m1.mergeNames = controls[4].isChecked();
    m1.reload(true);
    detailPanel.resetVelocity();
    controls[5].setFocusable(m1.mergeNames);
    relayoutBounds();
    invalidate();
} else if (source == controls[5]) {
    //update summary flag
    ColumnModel m1 = (ColumnModel)detailPanel.model;
    m1.mergeSymbols = controls[5].isChecked();
    m1.reload(true);
    detailPanel.resetVelocity();
    relayoutBounds();
    invalidate();
} else if (source == detailPanel) {
    //enter sub-view
    Object item = evt.getPayload();
    if (item == null || !(item instanceof HitSpot)) return;
    HitSpot w0 = (HitSpot)item;

    //open object at pointer
    String action = null;
    boolean f;
    // Only the first view of each mode handles row commands; panels 1 and 3 go straight to the
    // link menu.
    if (source == panels[0] || source == panels[0+2]) {
        String q = w0.label;
        Order t1 = null;
        if (w0 != null && w0.tag instanceof Order) {
            t1 = (Order)w0.tag;
        }
        //check for special commands
        if (w0.index == 11 || w0.index == 12) {
            if (w0.index == 12) {
                TradePanel3.appendOrderRows(t1, this, owner, 0);
                action = null;
            } else {
                action = "C";
            }
            f = false;
        } else {
            //get command
            if (q != null) {
                // The label is cleared before dispatch so the same hit spot does not repeat the
                // command.
                w0.label = null;
                if (q.equals(ListTables.symbolTexts[5][0])) {
                    dialog = DetailPanel.openDetail(w0, (ListPainterBase)source, dialog, (alternate ? userKey : null), false);
                    if (dialog != null) {
                        dialogShown = true;
                        refreshView(false);
                    }
                    return;
                } else if (q.equals(ListTables.symbolTexts[5][8])) {
                    TradePanel3.appendOrderRows(t1, this, owner, 0);
                    return;
                } else if (q.equals(ListTables.symbolTexts[5][12])) {
                    TradePanel3.appendOrderRows(t1, this, owner, 1);
                    return;
                } else if (q.equals(ListTables.symbolTexts[5][14])) {
                    TradePanel3.appendOrderRows(t1, this, owner, 2);
                    return;
                } else if (q.equals(AppConstants.settingKeys[78])) {
                    //open the record by its id
                    String sym = t1.getText(0);
                    // A linked record is used as is; otherwise it is opened by id and added to the
                    // engine key list.
                    GlyphRun r = sym == null ? null : t1.refA;
                    if (r == null && sym != null) {
                        r = Config.engine.getOrCreateInstrument(9, sym, null, 0);
                        Config.engine.keyList.add(r);
                    }
                    if (r != null) {
                        Config.runAction(this, q, r, null, null, false, false, false);
                    }
                    return;
                } else if (q.equals(ListTables.symbolTexts[5][2])) {
                    TradePanel3.typeLetter(4);
                } else if (q.equals(ListTables.symbolTexts[5][6])) {
                    TradePanel3.typeLetter(2);
                }
                //check other commands
                Config.runAction(this, q, w0.tag, null, w0, false, true, false);
                return;
            }
            f = true;
        }
    } else {
        f = true;
    }
    //perform operation
    if (action != null) {
        //buy/sell
        if (action.equals(TradePanel3.typeLetter(2))) {
            Config.runAction(this, ListTables.symbolTexts[5][6], w0.tag, null, w0, false, true, false);
        } else {
            Config.runAction(this, ListTables.symbolTexts[5][2], w0.tag, null, w0, false, true, false);
        }
    } else if (f) {
        //select link
        Config.rootScreen.showItems(w0, 1, this, getStrings(w0, false), acceptsObject(item), false, 0, 0);
    }
} else if (source == scroller) {
    //build menu state once
    if (enabledMask == null) {
        // Built on first open: n header entries of type 1, then one type-2 entry per choice
        // string. The first choice (clear filter) starts checked, entry 1 mirrors alternate, and
        // entry 0 starts unchecked so the user filter fields are hidden.
        int n = Labels.pageLabels[21].length+1;
        int count = choices.length;
        weights = new int[n+count];
        enabledMask = new int[n+count];
        for (int i=0; i<n+count; i++) {
            weights[i] = i < n ? 1 : 2;
        }
        enabledMask[n] = 1;
        enabledMask[1] = alternate ? 1 : 0;
    }
    //show menu
    Config.protocol.addBatch(Component.mainWidget, this, weights, enabledMask, null, scroller.absoluteBounds[0],scroller.bounds[3]+scroller.absoluteBounds[1], Labels.pageLabels[21], null, choices, 0,0, false, null);
} else if (source == detailFlag && startDate != null) {
    //get place and user name
    int type = Config.indexOf(placeSelector.getName2(), Labels.pageLabels[22]);
    String userName = nameField.getName2();
    // An unknown place falls back to slot 0.
    if (type < 0) type = 0;
    //create user storage key
    if (userName == null || userName.trim().length() == 0) userName = "*";
    // With the user filter fields hidden, any typed name is dropped and "*" is used.
    if (enabledMask == null || enabledMask[0] == 0) {userName = "*";nameField.setName("");}
    int date1 = startDate.getValue(), date2 = endDate.getValue();
    // Builds the key from the place tag, the trimmed name and both dates joined with no separator;
    // e.g. place 1, name "abc" and dates 10 and 20 give "userh_" + user id + "_p_abc_b_1020".
    userKey = "userh_"+Config.userId+slotTags[type]+userName.trim()+"_b_"+date1+date2;
    //setup model for table chart
    ColumnModel m1 = (ColumnModel)panels[2].model;
    // In the second user view the same filter and key also go to panels[2], so both user views
    // show the same data.
    if (detailPanel == panels[3]) {
        ColumnModel m2 = (ColumnModel)panels[3].model;
        m1.prefix = m2.prefix; m1.groupMode = m2.groupMode;
        panels[2].applyFilter(9, userKey);
        panels[2].model.reload(true);
        panels[2].resetVelocity();
    }
    //apply reference
    detailPanel.applyFilter(9, userKey);
    detailPanel.model.reload(true);
    detailPanel.resetVelocity();
    if (m1.groupMode == 1)
        Config.engine.requestChangesPaged(9, m1.prefix, Engine.CODE_NL, 0,0);
    //layout
    invalidate();
    // Makes the next onDataAt run parseUrl to load the new user item.
    secondaryLoaded = false;
}
}
/**
 * Adds the menu button and the view selector to the header widget.
 *
 * @param w the parent widget to add children to
 */
@Override
public void hideChild(Component w) {
w.addChild(scroller);
//add field
w.addChild(groupC);
}
/**
 * Arranges header widgets: menu button at right, view selector
 * filling the remaining space.
 *
 * @param host   the owning widget
 * @param width  total allocated width
 * @param height header height
 * @param left   left margin
 * @param anchor neighbouring widget
 */
@Override
public void layoutChild(Component host, int width, int height, int left, Component anchor) {
int hh2_ = Font.underlineY;
scroller.setBounds(width-hh2_,0, hh2_,height);
// The view selector leaves room for the menu button plus one more button width.
groupC.setBounds(left,0, width-hh2_-left-hh2_,height);
}
/**
 * Periodic callback: loads the current view if needed and
 * requests missing entries from the engine.
 *
 * @param sender the source object
 * @param now    current timestamp in epoch milliseconds
 */
@Override
public void onDataAt(Object sender, long now) {
Engine engine = Config.engine;
//load the current view if not yet done
if (alternate ? !secondaryLoaded : !primaryLoaded) {
    parseUrl(null, false);
}
//update detail
if (dialogShown) {
    dialog.onDataAt(sender, now);
}
//request missing entries every 6 seconds
if (now > 0 && Math.abs(now-lastTime) > 1000*6) {
    lastTime = now;
	syncUserEntries();
}
// childCount2 is -1 only after a first load with no start target; resetting it to 0 makes
// processFlag run once after the engine closes.
if (childCount2 < 0 && engine != null && engine.ready) {
    childCount2 = 0;
    engine.processFlag(9, false);
}
invalidate();
}
/**
 * Loads the data of the current view from the engine.
 *
 * @param source the source object
 * @param flag   load flag
 */
@Override
public void parseUrl(Object source, boolean flag) {
if (!initialized5) {
    if (firstRun) {
        // Marks that processFlag must run once the engine closes; see onDataAt.
        childCount2 = -1;
    }
    initialized5 = true;
}
//load user or main data
GlyphRun t1;
if (alternate) {
    t1 = Config.engine.getItem(9, userKey);
} else {
    t1 = Config.engine.selected;
}
if (t1 != null) {
    detailPanel.applyFilter(t1.typeIndex, t1.name);
    if (alternate) secondaryLoaded = true; else primaryLoaded = true;
}
setText(groupC.getSelectedText());
}
/**
 * Stores the caption text under the caption field keys.
 *
 * @param text the caption text; ignored if null
 */
@Override
public void setCaption(String text) {
if (text != null) {
    Config.putValue(text, AppConstants.fieldKeys[0]);
    Config.putDefault(text, AppConstants.fieldKeys[1]);
    Config.putValue(text, AppConstants.fieldKeys[3]);
}
}
/**
 * Not used on this page.
 *
 * @param keyName the command key name
 * @param enable  true to enable, false to disable
 */
@Override
public void setKeyEnabled(String keyName, boolean enable) {
}
/**
 * Not used on this page.
 *
 * @param keyName the command key name
 * @param enable  true to enable, false to disable
 * @param reverse row offset
 */
@Override
public void setKeyEnabledAt(String keyName, boolean enable, int reverse) {
}
/**
 * No-op on this page.
 *
 * @param active true to activate, false to deactivate
 */
@Override
public void setActive(boolean active) {
}
/**
 * No object is accepted on this page.
 *
 * @param obj the object to test
 * @return always false
 */
@Override
public boolean acceptsObject(Object obj) {
return false;
}
/**
 * Returns the label strings for a clicked row.
 *
 * @param row the clicked row
 * @param col unused
 * @return array of label strings, or null if the row holds no record
 */
@Override
public String[] getStrings(HitSpot row, boolean col) {
// Tells pickLabels whether the row came from panels[2].
return row != null && row.tag instanceof Order ? TradePanel3.pickLabels((Order)row.tag, row.owner == panels[2], true) : null;
}
/**
 * Returns the menu for a widget.
 *
 * @param w the widget requesting a menu
 * @return the place menu for the place selector, or null
 */
@Override
public Component findChild(Component w) {
ListMenu p = null;
if (w == placeSelector) {
    Component.mainWidget.setItemsAndTitle(Labels.pageLabels[22], null, null, w);
    // The id 1919 lets onKeyDown tell place picks from other menu selections.
    Component.mainWidget.setListener(1919, this);
    p = Component.mainWidget;
}
return p;
}
/**
 * Updates the filter with the typed name when the name field changes.
 *
 * @param evt the keyboard input event
 */
@Override
public void onKeyUp(Event evt) {
if (evt.getSource() == nameField) {
    updateProfile(selectedIndex, nameField.getName2());
}
}
/**
 * Shows or hides the list panels.
 *
 * <p>On hide, also hides the detail dialog if shown. On show,
 * shows the panels of the active side mode.</p>
 *
 * @param show true to show this panel, false to hide it
 */
@Override
public void onEnabledChanged(boolean show) {
if (!show) {
    if (dialogShown) {
        dialog.onEnabledChanged(show);
    }
    for (int i=0; i<4; i++) {
        panels[i].onEnabledChanged(false);
    }
} else {
    int tag = currentPanelIndex();
    for (int i=0; i<4; i++) {
        // Tag 1 shows panels 0 and 1 and tag 3 shows panels 2 and 3, so the pinned first view of a
        // mode stays visible beneath the second.
        panels[i].onEnabledChanged(i == tag || tag == 1 && i == 0 || tag == 3 && i == 2);
    }
}
}
/**
 * Returns whether a detail dialog is shown.
 *
 * @return true if a detail dialog is shown
 */
@Override
public boolean isClickable() {
return dialogShown;
}
/**
 * Updates the filter of the current view and reloads it
 * if the type or name changed.
 *
 * @param type the filter type; names of type 0 are upper-cased
 * @param name the name to filter by; blank means none
 * @return true if the filter changed
 */
boolean updateProfile(int type,String name) {
//check name
String s = (name != null && name.trim().length() == 0 ? null : name);
// Blank names count as no name; names for type 0 are upper-cased before comparing.
if (type == 0 && s != null) s = s.toUpperCase();
//check change
ColumnModel m1 = ((ColumnModel)detailPanel.model);
boolean f = false;
if (m1.groupMode != type || (s == null ? m1.prefix != null : !s.equals(m1.prefix))) {
    f = true;
}
//apply changes
if (f) {
    m1.prefix = s; m1.groupMode = type;
    // Passes true only in the main view.
    m1.reload(!alternate);
    detailPanel.resetVelocity();
	invalidate();
}
return f;
}/**
 * Closes the detail dialog if shown and restores the list view.
 */
@Override
public void toggleState() {
if (dialogShown) {
    // dialogShown is cleared first so refreshView rebuilds the list instead of hiding the panels.
    dialogShown = false;
    refreshView(true);
    dialog.setVisibleFlag(false);
}
}/**
 * Switches to the list panel of the current view and
 * shows the controls needed for it.
 *
 * @param z true to reload even if the panel did not change
 */
public void refreshView(boolean z) {
	//get state
	int k=currentPanelIndex();
	//setup panel
	ListPainterBase p1= detailPanel;
	detailPanel= panels[k];
	// Date controls show only in the user views while no dialog is open.
	boolean f = alternate && !dialogShown;
	//show required controls
	showChild(startDate,f);
	showChild(endDate,f);
	showChild(detailFlag,f);
	f = enabledMask != null && enabledMask[0] != 0;
	showChild(placeSelector,f);
	showChild(nameField,f);
	showChild(dialog,dialogShown);
	if (dialogShown) {
		for (int j=0; j<4; j++) {
			showChild(panels[j],false);
		}
	} else if (detailPanel == p1 && !z) {
		updateProfile(selectedIndex, nameField.getName2());
	} else {
		ColumnModel
		m1 = (ColumnModel)p1.model,
		m2 = (ColumnModel)detailPanel.model;
		//prepare model for loading
		if (alternate) {
			m2.setLoadFlags(8);
		}
		//load filter into model
		GlyphRun t1;
		if (alternate) {
			t1 = Config.engine.getItem(9, userKey);
		} else {
			t1 = Config.engine.selected;
		}
		if (t1 != null) {
			detailPanel.applyFilter(t1.typeIndex, t1.name);
		}
		//copy settings
		boolean 
		a = !(m2.groupByAll == m1.groupByAll && m2.mergeNames == m1.mergeNames && m2.hideZero == m1.hideZero && m2.sideFilter == m1.sideFilter);
		// Toggle settings carry over from the old model so switching views keeps them.
		if (a) {
			m2.groupByAll = m1.groupByAll;
			m2.mergeNames = m1.mergeNames;
			m2.hideZero = m1.hideZero;
			m2.sideFilter = m1.sideFilter;
		}
		//a changed filter already reloads the model
		if (updateProfile(m1.groupMode,m1.prefix)) {
			a = false;
		}
		//setup new panel
		onEnabledChanged(true);
		if (a) {
			detailPanel.model.reload(true);
			detailPanel.resetVelocity();
		}
		//remove old panel
		p1.setVisibleFlag(false);
		//show new panel
		showChild(panels[0],k == 0);
		showChild(panels[1],k == 1);
		showChild(panels[2],k == 2);
		showChild(panels[3],k == 3);
		detailPanel.setVisibleFlag(true);
	}
	//repaint
	relayoutBounds();
	invalidate();
}

/**
 * No-op on this page.
 */
@Override
public void refresh() {
}
/**
 * Requests entries of the current portfolio that have no linked
 * record yet from the engine.
 *
 * <p>Keys not yet in the registry are registered and requested in
 * batches of up to 60; in the user view, keys already registered
 * get their record linked. In the user view the portfolio sequence
 * number is advanced.</p>
 */
void syncUserEntries() {
final ColumnModel
m1 = (ColumnModel)detailPanel.model;
final Engine
engine = Config.engine;
//check conditions
if (m1 == null || engine == null) return;
char[] flags = m1.getDisplayName();
if (!Config.isValidChars(flags)) return;

GlyphRun t1;
int i = 0;
if (alternate) {
    t1 = engine.getItem(9, userKey);
} else {
    t1 = engine.selected;
}
if (t1 instanceof Portfolio) {
	ObjectArrayList rows = null;
	Portfolio p1 = (Portfolio)t1;
	//find entries that do not have a record reference
	OrderList t = p1.mainList;
	if (t != null) {
		// Scans from the last entry down; rows already linked through refA are skipped.
		for (int h=t.size()-1; h>=0; h--) {
			Order row = (Order)t.get(h);
			if (row == null || row.refA != null) continue;
			boolean f = false;
			String t2 = row.getText(0);
			// Only keys missing from the registry join the request batch; the registry only grows,
			// so a registered key is not requested again.
			if (t2 != null && registry.get(t2) == null) {
				//add key to registry
				synchronized(registry) {
					registry.put(t2, t2);
				}
				f = true;
			}
			// Registered keys get their record linked only in the user view; in the main view such
			// rows stay unlinked.
			if (!f) {
				//link the already requested record
				if (alternate)
					row.refA = engine.getItem(9, t2);
			} else {
				//add key to the request batch
				if (rows == null) rows = new ObjectArrayList(60);
				rows.add(t2); i++;
				// At most 60 keys per request; the scan stops there and later entries wait for a
				// later sync.
				if (i >= 60) break;
			}
		}
	}
	//send request
    if (i > 0) {
        engine.requestChangesFor(9, rows, flags, null, false);
    }
    if (alternate)
        p1.setSegment(Engine.nextSequence+=1);
}
}
/**
 * Returns the index of the list panel for the current mode:
 * 0-1 for the main views, 2-3 for the user views.
 */
int currentPanelIndex() {
	return alternate ? (groupB.getWidgetType() == 1 ? 3 : 2) : (groupB.getWidgetType() == 1 ? 1 : 0);
}
static {
registry = new ObjectHashMap();
}
}
