/*
 * Shows one instrument as three switchable tables above or beside a chart, with a draggable
 * divider between them and selector groups along a bottom strip. parseUrl sets the session record
 * (type index and name) from a URL, a typed entry, a combo box or a clicked hit. onDataAt then
 * looks the session up in Config.engine. When the Instrument is a new object or its version times
 * out, onDataAt feeds the chart and calls showItem, which rebuilds the table of the selected view.
 * The split follows width against height and uses ratios in 1024ths, which dragging changes and
 * appendText and setCaption carry in the saved state. onResult must run before showItem, because
 * it builds the table models.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartPanel;
import com.quarania.and.ChartRow;
import com.quarania.and.MoveHistory;
import com.quarania.and.EventSink;
import com.quarania.and.Graphics;
import com.quarania.and.Dropdown;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.Config;
import com.quarania.and.Instrument;
import com.quarania.and.ListTables;
import com.quarania.and.OrderList;
import com.quarania.and.Skin;
import com.quarania.and.GlyphRun;
import com.quarania.and.ListPainterBase;
import com.quarania.and.TextBuilder;
import com.quarania.and.TextIndicator;
import com.quarania.and.TextModel;
import com.quarania.and.Engine;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Component;

//-----------------------------------------------------------------------------
//--- VF ---
//-----------------------------------------------------------------------------

public class VF extends BasePanel {

	/**
	 * Starting value of selectedIndex for each new panel.
	 */
	static int instanceCount;

	/**
	 * True while a press that began on the divider handle is dragged. beginDrag sets it and
	 * setTouchDown reads it.
	 */
	boolean dragActive;
	/**
	 * A record waiting to be stored in list 32. It is set when a new symbol is chosen and cleared
	 * by onDataAt once that instrument has a positive last price.
	 */
	GlyphRun selection;
	/**
	 * The horizontal (dragDeltaY) and vertical (dragDeltaX) offsets as they were when the current
	 * drag began.
	 */
	int lastX3;
	int lastY4;
	/**
	 * The Instrument last shown by showItem. onDataAt compares against it to decide whether to
	 * rebuild, and loading a new symbol clears it.
	 */
	Instrument currentItem;
	/**
	 * The chart's share of the height above the bottom strip, in parts of 1024, used when the
	 * panel is not wider than that height.
	 */
	int leftRatio;
	/**
	 * The chart's share of the width, in parts of 1024, used when the panel is wider than tall. 0
	 * leaves the chart no room and 1024 gives it all of it.
	 */
	int rightRatio;
	/**
	 * The divider handle. setBounds places it on the border between the tables and the chart, and
	 * beginDrag tests presses against it.
	 */
	ChartRow scrollBar;
	/**
	 * Text models and their renderers for the three views, created in onResult and indexed by
	 * selectedIndex.
	 */
	TextModel[] seriesArrays;
	TextIndicator[] seriesRenderers;
	/**
	 * One table per view. After each showItem that finds data, detailPanel is the one for
	 * selectedIndex.
	 */
	public ListPainterBase[] panels;
	ChartPanel panelSet;
	/**
	 * When false, pointer events and visibility are not passed on to the chart panel set.
	 */
	boolean hasPanel;
	/**
	 * The view chosen in groupC. It must stay between 0 and 2 because it indexes panels,
	 * seriesArrays and seriesRenderers and picks the display mode.
	 */
	int selectedIndex;

	//-----------------------------------------------------------------------------
	//--- Chart Panel 2 ---
	//-----------------------------------------------------------------------------
	//Description: constructor to create a Chart Panel
	//
	//
	//-----------------------------------------------------------------------------
	public VF() {
		// The divider starts at 391/1024, about 38%, in both orientations.
		this.tier = 13;
		this.state = 1;
		this.index = 64;
		this.widgetState = 31;
		this.leftRatio = 391;
		this.rightRatio = 391;
		// The icon item built here serves as the divider handle that setBounds positions and
		// beginDrag hit-tests.
		this.scrollBar = ChartRow.createIconItem(10, 23, this, -1);
		this.scrollBar.marginLeft = 32;
		this.seriesArrays = new TextModel[3];
		this.seriesRenderers = new TextIndicator[3];
		this.panels = new ListPainterBase[3];
		// All three tables are read-only and report to this panel. Only panels[0] is attached at
		// first, as detailPanel, and showItem swaps in the table of the chosen view later.
		for (int i = 0; i < 3; i++) {
			this.panels[i] = new ListPainterBase();
			this.panels[i].readOnly = true;
			this.panels[i].dimmed = true;
			this.panels[i].highlightFirst = true;
			this.panels[i].setListener((EventSink) this);
			this.panels[i].listening = false;
			if (i == 0) {
				this.detailPanel = this.panels[i];
				addChild(this.detailPanel);
			}
		}
		this.tableView = new Dropdown(this);
		// Only the chart widget is added as a child. Legend events come back to this panel as
		// secondary listener, and onKeyDown passes them on to panelSet.
		this.panelSet = new ChartPanel(4);
		this.panelSet.parentWidget = this;
		this.panelSet.fixedLayout = true;
		this.panelSet.chart.visible = true;
		this.panelSet.legend.setSecondaryListener((EventSink) this);
		addChild(this.panelSet.chart);
		this.hasPanel = true;
		this.clickable = true;
		this.listening = true;
		this.clickable = true;
		this.listening = true;
		addChild(this.scrollBar);
		createScroller(0);

		this.selectedIndex = instanceCount;
		// Row 4 of colorNames labels the groups, or row 2 when the table has fewer than four rows.
		// showItem also reads row 4 for the view caption.
		int i = ListTables.colorNames.length < 4 ? 2 : 4;
		createGroups(ListTables.colorNames[i], ListTables.dialogTexts[9], null, true, true);
		addChild(this.groupC);
		addChild(this.groupA);
		this.groupC.setWidgetType(this.selectedIndex);
		this.clickable = true;
	}

	//-----------------------------------------------------------------------------
	//--- Move Cursor ---
	//-----------------------------------------------------------------------------
	@Override
	public void setLastPoint(int paramInt1, int paramInt2, int paramInt3) {
		// The point is passed to the chart in the chart's own coordinates: x loses the offset
		// dragDeltaY and the chart's left edge, y loses its top. With hasPanel false or the chart
		// hidden nothing is passed on, but the panel still repaints.
		BasePanel localBasePanel = this.hasPanel ? this.panelSet : null;
		super.setLastPoint(paramInt1, paramInt2, paramInt3);
		if ((localBasePanel != null) && (localBasePanel.visible)) {
			localBasePanel.measureExtra(paramInt1 - this.dragDeltaY - localBasePanel.bounds[0], paramInt2 - localBasePanel.bounds[1], 1, 0, -1, -1, true);
		}

		invalidate();
	}

	//-----------------------------------------------------------------------------
	//--- Set Bounds ---
	//-----------------------------------------------------------------------------
	@Override
	public void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		super.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
		// i is the height left after a Font.underlineY strip is reserved at the bottom for groupC
		// and groupA.
		int i = paramInt4 - Font.underlineY;
		if (this.dragDeltaX != 0) {
			resetLayout();
		}
		int j = Font.lineLimitDefault;
		int k = Font.layoutModeDefault;

		// Wider than tall: the chart sits on the right with rightRatio/1024 of the width. Example:
		// width 1000 and ratio 391 give m = 391000 >> 10 = 381, so the tables are 619 wide and the
		// chart starts at 619 plus dragDeltaY.
		if (paramInt3 > i) {
			int m = this.rightRatio * paramInt3 >> 10;
			for (int n = 0; n < 3; n++)
				this.panels[n].setBounds(0, this.dragDeltaX, paramInt3 - m, Math.max(0, i - this.dragDeltaX));
			this.panelSet.setBounds(this.dragDeltaY + paramInt3 - m, 0, m, i);
			// The handle sits one Font.lineLimitDefault to the left of the chart's edge, but never
			// nearer the left side than half that. Its minWidth is 23 in this orientation and 29
			// in the other.
			this.scrollBar.setBounds(Math.max(j >> 1, this.dragDeltaY + paramInt3 - m - j), i - k >> 1, j, k);
			this.scrollBar.minWidth = 23;
		} else {
			// Not wider than tall: the chart goes below the tables with leftRatio/1024 of i. For
			// example, i 800 and ratio 391 give m 305, leaving the tables 495 tall less
			// dragDeltaX.
			int m = this.leftRatio * i >> 10;
			for (int n = 0; n < 3; n++) {
				this.panels[n].setBounds(0, this.dragDeltaX, paramInt3, i - m - this.dragDeltaX);
			}
			this.panelSet.setBounds(this.dragDeltaY, i - m, paramInt3, m);
			this.scrollBar.setBounds(this.dragDeltaY + (paramInt3 - k >> 1), Math.max(j >> 1, i - m - j), k, j);
			this.scrollBar.minWidth = 29;
		}

		// groupC is measured first so that savedBounds[2] holds its natural width. It sits at the
		// left of the bottom strip, and groupA starts Font.doubleHeight inside groupC's right edge
		// and takes the width that is left.
		this.groupC.measure((Graphics) null, (int[]) null, 0);
		int n = this.groupC.savedBounds[2];
		int m = Font.doubleHeight;
		int i1 = n;
		this.groupC.setBounds(0, i, i1, Font.underlineY);
		// When the panel is narrower than groupC's width less doubleHeight, i1 is recomputed from
		// the shortfall and clamped at 0. At 0, groupA gets width 0.
		if (paramInt3 < i1 - m) {
			i1 = Math.max(0, paramInt3 - i1 + m);
		}
		if (i1 == 0)
			this.groupA.setBounds(i1 - m, i, i1, Font.underlineY);
		else
			this.groupA.setBounds(i1 - m, i, paramInt3 - i1, Font.underlineY);
	}

	//-----------------------------------------------------------------------------
	//--- On Drag ---
	//-----------------------------------------------------------------------------
	@Override
	public void setTouchDown(int mouseX, int mouseY, int dragDeltaX, int dragDeltaY, boolean paramBoolean) {
		int i;
		// While the divider is dragged, the pointer's distance from the right edge, or from the
		// bottom of the area above the strip, becomes the new ratio in thousandths of that size.
		// Example: width 800 and x 500 give (800 - 500) * 1000 / 800 = 375.
		if (this.dragActive) {
			int j;
			int k;
			int m = this.bounds[2];
			if (m > (k = this.bounds[3] - Font.underlineY))
				j = (m - mouseX) * 1000 / m;
			else
				j = (k - mouseY) * 1000 / k;
			// Near the ends the ratio snaps: below 102 it becomes 0, so the chart gets no space,
			// and above 922 it becomes 1024, so the chart takes the whole extent.
			if(j < 102)
				j = 0;
			else if (j > 922)
				j = 1024;
			i = m > k ? this.rightRatio : this.leftRatio;
			// Layout, repaint and refresh run only when the ratio of the current orientation
			// really changes.
			if (j != i) {
				if (m > k)
					this.rightRatio = j;
				else
					this.leftRatio = j;
				relayoutBounds();
				invalidate();
				refreshIfActive();
			}
		} else {
			// Outside a divider drag, the move reaches the chart only while the chart widget is
			// the hover child. The coordinates go from local to absolute and then into the chart's
			// own.
			BasePanel localBasePanel = this.hasPanel ? this.panelSet : null;
			i = this.absoluteBounds[0] + mouseX;
			int j = this.absoluteBounds[1] + mouseY;
			int k = this.dragDeltaY;
			int m = this.dragDeltaX;
			if ((localBasePanel != null) && (this.hoverChild == this.panelSet.chart))
				localBasePanel.measureExtra(i - this.dragDeltaY - localBasePanel.absoluteBounds[0],
						j - localBasePanel.absoluteBounds[1], 0, 2, -1, -1, false);
			this.lastX = mouseX;
			this.lastY = mouseY;
			// The offsets are read before the chart call and compared after it. If they differ,
			// the earlier values are put back and the layout is redone with them.
			if ((k != this.dragDeltaY) || (m != this.dragDeltaX)) {
				this.dragDeltaY = k;
				this.dragDeltaX = m;
				relayoutBounds();
				invalidate();
			}
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Mouse Press ---
	//-----------------------------------------------------------------------------
	@Override
	public void clearChangeFlags(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, boolean totalwidth) {
		// A press goes to the chart first, in chart coordinates as in setLastPoint and with
		// paramInt3 and paramBoolean passed through. Only then does the base class handle it and
		// an active panel refresh.
		BasePanel localBasePanel = this.hasPanel ? this.panelSet : null;
		if (localBasePanel != null)
			localBasePanel.measureExtra(paramInt1 - this.dragDeltaY - localBasePanel.bounds[0], paramInt2 - localBasePanel.bounds[1], 2, paramInt3,
					-1, -1, paramBoolean);
		super.clearChangeFlags(paramInt1, paramInt2, paramInt3, paramInt4, paramBoolean, totalwidth);
		refreshIfActive();
	}

	//-----------------------------------------------------------------------------
	//--- Load Entry ---
	//-----------------------------------------------------------------------------
	//Description: parses an entry, shows its name and loads it
	//-----------------------------------------------------------------------------
	void loadEntry(int menuIndex, String newValue) {
		// The text is parsed against the given menu index into a fresh record, and nothing changes
		// if parsing fails. The header shows the engine's alias when there is one, otherwise the
		// parsed name. Clearing currentItem makes onDataAt treat the next data as a new item.
		GlyphRun localRecord = new GlyphRun();
		if (Config.parseRecord(newValue, menuIndex, localRecord)) {
			String str = Config.engine.resolveAlias(localRecord.typeIndex, localRecord.name);
			this.tableView.header.setName(str == null ? localRecord.name : str);
			this.tableView.header.invalidate();
			this.lastUpdate = 0L;
			this.currentItem = null;
			parseUrl((Object) localRecord, false);
			refreshIfActive();
		}
	}

	//-----------------------------------------------------------------------------
	//--- Write State ---
	//-----------------------------------------------------------------------------
	@Override
	public void appendText(TextBuilder paramTextBuilder) {
		// Ratios are written only when Config.appendState produced some text and the ratio is more
		// than 9 away from 391, so 382 to 400 are left out. The +1 turns a ratio of 0 into 1,
		// which lies in the 1 to 1025 range that setCaption takes back and lowers by 1.
		Config.appendState(this, this.session, paramTextBuilder);
		if (paramTextBuilder.length() > 0) {
			if (Math.abs(this.leftRatio - 391) > 9)
				paramTextBuilder.append("&h=" + (this.leftRatio + 1));
			if (Math.abs(this.rightRatio - 391) > 9)
				paramTextBuilder.append("&f=" + (this.rightRatio + 1));
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Result ---
	//-----------------------------------------------------------------------------
	@Override
	public void onResult(ObjectHashMap paramObjectHashMap, String paramString) {
		// After the base class has handled the result, the owner goes to the chart and to each
		// renderer. Only the first two tables get this panel as host. showItem and onTouch index
		// the models and renderers made here, so they must not run before this.
		super.onResult(paramObjectHashMap, paramString);
		this.panelSet.setOwner(this.owner);
		int i;
		for (i = 0; i < 2; i++) {
			this.panels[i].host = this;
		}
		for (i = 0; i < 3; i++) {
			this.seriesArrays[i] = new TextModel(true, -1);
			this.seriesRenderers[i] = new TextIndicator(this.seriesArrays[i]);
			this.seriesRenderers[i].numberText = this.owner;
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Key Down ---
	//-----------------------------------------------------------------------------
	@Override
	public void onKeyDown(Event eventObj) {
		// Events are told apart by source: the main widget with action 1907, the combo box header,
		// any other main-widget action, and the chart legend. Anything else is ignored.
		Object obj = eventObj.getSource();
		Object extraInfo = eventObj.getPayload();
		String newValue = eventObj.getText();
		if ((obj == Component.mainWidget) && (Component.mainWidget.actionId == 1907)) {
			loadEntry(this.tableView.highlight, newValue);   // a name listed without its market is in the shown symbol's (Dropdown.findChild)
		}else if (obj == this.tableView.header) { // a combo box has changed
			GlyphRun localObject = this.session;
			GlyphRun localRecord;
			// A record in the payload is copied by type and name. Otherwise non-blank text is
			// parsed with the header's savedBr, and blank text or a failed parse leaves no record.
			if ((extraInfo != null) && ((extraInfo instanceof GlyphRun))) {
				localRecord = new GlyphRun(((GlyphRun) extraInfo).typeIndex, ((GlyphRun) extraInfo).name);
			} else if ((newValue != null) && (newValue.trim().length() > 0)) {
				localRecord = new GlyphRun();
				if (!Config.parseRecord(newValue, this.tableView.header.savedBr, localRecord)) {
					localRecord = null;
				}
			} else {
				localRecord = null;
			}
			// A switch happens only for a named record that differs from the session. The record
			// is also kept in selection, so that onDataAt can add it to list 32 once it has a
			// price.
			if ((localRecord != null) && (localRecord.name != null) &&  (localObject == null || !localObject.sameName(localRecord))) {
				this.selection = localRecord;
				this.lastUpdate = 0L;
				this.currentItem = null;
				parseUrl((Object) localRecord, false);
				refreshIfActive();
			}
		} else if (obj == Component.mainWidget) {
			// When hasItem rejects the text, the chart's visibility flags are copied into the
			// shared ChartPanel.defaultSizes and the item is redrawn instead of running an action.
			// visibility must be at least as long as defaultSizes.
			if (!hasItem(newValue)) {
				for (int n = 0; n < ChartPanel.defaultSizes.length; n++)
					ChartPanel.defaultSizes[n] = this.panelSet.visibility[n];
				showItem(this.currentItem);
				return;
			}
			Config.runAction(this, newValue, null, null, getCache(), Component.mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
		} else if (obj == this.panelSet.legend) {
			this.panelSet.onKeyDown(eventObj);
			showItem(this.currentItem);
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Touch ---
	//-----------------------------------------------------------------------------
	@Override
	public void onTouch(ActionEvent paramActionEvent) {
		Object localObject = paramActionEvent.getSource();
		int i;
		int j;
		int k;
		if (localObject == this.detailPanel) {
			localObject = paramActionEvent.getPayload();
			if ((localObject != null) && ((localObject instanceof HitSpot))) {
				i = this.panelSet.titleCell.getWidgetType();
				j = this.selectedIndex;
				// The hit id carries the row in bits 10 and up, less one, so id 3072 gives 2, and
				// a result below 0 is ignored. sortOrder maps the shown row to a label index. The
				// display mode passed on follows the same rule as showItem: view 0 gives 2, view 1
				// gives 1 and view 2 gives 3.
				k = ((HitSpot) localObject).id >> 10;
				k--;
				Instrument item = this.currentItem;
				if ((item != null) && (k >= 0) && (j >= 0)) {
					k = this.seriesRenderers[j].sortOrder[k];
					String str = item.labels[i][0][k];
					this.panelSet.toggleEntry(k, str, item.labels[i][1][k], j == 1 ? 1 : j == 2 ? 3 : 2);
				}
			}
		} else if (localObject == this.groupC) {
			i = this.groupC.getWidgetType();
			// Only views 0 to 2 are accepted. lastUpdate is cleared before onDataAt runs, so if
			// onDataAt refreshes, it clears the chart's lastUpdate as well.
			if ((i >= 0) && (i < 3)) {
				this.selectedIndex = i;
				this.lastUpdate = 0L;
				onDataAt(null, 0L);
				invalidate();
			}
		} else if (localObject == this.groupA) {
			// onDataAt receives the kind that setItemsFrom returned, together with the type of the
			// chosen groupA entry.
			onDataAt(this.kind, this.groupA.getWidgetType());
		}else if (localObject == this.scroller) {
			int[] ppl = null,pver = null;
			// When the chart has labels, the first slotCount + size series get weight 1 and the
			// rest 0, and these go to addBatch with the visibility flags. Without labels both are
			// passed as null. The batch is anchored at the scroller's absolute left and bottom.
			if (this.panelSet.labels[0] != null) {
				for (int n = 0; n < this.panelSet.weights.length; n++) {
					this.panelSet.weights[n] =(n < this.panelSet.slotCount + this.panelSet.size ? 1 : 0);
				}
				ppl = this.panelSet.weights;
				pver = this.panelSet.visibility;
			}
			Config.protocol.addBatch(Component.mainWidget, this, ppl, pver, null,
					this.scroller.absoluteBounds[0],
					this.scroller.absoluteBounds[1] + this.scroller.bounds[3], this.panelSet.labels,
					null, getStatusStrings(), -1, -1, true, null);
		}
	}

	//-----------------------------------------------------------------------------
	//--- Add Children ---
	//-----------------------------------------------------------------------------
	@Override
	public void hideChild(Component paramWidget) {
		// The widget is passed to tableView first, then the scroller and the chart's title cell
		// are added to it, and panelSet's parentWidget is set back to this panel.
		this.tableView.hideChild(paramWidget);
		paramWidget.addChild(this.scroller);
		paramWidget.addChild(this.panelSet.titleCell);
		this.panelSet.parentWidget = this;
	}

	//-----------------------------------------------------------------------------
	//--- Layout Children ---
	//-----------------------------------------------------------------------------
	@Override
	public void layoutChild(Component paramWidget, int paramInt1, int paramInt2,
			int paramInt3, Component paramWidget2) {
		// Layout runs right to left from paramInt1. The scroller takes a Font.underlineY-wide
		// column at the right edge, and the title cell to its left is that width plus the measured
		// width of colorNames[2][1]. tableView gets the space from paramInt3 up to the title cell.
		// Example: underlineY 20, text 60 and paramInt1 500 give the scroller x 480 and the title
		// cell x 400.
		int i = Font.underlineY;
		this.scroller.setBounds(paramInt1 - i, 0, i, paramInt2);
		paramInt1 -= i;
		int j = i + Font.stringWidthAt(6, 0, ListTables.colorNames[2][1]);
		this.panelSet.titleCell.setBounds(paramInt1 - j, 0, j, paramInt2);
		this.tableView.layoutItems(paramWidget, paramInt3, paramInt1 - paramInt3- j);
	}

	//-----------------------------------------------------------------------------
	//--- Show Item ---
	//-----------------------------------------------------------------------------
	public void showItem(Instrument paramInstrument) {
		// Does nothing unless the instrument has labels and label data for pair 0. Otherwise it
		// becomes currentItem and the chart series are refreshed with the active skin.
		if ((paramInstrument != null) && (paramInstrument.labels != null)
				&& (paramInstrument.labelData[0] != null)) {
			this.currentItem = paramInstrument;
			TextBuilder localTextBuilder = new TextBuilder(32);
			this.panelSet.refreshSeries(paramInstrument, Skin.active);
			// Even chart modes use label pair 0 and odd modes use pair 1.
			int i = this.panelSet.mode % 2;
			int j = this.selectedIndex;
			localTextBuilder.setLength(0);
			int k;
			String str;
			int m = 0;
			localTextBuilder.append(ListTables.colorNames[4][j]);
			int i2;
			// display mode of the selected view
			k = j == 1 ? 1 : j == 2 ? 3 : 2;
			(this.panels[j]).setModel(this.seriesRenderers[j]);
			(this.panels[j]).applyFilter(paramInstrument.typeIndex, paramInstrument.name);
			this.seriesRenderers[j].setDisplayModeValue(k);
			i2 = paramInstrument.findLabel(i, k);
			// Only in mode 3 does a label missing from pair 1 fall back to pair 0. Otherwise i2
			// stays -1, the text rebuild is skipped, and the table below is still switched.
			if ((i2 == -1) && (this.panelSet.mode == 3)) {
				i = 0;
				i2 = paramInstrument.findLabel(i, k);
			}
			this.seriesRenderers[j].pairIndex = i;
			if (i2 != -1) {
				char[] localObject = new char[512];
				this.tableView.expanded = false;
				localTextBuilder.setLength(0);
				localTextBuilder.append(paramInstrument.name);
				int i3;
				// The unit code sits two entries after the label in row 2 of the label data, and a
				// shorter row means no unit. With display mode 2 and code 9 the caption reads "in
				// m - p/share". Otherwise the unit text is repeated in place of p.
				if (paramInstrument.labelData[i][2].length > i2 + 2) {
					i3 = (int) paramInstrument.labelData[i][2][i2 + 2];
					str = Instrument.labelFor(i3);
				} else {
					str = null;
					i3 = 0;
				}
				if ((str != null) && (str.length() > 0)) {
					if ((k == 2) && (i3 == 9))
						localTextBuilder.append(" (").append(str).append(" in m - p/share) ");
					else
						localTextBuilder.append(" (").append(str).append(" in m - ").append(str).append("/share) ");
				} else
					localTextBuilder.append(' ');
				// The text becomes one comma-separated record: the name with its unit caption, the
				// formatted label, then values from rows 2 to 21, stopping at the first NaN or
				// zero.
				localTextBuilder.append(Config.formatValue(paramInstrument.labels[i][0][i2], localObject, false, true));
				int[] localObject2 = new int[21];
				for (m = 1; m < 21; m++) {
					double d = paramInstrument.labelData[i][(m + 1)][i2];
					if ((Double.isNaN(d)) || (d == 0.0))
						break;
					localTextBuilder.append(',');
					Config.appendNumber(d, localTextBuilder);
				}
				// The buffer holds 128 at slot 0 and 56 at slots 1 to 20. setValue then gives
				// slots 1 to 29 the same fixed value.
				localObject2[0] = 128;
				for (m = 1; m < 21; m++) {
					localObject2[m] = 56;
				}
				this.seriesArrays[j].load(localTextBuilder.toString());
				this.seriesArrays[j].setBuffer(localObject2);
				for (m = 1; m < 30; m++) {
					this.seriesArrays[j].setValue(m, 100663297);
				}
				this.panels[j].setModel(this.seriesRenderers[j]);
				MoveHistory localObject1;
				if ((localObject1 = (this.panels[j]).model).columnSpec != null) {
					localObject1.columnSpec = (localObject1.columnSpec + " ");
				}
				this.panels[j].reloadLayout();
				(this.panels[j]).applyFilter(paramInstrument.typeIndex, paramInstrument.name);
				(this.panels[j]).model.reload(true);
			}
			// Only the table of the selected view stays shown: the previous detailPanel is hidden
			// and the new one shown in its place.
			if (this.detailPanel != this.panels[j]) {
				showChild(this.detailPanel, false);
				this.detailPanel = this.panels[j];
				updateChild(this.detailPanel, true, 0);
			}
			invalidate();
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Data At ---
	//-----------------------------------------------------------------------------
	@Override
	public void onDataAt(Object updateFlag, long paramLong) {
		// Nothing is rebuilt unless the engine holds an Instrument for the session. That
		// Instrument must also be a different object from currentItem, or checkTimeout must accept
		// its version against paramLong.
		GlyphRun localItem = Config.engine.findExisting(this.session);
		if ((localItem instanceof Instrument)) {
			Instrument localItem2 = (Instrument) localItem;
			long l = localItem2.version;
			if ((this.currentItem != localItem2) || (checkTimeout(l, paramLong))) {
				// A lastUpdate of 0 or -1, set by parseUrl, loadEntry, onKeyDown or the view
				// selector, clears the chart's lastUpdate too.
				if (this.lastUpdate <= 0L)
					this.panelSet.lastUpdate = 0L;
				this.panelSet.onDataAt(updateFlag, paramLong);
				// A pending selection is stored in list 32 only once its instrument has a positive
				// last price. selection is then cleared, so this happens once, and groupA is
				// refilled from the reloaded list.
				if ((this.selection != null) && (localItem2.lastPrice() > 0.0D) && (localItem2.sameName(this.selection))) {
					Config.storeItem(32, localItem2);
					this.selection = null;
					OrderList localOrderList = Config.loadList(32, true);
					if (localOrderList != null) {
						this.kind = this.groupA.setItemsFrom(localOrderList.records, this, this.session, false, true);
					}
				}
				String s2 = this.session == null ? null : this.session.name;
				String s3 = localItem2.label;
				double d = 0.0D;
				updateText(s2, s3, d, d);
				this.lastUpdate = l;
				showItem(localItem2);
			}
		}
		// The caption text is refreshed on every call, even with no Instrument, from the session
		// name and the engine's alias for it.
		String localObject1 = null;
		if (this.session != null) {
			localObject1 = Config.engine.resolveAlias(this.session.typeIndex, this.session.name);
		}
		String s4 = this.session == null ? null : this.session.name;
		double d  = 0.0D;
		updateText(s4, localObject1, d, d);
	}

	//-----------------------------------------------------------------------------
	//--- Parse Url ---
	//-----------------------------------------------------------------------------
	@Override
	public void parseUrl(Object paramObject, boolean paramBoolean) {
		// localRecord keeps the previous session, so that the table, filter and chart source are
		// reset only when the session object changes.
		GlyphRun localRecord = this.session;
		// The first call parses the base URL state and the caption parameters, then marks the
		// session as the pending selection.
		if (!this.initialized) {
			super.parseUrl(paramObject, paramBoolean);
			setCaption(this.urlQuery);
			this.selection = this.session;
		}
		if ((paramObject != null) && ((paramObject instanceof GlyphRun))) {
			// Records are resolved through effective() and copied by type and name, so the session
			// does not share the caller's Record.
			// A symbol the cache does not hold yet (one typed in the symbol field) stands for itself.
			GlyphRun typed = ((GlyphRun) paramObject).effective();
			paramObject = Config.engine.findExisting(typed);
			if (paramObject == null)
				paramObject = typed;
			this.session = new GlyphRun(((GlyphRun) paramObject).typeIndex, ((GlyphRun) paramObject).name);
		}
		// Fallbacks, in order: the given record, stored slot 32, then the default symbol for
		// Config.defaultWidth.
		if (this.session == null) {
			this.session = Config.getSlot(32);
		}
		// No symbol shown yet (opened from Pages before any symbol page): the default symbol (setting defSS) of the market
		// the symbol field searches, so that the page shows one and its symbol field and menu take that market.
		String symbol = this.session == null ? Config.defaultSymbol(Config.defaultWidth) : null;
		if (symbol != null) {
			this.session = new GlyphRun(Config.defaultWidth, symbol);
		}
		if ((this.session != null) && (this.session != localRecord)) {
			this.tableView.setSelected(this.session.typeIndex);
			this.detailPanel.applyFilter(this.session.typeIndex, this.session.name);
			this.panelSet.setDataSource(this.session);
		}
		// Changes for the session are requested at once. lastUpdate -1 makes the immediate
		// onDataAt clear the chart's lastUpdate as well.
		if (this.session != null) {
			Config.engine.requestChangesNow(this.session.typeIndex,
					this.session.name, Engine.CODE_SB_SC_SD_ST);
			this.lastUpdate = -1L;
			onDataAt(null, 0L);
		}
		// With no pending selection the session goes straight into list 32 and groupA is refilled.
		// Otherwise onDataAt does this once the instrument has a price.
		if (this.selection == null) {
			Config.storeItem(32, this.session);
			OrderList localOrderList = Config.loadList(32, true);
			if (localOrderList != null) {
				this.kind = this.groupA.setItemsFrom(localOrderList.records, this, this.session, false, true);
				this.groupA.invalidate();
			}
		}
	}

	//-----------------------------------------------------------------------------
	//--- Set Caption ---
	//-----------------------------------------------------------------------------
	@Override
	public void setCaption(String paramString) {
		// A null query leaves style and both ratios as they are.
		if (paramString == null) {
			return;
		}
		this.style = Config.parseIntParam(paramString, AppConstants.fieldKeys[0]);
		// Keys 6 and 7 of AppConstants.menuKeys set leftRatio and rightRatio. Values outside 1 to
		// 1025 are ignored, and the rest lose 1, giving the 0 to 1024 range that setBounds scales
		// by.
		for (int i = 0; i < 2; i++) {
			int j = Config.parseIntParam(paramString,AppConstants.menuKeys[(i + 6)]);
			if ((j > 0) && (j <= 1025)) {
				if (i == 0)
					this.leftRatio = (j - 1);
				else
					this.rightRatio = (j - 1);
			}
		}
		// A style past the end of the detail panel's labels, or any style when there are no
		// labels, falls back to 0.
		if (this.style > 0) {
			String[] arrayOfString = this.detailPanel.getLabels();
			if ((arrayOfString == null) || (this.style >= arrayOfString.length))
				this.style = 0;
		}
	}

	//-----------------------------------------------------------------------------
	//--- On Click ---
	//-----------------------------------------------------------------------------
	@Override
	public boolean dispatchHit(HitSpot paramHighlight, int paramInt1, int paramInt2,
			Component paramWidget, boolean paramBoolean) {
		// A hit is claimed only when bit 0x40 of its order is set and its tag is a GlyphRun. The
		// record is loaded only when paramBoolean is true, but the hit is claimed either way.
		boolean bool = false;
		Object localObject = paramHighlight.tag;
		if (((paramHighlight.order & 0x40) != 0) && ((localObject instanceof GlyphRun))) {
			if (paramBoolean) {
				parseUrl(localObject, false);
			}
			bool = true;
		}
		return bool;
	}

	//-----------------------------------------------------------------------------
	//--- Get Item ---
	//-----------------------------------------------------------------------------
	@Override
	public GlyphRun lookupRecord(String paramString) {
		// Returns the current session whatever the argument is.
		return this.session;
	}

	//-----------------------------------------------------------------------------
	//--- On Scroll ---
	//-----------------------------------------------------------------------------
	@Override
	public void resetDrag(int paramInt1, int paramInt2) {
		// The layout is reset before the base class updates the drag state and worked out again
		// after it, then the panel repaints.
		resetLayout();
		super.resetDrag(paramInt1, paramInt2);
		relayoutBounds();
		invalidate();
	}

	//-----------------------------------------------------------------------------
	//--- On Bounds Set ---
	//-----------------------------------------------------------------------------
	@Override
	public void beginDrag(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		super.beginDrag(paramInt1, paramInt2, paramInt3, paramInt4);
		// A press near the divider handle starts a divider drag, which setTouchDown then handles.
		// The press is checked in absolute coordinates with twice Font.doubleHeight passed, and
		// boundsChanged is cleared for the drag.
		this.dragActive = this.scrollBar.containsPoint(this.absoluteBounds[0] + paramInt1, this.absoluteBounds[1] + paramInt2, Font.doubleHeight << 1);
		if (this.dragActive)
			this.boundsChanged = false;
		this.lastX3 = this.dragDeltaY;
		this.lastY4 = this.dragDeltaX;
	}

	//-----------------------------------------------------------------------------
	//--- Update Hover ---
	//-----------------------------------------------------------------------------
	@Override
	public void setLastPos(int paramInt1, int paramInt2) {
		BasePanel localBasePanel = this.hasPanel ? this.panelSet : null;
		if (localBasePanel != null) {
			// (-1, -1) marks no pointer position and is passed on as it is, without being shifted
			// into chart coordinates.
			if ((paramInt1 == -1) && (paramInt2 == -1))
				localBasePanel.measureExtra(-1, -1, 0, 0, -1, -1, false);
			else {
				localBasePanel.measureExtra(paramInt1 - this.dragDeltaY - localBasePanel.bounds[0],
						paramInt2 - localBasePanel.bounds[1], 0, 0, -1, -1, false);
			}
		}
		super.setLastPos(paramInt1, paramInt2);
	}

	//-----------------------------------------------------------------------------
	//--- Reset Layout ---
	//-----------------------------------------------------------------------------
	void resetLayout() {
	}

	//-----------------------------------------------------------------------------
	//--- Set Draw Background ---
	//-----------------------------------------------------------------------------
	@Override
	public void setDrawBackground(boolean paramBoolean) {
		this.drawBackground = paramBoolean;
		// Turning the background off while the chart has counted presses clears the chart's
		// cursor.
		if ((!paramBoolean) && (this.panelSet.chart.pressCount > 0)) {
			this.panelSet.chart.setCursor(-1, -1);
		}
	}

	//-----------------------------------------------------------------------------
	//--- Set Visible Flag ---
	//-----------------------------------------------------------------------------
	@Override
	public void setVisibleFlag(boolean paramBoolean) {
		if (this.panelSet != null) {
			// The chart is visible only when this panel is visible and hasPanel is set. panelSet
			// is null after reset, hence the check.
			this.panelSet.setVisibleFlag((paramBoolean) && (this.hasPanel));
		}
		super.setVisibleFlag(paramBoolean);
	}

	//-----------------------------------------------------------------------------
	//--- Get Status Strings ---
	//-----------------------------------------------------------------------------
	@Override
	public String[] getStatusStrings() {
		// The status rows describe currentItem only once the chart has labels; otherwise buildRows
		// receives null.
		return buildRows(this.panelSet.labels[0] == null ? null : this.currentItem, 9);
	}

	//-----------------------------------------------------------------------------
	//--- Reset ---
	//-----------------------------------------------------------------------------
	//Description: releases the chart panel set
	//-----------------------------------------------------------------------------
	@Override
	public void reset() {
		// After this, panelSet is null. Methods that use it without a check, such as setBounds,
		// showItem and onTouch, must not run afterwards.
		this.repaintable = false;
		if (this.panelSet != null) {
			this.panelSet.cancelDrag();
			this.panelSet = null;
		}
		super.reset();
	}

	//-----------------------------------------------------------------------------
	//--- Get Highlight ---
	//-----------------------------------------------------------------------------
	@Override
	protected HitSpot getCache() {
		// When both exist, the cached hit spot is tagged with currentItem, so the Config.runAction
		// call in onKeyDown receives the instrument being shown.
		HitSpot localHighlight = super.getCache();
		if ((localHighlight != null) && (this.currentItem != null))
			localHighlight.tag = this.currentItem;
		return localHighlight;
	}
}
