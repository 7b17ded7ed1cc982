/*
 * Keeps a current Info (selectedName) and one of its portfolios (selectedKey), and shows them in a
 * bar of five widgets: an input field or a left icon row, a dropdown or a text row naming the
 * portfolio, and a side row naming the Info. onDataAt looks the pair up in the engine (item types
 * 27 and 9) or restores it from Config slots 33 and 34. applyInfo then fills the dropdown with the
 * Info's labels, and showPortfolio writes the names and relayouts. The setSelection overloads and
 * selectSibling reset the keys between busy flags, set lastUpdate to -1 and rerun onDataAt
 * (selectSibling only when asked). A container takes the widgets through setActiveWidget, which
 * replays the area last given to layoutArea.
 */
package com.quarania.and;

/* Selects an Info and one of its portfolios through an input field, a dropdown and a side row */
public class Controller extends Component {
    /* Notified when the selection changes; also used as the owner of the created rows */
    public ItemCallback callback;

    public static boolean updating;

    /* Key of the current portfolio */
    public String selectedKey;

    /* Key of the current Info */
    public String selectedName;

    /* Name of the portfolio last shown in the text row */
    String lastName;

    /* Field 2 of the portfolio last shown */
    String sideKey;

    /* 1 if the current portfolio is secondary, else 0 */
    public int kind;

    /* Current Info */
    public Indicator2 info;

    /* Current Portfolio */
    public Portfolio portfolio;

    /**
     * Only one of input and leftRow is visible at a time; setActiveWidget picks which, from the
     * step and whether the input is active.
     */
    public InputField input;
    public Component leftRow;
    public Component sideRow;
    /**
     * layoutArea shows the dropdown when the width left over holds its saved width, otherwise this
     * row in the same bounds.
     */
    public ChartRow textRow;
    public DropdownList dropdown;

    /**
     * onDataAt goes on only while this is below the larger minValue of the current portfolio and
     * Info, and raises it to that value; the selection methods set it to -1 so the next pass is
     * not skipped.
     */
    public long lastUpdate;
    /**
     * While busy is set, onDataAt returns at once, so a call that arrives while the keys are half
     * reset does nothing; clearing comes from the clearing setSelection and stops onDataAt from
     * restoring a selection from the stored slots.
     */
    boolean busy, clearing;
    Component activeWidget;
    /**
     * When set, showPortfolio does not pass the portfolio key to the callback's setText.
     */
    public boolean autoOpen;

    /**
     * areaX, areaWidth and areaHeight are the last arguments to layoutArea, replayed on every
     * relayout; sideWidth is this component's width minus the dropdown's measured width;
     * pendingSlot and pendingMode hold the kind and mode last asked of selectSibling, and -1 means
     * no request.
     */
    int areaX, areaWidth, areaHeight, sideWidth, pendingSlot;
    String pendingMode;
    /**
     * Makes onDataAt enable the portfolio key in the callback with 100 instead of 0.
     */
    boolean forceShow;

    /**
     * callback is cast to EventSink for the listeners and to BasePanel in showPortfolio, so it
     * must be both. Input events go to this first and its secondary events go to callback, while
     * the text and side rows report straight to callback.
     */
    public Controller(ItemCallback callback) {
        input = new InputField(ListTables.pageLabels[5][0], this);
        input.setVisibleFlag(false);
        leftRow = ChartRow.createIconItem(5, 1, this, 9);
        leftRow.setZOrder(0);
        input.setSecondaryListener((EventSink) callback);
        input.mode = InputField.MODE_ALL;
        textRow = ChartRow.createParentItem((EventSink) callback);
        sideRow = ChartRow.createParentItem((EventSink) callback);
        dropdown = DropdownList.create((String[]) null, 0, 6, 0, (EventSink) this);
        // The text row stands for the dropdown where its names don't fit: it writes the name in the dropdown's font.
        textRow.alphaLevel = sideRow.alphaLevel = dropdown.alphaLevel;
        secondaryListener = (EventSink) callback;
        input.setListener((EventSink) this);
        this.callback = callback;
        input.savedBr = Engine.internName(ListTables.pageLabels[7][0]);
        input.setPopupInfo(3, 40, 0, 5, true);
    }


    private void applyInfo(Indicator2 info) {
        this.info = info;
        // Read before setLabels, so a change in the dropdown's width can be detected afterwards.
        int oldWidth = dropdown.savedBounds[2];
        dropdown.setLabels(info == null ? null : info.numbers, this);
        int hc = dropdown.measure((Graphics) null, (int[]) null, -1);
        int sw = bounds[2] - hc;

        /* relayout when the dropdown's preferred width changed */
        if (sw != sideWidth || oldWidth != hc) {
            sideWidth = sw;
            // Relayout only while the rows belong to activeWidget; step 0 keeps the input shown if
            // it is active.
            if (activeWidget != null && textRow.parentWidget == activeWidget)
                setActiveWidget(activeWidget, 0);
        }

        // A null Info leaves the dropdown with no labels and skips choosing an entry.
        if (info == null)
            return;

        // Points the dropdown at the position of the current portfolio key among the Info's
        // portfolio keys.
        dropdown.setWidgetType(Config.indexOf(selectedKey, info.names2));
        dropdown.items = info.types;
    }

    @Override
    public HitSpot dispatchHit(Component g, HitSpot hl, int x, boolean b) {
        // Hits on the input field go to the callback when it is a Component; every other hit takes
        // the default path.
        if (g != input || !(secondaryListener instanceof Component))
            return super.dispatchHit(g, hl, x, b);
        return ((Component) secondaryListener).dispatchHit(g, hl, x, b);
    }

    /**
     * Selects the Info's i-th portfolio key; an index outside names2, or a missing Info, is
     * ignored. b becomes forceShow and c asks for the label to be rebuilt when the key is
     * unchanged.
     */
    public void selectIndex(int i, boolean b, boolean c) {
        Indicator2 info = this.info;
        if (info == null || info.names2 == null || i < 0 || i >= info.names2.length)
            return;
        setSelection(info.names2[i], b, false, c, false);
    }

    @Override
    public void paint(Graphics g, int zOrder, int[] pc, int x, FigurePainter p) {
    }

    @Override
    public void onTouch(ActionEvent g) {
        Object src;
        src = g.getSource();
        if (dropdown == src) {
            // A dropdown pick always forces the key to be shown (forceShow true).
            selectIndex(dropdown.getWidgetType(), true, false);
        }
        else if (src == leftRow || src == input) {
            // A touch on the input switches back to the left row. A touch on the left row closes
            // an active input first, and otherwise focuses and opens the input through dismiss.
            if (src == input)
                restoreFocus();
            else if (input.active) {
                input.closeWith(false, null, false);
                restoreFocus();
            }
            else
                dismiss();
        }
    }

    /** The input's close (a typed key or a record picked in its chooser) goes on to the page that owns the navigator. */
    @Override
    public void onKeyDown(Event e) {
        if (e.getSource() == input && secondaryListener != null)
            secondaryListener.onKeyDown(e);
    }

    @Override
    public void hideChild(Component g) {
        // Step 0 keeps the input visible only if it is already active.
        setActiveWidget(g, 0);
        activeWidget = g;
    }

    /* step 1 shows the input field, step 2 shows the left row instead */
    public void setActiveWidget(Component g, int step) {
        if (g != null) {
            // The input is shown unless step is 2 or a root popup is open, and then only for step
            // 1 or an input that is already active. For example, step 0 with an inactive input
            // shows the left row.
            boolean b = (step != 2 && activeRoot == null && (step == 1 || input.active));
            g.addChild(input);
            g.addChild(leftRow);
            input.setVisibleFlag(b);
            leftRow.setVisibleFlag(!b);

            g.addChild(textRow);
            g.addChild(dropdown);
            g.addChild(sideRow);
            sideRow.childWidget = this;
            layoutArea(g, areaX, areaWidth, areaHeight);
        }
        activeWidget = g;
    }


    /**
     * Splits width w from x xx into the input or left row, then the dropdown or text row, then the
     * side row on the right.
     */
    public void layoutArea(Component ww, int xx, int w, int h) {
        int pad = Font.spacing;
        int unit = Font.lineHeight;
        int wide = unit << 2;

        areaX = xx;
        areaWidth = w;
        areaHeight = h;

        boolean naInput = input.visible;
        int inputWidth = pad + unit;

        if (naInput) {
            int top = Font.quarterHeight;
            // With lineHeight 20 and the input visible, w above 140 gives the input 60, w above 80
            // gives it 40, and a smaller w gives it all of w.
            if (w > unit * 7)
                inputWidth = unit * 3;
            else if (w > wide)
                inputWidth = unit * 2;
            else
                inputWidth = w;
            input.setBounds(xx, top, inputWidth, h - top);
        }
        else {
            input.setVisibleFlag(false);
            // The hidden input leaves a left row of spacing plus one line wide, at full height.
            leftRow.setBounds(xx, 0, inputWidth, h);
        }
        int x0 = xx + inputWidth;
        int rest = w - inputWidth;
        int hc = dropdown.savedBounds[2];
        // What the text row's name needs, with its arrow.
        int textNeed = Font.stringWidthAt(textRow.alphaLevel, 0, textRow.getName2()) + Font.underlineY + Font.doubleHeight;

        // The side row gets width only when more than four line heights are left. For example,
        // with lineHeight 20, rest 240 and a dropdown width of 100, sw = max(80, 140) = 140,
        // leaving exactly 100 for the dropdown.
        if ((!input.visible && rest - hc > wide) || rest > wide) {
            int sw = Math.max(rest - hc > wide ? wide : unit << 1, rest - hc);
            // If the dropdown no longer fits, the side row first takes half; if neither the
            // dropdown nor the text row's name then fits, the side row shrinks to give the name
            // its width, but never below its own arrow.
            if (rest - sw < hc)
                sw = rest >> 1;
            // The text row then shows the name: the side row gives it what it needs, keeping its own arrow.
            if (rest - sw < hc && rest - sw < textNeed)
                sw = Math.max(Font.underlineY + Font.doubleHeight, rest - textNeed);
            sideRow.setBounds(x0 + rest - sw, 0, sw, h);
            rest -= sw;
        }
        else {
            // Otherwise the side row is collapsed to zero width at the right edge.
            sideRow.setBounds(x0 + rest, 0, 0, h);
        }

        // Both rows get the same bounds, so only their visibility changes with the available
        // width.
        boolean enable_dropdown = rest >= hc;
        dropdown.setVisibleFlag(enable_dropdown);
        textRow.setVisibleFlag(!enable_dropdown);
        textRow.setBounds(x0, 0, rest, h);
        dropdown.setBounds(x0, 0, rest, h);
        textRow.childWidget = this;
    }


    public void showPortfolio(Portfolio portfolio, boolean force) {
        // Reapplies the current Info first, so the dropdown's labels and chosen entry follow the
        // current selectedKey.
        applyInfo(info);
        if (portfolio == null)
            return;
        String side_name, new_name, old_name, key;

        key = portfolio.name;
        side_name = portfolio.fields[2];
        old_name = textRow.getName2();

        lastName = key;
        sideKey = side_name;
        // The label is built once through Engine.describe and cached on the portfolio; the
        // clearing setSelection clears it so that it is rebuilt here.
        new_name = portfolio.label == null ? portfolio.label = Engine.describe(Config.nameFormat, key, portfolio.fields, kind, false, null) : portfolio.label;

        // Without force, the rows and layout are touched only when the text changes, compared with
        // Config.sameText.
        if (force || !Config.sameText(old_name, new_name)) {
            textRow.invalidate();
            textRow.setName(new_name);
            textRow.indicatorIndex = Config.typeOf(portfolio.getKindIndex());
            textRow.invalidate();
            
            // Without an attached Info the side row keeps its previous text; otherwise it shows
            // the Info's field 1, followed by the portfolio's field 3 in parentheses when that is
            // set.
            if (portfolio.info != null)
                sideRow.setName(portfolio.fields[3] == null ? portfolio.info.fields[1] : portfolio.info.fields[1] + " (" + portfolio.fields[3] + ")");
            if (activeWidget != null)   // the names share the bar by their widths
                layoutArea(activeWidget, areaX, areaWidth, areaHeight);

            if (!autoOpen)
                ((BasePanel) callback).setText(key);
        }
    }


    @Override
    public void onDataAt(Object src, long when) {
        Portfolio portfolio = this.portfolio;
        Indicator2 info = this.info;
        // Taken on entry: a key that is restored later in this pass still lets the pending-sibling
        // and default-key step run.
        boolean enable = selectedKey == null;
        Engine q = Config.engine;
        // Records that no Info was known on entry, so only a newly found Info is stored to slot 33
        // at the end.
        boolean b = info == null;

        if (q == null || busy)
            return;

        if (portfolio != null && info != null) {
            long t = Math.max(portfolio.minValue, info.minValue);
            if (lastUpdate < t)
                lastUpdate = t;
            else
                return;
        }

        /* nothing chosen yet: restore the last portfolio, else the last Info, else the first table entry */
        if (!clearing && selectedName == null && selectedKey == null) {
            Config.loadList(34, true);
            GlyphRun g = Config.getSlot(34);
            if (g != null) {
                selectedKey = g.name;
                // Only a stored Portfolio sets the portfolio, its kind and its Info; any other
                // stored entry gives just the key.
                if (g instanceof Portfolio) {
                    this.portfolio = (Portfolio) g;
                    kind = ((Portfolio) g).isKindTwo() ? 1 : 0;
                    info = ((Portfolio) g).getInfo();
                    applyInfo(info);
                }
            }
            else {
                Config.loadList(33, true);
                String s = Config.getSlot(33);
                if (s != null)
                    selectedName = s;
                else {
                    // With nothing stored, the first record of table 9 gives the Info name, read
                    // by nameAt(0, 2).
                    OrderList r = q.getOrCreateTable(9, RequestNames.commandNames[0], false, false);
                    if (r != null && r.records.size() > 0)
                        selectedName = r.nameAt(0, 2);
                }
            }
        }

        if (info == null && selectedName != null) {
            info = (Indicator2) q.getItem(27, selectedName);
            applyInfo(info);
        }

        if (info != null && portfolio == null && enable) {
            // A sibling request made before the Info arrived is carried out now.
            if (pendingSlot > 0)
                selectSibling(pendingSlot, pendingMode, false);
            if (selectedKey == null)
                selectedKey = info.key;
        }

        if (portfolio == null && selectedKey != null) {
            portfolio = (Portfolio) q.getItem(9, selectedKey);
            
            if (portfolio != null) {
                
                // Only a portfolio that differs from the current one is stored to slot 34 and
                // passes its name to its Info's key; the same one is only put back through
                // putObject.
                if (this.portfolio != portfolio) {
                    this.portfolio = portfolio;
                    if (portfolio.info != null)
                        portfolio.info.key = portfolio.name;
                    kind = portfolio.isKindTwo() ? 1 : 0;
                    Config.storeItem(34, portfolio);
                } 
                else
                    q.putObject(34, portfolio);
                // The Info name is taken from the portfolio's field 1, and the input gets it only
                // if it shows no name yet.
                selectedName = portfolio.fields[1];
                if (input.getName2() == null)
                    input.setName(selectedName);
                applyInfo(portfolio.getInfo());

                if (Config.engine == null)
                    q.setAlias(9, selectedKey, portfolio.label);
                callback.setKeyEnabledAt(portfolio.name, true, forceShow ? 100 : 0);
                callback.refresh();

            }
            else if (Config.engine == null)
                q.setAlias(9, selectedKey, selectedKey);

        }
        
        if (b && this.info != null)
            Config.storeKey(33, this.info.name);

        applyInfo(this.info);
        showPortfolio(portfolio, false);
    }

    /**
     * Selects an Info by name and leaves its portfolio to onDataAt; the same name, compared with
     * Config.sameText, changes nothing. Unless c is set, any pending sibling request is dropped;
     * with c set, onDataAt picks the matching sibling in the new Info.
     */
    public void setSelection(String key, boolean b, boolean e, boolean c) {

        if (Config.sameText(key, selectedName))
            return;

        busy = true;
        selectedName = key;
        selectedKey = null;
        portfolio = null;
        if (!c)
            pendingSlot = -1;
        applyInfo(null);
        forceShow = b;
        // Forces the onDataAt pass below to go on.
        lastUpdate = -1L;

        busy = false;

        onDataAt(null, 0);

        // e disables the old key in the callback, unlike the other overload, which enables it.
        if (e)
            callback.setKeyEnabled(key, false);
        textRow.invalidate();

        input.setName(key);
        invalidate();
    }

    /**
     * Selects a portfolio by key, or with clr set wipes the selection and the row texts. clearing
     * stays set until the next call of this overload, so onDataAt restores nothing from the slots
     * meanwhile. With the same key and c set, the cached label is dropped and rebuilt.
     */
    public void setSelection(String key, boolean b, boolean e, boolean c, boolean clr) {
        busy = true;
        clearing = clr;
        if (clr) {
            selectedKey = null;
            selectedName = null;
            portfolio = null;
            info = null;
            textRow.setName("");
            textRow.indicatorIndex = -1;
            sideRow.setName("");
        }
        else if (key != null && !key.equals(selectedKey)) {
            selectedKey = key;
            // The Info name is cleared so that onDataAt takes it from the new portfolio's field 1.
            selectedName = null;
            portfolio = null;

            applyInfo(null);

            lastUpdate = -1L;
            pendingSlot = -1;
            forceShow = b;
        }
        else if (c && portfolio != null) {
            portfolio.label = null;
            showPortfolio(portfolio, false);
        }
        // Set in every branch, so even an unchanged key gets a full onDataAt pass.
        lastUpdate = -1L;

        busy = false;
        onDataAt(null, 0);

        if (e)
            callback.setKeyEnabled(key, true);
        invalidate();
    }

    /* Switches to the portfolio of the current Info that matches the given kind and mode */
    public boolean selectSibling(int i, String s, boolean e) {
        Indicator2 iinfo = info;
        Portfolio lport = portfolio;
        int t;
        boolean activated = false;

        // Stored before any check, so a request made while no Info is known is carried out by
        // onDataAt later.
        pendingSlot = i;
        pendingMode = s;
        if (iinfo == null)
            return false;
        
        String mode = lport == null ? null : lport.fields[4];
        t = lport == null ? 0 : (lport.isKindTwo() ? 1 : 0);
        i = Config.typeOf(i);

        // Returns false when the current portfolio already has the requested kind and mode.
        if (t == i && (s == null || Config.sameText(s, mode)))
            return false;
        final String[] symbols = iinfo.names2;
        if (symbols == null || symbols[0] == null)
            return false;
        
        // Takes the first of the Info's portfolio keys that the engine holds as a matching
        // portfolio; only e reruns onDataAt at once.
        for (int k = 0; k < symbols.length; k++) {
            Portfolio p = (Portfolio) Config.engine.getItem(9, symbols[k]);
            if (p == null)
                continue;
            
            mode = p.fields[4];
            t = p.isKindTwo() ? 1 : 0;
            if (t == i && (s == null || Config.sameText(s, mode))) {
                busy = true;
                selectedKey = symbols[k];
                portfolio = null;
                lastUpdate = -1L;
                busy = false;

                if (e) {
                    onDataAt(null, 0);
                    invalidate();
                }
                return true;
            }
        }

        return activated;
    }

    /**
     * Fills the shared mainWidget menu for a tap on a row and returns it, or null for no menu. The
     * text row lists the Info's portfolios (action 1908, starting at the current key); the side
     * row lists the Info names stored in slot 33 (action 1909).
     */
    @Override
    public Component findChild(Component g) {
        ListMenu out = null;

        if (g == textRow) {

            if (input.active)
                input.closeWith(false, null, false);
            
            Indicator2 iinfo = info;
            boolean ready = iinfo != null && iinfo.numbers != null;

            if (ready) {
                mainWidget.setItemsAndTitle(iinfo.numbers, null, iinfo.types, null);
                mainWidget.setSecondaryListener((EventSink) callback);
                mainWidget.actionId = 1908;
                mainWidget.setWidgetType(Config.indexOf(selectedKey, iinfo.names2));
                out = mainWidget;
            }
        }
        else if (g == sideRow) {
            
            if (input.active)
                input.closeWith(false, null, false);

            OrderList tb = Config.loadList(33, false);
            int k = tb == null ? 0 : tb.size();

            // A list of one or no stored Info names opens no menu.
            if (k <= 1)
                return out;

            Indicator2 you = info;
            String you_ = you == null ? null : you.name;
            int sel = 0;
            String labels[] = new String[k], values[] = new String[k];
            int t = 0;
            Engine q = Config.engine;

            for (int i = 0; k-- > 0; i++) { 
                String name = (String) tb.getAt(i);
                if (name == null)
                    continue;

                if (you_ != null && you_.equals(name))
                    sel = i;
                Indicator2 info = (Indicator2) q.getItem(27, name);

                labels[t] = info == null ? null : info.fields[1];
                values[t] = name;

                // Each entry reads as the Info name, two spaces and the Info's field 1, or the
                // name alone when that Info or its field is missing.
                if (labels[t] == null)
                    labels[t] = values[t];
                else
                    labels[t] = new StringBuilder(String.valueOf(values[t])).append("  ").append(labels[t]).toString();

                if (++t > labels.length)
                    break;
            }
            mainWidget.setItemsAndTitle(labels, values, null, null);
            mainWidget.setWidgetType(sel);
            mainWidget.setSecondaryListener((EventSink) callback);
            mainWidget.actionId = 1909;
            out = mainWidget;
        }
        return out;
    }

    /**
     * Applied to all five widgets alike.
     */
    public void setFocusable(boolean b) {
        input.focusable = b;
        leftRow.focusable = b;
        textRow.focusable = b;
        dropdown.focusable = b;
        sideRow.focusable = b;
        if (activeWidget != null)
            activeWidget.invalidate();
        else invalidate();
    }

    /**
     * Only while the rows belong to activeWidget: step 2 hides the input and shows the left row.
     */
    public void restoreFocus() {
        if (activeWidget != null && textRow.parentWidget == activeWidget) {
            setActiveWidget(activeWidget, 2);
            activeWidget.invalidate();
        }
    }

    /**
     * Touches the three name widgets only, not the input or the left row.
     */
    public void setTapPending(boolean b) {
        sideRow.requested = b;
        textRow.requested = b;
        dropdown.requested = b;
    }

    /**
     * Focuses and opens the input. The key mode is set only when focus moves: modeTwo becomes 0
     * for input mode 0, otherwise 2 with tickCount following Config.inputStyle.
     */
    public void dismiss() {
        
        if (focusedComponent != input) {
            if (input.mode == 0) {
                AppConstants.modeTwo = 0;
            }
            else {
                AppConstants.modeTwo = 2;
                AppConstants.tickCount = Config.inputStyle == 0 ? 0 : 1;
            }
            focusedComponent = input;
            InputField.refreshKeys();
        }

        if (activeWidget != null) {
            setActiveWidget(activeWidget, 1);
            activeWidget.invalidate();
        }

        // A pointer press at -1, -1 is sent straight to the input.
        input.onPointerDown(-1, -1, false, false);
    }
    

    /**
     * labels is compared by reference with info.numbers, so this holds only while the dropdown
     * keeps the array given to it by applyInfo for the current Info.
     */
    public boolean hasSelection() {
        return info != null && portfolio != null && dropdown.getCount() > 0 && dropdown.labels == info.numbers && info.numbers[0] != null;
    }
}
/* EOF */
