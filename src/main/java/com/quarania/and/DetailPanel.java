/*
 * Shows the details of one selected order-style row as two stacked tables, a row of six header
 * labels and a caption label between the tables. openDetail builds or reuses the panel and hands
 * it the row through parseUrl. parseUrl stores the row, requests account changes from the engine
 * and calls onDataAt, which filters both tables and fills the labels. measure then sizes the
 * tables from their row counts. onResult restores the table state.
 */
package com.quarania.and;

/** A container displaying details of the selected stock,
 * market account or order in two tables with a row of labels. */
public class DetailPanel extends BasePanel
{
	/**
	 * Lower table; detailPanel, inherited from BasePanel, is the upper one.
	 */
	ListPainterBase detailPanel2;
	/**
	 * Seven labels: indexes 0 to 5 form the header line, and index 6 is the caption placed between
	 * the two tables.
	 */
	ChartRow[] labels;
	/**
	 * When true, or on a large screen, page 0 also shows the scroller button at the left of the
	 * header.
	 */
	public boolean compact;
	/** The selected stock or market account or order. Not
	 * an instrument, but the row from which the panel was 
	 * opened. */
	Order selectedItem;
	/**
	 * When set, used as the table filter instead of the account name.
	 */
	String title2;

	public DetailPanel(boolean compactMode)
	{
		compact = compactMode;
		selectedItem = null;
        detailPanel = new ListPainterBase();
		addChild(detailPanel);
		detailPanel2 = new ListPainterBase();
		addChild(detailPanel2);

		labels = new ChartRow[7];
		for(int i=0 ; i<7 ; i++) {
			labels[i] = new ChartRow(0, null, null);
			addChild(labels[i]);
		}

		// The scroller acts as a clickable button that detaches the panel from its parent (see
		// onTouch).
		createScroller(4);
		addChild(scroller);
		scroller.widgetState = 5;
		scroller.clickable = true;
	}

	/** Create and open detail panel for the touched row.
	 * return panel (either the passed in panel, or the created one) */
	public static DetailPanel openDetail(HitSpot panel, ListPainterBase list,
			DetailPanel detSpace, String domain, boolean detailsOnly) {
		// A touch that hits no row leaves the panel untouched, and returns null if none was passed
		// in.
		Order row = (Order) list.getItemForEvent(panel);
		if (row != null) {
			if (detSpace == null) {
				detSpace = new DetailPanel(detailsOnly);
				// A new panel is registered with the root screen only once; later calls reuse the
				// returned panel.
				Config.rootScreen.addPanel(detSpace, "D");
			}
			detSpace.title2 = domain;
			detSpace.parseUrl(row, false);
			detSpace.setVisibleFlag(true);
		}
		return detSpace;
	}

	@Override
	public int measure(Graphics g, int[] clip, int page)
	{
		int a = Font.lineSpacing;
		int bx2 = Font.doubleHeight;
		int a4 = Font.doubleHeight;
		int b = Font.underlineY;
		int w = bounds[2];
		int h = bounds[3];
		boolean isIpad = (compact || Font.largeScreen) && page == 0;

		// Both tables get a first half-height layout the first time, so the measure calls below
		// have bounds to work with.
		if (detailPanel.bounds[2] == 0) {
			detailPanel.setBounds(0, b, w, h>>1);
			detailPanel2.setBounds(0, b, w, h>>1);
		}
		detailPanel.measure(g, bounds, page);

		detailPanel2.measure(null, bounds, 0);
		scroller.setVisibleFlag(isIpad);
		// table heights follow their row counts; when both don't fit,
		// the top table shrinks to at most two rows
		int rows = detailPanel.model == null? 0:detailPanel.model.validCount;
		int interval = detailPanel.rowHeight +
			b + (rows*a);
		int maxH =  b + detailPanel2.rowHeight +
		    ((1+
		    		(detailPanel2.model == null?0:detailPanel2.model.validCount))*a);
		if (interval+maxH > h) {
			int shown = rows > 2? 2:rows;
			interval = detailPanel.rowHeight + b + shown*a;
			maxH = Math.max(detailPanel2.rowHeight+b+(2*a), h-interval);
		}

		// Labels run left to right, each as wide as its text plus a4, with a4+bx2 between them;
		// the scroller, when shown, pushes the first one right.
		int pos = a4;
		if (isIpad) {
			scroller.setBounds(0, 0, b,b);
			pos = b + a4 + a4;
		}
		for(int i=0 ; i<6 ; i++) {
			int width = Font.stringWidthAt(4,
					page, labels[i].getName2())+a4;
			labels[i].setBounds(pos, 0, width, b);
			pos += width+a4+bx2;
		}

		detailPanel.setBounds(0, b, w, interval-b);
		labels[6].setBounds(a4, interval, w-a4, b);
		detailPanel2.setBounds(0, b+interval, w, maxH);
		return 0;
	}

    @Override
    public void onResult(ObjectHashMap p, String base)
    {
		super.onResult(p, base);
		detailPanel.loadState(p, "i0");
		detailPanel2.loadState(p, "i1");
		((ColumnModel) detailPanel2.model).noFilter = true;
	}

	@Override
	public void onTouch(ActionEvent panel)
	{
		Object a = panel.getSource();
		if (a == scroller && parentWidget != null) parentWidget.onDetach();
	}

	/** Fills the tables and labels from the selected row. */
    @Override
    public void onDataAt(Object post, long when)
	{
		// repaintable is set only by parseUrl, so nothing is drawn before a row has been passed
		// in.
		if (repaintable) {
			Order row = selectedItem;
			if (row != null) {
				// The row's own account reference wins; the engine's current selection is the
				// fallback.
				GlyphRun block = row.refA != null? row.refA:
					Config.engine.selected;
				String accountType = row.getText(0);
				String sym, txt2;
				if (block != null) {
					detailPanel2.model.setSegment(row.minValue);
					detailPanel.model.setSegment(row.minValue);
					detailPanel2.applyFilter(9, title2 == null? block.name:title2);
					detailPanel.applyFilter(9, title2 == null? block.name:title2);
					Portfolio acctarget = (Portfolio) block;
					// A non-empty account text in column 0 replaces the account; if that lookup
					// finds nothing, the detail field stays empty.
					if (accountType != null &&
							accountType.length() > 0) {
						acctarget =
							(Portfolio) Config.engine.
							getItem(9, accountType);
					}
					if (acctarget != null) {
						Indicator2 detail = acctarget.getInfo();
						if (detail != null) {
							accountType = detail.label;
							txt2 = detail.fields[1];
						} else { 
							txt2 = "";
						}
					} else { 
						txt2 = "";
					}
				} else {
					txt2 = "";
				}
				sym = row.getText(1);
				if (sym == null) {
					// A row without symbol text shows its column-1 number as an integer, and
					// stores that text back into the row so later calls skip this step.
					sym = Integer.toString((int)
							row.getNumberOrZero(1));
					row.setSegment(1, sym);
				}
				labels[0].setName(ListTables.pageLabels[28][0]);
				labels[1].setName(Config.fit(
						row.getText(2), 0, 0));
				labels[2].setName(sym);
				labels[3].setName(" - ");
				labels[4].setName(accountType);
				labels[5].setName(txt2);
				labels[6].setName(ListTables.pageLabels[28][1]);
			}
			// Invalidates even when no row is selected.
			invalidate();
		}
	}

	@Override
	public void parseUrl(Object data, boolean hasDialData)
	{
		Order row;
		if (data != null) {
			row = (Order) data;
			this.selectedItem = row;
			String acctName =
				row.refA == null? row.getText(0):row.refA.name;
			Config.engine.requestChanges(9, null,
					acctName, Engine.CODE_PI_PB, 0, 0);
			repaintable = true;
		}
		// Runs even when data is null, which redraws the current selection if there is one.
		onDataAt(null, 0); // handles NULL
	}

    @Override
	public void setVisibleFlag(boolean state) {
		// Visibility also switches the enabled state of both tables.
		if (detailPanel != null) detailPanel.setVisibleFlag(state);
		detailPanel2.onEnabledChanged(state);
		detailPanel.onEnabledChanged(state);
		super.setVisibleFlag(state);
	}
    
} // class DetailPanel
