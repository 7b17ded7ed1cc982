/*
 * A two-mode order-entry panel that turns its input fields into query strings of the form
 * "?A=<command>&…" and sends them through Config.engine.request. In mode 0, fields[0..2] and
 * rows[1..4] are shown, and the request is built from a parsed record. In mode 1, fields[3..4] and
 * footerRow are shown, and the request is built from the controller's current portfolio. setMode
 * decides what is visible and refills the mode-1 fields; setBounds then lays out the visible
 * children beside or below detailPanel. After a request, selectedName and resultKind record what
 * to expect, and onDataAt looks for that entry in incoming portfolio info to return to mode 0 and
 * select a row.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Config;
import com.quarania.and.ActionEvent;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartRow;
import com.quarania.and.Controller;
import com.quarania.and.Desktop;
import com.quarania.and.Event;
import com.quarania.and.EventSink;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.Indicator2;
import com.quarania.and.InputField;
import com.quarania.and.ItemCallback;
import com.quarania.and.ListMenu;
import com.quarania.and.ListTables;
import com.quarania.and.MathUtil;
import com.quarania.and.Engine;
import com.quarania.and.Order;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Portfolio;
import com.quarania.and.ProtocolHandler;
import com.quarania.and.GlyphRun;
import com.quarania.and.ListPainterBase;
import com.quarania.and.TextBuilder;
import com.quarania.and.TradePricer;
import com.quarania.and.Component;

/**
 * Both ItemCallback text and checked callbacks are left empty; all interaction arrives through
 * onKeyDown, onKeyUp and onTouch.
 */
public class PE extends BasePanel implements ItemCallback {
    /**
     * Text copied into fields[0] from a detailPanel pick; onKeyUp treats only text that differs
     * from it as a real edit.
     */
    String lastValue;
    /**
     * Reset to -1 on an edit of fields[0] and when entering mode 0; rows[2] passes selectedIndex <
     * 0 as the valueRequest flag.
     */
    int selectedIndex;
    int mode;
    /**
     * Copy of the last valueRequest given to setMode; it picks which rows show, the label of
     * rows[0] and the close flag sent from rows[0].
     */
    boolean valueSet;
    /**
     * Entry awaited in the portfolio info after a request; null means nothing is pending in
     * onDataAt.
     */
    String selectedName;
    /**
     * 0 means selectedName must match "key + space + name" and that index is selected; 1 means an
     * exact match, with index 0 selected once it disappears.
     */
    int resultKind;

    protected Controller controller;
    /**
     * Shared scratch buffer for both request strings and formatted numbers, so its text is only
     * valid until the next formatNumber or buildRequest call.
     */
    TextBuilder queryBuffer;
    /**
     * Receives the instrument name and type that Config.parseRecord resolves from fields[0].
     */
    Order matchBuffer;
    ChartRow[] rows;
    int rowCount;
    ChartRow footerRow;
    InputField[] fields;
    ChartRow[] markers;

    int titleId;
    /**
     * Column of ListTables.labels[0] used as the initial caption of each of the six rows.
     */
    static int[] slotIndices = new int[]
            {0, 6, 1, 10, 12, 13};
    /**
     * Column of ListTables.labels[1] used as the label of each of the five input fields.
     */
    static int[] columnIndices = new int[]
            {0, 1, 2, 4, 5};

    public PE() {
        tier = 15;
        state = 1;
        index = 4096;
        createScroller(0);

        controller = new Controller(this);
        kind = 9;

        queryBuffer = new TextBuilder();
        matchBuffer = new Order(64);

        rows = new ChartRow[6];
        rowCount = 6;
        // The six rows are added in index order; onTouch and setMode refer to them by these
        // indices.
        for (int i = 0; i < rowCount; i++) {
            rows[i] = new ChartRow(
                    4, ListTables.labels[0][slotIndices[i]], this, 0);
            addChild(rows[i]);
        }
        footerRow = new ChartRow(15, TradePricer.currency, this, 0);
        footerRow.caption = ListTables.labels[1][6];
        footerRow.paddingTop = Font.gap;
        footerRow.paddingLeft = 0;
        footerRow.marginTop = 2;
        addChild(footerRow);

        fields = new InputField[5];
        for (int i = 0; i < 5; i++) {
            fields[i] = new InputField(ListTables.labels[1][columnIndices[i]], this);
            fields[i].setListener((EventSink) this);
            fields[i].setListener(this);
            fields[i].paddingTop = Font.gap;
            fields[i].paddingLeft = 0;
            addChild(fields[i]);
            // Only fields 1, 2 and 4 are numeric, and only they receive the pair of marker buttons
            // created below.
            if (i == 1 || i == 2 || i == 4) {
                fields[i].mode = InputField.FLAG_NUMERIC;
            }
        }
        fields[0].popupType = 1;
        fields[0].hint = AppConstants.messageTexts[24];
        fields[0].hovered = true;
        applyWidth(Config.defaultMarket, fields[0], null);

        markers = new ChartRow[6];
        for (int i = 0; i < 6; i++) {
            // Two markers per numeric field: i 0–1 go to fields[1], 2–3 to fields[2], and 4–5 to
            // fields[4]; odd i passes true, and only the fields[2] pair passes 2.
            int iField = i < 2 ? 1 : (i < 4 ? 2 : 4);
            markers[i] = InputField.createButton(fields[iField], i % 2 == 1, i >= 2 && i < 4 ? 2 : 0, true);
            markers[i].setScrollOffset(5, 3);
            addChild(markers[i]);
            markers[i].passThrough = true;
        }

        detailPanel = new ListPainterBase();
        addChild(detailPanel);
        detailPanel.setListener((EventSink) this);
        // Interned once here; buildRequest sends every query under this id.
        titleId = Engine.internName(AppConstants.settingKeys[74]);
        listening = true;
        // Must run last because it touches fields, markers, rows and footerRow; starting with
        // valueSet true keeps rows[1] hidden.
        setMode(0, true);
    }

    @Override
    public HitSpot dispatchHit(Component widget, HitSpot spot, int type, boolean forward) {
        if (widget == fields[0]) {
            widget = fields[1];
        } else if (widget == fields[1]) {
            widget = fields[2];
        } else if (widget == fields[2]) {
            widget = rows[0];
        } else if (widget == fields[3]) {
            widget = fields[4];
        } else if (widget == fields[4]) {
            widget = rows[0];
        }

        return widget == null ? null : widget.touchState;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // rcol is the left edge of the form column and rw is the width given to detailPanel.
        int sep = Font.gap, s2 = Font.lineHeight;
        int rcol = w >> 1, rw = w - rcol;
        int dh = h;
        // With less than eight line heights of half width, detailPanel spans the full width above
        // the form. Its height is one row plus clamp(validCount+1, 3, 6) gaps, so with ten valid
        // items it is dr + 6*sep.
        if (rcol < s2 << 3) {
            // one-column layout
            int dr = detailPanel.rowHeight == 0 ? Font.barSize : detailPanel.rowHeight;
            int e = (detailPanel.model == null ? 0 : detailPanel.model.validCount) + 1;
            dh = dr + MathUtil.clamp(e, 3, 6) * sep;
            rcol = 0;
            rw = w;
        }
        detailPanel.setBounds(0, scrollOffset, rw, dh);
        // The form is 3 to 5 line heights wide and centred in its column. For example, w=600 and
        // s2=20 give rcol=300, ew=clamp(300,60,100)=100 and fx=300+max(100,margin).
        int ew = MathUtil.clamp(w - rcol, s2 * 3, s2 * 5);
        int fx = rcol + MathUtil.max((w - rcol - ew) >> 1, Font.margin);
        // The vertical step between rows is an eighth of the leftover height, kept between one and
        // one-and-a-half line heights.
        int fy = MathUtil.clamp((h - dh - sep * 3) >> 3, s2, (s2 >> 1) + s2);
        int pcm = Font.gap;
        // In one-column layout the form starts below detailPanel; otherwise it starts at the top,
        // beside it.
        int vcm = scrollOffset + (rcol == 0 ? dh + Font.spacing : 0);
        footerRow.paddingTop = sep;
        for (int i = 0; i < 5; i++) {
            // footerRow is placed just before fields[4], so in mode 1 it sits between the two
            // fields.
            if (i == 4 && footerRow.visible) {
                footerRow.setBounds(fx, vcm, ew, s2 + sep);
                vcm += fy + sep;
            }
            if (fields[i].visible) {
                fields[i].setBounds(fx, vcm, ew, s2 + sep);
                fields[i].paddingTop = sep;
                if (i == 1 || i == 2 || i == 4) {
                    // Markers 0/1, 2/3 and 4/5 belong to fields 1, 2 and 4; the first goes two
                    // gaps from the right edge and the second one gap from it.
                    int im = i == 1 ? 0 : (i == 2 ? 2 : 4);
                    markers[im].setBounds(
                            fx + ew - pcm - pcm, vcm + sep, pcm, s2);
                    markers[++im].setBounds(
                            fx + ew - pcm, vcm + sep, pcm, s2);
                }
                vcm += fy + sep;
            }
        }
        vcm += Font.spacing;
        for (int i = 0; i < 6; i++) {
            if (this.rows[i].visible) {
                this.rows[i].setBounds(fx, vcm, ew, s2);
                vcm += fy;
            }
        }
        // Content height below the scroll offset; setTouchDown and resetDrag scroll against it.
        savedBounds[3] = vcm - scrollOffset;
    }

    @Override
    public void setTouchDown(int x,
        int y, int dx, int dy, boolean gestureStart) {
        scrollBy(x, y, bounds[3], savedBounds[3], velocityX);
    }

    @Override
    public void setItemText(int id, String text) {
    }

    @Override
    public void setItemChecked(int id, boolean checked) {
    }

    @Override
    public void onResult(ObjectHashMap result, String code) {
        super.onResult(result, code);
        // The result is loaded under key "i0" as a passive model with a fixed column layout.
        detailPanel.loadState(result, "i0");
        detailPanel.model.active = false;
        detailPanel.setLayoutString("0,2,7,8", false);
    }

    @Override
    public void onKeyDown(Event event) {
        Object source = event.getSource();
        String text = event.getText();
        // mainWidget is shared, so its actionId tells which caller opened it. 1902 is the id that
        // findChild registers for footerRow's list.
        if (source == Component.mainWidget && Component.mainWidget.actionId == 1908) {
            controller.selectIndex(Component.mainWidget.getWidgetType(), true, false);
        } else if (source == Component.mainWidget && Component.mainWidget.actionId == 1909) {
            controller.setSelection(text, true, true, false);
        } else if (source == Component.mainWidget && Component.mainWidget.actionId == 1902) {
            footerRow.setName(text);
            footerRow.invalidate();
        } else if (source == controller.input) {
            // A chosen symbol's name takes precedence; typed text is used only when the input has
            // no popup and is not blank after trimming.
            GlyphRun symbol = (GlyphRun) event.getPayload();
            if (symbol != null && symbol.name != null) {
                controller.setSelection(symbol.name, true, true, false);
            } else if (controller.input.popupType == 0 && text != null) {
                text = text.trim();
                if (text.length() > 0) {
                    controller.setSelection(text, true, true, false);
                }
            }
        } else if (source == Component.mainWidget) {
            // Any other mainWidget choice runs as an action, with a flag set by whether the menu
            // holds ListTables.defaultNames[7].
            Config.runAction(this, text, null, this, null,
                    Component.mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
        }
    }

    @Override
    public void onTouch(ActionEvent event) {
        Object widget = event.getSource();
        if (widget == scroller) {
            ProtocolHandler handler = Config.protocol;
            ListMenu menu = Component.mainWidget;
            // Opens the batch menu just below the scroller, using this panel's status strings as
            // its rows.
            handler.addBatch(menu, this, null, null,
                null, scroller.absoluteBounds[0], scroller.bounds[3] + scroller.absoluteBounds[1],
                null, null, getStatusStrings(), 0, 0, true, null);
        } else if (widget == detailPanel) {
            Object data = event.getPayload();
            if (data instanceof HitSpot) {
                HitSpot spot = (HitSpot) data;
                int selection = detailPanel.selectedIndex;
                // Picking an order copies its text 4 into fields[0] and records lastValue, so the
                // next onKeyUp does not clear the numbers filled here.
                if (spot.tag instanceof Order) {
                    Order order = (Order) spot.tag;
                    lastValue = order.getText(4);
                    fields[0].setName(lastValue);
                    applyWidth((int) order.getValue(3), fields[0], null);
                    // Each value is formatted into queryBuffer and read back with toString before
                    // the next call overwrites it.
                    Config.formatNumber(order.getValue(6), 2, 4, false, false, queryBuffer, false);
                    fields[2].setName(queryBuffer.toString());
                    Config.formatNumber(order.getValue(5), 2, 4, false, false, queryBuffer, false);
                    fields[1].setName(queryBuffer.toString());
                }
            }
            // Any detailPanel touch returns to mode 0, keeping the valueSet flag of the touch,
            // here false.
            setMode(0, false);
        } else if (widget == rows[3]) {
            setMode(1, false);
        } else if (widget == rows[4]) {
            setMode(1, true);
        } else if (widget == rows[2]) {
            // In mode 1, rows[2] goes back to mode 0; in mode 0 it runs the "^pos" action.
            if (mode == 1) {
                setMode(0, selectedIndex < 0);
            } else {
                Config.runAction(this, "^pos", null, this, null, false, true, false);
            }
        } else if (widget == rows[0]) {
            // rows[0] submits with close equal to valueSet; rows[1] and rows[5] submit the sell or
            // remove variant.
            buildRequest(mode == 1, false, valueSet);
        } else if (widget == rows[1]) {
            buildRequest(mode == 1, true, false);
        } else if (widget == rows[5]) {
            buildRequest(mode == 1, true, false);
        }
    }

    @Override
    public void hideChild(Component tabBar) {
        // The scroller is moved into the tab bar before the controller adds its own children
        // there.
        tabBar.addChild(scroller);
        controller.hideChild(tabBar);
    }

    @Override
    public void layoutChild(Component lastButton, int rx, int tbh,
            int paddingH, Component top) {
        int scrw = Font.barSize;
        // The scroller takes a bar-wide strip at the right edge, and the controller gets the area
        // left of it.
        scroller.setBounds(rx - scrw, 0, scrw, tbh);
        controller.layoutArea(lastButton, paddingH, rx - scrw - paddingH, tbh);
        if (top instanceof Desktop) {
            ((Desktop) top).scrollOffset = 0;
        }
    }

    @Override
    public void onDataAt(Object data, long newUpdate) {
        long maxUpdate = -1;
        // The controller is updated first so that controller.portfolio below reflects this data.
        this.controller.onDataAt(data, newUpdate);
        Portfolio position = this.controller.portfolio;
        if (position != null) {
            detailPanel.applyFilter(position.typeIndex, position.name);
            maxUpdate = position.clampMinimum(-1);
        }
        // Runs when the portfolio has newer updates, or while a request result is still awaited.
        if (lastUpdate < maxUpdate || (position != null && selectedName != null)) {
            lastUpdate = maxUpdate;
            if (position != null && selectedName != null) {
                String expectedResult = selectedName;
                Indicator2 result = position.info;
                String[] messages = result == null ? null : result.numbers;
                if (messages != null && expectedResult != null) {
                    boolean found = false;
                    for (int i = 0; i < messages.length; i++) {
                        String message = messages[i];
                        // For resultKind 0, with key "K" and selectedName "X - USD", only an entry
                        // equal to "K X - USD" matches; the endsWith test only filters early.
                        if (message != null && (resultKind == 0 ? message.endsWith(expectedResult)
                                && message.equals(result.key + " " + expectedResult) : expectedResult.equals(message))) {
                            if (resultKind == 0) {
                                selectedName = null;
                                setMode(0, true);
                                controller.selectIndex(i, true, true);
                            } else {
                                // For resultKind 1, finding the entry means it is still present,
                                // so nothing changes and the wait goes on.
                                found = true;
                            }
                            break;
                        }
                    }
                    // The awaited entry is gone, so the wait ends and the first index is selected.
                    if (resultKind == 1 && !found) {
                        selectedName = null;
                        setMode(0, true);
                        controller.selectIndex(0, true, true);
                    }
                }
            }
            invalidate();
        }
    }

    @Override
    public void parseUrl(Object initiator, boolean savedState) {
        // Records whether a session name existed before super.parseUrl, so that only a name it
        // supplies triggers a selection.
        boolean extraDataReceived = session != null && session.name != null;
        if (initiator instanceof GlyphRun) {
            GlyphRun source = (GlyphRun) initiator;
            // A GlyphRun of type 9 sets the selection unless flag 4096 is editable.
            if (9 == source.typeIndex && !isEditable(4096)) {
                controller.setSelection(source.name, false, true, false, false);
            }
        }
        if (initiator == null && !initialized) {
            super.parseUrl(null, savedState);
            setCaption(urlQuery);
            if (!extraDataReceived &&
                    session != null && session.name != null) {
                controller.setSelection(session.name, false, true, false, false);
            }
        }
        // Every call marks the panel initialized and re-runs onDataAt with no data so the view
        // matches the portfolio.
        initialized = true;
        onDataAt(null, 0);
    }

    @Override
    public void setKeyEnabled(String name, boolean enabled) {
        if (enabled) {
            // Enabling requests type 9 changes with CODE_PB_PO_PR_PC; disabling requests type 27
            // with CODE_NL.
            Config.engine.requestChangesNow(9, name, Engine.CODE_PB_PO_PR_PC);
        } else {
            Config.engine.requestChangesNow(27, name, Engine.CODE_NL);
        }
    }

    @Override
    public void setKeyEnabledAt(String name, boolean online, int type) {
        selectedName = null;
        detailPanel.applyFilter(kind, name);
        // Uses the kind of 9 set in the constructor; lastUpdate -1 makes the following onDataAt
        // process fully.
        session = new GlyphRun(kind, name);
        lastUpdate = -1;
        int lastMode = mode;
        // Passing through mode 1 refills fields[3], fields[4] and footerRow from the portfolio. A
        // panel that was in mode 0 then returns to it with valueSet true.
        setMode(1, false);
        if (lastMode == 0) {
            setMode(0, true);
        }
        onDataAt(null, 0);
        invalidate();
    }

    @Override
    public void setActive(boolean active) {}

    public void buildRequest(boolean manual, boolean sell, boolean close) {
        boolean sent = false;
        queryBuffer.setLength(0);
        queryBuffer.append("?A=");
        Portfolio position = controller.portfolio;
        String stamp = position == null ? null : position.name;
        if (manual) {
            String stopCode = fields[3].getName2();
            double stopPrice = Config.parseNumber(fields[4].getName2(), (int[]) null);
            // C needs no portfolio; D and E need a portfolio name as R. D awaits
            // position.fields[2] as an exact match, and C and E await "code - currency".
            if (close) {
                resultKind = 0;
                selectedName = stopCode + " - " + footerRow.getName2();
                queryBuffer.append('C').append("&S=").append(stopCode).append("&B=")
                        .append(stopPrice).append("&C=").append(footerRow.getName2());
                sent = true;
            } else if (stamp != null) {
                if (sell) {
                    resultKind = 1;
                    selectedName = position.fields[2];
                    queryBuffer.append('D').append("&R=").append(stamp);
                } else {
                    resultKind = 0;
                    selectedName = stopCode + " - " + footerRow.getName2();
                    queryBuffer.append('E').append("&S=").append(stopCode).append("&B=")
                            .append(stopPrice).append("&C=").append(footerRow.getName2()).append("&R=").append(stamp);
                }
                sent = true;
            }
        } else {
            String ref = fields[0].getName2();
            double vol = Config.parseNumber(fields[1].getName2(), (int[]) null);
            double force = Config.parseNumber(fields[2].getName2(), (int[]) null);
            // This local kind shadows the panel's kind field and stays 0 unless parseRecord
            // resolves fields[0].
            int kind = 0;
            String instrument = ref;
            if (Config.parseRecord(ref, fields[0].savedBr, matchBuffer)) {
                instrument = matchBuffer.name;
                kind = matchBuffer.typeIndex;
            }
            // A sell needs only a resolved type and a portfolio; a buy also needs nonzero values
            // in fields[1] and fields[2], sent as Q and P.
            if (stamp != null && kind > 0 && (sell || (vol != 0 && force != 0))) {
                char command = sell ? 'R' : 'I';
                queryBuffer.append(command).append("&S=").append(instrument).append("&M=")
                        .append(Engine.nameForId(kind)).append("&Q=").append(vol).append("&P=").append(force).append("&R=").append(stamp);
                // rows[0] is relabelled with column 3 for a sell and column 0 otherwise.
                rows[0].setName(ListTables.labels[0][sell ? 3 : 0]);
                rows[0].invalidate();
                sent = true;
            }
        }

        if (sent) {
            Config.engine.request(titleId, queryBuffer.toString());
        }
    }

    @Override
    public GlyphRun lookupRecord(String id) {
        // Only ids starting with "P2" or "PI" resolve, and they resolve to the current portfolio.
        return id == null || !(id.startsWith("P2") || id.startsWith("PI"))
                ? null : controller.portfolio;
    }

    @Override
    public Component findChild(Component trigger) {
        ListMenu result = null;
        if (trigger == footerRow) {
            // Fills the shared mainWidget with labels[13] and registers 1902, so the choice comes
            // back to onKeyDown as footerRow's new text.
            Component.mainWidget.setItemsAndTitle(
                    ListTables.labels[13],
                    ListTables.labels[13], null, trigger);
            Component.mainWidget.setListener(1902, this);
            result = Component.mainWidget;
        }

        return result;
    }

    @Override
    public void onKeyUp(Event event) {
        if (event.getSource() == fields[0]) {
            String text = fields[0].getName2();
            // A real edit of the instrument text clears both numeric fields and returns to mode 0
            // with valueSet true.
            if (text != null && !text.equals(lastValue)) {
                selectedIndex = -1;
                fields[1].setName("");
                fields[2].setName("");
                setMode(0, true);
            }
        }
    }

    @Override
    public void resetDrag(int width, int height) {
        super.resetDrag(width, height);
        if (scrollOffset != 0) {
            // After a resize, a non-zero scroll offset is re-applied against the new content
            // height.
            scrollBy(-1, -1, bounds[3], savedBounds[3], 0);
        }
    }

    void setMode(int newMode, boolean valueRequest) {
        mode = newMode;
        valueSet = valueRequest;
        for (int i = 0; i < fields.length; i++) {
            // Mode 0 shows fields 0–2, and mode 1 shows fields 3–4; each numeric field's marker
            // pair follows it.
            boolean visible = mode == 0 ? i <= 2 : i > 2;
            fields[i].setVisibleFlag(visible);
            showChild(fields[i], visible);
            if (i == 1 || i == 2 || i == 4) {
                int im = i == 1 ? 0 : (i == 2 ? 2 : 4);
                showChild(markers[im], visible);
                showChild(markers[++im], visible);
            }
        }
        // rows[0] is never hidden. Mode 0 shows rows 2–4, plus rows[1] only when valueSet is
        // false. Mode 1 shows rows[2], plus rows[5] only when valueSet is false.
        for (int i = 1; i < rows.length; i++) {
            boolean visible = mode == 0 ?
                    (i == 1 ? valueSet == false : i <= 4) : ((i == 5 && !valueSet) || i == 2);
            rows[i].setVisibleFlag(visible);
            showChild(rows[i], visible);
        }
        footerRow.setVisibleFlag(newMode == 1);
        // Label column 0 when valueSet is false; otherwise 9 in mode 1 and 3 in mode 0.
        rows[0].setName(ListTables.labels[0][valueSet ? (mode == 1 ? 9 : 3) : 0]);
        if (newMode == 1) {
            Portfolio source = controller.portfolio;
            String currency = TradePricer.currency;
            String symbol;
            double volume = 30000;
            // With no portfolio, or when valueSet is true, the fields start empty, with 30000 and
            // the default currency.
            if (source == null || valueSet) {
                symbol = "";
            } else {
                String broker = source.fields[1];
                String ticker = source.fields[2];
                // A ticker that starts with the broker code loses that prefix, so broker "XY" and
                // ticker "XY ABC" give "ABC".
                symbol = ticker != null && broker != null && ticker.startsWith(broker)
                        ? ticker.substring(broker.length()).trim() : ticker;
                volume = source.values[2];
                currency = source.fields[4];
            }
            fields[3].setName(symbol);
            Config.formatNumber(volume, 0, 4, false, false, queryBuffer, false);
            fields[4].setName(queryBuffer.toString());
            // An empty currency leaves footerRow's current text in place.
            if (currency != null && currency.length() > 0) {
                footerRow.setName(currency);
            }
        } else if (newMode == 0
                && selectedIndex >= 0) {
            selectedIndex = -1;
        }
        // Layout is recomputed because the set of visible children has changed.
        relayoutBounds();
        invalidate();
    }

    @Override
    public String[] getStatusStrings() {
        return ListTables.rowNames[17];
    }

    @Override
    public void refresh() {
    }
}
