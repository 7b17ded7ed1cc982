/*
 * A panel that fills its area with a RecordList and places a title dropdown and a scroller into a
 * parent component through hideChild and layoutChild. A touch on the scroller opens a menu batch
 * just below the scroller. A choice in the title bar sets the list's filter from
 * ListTables.headerTexts[1]. Keys and drags are forwarded to the list. onDataAt switches the
 * engine on the first time Engine.active is false and the engine reports ready.
 */
package com.quarania.and;

public class ControlPanel extends BasePanel {
    RecordList listView;
    DropdownList titleBar;

    public ControlPanel() {
        tier = 20;
        pending = true;
        listView = new RecordList(false);
        listening = true;
        index = 1;
        addChild(listView);
        titleBar = new DropdownList(0, 0, 0);
        titleBar.setLabels(ListTables.headerTexts[0], this);
        titleBar.setWidgetType(0);
        createScroller(0);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        int pad = Font.glyphHeight;
        // The list is inset by glyphHeight at the left and top. Its height leaves
        // Font.doubleHeight for the top inset and the bottom margin.
        listView.setBounds(pad, pad, w - pad, h - Font.doubleHeight);
    }

    @Override
    public void setTouchDown(int clipX, int clipY, int clipW, int clipH, boolean dirty) {
        listView.moveRelativeTo(clipX, clipY, clipW, clipH, this);
    }

    @Override
    public void onResult(ObjectHashMap fields, String message) {
        super.onResult(fields, message);
        listView.setListener(owner);
    }

    @Override
    public void onTouch(ActionEvent event) {
        Object src = event.getSource();
        if (src == scroller) {
            ProtocolHandler proto = Config.protocol;
            ListMenu menu = Component.mainWidget;
            // The menu is anchored at the scroller's absolute left edge and directly under its
            // bottom edge.
            int screenX = scroller.absoluteBounds[0];
            int screenY = scroller.absoluteBounds[1];
            proto.addBatch(menu, this, null, null, null,
                    screenX, screenY + scroller.bounds[3], null, null, null, 0, 0, false, null);
        } else if (src == titleBar) {
            int wt = titleBar.getWidgetType();
            // Entry 0 or below clears the filter. Any other entry stores its parsed index plus
            // one, so 0 stays reserved for no filter: a parsed index of 2 gives filter 3. An entry
            // at or past the table length leaves the filter unchanged, but the drag offset is
            // still reset.
            if (wt <= 0) {
                listView.filter = 0;
            } else if (wt < ListTables.headerTexts[1].length) {
                String val = ListTables.headerTexts[1][wt].intern();
                listView.filter = Config.parseIndex(val, 1) + 1;
            }
            listView.dragDeltaX = 0;
            invalidate();
        }
    }

    @Override
    public void hideChild(Component parent) {
        parent.addChild(titleBar);
        // Must match layoutChild: the scroller is added and given width only outside the compact
        // open.
        if (!Config.rootScreen.isCompact())
            parent.addChild(scroller);
    }

    @Override
    public void layoutChild(Component parent, int w, int h, int rightEdge, Component sibling) {
        // In the non-compact layout the scroller takes Font.descentLine of width at the right.
        // With w = 300, a scroller width of 20 and rightEdge = 50, the scroller sits at x = 280
        // and the title bar spans x = 50 with width 230.
        int scrollerW = Font.descentLine;
        if (!Config.rootScreen.isCompact()) {
            scroller.setBounds(w - scrollerW, 0, scrollerW, h);
            w -= scrollerW;
        }
        titleBar.setBounds(rightEdge, 0, w - rightEdge, h);
    }

    @Override
    public void onDataAt(Object payload, long time) {
        Engine engine = Config.engine;
        // engine.ready is read only when the bitwise product is nonzero, which requires engine to
        // be non-null. Engine.active is set before processFlag, so later calls skip this block.
        int notSaved = Engine.active ? 0 : 1;
        if (((engine != null ? 1 : 0) & notSaved) != 0 && engine.ready) {
            Engine.active = true;
            engine.processFlag(20, false);
        }
    }

    @Override
    public void parseUrl(Object url, boolean autoLoad) {
        listView.parseUrl(url, autoLoad);
        setText(AppConstants.messageTexts[34]);
        onDataAt(null, 0L);
    }

    @Override
    public boolean handleKey(int keyCode, int modifiers, int action, boolean isDown, int repeat) {
        // Key codes are checked first: 3 and 7 dispatch with the second argument false. Actions 1
        // and 6 dispatch with it true. Anything else is reported as unhandled.
        if (keyCode == 3 || keyCode == 7)
            return listView.dispatchFlag(keyCode == 3, false);
        if (action == 6 || action == 1)
            return listView.dispatchFlag(action == 1, true);
        return false;
    }

    @Override
    public void resetDrag(int x, int y) {
        if (listView != null)
            listView.moveRelative(x, y, this);
        // The list is moved before the base drag reset, and the bounds are then laid out again
        // from the new position.
        super.resetDrag(x, y);
        relayoutBounds();
        invalidate();
    }

    @Override
    public void beginDrag(int x, int y, int w, int h) {
        super.beginDrag(x, y, w, h);
        listView.beginDrag(x, y, w, h);
    }

    @Override
    public void onEnabledChanged(boolean visible) {
        // The list is registered with the engine's change listener when visible is true and
        // unregistered when it is false.
        Config.engine.setChangeListener(listView, visible);
    }
}
