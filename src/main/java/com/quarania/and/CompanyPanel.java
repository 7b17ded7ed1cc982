/*
 * Shows details of one Order: two header cells filled from settings, seven detail cells filled
 * from the order, a detail list, a table and an optional scroller button. attach creates and
 * stores the panel on first use, then parseUrl binds the order, filters both lists by its name and
 * marks the panel repaintable, after which onDataAt fills the cells. measure and setBounds fit the
 * detail list to its rows without taking the space reserved for the table, and right-align the
 * table at its measured width.
 */
package com.quarania.and;

public class CompanyPanel
    extends BasePanel
{
    ChartRow[] headerCells;
    String title3;
    public boolean editable;
    Order source;
    ChartRow[] detailCells;
    ListView table;
    int selected2;

    /**
     * Returns panel unchanged when source is null; otherwise creates one if needed, stores it
     * under "d", binds source and shows it.
     */
    public static CompanyPanel attach(Order source, CompanyPanel panel, boolean editable)
    {
        if (source != null)
        {
            if (panel == null)
            {
                panel = new CompanyPanel(editable);
                Config.activity.store(panel, "d");
            }

            panel.parseUrl(source, false);
            panel.setVisibleFlag(true);
        }

        return panel;
    }

    public CompanyPanel(boolean editable)
    {
        this.editable = editable;
        this.headerCells = new ChartRow[2];

        for (int i = 0; i < headerCells.length; i++)
        {
            this.headerCells[i] = new ChartRow(0, null, this);
            addChild(this.headerCells[i]);
        }

        this.headerCells[0].setAlphaLevel(9);
        this.detailCells = new ChartRow[7];

        for (int i = 0; i < detailCells.length; i++)
        {
            this.detailCells[i] = new ChartRow(0, null, null);
            addChild(this.detailCells[i]);
        }

        detailPanel = new ListPainterBase();
        addChild(detailPanel);
        table = new ListView();
        addChild(table);
        this.title3 = null;
        selected2 = 0;
        createScroller(4);
        addChild(scroller);
        scroller.clickable = true;
    }

    /**
     * Shows the scroller at the origin only when the panel is editable or read-only and mode is 0.
     * The detail cells are then laid left to right after it, each as wide as its text, with a gap
     * of two doubleHeight units.
     */
    @Override
    public int measure(Graphics graphics, int[] arr, int mode)
    {
        int margin = Font.lineSpacing;
        int x = Font.doubleHeight;
        int ypos = Font.doubleHeight;
        int lineHeight = Font.underlineY;
        boolean b = (editable || Config.readOnly) && mode == 0;
        this.scroller.setVisibleFlag(b);
        int p1;

        if (b)
        {
            this.scroller.setBounds(0, 0, lineHeight, lineHeight);
            p1 = lineHeight + ypos + ypos;
        }
        else
        {
            p1 = ypos;
        }

        for (int i = 0; i < detailCells.length; i++)
        {
            int sw = Font.stringWidthAt(4, mode, detailCells[i].getName2());
            this.detailCells[i].setBounds(p1, 0, sw, lineHeight);
            p1 = p1 + (sw + ypos + x);
        }

        int w = this.bounds[2];
        int h = this.bounds[3];
        // h2 is reserved for the table as eight margins plus two line heights; when that would
        // leave less than one margin, the detail list may take the full height.
        int h2 = 8 * margin + 2 * lineHeight;
        int h3;

        if (h - h2 < margin)
        {
            h3 = h;
        }
        else
        {
            h3 = h - h2;
        }

        this.detailPanel.measure(graphics, this.bounds, mode);
        int h4 = this.detailPanel.rowHeight;
        int n;

        if (this.detailPanel.model == null)
        {
            n = 0;
        }
        else
        {
            n = this.detailPanel.model.validCount;
        }

        // The detail list's height is its row height plus one margin per valid row plus one more,
        // capped at h3: rowHeight 20, 3 rows and margin 10 give 60.
        h4 = h4 + (n + 1) * margin;

        if (h3 > h4)
        {
            h3 = h4;
        }

        this.detailPanel.setBounds(0, lineHeight, w, h3);
        h = h2 - lineHeight;
        this.table.measure(null, this.bounds, 0);
        int w2 = margin + this.table.savedBounds[2];
        int x2;

        // Table width is its measured width plus one margin, with four more margins when the panel
        // has room; when narrower than the panel it is right-aligned.
        if (w > w2 + 4 * margin)
        {
            w2 = w2 + 4 * margin;
        }

        if (w > w2)
        {
            x2 = w - w2;
            w = w2;
        }
        else
        {
            x2 = 0;
        }

        this.table.setBounds(x2, h3 + margin, w, Math.min(h, this.bounds[3] - h3));

        // Always returns 0.
        return 0;
    }

    /**
     * Uses the same layout as measure but reserves ten margins for the table and starts the detail
     * list one margin down; a locked panel measures the detail list in mode 2.
     */
    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        int x2 = 0;
        super.setBounds(x, y, w, h);
        int margin = Font.lineSpacing;
        int reserved = margin * 10;
        int h2;

        if (h - reserved < margin)
        {
            h2 = h;
        }
        else
        {
            h2 = h - reserved;
        }

        this.detailPanel.measure(null, this.bounds, this.locked ? 2 : 0);
        int h3 = this.detailPanel.rowHeight;
        int n;

        if (this.detailPanel.model == null)
        {
            n = 0;
        }
        else
        {
            n = this.detailPanel.model.validCount;
        }

        h3 = h3 + margin * (n + 1);

        if (h2 > h3)
        {
            h2 = h3;
        }

        this.detailPanel.setBounds(0, margin, w, h2);
        int h4 = reserved - margin;
        this.table.measure(null, this.bounds, 0);
        int w2 = this.table.savedBounds[2] + margin;

        if (w > w2 + 4 * margin)
        {
            w2 += 4 * margin;
        }

        if (w > w2)
        {
            x2 = w - w2;
            w = w2;
        }

        this.table.setBounds(x2, h2 + margin, w, Math.min(h4, h - h2));
    }

    @Override
    public void onResult(ObjectHashMap dict, String code)
    {
        // Both lists restore their state from dict under keys "i0" and "i1", and the header cells
        // are refilled from the companyName and companyDesc settings.
        super.onResult(dict, code);
        this.detailPanel.loadState(dict, "i0");
        this.table.loadState(dict, "i1");

        for (int i = 0, n = this.headerCells.length; i < n; i++)
        {
            this.headerCells[i].setName(Config.readSetting(i == 0 ? "companyName" : "companyDesc"));
        }
    }

    @Override
    public void onTouch(ActionEvent evt)
    {
        Object obj = evt.getSource();

        if (obj == this.scroller && parentWidget != null)
        {
            // Touching the scroller detaches the parent widget, when there is one.
            this.parentWidget.onDetach();
        }
    }

    @Override
    public void onDataAt(Object related, long modifiers)
    {
        // repaintable is set only by parseUrl after source is assigned, so source is non-null
        // here.
        if (this.repaintable)
        {
            this.title3 = this.source.getText(0);
            this.detailCells[0].setName(ColumnModel.translateLabel(this.source.getText(1)));
            this.detailCells[1].setName(Config.formatCode(Engine.internName(this.source.getText(4))));
            this.detailCells[2].setName("No. " + this.source.getText(2));
            this.detailCells[3].setName(" ");
            this.detailCells[4].setName(Config.readSetting("companyLoc"));
            TextBuilder sb = new TextBuilder(16);
            Config.appendNumber(this.source.getValue(9), sb);
            this.detailCells[5].setName(sb.toString());
            String s = this.source.getText(15);
            this.detailCells[6].setName(s);

            // Cell 6 is visible only when its text contains an 'x' after the first character.
            boolean altAlpha = s != null && s.indexOf('x') > 0;
            this.detailCells[6].setVisibleFlag(altAlpha);
        }
    }

    @Override
    public void parseUrl(Object n, boolean sync)
    {
        // A null n keeps the current order and only refreshes the cells.
        if (n != null)
        {
            this.source = (Order) n;

            if (table.model != null)
            {
                this.table.model.active = true;
            }

            this.detailPanel.applyFilter(29, this.source.name);
            this.table.applyFilter(30, this.source.name);
            this.repaintable = true;
        }

        onDataAt(null, 0L);
    }

    /**
     * Passes visibility to both lists and the detail list's enabled state before the panel itself.
     */
    @Override
    public void setVisibleFlag(boolean value)
    {
        if (this.detailPanel != null)
        {
            this.detailPanel.setVisibleFlag(value);
        }

        this.table.setVisibleFlag(value);
        this.detailPanel.onEnabledChanged(value);
        super.setVisibleFlag(value);
    }
}
