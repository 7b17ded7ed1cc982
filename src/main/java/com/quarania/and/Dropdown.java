/*
 * Lays out a header input field, count item input fields and a tail row side by side in equal
 * cells, and lets a container add or show them together. Commits from the header and items reach
 * this component and go on to the root page. A tap on the tail opens the shared mainWidget menu:
 * when there are items it lists names from the list "rcgl", otherwise the GlyphRuns stored in list
 * slot 32, with check marks when model is set. setCount only grows the items array, so fields are
 * reused; the first count of them are the ones in use.
 */
package com.quarania.and;

/** Header + 0..n items */
public class Dropdown extends Component {
    public boolean expanded;
    /**
     * Changed only by setSelected, which ignores values of zero or less.
     */
    public int selected;
    public InputField header;
    /**
     * May be longer than count; only the first count entries are laid out, shown or matched.
     */
    public InputField[] items;
    /**
     * When set, the tail menu lists every stored entry and marks those it contains.
     */
    public ObjectArrayList model;
    public int highlight;
    int count;
    int offsetX;
    public Component tail;
    Component root, owner;

    /**
     * root is cast to EventSink, so it must implement it. The header reports to this and its
     * secondary events go to root; the tail reports to this.
     */
    public Dropdown(Component root) {
        header = new InputField(ListTables.exchangeNames[1][0], this);
        header.setSecondaryListener((EventSink) root);
        header.mode = InputField.MODE_CODE | InputField.FLAG_TRAILING;
        header.hovered = true;
        tail = ChartRow.createParentItem((EventSink) this);
        secondaryListener = root;
        header.setListener((EventSink) this);
        this.root = root;
    }

    @Override
    public HitSpot dispatchHit(Component g, HitSpot hl, int x, boolean b) {
        // Keeps the hit spot for the header and for the items in use, and drops it for any other
        // source.
        if (g == header || indexOfWidget((Object) g) >= 0)
            return hl;
        return null;
    }

    /** The header's and the items' commits (their listener is this) go on to the page, which takes them by source. */
    @Override
    public void onKeyDown(Event e) {
        if (secondaryListener != null)
            secondaryListener.onKeyDown(e);
    }

    public void setSelected(int i) {
        // Repeats and values of zero or less are ignored. A header that is being edited keeps its
        // popup, and the items keep the value they were created with.
        if (i <= 0 || i == selected)
            return;

        selected = i;
        
        if (!header.active) {
            header.savedBr = i;
            header.setPopupInfo(1, i, 100, 3, true);
        }
    }

    public void setItemText(int k, String s) {
        // 0 addresses the header and 1 up to items.length the items; any other k is ignored.
        InputField q = k == 0 ? header : (k > 0 && k <= items.length ? items[k - 1] : null);
        if (q != null) {
            q.setName(s);
            q.invalidate();
        }
    }


    @Override
    public void paint(Graphics g, int zOrder, int[] pc, int x, FigurePainter p) {
    }

    @Override
    public void hideChild(Component g) {
        // Children are added in order: header, items in use, tail.
        g.addChild(header);
        for (int i = 0; i < count; i++)
            g.addChild(items[i]);
        g.addChild(tail);
        owner = g;
    }

    /**
     * Lays out count + 1 cells of width cw from x xx, with the tail taking what is left of width.
     * The cells start at two line heights and grow in quarter-line steps while room remains and
     * they stay under three line heights.
     */
    public void layoutItems(Component w, int xx, int width) {
        int dp = Font.lineHeight;
        int h_ = w.bounds[3];
        offsetX = xx;
        int h = h_ - Font.spacing;
        int k = count + 1;
        int minw = dp >> 2;
        int cw = dp << 1;
        int w_max = cw;

        /* widen the cells step by step while they still fit */
        while (width - (cw + minw) * k > cw && cw + minw < w_max + dp)
            cw += minw;
        int total = cw * k;
        int rest;
        // A leftover below one line height is spread over the cells, and its remainder goes to the
        // header. For example, with lineHeight 20, two items and width 130: cw stays 40, the
        // leftover of 10 gives cw 43 and a remainder of 1, so the header is 44 wide and the tail
        // 0.
        if (width - total < dp)
            rest = width - total;
        else
            rest = 0;
        if (k > 1) {
            cw += rest / k;
            rest -= (rest / k) * k;
            total = cw * k;
        }
        
        int n;
        n = Font.quarterHeight;

        // The cells sit a quarter line down, a spacing shorter than the container, while the tail
        // takes the full height.
        header.setBounds(xx, n, cw + rest, h);
        for (int i = 0; i < count; i++) {
            items[i].setBounds((i + 1) * cw + xx + rest, n, cw, h);
        }
        tail.setBounds(xx + total, 0, width - total - rest, h_);
        tail.childWidget = this;
    }


    /**
     * Shows or hides the header, the items in use and the tail through g, then remembers g as
     * owner.
     */
    public void notifyChildren(Component g, boolean b) {
        int k;
        
        g.showChild(header, b);
        for (k = 0; k < count; k++) {
            g.showChild(items[k], b);
        }
        g.showChild(tail, b);
        owner = g;
    }

    /* 0 for the header, 1..count for the items, -1 otherwise */
    public int indexOfWidget(Object src) {
        if (src == header)
            return 0;
        for (int k = 0; k < count; k++)
            if (src == items[k])
                return k + 1;
        return -1;
    }

    @Override
    public Component findChild(Component g) {
        // Only a tap on the tail, with a BasePanel root, builds a menu; any other child gets null.
        boolean ready = g == tail && root instanceof BasePanel;

        if (ready) {

            BasePanel bo = (BasePanel) root;

            if (header.active) {
                header.closeWith(false, null, false);
            }
            String a[] = null;
            int b[] = null;
            int mid;

            // With items in use, the menu lists the non-null names of "rcgl" as action 1917,
            // without check marks.
            if (count > 0) {
                OrderList tb = Config.loadNamedList("rcgl", true);

                if (tb != null && tb.size() > 0) {
                    int k = 0;
                    int j;
                
                    for (j = 0; j < tb.size(); j++)
                        if ((String) tb.getAt(j) != null)
                            k++;
                    if (k > 0) {
                        j = 0;
                        a = new String[k];
                        for (int i2 = 0; i2 < tb.size(); i2++) {
                            String s = (String) tb.getAt(i2);

                            if (s != null && j < k)
                                a[j++] = s;
                        }
                    }
                }
                mid = 1917;
            }
            else {
                // Without items the menu lists slot 32 as action 1907, each name made without the
                // session's type index. Without a model, entries that match the session are left
                // out; with one, all are listed and b marks those the model contains.
                OrderList tb = Config.loadList(32, true);
                ObjectArrayList m = model;
                int idx = bo.session == null ? -1 : bo.session.typeIndex;
                highlight = idx;

                if (tb != null && tb.size() > 0) {
                    // The first pass counts the entries so that the arrays fit exactly.
                    int k = 0;
                    for (int i2 = 0; i2 < tb.size(); i2++) {
                        GlyphRun rr = (GlyphRun) tb.getAt(i2);
                        if (rr != null && (m != null || !rr.matchesAny(bo.session)))
                            k++;
                    }
                    a = new String[k];
                    if (m != null)
                        b = new int[k];
                    int j = 0;
                    
                    for (int i2 = 0; i2 < tb.size(); i2++) {
                        GlyphRun rr = (GlyphRun) tb.getAt(i2);
                        if (rr != null && j < k && (m != null || !rr.matchesAny(bo.session))) {
                            if (m != null)
                                b[j] = m.contains(rr) ? 1 : 0;
                            a[j++] = rr.nameExcluding(idx);
                        }
                    }
                }
                mid = 1907;
            }

            if (a != null && a.length == 0) {
                a = null;   // only the shown symbol listed: no menu (an empty one opened as a blank box)
            }
            if (a != null) {
                mainWidget.setItems(a);
                mainWidget.checked = b;
                // Check flags turn on the menu's default flag 1.
                mainWidget.defaultFlags = (b == null ? 0 : 1);
                mainWidget.setSecondaryListener((EventSink) root);
                mainWidget.actionId = mid;
                return mainWidget;
            }
        }
        return null;
    }

    /**
     * a counts the header too, so setCount(4) asks for 3 items; a of 1 or less sets count to 0 but
     * keeps the fields. New fields copy the header's caption, listener, mode and popup value.
     */
    public void setCount(int a) {
        int k = a - 1;
        if (k <= 0)
            count = 0;
        else {
            int cd = items == null ? 0 : items.length;
            if (cd < k) {
                InputField ba[] = new InputField[k];
                for (int i = 0; i < cd; i++)
                    ba[i] = items[i];
                for (int i = cd; i < k; i++) {
                    ba[i] = new InputField(3, header.caption, this, 1, false);
                    ba[i].setSecondaryListener(header.secondaryListener);
                    ba[i].mode = header.mode;
                    ba[i].hovered = true;
                    ba[i].setListener((EventSink) this);
                    ba[i].savedBr = header.savedBr;
                    ba[i].setPopupInfo(1, header.savedBr, 100, 3, true);
                }
                items = ba;
            }
            count = k;
        }
    }

    @Override
    public void reset() {
        // The header and tail are reset before being released, and only once, since they are then
        // null.
        repaintable = false;
        if (header != null) {
            header.reset();
            tail.reset();
            header = null;
            tail = null;
        }
        root = null;
        super.reset();
    }
}
/* EOF */
