/*
 * Shows one named page through five list panels, of which only the current one, detailPanel, is
 * visible; switchPanel picks it from the bottom group bar's widget type. A title row opens a menu
 * of stored page names built in findChild, and a selection comes back through onKeyDown to
 * openPage, which rebinds session, filter and title. toggleEditing enters or leaves an edit
 * layout: the list on the left, and on the right the body editor, the name input and the
 * navigation buttons, whose visibility ensureCapacity derives from mode. Entry and page changes go
 * to the engine as query strings with Q=pa, pd or gr, while needsSave defers savePage until the
 * editor is left or a name is committed.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Config;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartRow;
import com.quarania.and.ColumnModel;
import com.quarania.and.ActionEvent;
import com.quarania.and.DetailPanel;
import com.quarania.and.Desktop;
import com.quarania.and.Event;
import com.quarania.and.EventSink;
import com.quarania.and.Font;
import com.quarania.and.Graphics;
import com.quarania.and.GroupNode;
import com.quarania.and.HitSpot;
import com.quarania.and.OrderList;
import com.quarania.and.InputField;
import com.quarania.and.ItemCallback;
import com.quarania.and.ListTables;
import com.quarania.and.Engine;
import com.quarania.and.Order;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Portfolio;
import com.quarania.and.GlyphRun;
import com.quarania.and.RequestNames;
import com.quarania.and.ListPainterBase;
import com.quarania.and.TextBuilder;
import com.quarania.and.TradePanel3;
import com.quarania.and.Quotable;
import com.quarania.and.FigurePainter;
import com.quarania.and.Component;

// Page panel: five list panels, a page switcher in the title and an inline editor
// for page entries and page names.
public class PG extends BasePanel implements ItemCallback {

	/**
	 * Scratch entry filled from a tapped or selected list entry, whose text is put into
	 * bodyEditor; created lazily and set to null on every toggleEditing.
	 */
	Order draft;
	/**
	 * Index matches the group bar widget type read in switchPanel; onResult makes panels[2]
	 * numeric-only and marks panels 3 and 4 active.
	 */
	ListPainterBase[] panels;
	DetailPanel overlay;
	ChartRow titleField;               // page name; opens the page switcher menu
	ChartRow[] toolbarButtons;
	ChartRow[] navButtons;
	InputField nameInput;
	InputField bodyEditor;
	protected String editTitle;

	boolean editing;
	/**
	 * Edit mode: 0 plain editing, 3 body editing, 5 naming a new page, 6 renaming the current one;
	 * endRename and the back button return it to 0.
	 */
	int mode;
	int lastIndex;
	/**
	 * Set after a page is created; cleared by whichever of toggleEditing or commitName stores the
	 * page first.
	 */
	boolean needsSave;
	boolean overlayShown;
	boolean initialized;
	String pageName;
	int pageType;              // 0=normal, 1=default page list, 2=name starts with '_'

	public PG() {
		tier = 19;
		panels = new ListPainterBase[5];
		// kind 11 is the table kind passed to every engine call, and childCount2 of -1 marks that
		// onDataAt has not yet sent processFlag(9).
		kind = 11;
		childCount2 = -1;
		for (int i = 0; i < panels.length; i++) {
			ListPainterBase p = panels[i] = new ListPainterBase();
			p.host = this;
			p.setListener((EventSink) this);
			p.wideFirstColumn = true;
		}
		// Only panels[0] is added here; switchPanel shows the others on demand.
		detailPanel = panels[0];
		addChild(panels[0]);
		createGroups(ListTables.pageLabels[14], null, null, true, false);

		toolbarButtons = ChartRow.createItems(ListTables.pageLabels[15], 7, this, 0, 1, 5);
		for (int i = 0; i < toolbarButtons.length; i++) toolbarButtons[i].setVisibleFlag(false);
		addChild(groupC);
		addAll(toolbarButtons);

		// Title: click opens switcher menu.
		titleField = new ChartRow(15, ListTables.pageLabels[16][0], this, 0);
		titleField.childWidget = this;

		// Slot 0 is never filled, so every loop over navButtons runs from 1 to 7.
		navButtons = new ChartRow[8];
		for (int i = 1; i < 8; i++)
			navButtons[i] = new ChartRow(4, ListTables.pageLabels[17][i - 1], this, 0);
		createScroller(0);
		bodyEditor = new InputField(ListTables.pageLabels[17][7], this);
		bodyEditor.setListener((EventSink) this);
		bodyEditor.setSecondaryListener(this);
		bodyEditor.paddingTop = Font.lineSpacing;
		bodyEditor.mode = InputField.MODE_ALL;
		bodyEditor.setPopupInfo(4, 44, 0, 5, true);
		bodyEditor.hint = AppConstants.messageTexts[33];
		bodyEditor.hovered = true;
		nameInput = new InputField(ListTables.pageLabels[17][8], this);
		nameInput.setListener((EventSink) this);
		nameInput.setSecondaryListener(this);
		editTitle = ListTables.defaultNames[19];
		listening = true;
	}

	/**
	 * Visibility example: mode 0 shows buttons 1, 4 and 7; mode 3 shows only 7; mode 5 shows 5 and
	 * 7; mode 6 shows 6 and 7; buttons 2 and 3 never show. All of them are hidden while not
	 * editing.
	 */
	protected void ensureCapacity(int newMode) {
		boolean changed = newMode != mode;
		mode = newMode;
		// Modes other than 0 skip buttons 1 to 3, which is what keeps button 4 hidden in mode 3.
		int start = mode != 0 ? 4 : 1;
		for (int i = 1; i < 8; i++) {
			boolean vis = i >= start && i != 2 && i != 3
					&& (i == 7 || (i != 5 && i != 6 ? newMode == 0 : newMode == i));
			showChild(navButtons[i], editing && vis);
		}
		// Modes 5 and 6 edit the page name.
		showChild(nameInput, editing && newMode >= 5);
		if (newMode == 3 || newMode == 0) {
			bodyEditor.setFocusable(true);
		}
		if (newMode == 3) {
			if (draft == null) draft = new Order();
			// Mode 3 also looks up the current page's table and hands it, with bodyEditor, to
			// applyWidth.
			applyWidth(0, bodyEditor, Config.engine.getOrCreateTable(kind, pageName, true, false));
		}
		// The title row, which opens the page switcher, is focusable only outside the editor.
		titleField.setFocusable(!editing);
		invalidate();
		// Layout is redone only when the mode actually changes; toggleEditing relayouts on its own
		// after calling this.
		if (changed) relayoutBounds();
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		int gap = Font.glyphHeight;
		int spacing = Font.doubleHeight;
		int lineY = Font.leftFonts[0].glyphLead;
		int barHeight = Font.barHeight;
		Math.min(lineY * 20, width << 1);
		if (editing) {
			// In the editor the right half holds the editors and buttons and the left half holds
			// the list.
			int half = width >> 1;
			// Row height is a quarter of the height less one gap, clamped to the range lineSpacing
			// to underlineY.
			int rowH = (height - gap) / 4;
			int editorGap = Font.editorGap;
			if (rowH > Font.underlineY) rowH = Font.underlineY;
			if (rowH < Font.lineSpacing) rowH = Font.lineSpacing;
			// Stacked layout when three rows and seven gaps fit the height.
			boolean stacked = rowH * 3 + gap * 7 < height;
			// Stacked editors are capped at six baselines wide; in both cases one gap is taken off
			// the width.
			int editorWidth = (stacked && half > Font.baseline * 6 ? Font.baseline * 6 : half) - gap;
			int navTop;
			if (!stacked) {
				for (int i = 0; i < 2; i++) {
					InputField field = i == 0 ? bodyEditor : nameInput;
					// Side-by-side form: both editors share one row and the text is indented past
					// the caption by its width plus two gaps.
					field.setBounds(half, gap, editorWidth, rowH - editorGap);
					field.paddingTop = 0;
					field.marginTop = 2;
					field.paddingLeft = Font.stringWidthAt(4, 0, field.caption) + gap + gap;
				}
				navTop = rowH + spacing;
			} else {
				for (int i = 0; i < 2; i++) {
					InputField field = i == 0 ? bodyEditor : nameInput;
					// Stacked form: both editors span two rows and the text starts one row down,
					// below the caption; they share a rectangle because different modes show them.
					field.setBounds(half, 0, editorWidth, rowH + rowH - editorGap);
					field.marginTop = 0;
					field.paddingLeft = 0;
					field.paddingTop = rowH - gap;
				}
				navTop = rowH * 2 + spacing;
			}
			for (int i = 0; i < 5; i++) {
				// Every panel gets the same bounds, so switching panels needs no relayout of its
				// own.
				panels[i].setBounds(0, 0, half - spacing, height - 0 - barHeight);
			}
			int navSpace = width - half - Font.doubleHeight;
			int navMax = Font.baseline * 6;
			int start = mode != 0 ? 4 : 1;
			// Buttons are centred-height: one baseline plus half of what is left of the row.
			int navHeight = Font.baseline + (rowH - Font.baseline) / 2;
			int visIdx = 0;
			// Only visible buttons take a slot.
			for (int i = 1; i < 8; i++) {
				boolean vis = i >= start && i != 2 && i != 3
						&& (i == 7 || (i != 5 && i != 6 ? mode == 0 : mode == i));
				// Column is (visIdx+1)%2, so in mode 0 with buttons 1, 4 and 7 visible, button 1
				// goes right on row 0, button 4 left on row 0 and button 7 right on row 1. Hidden
				// buttons get the current slot's bounds but don't advance it.
				if (!stacked && navSpace > Font.baseline * 6) {
					// Two buttons per row.
					navButtons[i].setBounds((visIdx + 1) % 2 * (Math.min(navMax, navSpace >> 1) + gap) + half,
							visIdx / 2 * rowH + navTop, Math.min(navMax, navSpace >> 1) - gap, navHeight);
				} else {
					// Single column: each visible button sits one row plus rowSpacing below the
					// previous one.
					navButtons[i].setBounds(half, Font.rowSpacing * visIdx + navTop + visIdx * rowH,
							Math.min(navMax, navSpace), navHeight);
				}
				if (vis) visIdx++;
			}
		} else {
			for (int i = 0; i < 5; i++) {
				panels[i].setBounds(0, 0, width, height - 0 - barHeight);
			}
		}
		if (overlayShown) {
			overlay.setBounds(0, 0, width, height - 0 - barHeight);
		}
		// The group bar is measured without graphics; savedBounds[2] serves as its width, clamped
		// to the panel width, and the toolbar buttons follow to its right.
		groupC.measure((Graphics) null, (int[]) null, 0);
		int left = groupC.savedBounds[2];
		groupC.setBounds(0, height - barHeight, Math.min(left, width), barHeight);
		int sharedLeft = 0;
		// Buttons 2 and 3 start at the same position.
		for (int i = 0; i < toolbarButtons.length; i++) {
			// The left edge before button 2 is remembered and reused for button 3, so the two
			// overlap; each button is clipped to the width left in the bar.
			if (i == 2) sharedLeft = left;
			// Button width is the check box (lineSpacing), a spacing and the label's text width.
			int w = Font.lineSpacing + spacing + Font.stringWidthAt(4, 0, toolbarButtons[i].name);
			if (i == 3) left = sharedLeft;
			toolbarButtons[i].setBounds(left, height - barHeight,
					Math.min(width - left, w), barHeight);
			left += w + gap;
		}
	}

	@Override
	public void setItemText(int index, String menuId) {
	}

	@Override
	public void setItemChecked(int index, boolean c) {
	}

	@Override
	public void appendText(TextBuilder sb) {
		Config.describe(this, session, sb);
	}

	@Override
	public void onResult(ObjectHashMap info, String url) {
		super.onResult(info, url);
		for (int i = 0; i < 5; i++) {
			// Each panel restores its state from info under its own key, "i0" to "i4".
			panels[i].loadState(info, "i" + i);
			if (i > 2) panels[i].model.active = true;
			// Panels 1 to 4 get setMode(false), the same call switchPanel makes on a panel it
			// hides.
			if (i > 0) panels[i].model.setMode(false);
		}
		((ColumnModel) panels[2].model).numericOnly = true;
		panels[0].model.shown = !editing;   // the list's totals row, as leaving the editor shows it (toggleEditing)
	}

	@Override
	public void onKeyDown(Event e) {
		Object src = e.getSource();
		String menu = e.getText();
		// Texts of menu entries: [0] toggles the editor, [1] starts a new page, [2] starts a
		// rename; this is also the menu onTouch opens for a normal page.
		String[] modes = ListTables.pageLabels[16];
		// Selection in the page switcher menu.
		if (src == Component.mainWidget && Component.mainWidget.actionId == 1917) {
			openPage(menu, true);
		}
		else if (modes[0].equals(menu)) {
			if (overlayShown) toggleState();
			// The group bar is forced back to type 0 first, so the list being edited is panels[0].
			if (!editing && groupC.getWidgetType() != 0) { groupC.setWidgetType(0); switchPanel(false); }
			toggleEditing();
		} else if (modes[1].equals(menu) || modes[2].equals(menu)) {
			if (overlayShown) toggleState();
			if (!editing) {
				if (groupC.getWidgetType() != 0) { groupC.setWidgetType(0); switchPanel(false); }
				// The editing state is entered directly here instead of through toggleEditing, so
				// draft and lastIndex are left as they were; commitName then moves to mode 5 or 6.
				editing = true;
				detailPanel.model.shown = false;
				detailPanel.setCollapsed(editTitle, true, null);
			}
			commitName(modes[1].equals(menu));
			updateButtons();
		} else {
			if (src == bodyEditor) {
				// Enter in the body editor sends its text with Q=pa; pages of type 2 never send
				// these requests.
				if (pageType != 2) Config.engine.request(kind,
						"?S=" + pageName + "&N=" + menu + "&Q=pa");
			} else super.onKeyDown(e);
		}
	}

	@Override
	public void onTouch(ActionEvent event) {
		Object src = event.getSource();
		// Read up front but used only by the buttons 1, 5 and 6 branch.
		String val = Config.cleanText(bodyEditor.getName2());
		if (src == scroller) {
			// In the editor the scroller button closes it; otherwise it opens a menu just below
			// itself.
			if (editing) toggleEditing();
			else {
				// Page menu depends on the page type.
				Config.protocol.addBatch(Component.mainWidget, this, null, null, null, scroller.absoluteBounds[0], scroller.absoluteBounds[1] + scroller.bounds[3],
						ListTables.pageLabels[14 + (pageType == 2 ? 13 : (pageType == 1 ? 12 : 2))],
					null, null, 0, 0, false, null);
			}
			return;
		}
		// Toolbar toggles flip flags on the current panel's cache and rebuild it.
		else if (src == toolbarButtons[0]) {
			// Each toolbar toggle sets one flag on the current panel's ColumnModel and reloads it;
			// resetVelocity stops any scroll still running.
			ColumnModel cm = (ColumnModel) detailPanel.model;
			cm.hideZero = toolbarButtons[0].isChecked();
			cm.reload(true);
			detailPanel.resetVelocity();
			invalidate();
			return;
		} else if (src == toolbarButtons[1]) {
			boolean v = toolbarButtons[1].isChecked();
			ColumnModel cm = (ColumnModel) detailPanel.model;
			cm.groupByAll = v;
			// Changing button 1 always clears mergeNames on the model, even though button 2 keeps
			// its checked state until button 1 is unchecked.
			cm.mergeNames = false;
			cm.reload(true);
			detailPanel.resetVelocity();
			// Button 2 can be focused only while button 1 is checked; unchecking button 1 also
			// clears button 2 and redraws the root host.
			toolbarButtons[2].setFocusable(v);
			relayoutBounds();
			invalidate();
			if (!v) {
				toolbarButtons[2].setChecked(false);
				FigurePainter ps = findRootHost();
				if (ps != null) ps.invalidate();
			}
			return;
		} else if (src == toolbarButtons[2]) {
			ColumnModel cm = (ColumnModel) detailPanel.model;
			cm.mergeNames = toolbarButtons[2].isChecked();
			cm.reload(true);
			detailPanel.resetVelocity();
			relayoutBounds();
			invalidate();
			return;
		} else if (src == detailPanel) {
			Object obj = event.getPayload();
			if (obj != null && obj instanceof HitSpot) {
				HitSpot vh = (HitSpot) obj;
				GlyphRun sym = null;
				if (vh.tag instanceof GlyphRun) sym = (GlyphRun) vh.tag;
				String code = vh.label;
				boolean adapt;
				String adaptSpot;
				// Panels 3 and 4 handle hit spots 11 and 12 and coded actions before the common
				// path below.
				if (src == panels[3] || src == panels[4]) {
					if (vh.index == 11 || vh.index == 12) {
						// Spot 12 appends order rows at once; spot 11 is deferred by setting
						// adaptSpot to "C", which picks symbolTexts[5][6] or [5][2] below.
						if (vh.index == 12) {
							TradePanel3.appendOrderRows((Order) vh.tag, this, owner, 0);
							adaptSpot = null;
						} else adaptSpot = "C";
						adapt = false;
					} else if (code != null) {
						vh.label = null;
						if (code.equals(ListTables.symbolTexts[5][0])) {
							// openDetail may reuse the current overlay; a non-null result shows it
							// and switchPanel then hides all five panels.
							overlay = DetailPanel.openDetail(vh, (ListPainterBase) src, overlay, null, false);
							if (overlay != null) {
								overlayShown = true;
								switchPanel(false);
							}
							return;
						}
						if (code.equals(ListTables.symbolTexts[5][8])) {
							TradePanel3.appendOrderRows((Order) vh.tag, this, owner, 0);
							return;
						} else if (code.equals(ListTables.symbolTexts[5][12])) {
							TradePanel3.appendOrderRows((Order) vh.tag, this, owner, 1);
							return;
						} else if (code.equals(ListTables.symbolTexts[5][14])) {
							TradePanel3.appendOrderRows((Order) vh.tag, this, owner, 2);
							return;
						}
						else if (code.equals(AppConstants.settingKeys[78])) {
							// This action runs on the order's refA and is skipped when that is
							// null.
							GlyphRun ref = ((Order) vh.tag).refA;
							if (ref != null) Config.runAction(this, code, ref, null, null, false, false, false);
							return;
						}
						else if (code.equals(ListTables.symbolTexts[5][2])) TradePanel3.typeLetter(4); else if (code.equals(ListTables.symbolTexts[5][6])) {
							TradePanel3.typeLetter(2);
						}
						// Every remaining code on panels 3 and 4 ends here, after the two codes
						// above have called typeLetter first.
						Config.runAction(this, code, vh.tag, null, vh, false, true, false);
						return;
					} else {
						adaptSpot = null;
						adapt = true;
					}
				} else {
					adaptSpot = null;
					adapt = true;
				}
				// A coded hit is dispatched once here; clearing adapt and adaptSpot stops the tail
				// below from acting a second time.
				if (code != null) {
					if (src == panels[0]) {
						// Code defaultNames[17] on the page list sends Q=pd with the entry's name;
						// it needs a symbol and a page not of type 2.
						if (ListTables.defaultNames[17].equals(code)) {
							if (sym != null && pageType != 2) Config.engine.request(kind,
									"?S=" + pageName + "&N=" + sym.name + "&Q=pd");
						}
						else Config.runAction(this, code, vh.tag, null, vh, false, false, false);
					} else if (adaptSpot != null) {
						Config.runAction(this, adaptSpot.equals(TradePanel3.typeLetter(2)) ? ListTables.symbolTexts[5][6] : ListTables.symbolTexts[5][2],
								vh.tag, null, vh, false, true, false);
					} else if (src == panels[1] || src == panels[2]) Config.runAction(this, code, vh.tag, null, vh, false, true, false);
					adapt = false;
					adaptSpot = null;
				} else if (src == panels[0]) {
					if (editing) {
						// In edit modes 0 and 3 a tapped entry is loaded into the body editor.
						if (mode == 3 || mode == 0) {
							if (draft == null) draft = new Order();
							if (sym != null) {
								if (sym instanceof Quotable) draft.copyFrom((Quotable) sym);
								draft.typeIndex = sym.typeIndex;
								// The draft takes the name of the entry's effective run, not of
								// the run itself.
								draft.name = sym.effective().name;
							}
							draft.label = null;
							bodyEditor.setName(draft.getText(0));
							bodyEditor.setFocusable(true);
							ensureCapacity(mode);
							invalidate();
						}
					} else if (event.getClicks() == 0) {
						Config.runAction(this, "pos", vh.tag, null, vh, false, false, false);
						return;
					}
				}
				if (adaptSpot != null) {
					Config.runAction(this, adaptSpot.equals(TradePanel3.typeLetter(2)) ? ListTables.symbolTexts[5][6] : ListTables.symbolTexts[5][2],
							vh.tag, null, vh, false, true, false);
				} else if (adapt) {
					// The item menu is built by getStrings; panels 1 and 2 pass 4064 as the last
					// argument, all other panels 4096.
					Config.rootScreen.showItems(vh, 1, this,
							getStrings(vh, false),
							acceptsObject(obj),
							false, 0, src != panels[1] && src != panels[2] ? 4096 : 4064);
				}
			}
		} else if (src == groupC) {
			// A group bar change first closes the overlay and the editor, then shows the panel for
			// the new widget type.
			if (overlayShown) toggleState();
			if (editing) toggleEditing();
			switchPanel(false);
		}
		else if (src == navButtons[4]) {
			// Button 4 sends the draft's name with Q=pd and empties the body editor; nothing
			// happens without a named draft.
			Order vd = draft;
			if (vd != null && vd.name != null && pageType != 2) {
				Config.engine.request(kind, "?S=" + pageName + "&N=" + vd.name + "&Q=pd");
				bodyEditor.setName("");
			}
		}
		else if (src == navButtons[6] || src == navButtons[5] || src == navButtons[1]) {
			// In the name modes buttons 1, 5 and 6 commit the name (creating in mode 5) and go
			// back to mode 0; otherwise they send the cleaned body text with Q=pa when it isn't
			// empty.
			if (mode >= 5) {
				commitName(mode == 5);
				endRename();
				if (editing) ensureCapacity(0);
			} else if (pageType != 2 && val != null && val.length() > 0) Config.engine.request(kind,
					"?S=" + pageName + "&N=" + val + "&Q=pa");
		}
		else if (src == navButtons[7]) {
			// Back: drops the current mode and leaves editing.
			mode = 0;
			needsSave = false;
			if (editing) toggleEditing(); else ensureCapacity(0);
		}
	}

	@Override
	public void hideChild(Component list) {
		// The scroller and title row are placed into the given list, where layoutChild positions
		// them.
		list.addChild(scroller);
		list.addChild(titleField);
	}

	@Override
	public void layoutChild(Component list, int width, int height,
						int tw, Component parent) {
		int w = Font.barHeight;
		// The scroller is a square of bar height at the right edge; the title fills from tw up to
		// it.
		scroller.setBounds(width - w, 0, w, height);
		titleField.setBounds(tw, 0, width - w - tw, height);
	}

	@Override
	public void onDataAt(Object src, long now) {
		Engine listCache = Config.engine;
		// Open the default page list once its group is available.
		if (pageName == null && detailPanel.model != null && listCache != null) {
			String defaultPage = RequestNames.commandNames[18];
			if (listCache.getItem(kind, defaultPage) instanceof GroupNode) {
				openPage(defaultPage, false);
				pageType = 1;
			}
			detailPanel.model.onDataAt(src, now);
		}
		// Sent a single time, once the engine reports ready; childCount2 of 0 marks it done.
		if (childCount2 < 0 && listCache != null && listCache.ready) {
			childCount2 = 0;
			listCache.processFlag(9, false);
		}
		if (overlayShown) overlay.onDataAt(src, now);
		invalidate();
	}

	@Override
	public void parseUrl(Object source, boolean remove) {
		// Only the first call requests the page list and the default page, and restores the
		// session's page.
		if (!initialized) {
			super.parseUrl(source, remove);
			if (Config.bootstrap == null) {
				Config.engine.requestChangesNow(kind, RequestNames.commandNames[0], Engine.CODE_LP);
				Config.engine.requestChangesNow(kind, RequestNames.commandNames[18], Engine.CODE_LP);   // the default page, opened once its group has come
			}
			initialized = true;
			if (session != null) {
				// For the default page only the title is set, leaving pageName null, so onDataAt
				// opens the page once its group has arrived.
				if (RequestNames.commandNames[18].equals(session.name)) {
					titleField.setName(ListTables.iconNames[13]);
					setText(ListTables.iconNames[13]);
				} else openPage(session.name, false);
			}
		}
		// Every call, first or not, ends with a data tick.
		onDataAt(null, 0L);
	}

	@Override
	public void setKeyEnabled(String key, boolean val) {
	}

	@Override
	public void setKeyEnabledAt(String key, boolean val, int index) {
	}

	@Override
	public void setActive(boolean b) {
	}

	@Override
	public String[] getStrings(HitSpot item, boolean longPress) {
		String[] menu = null;
		if (item == null) return null;
		if (item.owner == panels[0]) {
			// Pages whose name starts with '_' get their own menu.
			menu = ListTables.symbolTexts[(pageName != null && pageName.startsWith("_")) ? 10 : 11];
		} else if (item.tag instanceof Order) {
			Order sym = (Order) item.tag;
			if (item.owner == panels[3]) return TradePanel3.pickLabels(sym, item.owner == panels[2], true);
			if (item.owner == panels[1] || item.owner == panels[2])
				return ListTables.symbolTexts[Portfolio.isSellType((Quotable) sym) ? 2 : 9];
		}
		return menu;
	}

	// Page switcher menu: default page list first, then the stored page names.
	@Override
	public Component findChild(Component button) {
		if (button == titleField) {
			Engine listCache = Config.engine;
			// The menu is cleared and rebuilt on every open; entry names come from column 2 of the
			// page list table.
			Component.mainWidget.clearChildren(true);
			if (listCache != null) {
				OrderList rd = listCache.getOrCreateTable(kind, RequestNames.commandNames[0], false, false);
				Component.mainWidget.addItem(ListTables.iconNames[13], RequestNames.commandNames[18]);
				Component.mainWidget.appendItem();
				if (rd != null && rd.size() > 0) {
					for (int i = 0; i < rd.size(); i++) {
						String nn = rd.nameAt(i, 2);
						if (nn != null) Component.mainWidget.addItem(nn, nn);
					}
					Component.mainWidget.setListener(1917, this);
					// With a missing or empty page list this returns null even though the default
					// entry was added.
					return Component.mainWidget;
				}
			}
		}
		return null;
	}

	protected void openPage(String name, boolean createIfNew) {
		// Choosing the page already open does nothing, since name, filter and title are unchanged.
		if (name == null || name.equals(pageName)) return;
		pageName = name;
		session = new GlyphRun(kind, name);
		detailPanel.applyFilter(kind, name);
		boolean ens = name.equals(RequestNames.commandNames[18]);
		// The default page is shown under the icon name; pageName still keeps the real key.
		if (ens) name = ListTables.iconNames[13];
		titleField.setName(name);
		setText(name);
		invalidate();
		titleField.invalidate();
		if (createIfNew) refreshIfActive();
		pageType = pageTypeOf(pageName);
	}

	@Override
	public void onEnabledChanged(boolean b) {
		if (detailPanel != null) detailPanel.onEnabledChanged(b);
		// panels[0] also receives the change when another panel is current.
		if (detailPanel != panels[0]) panels[0].onEnabledChanged(b);
	}

	@Override
	public boolean hasState() {
		return editing || overlayShown;
	}

	int pageTypeOf(String name) {
		// Examples: "_x" gives 2, the default page key gives 1, null or any other name gives 0.
		return name == null ? 0 : name.startsWith("_") ? 2 : name.equals(RequestNames.commandNames[18]) ? 1 : 0;
	}

	@Override
	public void toggleState() {
		// An open overlay is closed first, leaving the editor for a later call.
		if (overlayShown) {
			overlayShown = false;
			switchPanel(true);
			overlay.setVisibleFlag(false);
		} else if (editing) toggleEditing();
	}

	void commitName(boolean create) {
		String page = pageName;
		// A pending page is stored before any name change, but only when its group and cache list
		// exist.
		if (needsSave && page != null) {
			needsSave = false;
			GroupNode pg = (GroupNode) Config.engine.getItem(kind, page);
			OrderList pgsrc = pg == null ? null : pg.cacheList;
			if (pgsrc != null) savePage(page, pgsrc);
		}
		// From mode 0 this only opens the name input, empty for a new page and holding the current
		// name for a rename.
		if (mode == 0) {
			// Mode 5 creates a page, mode 6 renames the current one.
			int nameState = create ? 5 : 6;
			if (!create) nameInput.setName(pageName);
			else nameInput.setName("");
			nameInput.paddingTop = Font.baseline;
			nameInput.paddingLeft = 0;
			ensureCapacity(nameState);
		} else if (create && mode == 5) {
			String v = nameInput.getName2();
			if (v != null) {
				v = v.trim();
				// A blank name or the page list's own key becomes defaultNames[12].
				if (v.equals(RequestNames.commandNames[0])) v = ListTables.defaultNames[12];
			}
			if (v == null || v.length() == 0) v = ListTables.defaultNames[12];
			endRename();
			// Forcing editing false and then toggling re-enters the editor from a clean state:
			// draft cleared and mode 0.
			editing = false;
			toggleEditing();
			// The new group is registered under the name and opened; needsSave stays set until it
			// is stored.
			GroupNode group = (GroupNode) Config.engine.putItem(kind, v, new GroupNode(kind, v, true));
			if (group != null) group.markTag(Engine.CODE_LP, true);
			openPage(v, true);
			needsSave = true;   // leaving the editor stores the new page and adds it to the page list
		} else {
			// Covers mode 6 and a create request arriving in mode 6; endRename applies the new
			// name only in mode 6.
			endRename();
			ensureCapacity(0);
		}
	}

	@Override
	public void refresh() {
	}

	// Stores the page's entries and adds the page to the page list.
	private void savePage(String pn, OrderList dbsrc) {
		// Empty lists are not stored; the page name is added to the sorted page list only if
		// absent, so repeats make no duplicates.
		if (pn != null && dbsrc.size() > 0) {
			Config.save(dbsrc);
			OrderList ppg = Config.engine.getOrCreateTable(kind, RequestNames.commandNames[0], false, true);
			ppg.sorted = true;
			if (ppg.records.indexOf(pn) < 0) ppg.addKey(pn);
		}
	}

	// Enters or leaves the editor.
	void toggleEditing() {
		// exiting is true when this call leaves the editor.
		boolean exiting = !(editing = !this.editing);
		int srcIndex = lastIndex;
		// Group and selection are read before anything changes, so a store on leaving uses the
		// page being left.
		GroupNode dbrg = (GroupNode) Config.engine.getItem(kind, pageName);
		OrderList dbsrc = dbrg == null ? null : dbrg.cacheList;
		GlyphRun selVd = detailPanel.getItemAt(srcIndex);
		updateButtons();
		// Entering the editor with no page open opens the default page.
		if (editing && pageName == null) openPage(RequestNames.commandNames[18], false);

		if (this.mode != 0) endRename();
		draft = null;
		// lastIndex is taken again after setCollapsed, since collapsing can move the selection;
		// the draft is loaded from that newer index, not from selVd.
		lastIndex = detailPanel.selectedIndex;

		// On leaving, store the page and add it to the page list.
		if (exiting && needsSave) {
			needsSave = false;
			savePage(pageName, dbsrc);
		}
		detailPanel.model.shown = !editing;
		detailPanel.setCollapsed(editTitle, editing, selVd);
		lastIndex = detailPanel.selectedIndex;
		// Entering edit with a selected entry: load it into the body editor.
		if (editing && selVd != null) {
			if (draft == null) draft = new Order();
			else draft.reset();
			GlyphRun src = detailPanel.getItemAt(lastIndex);
			if (src != null) {
				if (src instanceof Quotable) draft.copyFrom((Quotable) src);
				draft.typeIndex = src.typeIndex;
				draft.name = src.effective().name;
			}
			draft.label = null;
			bodyEditor.setName(draft.getText(0));
		} else if (editing) {
			bodyEditor.setName("");
		}
		// Every toggle returns to mode 0, in both directions.
		ensureCapacity(0);
		relayoutBounds();
	}

	protected void updateButtons() {
		Desktop echartHost = findRootHost();
		if (editing) {
			if (echartHost != null) echartHost.relayout();
			// The body editor shows only in modes 0 and 3 of the editor.
			showChild(bodyEditor, mode == 0 || mode == 3);
		} else {
			showChild(bodyEditor, false);
			echartHost.relayout();
		}
		// Scroller index 7 in the editor, 0 outside it; the tooltip is chosen by whether minWidth
		// is 7.
		scroller.setIndex(editing ? 7 : 0);
		if (ListTables.jumpLabels != null)
			scroller.tooltip = ListTables.jumpLabels[0][scroller.minWidth == 7 ? 15 : 7];
	}

	public void switchPanel(boolean root) {
		// Widget types outside 0 to 4 change no panel and only relayout.
		int type = groupC.getWidgetType();
		if (overlayShown) for (int i = 0; i < 5; i++) showChild(panels[i], false);
		showChild(overlay, overlayShown);
		// root forces the panel to be reapplied even when it is already current, as toggleState
		// does when closing the overlay; session must be set by then.
		if (type >= 0 && type < 5 && (root || detailPanel != panels[type])) {
			if (detailPanel != panels[type]) {
				// The old panel is hidden and its model mode turned off before the new one is
				// filtered and shown.
				detailPanel.model.setMode(false);
				showChild(detailPanel, false);
			}
			detailPanel = panels[type];
			detailPanel.onEnabledChanged(true);
			detailPanel.applyFilter(session.typeIndex, session.name);
			showChild(detailPanel, true);
		}
		relayoutBounds();
		invalidate();
	}

	// Closes the name editor; in rename mode the new name is applied first.
	void endRename() {
		bodyEditor.setName("");
		if (mode == 6) {
			// A rename applies only if the name isn't blank and differs, old and new names are
			// both normal pages, and no table exists under the new name.
			String newName = nameInput.editable ? nameInput.getName2() : null;
			if (newName != null && newName.trim().length() > 0 && !newName.equals(pageName)) {
				if (pageType == 0 && pageTypeOf(newName) == 0
						&& Config.engine.getOrCreateTable(kind, newName, false, false) == null) {
					newName = Engine.normalizeUrlPart(newName);
					String oldName = pageName;
					OrderList rd = Config.engine.getOrCreateTable(kind, RequestNames.commandNames[0], false, false);
					if (rd != null) {
						// The new name moves to the front of the page list before the Q=gr request
						// carries both names.
						rd.records.remove(oldName);
						rd.records.insert(0, newName);
						Config.engine.request(kind, "?S=" + oldName + "&N=" + newName + ",0&Q=gr");
						openPage(newName, true);
					}
				}
			}
			// The editor is left directly, without toggleEditing, so no pending page is stored
			// here.
			editing = false;
			detailPanel.model.shown = true;
			detailPanel.setCollapsed(editTitle, false, null);
			updateButtons();
			ensureCapacity(0);
			relayoutBounds();
		}
		// Mode always ends at 0, whether or not a rename was applied.
		mode = 0;
	}
}
