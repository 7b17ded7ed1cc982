/*
 * Shows one folder of records for a kind in a list panel and lets the user edit it: add a record
 * picked in the search field, move a row up or down, delete it, or rename the folder. setLevel
 * switches the shown kind and folder and sets the title, column layout and sort, while parseUrl
 * and onDataAt keep the view in step with the list model. Edit mode is state shared by editing,
 * mode, draft, cursor and dirty. toggleEditMode, applyMode and setBounds show and place the
 * buttons and fields for it, and onTouch and onKeyDown change the folder's table. Each table
 * change sets minValue from ++Engine.nextSequence and then calls reload; the table is saved either
 * at once or when dirty is acted on at the end of an edit.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.ChartView2;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.OrderList;
import com.quarania.and.Order;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.EventSink;
import com.quarania.and.HitSpot;
import com.quarania.and.Desktop;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.ListMenu;
import com.quarania.and.InputField;
import com.quarania.and.Desktop;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.RequestNames;
import com.quarania.and.BasePanel;
import com.quarania.and.Instrument;

public class VW extends BasePanel {
	/**
	 * One menu shared by every instance; findChild fills it with folders of the current kind, and
	 * onKeyDown recognizes picks from it by identity.
	 */
	protected static ListMenu folderMenu;
	
	/**
	 * True while the edit buttons and fields are shown; toggleEditMode flips it and hasState
	 * reports it.
	 */
	boolean editing;
	
	/**
	 * Set when a table was changed but maybe not saved; finishEdit, toggleEditMode and a
	 * folder-menu pick save and clear it, while the close button clears it without saving.
	 */
	boolean dirty;
	
	/**
	 * Title text for currentName, from Config.resolveAlias or the folder name itself.
	 */
	String displayName;
	
	/**
	 * Folder key used with kind to fetch the table through Config.engine.getOrCreateTable.
	 */
	String currentName;
	
	/**
	 * Record being composed from the search field or the touched row; set back to null after each
	 * commit and when edit mode toggles.
	 */
	Order draft;
	
	/**
	 * Shows the folder name and, through findChild, opens the folder menu.
	 */
	ChartRow nameField;

	public ChartRow footerButton;

	InputField searchField;
	
	/**
	 * Indexed 1 to 7; slot 0 is never filled, so every loop starts at 1. In onTouch, 1 commits, 2
	 * and 3 move the selected row up and down, 4 deletes it, 5 and 6 finish an edit with and
	 * without apply, and 7 closes edit mode.
	 */
	ChartRow buttons[];

	InputField renameField;

	/**
	 * Edit sub-mode: 0 is plain editing, 3 shows the search field, 5 and 6 show the rename field
	 * (5 empty, 6 prefilled with the current name); commitRename sets it back to 0.
	 */
	int mode;
	
	/**
	 * Column layout last applied by setLevel: 0 for ordinary folders, 1 for the commandNames[20]
	 * and [21] folders, 2 for kind 4, or Config.layoutOf on the root screen.
	 */
	int layoutMode;
	
	/**
	 * True while kind 12, the root screen, is shown; when it changes, setLevel relayouts the root
	 * host.
	 */
	boolean atRoot;
	
	GlyphRun selectedItem;
	
	boolean handlingEvent;
	
	/**
	 * Extra buttons from ChartView2.current, present only for the folder named by
	 * messageTexts[29]; slot 0 is skipped as in buttons.
	 */
	ChartRow extraButtons[];
	
	/**
	 * Title passed to detailPanel.setCollapsed when edit mode collapses or expands the list.
	 */
	protected String emptyTitle;

	/**
	 * Widths passed with the column menu in onTouch; entries 2 and 3 are -1 outside layout 0.
	 */
	int columnWidths[];
	
	/**
	 * Selected row index kept between touches; -1 after a key-up in the search field, meaning no
	 * row.
	 */
	int cursor;
	
	/**
	 * Last tab taken from Config.defaultTab; onDataAt compares against it so the tab only resets
	 * when that default changes.
	 */
	int savedIndex;
	
	/**
	 * Starts on the root screen (kind 12) with no folder; currentName stays null until setLevel
	 * runs, which onDataAt does from Config.lastFolder.
	 */
	public VW() {
		tier = 22;
		createScroller(0);
		index = 1;
		kind = 12;
		lastUpdate = -1L;
		cursor = -1;
		// The list panel reports back here, and onTouch handles it as the source detailPanel.
		detailPanel = new ListPainterBase();
		detailPanel.setListener((EventSink) this);
		detailPanel.showScrollbar = true;
		detailPanel.useHighlight = true;
		nameField = ChartRow.createParentItem((EventSink) this);
		buttons = new ChartRow[8];
		// Buttons 1 to 6 take texts[0][3] to texts[0][8], and button 7 takes texts[0][1].
		for (int i = 1; i < buttons.length; i++) {
			buttons[i] = new ChartRow(
				4,
				(i < 7) ? ListTables.texts[0][i + 2] : (i == 7) ? ListTables.texts[0][1] : ListTables.texts[3][0],
				this, 0);
		}
		searchField = new InputField(ListTables.texts[1][0], this);
		searchField.setListener((EventSink) this);
		searchField.setSecondaryListener(this);
		searchField.paddingTop = Font.minRowHeight;
		// The search field's width rule follows Config.inputKind until setLevel applies the
		// folder's kind.
		searchField.mode = InputField.MODE_CODE;
		searchField.popupType = 1;
		searchField.hint = AppConstants.messageTexts[24];
		searchField.hovered = true;
		applyWidth(Config.inputKind, searchField, null);
		renameField = new InputField(ListTables.texts[1][3], this);
		renameField.setListener((EventSink) this);
		renameField.setSecondaryListener(this);
		emptyTitle = ListTables.defaultNames[11];
		addChild(detailPanel);
		// Same defaults that setLevel restores for layout 0.
		columnWidths = new int[4];
		columnWidths[0] = 10;
		columnWidths[1] = 19;
		columnWidths[2] = 17;
		columnWidths[3] = 18;
		atRoot = true;
		ownerView = ChartRow.createParentItem((EventSink) this);
		enabled = true;
	}
	
	/**
	 * Returns the first record of parent for which matchesAny(draft) holds, or null when parent is
	 * null or nothing matches; the list scrolls to it only when isFolder is false and
	 * setSelectedRow is true.
	 */
	GlyphRun findMatchingItem(OrderList parent, boolean isFolder, boolean setSelectedRow, int needKind) {
		if (parent != null) {
			for (int i = 0; i < parent.size(); i++) {
				GlyphRun child = parent.getRecordAt(i);
				if (child != null && child.matchesAny(draft)) {
					if (!isFolder && setSelectedRow) {
						detailPanel.revealItem(child);
					}
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * While editing, a hit on either input field resolves to the touch state of the
	 * lowest-numbered button that has a parentWidget, and a hit on button i resolves to button
	 * i+1's when that one has a parentWidget. Every other case goes to the root host, or gives
	 * null without one.
	 */
	@Override
	public HitSpot dispatchHit(Component obj, HitSpot s, int x, boolean selectByCenter) {
		if (editing) {
			if ((obj == searchField) || (obj == renameField)) {
				for (int i = 1; i < 8; i++) {
					if (buttons[i].parentWidget != null) {
						return buttons[i].touchState;
					}
				}
			}
			for (int i = 1; i < 8; i++) {
				if (obj == buttons[i] && i + 1 < buttons.length && buttons[i + 1].parentWidget != null) {
					return buttons[i + 1].touchState;
				}
			}
		}
		Desktop parentHost = findRootHost();
		return (parentHost != null) ? parentHost.dispatchHit(obj, s, x, true) : null;
	}
	
	/**
	 * Gives messageTexts[32] only for hotspots with id 1024 or more and index 0 or below whose
	 * record, or its sibling when it has one, has bit 0 of flagsA set; otherwise returns null.
	 */
	@Override
	public String textFor(HitSpot selectedHotspot, Object value) {
		if (value != null && selectedHotspot.id >= 1024 && selectedHotspot.index <= 0) {
			Object item;
			if (((GlyphRun) value).sibling != null) {
				item = ((GlyphRun) value).sibling;
			} else {
				item = value;
			}
			if (item != null && (((GlyphRun) item).flagsA & 1) != 0) {
				return AppConstants.messageTexts[32];
			}
		}
		return null;
	}
	
	/**
	 * Button i needs editing and i at least 2 in mode 0, or at least 1 otherwise; button 7 is then
	 * always shown, 5 and 6 only in their own mode, and the rest only in mode 0. So mode 0 shows
	 * 2, 3, 4 and 7, mode 5 shows 5 and 7, mode 6 shows 6 and 7, and mode 3 shows only 7.
	 */
	protected void applyMode(int newMode) {
		int first_button_id;
		boolean mode_changed = (newMode != mode);
		mode = newMode;
		first_button_id = (mode != 0 ? 1 : 2);
		for (int i = 1; i < 8; i++) {
			showChild(buttons[i], (editing && (i >= first_button_id) && (
				(i == 7) ||
				 ( ((i != 5) && (i != 6))
					? (newMode == 0)
					: (newMode == i) ) ) ));
		}
		ChartRow xbs[] = extraButtons;
		if (xbs != null) {
			for (int i = 1; i < xbs.length; i++) {
				if (xbs[i] != null) {
					showChild(xbs[i], (editing) && (newMode == 0));
				}
			}
		}
		// The rename field belongs to modes 5 and 6.
		showChild(renameField, (editing) && (newMode >= 5));
		if ((newMode == 3) || (newMode == 0)) {
			searchField.setFocusable(true);
		}
		// Mode 3 needs a draft to fill, and it sizes the search field from the current folder's
		// table.
		if (newMode == 3) {
			if (draft == null) {
				draft = new Order();
			}
			applyWidth(0,
				searchField, Config.engine.getOrCreateTable(kind, currentName, false, false));
		}
		// The name field is focusable only outside edit mode.
		nameField.setFocusable(!editing);
		invalidate();
		// setBounds places buttons by mode, so bounds are recomputed only when the mode really
		// changed.
		if (mode_changed) {
			relayoutBounds();
		}
	}
	
	/**
	 * The list takes the left half while editing and the full width otherwise, with the fields and
	 * buttons in the right half. Row height is a quarter of the height left after one gap, clamped
	 * to Font.minRowHeight and Font.maxRowHeight; tall_buttons means three rows and seven gaps
	 * still fit. Example with height 400 and glyphHeight 10, if the clamps allow it: avail_height
	 * is 97, and 291 + 70 < 400 gives the tall layout.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		int split_xpos = (width >> 1);
		int ys = Font.glyphHeight;   // a gap as PG's editor keeps (Font.gap is a caption's row)
		int yb = Font.margin;
		int ym = Font.inset;
		int avail_height = ((height - ys) / 4);
		if (avail_height > Font.maxRowHeight) {
			avail_height = Font.maxRowHeight;
		}
		if (avail_height < Font.minRowHeight) {
			avail_height = Font.minRowHeight;
		}
		detailPanel.setBounds(0, 0, editing ? split_xpos - yb : width, height);
		boolean addAreaVisible = (mode != 0);
		boolean tall_buttons = (avail_height * 3 + ys * 7 < height);
		int col_width = (tall_buttons && (split_xpos > (Font.unit * 6))
			? Font.unit * 6 : split_xpos) - ys;
		// top is where the button rows start, below the fields in edit mode.
		int top;
		if (editing) {
			// Short layout: the fields take one row and carry the caption on the left, so
			// paddingLeft is the caption width plus two gaps.
			if (!tall_buttons) {
				for (int i = 0; i < 2; i++) {
					InputField field = (i == 0) ? searchField : renameField;
					field.setBounds(
						split_xpos,
						ys,
						col_width,
						avail_height - ym);
					field.paddingTop = 0;
					field.marginTop = 2;
					field.paddingLeft =
						Font.stringWidthAt(4, 0, field.caption)
						+ ys + ys;
				}
				top = avail_height + yb;
			} else {
				// Tall layout: the fields take two rows, with the caption above the text through
				// paddingTop.
				for (int i = 0; i < 2; i++) {
					InputField field = (i == 0) ? searchField : renameField;
					field.setBounds(
						split_xpos,
						0,
						col_width,
						avail_height + avail_height - ym);
					field.marginTop = 0;
					field.paddingLeft = 0;
					field.paddingTop = avail_height - ys;
				}
				top = avail_height * 2 + yb;
			}
		} else {
			top = 0;
		}
		// A button row is one row plus a gap high, and a button's height by is Font.unit plus half
		// of what dy leaves beyond it; with dy 107 and unit 20 that is 63.
		int dy = avail_height + ys;
		int by = Font.unit + (dy - Font.unit) / 2;
		int firstButton = addAreaVisible ? 1 : 2;
		ChartRow xbs[] = extraButtons;
		// Extra buttons stack in a column right of the fields, only in modes 0 and 1.
		if (editing && (mode < 2) && (xbs != null)) {
			int j = 0;
			for (int i = 1; i < xbs.length; i++) {
				if (xbs[i] != null) {
					int xa = col_width + ys + ys;
					xbs[i].setBounds(
						split_xpos + xa,
						j * by,
						Math.min(Font.leftFonts[0].glyphWidth * 24, width - col_width - split_xpos),
						by);
					j++;
				}
			}
		}
		int cmaxw = width - split_xpos - Font.margin;
		int maxw = Font.unit * 6;
		// li is the button's slot. In modes 5 and 6 it is i - mode + 1, so the mode's own button
		// lands in slot 1 and button 7 in slot 3 or 2; otherwise button 7 takes slot 5, right
		// after buttons 2 to 4.
		for (int i = firstButton; i < 8; i++) {
			int li = (mode >= 5) ?
				(i - mode + 1) : (i > 6 ? i - 2 : i);
			// Two columns when rows are short and the right side is wider than six units: odd
			// slots go left and even slots right, two per row, so in mode 0 slots 2 and 3 share
			// row 0 and slots 4 and 5 share row 1.
			if (!tall_buttons && (cmaxw > Font.unit * 6)) {
				int xai = (li + 1) % 2;
				int xa = Math.min(maxw, cmaxw >> 1);
				buttons[i].setBounds(
					xai * (xa + ys) + split_xpos,
					(li - firstButton) / 2 * dy + top,
					xa - ys,
					by);
			} else {
				// One column otherwise, with an extra Font.spacing from slot 5 on, which sets
				// button 7 apart in mode 0.
				int row_rank = li / 5;
				buttons[i].setBounds(
					split_xpos,
					(li - firstButton) * dy + (row_rank * Font.spacing + top),
					Math.min(maxw, cmaxw),
					by);
			}
		}
	}

	/**
	 * The two result folders are not shown here: with a kind of 0 or more they open a VR window
	 * through a URL ending in "&k=" and the folder. Any other folder takes effect only when kind
	 * or folder differ from the current ones, and then titles, layout, tab, sort and filter are
	 * updated before reload.
	 */
	@Override
	protected void setLevel(int newKind, String folder, boolean rebuild) {
		int defaultSortMode = 2;
		if (!ListTables.firstResultFolder.equals(folder) && !ListTables.secondResultFolder.equals(folder)) {
			if ((newKind >= 0 && newKind != kind)
				|| (folder != null && !folder.equals(currentName))) {
				// Kind 12 is the root screen; its folder names skip Config.resolveAlias.
				boolean createRootScreen = (12 == newKind);
				String nn = createRootScreen ? null : Config.resolveAlias(folder);
				if (null == nn) {
					nn = folder;
				}
				// A kind-4 list gets updateListParam "C" false when left and true when entered;
				// reset and onEnabledChanged make the same call.
				if (4 == kind) {
					Config.engine.updateListParam(kind, currentName, "C", false, false, this);
				}
				displayName = nn;
				currentName = folder;
				kind = newKind;
				int newLayout;
				if (!createRootScreen) {
					Config.selectKind(newKind);
					applyWidth(newKind, searchField, null);
					if (4 == newKind) {
						Config.engine.updateListParam(newKind, folder, "C", true, false, this);
						newLayout = 2;
					} else if (!RequestNames.commandNames[20].equals(folder)
						&& !RequestNames.commandNames[21].equals(folder)) {
						newLayout = 0;
					} else {
						newLayout = 1;
					}
				} else {
					newLayout = Config.layoutOf(folder);
					if (Config.rootKind > 0) {
						applyWidth(Config.rootKind, searchField, null);
					}
				}
				// session is what parseUrl compares against and applies through setLevel.
				if (session == null) {
					session = new GlyphRun(newKind, folder);
				} else {
					session.name = folder;
					session.typeIndex = newKind;
				}
				String folderTitle = createRootScreen ? ListTables.defaultNames[18] : Config.kindLabel(newKind);
				if (folderTitle == null) {
					folderTitle = Engine.nameForId(newKind);
				}
				// When nameField has zero width, layoutChild puts the whole title in ownerView, so
				// it gets the folder name in place of the kind label.
				final String leftString = (nameField.bounds[2] == 0)
					? nn : folderTitle;
				ownerView.setName(leftString);
				ownerView.invalidate();
				nameField.setName(nn);
				nameField.invalidate();
				// The column layout is reloaded only when it changes, along with tier and
				// columnWidths. Layout 0 restores the default tab in styles 0 and 3; the others
				// drop to tab 0 from styles above 1, since setSelectedTab allows tabs over 1 only
				// in layout 0.
				if (newLayout != layoutMode) {
					layoutMode = newLayout;
					if (newLayout == 0) {
						tier = 22;
						columnWidths[0] = 10;
						columnWidths[1] = 19;
						columnWidths[2] = 17;
						columnWidths[3] = 18;
						if ((style == 0) || (style == 3)) {
							setSelectedTab(savedIndex = Config.defaultTab);
						}
					} else {
						tier = newLayout == 1 ? 9 : 21;
						columnWidths[0] = 10;
						columnWidths[1] = 19;
						columnWidths[2] = -1;
						columnWidths[3] = -1;
						if (style > 1) {
							setSelectedTab(0);
						}
					}
					detailPanel.loadLayout(
						ListTables.columnSets[newLayout],
						style, true);
				}
				String title = displayName;
				if (nameField.bounds[2] == 0) {
					ownerView.setName(title);
					ownerView.invalidate();
				}
				nameField.setName(title);
				nameField.invalidate();
				setText(title);
				// Entering or leaving the root screen changes the header that layoutChild builds,
				// so the root host relayouts.
				if (atRoot != createRootScreen) {
					atRoot = createRootScreen;
					Desktop root = findRootHost();
					if (root != null) {
						root.relayout();
					}
				}
				// Fixed folders get sort style -1 and the rest get 2.
				int fixedIndex = Config.indexOf(folder, ListTables.fixedFolders);
				detailPanel.model.setStyle(fixedIndex >= 0 ? -1 : defaultSortMode);
				// When applyFilter returns true, the selection is pushed through parseUrl.
				if (detailPanel.applyFilter(newKind, folder)) {
					parseUrl(detailPanel.model.getSelected(), true);
				}
				if (createRootScreen) {
					Config.lastFolder = folder;
				}
				// rebuild comes in true from a folder-menu pick or a rename.
				if (rebuild) {
					refreshIfActive();
				}
				reload();
				invalidate();
			}
		} else if (newKind >= 0) {
			String virtual_url = String.valueOf(AppConstants.messageTexts[
				ListTables.firstResultFolder.equals(folder)
				? 35 : 36])
				+ Engine.nameForId(newKind)
				+ "&k=" + folder;
			Config.showWindow((ResultView) VC.createOrReuse("VR", virtual_url, null), "VR", virtual_url);
		}
	}

	/**
	 * The filter text comes from Config.applyFilter for this view's session.
	 */
	@Override
	public void appendText(TextBuilder filter) {
		Config.applyFilter(this, session, filter);
	}
	
	/**
	 * After the base handling, list state loads from the response's "v" entry; precision 4 applies
	 * when engine URL 35 contains the character '7'.
	 */
	@Override
	public void onResult(ObjectHashMap response, String location) {
		super.onResult(response, location);
		detailPanel.loadState(response, "v");
		detailPanel.host = this;
		detailPanel.model.active = true;
		detailPanel.model.caption = "D";
		String classSymbols = Config.engine.getUrl(35);
		if ((classSymbols != null) && (classSymbols.indexOf('7') >= 0)) {
			detailPanel.model.setPrecision(4);
		}
	}
	
	/**
	 * A pick from the search field, given as a record payload or as typed text, is stored when
	 * Config.isSymbol accepts it. A folder-menu pick saves a dirty table and opens the folder, and
	 * a pick from mainWidget's menu selects a column tab or runs an edit command.
	 */
	@Override
	public void onKeyDown(Event event) {
		Object source = event.getSource();
		String name = event.getText();
		if (source == searchField) {
			GlyphRun v = (GlyphRun) event.getPayload();
			if (draft == null) {
				draft = new Order();
			}
			String filter = (v == null)
				? searchField.getName2() : v.name;
			// Typed text is parsed into the draft, while a payload record supplies only its kind
			// and name.
			if (Config.isSymbol(Config.cleanSymbol(filter))) {
				if (v != null) {
					draft.setName(v.typeIndex, filter);
				} else {
					Config.parseRecord(filter, searchField.savedBr, draft);
				}
				draft.setNumber(0, (double) draft.typeIndex);
				draft.setSegment(1, draft.name);
				draft.fullName = null;
				// Moves a non-root view to the root screen first, so the table fetched below
				// belongs to the folder setLevel just opened.
				if (!atRoot) {
					resetToHome();
				}
				OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, true);
				table.markTag(Engine.CODE_LS, true);
				GlyphRun record = new Order();
				((Order) record).copyFrom(draft);
				record.typeIndex = draft.typeIndex;
				record.name = draft.name;
				dirty = true;
				// Kind 39 and kinds of 0 or below send no change request.
				if (record.typeIndex > 0 && 39 != record.typeIndex) {
					Config.engine.processFlag(record.typeIndex, false);
					Config.engine.requestChangesNow(record.typeIndex, record.name, Engine.CODE_SB);
				}
				int existingIndex = table.indexOfFrom(record, 0);
				// An existing copy is removed wherever it sits. The new record is then inserted at
				// index 0.
				if (existingIndex >= 0) {
					table.removeAt(existingIndex);
				}
				table.addRecordAt(record, true, 0);
				// Every table change here sets minValue to ++Engine.nextSequence before reload.
				table.minValue = ++Engine.nextSequence;
				reload();
				detailPanel.scrollOffset = 0;
				detailPanel.revealItem(record);
				// cursor follows the new row, so the next touch acts on it.
				cursor = detailPanel.selectedIndex;
				detailPanel.invalidate();
				Config.save(table);
				searchField.setName("");
				draft = null;   // the pick is in the list: the emptied field holds no draft, as after a commit
				parseUrl(table, true);
			}
		} else if (source == folderMenu) {
			// A table left dirty is saved before another folder opens; picking the current folder
			// again changes nothing.
			if (dirty) {
				dirty = false;
				Config.save(Config.engine.getOrCreateTable(kind, currentName, false, false));
			}
			if (name != null && !name.equals(currentName)) {
				selectedItem = null;
				setLevel(kind, name, true);
			}
		} else if (source == mainWidget) {
			// A name equal to a column label selects that tab, and savedIndex takes
			// Config.defaultTab so onDataAt does not switch the tab back.
			String[] columns = detailPanel.getLabels();
			boolean matched = false;
			if (columns != null && name != null) {
				for (int i = 0; i < columns.length; i++) {
					if (name.equals(columns[i])) {
						savedIndex = Config.defaultTab;
						setSelectedTab(i);
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				// texts[9][0] enters edit mode; texts[9][2] and texts[9][4] go straight to the
				// rename step, entering edit mode by hand if needed, and texts[9][4] finishes with
				// apply, giving mode 5.
				if (ListTables.texts[9][0].equals(name)) {
					if (!editing) {
						toggleEditMode();
					}
				} else if ((ListTables.texts[9][2].equals(name)) || (ListTables.texts[9][4].equals(name))) {
					resetToHome();
					if (!editing) {
						editing = true;
						detailPanel.setCollapsed(emptyTitle, true, null);
					}
					finishEdit(ListTables.texts[9][4].equals(name));
					updateButtons();
				} else {
					super.onKeyDown(event);
				}
			}
		} else if ((source != null) && (source == rootMenu)) {
			// A pick from the root menu goes to resetTo with its name.
			resetTo(name);
		}
	}
	
	/**
	 * A commit through button 1, or through the scroller while a draft and filter text exist,
	 * first finishes any rename and then inserts the draft next to the selected row. The other
	 * buttons move, delete, close or finish, and a touch on the list loads a row, runs an action
	 * or opens the row menu.
	 */
	@Override
	public void onTouch(ActionEvent event) {
		Object selected = event.getSource();
		// cursor may change below, so the index from the start of the touch is kept.
		int saveCursor = cursor;
		String filterValue = Config.cleanSymbol(searchField.getName2());
		if ((selected == buttons[1]) ||
			((draft != null) &&
				(filterValue != null && filterValue.length() > 0)
				&& selected == scroller)) {
			boolean many_changes_started;
			// Modes 5 and 6 settle the rename before the draft is handled.
			boolean renamingFolder = (mode >= 5);

			if (renamingFolder) {
				String newName = renameField.getName2();
				if (newName != null) {
					newName = newName.trim();
					// Same name rules as finishEdit: a blank name or the folder list's own name
					// becomes defaultNames[12].
					if (newName.equals(RequestNames.commandNames[0])) {
						newName = ListTables.defaultNames[12];
					}
				}
				if (newName == null || newName.length() == 0) {
					newName = ListTables.defaultNames[12];
				}
				// In mode 6 commitRename does the renaming; in mode 5 the typed folder is opened
				// first.
				if (mode != 6) {
					setLevel(kind, newName, true);
				}
				commitRename();
				if (editing) {
					applyMode(0);
				}
			}
			OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, true);
			table.markTag(Engine.CODE_LS, true);
			GlyphRun row = itemAt(saveCursor);
			Order record_dr0 = (row instanceof Order)
				? (Order) row : null;
			if (draft == null) {
				draft = new Order();
			}
			// Without filter text nothing is inserted, and the draft is just dropped below.
			if ((filterValue != null) && filterValue.length() > 0) {
				// The selected row only counts if it matches the draft; an insert happens only in
				// mode 0 with a named draft that no selected row matches.
				if (record_dr0 != null && !record_dr0.matchesAny(draft)) {
					record_dr0 = null;
				}
				if (!renamingFolder && (mode == 0) && (draft != null)
					&& (draft.name != null) && (draft.name.length() > 0)
					&& (record_dr0 == null)) {
					Order record_dr = new Order();
					record_dr.copyFrom(draft);
					record_dr.typeIndex = draft.typeIndex;
					record_dr.name = draft.name;
					dirty = true;
					// The anchor is the row at the saved cursor, or at the list selection when the
					// cursor is -1, kept only if it matches the new record; its link is used for
					// the table index when it has one.
					GlyphRun anchor = detailPanel.getItemAt(saveCursor == -1 ? detailPanel.selectedIndex : saveCursor);
					if (anchor != null && !anchor.matchesAny(record_dr)) {
						anchor = null;
					}
					if (record_dr.typeIndex <= 0) {
						Config.parseRecord(record_dr.name, 0, record_dr);
					}
					if (record_dr.typeIndex != 39) {
						Config.engine.processFlag(record_dr.typeIndex, false);
						Config.engine.requestChangesNow(record_dr.typeIndex, record_dr.name, Engine.CODE_SB);
					}
					int i;
					if ((anchor != null) && (anchor.link != null)) {
						i = table.indexOf(anchor.link);
					} else {
						i = table.indexOf(anchor);
					}
					// Without a table index, the list's selection index becomes the insert
					// position.
					if (i == -1) {
						i = detailPanel.selectedIndex;
					}
					int chk = 0;
					// drop older copies above the insert position, keeping those that still carry a value
					while ((chk = table.indexOfFrom(record_dr, chk)) >= 0) {
						// Example: insert position 3 and a copy at 1 whose value 2 is zero: the
						// copy is removed, i drops to 2, and the new record goes in at 2; with a
						// nonzero value the old copy is first put back at 2.
						if (chk < i) {
							GlyphRun old = table.getRecordAt(chk);
							if (old != null) {
								table.removeAt(chk);
								--i;
								if (old instanceof Order && ((Order) old).getValue(2) != 0.0) {
									table.addRecordAt(old, false, i);
								}
							}
						}
						chk++;
					}
					table.addRecordAt(record_dr, true, i);
					table.minValue = ++Engine.nextSequence;
					reload();
					detailPanel.revealItem(record_dr);
					cursor = detailPanel.selectedIndex;
					detailPanel.invalidate();
					parseUrl(table, true);
				}
				many_changes_started = true;
			} else {
				many_changes_started = false;
			}
			// After a commit with filter text the field is cleared and setLevel runs with the
			// current kind and folder.
			if (many_changes_started) {
				searchField.setName("");
				setLevel(kind, currentName, false);
			}
			// The draft ends with the commit in every case, and mode returns to 0 when a row was
			// selected.
			draft = null;
			searchField.setFocusable(true);
			reload();
			if (saveCursor >= 0) {
				applyMode(0);
			}
			nameField.invalidate();
			relayoutBounds();
			if (selected == buttons[1]) {
				return;
			}
		}
		// Outside edit mode the scroller opens the column and command menu with labels from
		// detailPanel and widths from columnWidths; inside edit mode it leaves edit mode.
		if (selected == scroller) {
			if (editing) {
				toggleEditMode();
			} else {
				Config.protocol.addBatch(mainWidget, this, null, null, null,
					scroller.absoluteBounds[0],
					scroller.bounds[3] + scroller.absoluteBounds[1],
					detailPanel.getLabels(), null, ListTables.texts[9], 0, 0, false, columnWidths);
			}
		} else if (selected == buttons[1]) {
			if (draft == null) {
				draft = new Order();
			} else {
				draft.clearAll();
			}
			if (buttons[5].getName2().equals(searchField.getName2())) {
				searchField.setName("");
			}
			if (saveCursor >= 0) {
				Order v = (Order) itemAt(saveCursor);
				if (v != null) {
					draft.copyFrom(v);
					draft.typeIndex = v.typeIndex;
					draft.name = v.name;
					draft.fullName = null;
					searchField.setName(v.name);
					applyWidth(v.typeIndex, searchField, null);
				}
			}
		} else if (selected == buttons[4]) {
			// Deletes the row at the saved cursor unless a draft exists that it does not match,
			// else the first row matching the draft, else the first list row. A table left with
			// one kind-39 record is emptied; the selection then moves up one row unless it is at
			// model.rowOffset, and the draft takes the row now selected.
			OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, false);
			GlyphRun row = itemAt(saveCursor);
			if ((row != null) && (draft != null) && (!row.matchesAny(draft))) {
				row = null;
			}
			if (row == null) {
				row = findMatchingItem(table, false, false, (draft == null) ? -1 : (int) draft.getValue(2));
			}
			if (row == null && table.size() > 0) {
				row = detailPanel.getItemAt(0);
			}
			if (row != null) {
				selectedItem = row;
				table.removeObject(row);
				if (table.size() == 1) {
					GlyphRun only = table.getRecordAt(0);
					if (only != null && 39 == only.typeIndex) {
						table.removeObject(only);
					}
				}
				Config.save(table);
				dirty = true;
				searchField.setName("");
				searchField.setFocusable(true);
				table.minValue = ++Engine.nextSequence;
				reload();
				if ((saveCursor > 0) && (saveCursor > detailPanel.model.rowOffset)) {
					saveCursor--;
					cursor = saveCursor;
					detailPanel.selectedIndex = saveCursor;
				}
				GlyphRun next = itemAt(saveCursor);
				if ((draft != null) && (next != null)) {
					if (next instanceof Order) {
						draft.copyFrom((Order) next);
					}
					draft.typeIndex = next.typeIndex;
					draft.name = next.effective().name;
				}
			}
			invalidate();
		} else if ((selected == buttons[2]) || (selected == buttons[3])) {
			// Moves the selected row up (button 2) or down (button 3) by taking its record out and
			// inserting it at the neighbour's table index; nothing moves from the first row up or
			// the last row down. The lock on table.records is held across the lookups and the
			// move.
			OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, false);
			if (table != null) {
				synchronized (table.records) {
					GlyphRun srcRow = detailPanel.getItemAt(saveCursor);
					if (srcRow != null) {
						GlyphRun destRow = null;
						if ((saveCursor > 0) && (selected == buttons[2])) {
							saveCursor--;
							destRow = detailPanel.getItemAt(saveCursor);
						} else if ((saveCursor < detailPanel.rowCount - 1)
							&& (selected == buttons[3])) {
							saveCursor++;
							destRow = detailPanel.getItemAt(saveCursor);
						}
						if (destRow != null) {
							int i = table.indexOf(
								(destRow.link != null) ? destRow.link : destRow);
							dirty = true;
							if (srcRow.link != null) {
								srcRow = srcRow.link;
							}
							if (srcRow != null) {
								// Index lookups use a row's link when it has one.
								table.addRecordAt((GlyphRun) table.removeAt(table.indexOf(srcRow)), false, i);
							}
							table.minValue = ++Engine.nextSequence;
							reload();
							detailPanel.revealItem(srcRow);
							cursor = detailPanel.selectedIndex;
							invalidate();
						}
					}
				}
			}
		} else if (selected == buttons[7]) {
			// Closing clears dirty first, so toggleEditMode does not save on the way out.
			mode = 0;
			dirty = false;
			toggleEditMode();
		} else if ((selected == buttons[5]) || (selected == buttons[6])) {
			// Button 5 finishes with apply, button 6 without.
			finishEdit(selected == buttons[5]);
		} else if (selected == detailPanel) {
			// A touch on the list sets cursor to the selection, and the row at that index replaces
			// the hotspot's own record.
			Object obj = event.getPayload();
			if (obj instanceof HitSpot) {
				HitSpot spot = (HitSpot) obj;
				Object tag = spot.tag;
				GlyphRun row = null;
				int selectedIndex = detailPanel.selectedIndex;
				cursor = selectedIndex;
				boolean showMenu;
				if (tag instanceof GlyphRun) {
					if (tag instanceof GlyphRun) {
						row = (GlyphRun) tag;
					}
					if (selectedIndex >= 0) {
						row = itemAt(selectedIndex);
					}
					Config.postEvent(32, row);
					if (kind == 12) {
						Config.lastFolder = displayName;
					}
					String action = spot.label;
					// The defaultNames[17] action deletes the row and saves at once; any other
					// action label is cleared on the hotspot before Config.runAction runs it.
					if (ListTables.defaultNames[17].equals(action)) {
						OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, false);
						detailPanel.remove(row);
						if (row != null) {
							table.removeObject(row);
							table.minValue = ++Engine.nextSequence;
							Config.save(table);
							reload();
						}
						return;
					}
					if (action != null) {
						spot.label = null;
						Config.runAction(this, action, tag, null, spot, false, true, false);
						return;
					}
					// In modes 0 and 3 the touched row becomes the draft and fills the search
					// field; other edit modes do nothing more, and outside edit mode the row menu
					// opens with getStrings.
					if (editing) {
						if ((mode != 3) && (mode != 0)) {
							showMenu = false;
						} else {
							if (draft == null) {
								draft = new Order();
							}
							if (row != null) {
								if (row instanceof Order) {
									draft.copyFrom((Order) row);
								}
								draft.typeIndex = row.typeIndex;
								draft.name = row.effective().name;
							}
							draft.fullName = null;
							searchField.setName(draft.name);
							applyWidth(draft.typeIndex, searchField, null);
							searchField.setFocusable(true);
							applyMode(mode);
							invalidate();
							showMenu = false;
						}
					} else {
						showMenu = true;
					}
				} else {
					showMenu = true;
				}
				if (showMenu) {
					Config.rootScreen.showItems((HitSpot) obj, event.getClicks(), this, getStrings(spot, false),
						true, false, 0, 4064);
				}
			}
		}
		handlingEvent = false;
	}
	
	/**
	 * Adds the name field and scroller to the container; the owner label and search field are
	 * shown there only outside edit mode.
	 */
	@Override
	public void hideChild(Component container) {
		container.addChild(nameField);
		container.addChild(scroller);
		container.showChild(ownerView, !editing);
		container.showChild(searchField, !editing);
	}

	/**
	 * The scroller takes an icon-wide column at the right. Outside edit mode the search field,
	 * owner label and name field share the rest; in edit mode the name field takes all of it.
	 */
	@Override
	public void layoutChild(Component frame, int width, int height, int left, Component host) {
		int ir = Font.iconSize;
		scroller.setBounds(width - ir, 0, ir, height);
		int right = width - ir;
		if (!editing) {
			int it = Font.glyphHeight;
			int step = ir >> 2;
			int minWidth = ir << 1;
			int free = right - minWidth - left;
			int fieldWidth;
			// The search field grows from two icon widths in quarter-icon steps, staying under
			// three icon widths and leaving more than one icon free; with iconSize 32 and room to
			// spare it goes 64, 72, 80, 88.
			for (fieldWidth = minWidth; free - (fieldWidth + step) > ir && fieldWidth + step < minWidth + ir; fieldWidth += step) {
			}
			int extra;
			// extra is negative when less than an icon width would remain, and it shrinks the
			// field to leave exactly that.
			if (right - fieldWidth - left < ir) {
				extra = right - fieldWidth - left - ir;
			} else {
				extra = 0;
			}
			searchField.paddingTop = 0;
			searchField.paddingLeft = 0;
			searchField.setBounds(left, Font.inset, fieldWidth + extra, height - it);
			int labelLeft = fieldWidth + extra + left;
			int labelWidth = extra + fieldWidth + Font.iconSize;
			// The shift binds after the subtraction, so the limit is half of right - labelLeft.
			if (labelWidth > right - labelLeft >> 1) {
				labelWidth = right - labelLeft >> 1;
			}
			// With under ten icon widths left, the owner label takes it all and shows the folder
			// name, and the name field gets zero width, which setLevel checks.
			if (right - labelLeft < ir * 10) {
				ownerView.setBounds(labelLeft, 0, right - labelLeft, height);
				nameField.setBounds(right, 0, 0, 0);
				ownerView.setName(nameField.getName2());
			} else {
				ownerView.setBounds(labelLeft, 0, labelWidth, height);
				int nameLeft = labelWidth + labelLeft;
				nameField.setBounds(nameLeft, 0, right - nameLeft, height);
				String title = atRoot ? ListTables.defaultNames[18] : Config.kindLabel(kind);
				if (title == null) {
					title = Engine.nameForId(kind);
				}
				ownerView.setName(title);
			}
		} else {
			nameField.setBounds(left, 0, right - left, height);
		}
	}
	
	/**
	 * Acts only while repaintable. A view without a folder opens Config.lastFolder on the root
	 * screen, a changed Config.defaultTab is applied in styles 0 and 3, only value 22 reaches the
	 * model, and a nonzero value pushes the selection through parseUrl. parseUrl and reload call
	 * this with 0, which stops there, so they do not loop.
	 */
	@Override
	public void onDataAt(Object obj, long value) {
		if (repaintable) {
			if (currentName == null) {
				String last = Config.lastFolder;
				if (last != null) {
					setLevel(12, last, false);
				}
			}
			if (detailPanel.model != null) {
				int count = Config.defaultTab;
				if (savedIndex != count && ((style == 0) || (style == 3))) {
					savedIndex = count;
					setSelectedTab(count);
				}
				if (value == 22L) {
					detailPanel.model.onDataAt(obj, value);
				}
				long v = detailPanel.model.lastSync;
				if (checkTimeout(v, value)) {
					lastUpdate = v;
					invalidate();
				}
				if (value != 0L && detailPanel.model != null) {
					parseUrl(detailPanel.model.getSelected(), false);
				}
			} else {
				invalidate();
			}
		}
	}

	/**
	 * The first call runs the base parseUrl and setCaption once. After that, the payload's
	 * effective record replaces session when it does not match it, and setLevel applies session;
	 * onDataAt(null, 0) then refreshes without calling back here.
	 */
	@Override
	public void parseUrl(Object payload, boolean force) {
		boolean triggerUpdate;
		if (!initialized) {
			super.parseUrl(payload, force);
			setCaption(url);
			initialized = true;
			triggerUpdate = true;
		} else {
			triggerUpdate = false;
		}
		if (payload != null) {
			GlyphRun v = ((GlyphRun) payload).effective();
			if ((session == null) || (!session.matchesAny(v))) {
				session = new GlyphRun(v);
				triggerUpdate = true;
			}
		}
		if (triggerUpdate && session != null) {
			setLevel(session.typeIndex, session.name, false);
		}
		onDataAt(null, 0L);
	}
	
	/**
	 * Outside edit mode, with ChartView2.current set, a path holding "ie=Y" whose "k" parameter
	 * equals messageTexts[29] opens the record named by the "c" parameter when its kind is above
	 * 0, and then toggles edit mode.
	 */
	@Override
	public void setCaption(String path) {
		if (!editing && path != null && path.indexOf("ie=Y") >= 0) {
			String folder = Config.extractParam(path, "k");
			if (ChartView2.current != null && AppConstants.messageTexts[29].equals(folder)) {
				GlyphRun v = new GlyphRun(Engine.internName(Config.extractParam(path, "c")), folder);
				if (v != null && v.name != null && v.typeIndex > 0) {
					setLevel(v.typeIndex, v.name, false);
				}
				toggleEditMode();
			}
		}
	}
	
	/**
	 * A dirty, non-empty table is saved, and its folder is added to the folder list
	 * (commandNames[0]) and made Config.lastFolder if not already listed. From mode 0 the rename
	 * field opens, in mode 5 empty with apply and in mode 6 with the current name without. In mode
	 * 5 with apply the typed name is opened; otherwise the rename is committed and mode returns to
	 * 0.
	 */
	void finishEdit(boolean apply) {
		int desiredMode = 5;
		String cat_native = currentName;
		if (dirty && cat_native != null) {
			dirty = false;
			OrderList table = Config.engine.getOrCreateTable(kind, currentName, false, false);
			if (table != null && table.size() > 0) {
				Config.save(table);
				OrderList folders = Config.engine.getOrCreateTable(kind, RequestNames.commandNames[0], false, true);
				folders.dirty = true;
				if (folders.records.indexOf(cat_native) < 0) {
					folders.addKey(cat_native);
					Config.lastFolder = cat_native;
				}
			}
		}
		if (mode == 0) {
			if (!apply) {
				desiredMode = 6;
				renameField.setName(currentName);
			} else {
				renameField.setName("");
			}
			renameField.paddingTop = Font.unit;
			renameField.paddingLeft = 0;
			applyMode(desiredMode);
		} else if (apply && mode == 5) {
			String newName = renameField.getName2();
			if (newName != null) {
				newName = newName.trim();
				if (newName.equals(RequestNames.commandNames[0])) {
					newName = ListTables.defaultNames[12];
				}
			}
			if (newName == null || newName.length() == 0) {
				newName = ListTables.defaultNames[12];
			}
			commitRename();
			editing = false;
			toggleEditMode();
			selectedItem = null;
			setLevel(kind, newName, true);
		} else {
			commitRename();
			applyMode(0);
		}
	}
	
	// reorders a dragged row within the list, or inserts a row dragged in from elsewhere
	@Override
	public boolean dispatchHit(HitSpot frame, int x, int y, Component source, boolean drop) {
		// Only acts on hotspots with a bit of 0xfe0 in order and a record tag, on the root screen,
		// for drags from outside or at x up to frame.right; otherwise it returns false. On a drop
		// the target is the entry at y less Font.margin: a drag from inside moves the existing
		// record to the target's index, and one from outside removes any copy and inserts the tag
		// there, with a negative index taken as 0.
		boolean process_needed = true;
		boolean changed = false;
		Component outView = frame.owner;
		Object tag = frame.tag;
		boolean inside = (outView != null) && outView.isDescendantOf(this);
		if ((frame.order & 0xfe0) != 0 && tag instanceof GlyphRun) {
			if (atRoot && (!inside || x <= frame.right)) {
				if (drop) {
					Desktop ext = findRootHost();
					if (ext != null) {
						HitSpot supposedSelectedFrame = ext.entryAt(x, y - Font.margin, false);
						OrderList table = Config.engine.getOrCreateTable(kind, currentName, true, true);
						table.markTag(Engine.CODE_LS, true);
						Order scproto = new Order();
						Object targetTag = (supposedSelectedFrame != null)
							? supposedSelectedFrame.tag : null;
						scproto.typeIndex = ((GlyphRun) tag).typeIndex;
						scproto.name = ((GlyphRun) tag).name;
						int n0 = table.indexOfFrom(scproto, 0);
						if (supposedSelectedFrame != frame) {
							if (targetTag instanceof GlyphRun) {
								scproto.typeIndex = ((GlyphRun) targetTag).typeIndex;
								scproto.name = ((GlyphRun) targetTag).name;
							}
							int n1 = table.indexOfFrom(scproto, 0);
							// With a focused row, the index is mapped through findVisibleIndex and
							// the focus is cleared.
							if (detailPanel.focusIndex != -1) {
								n1 = detailPanel.findVisibleIndex(n1);
								detailPanel.clearFocus();
							}
							if (inside && n0 >= 0) {
								table.addRecordAt((GlyphRun) table.removeAt(n0), false, Math.max(0, n1));
								changed = true;
							} else if (!inside) {
								if (n0 >= 0) {
									table.removeAt(n0);
								}
								table.addRecordAt((GlyphRun) tag, false, Math.max(0, n1));
								changed = true;
							}
							if (changed) {
								dirty = true;
								table.minValue = ++Engine.nextSequence;
								reload();
								detailPanel.invalidate();
								Config.save(table);
							}
						}
					}
				}
			} else {
				process_needed = false;
			}
		} else {
			process_needed = false;
		}
		return process_needed;
	}

	/**
	 * Uses action set 1 when Config.isEnabled(7, ...) accepts the row's effective record and the
	 * engine's existing copy is not an Instrument of type 1, else set 0; that type, or 0, also
	 * goes to Config.filterItems.
	 */
	@Override
	public String[] getStrings(HitSpot s, boolean ltSelectedLine) {
		int code = 0;
		GlyphRun item =
			((s != null) && (s.tag instanceof GlyphRun))
			? (GlyphRun) s.tag : null;
		boolean f;
		if (item != null) {
			GlyphRun cache = item.effective();
			f = Config.isEnabled(7, cache);
			GlyphRun owned = Config.engine.findExisting(cache);
			if (owned instanceof Instrument) {
				code = ((Instrument) owned).getType();
			} else {
				code = 0;
			}
			if (code == 1) {
				f = false;
			}
		} else {
			f = false;
		}
		return Config.filterItems(ListTables.actionSets[f ? 1 : 0],
			this, (s == null) ? null : s.tag, code);
	}
	
	/**
	 * ownerView gets the menu from buildMenu. nameField gets the shared folderMenu, filled through
	 * removeItem on the root screen and otherwise with the titles and values stored for the kind's
	 * name, with the current folder selected; any other child gets null.
	 */
	@Override
	public Component findChild(Component parent) {
		Component result;
		if (parent == ownerView) {
			result = buildMenu(parent,
				kind, currentName, atRoot, index, 0);
		} else if (parent == nameField) {
			folderMenu = Config.ensureMenu(folderMenu, this);
			if (atRoot) {
				folderMenu.clearChildren(true);
				removeItem(folderMenu, currentName, index);
			} else {
				String kindName = Engine.nameForId(kind);
				String[] values = (String[]) Config.folderLists[0].get(kindName);
				folderMenu.setItemsAndTitle((String[]) Config.folderLists[1].get(kindName), values, null, null);
				folderMenu.setWidgetType(Config.indexOf(currentName, values));
			}
			folderMenu.setListener(1914, this);
			result = folderMenu;
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Typing drops the saved row, so a commit inserts relative to the list's own selection.
	 */
	@Override
	public void onKeyUp(Event event) {
		if (event.getSource() == searchField) {
			cursor = -1;
		}
	}

	/**
	 * A kind-4 list passes the new state to updateListParam "C" before the base class handles it.
	 */
	@Override
	public void onEnabledChanged(boolean viewStateFlag) {
		if (4 == kind) {
			Config.engine.updateListParam(kind, currentName, "C", viewStateFlag, false, this);
		}
		super.onEnabledChanged(viewStateFlag);
	}

	/**
	 * Reports edit mode as the view's state.
	 */
	@Override
	public boolean hasState() {
		return editing;
	}

	/**
	 * Only leaves edit mode; it never enters it.
	 */
	@Override
	public void toggleState() {
		if (editing) {
			toggleEditMode();
		}
	}
	
	/**
	 * Changes nothing when the tab equals style; tabs above 1 fall back to 0 outside layout 0, so
	 * tab 3 in layout 1 becomes 0. Returns whether the tab changed.
	 */
	public boolean setSelectedTab(int newTab) {
		boolean changed = false;
		if (newTab != style) {
			if ((newTab > 1) && (layoutMode != 0)) {
				newTab = 0;
			}
			style = newTab;
			detailPanel.selectLabel(newTab, true);
			invalidate();
			changed = true;
		}
		return changed;
	}

	/**
	 * In mode 6, renames the folder when the rename field closed with code 10 and holds a new,
	 * non-blank name for which getOrCreateTable(kind, newName, true, false) returns null. The
	 * records move to a table under the cleaned name, the folder list puts that name first, and a
	 * rename request is sent; edit mode then ends. In other modes it only sets dirty when the
	 * table exists, and mode is 0 afterwards in every case.
	 */
	void commitRename() {
		if (mode == 6) {
			String newName = renameField.closeCode == 10
				? renameField.getName2() : null;
			if ((newName != null) && (newName.trim().length() > 0)
				&& (!newName.equals(currentName))
				&& (Config.engine.getOrCreateTable(kind, newName, true, false) == null)) {
				String cleanName = Config.cleanText(newName);
				String oldName = currentName;
				OrderList table_old = Config.engine.getOrCreateTable(kind, currentName, true, false);
				if (table_old != null) {
					OrderList folders = Config.engine.getOrCreateTable(kind, RequestNames.commandNames[0], false, false);
					if (folders != null) {
						folders.records.remove(oldName);
					}
					Config.engine.removeRecord(table_old);
					OrderList table = Config.engine.getOrCreateTable(kind, cleanName, true, true);
					table.reset();
					for (int i = 0; i < table_old.size(); i++) {
						table.addRecord(table_old.getRecordAt(i), false);
					}
					if (folders != null) {
						folders.dirty = true;
						folders.records.insert(0, cleanName);
					}
					Config.lastFolder = cleanName;
					// The request puts the new name after the old one, in path form "/N;" or query
					// form "&N=" as Config.pathStyle selects.
					Config.engine.createRequest(kind,
						Config.renameUrls[Config.pathStyle ? 0 : 1] + oldName
						+ (Config.pathStyle ? "/N;" : "&N=") + cleanName,
						null, false, null);
					selectedItem = null;
					setLevel(kind, cleanName, true);
				}
			}
			editing = false;
			detailPanel.setCollapsed(emptyTitle, false, null);
			updateButtons();
			applyMode(0);
			relayoutBounds();
		} else if (Config.engine.getOrCreateTable(kind, currentName, true, true) != null) {
			dirty = true;
		}
		mode = 0;
	}
	
	/**
	 * lastUpdate is set to -1 before the model reloads; onDataAt then refreshes and parseUrl is
	 * forced with the selection.
	 */
	protected void reload() {
		lastUpdate = -1L;
		detailPanel.model.reload(true);
		onDataAt(null, 0L);
		parseUrl(detailPanel.model.getSelected(), true);
	}

	/**
	 * Passes visibility to both fields before the base class; the footer button icon is 7 when
	 * focused and 11 otherwise.
	 */
	@Override
	public void onVisibilityChanged(boolean focused) {
		searchField.onVisibilityChanged(focused);
		renameField.onVisibilityChanged(focused);
		super.onVisibilityChanged(focused);
		if (footerButton != null) {
			footerButton.setIndex(focused ? 7 : 11);
		}
	}

	/**
	 * In edit mode the search field shows only in modes 0 and 3; the root host relayouts, the
	 * scroller and footer icons are 7 in edit mode, and tooltips come from jumpLabels when it is
	 * set.
	 */
	protected void updateButtons() {
		int plainIcon = 7;
		Desktop root = findRootHost();
		if (editing) {
			if (root != null) {
				root.relayout();
			}
			showChild(searchField, mode == 0 || mode == 3);
		} else {
			showChild(searchField, false);
			root.relayout();
		}
		scroller.setIndex(editing ? 7 : 0);
		if (footerButton != null) {
			footerButton.setIndex(editing ? 7 : 11);
			if (ListTables.jumpLabels != null) {
				footerButton.tooltip = scroller.minWidth == 7 ? ListTables.jumpLabels[0][15] : ListTables.jumpLabels[8][10];
			}
		}
		if (ListTables.jumpLabels != null) {
			scroller.tooltip = ListTables.jumpLabels[0][scroller.minWidth == 7 ? 15 : plainIcon];
		}
	}
	
	/**
	 * The list panel repaints along with the view.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		detailPanel.invalidate();
	}
	
	/**
	 * Runs once per view: a kind-4 list is released with updateListParam false, painting stops,
	 * and the buttons and fields are disposed and dropped before the base reset.
	 */
	@Override
	public void reset() {
		if (disposed) {
			return;
		}
		if (4 == kind) {
			Config.engine.updateListParam(kind,
				currentName, "C", false, false, this);
		}
		repaintable = false;
		disposeAll(buttons);
		searchField.reset();
		renameField.reset();
		searchField = null;
		renameField = null;
		buttons = null;
		super.reset();
	}
	
	/**
	 * Goes from a folder to the root screen, reopening Config.lastFolder or, without one,
	 * defaultNames[12].
	 */
	void resetToHome() {
		if (!atRoot) {
			String fallback = ListTables.defaultNames[12];
			String last = Config.lastFolder;
			setLevel(12,
				(last == null) ? fallback : last,
				false);
			detailPanel.clearFocus();
		}
	}

	/**
	 * The row at cursor is read before the level or buttons change; a pending rename is committed
	 * and the draft dropped. Leaving with dirty set saves the table and lists the folder as
	 * finishEdit does, and entering with a selected row loads that row into the draft and search
	 * field. It ends in mode 0 with fresh bounds.
	 */
	void toggleEditMode() {
		resetToHome();
		editing = !editing;
		// Extra buttons are built only for the messageTexts[29] session while ChartView2.current
		// exists.
		if ((ChartView2.current != null) && (session != null)
			&& AppConstants.messageTexts[29].equals(session.name)) {
			extraButtons = ChartView2.current.buildItems(extraButtons);
		} else {
			extraButtons = null;
		}
		int csi = cursor;
		OrderList table = Config.engine.getOrCreateTable(kind, currentName, false, false);
		GlyphRun csb = detailPanel.getItemAt(csi);
		updateButtons();
		// Edit mode needs a folder, so a view without one opens defaultNames[12].
		if (editing && currentName == null) {
			setLevel(kind, ListTables.defaultNames[12], false);
		}
		if (mode != 0) {
			commitRename();
		}
		draft = null;
		cursor = detailPanel.selectedIndex;
		if (!editing && dirty) {
			dirty = false;
			String cat_native = currentName;
			if (cat_native != null && table.size() > 0) {
				Config.save(table);
				OrderList folders = Config.engine.getOrCreateTable(kind, RequestNames.commandNames[0], false, true);
				folders.dirty = true;
				if (folders.records.indexOf(cat_native) < 0) {
					folders.addKey(cat_native);
					Config.lastFolder = cat_native;
				}
			}
		}
		detailPanel.setCollapsed(emptyTitle, editing, csb);
		int i = cursor = detailPanel.selectedIndex;
		if (editing && csb != null) {
			if (draft == null) {
				draft = new Order();
			} else {
				draft.clearAll();
			}
			GlyphRun v = itemAt(i);
			if (v != null) {
				if (v instanceof Order) {
					draft.copyFrom((Order) v);
				}
				draft.typeIndex = v.typeIndex;
				draft.name = v.effective().name;
			}
			draft.fullName = null;
			searchField.setName(draft.name);
			applyWidth(draft.typeIndex, searchField, null);
		}
		applyMode(0);
		relayoutBounds();
	}

	/**
	 * Returns the row at a list position, or its link when it has one, or null when there is no
	 * row.
	 */
	GlyphRun itemAt(int positionIndex) {
		GlyphRun v = detailPanel.getItemAt(positionIndex);
		return (v != null && v.link != null) ? v.link : v;
	}
	
}
