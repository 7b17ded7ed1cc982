/*
 * Hosts a horizontally scrolling strip of sub-panels (sidebar, split view, price-level footer, bar
 * series and chart) inside a scroll area, beside a list detail panel, with two button groups along
 * the bottom. parseUrl sets the session record and pushes it into every pane, and onDataAt looks
 * up the matching instrument in Config.engine, forwards updates to the panes and adapts layoutMode
 * and wideMode to the instrument's options. setBounds lays the strip out at horizontal offset
 * dragDeltaX, which it derives from slideState unless a manual drag has set slideState to -1.
 * setLevel picks a level, style and slideState, then animates the offset through move event 99,
 * which layoutExtra applies; the touch and release handlers clamp the offset with computeExtent.
 * Menu check states in flagValues mirror SplitView.visibleFlags: appendText writes them out and
 * setCaption reads them back.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Config;
import com.quarania.and.BarSeriesView;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartPanel;
import com.quarania.and.ChartIndicator2;
import com.quarania.and.ChartRow;
import com.quarania.and.Desktop;
import com.quarania.and.Dropdown;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.Graphics;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.OrderList;
import com.quarania.and.Font;
import com.quarania.and.ListTables;
import com.quarania.and.ListView;
import com.quarania.and.PriceLevelPanel;
import com.quarania.and.RecordList;
import com.quarania.and.GlyphRun;
import com.quarania.and.RenderThread;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Skin;
import com.quarania.and.SplitView;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.TextBuilder;
import com.quarania.and.Component;
import com.quarania.and.FigurePainter;

public class BrowserPanel extends BasePanel {

	/**
	 * Instrument found by the engine for the session in onDataAt, or null when the lookup yields
	 * no Instrument; paint, getCache and getStatusStrings read it.
	 */
	Instrument currentItem;
	/**
	 * Record picked by the user that still waits to be stored: onDataAt stores it under slot 32
	 * once its instrument has a positive last price and matches, then clears it.
	 */
	GlyphRun cachedItem;
	/**
	 * Created on first use by toggleOpen and shown in place of scrollArea while detached is true.
	 */
	ListPainterBase sideView;
	/**
	 * While true, sideView replaces scrollArea and the pointer handlers skip their strip work;
	 * isClickable returns this value.
	 */
	boolean detached;
	ChartRow sideButton;
	/**
	 * Last result of Config.isEnabled(8, session) seen by updateFlag; when it flips, a new change
	 * request and a relayout follow.
	 */
	boolean flagged;
	/**
	 * Set by refreshPanels when style becomes 2; while true, rightPane is visible, its width
	 * counts in computeExtent and it receives data updates.
	 */
	boolean deferred;
	/**
	 * True while the sidebar is scrolled into view: with slideState 0, setBounds then uses offset
	 * 0 instead of moving the sidebar out to the left, and it reserves one more column and allows
	 * up to five snapped columns.
	 */
	boolean collapsed;
	/**
	 * Set by setBounds when the detail list takes the whole width (landscape) or height
	 * (portrait), so no strip is left; setLevel then switches overlay on.
	 */
	boolean overflowing;
	/**
	 * 0, 1 or 2, derived in onDataAt from the instrument options; in mode 1 footerPane is hidden
	 * and counted as zero width.
	 */
	int layoutMode;
	/**
	 * True when either of the two low bits of the instrument's flagsA is set; enables the sidebar,
	 * and groupC widget types equal levels instead of levels minus one.
	 */
	boolean wideMode;
	/**
	 * Written by setBounds and reset to -1 when a layout change should count as new.
	 */
	int lastWidth;
	boolean hasContent;
	/**
	 * Pane the strip is scrolled to: 0 start, 1 past leftPane, 2 past the footer, 4 past the
	 * middle pane; -1 after a manual drag, so setBounds keeps the dragged offset.
	 */
	int slideState;
	boolean dragging;
	/**
	 * Product (layout + 1) * base rate last applied by onDataAt; onChange runs only when it
	 * differs, and -1 forces the next check.
	 */
	int lastStep;
	FigurePainter scrollArea;
	SplitView leftPane;
	ChartPanel rightPane;
	BarSeriesView middlePane;
	PriceLevelPanel footerPane;
	RecordList sidebar;
	/**
	 * Two column sizes handed to detailPanel.setSizes in onResult.
	 */
	int[] splitSizes;
	/**
	 * Menu texts: entry 0 toggles the detached view, and entry i for i >= 1 maps to flagValues[i].
	 */
	String[] labels;
	/**
	 * Menu check states: index 0 mirrors detached, index i mirrors SplitView.visibleFlags[i - 1],
	 * and index 6 holds the overlay setting.
	 */
	int[] flagValues;
	/**
	 * Filled with 1 for every menu entry and passed beside flagValues when the menu opens.
	 */
	int[] defaultValues;
	/**
	 * Overlay state: -1 unset, 0 turned off, 1 overlay on, 2 overlay chosen by setBounds for a
	 * small collapsed panel; any value above 0 hides the list and widens the column unit.
	 */
	private int pendingMode;
	/**
	 * Current level 0 to 5, as last set by setLevel; appendText writes it and onTouch persists it
	 * in SplitView.visibleFlags[6].
	 */
	int viewMode;

	public BrowserPanel() {
		tier = 11;
		state = 1;
		index = 4064;
		widgetState = 31;
		detailPanel = new ListView();
		addChild(detailPanel);
		detailPanel.setListener(this);
		detailPanel.listening = false;
		detailPanel.showScrollbar = true;
		scrollArea = new FigurePainter();
		addChild(scrollArea);
		scrollArea.visible = true;
		tableView = new Dropdown(this);
		leftPane = new SplitView(true, scrollArea);
		rightPane = new ChartPanel(4);
		rightPane.parentWidget = this;
		scrollArea.addChild(leftPane.sideView);
		scrollArea.addChild(leftPane.mainView);
		scrollArea.addChild(rightPane.chart);
		scrollArea.addChild(rightPane.titleCell);
		middlePane = new BarSeriesView(true);
		scrollArea.addChild(middlePane);
		footerPane = new PriceLevelPanel(false, null, null);
		scrollArea.addChild(footerPane);
		sidebar = new RecordList(true);
		scrollArea.addChild(sidebar);
		clickable = true;
		listening = true;
		// Both detail columns start at 80.
		this.splitSizes = new int[2];
		int[] splitSizes = this.splitSizes;
		this.splitSizes[1] = 80;
		splitSizes[0] = 80;
		labels = ListTables.fieldNames[6];
		// The number of menu flags is capped at visibleFlags.length + 1, so flagValues[i] always
		// has a visibleFlags[i - 1]; for example 10 labels with 7 flags give 8 entries.
		int i = labels.length;
		if (i > SplitView.visibleFlags.length + 1)
			i = SplitView.visibleFlags.length + 1;
		flagValues = new int[i];
		defaultValues = new int[i];
		for (int j = 0; j < i; j++)
			defaultValues[j] = 1;
		pendingMode = -1;
		createScroller(0);
		// Copies the persisted flags one slot up; index 0, the detached state, stays 0.
		for (int i1 = 0; i1 + 1 < i && i1 < SplitView.visibleFlags.length; i1++)
			flagValues[i1 + 1] = SplitView.visibleFlags[i1];
		// Persisted flag 3 selects side mode 2, else flag 4 selects mode 3, else 0; onKeyDown
		// keeps the two exclusive.
		leftPane.sideMode = SplitView.visibleFlags[3] == 1 ? 2 : SplitView.visibleFlags[4] == 1 ? 3 : 0;
		// A persisted overlay flag restores overlay mode before the first layout.
		if (SplitView.visibleFlags[5] == 1)
			pendingMode = 1;
		viewMode = SplitView.visibleFlags[6];
		createGroups(ListTables.dialogTexts[1], null, null, true, true);
		addChild(groupC);
		addChild(groupA);
		groupC.hasIcons = true;
		// wideMode is still false here, so the groupC widget type is the level minus one.
		groupC.setWidgetType(viewMode - 1);
		// Passing false makes setLevel jump to the offset instead of animating.
		setLevel(viewMode, false);
		refreshPanels();
	}

	@Override
	public String textFor(HitSpot hitspot, Object obj) {
		// The tooltip text applies only to hit 111114, which paint registers over the symbol name,
		// and only when bit 0 of the item's flagsA is set.
		return obj != null && obj == currentItem && hitspot.id == 111114 && (((GlyphRun) obj).flagsA & 1) != 0 ? AppConstants.messageTexts[32] : null;
	}

	@Override
	public void setLastPoint(int eventX, int eventY, int modifiers) {
		super.setLastPoint(eventX, eventY, modifiers);
		if (!detached) {
			// Hover is resolved in root coordinates, then forwarded to the sidebar, or to the pane
			// that owns the hovered chart surface in that pane's local coordinates.
			Component widget = findRootHost().findChildAt(absoluteBounds[0] + eventX, absoluteBounds[1] + eventY, false, false);
			if (widget == sidebar)
				sidebar.moveIfInside(widget.offsetFrom(eventX, this, 0), widget.offsetFrom(eventY, this, 1), modifiers, this);
			Component widget2;
			if (widget == rightPane.chart)
				widget2 = rightPane;
			else if (widget == leftPane.mainView)
				widget2 = leftPane;
			else
				widget2 = null;
			if (widget2 != null)
				widget2.measureExtra(widget2.offsetFrom(eventX, this, 0), widget2.offsetFrom(eventY, this, 1), 1, modifiers, -1, -1, true);
			invalidate();
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// A width change discards the horizontal drag offset so the strip re-anchors from
		// slideState.
		boolean widthChanged = width != bounds[2];
		int offsetX = dragDeltaX;
		super.setBounds(x, y, width, height);
		if (widthChanged) {
			offsetX = 0;
			dragDeltaX = 0;
		}
		int spacing = Font.halfHeight;
		int padding = Font.padding;
		int margin = Font.margin;
		int charH = Font.leftFonts[0].pixelAdvance;
		int rowH = Font.lineSpacing;
		int barH = Font.baseline;
		int contentH = height - barH;
		// One column unit is 28 character advances; half a unit is the tolerance used to snap pane
		// widths to whole columns.
		int unit = charH * 28;
		int halfUnit = unit >> 1;
		if (dragDeltaY != 0)
			clampScroll();
		int wideLimit = charH * 40;
		// Only an unset or automatic overlay changes here: a collapsed panel whose larger side is
		// under 40 characters gets 2, a larger one gets -1 again; a user choice of 0 or 1 stays.
		if (collapsed && (pendingMode == -1 || pendingMode == 2) && pendingMode != (Math.max(width, contentH) < wideLimit ? 2 : -1))
			pendingMode = Math.max(width, contentH) < wideLimit ? 2 : -1;
		boolean landscape = false;
		boolean overlay = pendingMode > 0;
		// Overlay widens the column unit by 12 characters.
		if (overlay)
			unit = charH * 12 + unit;
		// Column width grows with width: with charH 8 the unit is 224, and width 1000 gives
		// (1000/224 + 1000/896) * 8 + 224 = (4 + 1) * 8 + 224 = 264.
		int columnW = (width / unit + width / (unit << 2)) * charH + unit;
		// the second pass lays out again with the offset computed by the first
		for (int pass = 0; pass < 2; pass++) {
			// Landscape puts the detail list on the left and the strip to its right; portrait puts
			// the list on top.
			if (width > contentH) {
				// The list starts six characters narrower than a column and is zero wide in
				// overlay.
				int listW = columnW - charH * 6;
				if (overlay)
					listW = 0;
				else {
					if (listW > width >> 1 && width > (columnW >> 2) + columnW)
						listW = width >> 1;
					// If less than four rows of width would remain, the list takes everything and
					// overflowing becomes true.
					if (width - listW < rowH << 2)
						listW = width;
				}
				scrollArea.setBounds(listW, 0, width - listW, contentH);
				if (detached)
					sideView.setBounds(listW, 0, width - listW, contentH);
				// The list moves down by the vertical drag and shrinks by the same amount, never
				// below zero.
				detailPanel.setBounds(0, dragDeltaY, listW, Math.max(0, contentH - dragDeltaY));
				overflowing = listW >= width;
				int footerW = layoutMode == 1 ? 0 : columnW;
				// The sidebar is at most 80 characters wide; when the list leaves no strip it
				// falls back to the full width.
				int sidebarW = Math.min(width - listW, wideLimit * 2);
				if (sidebarW == 0)
					sidebarW = width;
				// leftPane gets what remains after footer, middle column, spacing and, when
				// collapsed, room for the sidebar, but never less than one column.
				int leftW = width - listW - footerW - columnW - spacing - (collapsed ? columnW : 0);
				if (leftW < columnW)
					leftW = columnW;
				int available = width - listW;
				int maxColumns = collapsed ? 5 : 3;
				int middleW;
				// Snapping: the first column count from 1 to maxColumns whose total is within half
				// a unit of the available width wins; for example available 530, column 264, half
				// unit 112 matches count 2, so with a footer all three panes get 265.
				if (available >= columnW - halfUnit / 2) {
					middleW = columnW;
					for (int count = 1; count <= maxColumns; count++) {
						if (Math.abs(available - columnW * count) <= halfUnit) {
							if (footerW != 0) {
								leftW = available / count;
								footerW = leftW;
								middleW = leftW;
							} else {
								// Without a footer, count - 1 columns share the width, and the
								// middle pane grows by a quarter of the rest when leftPane would
								// otherwise be narrower.
								middleW = available / (count > 1 ? count - 1 : count);
								if (leftW < width - listW - middleW)
									middleW += width - listW - middleW >> 2;
								leftW = Math.max(middleW, width - listW - middleW);
							}
							// A middle pane under 40 characters gets a double-width sidebar,
							// capped at the strip width.
							sidebarW = middleW < wideLimit ? Math.min(width - listW, middleW * 2) : middleW;
							break;
						}
					}
				} else {
					// A strip narrower than about one column gives the panes its full width, at
					// least column width minus half a unit.
					leftW = Math.max(width - listW, columnW - halfUnit);
					if (footerW != 0) {
						footerW = leftW;
						middleW = leftW;
					} else
						middleW = leftW;
				}
				// Panes sit left to right from offsetX: sidebar, leftPane, footer, middle and
				// chart, with the chart spanning the whole strip width; in overlay the sidebar
				// leaves more room at the top.
				sidebar.setBounds(offsetX, pendingMode > 0 ? padding + spacing : margin, sidebarW - spacing, contentH - (pendingMode > 0 ? padding + spacing : margin) - margin);
				leftPane.setBounds(offsetX + sidebarW, 0, leftW - spacing, contentH);
				footerPane.setBounds(offsetX + sidebarW + leftW, 0, footerW, contentH);
				middlePane.setBounds(offsetX + sidebarW + leftW + footerW, margin, middleW, contentH - margin);
				rightPane.setBounds(footerW + (sidebarW + offsetX + leftW) + middleW, 0, width - listW, contentH);
				landscape = true;
			} else {
				int listH = Math.min(Font.lineSpacing * ((contentH - barH >> 1) / Font.lineSpacing + 1) + padding, rowH * 9 + padding);
				// If fewer than five rows would remain below, the list fills the content area.
				if (contentH - listH < rowH * 5)
					listH = contentH;
				if (overlay)
					listH = 0;
				detailPanel.setBounds(0, dragDeltaY, width, Math.max(0, listH - dragDeltaY));
				overflowing = listH >= contentH;
				int paneH = contentH - listH;
				scrollArea.setBounds(0, listH, width, paneH);
				if (detached)
					sideView.setBounds(0, listH, width, paneH);
				// In portrait the sidebar is at most 40 characters wide.
				int sidebarW = Math.min(charH * 40, width);
				int footerW = layoutMode != 1 ? columnW : 0;
				int leftW = width - footerW - columnW - spacing - (collapsed ? columnW : 0);
				if (leftW < columnW)
					leftW = columnW;
				int maxColumns = collapsed ? 5 : 3;
				int middleW;
				if (width >= columnW - halfUnit / 2) {
					middleW = columnW;
					for (int count = 1; count <= maxColumns; count++) {
						if (Math.abs(width - columnW * count) <= halfUnit) {
							if (footerW != 0) {
								leftW = width / count;
								footerW = leftW;
								middleW = leftW;
							} else {
								middleW = width / (count > 1 ? count - 1 : count);
								if (leftW < width - middleW)
									middleW = (width - middleW >> 2) + middleW;
								leftW = Math.max(middleW, width - middleW);
							}
							sidebarW = middleW < wideLimit ? Math.min(width, middleW * 2) : middleW;
							break;
						}
					}
				} else {
					leftW = Math.max(width, columnW - halfUnit);
					if (footerW != 0) {
						footerW = leftW;
						middleW = leftW;
					} else
						middleW = leftW;
				}
				sidebar.setBounds(offsetX, padding, sidebarW - spacing, paneH - padding - margin);
				leftPane.setBounds(offsetX + sidebarW, 0, leftW, paneH);
				footerPane.setBounds(offsetX + sidebarW + leftW, 0, footerW, paneH);
				middlePane.setBounds(offsetX + sidebarW + leftW + footerW, 0, middleW, paneH);
				rightPane.setBounds(footerW + (leftW + (sidebarW + offsetX) + middleW), 0, width, paneH);
			}
			// Only the first pass derives and clamps the offset; the second pass lays out again
			// with it.
			if (pass > 0)
				break;
			// The target offset skips the panes before slideState using the widths just laid out;
			// slideState -1 keeps the dragged offset.
			int sidebarSpan = sidebar.bounds[2] + spacing;
			if (slideState == 0)
				offsetX = collapsed ? 0 : -sidebarSpan;
			else if (slideState == 1)
				offsetX = -sidebarSpan - leftPane.bounds[2];
			else if (slideState == 2)
				offsetX = -sidebarSpan - leftPane.bounds[2] - (layoutMode != 1 ? footerPane.bounds[2] : 0);
			else if (slideState == 4)
				offsetX = -sidebarSpan - leftPane.bounds[2] - middlePane.bounds[2] - (layoutMode != 1 ? footerPane.bounds[2] : 0);
			lastWidth = width;
			hasContent = landscape;
			// When the strip is wider than the scroll area the offset stays within [-(extent +
			// velocityX), velocityX - sidebar span], the span applying only outside wide mode;
			// otherwise it stays within plus or minus velocityX.
			int extent = computeExtent();
			if (extent > 0) {
				if (-offsetX > velocityX + extent)
					offsetX = -extent - velocityX;
				else if (offsetX > velocityX - (wideMode ? 0 : sidebarSpan))
					offsetX = velocityX - (wideMode ? 0 : sidebarSpan);
			} else if (offsetX > 0)
				offsetX = velocityX;
			else if (offsetX < -velocityX)
				offsetX = -velocityX;
		}

		// Keeps the final offset for the drag handlers, paint and setLevel.
		dragDeltaX = offsetX;
		// groupC gets its measured width at the left of the bottom bar; groupA takes the rest and
		// overlaps it by one padding.
		groupC.measure((Graphics) null, (int[]) null, 0);
		int left_half = groupC.savedBounds[2];
		if (width < left_half - padding - padding)
			left_half = Math.max(0, width + padding + padding);
		groupC.setBounds(0, contentH, left_half, Font.baseline);
		if (left_half == 0) {
			groupA.setBounds(0, contentH, left_half, Font.baseline);
		} else {
			int restW = Math.max(0, width - left_half + padding);
			groupA.setBounds(left_half - padding, contentH, restW, Font.baseline);
		}
		// A width change re-checks the followed state without forcing a new request.
		if (widthChanged && !flagged)
			updateFlag(false);
	}

	@Override
	public void setTouchDown(int touchX, int touchY, int deltaX, int deltaY, boolean finished) {
		if (!detached) {
			Desktop root = findRootHost();
			int offsetX = dragDeltaX;
			int offsetY = dragDeltaY;
			// The strip is dragged only when the root host cannot scroll and the press is not in
			// the detail list.
			boolean scrolling = root.canScroll();
			boolean expand = false;
			Component pressed = root.getPressedChild();
			if (!scrolling && detailPanel != pressed) {
				// Pointer motion is doubled: moving 5 pixels shifts the strip 10.
				int delta = touchX - this.touchX << 1;
				this.touchX = touchX;
				offsetX = delta + dragDeltaX;
				int extent = computeExtent();
				if (extent > 0) {
					if (offsetX < -extent - velocityX)
						offsetX = -extent - velocityX;
					else if (offsetX > -(wideMode ? 0 : sidebar.bounds[2]))
						offsetX = velocityX - (wideMode ? 0 : sidebar.bounds[2]);
				} else if (offsetX > velocityX)
					offsetX = velocityX;
				else if (offsetX < -velocityX)
					offsetX = -velocityX;
				Component widget;
				if (pressed == rightPane.chart)
					widget = rightPane;
				else if (pressed == leftPane.mainView)
					widget = leftPane;
				else
					widget = null;
				// A drag that starts on a chart surface is also forwarded to its pane in that
				// pane's local coordinates.
				if (widget != null) {
					int screenX = absoluteBounds[0] + touchX;
					int screenY = absoluteBounds[1] + touchY;
					widget.measureExtra(screenX - widget.absoluteBounds[0], screenY - widget.absoluteBounds[1], 0, 2, -1, -1, false);
				}
			}
			this.touchX = touchX;
			this.touchY = touchY;
			// Any offset change sets slideState to -1 so setBounds keeps the dragged position.
			if (offsetX != dragDeltaX || offsetY != dragDeltaY) {
				slideState = -1;
				// In wide mode the sidebar opens and closes with hysteresis; with a sidebar 400
				// wide, an open one closes once dragged past -100 and a closed one opens, snapping
				// to 0, once above -300.
				if (wideMode) {
					expand = collapsed;
					if (expand && offsetX < -(sidebar.bounds[2] >> 2)) {
						expand = false;
						slideState = 0;
					} else if (!expand && offsetX > (sidebar.bounds[2] >> 2) * -3) {
						expand = true;
						offsetX = 0;
					}
					// Closing drops overlay state 2 and opening drops state 0, both back to -1.
					if (expand != collapsed) {
						collapsed = expand;
						if (expand && pendingMode == 0)
							pendingMode = -1;
						else if (!expand && pendingMode == 2)
							pendingMode = -1;
					} else
						expand = false;
				} else
					expand = false;
				dragging = false;
				dragDeltaX = offsetX;
				dragDeltaY = offsetY;
				relayoutBounds();
				invalidate();
			}
			// expand stays true only when the sidebar just opened, so the change request is then
			// forced.
			updateFlag(expand);
		}
	}

	@Override
	public void clearChangeFlags(int i, int j, int k, int l, boolean control_held, boolean alt_held) {
		if (!detached) {
			findRootHost();
			// Releases go to whichever child holds the press, in that child's coordinates.
			Component widget_child = activeChild;
			if (widget_child == sidebar)
				sidebar.clearChangeFlags(widget_child.offsetFrom(i, this, 0), widget_child.offsetFrom(j, this, 1), k, l, control_held, alt_held);
			Component widget;
			if (widget_child == rightPane.chart)
				widget = rightPane;
			else if (widget_child == leftPane.mainView)
				widget = leftPane;
			else
				widget = null;
			if (widget != null)
				widget.measureExtra(widget.offsetFrom(i, this, 0), widget.offsetFrom(j, this, 1), 2, k, -1, -1, control_held);
		}
		super.clearChangeFlags(i, j, k, l, control_held, alt_held);
		invalidate();
	}

	void openPath(int k, String initial_path) {
		GlyphRun record = new GlyphRun();
		// Parses the path with kind k into a new record and shows its alias, or its name when no
		// alias resolves, in the header.
		if (Config.parseRecord(initial_path, k, record)) {
			String s1 = Config.engine.resolveAlias(record.typeIndex, record.name);
			tableView.header.setName(s1 == null ? record.name : s1);
			tableView.header.invalidate();
			// lastUpdate -1 makes the next onDataAt treat the data as new.
			lastUpdate = -1L;
			parseUrl(record, false);
			refreshIfActive();
		}
	}

	@Override
	public void paint(Graphics graphics, int repaint_area, int[] viewport_bounds, int color, FigurePainter widgetpanel) {
		// Syncs the split view before the children paint.
		leftPane.syncBoard(graphics);
		super.paint(graphics, repaint_area, viewport_bounds, color, widgetpanel);
		Skin skin = graphics.stroke;
		// Shades the left edge of the strip in landscape whenever it sits off its rest position;
		// slideState values up to 2, including -1, qualify.
		if (!detached && slideState <= 2 && (wideMode ? sidebar.bounds[2] + dragDeltaX != 0 : dragDeltaX != 0) && bounds[2] > bounds[3]) {
			graphics.setColor(3355443);
			graphics.fillQuad(scrollArea.bounds[0], scrollArea.bounds[1], Font.margin, scrollArea.bounds[3], skin.tones[6].fillColor, skin.tones[6].fillAltColor, 1, 0);
			if (collapsed && wideMode && dragDeltaX != 0) {
				graphics.setColor(skin.bgColor);
				graphics.drawLine(scrollArea.bounds[0] + Font.margin, scrollArea.bounds[1], Font.margin, scrollArea.bounds[3]);
			}
		}
		int ui_type = viewMode;
		// The symbol name is drawn unless overlay is on at levels 0, 1 or 5 while leftPane has
		// intraday bars.
		if (session != null && (pendingMode <= 0 || ui_type >= 2 && ui_type <= 4 || leftPane.lastSelected == null || leftPane.lastSelected.intradayBars[0] == null)) {
			String symbol_name = session.name;
			graphics.setFont(Font.leftFonts[0]);
			int charW = Font.halfHeight;
			int y = detailPanel.bounds[1] + Font.lineSpacing;
			GlyphRun data = currentItem;
			// Status comes from the item's sibling with bit 1 cleared; an icon is drawn when any
			// bit in 0xf1 is set, and the text then moves right to five times the half height.
			int status_flags = data == null || data.sibling == null ? 0 : data.sibling.getFlags() & ~2;
			if ((status_flags & 0xf1) != 0) {
				int status_size = skin.tones[7].lineColor;
				int dot_size = Font.margin;
				ListPainterBase.drawStatusIcon(graphics, status_flags, dot_size << 1, y - Font.lineSpacing + dot_size, status_size, status_size, charW);
				charW += charW << 2;
			}
			graphics.setColor(skin.dark ? 5592405 : 7829367);
			graphics.drawStringAt(symbol_name, charW, y);
			// Registers hit 111114 over the name on the detail list; textFor and onTouch answer
			// it.
			if (data != null && widgetpanel != null && repaint_area != 0) {
				int pad = Font.padding;
				detailPanel.addHit(repaint_area, data, 111114, charW, -detailPanel.bounds[1],
								graphics.textWidth(symbol_name) + pad, Font.lineSpacing << 1, -1, true, false, false, false, data.alias, 0, 0, 0, widgetpanel);
			}
		}
	}

	@Override
	public void appendText(TextBuilder cs_out) {
		// After Config.describe, appends the level, five flags as a 0/1 string and the overlay
		// flag; for example level 2 with flags 1,0,0,1,0 writes =2 and =10010, which setCaption
		// reads back.
		Config.describe(this, session, cs_out);
		if (cs_out.length() > 0) {
			int ui_type = viewMode;
			cs_out.append('&').append(AppConstants.fieldKeys[0]).append('=').appendInt(ui_type);
			cs_out.append('&').append(AppConstants.fieldKeys[1]).append('=');
			for (int i = 0; i < 5 && i < flagValues.length; i++)
				cs_out.append(flagValues[i + 1] == 0 ? '0' : '1');

			if (pendingMode == 1)
				cs_out.append('&').append(AppConstants.fieldKeys[3]).append("=1");
		}
	}

	@Override
	public void onResult(ObjectHashMap servicehash, String handle_str) {
		super.onResult(servicehash, handle_str);
		// Children get the owner only after the base state has loaded.
		leftPane.setOwner(owner);
		middlePane.setOwner(owner);
		rightPane.setOwner(owner);
		sidebar.setListener(owner);
		footerPane.onResult(servicehash, null);
		detailPanel.loadState(servicehash, "k");
		detailPanel.host = this;
		detailPanel.setSizes(splitSizes);
		// The detail model is frozen on group 0; a stored style other than 0 reselects its label.
		detailPanel.model.setFrozen(true);
		detailPanel.model.setGroupId(0);
		if (style != 0)
			detailPanel.selectLabel(style, true);
	}

	@Override
	public void onKeyDown(Event triggered_event) {
		GlyphRun triggered_record = null;
		Object source_widget = triggered_event.getSource();
		Object event_data_obj = triggered_event.getPayload();
		String triggered_action = triggered_event.getText();
		// Action 1907 from the main widget opens the event text as a path with the current table
		// selection.
		if (source_widget == Component.mainWidget && Component.mainWidget.actionId == 1907) {
			openPath(tableView.selected, triggered_action);
		} else if (source_widget == mainWidget) {
			if (triggered_action != null) {
				// Label 0 toggles the detached view; any other known label updates its flag and
				// persists it.
				if (!triggered_action.equals(labels[0])) {
					for (int i = 1; i < flagValues.length; i++)
						if (triggered_action.equals(labels[i])) {
							SplitView.visibleFlags[i - 1] = flagValues[i];
							// Item 6 turns overlay off or on and lays out again from offset 0.
							if (i == 6) {
								pendingMode = flagValues[i] == 0 ? 0 : 1;
								lastWidth = -1;
								dragDeltaX = 0;
								relayoutBounds();
								invalidate();
							} else if (i == 4 || i == 5) {
								if (flagValues[i] != 0) {
									leftPane.sideMode = i == 4 ? 2 : 3;
									flagValues[i == 4 ? 5 : 4] = 0;
								} else
									leftPane.sideMode = 0;
								leftPane.lastUpdate = -1L;
								leftPane.onDataAt(null, 0L);
								invalidate();
							} else {
								// Items 1 to 3 toggle series of the middle pane, which restarts
								// and reloads.
								middlePane.flags4[i - 1] = flagValues[i] != 0;
								middlePane.restart();
								middlePane.onDataAt(null, 0L);
							}
							refreshIfActive();
							return;
						}

					// Any other menu text runs as an action; this panel takes no item callbacks.
					Config.runAction(this, triggered_action, null, null, getCache(), mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
					return;
				}
				toggleOpen();
			}
		} else if (source_widget == tableView.header) {
			GlyphRun state_item = session;
			// A GlyphRun payload is copied, otherwise non-blank text is parsed; a record is loaded
			// only when it has a name and differs from the session.
			if (event_data_obj != null && (event_data_obj instanceof GlyphRun))
				triggered_record = new GlyphRun(((GlyphRun) event_data_obj).typeIndex, ((GlyphRun) event_data_obj).name);
			else if (triggered_action != null && triggered_action.trim().length() > 0) {
				GlyphRun store_item = new GlyphRun();
				if (Config.parseRecord(triggered_action, tableView.header.savedBr, store_item))
					triggered_record = store_item;
			}
			if (triggered_record != null && triggered_record.name != null && (state_item == null || !state_item.matchesAny(triggered_record))) {
				lastUpdate = -1L;
				cachedItem = triggered_record;
				parseUrl(triggered_record, false);
				refreshIfActive();
			}
		}
	}

	@Override
	public void onTouch(ActionEvent widget_event) {
		Object event_source = widget_event.getSource();
		if (event_source == groupC) {
			int k = groupC.getWidgetType();
			// Converts a groupC type to a level: one is added outside wide mode, and in layout 1
			// levels above 1 shift up once more, so level 2 is never chosen there; for example
			// narrow, type 1, layout 1 gives 3.
			int l = (wideMode ? 0 : 1) + k;
			if (l > 1 && layoutMode == 1)
				l++;
			SplitView.visibleFlags[6] = l;
			// Choosing a level while detached returns to the strip; viewMode -1 keeps setLevel
			// from treating it as a repeat of the current level.
			if (detached) {
				viewMode = -1;
				toggleState();
			}
			setLevel(l, true);
			refreshIfActive();
		} else if (event_source == detailPanel) {
			Object triggered_hitspot = widget_event.getPayload();
			// Only a code 1 event that carries a HitSpot opens the item popup.
			if (triggered_hitspot != null && (triggered_hitspot instanceof HitSpot) && widget_event.getCode() == 1) {
				HitSpot hitspot = (HitSpot) triggered_hitspot;
				Config.rootScreen.showItems(hitspot, 1, this, null, true, false, 0, 4064);
			}
		} else if (event_source == scroller)
			Config.protocol.addBatch(Component.mainWidget, this, defaultValues, flagValues, null, scroller.absoluteBounds[0], scroller.bounds[3] + scroller.absoluteBounds[1], labels, null, getStatusStrings(), 0, 3, true, null);
		else if (event_source == groupA)
			openPath(kind, groupA.getSelectedText());
		else if (detached && event_source == sideButton) {
			((ChartIndicator2) sideView.model).percentMode = sideButton.isChecked();
			sideView.dragDeltaY = 0;
			sideView.dragDeltaX = 0;
			sideView.model.restart();
			sideView.model.setFrozen(false);
			invalidate();
		}
	}

	@Override
	public void hideChild(Component widget) {
		tableView.hideChild(widget);
		// The scroller and, while detached, the side button join the header widget.
		widget.addChild(scroller);
		widget.showChild(sideButton, detached);
	}

	@Override
	public void layoutChild(Component widget, int k, int l, int placement, Component widget1) {
		int j = Font.baseline;
		// The scroller is a baseline-wide column at the right edge; the side button sits to its
		// left, and tableView gets what remains.
		scroller.setBounds(k - j, 0, j, l);
		int side_width = k - j;
		if (detached) {
			sideButton.measure((Graphics) null, (int[]) null, 0);
			int btn_width = Font.padding + Font.stringWidthAt(4, 0, sideButton.getName2());
			sideButton.setBounds(side_width - btn_width, 0, btn_width, l);
			side_width -= btn_width;
		}
		tableView.layoutItems(widget, placement, side_width - placement);
	}

	@Override
	public void onDataAt(Object payload, long tick_count) {
		Engine pe = Config.engine;
		// Nothing updates after reset or before the engine exists.
		if (!repaintable || pe == null)
			return;
		GlyphRun triggered_item = pe.findExisting(session);
		String current_instrument = null;
		// childCount2 -1 marks a pending engine request for the session type, sent once the engine
		// is ready; the static Engine.active lets the type-20 request run once.
		if (childCount2 < 0 && pe.ready && session != null) {
			childCount2 = 1;
			pe.processFlag(session.typeIndex, false);
			if (!Engine.active && collapsed && wideMode) {
				Engine.active = true;
				Config.engine.processFlag(20, false);
			}
		}
		if (triggered_item != null && (triggered_item instanceof Instrument)) {
			// The clamped count is the update stamp that checkTimeout compares with the tick.
			long cached_trade_count = triggered_item.clampMinimum(-1L);
			currentItem = (Instrument) triggered_item;
			// A forced update also resets the stamps of the chart panes and sidebar.
			if (lastUpdate == -1L) {
				leftPane.lastUpdate = -1L;
				rightPane.lastUpdate = -1L;
				sidebar.stamp = -1L;
			}
			if (wideMode)
				sidebar.setCurrent(currentItem);
			if (checkTimeout(cached_trade_count, tick_count)) {
				lastUpdate = cached_trade_count;
				if (leftPane.visible)
					leftPane.onDataAt(payload, tick_count);
				middlePane.onDataAt(payload, tick_count);
				footerPane.onDataAt(payload, tick_count);
				if (rightPane.visible || deferred)
					rightPane.onDataAt(payload, tick_count);
				current_instrument = triggered_item.alias;
				int description_flags = currentItem.getOptions();
				// Options with any bit in 0xf00 give layout 2, options exactly 32 give 1, anything
				// else 0; for example 0x120 gives 2 and 48 gives 0.
				int var_layout = (description_flags & 0xf00) == 0 ? description_flags != 32 ? 0 : 1 : 2;
				boolean var_wide_mode = (currentItem.flagsA & 3) != 0;
				if (currentItem.lastPrice() > 0.0D)
					tableView.expanded = false;
				// Checked again under the lock so only one caller applies a layout or mode change.
				if (triggered_item != null && (layoutMode != var_layout || wideMode != var_wide_mode)) {
					synchronized (this) {
						if (triggered_item != null && (layoutMode != var_layout || wideMode != var_wide_mode)) {
							int current_view_mode = viewMode;
							int previous_layout_mode = layoutMode;
							int var_needs_reload = 0;
							// Level 5 in layout 0 calls for chart style 2.
							int var_chart_tab = current_view_mode == 5 && var_layout == 0 ? 2 : 0;
							if (previous_layout_mode != var_layout || var_layout == 0 && var_chart_tab == 2 && style != 2) {
								// Entering layout 1 shifts levels above 1 up by one and leaving it
								// shifts them down, matching onTouch; for example level 3 becomes
								// 4.
								if (layoutMode != var_layout && current_view_mode > 1)
									current_view_mode = (var_layout == 1 ? 1 : 0) - (layoutMode == 1 ? 1 : 0) + current_view_mode;
								layoutMode = var_layout;
								detailPanel.loadLayout(AppConstants.m2Keys[var_layout == 2 ? 5 : var_layout == 1 ? 4 : 3], style, true);
								groupC.setLabels(ListTables.dialogTexts[(var_wide_mode ? 0 : 1) + var_layout * 2], this);
								Desktop current_screen = findRootHost();
								if (current_screen != null)
									current_screen.relayout();
								footerPane.setVisibleFlag(visible && var_layout != 1);
								// In layouts 1 and 2 style 2 falls back to style 0 at level 1;
								// layout 1 also leaves levels 2 and above 4, layout 2 levels above
								// 5.
								if (var_layout == 1) {
									if (style == 2) {
										style = 0;
										detailPanel.selectLabel(0, true);
										current_view_mode = 1;
										var_needs_reload = 1;
									} else if (current_view_mode == 2 || current_view_mode > 4) {
										current_view_mode = 1;
										var_needs_reload = 1;
									}
								} else if (var_layout == 2) {
									if (style == 2) {
										style = 0;
										detailPanel.selectLabel(0, true);
										current_view_mode = 1;
										var_needs_reload = 1;
									} else if (current_view_mode > 5) {
										current_view_mode = 1;
										var_needs_reload = 1;
									}
								} else if (var_layout == 0 && var_chart_tab == 2 && style != 2) {
									style = 2;
									var_needs_reload = 1;
									detailPanel.selectLabel(2, true);
								}
								// A shown chart is dropped and a reload forced whenever the layout
								// changes.
								if (deferred) {
									var_needs_reload = 1;
									deferred = false;
									rightPane.setVisibleFlag(false);
								}
								if (var_needs_reload != 0) {
									dragDeltaX = 0;
									slideState = 0;
									refreshPanels();
								}
								viewMode = current_view_mode;
								groupC.setWidgetType(viewMode - (var_wide_mode ? 0 : 1));
								relayoutBounds();
								invalidate();
							}
							// A wide-mode change relabels groupC; wide shows the sidebar and opens
							// it at level 0, narrow hides it and drops automatic overlay.
							if (wideMode != var_wide_mode) {
								int var_single_view_index = viewMode;
								String[] var_view_names = ListTables.dialogTexts[(var_wide_mode ? 0 : 1) + var_layout * 2];
								groupC.setLabels(var_view_names, this);
								if ((var_wide_mode ? var_single_view_index + 1 : var_single_view_index - 1) > var_view_names.length) {
									int var_max_view = var_view_names.length - 1;
								}
								wideMode = var_wide_mode;
								var_needs_reload = 1;
								if (var_wide_mode) {
									sidebar.setVisibleFlag(true);
									if (viewMode == 0) {
										collapsed = true;
										updateFlag(true);
									}
								} else {
									collapsed = false;
									sidebar.setVisibleFlag(false);
									if (pendingMode == 2)
										pendingMode = -1;
								}
							}
							// A reload reapplies the level without animation.
							if (var_needs_reload != 0) {
								groupC.setWidgetType(viewMode - (var_wide_mode ? 0 : 1));
								setLevel(viewMode, false);
								lastWidth = -1;
							}
						}
					}

					relayoutBounds();
					invalidate();
				}
				if (currentItem != null) {
					// The base rate is Config.defaultMode, or 3 when bit 0x20 of flagsB is set.
					int var_base_rate = Config.defaultMode;
					if ((currentItem.flagsB & 0x20) != 0)
						var_base_rate = 3;
					if (lastStep != (var_layout + 1) * var_base_rate) {
						lastStep = (var_layout + 1) * var_base_rate;
						// Only styles 0 and 3 are switched here: to 3 when the base rate is 3
						// outside layout 1, otherwise to 0.
						if (style == 0 || style == 3)
							onChange(var_base_rate != 3 || var_layout == 1 ? 0 : 3, false);
					}
				}
				// The picked item is stored in list 32 only once it has a price and matches.
				if (cachedItem != null && currentItem.lastPrice() > 0.0D && currentItem.matchesAny(cachedItem)) {
					Config.storeItem(32, currentItem);
					cachedItem = null;
				}
				OrderList cached_table = Config.loadList(32, true);
				// groupA is refilled from list 32, and kind takes the result.
				if (cached_table != null)
					kind = groupA.setItemsFrom(cached_table.records, this, session, false, true);
				invalidate();
			}
		} else
			currentItem = null;
		// The caption falls back to the current item's alias when no update ran.
		String default_symbol = current_instrument == null && currentItem != null ? currentItem.alias : current_instrument;
		updateText(session == null ? null : session.name, default_symbol, 0.0D, 0.0D);
	}

	@Override
	public void parseUrl(Object data_in, boolean fire_event) {
		GlyphRun old_item = session;
		// The first call runs the base parse, applies the URL query, and keeps the session as
		// pending so it is stored only after it confirms.
		if (!initialized) {
			super.parseUrl(data_in, fire_event);
			setCaption(urlQuery);
			cachedItem = session;
		}
		if (data_in != null && (data_in instanceof GlyphRun)) {
			GlyphRun effective_record = ((GlyphRun) data_in).effective();
			// Takes a new record from the effective record's type and name; childCount2 -1 asks
			// for a new engine request.
			session = new GlyphRun(effective_record.typeIndex, effective_record.name);
			childCount2 = -1;
		}
		if (session == null) {
			// Without a record, slot 32 supplies the session.
			session = Config.getSlot(32);
			childCount2 = -1;
		}
		// Only a different session is pushed into the panes and resets their stamps.
		if (session != null && session != old_item) {
			middlePane.setCurrent(session);
			footerPane.setDataSource(session);
			sidebar.setSource(session);
			if (detached)
				refreshFlags();
			leftPane.session = session;
			rightPane.session = session;
			middlePane.lastUpdate = -1L;
			leftPane.lastUpdate = -1L;
			footerPane.lastUpdate = -1L;
			rightPane.lastUpdate = -1L;
			if (detailPanel.applyFilter(session.typeIndex, session.name)) {
				tableView.setSelected(session.typeIndex);
				lastStep = -1;
				childCount2 = -1;
				// When the filter applies in wide collapsed mode with the sidebar more than half
				// off screen, the sidebar is marked closed.
				if (wideMode && collapsed && groupC.getCount() != 0 && dragDeltaX < -(sidebar.bounds[2] >> 1)) {
					collapsed = false;
					if (pendingMode == 2)
						pendingMode = -1;
				}
			}
			lastUpdate = -1L;
			leftPane.parseUrl(session, false);
			rightPane.parseUrl(session, false);
		}
		// Bars are cleared and data pulled on every call, and the change request is forced.
		middlePane.clearBars();
		onDataAt(null, 0L);
		updateFlag(true);
		// With nothing pending, the session is stored in list 32 at once and groupA is refilled.
		if (cachedItem == null) {
			Config.storeItem(32, session);
			OrderList models1 = Config.loadList(32, true);
			if (models1 != null) {
				kind = groupA.setItemsFrom(models1.records, this, session, false, true);
				groupA.invalidate();
			}
		}
	}

	@Override
	public void setCaption(String open_action) {
		if (open_action != null) {
			int open_mode = Config.parseInt(open_action, AppConstants.fieldKeys[0]);
			String init_options = Config.parseString(open_action, AppConstants.fieldKeys[1]);
			int auto_open = Config.parseInt(open_action, AppConstants.fieldKeys[3]);
			// A nonzero overlay key sets pendingMode and the persisted flag; without it, a
			// previously set overlay flag is cleared.
			if (auto_open != 0) {
				pendingMode = auto_open;
				SplitView.visibleFlags[5] = flagValues[6] = auto_open;
			} else if (flagValues.length > 6 && flagValues[6] == 1) {
				SplitView.visibleFlags[5] = flagValues[6] = 0;
				pendingMode = -1;
			}
			if (init_options != null)
				for (int i = 1; i <= 5 && i <= init_options.length(); i++) {
					boolean chart_enabled = init_options.charAt(i - 1) == '1';
					SplitView.visibleFlags[i - 1] = flagValues[i] = chart_enabled ? 1 : 0;
					if (i <= 3)
						middlePane.flags4[i - 1] = chart_enabled;
					else if (i == 4)
						leftPane.sideMode = chart_enabled ? 2 : 0;
					else if (i == 5 && chart_enabled)
						leftPane.sideMode = 3;
				}

			// Without the level key the current level stays; with it, level 0 opens the sidebar.
			if (Config.parseString(open_action, AppConstants.fieldKeys[0]) == null)
				open_mode = viewMode;
			else
				collapsed = open_mode == 0;
			// Levels 0 and 1 switch to style 3 when the default mode is 3, else to style 0.
			if (open_mode <= 1)
				onChange(Config.defaultMode == 3 ? 3 : 0, true);
			groupC.setWidgetType(open_mode - 1);
			setLevel(open_mode, false);
		}
	}

	void updateFlag(boolean force_update) {
		if (owner == null || session == null)
			return;
		// A change in the followed state triggers a request even without force.
		boolean followed = Config.isEnabled(8, session);
		boolean state_changed = flagged ^ followed;
		if (force_update || state_changed) {
			flagged = followed;
			// Picks the request code by mode: open wide sidebar, then shown chart with a nonzero
			// style, then style other than 1, then style 1; each has an SO variant used when
			// followed.
			Config.engine.requestChangesNow(session.typeIndex, session.name, collapsed && wideMode ? followed ? Engine.CODE_SB_SC_SR_SI_SO : Engine.CODE_SB_SC_SR_SI : deferred && style != 0 ? followed ? Engine.CODE_SB_SC_SD_SI_SO : Engine.CODE_SB_SC_SD_SI : style != 1 ? followed ? Engine.CODE_SB_SC_SI_SO : Engine.CODE_SB_SC_SI : followed ? Engine.CODE_SB_SC_SE_SI_SO : Engine.CODE_SB_SC_SE_SI);
			if (detached)
				refreshFlags();
			if (state_changed)
				relayoutBounds();
			// Stamps reset so the update pulled next is applied in full.
			lastUpdate = -1L;
			childCount2 = -1;
			onDataAt(null, 0L);
		}
	}

	@Override
	public boolean handleKey(int keyCode, int mod, int repeatCount, boolean isDown, int customToggle) {
		// This key and modifier toggle the detached view; everything else goes to the base class.
		if (keyCode == 84 && mod == 2) {
			toggleOpen();
			return true;
		}
		return super.handleKey(keyCode, mod, repeatCount, isDown, customToggle);
	}

	@Override
	public boolean dispatchHit(HitSpot hitspot, int mouseX, int mouseY, Component widget, boolean flag) {
		boolean result = false;
		Object hitspot_payload = hitspot.tag;
		// Claims hits whose order has any bit in 0xfe0 and whose tag is a GlyphRun; only a
		// confirmed hit loads it.
		if ((hitspot.order & 0xfe0) != 0 && (hitspot_payload instanceof GlyphRun)) {
			if (flag) {
				lastUpdate = -1L;
				cachedItem = (GlyphRun) hitspot_payload;
				parseUrl(hitspot_payload, false);
				refreshIfActive();
			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean onChange(int new_flags2, boolean apply_immediately) {
		boolean flags_changed = false;
		// A new style applies when forced, or when groupC has fewer than 2 entries (4 in layout
		// 1); returns true only then.
		if (style != new_flags2 && (apply_immediately || groupC.getCount() < (layoutMode != 1 ? 2 : 4))) {
			int var_new_flags2 = new_flags2;
			style = new_flags2;
			String labels[] = detailPanel.getLabels();
			// A style beyond the detail labels selects label 0 but stays stored.
			if (labels == null || new_flags2 >= labels.length)
				var_new_flags2 = 0;
			else
				refreshPanels();
			scrollArea.drawBackground = true;
			detailPanel.selectLabel(var_new_flags2, true);
			flags_changed = true;
		}
		return flags_changed;
	}

	@Override
	public GlyphRun lookupRecord(String uid) {
		return session;
	}

	@Override
	public void resetDrag(int drag_x, int drag_y) {
		if (detached)
			return;
		// On release the offset is clamped to the strip's scroll range before layout.
		int var_swipe_limit = computeExtent();
		if (var_swipe_limit > 0) {
			if (-dragDeltaX > var_swipe_limit)
				dragDeltaX = -var_swipe_limit;
			else if (dragDeltaX > (wideMode ? 0 : sidebar.bounds[2]))
				dragDeltaX = -(wideMode ? 0 : sidebar.bounds[2]);
		}
		clampScroll();
		super.resetDrag(drag_x, drag_y);
		relayoutBounds();
		invalidate();
	}

	@Override
	public void layoutExtra(int event_type, int step, int offset_x, int offset_y, int l, int i1, boolean flag) {
		// Event 99 is the move animation requested by setLevel; the final step clears dragging,
		// hides the chart unless slideState is 4 and re-checks the followed state.
		if (event_type == 99) {
			dragging = !flag;
			dragDeltaX = offset_x;
			dragDeltaY = offset_y;
			if (flag && slideState != 4) {
				deferred = false;
				rightPane.setVisibleFlag(false);
			}
			relayoutBounds();
			FigurePainter root = findRootHost();
			if (root != null)
				root.ensureVisible(scrollArea);
			if (flag)
				updateFlag(false);
		}
	}

	void setLevel(int k, boolean flag) {
		boolean flag2 = false;
		// Reselecting the current level with animation, or level 4 under overlay, toggles overlay:
		// level 4 gives 0, otherwise an active overlay goes to 0 and an inactive one to 1.
		if (flag && k == viewMode || pendingMode > 0 && k == 4) {
			pendingMode = k == 4 ? 0 : pendingMode > 0 ? 0 : 1;
			flag2 = true;
			lastWidth = -1;
			if (k == 4)
				slideState = 0;
			relayoutBounds();
		} else if (overflowing && pendingMode <= 0 && k != 4 && flag) {
			pendingMode = 1;
			flagValues[6] = pendingMode;
			flag2 = true;
			relayoutBounds();
		}
		boolean flag3 = pendingMode > 0;
		int i = dragDeltaX;
		int j = 0;
		int l1 = Font.halfHeight;
		int i2 = leftPane.bounds[2];
		int j2 = middlePane.bounds[2];
		int k2 = layoutMode != 1 ? footerPane.bounds[2] : 0;
		int l2 = sidebar.bounds[2] + l1;
		int j1;
		// Level 0 opens the sidebar; j1 holds the scroll target distance.
		if (k == 0) {
			sidebar.onDataAt(null, 0L);
			if (collapsed)
				j1 = l2;
			else {
				collapsed = true;
				if (pendingMode == 0)
					pendingMode = -1;
				j = 0;
				relayoutBounds();
				j1 = sidebar.bounds[2] + l1;
				updateFlag(true);
			}
		} else if (collapsed) {
			collapsed = false;
			if (pendingMode == 2) {
				pendingMode = -1;
				flag2 = true;
			}
			relayoutBounds();
			j1 = sidebar.bounds[2] + l1;
			if (collapsed && detailPanel.bounds[2] == 0)
				j1 >>= 1;
			updateFlag(true);
			j = l2;
		} else
			j1 = l2;
		int i1;
		// Style per level: 0 for levels up to 1, 1 for level 4, 2 for level 5, -1 otherwise.
		if (k <= 1)
			i1 = 0;
		else if (k == 5)
			i1 = 2;
		else if (k == 4)
			i1 = 1;
		else
			i1 = -1;
		if (k == 1 || k == 4) {
			if ((k != 1 || overflowing && flag3 && slideState == 0) && pendingMode > 0) {
				pendingMode = 0;
				flagValues[6] = pendingMode;
				flag2 = true;
				int l_var2009 = sidebar.bounds[2] + l1;
				j1 = 0;
			}
			slideState = 0;
		} else if (k == 2) {
			// The target skips the sidebar span plus the panes before the level; for example a
			// span of 310 and leftPane 500 make level 2 scroll to 810.
			j1 = i2 + j1;
			slideState = 1;
		} else if (k == 3) {
			j1 = j1 + i2 + k2;
			slideState = 2;
		} else if (k == 5) {
			j1 = j1 + i2 + j2 + k2;
			slideState = 4;
		} else {
			slideState = 0;
			j1 = j;
		}
		// always true; kept as in the original flow
		if (i1 >= -1) {
			int j_max_rate = Config.defaultMode;
			// Base rate 3 turns any style request of 0 or less into style 3; otherwise levels 2
			// and 3 request style 0.
			if ((currentItem != null && (currentItem.flagsB & 0x20) != 0 ? 3 : j_max_rate) == 3 && i1 <= 0) {
				style = 0;
				i1 = 3;
			}
			dragging = flag;
			if (onChange(i1 <= 0 ? 0 : i1, true)) {
				detailPanel.dragDeltaY = 0;
				if (flag) {
					relayoutBounds();
					updateFlag(false);
					lastUpdate = -1L;
					parseUrl(session, false);
				}
			}
			// When the strip fits and neither level is 4, start and target become 0.
			int extent = computeExtent();
			if (viewMode != 4 && k != 4 && extent <= 0) {
				j1 = 0;
				i = 0;
			}
			viewMode = k;
			if (flag2) {
				relayoutBounds();
				invalidate();
			}
			boolean animating;
			// Animates from the current offset to -j1, with twice the steps when the distance
			// exceeds 16 glyph heights; otherwise jumps directly.
			if (flag && i != -j1) {
				int var_jump_threshold = Font.glyphHeight;
				if (j1 > computeExtent())
					j1 = computeExtent();
				if (slideState == 2 && Config.isEnabled(8, session))
					updateFlag(false);
				Component.eventSink.requestMove(this, 99, i, 0, 0, 0, -j1, 0, 0, 0, 0, RenderThread.defaultSteps * (Math.abs(j1 + i) > var_jump_threshold << 4 ? 2 : 1));
				animating = true;
			} else {
				dragDeltaX = -j1;
				relayoutBounds();
				animating = false;
			}
			dragging = animating;
		}
	}

	@Override
	public void onEnabledChanged(boolean flag) {
		super.onEnabledChanged(flag);
		footerPane.onEnabledChanged(flag);
		// The side view follows when disabling, or whenever the panel is detached.
		if ((!flag || detached) && sideView != null)
			sideView.onEnabledChanged(flag);
	}

	@Override
	public boolean isClickable() {
		return detached;
	}

	@Override
	public void setLastPos(int tick_x, int tick_y) {
		super.setLastPos(tick_x, tick_y);
		if (!detached) {
			Component widget = findRootHost().getPressedChild();
			Component widget2;
			if (widget == rightPane.chart)
				widget2 = rightPane;
			else if (widget == leftPane.mainView)
				widget2 = leftPane;
			else
				widget2 = null;
			if (widget2 != null) {
				if (tick_x == -1 && tick_y == -1 || !widget2.containsLocal(absoluteBounds[0] + tick_x, absoluteBounds[1] + tick_y - Font.lineSpacing))
					widget2.measureExtra(-1, -1, 0, 0, -1, -1, false);
				else
					widget2.measureExtra(widget2.offsetFrom(tick_x, this, 0), widget2.offsetFrom(tick_y, this, 1), 0, 0, -1, -1, false);
			}
		}
	}

	@Override
	public void toggleState() {
		if (detached) {
			// Returns from the side view to the strip and clears menu flag 0.
			detached = false;
			showChild(scrollArea, true);
			showChild(sideView, false);
			flagValues[0] = 0;
			relayoutBounds();
			invalidate();
			sideView.onEnabledChanged(false);
			Desktop desktop = findRootHost();
			if (desktop != null)
				desktop.relayout();
		}
	}

	void refreshPanels() {
		int j;
		// The first switch to style 2 shows the chart, marks it deferred and reloads it with a
		// forced request.
		if (style == 2 && !deferred) {
			deferred = true;
			rightPane.setVisibleFlag(true);
			scrollArea.drawBackground = true;
			j = 3;
		} else
			j = 0;
		clampScroll();
		if (j == 3)
			rightPane.parseUrl(session, false);
		else if (j == 4)
			leftPane.parseUrl(session, false);
		if (j != 0)
			updateFlag(true);
	}

	@Override
	public void setDrawBackground(boolean flag) {
		drawBackground = flag;
		scrollArea.drawBackground = flag;
		if (!flag && leftPane.mainView.pressCount > 0)
			leftPane.mainView.setCursor(-1, -1);
		if (!flag && rightPane.chart.pressCount > 0)
			rightPane.chart.setCursor(-1, -1);
	}

	void clampScroll() {
		// Vertical drag above velocityY is clamped; a negative drag gains viewport - content -
		// velocityY when the content fits, for example -50 + (400 - 300 - 0) = 50.
		if (dragDeltaY > velocityY) {
			dragDeltaY = velocityY;
			detailPanel.dragDeltaY = 0;
		} else if (dragDeltaY < 0) {
			boolean var_wide_layout = bounds[2] > bounds[3];
			int var_content_height = detailPanel.savedBounds[3] + (Font.padding << 1);
			int var_viewport_height = var_wide_layout ? bounds[3] : scrollArea.bounds[1];
			if (var_content_height <= var_viewport_height - velocityY)
				dragDeltaY += var_viewport_height - var_content_height - velocityY;
			detailPanel.dragDeltaY = 0;
		}
	}

	@Override
	public void setVisibleFlag(boolean flag) {
		// The sidebar shows only in wide mode, the footer outside layout 1, the chart only while
		// deferred.
		leftPane.setVisibleFlag(flag);
		sidebar.setVisibleFlag(flag && wideMode);
		middlePane.setVisibleFlag(flag);
		footerPane.setVisibleFlag(flag && layoutMode != 1);
		rightPane.setVisibleFlag(flag && deferred);
		super.setVisibleFlag(flag);
	}

	int computeExtent() {
		// Total strip width minus the scroll area width; positive means the strip can scroll, for
		// example 310 + 500 + 264 + 264 - 900 = 438.
		return (leftPane.bounds[2] + (sidebar.bounds[2] + Font.halfHeight)) + middlePane.bounds[2] + (layoutMode != 1 ? footerPane.bounds[2] : 0) + (deferred ? rightPane.bounds[2] : 0) - scrollArea.bounds[2];
	}

	@Override
	public String[] getStatusStrings() {
		return buildRows(currentItem, 7);
	}

	@Override
	public void reset() {
		// Stops onDataAt before the scroll area is reset.
		repaintable = false;
		if (scrollArea != null && !scrollArea.disposed)
			scrollArea.reset();
		super.reset();
	}

	void toggleOpen() {
		if (detached)
			toggleState();
		else {
			// Built on first use: the side view loads state r0 from request T, and the checked
			// side button starts in percent mode.
			if (sideView == null) {
				sideView = new ListPainterBase();
				ObjectHashMap ref_table = Config.protocol.openRequest(null, "T");
				sideView.loadState(ref_table, "r0");
				sideButton = new ChartRow(7, ListTables.fieldNames[9][0], this);
				sideButton.setChecked(true);
				((ChartIndicator2) sideView.model).percentMode = true;
			}
			sideView.onEnabledChanged(true);
			refreshFlags();
			detached = true;
			flagValues[0] = 1;
			showChild(scrollArea, false);
			showChild(sideView, true);
			relayoutBounds();
			Desktop desktop = findRootHost();
			if (desktop != null)
				desktop.relayout();
			invalidate();
		}
	}

	void refreshFlags() {
		Engine pe = Config.engine;
		GlyphRun local_session = session;
		if (pe != null && local_session != null && local_session.typeIndex > 0 && local_session.name != null) {
			GlyphRun record_or_record = Config.engine.findExisting(local_session);
			if (local_session == null)
				record_or_record = AppConstants.resolveSymbol(session.typeIndex, session.name, pe, 0, null, 0.0D, 0.0D);
			// Sets the instrument's version to -1, then reveals the session in the side view.
			if (record_or_record instanceof Instrument)
				((Instrument) record_or_record).version = -1;
			sideView.revealItem(local_session);
		}
	}

	@Override
	protected HitSpot getCache() {
		HitSpot hit = super.getCache();
		// The cached hit carries the current instrument as its tag.
		if (hit != null && currentItem != null)
			hit.tag = currentItem;
		return hit;
	}
}
