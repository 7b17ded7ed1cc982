/*
 * Shows an instrument's daily rows as a bar chart through a BarRenderer, with up to four extra
 * overlay series that the user toggles by key. Data arrives when onDataAt resolves the panel's
 * session to an Instrument and, if checkTimeout accepts it, hands it to refreshSeries.
 * refreshSeries picks a row set by mode, rescales the value axis, and rebuilds the DataSet list
 * from the overlay entries and the base slots. toggleEntry, the legend's key event and
 * setDataSource all set lastUpdate to -1 and then call onDataAt to refresh. The labels and
 * visibility arrays are shared: indices below slotCount belong to base series and slotCount + i to
 * overlay entry i.
 */
package com.quarania.and;

public class ChartPanel
    extends BasePanel
{
    /**
     * Key of each overlay entry; indices 0 to size-1 are in use. It runs parallel to names, units
     * and types, and all four arrays are created together with room for four entries.
     */
    int[] keys;
    /**
     * Number of base series; it also offsets overlay entries within labels, visibility and pools.
     */
    public final int slotCount;
    public String[] labels;
    String[] names;
    String[] units;
    public BarRenderer chart;
    /**
     * A value of 1 shows a series; base series use indices below slotCount and overlay entry i
     * uses slotCount + i.
     */
    public int[] visibility;
    public int[] weights;
    Skin selection;
    /**
     * Per-entry type, matched against row 0 of labelData to find the time column; type 2 also
     * makes the value rule come from the entry's name and unit.
     */
    int[] types;
    public ChartRow titleCell;
    /**
     * Count of overlay entries in use, never above four.
     */
    public int size;
    /**
     * Its parity selects row set 0 or 1; the odd value 3 also lets refreshSeries fall back to set
     * 0 when set 1 has no valid values.
     */
    public int mode;
    public ObjectHashMap cache2;
    public ListMenu legend;
    /**
     * When set, setBounds and setVisibleFlag leave titleCell alone.
     */
    public boolean fixedLayout;
    /**
     * Length of the leading run of valid values found by the last refreshSeries.
     */
    int validCount;
    /**
     * Initial visibility of the first four slots; slots beyond its length start at 1.
     */
    public static int[] defaultSizes =
    {
        1, 1, 1, 1
    };
    /**
     * Instrument last charted; a different one makes refreshSeries drop the overlay entries.
     */
    Instrument series;

    public ChartPanel(int n)
    {
        this.visible = true;
        this.slotCount = n;
        // Legacy mode starts at 3, so row set 1 is tried first and set 0 is the fallback.
        this.mode = Instrument.legacyMode ? 3 : 0;
        // Pool index reaches 2 * slotCount + 7 for row set 1, so 20 pools cover slotCount up to 6.
        ensurePools(20);
        this.chart = new BarRenderer(this.slotCount, true, new Path2());
        this.chart.baseValue = 0.0D;
        this.chart.labelOffset = 0;
        this.chart.sideFlags[1] = true;
        this.chart.setRange(Font.ascentLimit, Font.baseline, false);
        this.chart.setMargins(8, 12, 60);
        this.chart.owner = this;
        this.titleCell = ChartRow.createParentItem(this);
        this.titleCell.setAlphaLevel(6);
        this.legend = new ListMenu(this);
        this.titleCell.tagWidget = this.legend;
        // Legend and title start on the row set given by the mode's parity.
        int m = this.mode % 2;
        this.titleCell.setName(ListTables.colorNames[2][m]);
        this.legend.setWidgetType(m);
        // Sixteen slots hold base and overlay entries; overlay entry i sits at slotCount + i, so
        // slotCount + 4 must stay within 16.
        this.labels = new String[16];
        this.visibility = new int[16];
        this.weights = new int[16];

        for (int i = 0; i < 16; i++)
        {
            this.weights[i] = 1;
            this.visibility[i] = i < defaultSizes.length ? defaultSizes[i] : 1;
        }
    }

    /**
     * Shortens s to at most lim words, treating hyphens and commas as spaces and stopping once the
     * text passes four characters per allowed word; null gives null. Example: lim 4 and
     * "North-East Coast Rail Line Ltd" gives "North East Coast Rail", because the length reaches
     * 21 > 16 only after "Rail" is appended. Repeated spaces produce empty words that still count
     * toward lim.
     */
    public String abbreviate(String s, int lim)
    {
        if (s != null)
        {
            if (this.cache2 == null)
            {
                this.cache2 = new ObjectHashMap();
            }

            // Results are cached in cache2, which is created on the first non-null call.
            String arg = (String) this.cache2.get(s);

            if (arg == null)
            {
                s = s.replace('-', ' ').replace(',', ' ');
                String[] arr = s.split(" ");
                TextBuilder sb = new TextBuilder();

                for (int i = 0; i < arr.length && i < lim; i++)
                {
                    if (i > 0)
                    {
                        sb.append(' ');
                    }

                    sb.append(arr[i]);

                    // lim << 2 is lim * 4; the word that crosses this length is kept before the
                    // loop stops.
                    if (sb.length() > lim << 2)
                    {
                        break;
                    }
                }

                arg = sb.toString();
                this.cache2.put(s, arg);
            }

            s = arg;
        }

        return s;
    }

    /**
     * Lays the chart over the whole panel and, unless fixedLayout is set, sizes titleCell to the
     * first title name's width plus two line spacings at the top-left padding.
     */
    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        this.chart.setBounds(x, y, w, h);
        this.chart.refreshScale();

        if (!this.fixedLayout)
        {
            int pad = Font.padding;
            int w2 = Font.stringWidthAt(4, 0, ListTables.colorNames[2][0]) + 2 * Font.lineSpacing;
            this.titleCell.setBounds(pad, pad, w2, Font.lineSpacing);
        }

        super.setBounds(x, y, w, h);
        // The panel's absolute origin is copied from the chart after super.setBounds, so both
        // report the same position.
        this.absoluteBounds[0] = this.chart.absoluteBounds[0];
        this.absoluteBounds[1] = this.chart.absoluteBounds[1];
    }

    /**
     * Moves the chart cursor: (-1,-1) clears it without touching the background. A point inside
     * the chart, offset by the panel origin, sets the cursor and turns off the parent's
     * background; a point outside clears the cursor and turns the background back on. For
     * positions other than (-1,-1), p3 values 0 and 3 also request a global update.
     */
    @Override
    public void measureExtra(int x, int y, int p3, int p4, int p5, int p6, boolean p7)
    {
        if (x == -1 && y == -1)
        {
            this.chart.setCursor(-1, -1);
            this.chart.invalidate();
        }
        else
        {
            if (this.chart.containsInBounds(this.bounds[0] + x, this.bounds[1] + y))
            {
                this.chart.parentWidget.drawBackground = false;
                this.chart.setCursor(x, y);
            }
            else
            {
                this.chart.parentWidget.drawBackground = true;
                this.chart.setCursor(-1, -1);
            }

            this.chart.invalidate();

            if (p3 == 0 || p3 == 3)
            {
                Config.requestUpdate();
            }
        }
    }

    /**
     * Records the z order; only a new skin forces a rebuild, with lastUpdate taking the
     * instrument's version when the session resolves to an Instrument.
     */
    @Override
    public void setStyle(int v, Skin s)
    {
        this.zOrder = v;

        if (this.selection != s)
        {
            this.selection = s;
            this.lastUpdate = -1L;
            GlyphRun r = Config.engine.findExisting(this.session);

            if (r != null && r instanceof Instrument)
            {
                Instrument q = (Instrument) r;
                this.lastUpdate = q.version;
                refreshSeries(q, s);
            }
        }
    }

    /**
     * Adds or cycles an overlay entry by key. An absent key is appended, dropping the oldest entry
     * when four are held; a present hidden key is made visible; a present visible key is removed.
     * Example: keys [7, 9] and toggleEntry(7, ...) with entry 7 visible leaves [9] and size 1.
     * Every call then forces a refresh through onDataAt.
     */
    public void toggleEntry(int key, String name, String tag, int type)
    {
        if (this.keys == null)
        {
            this.names = new String[4];
            this.units = new String[4];
            this.types = new int[4];
            this.keys = new int[4];
        }

        boolean found = false;

        for (int i = 0; i < this.size; i++)
        {
            if (this.keys[i] == key)
            {
                if (this.visibility[i + this.slotCount] == 0)
                {
                    this.visibility[i + this.slotCount] = 1;
                    found = true;
                }
                else
                {
                    // Later entries shift down over the removed one; for index 3 there is nothing
                    // after it.
                    if (i + 1 < 4)
                    {
                        System.arraycopy(this.names, i + 1, this.names, i, 4 - i - 1);
                        System.arraycopy(this.units, i + 1, this.units, i, 4 - i - 1);
                        System.arraycopy(this.types, i + 1, this.types, i, 4 - i - 1);
                        System.arraycopy(this.keys, i + 1, this.keys, i, 4 - i - 1);
                    }

                    this.size--;
                    // The slot freed at the end loses its label so refreshSeries rebuilds it.
                    this.labels[this.slotCount + this.size] = null;
                    found = true;
                }

                break;
            }
        }

        if (!found)
        {
            // When full, entry 0 is dropped and the rest move down one, so the new entry lands at
            // index 3.
            if (this.size >= 4)
            {
                this.size--;
                System.arraycopy(this.names, 1, this.names, 0, 3);
                System.arraycopy(this.units, 1, this.units, 0, 3);
                System.arraycopy(this.types, 1, this.types, 0, 3);
                System.arraycopy(this.keys, 1, this.keys, 0, 3);
            }

            this.names[this.size] = name;
            this.units[this.size] = tag;
            this.types[this.size] = type;
            this.visibility[this.slotCount + this.size] = 1;
            this.labels[this.slotCount + this.size] = null;
            this.keys[this.size++] = key;
        }

        // Clearing lastUpdate marks the series stale before onDataAt runs.
        this.lastUpdate = -1L;
        onDataAt(null, 0L);
        this.chart.invalidate();
    }

    @Override
    public void onKeyDown(Event evt)
    {
        Object target = evt.getSource();

        // A legend choice sets mode to 0 or 1, which also ends mode 3's fallback, drops overlay
        // entries and forces a refresh.
        if (target == this.legend)
        {
            this.mode = this.legend.getWidgetType() == 0 ? 0 : 1;
            reset2();
            this.lastUpdate = -1L;
            onDataAt(null, 0L);
            invalidate();
        }
    }

    @Override
    public void setOwner(Config owner)
    {
        this.owner = owner;
        this.chart.appState = owner;

        if (this.chart.overlay != null)
        {
            this.chart.overlay.display = owner;
        }
    }

    /**
     * Rebuilds the chart from inst while holding the chart's lock. It picks row set m from mode
     * parity and counts the leading valid times in column 0. It sets the value axis from the first
     * and last valid times and fills each overlay entry's column by matching times to labelData
     * rows. It then builds DataSets for overlays and base slots. With no valid values the chart is
     * emptied and the method returns early; with no dailyRows any items are cleared.
     */
    public void refreshSeries(Instrument inst, Skin selection)
    {
        int m = this.mode % 2 == 1 ? 1 : 0;
        boolean done = false;

        synchronized (this.chart)
        {
            if (inst.dailyRows != null)
            {
                ObjectArrayList items = new ObjectArrayList();

                // A different instrument drops overlay entries; mode 1 becomes 3 so the fallback
                // is available again.
                if (this.series != inst)
                {
                    if (this.mode == 1)
                    {
                        this.mode = 3;
                    }

                    reset2();
                }

                double low = 0.0D;
                double high = 0.0D;
                int count = 0;
                double start = 0.0D;

                // At most two passes: the second runs only when mode is 3, the first found nothing
                // and set 0 exists, and it switches m to 0.
                for (int loop = 0; loop < 2;)
                {
                    double[][] master = inst.dailyRows[m];

                    if (master != null && master[0] != null)
                    {
                        this.titleCell.setName(ListTables.colorNames[2][m]);
                        this.legend.setWidgetType(m);

                        // indexed by the running count, so only the leading run of valid values is taken
                        for (int i = 0; i < master[0].length; i++)
                        {
                            double tval = master[0][count];

                            // tval == tval is false only for NaN, so NaN and non-positive times
                            // are skipped.
                            if (tval == tval && tval > 0.0D)
                            {
                                if (start == 0.0D)
                                {
                                    start = tval;
                                }

                                count++;
                                high = tval;
                            }
                        }
                    }

                    if (loop == 1 || this.mode != 3 || count > 0 || inst.dailyRows[0] == null)
                    {
                        break;
                    }

                    m = 0;
                    loop++;
                }

                if (count > 0)
                {
                    this.validCount = count;

                    if (start != 0.0D && high != 0.0D)
                    {
                        // A flat range gets an upper bound 28 above the start, e.g. start 50 gives
                        // high 78.
                        if (start == high)
                        {
                            high = 100.0D * (start / 100.0D) + 28.0D;
                        }

                        low = this.chart.scaleAxis.offsetBy(high, 1);
                        this.chart.scaleAxis.configure(start, low, 0, true, false);
                    }

                    if (this.size > 0 && inst.labelData != null && inst.labelData[m] != null)
                    {
                        int p;

                        // Overlay entries are handled last to first, and only a non-negative key
                        // is used as a column index into labelData.
                        for (int i = this.size - 1; i >= 0; i--)
                        {
                            p = this.keys[i];

                            if (p >= 0)
                            {
                                double[][] fvalues = inst.labelData[m];
                                double[] tvalues = inst.dailyRows[m][0];
                                // Entry i writes into row 5 + i of the chosen daily set, one value
                                // per time in row 0.
                                double[] ivalues = inst.dailyRows[m][5 + i];
                                int hits = 0;
                                // Rule 3 multiplies by 1000; type 2 entries take their rule from
                                // classifyFormat, where 1 divides by 1000 and rounds (2500 gives
                                // 3) and 2 rounds to two decimals (1234.567 gives 1234.57).
                                int rule = 3;

                                if (this.types[i] == 2)
                                {
                                    rule = TextIndicator.classifyFormat(this.names[i], this.units[i]);
                                }

                                int tc = 0;

                                // Row 0 of labelData gives each column's type; the first column
                                // equal to this entry's type holds the times, otherwise column 0
                                // is used.
                                for (int x = 0; x < fvalues[0].length; x++)
                                {
                                    if (fvalues[0][x] == this.types[i])
                                    {
                                        tc = x;

                                        break;
                                    }
                                }

                                for (int x = 0; x < tvalues.length && x < (fvalues[1]).length; x++)
                                {
                                    if (tvalues[x] == tvalues[x] && tvalues[x] > 0.0D)
                                    {
                                        // Times match when they agree after integer division by
                                        // 100, e.g. 1234 and 1299 both give 12.
                                        int k = (int) tvalues[x] / 100;
                                        boolean valid = false;

                                        for (int j = 2; j < fvalues.length; j++)
                                        {
                                            if (k == (int) fvalues[j][tc] / 100)
                                            {
                                                valid = true;

                                                double sample = fvalues[j][p];

                                                // Zero and NaN samples are stored unchanged and do
                                                // not count as hits.
                                                if (sample != 0.0D && sample == sample)
                                                {
                                                    if (rule == 1)
                                                    {
                                                        sample = (long) (sample / 1000.0D + 0.5D);
                                                    }
                                                    else if (rule == 2)
                                                    {
                                                        sample = (long) (sample * 100.0D + 0.5D) / 100.0D;
                                                    }
                                                    else if (rule == 3)
                                                    {
                                                        sample *= 1000.0D;
                                                    }

                                                    hits++;
                                                }

                                                ivalues[x] = sample;
                                                valid = true;

                                                break;
                                            }
                                        }

                                        // A time with no matching labelData row gets NaN.
                                        if (!valid)
                                        {
                                            ivalues[x] = Double.NaN;
                                        }
                                    }
                                }

                                // Only entries with at least one real sample get a label and, when
                                // visible, a DataSet coloured with palette entry depthCount + i.
                                if (hits > 0)
                                {
                                    int j = this.slotCount + i;

                                    if (j < this.labels.length)
                                    {
                                        String s = abbreviate(this.names[i], 4);
                                        this.labels[j] = s;

                                        if (j >= this.visibility.length || this.visibility[j] == 1)
                                        {
                                            // Style ids depend on row set: overlays start at 16 or
                                            // 25, base slots at 12 or 21.
                                            int style = m == 1 ? 25 : 16;
                                            // Pools are grouped per row set in blocks of 4 +
                                            // slotCount, room for the base slots and four
                                            // overlays.
                                            DataSet ti = BasePanel.obtainView(inst, s, i + style, 0, this.pools[j + (4 + this.slotCount) * m], 1, null);
                                            ti.kind = 2;
                                            ti.title = s;
                                            ti.color = selection.paletteColors[Instrument.depthCount + i];
                                            items.add(ti);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (int i = this.slotCount - 1; i >= 0; i--)
                    {
                        // In row set 1 the fourth base slot takes name index 4 instead of 3.
                        String name1 = ListTables.colorNames[1][m == 1 && i == 3 ? 4 : i];
                        this.labels[i] = name1;

                        if (i >= this.visibility.length || this.visibility[i] == 1)
                        {
                            DataSet tb = BasePanel.obtainView(inst, name1, (m == 1 ? 21 : 12) + i, 0, this.pools[i + (4 + this.slotCount) * m], 1, null);
                            tb.kind = 2;
                            tb.color = selection.paletteColors[i];
                            // The stored label is the title the DataSet carries, not the table
                            // name.
                            this.labels[i] = tb.title;
                            items.add(tb);
                        }
                    }

                    // barCount is capped at slotCount even though overlay sets are added to the
                    // list first.
                    this.chart.barCount = MathUtil.min(this.slotCount, items.size());
                    this.chart.setRange(Font.ascentLimit, Font.baseline, false);
                    this.chart.drawMode = 6;
                    this.series = inst;
                    this.chart.setItems(items);
                    this.chart.refreshScale();
                    done = true;
                }
                else
                {
                    // With no valid values any items are cleared, and the method returns before
                    // the shared rescale at the end.
                    if (this.chart.getItemCount() > 0)
                    {
                        this.chart.clearItems();
                        invalidate();
                    }

                    return;
                }
            }
            else if (this.chart.getItemCount() > 0)
            {
                this.chart.clearItems();
                done = true;
            }
        }

        if (done)
        {
            this.chart.refreshScale();
            this.chart.invalidate();
        }
    }

    /**
     * Refresh entry point: nothing happens when the panel is not repaintable or hidden. If the
     * session resolves to an Instrument and checkTimeout accepts its version against time, the
     * version is stored and the series are rebuilt with the active skin. Otherwise any chart items
     * are cleared.
     */
    @Override
    public void onDataAt(Object arg, long time)
    {
        // The chart's owner is reasserted on every call, even when the method then returns early.
        this.chart.owner = this;

        if (!this.repaintable || !this.visible)
        {
            return;
        }

        GlyphRun r = Config.engine.findExisting(this.session);

        if (r != null && this.repaintable && r instanceof Instrument)
        {
            Instrument q = (Instrument) r;
            long tick = q.version;
            boolean flag = checkTimeout(tick, time);

            if (flag)
            {
                this.lastUpdate = tick;
                refreshSeries(q, Skin.active);
            }
        }
        else if (this.chart.getItemCount() > 0)
        {
            this.chart.clearItems();
            invalidate();
        }
    }

    /**
     * Only titleCell has a child: the legend, refilled with the row-set names on each call; any
     * other widget gives null.
     */
    @Override
    public Component findChild(Component w)
    {
        Component w2 = null;

        if (w == this.titleCell)
        {
            this.legend.setItemsAndTitle(ListTables.colorNames[2], null, null, w);
            w2 = this.legend;
        }

        return w2;
    }

    /**
     * A new source drops overlay entries and forces a full refresh; passing the current source
     * does nothing.
     */
    public void setDataSource(GlyphRun src)
    {
        if (this.session != src)
        {
            this.session = src;
            this.lastUpdate = -1L;
            reset2();
            onDataAt(null, 0L);
        }
    }

    /**
     * Clears overlay entries: size becomes 0 and every slot from slotCount up is made visible with
     * no label, while base slots keep their state.
     */
    void reset2()
    {
        this.size = 0;

        for (int i = this.slotCount; i < this.visibility.length; i++)
        {
            this.visibility[i] = 1;
            this.labels[i] = null;
        }
    }

    @Override
    public void setVisibleFlag(boolean v)
    {
        this.visible = v;
        this.chart.setVisibleFlag(v);

        if (!this.fixedLayout)
        {
            // The title cell is shown only in legacy mode.
            this.titleCell.setVisibleFlag(Instrument.legacyMode && v);
        }
    }

    /**
     * chart is null afterwards, so layout, cursor and refresh calls cannot follow a reset.
     */
    @Override
    public void reset()
    {
        super.reset();

        if (this.chart != null)
        {
            this.chart.cancelDrag();
        }

        this.series = null;
        this.chart = null;
    }
}
