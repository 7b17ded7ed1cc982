package com.quarania.and;

import com.quarania.pub.VC;

/**
 * Desktop.java - root painter of the window.
 *
 * Holds one panel per page slot (the last slot is the extra page "O"), lays the active panel out
 * over the viewport, stacks popups above it and routes the window's draw, key and touch calls
 * (TableView) into the widget tree. Height comes before width only where TableView says so.
 */
public class Desktop extends FigurePainter implements TableView, WidgetCallbacks {
    public Config core;
    /** slots[side][page]: the panel shown on each page, for the main (0) and extra (1) side. */
    public Component[][] slots;
    /** descriptions[side][page]: the request string each page was opened with. */
    public String[][] descriptions;
    public int defaultPage;
    public int savedPage;
    public int activeSlot;
    public int pendingSlot = -1;
    public int side;
    /** Width kept free at the right edge for a panel's corner buttons. */
    public int cornerInset;
    /** The bar over the pages that holds the shown page's title parts (its hideChild and layoutChild). */
    final FigurePainter titleBar = new FigurePainter();
    /** A window (showWindow) whose title parts the title bar holds while it is open, in place of the page's. */
    Component window;
    /** -1 while logged off, otherwise the active slot. */
    int state;
    boolean dragging;
    Component dragTarget;
    /** The page under a drag's start point, when the drag's child lies on it. */
    Component dragPage;
    Component[] popups = new Component[16];
    Object[] popupOwners = new Object[16];
    int popupCount;
    Component scrollTarget;
    /** Spot and panel of the item menu showItems opened last; a pick runs against them. */
    HitSpot menuSpot;
    Component menuOwner;
    String message;
    long messageEnd;
    /** The notice panel that draws message (ListMenu's message form). */
    ListMenu notice;

    public Desktop(Monitor window, Config core, int page, boolean extra) {
        this.core = core;
        this.nativeView = window;
        int count = AppConstants.indexLabels.length;
        this.slots = new Component[2][count];
        this.descriptions = new String[2][count];
        this.defaultPage = page;
        this.savedPage = page;
        this.activeSlot = page;
        this.state = -1;   // logged off until a logon is accepted
        this.side = extra ? 1 : 0;
        // The shared item menu and the input list popup the widgets open on this desktop.
        if (Component.mainWidget == null) {
            Component.mainWidget = new ListMenu(this);
        }
        if (Component.dialogWidget == null) {
            Component.dialogWidget = new ComboBox();
        }
        Config.engine.setRecordListener(this, true);   // after the change listeners: the page's lists have taken the change
    }

    /** Hands each engine change (a parsed reply) to the panel of the active page, once its lists' models have it. */
    @Override
    public void onDataAt(Object source, long time) {
        Component panel = slots[side][activeSlot];
        if (panel != null) {
            panel.onDataAt(source, time);
        }
    }

    /** Frame of the given skin tone around a w by h box at the origin. */
    public static void drawBorder(Graphics g, int tone, int w, int h) {
        ColorTone t = Skin.active.tones[tone];
        g.setColor(t.deepColor);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(t.fillColor);
        g.drawRect(1, 1, w - 3, h - 3);
    }

    /** Switches the desktop between its main and its extra side, keeping the saved page. */
    public static void showDesktop(Desktop desktop) {
        if (desktop != null) {
            Component old = desktop.slots[desktop.side][desktop.activeSlot];
            if (old != null) {
                desktop.updateChild(old, false, 0);
                old.onEnabledChanged(false);
            }
            desktop.side = 1 - desktop.side;
            desktop.switchSlot(desktop.savedPage, true);
        }
    }

    public void attach(Monitor window) {
        this.nativeView = window;
        needsRedraw = true;
        invalidate();
    }

    /** Drops every page and popup, ends the broker session and leaves the desktop in the logged-off state. */
    public void logoff() {
        if (state != -1) {   // the server ends the session: the logon request's logoff form
            Config.engine.request(Engine.internName(ListTables.defaultNames[0]), ListTables.defaultNames[4]);
        }
        Config.stopBroker();
        closePopups();
        for (int s = 0; s < slots.length; s++) {
            for (int i = 0; i < slots[s].length; i++) {
                Component panel = slots[s][i];
                slots[s][i] = null;
                descriptions[s][i] = null;
                if (panel != null) {
                    updateChild(panel, false, 0);
                    panel.reset();
                }
            }
        }
        clearFocus();
        showTitle(null);
        side = 0;
        savedPage = defaultPage;
        activeSlot = defaultPage;
        pendingSlot = -1;
        state = -1;
        if (LoginPanel.instance != null) {
            addChild(LoginPanel.instance);
            LoginPanel.instance.setActive(true);
            LoginPanel.instance.setStatus(null);
        }
        relayout();
    }

    public int getState() {
        return state;
    }

    // ---- pages

    public void switchSlot(int slot, boolean relayout) {
        if (slot < 0 || slot >= slots[side].length) {
            return;
        }
        if (LoginPanel.instance != null && LoginPanel.instance.parentWidget == this) {
            updateChild(LoginPanel.instance, false, 0);
        }
        closePopups();   // the windows over the page area (the page navigator, menus) close
        Component old = slots[side][activeSlot];
        if (old != null && slot != activeSlot) {
            updateChild(old, false, 0);
            old.onEnabledChanged(false);
        }
        activeSlot = slot;
        state = slot;
        pendingSlot = -1;
        Component panel = slots[side][slot];
        if (panel != null && !hasChild(panel)) {
            updateChild(panel, true, 0);
            // A page shown (built hidden, BasePanel) shows its parts and starts their updates.
            panel.setVisibleFlag(true);
            panel.onEnabledChanged(true);
        }
        showTitle(panel);
        if (relayout) {
            relayout();
        }
    }

    /** The title bar takes the title parts of page (none without a page). */
    void showTitle(Component page) {
        while (titleBar.childCount > 0) {
            titleBar.updateChild(titleBar.children[titleBar.childCount - 1], false, 0);
        }
        if (page != null) {
            page.hideChild(titleBar);
            updateChild(titleBar, true, 0);
        } else {
            updateChild(titleBar, false, 0);
        }
    }

    void closePopups() {
        while (popupCount > 0) {
            setFocus(popups[popupCount - 1], false);
        }
    }

    /**
     * Opens the page of slot from the saved window state (one page code a line; the spec's "mWs" when nothing is
     * stored) when the slot has no panel yet; true when it opened and showed it.
     */
    public boolean openSaved(int slot) {
        String saved = Config.windowValues[side] != null ? Config.windowValues[side] : Config.readSetting("mWs");
        String[] pages = saved == null ? new String[0] : saved.split("\n");
        if (slot >= 0 && slot < pages.length && slots[side][slot] == null && pages[slot].length() > 0) {
            activeSlot = slot;
            return resolveCode(pages[slot], null, null, null, null);
        }
        return false;
    }

    public void setPendingSlot(int slot) {
        pendingSlot = slot;
    }

    public boolean isInExtraSlot() {
        return side == 1;
    }

    public boolean isActiveSlotEmpty() {
        return slots[side][activeSlot] == null;
    }

    /** Closes the panel of one page; the page then shows empty. */
    public void clearSlots(int slot, int sideIndex) {
        Component panel = slots[sideIndex][slot];
        slots[sideIndex][slot] = null;
        descriptions[sideIndex][slot] = null;
        if (panel != null) {
            updateChild(panel, false, 0);
            panel.reset();
        }
        relayout();
    }

    public void swapSlots(int a, int b) {
        for (int s = 0; s < slots.length; s++) {
            Component c = slots[s][a];
            slots[s][a] = slots[s][b];
            slots[s][b] = c;
            String d = descriptions[s][a];
            descriptions[s][a] = descriptions[s][b];
            descriptions[s][b] = d;
        }
        if (activeSlot == a || activeSlot == b) {
            int keep = activeSlot == a ? b : a;
            Component moved = slots[side][keep];
            if (moved != null) {
                updateChild(moved, false, 0);
            }
            switchSlot(activeSlot, true);
        }
    }

    /** Paints the panel of one page, used for the page thumbnails. */
    public void drawSlots(Graphics g, int slot) {
        Component panel = slots[0][slot];
        if (panel != null) {
            panel.paint(g, 1, panel.bounds, 0, this);
        }
    }

    /** Lays out and repaints the current side after a skin change. */
    public void refresh() {
        for (int i = 0; i < slots[side].length; i++) {
            if (slots[side][i] != null) {
                slots[side][i].needsRedraw = true;
            }
        }
        relayout();
    }

    public void setLabel(String title, int tier) {
        if (nativeView != null) {
            nativeView.setLabel(title, tier);
        }
    }

    /** Shows a one-line message over the desktop; a negative time keeps it three seconds. */
    public void showMessage(String text) {
        showMessage(text, -1);
    }

    public void showMessage(String text, int millis) {
        ListMenu shown = null;
        if (text != null) {   // a notice, as createWidget's: the title and each "|" text a row, wrapped to the screen
            shown = new ListMenu(this);
            shown.setContent(text, null, getViewport(), 0, false, -1, 0, null, false);
            shown.setBounds(0, 0, shown.savedBounds[2], shown.savedBounds[3]);
            shown.setVisibleFlag(true);
        }
        notice = shown;   // built whole before it is shown: a message may come from the network's thread
        message = text;
        messageEnd = Config.now() + (millis < 0 ? 3000 : millis);
        invalidate();
    }

    // ---- layout

    /** x, y, width and height of the area the page panels fill. */
    public int[] getViewport() {
        int bar = hasChild(titleBar) ? Math.max(Font.barHeight, titleBar.bounds[3]) : 0;
        return new int[] { bounds[0], bounds[1] + bar + scrollOffset, bounds[2] - cornerInset, bounds[3] - bar };
    }

    public void relayout() {
        Component panel = slots[side][activeSlot];
        if (panel != null) {
            showTitle(window != null ? window : panel);   // the title parts as the page now has them (VW's editor hides its search)
            titleBar.setBounds(0, 0, bounds[2], Font.barHeight);
            (window != null ? window : panel).layoutChild(titleBar, titleBar.bounds[2], titleBar.bounds[3], 0, null);
            // The bar is as tall as its parts (P2 lays its order strip under the navigator on a narrow screen).
            int bottom = Font.barHeight;
            for (int i = 0; i < titleBar.childCount; i++) bottom = Math.max(bottom, titleBar.children[i].bounds[1] + titleBar.children[i].bounds[3]);
            titleBar.setBounds(0, 0, bounds[2], bottom);
            int[] v = getViewport();
            panel.setBounds(0, v[1] - bounds[1], v[2], v[3]);
        }
        if (LoginPanel.instance != null && LoginPanel.instance.parentWidget == this) {
            LoginPanel.instance.setBounds(0, 0, bounds[2], bounds[3]);
        }
        needsRedraw = true;
        invalidate();
    }

    /** The desktop is the root of what is shown: its parts are shown when it is. */
    @Override
    public boolean isShownInTree() {
        return visible;
    }

    /** Outermost child of the desktop that holds c, or null when c is not on the desktop. */
    public Component findContainer(Component c) {
        while (c != null && c.parentWidget != this) {
            c = c.parentWidget;
        }
        return c;
    }

    public Component getPressedChild() {
        return focusChild;
    }

    /** True in the compact layout: panels leave out their menu button and menus open as button 1. */
    public boolean isCompact() {
        return Config.compactMode != 0;
    }

    public boolean isLocked() {
        return locked;
    }

    /** True while a drag gesture runs on the desktop. */
    public boolean canScroll() {
        return dragging;
    }

    /** Cancels the press under way, so a drag does not end as a tap. */
    public void clearTouch() {
        if (focusChild != null) {
            focusChild.pressed = false;
        }
        focusChild = null;
        activeChild = null;
    }

    public void clearFocus() {
        clearFocusEntry();
        focusChild = null;
        activeChild = null;
    }

    public void releaseTouch(HitSpot spot) {
        releaseEntry(spot, false);
    }

    // ---- popups

    /**
     * Shows popup at absolute x, y on layer, clamped into the desktop. owner is told to repaint when
     * the popup closes.
     */
    public void showPopup(Component popup, Component anchor, int x, int y, int layer, Object owner) {
        if (!hasChild(popup)) {
            if (popupCount == popups.length) {
                Component[] grown = new Component[popupCount * 2];
                System.arraycopy(popups, 0, grown, 0, popupCount);
                popups = grown;
                Object[] grownOwners = new Object[popupCount * 2];
                System.arraycopy(popupOwners, 0, grownOwners, 0, popupCount);
                popupOwners = grownOwners;
            }
            popups[popupCount] = popup;
            popupOwners[popupCount++] = owner;
            popup.setZOrder(layer);
            addChild(popup);
            addOverlay(popup);
            popup.setVisibleFlag(true);
        }
        // A popup not laid out yet takes the size it measured (savedBounds).
        placeChild(popup, anchor, x, y, popup.bounds[2] > 0 ? popup.bounds[2] : popup.savedBounds[2],
                popup.bounds[3] > 0 ? popup.bounds[3] : popup.savedBounds[3]);
    }

    /** Moves a child to absolute x, y at the size it measured (a menu its rows), else at its own. */
    public void placeChild(Component child, Component anchor, int x, int y) {
        placeChild(child, anchor, x, y, child.savedBounds[2] > 0 ? child.savedBounds[2] : child.bounds[2],
                child.savedBounds[3] > 0 ? child.savedBounds[3] : child.bounds[3]);
    }

    /** Moves a child to absolute x, y with the given size, kept inside the desktop. */
    public void placeChild(Component child, Component anchor, int x, int y, int w, int h) {
        if (!hasChild(child)) {
            child.setBounds(child.bounds[0], child.bounds[1], w, h);   // the size asked for, which showPopup keeps
            if (child != dialogWidget) {   // the chooser shows itself (ComboBox.layoutFor), its market header set first
                showPopup(child, anchor, x, y, child.zOrder, anchor);
            }
            return;
        }
        x -= absoluteBounds[0];
        y -= absoluteBounds[1];
        h = Math.min(h, bounds[3]);   // a list taller than the desktop (31 days) scrolls inside it
        if (x + w > bounds[2]) {
            x = bounds[2] - w;
        }
        if (y + h > bounds[3]) {
            y = bounds[3] - h;
        }
        child.setBounds(x < 0 ? 0 : x, y < 0 ? 0 : y, w, h);
        invalidate();
    }

    /**
     * Closes a popup or the panel of a page. With refresh set the page is laid out and painted
     * again, otherwise only repainted.
     */
    public void setFocus(Component child, boolean refresh) {
        int i = popupCount - 1;
        while (i >= 0 && popups[i] != child) {
            i--;
        }
        if (i >= 0) {
            Object owner = popupOwners[i];
            System.arraycopy(popups, i + 1, popups, i, popupCount - i - 1);
            System.arraycopy(popupOwners, i + 1, popupOwners, i, popupCount - i - 1);
            popups[--popupCount] = null;
            popupOwners[popupCount] = null;
            removeOverlay(child);
            updateChild(child, false, 0);
            child.setVisibleFlag(false);
            if (child == window) {   // the page's title parts come back
                window = null;
                showTitle(slots[side][activeSlot]);
                refresh = true;
            }
            if (owner instanceof Component) {
                ((Component) owner).invalidate();
            }
        } else {
            for (int s = 0; s < slots.length; s++) {
                for (int k = 0; k < slots[s].length; k++) {
                    if (slots[s][k] == child) {
                        slots[s][k] = null;
                        descriptions[s][k] = null;
                        updateChild(child, false, 0);
                    }
                }
            }
        }
        if (refresh) {
            relayout();
        } else {
            invalidate();
        }
    }

    public void dismiss(Component popup) {
        setFocus(popup, false);
    }

    /** Closes the topmost popup; a nonzero code also lays the page out again. */
    public void dismissFocus(int code) {
        if (popupCount > 0) {
            setFocus(popups[popupCount - 1], code != 0);
        }
    }

    // ---- WidgetCallbacks: item menus, notices and actions for the panels

    /**
     * The item menu of a touched spot: the shared menu (Component.mainWidget) gets the entries
     * the protocol handler builds for the spot (items are extra key/label pairs, mask selects the
     * row actions) and opens under the spot. A plain tap (source 0) opens no menu: with scheme 0
     * it runs the first entry that is not a buy or sell at once.
     */
    public void showItems(HitSpot hit, int source, Component body, String[] items, boolean canBack, boolean canDrop,
            int scheme, int mask) {
        ListMenu menu = Component.mainWidget;
        if (hit == null || menu == null || Config.protocol == null) {
            return;
        }
        menuSpot = hit;
        menuOwner = body;
        Config.protocol.addWithOptions(menu, hit, hit.owner != null ? hit.owner : body, this, items, canBack, canDrop,
                null, body, null, hit.tag instanceof GlyphRun ? (GlyphRun) hit.tag : null, mask);
        if (source == 0) {
            for (int i = 0; scheme == 0 && i < menu.getSize(); i++) {
                String key = menu.getItemKey(i);
                if (key != null && !AppConstants.separator.equals(menu.getItem(i)) && !AppConstants.isBuySellKey(key)) {
                    Config.runAction(body, key, hit.tag, null, hit, false, true, false);
                    return;
                }
            }
        } else if (menu.getSize() > 0) {
            placeChild(menu, null, hit.left, hit.top + hit.height);
        }
    }

    /**
     * A pick in a menu or notice (or a key a frame passes on) runs the picked key as an action; a
     * pick in the item menu runs it for the spot and panel showItems opened it for.
     */
    @Override
    public void onKeyDown(Event e) {
        String key = e.getText();
        if (key != null && key.length() > 0) {
            HitSpot spot = e.getSource() == Component.mainWidget ? menuSpot : null;
            Config.runAction(spot == null ? null : menuOwner, key, spot == null ? null : spot.tag, null, spot, false, true,
                    false);
        }
    }

    /** Position of key among the key/label pairs the widget lists for hit, or -1. */
    public int lookupIndex(HitSpot hit, Component selected, String key, Desktop host) {
        String[] pairs = selected == null ? null : selected.getStrings(hit, false);
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            if (key != null && key.equals(pairs[i])) {
                return i >> 1;
            }
        }
        return -1;
    }

    /**
     * A notice panel (a ListMenu message with buttons) centred on the desktop: text is its content,
     * url the command its button sends to listener under id propertyMask.
     */
    public Component createWidget(int widgetType, String text, String url, boolean visible, int value2, String label,
            EventSink listener, Object owner, Component host, Component template, Component parent, int propertyMask) {
        ListMenu notice = template instanceof ListMenu ? (ListMenu) template : new ListMenu(host);
        notice.setListener(propertyMask, listener != null ? listener : this);
        notice.setContent(text, url, getViewport(), value2, true, widgetType, 0, label, false);
        notice.setBounds(0, 0, notice.savedBounds[2], notice.savedBounds[3]);
        showPopup(notice, parent, bounds[2] - notice.savedBounds[2] >> 1, bounds[3] - notice.savedBounds[3] >> 1, 10, owner);
        notice.setVisibleFlag(visible);
        return notice;
    }

    /** Appends the request string of page index on the current side. */
    public void addText(TextBuilder home, int index) {
        if (index >= 0 && index < descriptions[side].length && descriptions[side][index] != null) {
            home.append(descriptions[side][index]);
        }
    }

    /** Hands a record event (a portfolio the widget switched to) to the other page panels. */
    public boolean handleEvent(Object source, Component widget, HitSpot hit, Object caption, int state, boolean context,
            int paneTitle, boolean leftN) {
        boolean sent = false;
        for (int i = 0; i < slots[side].length; i++) {
            Component panel = slots[side][i];
            if (panel != null && panel != widget) {
                panel.onDataAt(source, Config.now());
                sent = true;
            }
        }
        return sent;
    }

    /** Whether key names a page the desktop opens itself (a panel type code first; PE, FX and MM have none). */
    public boolean isAllowed(String key) {
        return key != null && key.length() >= 2 && (VC.getTypeCode(key.substring(0, 2)) >= 0 || key.startsWith("PE")
                || key.startsWith("FX") || key.startsWith("MM"));
    }

    /**
     * Runs an action: a page code opens that page in the active slot; any other action goes to the
     * panel that raised it (or the active page). False when nobody takes it.
     */
    public boolean resolveCode(String code, String paramA, Object paramB, HitSpot folder, Component host) {
        if (code == null) {
            return false;
        }
        Component page = findContainer(host);
        if (!(page instanceof BasePanel)) {
            page = slots[side][activeSlot];
        }
        boolean pageCode = isAllowed(code);
        // A code naming a page opens it; the panel takes only the others (P2 reads any code as an order's type).
        if (!pageCode && page instanceof BasePanel && ((BasePanel) page).resolveCode(paramA, code, paramB, folder, true) == 0) {
            return true;
        }
        if (openWindow(code)) {
            return true;
        }
        if (!pageCode) {
            return false;
        }
        Component old = slots[side][activeSlot];
        // A page code is the panel id, a separator and the binding code with its parameters ("P2?p&k=..."); a
        // page opened for a symbol's record (a row's menu) is given the symbol, and addressed to it.
        TextBuilder url = new TextBuilder(32).append(code.length() > 3 ? code.substring(3) : code);
        if (paramB instanceof GlyphRun && !(paramB instanceof Portfolio) && code.indexOf(AppConstants.cParam) < 0) {
            paramB = ((GlyphRun) paramB).effective();
            Config.appendState(null, paramB, url);
        }
        BasePanel panel = VC.createOrReuse(code.substring(0, 2), url.toString(), old instanceof BasePanel ? (BasePanel) old : null);
        if (panel == null) {
            return false;
        }
        if (old != null && old != panel) {
            updateChild(old, false, 0);
            old.reset();
        }
        slots[side][activeSlot] = panel;
        descriptions[side][activeSlot] = code;
        switchSlot(activeSlot, true);
        panel.parseUrl(paramB, true);
        return true;
    }

    /** The main menu, as the protocol handler builds it from the language's option table, at the top left. */
    void openMenu() {
        ListMenu menu = Component.mainWidget;
        menu.clearChildren(true);
        menu.setListener(0, this);
        menuSpot = null;
        Config.protocol.addItem(menu);
        menu.measure((Graphics) null, bounds, 0);
        placeChild(menu, null, 0, 0, menu.savedBounds[2], menu.savedBounds[3]);
    }

    /**
     * The main menu's keys that open no page: the settings and page navigator (MenuPanel), the
     * subscription list (settingKeys[56]) and the app's end (settingKeys[75]).
     */
    boolean openWindow(String code) {
        if (code.equals(AppConstants.settingKeys[75])) {
            dispose(null);
        } else if (code.equals(MENU_KEY)) {
            MenuPanel m = new MenuPanel(this, core, slots[side].length);
            // Its window: a background over the page, the panel's tab bar and Exit button (hideChild) on the top
            // row and the panel below them, as its layout starts one glyph height down.
            FigurePainter frame = new FigurePainter() {
                @Override
                public void paint(Graphics g, int mode, int[] clip, int layer, FigurePainter root) {
                    g.setColor(g.stroke.tones[5].fillColor);
                    g.drawLine(0, 0, bounds[2], bounds[3]);
                    super.paint(g, mode, clip, layer, root);
                }

                // A drag anywhere on the window is the panel's: it scrolls the settings, moves a page's tile.
                @Override
                public void setBoundsIn(int x, int y, int w, int h, Component host) {
                    m.setBoundsIn(x, y, w, h, host);
                }

                @Override
                public void moveRelativeTo(int x, int y, int w, int h, Component host) {
                    m.moveRelativeTo(x, y, w, h, host);
                }

                @Override
                public void moveRelative(int x, int y, Component host) {
                    m.moveRelative(x, y, host);
                }
            };
            frame.addChild(m);
            m.hideChild(frame);
            m.parseUrl(null, true);
            m.ensureCapacity(0);
            attach(frame);
            int bar = Font.glyphHeight + Font.lineHeight;
            m.setBounds(0, bar, frame.bounds[2], frame.bounds[3] - bar);
            m.layoutChild(frame, frame.bounds[2], Font.lineHeight, 0, null);
        } else if (code.equals(AppConstants.settingKeys[56])) {
            Config.startThread(new ServerListPanel(this, core), 1, AppConstants.settingKeys[56]);   // it shows itself once loaded
        } else {
            return false;
        }
        return true;
    }

    /** The main menu's key for MenuPanel. */
    public static final String MENU_KEY = "menu";

    public void setSelected(int index) {
        switchSlot(index, true);
    }

    /** Shows w over the page area (a window such as a detail panel). */
    public void attach(Component w) {
        int[] v = getViewport();
        w.setBounds(v[0], v[1], v[2], v[3]);
        showPopup(w, null, v[0], v[1], w.zOrder, null);
    }

    /**
     * Shows a page's panel (Config.showWindow: a result list, a statistics list) as a window over the page area; the
     * title bar takes its title parts, as it takes a page's, until it closes.
     */
    public void showWindow(Component w) {
        attach(w);
        window = w;
        showTitle(w);
        relayout();
    }

    /** Shows a panel of the given type code (its title) as a window over the page area. */
    public void addPanel(BasePanel panel, String title) {
        panel.title = title;
        attach(panel);
    }

    public void detach(Component w) {
        if (w != null) {
            setFocus(w, false);
        }
    }

    /** Closes root; with null the whole app ends. */
    public void dispose(Component root) {
        if (root != null) {
            setFocus(root, true);
        } else {
            Config.shutdown();
        }
    }

    /** Logged on: a page, not the logon panel, is shown. */
    public boolean isReady() {
        return state != -1;
    }

    /** The window is in front (the activity is not paused), so cursors blink. */
    public boolean isActive() {
        return nativeView != null && Config.activity != null && !Config.activity.isReady();
    }

    /** Runs the collected setting changes. */
    public void flush() {
        Config.commit();
    }

    // ---- TableView: window input and drawing

    public void resize(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        relayout();
    }

    public void layout(Graphics g, int mode, int[] clip, int layer, FigurePainter root) {
        g.stroke = Skin.active;
        g.setColor(Skin.active.tones[0].fillColor);   // the skin's background under the pages
        g.drawLine(0, 0, bounds[2], bounds[3]);
        paint(g, mode, clip, layer, root);
        ListMenu shown = notice;
        if (message != null) {
            if (Config.now() > messageEnd) {
                message = null;
                invalidate();
            } else if (shown != null) {   // the notice over the page's foot, drawn only: the page under it keeps the taps
                int x = bounds[2] - shown.bounds[2] >> 1;
                int y = Math.max(0, bounds[3] - Font.barHeight - shown.bounds[3]);
                g.setOrigin(x, y);
                shown.paint(g, 1, shown.bounds, layer, shown);
                g.setOrigin(-x, -y);
            }
        }
    }

    public HitSpot getCell(int x, int y) {
        return entryAt(x, y, false);
    }

    public Component getEditor(int x, int y) {
        return findChildAt(x, y, true, false);
    }

    /** Touch down. */
    public void moveTo(int x, int y, int mode) {
        Config.lastActive = System.currentTimeMillis();
        setLastPoint(x, y, mode);
    }

    /** Tap, long press or double tap; a given spot takes the focus first. */
    public void setStyle(int x, int y, int kind, int flags, boolean held, boolean animate, HitSpot spot) {
        if (spot != null) {
            releaseEntry(spot, false);
        }
        clearChangeFlags(x, y, kind, flags, held, animate);
    }

    /**
     * A press: a tap's, or the one a hidden spot (a check box) takes as the finger lands (setLastPoint). A window on top
     * with entries of its own (a menu, a dialog) or a page takes the press; it selects the focused entry, so the
     * desktop's own pass would select it a second time (a checkbox would toggle back). A list on top has its rows among
     * the desktop's entries: the desktop's pass selects them.
     */
    @Override
    public void clearChangeFlags(int x, int y, int kind, int flags, boolean held, boolean animate) {
        Component top = findTopChild(x, y);
        if (top instanceof FigurePainter) {
            top.clearChangeFlags(x - top.absoluteBounds[0], y - top.absoluteBounds[1], kind, flags, held, animate);
        } else {
            super.clearChangeFlags(x, y, kind, flags, held, animate);
        }
    }

    /** Distance a finger must move before the gesture counts as a drag. */
    public int getSlot(int x, int y) {
        return Font.descentLine;
    }

    /**
     * Start of a one- or two-finger drag: the child under the start point takes the gesture and is the pressed child
     * (activeChild), and the page it lies on takes it as well, as a page moves its parts by a drag on them (P2's side
     * strip, the order ticket's charts).
     */
    public void resizeAnimated(int x, int y, int x2, int y2, boolean twoFingers) {
        dragging = true;
        // The drag's start and current point, from which isHorizontalSwipe and isVerticalSwipe tell its direction.
        touchStartX = touchX = x;
        touchStartY = touchY = y;
        horizontalDrag = verticalDrag = false;
        dragTarget = activeChild = findChildAt(x, y, true, false);
        dragPage = findChildAt(x, y, true, true);
        if (dragPage == dragTarget) {
            dragPage = null;
        }
        for (Component target : new Component[] {dragPage, dragTarget}) {
            if (target != null) {
                target.setBoundsIn(x, y, x2, y2, this);
            }
        }
    }

    /** One drag step with the current points and the start points. */
    public void setBounds(int x, int y, int x2, int y2, int startX, int startY, int startX2, int startY2) {
        touchX = x;
        touchY = y;
        for (Component target : new Component[] {dragPage, dragTarget}) {
            if (target != null) {
                target.moveRelativeTo(x, y, x2, y2, this);
            }
        }
    }

    /** End of a drag at x, y. */
    public void setSize(int x, int y) {
        dragging = false;
        Component[] targets = {dragPage, dragTarget};
        dragPage = dragTarget = null;
        for (Component target : targets) {
            if (target != null) {
                target.moveRelative(x, y, this);
            }
        }
    }

    /** A key goes to the open input field, else to the topmost popup (Back closes it), else to the active panel. */
    public boolean hasRange(int key, int modifiers, int dpad, boolean repeat) {
        Config.lastActive = System.currentTimeMillis();
        if (key == AppConstants.offsetMinus6 && popupCount == 0 && state != -1 && Config.protocol != null) {
            openMenu();   // the menu key
            return true;
        }
        Component target = overlayWidget != null && overlayWidget.active ? overlayWidget   // the field a tap opened
                : popupCount > 0 ? popups[popupCount - 1] : slots[side][activeSlot];
        if (target == null) {
            return false;
        }
        if (target.handleKey(key, modifiers, dpad, repeat, 0)) {
            return true;
        }
        if (key == AppConstants.offsetMinus7 && popupCount > 0 && target == popups[popupCount - 1]) {
            dismiss(target);   // Back closes the window on top that does not take it (the settings, a page list)
            return true;
        }
        return false;
    }

    /** Begins an animated scroll of target (or of the desktop) from start. */
    public void setItem(int start, Object target) {
        scrollTarget = target instanceof Component ? (Component) target : this;
        scrollTarget.scrollOffset = start;
    }

    /** Rows left to scroll for the scroll animation; -2 while logged off (no idle logout then). */
    public int getCount() {
        Component t = scrollTarget;
        return state == -1 ? -2 : t == null ? 0 : Math.max(0, t.contentHeight - t.bounds[3]);
    }

    public void select(int top, int step) {
        if (scrollTarget != null) {
            scrollTarget.scrollOffset = top;
            scrollTarget.invalidate();
        }
    }

    public void setFlags(int start, boolean done, boolean animate) {
        scrollTarget = null;
        relayout();
    }
}
