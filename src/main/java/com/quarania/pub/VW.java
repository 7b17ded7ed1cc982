package com.quarania.pub;

import com.quarania.and.Strings;
import com.quarania.and.Font;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.Extensions;
import com.quarania.and.Keys;
import com.quarania.and.Kinds;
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
import com.quarania.and.BasePanel;
import com.quarania.and.Instrument;

public class VW extends BasePanel {
	protected static ListMenu folderMenu;
	
	boolean editing;
	
	boolean dirty;
	
	String displayName;
	
	String currentName;
	
	Order draft;
	
	ChartRow nameField;

	public ChartRow footerButton;

	InputField searchField;
	
	ChartRow buttons[];

	InputField renameField;

	int mode;
	
	int layoutMode;
	
	boolean atRoot;
	
	GlyphRun selectedItem;
	
	boolean handlingEvent;
	
	ChartRow extraButtons[];
	
	protected String emptyTitle;

	int columnWidths[];
	
	int cursor;
	
	int savedIndex;
	
	public VW() {
		tier = 22;
		createScroller(0);
		index = 1;
		kind = 12;
		lastUpdate = -1L;
		cursor = -1;
		detailPanel = new ListPainterBase();
		detailPanel.setListener((EventSink) this);
		detailPanel.scrollable = true;
		detailPanel.selectable = true;
		nameField = ChartRow.create((EventSink) this);
		buttons = new ChartRow[8];
		// Index 0 stays null. Every loop over the buttons runs from 1 to 7.
		for (int i = 1; i < buttons.length; i++) {
			buttons[i] = new ChartRow(
				4,
				(i < 7) ? ListTables.texts[0][i + 2] : (i == 7) ? ListTables.texts[0][1] : ListTables.texts[3][0],
				this, 0);
		}
		searchField = new InputField(ListTables.texts[1][0], this);
		searchField.setListener((EventSink) this);
		searchField.setKeyListener(this);
		searchField.paddingTop = Font.minRowHeight;
		searchField.inputMode = InputField.SEARCH;
		searchField.lines = 1;
		searchField.hint = Strings.text[24];
		searchField.hovered = true;
		applyWidth(Config.inputKind, searchField, null);
		renameField = new InputField(ListTables.texts[1][3], this);
		renameField.setListener((EventSink) this);
		renameField.setKeyListener(this);
		emptyTitle = ListTables.strings[11];
		add(detailPanel);
		columnWidths = new int[4];
		columnWidths[0] = 10;
		columnWidths[1] = 19;
		columnWidths[2] = 17;
		columnWidths[3] = 18;
		atRoot = true;
		ownerView = ChartRow.create((EventSink) this);
		enabled = true;
	}
	
	/**
	 * Children are matched against draft. The row is selected only for non-folder lookups that ask
	 * for it. A null parent gives null.
	 */
	GlyphRun findMatchingItem(OrderList parent, boolean isFolder, boolean setSelectedRow, int needKind) {
		if (parent != null) {
			for (int i = 0; i < parent.size(); i++) {
				GlyphRun child = parent.get(i);
				if (child != null && child.sameAs(draft)) {
					if (!isFolder && setSelectedRow) {
						detailPanel.select(child);
					}
					return child;
				}
			}
		}
		return null;
	}

	@Override
	public HitSpot findHitSpot(Component obj, HitSpot s, int x, boolean selectByCenter) {
		if (editing) {
			if ((obj == searchField) || (obj == renameField)) {
				// While editing, moving on from a text field goes to the first visible button, and
				// from a button to the next visible one.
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
		return (parentHost != null) ? parentHost.findHitSpot(obj, s, x, true) : null;
	}
	
	@Override
	public String describeItem(HitSpot selectedHotspot, Object value) {
		// Only item hotspots (id 1024 and up) at top depth get a description. An item with bit 1
		// set in its source, or in itself, gets the marked text.
		if (value != null && selectedHotspot.id >= 1024 && selectedHotspot.depth <= 0) {
			Object item;
			if (((GlyphRun) value).source != null) {
				item = ((GlyphRun) value).source;
			} else {
				item = value;
			}
			if (item != null && (((GlyphRun) item).flags & 1) != 0) {
				return Strings.text[32];
			}
		}
		return null;
	}
	
	protected void applyMode(int newMode) {
		int first_button_id;
		boolean mode_changed = (newMode != mode);
		mode = newMode;
		first_button_id = (mode != 0 ? 1 : 2);
		for (int i = 1; i < 8; i++) {
			// While editing, button 7 is always shown. Buttons 5 and 6 appear only in the mode
			// equal to their own index. The rest appear only in mode 0 and from first_button_id
			// on.
			setChildVisible(buttons[i], (editing && (i >= first_button_id) && (
				(i == 7) ||
				 ( ((i != 5) && (i != 6))
					? (newMode == 0)
					: (newMode == i) ) ) ));
		}
		ChartRow xbs[] = extraButtons;
		if (xbs != null) {
			for (int i = 1; i < xbs.length; i++) {
				if (xbs[i] != null) {
					setChildVisible(xbs[i], (editing) && (newMode == 0));
				}
			}
		}
		// The rename field shows only in modes 5 and 6.
		setChildVisible(renameField, (editing) && (newMode >= 5));
		if ((newMode == 3) || (newMode == 0)) {
			searchField.setFocusable(true);
		}
		if (newMode == 3) {
			if (draft == null) {
				draft = new Order();
			}
			applyWidth(0,
				searchField, Config.store.list(kind, currentName, false, false));
		}
		nameField.setFocusable(!editing);
		repaint();
		// Layout is redone only when the mode actually changed. A repaint covers visibility-only
		// updates.
		if (mode_changed) {
			requestLayout();
		}
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		int split_xpos = (width >> 1);
		int ys = Font.gap;
		int yb = Font.margin;
		int ym = Font.inset;
		// The row height is a quarter of the height left after one gap, clamped to the metric
		// range. The minimum is applied last, so it wins if the two limits conflict. For example
		// height 408 and gap 8 give 100.
		int avail_height = ((height - ys) / 4);
		if (avail_height > Font.maxRowHeight) {
			avail_height = Font.maxRowHeight;
		}
		if (avail_height < Font.minRowHeight) {
			avail_height = Font.minRowHeight;
		}
		detailPanel.setBounds(0, 0, editing ? split_xpos - yb : width, height);
		boolean addAreaVisible = (mode != 0);
		// Tall layout: three rows plus seven gaps fit in the height, so fields get a double-height
		// row with the label above. Compact layout puts the label to the left.
		boolean tall_buttons = (avail_height * 3 + ys * 7 < height);
		int col_width = (tall_buttons && (split_xpos > (Font.unit * 6))
			? Font.unit * 6 : split_xpos) - ys;
		int top;
		if (editing) {
			if (!tall_buttons) {
				for (int i = 0; i < 2; i++) {
					// Both text fields get the same rectangle, and visibility decides which one
					// shows.
					InputField field = (i == 0) ? searchField : renameField;
					field.setBounds(
						split_xpos,
						ys,
						col_width,
						avail_height - ym);
					field.paddingTop = 0;
					field.marginTop = 2;
					field.paddingLeft =
						Font.textWidth(4, 0, field.tagName)
						+ ys + ys;
				}
				top = avail_height + yb;
			} else {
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
		int dy = avail_height + ys;
		// The button height sits halfway between one unit and the row step. For example unit 40
		// and dy 100 give 70.
		int by = Font.unit + (dy - Font.unit) / 2;
		int firstButton = addAreaVisible ? 1 : 2;
		ChartRow xbs[] = extraButtons;
		if (editing && (mode < 2) && (xbs != null)) {
			int j = 0;
			for (int i = 1; i < xbs.length; i++) {
				if (xbs[i] != null) {
					int xa = col_width + ys + ys;
					xbs[i].setBounds(
						split_xpos + xa,
						j * by,
						Math.min(Font.fonts[0].charWidth * 24, width - col_width - split_xpos),
						by);
					j++;
				}
			}
		}
		int cmaxw = width - split_xpos - Font.margin;
		int maxw = Font.unit * 6;
		for (int i = firstButton; i < 8; i++) {
			// In rename modes (5 and up) the one visible confirm button lands in slot 1 and button
			// 7 follows it. Otherwise button 7 takes slot 5, which hidden buttons 5 and 6 leave
			// free.
			int li = (mode >= 5) ?
				(i - mode + 1) : (i > 6 ? i - 2 : i);
			if (!tall_buttons && (cmaxw > Font.unit * 6)) {
				// Two-column layout: odd slots go in the left column and even slots in the right,
				// with two slots per row.
				int xai = (li + 1) % 2;
				int xa = Math.min(maxw, cmaxw >> 1);
				buttons[i].setBounds(
					xai * (xa + ys) + split_xpos,
					(li - firstButton) / 2 * dy + top,
					xa - ys,
					by);
			} else {
				// Single-column layout: slots 5 and up get an extra spacing gap above them.
				int row_rank = li / 5;
				buttons[i].setBounds(
					split_xpos,
					(li - firstButton) * dy + (row_rank * Font.spacing + top),
					Math.min(maxw, cmaxw),
					by);
			}
		}
	}

	@Override
	protected void setLevel(int newKind, String folder, boolean rebuild) {
		int defaultSortMode = 2;
		// The two result folders are not real lists. They open a separate VR view built from a URL
		// with the kind name and the folder.
		if (!Strings.firstResultFolder.equals(folder) && !Strings.secondResultFolder.equals(folder)) {
			// The switch runs only when the kind or the folder really changes. This stops the call
			// chain reload → setCaption → setLevel from repeating it.
			if ((newKind >= 0 && newKind != kind)
				|| (folder != null && !folder.equals(currentName))) {
				boolean createRootScreen = (12 == newKind);
				String nn = createRootScreen ? null : Config.folderTitle(folder);
				if (null == nn) {
					nn = folder;
				}
				displayName = nn;
				currentName = folder;
				kind = newKind;
				int newLayout;
				if (!createRootScreen) {
					Config.selectKind(newKind);
					applyWidth(newKind, searchField, null);
					// Kind 4 subscribes to updates. setVisible and reset turn the subscription on
					// and off again.
					if (4 == newKind) {
						Config.store.subscribe(newKind, folder, "C", true, false, this);
						newLayout = 2;
					} else if (!Keys.values[20].equals(folder)
						&& !Keys.values[21].equals(folder)) {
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
				if (session == null) {
					session = new GlyphRun(newKind, folder);
				} else {
					session.name = folder;
					session.kind = newKind;
				}
				String folderTitle = createRootScreen ? ListTables.strings[18] : Config.kindTitle(newKind);
				if (folderTitle == null) {
					folderTitle = Kinds.name(newKind);
				}
				final String leftString = (nameField.bounds[2] == 0)
					? nn : folderTitle;
				ownerView.setText(leftString);
				ownerView.repaint();
				nameField.setText(nn);
				nameField.repaint();
				if (newLayout != layoutMode) {
					layoutMode = newLayout;
					if (newLayout == 0) {
						tier = 22;
						columnWidths[0] = 10;
						columnWidths[1] = 19;
						columnWidths[2] = 17;
						columnWidths[3] = 18;
						if ((columnSet == 0) || (columnSet == 3)) {
							setSelectedTab(savedIndex = Config.defaultTab);
						}
					} else {
						tier = newLayout == 1 ? 9 : 21;
						columnWidths[0] = 10;
						columnWidths[1] = 19;
						columnWidths[2] = -1;
						columnWidths[3] = -1;
						if (columnSet > 1) {
							setSelectedTab(0);
						}
					}
					detailPanel.setColumns(
						Strings.columnSets[newLayout],
						columnSet, true);
				}
				String title = displayName;
				if (nameField.bounds[2] == 0) {
					ownerView.setText(title);
					ownerView.repaint();
				}
				nameField.setText(title);
				nameField.repaint();
				setTitle(title);
				if (atRoot != createRootScreen) {
					atRoot = createRootScreen;
					Desktop root = findRootHost();
					if (root != null) {
						root.relayout();
					}
				}
				int fixedIndex = Config.indexOf(folder, Strings.fixedFolders);
				// Fixed folders keep their stored order (mode -1), and others use sort mode 2.
				detailPanel.model.setMode(fixedIndex >= 0 ? -1 : defaultSortMode);
				if (detailPanel.open(newKind, folder)) {
					setCaption(detailPanel.model.current(), true);
				}
				if (createRootScreen) {
					Config.lastFolder = folder;
				}
				if (rebuild) {
					refreshIfActive();
				}
				reload();
				repaint();
			}
		} else if (newKind >= 0) {
			String virtual_url = String.valueOf(Strings.text[
				Strings.firstResultFolder.equals(folder)
				? 35 : 36])
				+ Kinds.name(newKind)
				+ "&k=" + folder;
			Config.openView((ResultView) VC.create("VR", virtual_url, null), "VR", virtual_url);
		}
	}

	@Override
	public void onTextChange(TextBuilder filter) {
		Config.applyFilter(this, session, filter);
	}
	
	@Override
	public void onResult(ObjectHashMap response, String location) {
		super.onResult(response, location);
		detailPanel.load(response, "v");
		detailPanel.container = this;
		detailPanel.model.editable = true;
		detailPanel.model.separator = "D";
		String classSymbols = Config.store.setting(35);
		if ((classSymbols != null) && (classSymbols.indexOf('7') >= 0)) {
			detailPanel.model.enable(4);
		}
	}
	
	@Override
	public void onKeyDown(Event event) {
		Object source = event.source();
		String name = event.text();
		if (source == searchField) {
			GlyphRun v = (GlyphRun) event.item();
			if (draft == null) {
				draft = new Order();
			}
			String filter = (v == null)
				? searchField.getText() : v.name;
			if (Config.isSymbol(Config.cleanSymbol(filter))) {
				if (v != null) {
					draft.setSymbol(v.kind, filter);
				} else {
					Config.resolve(filter, searchField.suggestion, draft);
				}
				draft.setValue(0, (double) draft.kind);
				draft.setText(1, draft.name);
				draft.cached = null;
				// Symbols are added to the root list, so the view first returns home.
				if (!atRoot) {
					resetToHome();
				}
				OrderList table = Config.store.list(kind, currentName, true, true);
				table.setOption(Kinds.sortOption, true);
				GlyphRun record = new Order();
				((Order) record).copyFrom(draft);
				record.kind = draft.kind;
				record.name = draft.name;
				dirty = true;
				// Kind 39 and non-positive kinds are not loaded or requested.
				if (record.kind > 0 && 39 != record.kind) {
					Config.store.loadKind(record.kind, false);
					Config.store.request(record.kind, record.name, Kinds.refreshFlag);
				}
				int existingIndex = table.find(record, 0);
				// An existing copy is removed only when it sits below the top row. The new record
				// is then inserted at index 0.
				if (existingIndex > 0) {
					table.removeAt(existingIndex);
				}
				table.insert(record, true, 0);
				table.revision = ++Kinds.revision;
				reload();
				detailPanel.scrollOffset = 0;
				detailPanel.select(record);
				cursor = detailPanel.selectedIndex;
				detailPanel.repaint();
				Config.save(table);
				searchField.setText("");
				setCaption(table, true);
			}
		} else if (source == folderMenu) {
			// Pending changes are saved before leaving the current folder.
			if (dirty) {
				dirty = false;
				Config.save(Config.store.list(kind, currentName, false, false));
			}
			if (name != null && !name.equals(currentName)) {
				selectedItem = null;
				setLevel(kind, name, true);
			}
		} else if (source == popupMenu) {
			String[] columns = detailPanel.columnNames();
			boolean matched = false;
			if (columns != null && name != null) {
				for (int i = 0; i < columns.length; i++) {
					if (name.equals(columns[i])) {
						// Recording the default tab as the saved one keeps setValue from switching
						// back over the chosen column tab.
						savedIndex = Config.defaultTab;
						setSelectedTab(i);
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				if (ListTables.texts[9][0].equals(name)) {
					if (!editing) {
						toggleEditMode();
					}
				} else if ((ListTables.texts[9][2].equals(name)) || (ListTables.texts[9][4].equals(name))) {
					resetToHome();
					if (!editing) {
						editing = true;
						detailPanel.setEditing(emptyTitle, true, null);
					}
					// Here the view goes straight into edit mode, then into the new-folder flow
					// (label 4) or the rename flow (label 2).
					finishEdit(ListTables.texts[9][4].equals(name));
					updateButtons();
				} else {
					super.onKeyDown(event);
				}
			}
		} else if ((source != null) && (source == pathView)) {
			navigate(name);
		}
	}
	
	@Override
	public void onTouch(ActionEvent event) {
		Object selected = event.source();
		// The cursor is captured first, because reload and setLevel below reset it from the panel
		// selection.
		int saveCursor = cursor;
		String filterValue = Config.cleanSymbol(searchField.getText());
		// A commit comes from button 1, or from the menu button while a draft and non-blank search
		// text are pending.
		if ((selected == buttons[1]) ||
			((draft != null) &&
				(filterValue != null && filterValue.length() > 0)
				&& selected == menuButton)) {
			boolean many_changes_started;
			boolean renamingFolder = (mode >= 5);

			if (renamingFolder) {
				String newName = renameField.getText();
				if (newName != null) {
					newName = newName.trim();
					// A blank name or the reserved folders-list name is replaced by the fallback
					// folder name.
					if (newName.equals(Keys.values[0])) {
						newName = ListTables.strings[12];
					}
				}
				if (newName == null || newName.length() == 0) {
					newName = ListTables.strings[12];
				}
				setLevel(kind, newName, true);
				commitRename();
				if (editing) {
					applyMode(0);
				}
			}
			OrderList table = Config.store.list(kind, currentName, true, true);
			table.setOption(Kinds.sortOption, true);
			GlyphRun row = itemAt(saveCursor);
			Order record_dr0 = (row instanceof Order)
				? (Order) row : null;
			if (draft == null) {
				draft = new Order();
			}
			if ((filterValue != null) && filterValue.length() > 0) {
				if (record_dr0 != null && !record_dr0.sameAs(draft)) {
					record_dr0 = null;
				}
				// A new row is inserted only in mode 0, for a named draft, when the row at the
				// cursor is not already the same item.
				if (!renamingFolder && (mode == 0) && (draft != null)
					&& (draft.name != null) && (draft.name.length() > 0)
					&& (record_dr0 == null)) {
					Order record_dr = new Order();
					record_dr.copyFrom(draft);
					record_dr.kind = draft.kind;
					record_dr.name = draft.name;
					dirty = true;
					GlyphRun anchor = detailPanel.get(saveCursor == -1 ? detailPanel.selectedIndex : saveCursor);
					if (anchor != null && !anchor.sameAs(record_dr)) {
						anchor = null;
					}
					if (record_dr.kind <= 0) {
						Config.resolve(record_dr.name, 0, record_dr);
					}
					if (record_dr.kind != 39) {
						Config.store.loadKind(record_dr.kind, false);
						Config.store.request(record_dr.kind, record_dr.name, Kinds.refreshFlag);
					}
					int i;
					if ((anchor != null) && (anchor.ref != null)) {
						i = table.indexOf(anchor.ref);
					} else {
						i = table.indexOf(anchor);
					}
					if (i == -1) {
						i = detailPanel.selectedIndex;
					}
					int chk = 0;
					// drop older copies above the insert position, keeping those that still carry a value
					while ((chk = table.find(record_dr, chk)) >= 0) {
						if (chk < i) {
							GlyphRun old = table.get(chk);
							if (old != null) {
								table.removeAt(chk);
								--i;
								// A copy removed from above the insert point is put back only if
								// its value 2 is non-zero. It then lands just before the new row,
								// because i has already shifted down.
								if (old instanceof Order && ((Order) old).getValue(2) != 0.0) {
									table.insert(old, false, i);
								}
							}
						}
						chk++;
					}
					table.insert(record_dr, true, i);
					table.revision = ++Kinds.revision;
					reload();
					detailPanel.select(record_dr);
					cursor = detailPanel.selectedIndex;
					detailPanel.repaint();
					setCaption(table, true);
				}
				many_changes_started = true;
			} else {
				many_changes_started = false;
			}
			if (many_changes_started) {
				searchField.setText("");
				setLevel(kind, currentName, false);
			}
			draft = null;
			searchField.setFocusable(true);
			reload();
			if (saveCursor >= 0) {
				applyMode(0);
			}
			nameField.repaint();
			requestLayout();
			// Button 1 ends here. The menu button goes on to close edit mode below.
			if (selected == buttons[1]) {
				return;
			}
		}
		if (selected == menuButton) {
			if (editing) {
				toggleEditMode();
			} else {
				Config.popups.open(popupMenu, this, null, null, null,
					menuButton.absoluteBounds[0],
					menuButton.bounds[3] + menuButton.absoluteBounds[1],
					detailPanel.columnNames(), null, ListTables.texts[9], 0, 0, false, columnWidths);
			}
		} else if (selected == buttons[1]) {
			if (draft == null) {
				draft = new Order();
			} else {
				draft.clear();
			}
			if (buttons[5].getText().equals(searchField.getText())) {
				searchField.setText("");
			}
			if (saveCursor >= 0) {
				Order v = (Order) itemAt(saveCursor);
				if (v != null) {
					draft.copyFrom(v);
					draft.kind = v.kind;
					draft.name = v.name;
					draft.cached = null;
					searchField.setText(v.name);
					applyWidth(v.kind, searchField, null);
				}
			}
		} else if (selected == buttons[4]) {
			OrderList table = Config.store.list(kind, currentName, true, false);
			GlyphRun row = itemAt(saveCursor);
			if ((row != null) && (draft != null) && (!row.sameAs(draft))) {
				row = null;
			}
			if (row == null) {
				row = findMatchingItem(table, false, false, (draft == null) ? -1 : (int) draft.getValue(2));
			}
			if (row == null && table.size() > 0) {
				row = detailPanel.get(0);
			}
			if (row != null) {
				selectedItem = row;
				table.remove(row);
				// A list left holding only a kind-39 row is emptied completely.
				if (table.size() == 1) {
					Order only = (Order) table.get(0);
					if (only != null && 39 == only.kind) {
						table.remove(only);
					}
				}
				Config.save(table);
				dirty = true;
				searchField.setText("");
				searchField.setFocusable(true);
				table.revision = ++Kinds.revision;
				reload();
				// After a deletion the cursor moves up one row, but never above the model's first
				// row or below 0.
				if ((saveCursor > 0) && (saveCursor >= detailPanel.model.firstRow)) {
					saveCursor--;
					cursor = saveCursor;
					detailPanel.selectedIndex = saveCursor;
				}
				GlyphRun next = itemAt(saveCursor);
				if ((draft != null) && (next != null)) {
					if (next instanceof Order) {
						draft.copyFrom((Order) next);
					}
					draft.kind = next.kind;
					draft.name = next.base().name;
				}
			}
			repaint();
		} else if ((selected == buttons[2]) || (selected == buttons[3])) {
			OrderList table = Config.store.list(kind, currentName, true, false);
			if (table != null) {
				// The move runs under the list's name lock. The swap target is the adjacent
				// display row, and its position in the table comes through its ref.
				synchronized (table.names) {
					GlyphRun srcRow = detailPanel.get(saveCursor);
					if (srcRow != null) {
						GlyphRun destRow = null;
						if ((saveCursor > 0) && (selected == buttons[2])) {
							saveCursor--;
							destRow = detailPanel.get(saveCursor);
						} else if ((saveCursor < detailPanel.count - 1)
							&& (selected == buttons[3])) {
							saveCursor++;
							destRow = detailPanel.get(saveCursor);
						}
						if (destRow != null) {
							int i = table.indexOf(
								(destRow.ref != null) ? destRow.ref : destRow);
							dirty = true;
							if (srcRow.ref != null) {
								srcRow = srcRow.ref;
							}
							if (srcRow != null) {
								itemMover.move(table, srcRow, i, false);
							}
							table.revision = ++Kinds.revision;
							reload();
							detailPanel.select(srcRow);
							cursor = detailPanel.selectedIndex;
							repaint();
						}
					}
				}
			}
		} else if (selected == buttons[7]) {
			// Clearing dirty before toggling makes toggleEditMode discard unsaved changes instead
			// of saving them.
			mode = 0;
			dirty = false;
			toggleEditMode();
		} else if ((selected == buttons[5]) || (selected == buttons[6])) {
			finishEdit(selected == buttons[5]);
		} else if (selected == detailPanel) {
			Object obj = event.detail();
			if (obj instanceof HitSpot) {
				HitSpot spot = (HitSpot) obj;
				Object tag = spot.data;
				GlyphRun row = null;
				int selectedIndex = detailPanel.selectedIndex;
				cursor = selectedIndex;
				boolean showMenu;
				if (tag instanceof GlyphRun) {
					if (tag instanceof GlyphRun) {
						row = (GlyphRun) tag;
					}
					// The row at the panel's selected index takes precedence over the hotspot's
					// own item.
					if (selectedIndex >= 0) {
						row = itemAt(selectedIndex);
					}
					Config.fire(32, row);
					if (kind == 12) {
						Config.lastFolder = displayName;
					}
					String action = spot.action;
					// This action deletes the row at once and saves the list, skipping edit mode.
					if (ListTables.strings[17].equals(action)) {
						OrderList table = Config.store.list(kind, currentName, true, false);
						detailPanel.remove(row);
						if (row != null) {
							table.remove(row);
							table.revision = ++Kinds.revision;
							Config.save(table);
							reload();
						}
						return;
					}
					if (action != null) {
						// The action is cleared before it runs, so it fires only once.
						spot.action = null;
						Config.perform(this, action, tag, null, spot, false, true, false);
						return;
					}
					if (editing) {
						// In edit modes other than 0 and 3 a tap does nothing. In those two modes
						// it loads the row into the draft and the search field.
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
								draft.kind = row.kind;
								draft.name = row.base().name;
							}
							draft.cached = null;
							searchField.setText(draft.name);
							applyWidth(draft.kind, searchField, null);
							searchField.setFocusable(true);
							applyMode(mode);
							repaint();
							showMenu = false;
						}
					} else {
						showMenu = true;
					}
				} else {
					showMenu = true;
				}
				if (showMenu) {
					Config.menus.show((HitSpot) obj, event.position(), this, getStrings(spot, false),
						true, false, 0, 4064);
				}
			}
		}
		handlingEvent = false;
	}
	
	@Override
	public void attachChildren(Component container) {
		container.add(nameField);
		container.add(menuButton);
		container.setChildVisible(ownerView, !editing);
		container.setChildVisible(searchField, !editing);
	}

	@Override
	public void moveRelativeTo(Component frame, int width, int height, int left, Component host) {
		int ir = Font.iconSize;
		menuButton.setBounds(width - ir, 0, ir, height);
		int right = width - ir;
		if (!editing) {
			int it = Font.gap;
			int step = ir >> 2;
			int minWidth = ir << 1;
			int free = right - minWidth - left;
			int fieldWidth;
			// The field starts at two icon widths and grows in quarter-icon steps while it stays
			// under three icon widths and leaves more than one icon of room. With ir 48 the widths
			// run 96, 108, 120 and 132.
			for (fieldWidth = minWidth; free - (fieldWidth + step) > ir && fieldWidth + step < minWidth + ir; fieldWidth += step) {
			}
			int extra;
			// When less than one icon of room remains, extra is negative and shrinks the field by
			// the shortfall.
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
			// Shift binds looser than minus, so the cap is half of (right - labelLeft). For
			// example right 600 and labelLeft 200 give a cap of 200.
			if (labelWidth > right - labelLeft >> 1) {
				labelWidth = right - labelLeft >> 1;
			}
			// In a narrow bar the owner label takes the whole width and nameField collapses to
			// zero width. setLevel checks that zero width (bounds[2] == 0) to put the folder name
			// on the owner label instead.
			if (right - labelLeft < ir * 10) {
				ownerView.setBounds(labelLeft, 0, right - labelLeft, height);
				nameField.setBounds(right, 0, 0, 0);
				ownerView.setText(nameField.getText());
			} else {
				ownerView.setBounds(labelLeft, 0, labelWidth, height);
				int nameLeft = labelWidth + labelLeft;
				nameField.setBounds(nameLeft, 0, right - nameLeft, height);
				String title = atRoot ? ListTables.strings[18] : Config.kindTitle(kind);
				if (title == null) {
					title = Kinds.name(kind);
				}
				ownerView.setText(title);
			}
		} else {
			nameField.setBounds(left, 0, right - left, height);
		}
	}
	
	@Override
	public void setValue(Object obj, long value) {
		if (repaintable) {
			if (currentName == null) {
				String last = Config.lastFolder;
				if (last != null) {
					setLevel(12, last, false);
				}
			}
			if (detailPanel.model != null) {
				int count = Config.defaultTab;
				if (savedIndex != count && ((columnSet == 0) || (columnSet == 3))) {
					savedIndex = count;
					setSelectedTab(count);
				}
				if (value == 22L) {
					detailPanel.model.update(obj, value);
				}
				long v = detailPanel.model.timestamp;
				if (isNewer(v, value)) {
					lastUpdate = v;
					repaint();
				}
				// Only a non-zero value reaches setCaption. reload and setCaption both pass 0, so
				// they do not loop back into each other through here.
				if (value != 0L && detailPanel.model != null) {
					setCaption(detailPanel.model.current(), false);
				}
			} else {
				repaint();
			}
		}
	}

	@Override
	public void setCaption(Object payload, boolean force) {
		// The first caption sets up the view and applies its URL. After that a switch happens only
		// when the payload's base item differs from the session.
		boolean triggerUpdate;
		if (!initialized) {
			super.setCaption(payload, force);
			handleUrl(url);
			initialized = true;
			triggerUpdate = true;
		} else {
			triggerUpdate = false;
		}
		if (payload != null) {
			GlyphRun v = ((GlyphRun) payload).base();
			if ((session == null) || (!session.sameAs(v))) {
				session = new GlyphRun(v);
				triggerUpdate = true;
			}
		}
		if (triggerUpdate && session != null) {
			setLevel(session.kind, session.name, false);
		}
		setValue(null, 0L);
	}
	
	@Override
	public void handleUrl(String path) {
		// A URL with "ie=Y" and the extension folder opens that folder straight in edit mode.
		if (!editing && path != null && path.indexOf("ie=Y") >= 0) {
			String folder = Config.param(path, "k");
			if (Extensions.provider != null && Strings.text[29].equals(folder)) {
				GlyphRun v = new GlyphRun(Kinds.parse(Config.param(path, "c")), folder);
				if (v != null && v.name != null && v.kind > 0) {
					setLevel(v.kind, v.name, false);
				}
				toggleEditMode();
			}
		}
	}
	
	void finishEdit(boolean apply) {
		int desiredMode = 5;
		String cat_native = currentName;
		// A changed, non-empty list is saved, and its folder is added to the folders list if
		// missing.
		if (dirty && cat_native != null) {
			dirty = false;
			OrderList table = Config.store.list(kind, currentName, false, false);
			if (table != null && table.size() > 0) {
				Config.save(table);
				OrderList folders = Config.store.list(kind, Keys.values[0], false, true);
				folders.changed = true;
				if (folders.names.indexOf(cat_native) < 0) {
					folders.addName(cat_native);
					Config.lastFolder = cat_native;
				}
			}
		}
		// From mode 0, apply starts a new folder (mode 5, empty field). Otherwise it starts a
		// rename (mode 6, current name filled in).
		if (mode == 0) {
			if (!apply) {
				desiredMode = 6;
				renameField.setText(currentName);
			} else {
				renameField.setText("");
			}
			renameField.paddingTop = Font.unit;
			renameField.paddingLeft = 0;
			applyMode(desiredMode);
		} else if (apply && mode == 5) {
			String newName = renameField.getText();
			if (newName != null) {
				newName = newName.trim();
				if (newName.equals(Keys.values[0])) {
					newName = ListTables.strings[12];
				}
			}
			if (newName == null || newName.length() == 0) {
				newName = ListTables.strings[12];
			}
			commitRename();
			// editing is cleared first so that toggleEditMode turns it back on for the new folder.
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
	public boolean handleEvent(HitSpot frame, int x, int y, Component source, boolean drop) {
		boolean process_needed = true;
		boolean changed = false;
		Component outView = frame.owner;
		Object tag = frame.data;
		boolean inside = (outView != null) && outView.isWithin(this);
		if ((frame.flags & 0xfe0) != 0 && tag instanceof GlyphRun) {
			// Drags are handled only on the root screen, for drops from outside the view or left
			// of the frame limit. Otherwise false is returned and the drag is not consumed.
			if (atRoot && (!inside || x <= frame.limit)) {
				if (drop) {
					Desktop ext = findRootHost();
					if (ext != null) {
						// The target row is taken from the hotspot one margin above the drop
						// point.
						HitSpot supposedSelectedFrame = ext.hotspotAt(x, y - Font.margin, false);
						OrderList table = Config.store.list(kind, currentName, true, true);
						table.setOption(Kinds.sortOption, true);
						Order scproto = new Order();
						Object targetTag = (supposedSelectedFrame != null)
							? supposedSelectedFrame.data : null;
						scproto.kind = ((GlyphRun) tag).kind;
						scproto.name = ((GlyphRun) tag).name;
						int n0 = table.find(scproto, 0);
						if (supposedSelectedFrame != frame) {
							if (targetTag instanceof GlyphRun) {
								scproto.kind = ((GlyphRun) targetTag).kind;
								scproto.name = ((GlyphRun) targetTag).name;
							}
							int n1 = table.find(scproto, 0);
							// Positions in a sorted panel are mapped back to data order, and the
							// sort is dropped, so the saved order matches what was shown.
							if (detailPanel.sortColumn != -1) {
								n1 = detailPanel.toDataIndex(n1);
								detailPanel.clearSort();
							}
							if (inside && n0 >= 0) {
								// If the target is not found, the row goes to the top (index 0).
								table.insert((GlyphRun) table.removeAt(n0), false, Math.max(0, n1));
								changed = true;
							} else if (!inside) {
								// An item dragged in from elsewhere replaces its existing copy, so
								// the list never holds it twice.
								if (n0 >= 0) {
									table.removeAt(n0);
								}
								table.insert((GlyphRun) tag, false, Math.max(0, n1));
								changed = true;
							}
							if (changed) {
								dirty = true;
								table.revision = ++Kinds.revision;
								reload();
								detailPanel.repaint();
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

	@Override
	public String[] getStrings(HitSpot s, boolean ltSelectedLine) {
		int code = 0;
		GlyphRun item =
			((s != null) && (s.data instanceof GlyphRun))
			? (GlyphRun) s.data : null;
		boolean f;
		if (item != null) {
			GlyphRun cache = item.base();
			// The extended action set needs right 7 and is withheld for instruments of type 1.
			f = Config.hasRight(7, cache);
			GlyphRun owned = Config.store.lookup(cache);
			if (owned instanceof Instrument) {
				code = ((Instrument) owned).type();
			} else {
				code = 0;
			}
			if (code == 1) {
				f = false;
			}
		} else {
			f = false;
		}
		return Config.filterMenu(ListTables.actionSets[f ? 1 : 0],
			this, (s == null) ? null : s.data, code);
	}
	
	@Override
	public Component createWidget(Component parent) {
		Component result;
		if (parent == ownerView) {
			result = createOrReuse(parent,
				kind, currentName, atRoot, index, 0);
		} else if (parent == nameField) {
			folderMenu = Config.menu(folderMenu, this);
			// At root the folder menu allows multiple selection and is filled from the current
			// folder.
			if (atRoot) {
				folderMenu.setMultiSelect(true);
				fillMenu(folderMenu, currentName, index);
			} else {
				String kindName = Kinds.name(kind);
				String[] values = (String[]) Config.folderLists[0].get(kindName);
				folderMenu.setItems((String[]) Config.folderLists[1].get(kindName), values, null, null);
				folderMenu.select(Config.indexOf(currentName, values));
			}
			folderMenu.attach(1914, this);
			result = folderMenu;
		} else {
			result = null;
		}
		return result;
	}
	
	@Override
	public void onKeyUp(Event event) {
		if (event.source() == searchField) {
			// Typing in the search field clears the cursor, so a later commit is treated as a new
			// row.
			cursor = -1;
		}
	}

	@Override
	public void setVisible(boolean viewStateFlag) {
		if (4 == kind) {
			Config.store.subscribe(kind, currentName, "C", viewStateFlag, false, this);
		}
		super.setVisible(viewStateFlag);
	}

	@Override
	public boolean isEditing() {
		return editing;
	}

	@Override
	public void handleBack() {
		if (editing) {
			toggleEditMode();
		}
	}
	
	public boolean setSelectedTab(int newTab) {
		boolean changed = false;
		if (newTab != columnSet) {
			// Layouts other than 0 offer only tabs 0 and 1, so a higher tab falls back to 0.
			if ((newTab > 1) && (layoutMode != 0)) {
				newTab = 0;
			}
			columnSet = newTab;
			detailPanel.showColumns(newTab, true);
			repaint();
			changed = true;
		}
		return changed;
	}

	void commitRename() {
		if (mode == 6) {
			String newName = renameField.edited
				? renameField.getText() : null;
			// The rename needs an edited, non-blank name that differs from the current one and is
			// not already taken by a list of this kind.
			if ((newName != null) && (newName.trim().length() > 0)
				&& (!newName.equals(currentName))
				&& (Config.store.list(kind, newName, true, false) == null)) {
				String cleanName = Kinds.clean(newName);
				String oldName = currentName;
				OrderList table_old = Config.store.list(kind, currentName, true, false);
				if (table_old != null) {
					OrderList folders = Config.store.list(kind, Keys.values[0], false, false);
					if (folders != null) {
						folders.names.remove(oldName);
					}
					Config.store.delete(table_old);
					// Rows are copied into the new list. The new name goes to the front of the
					// folder list, and the old name is removed from it.
					OrderList table = Config.store.list(kind, cleanName, true, true);
					table.clear();
					for (int i = 0; i < table_old.size(); i++) {
						table.add(table_old.get(i), false);
					}
					if (folders != null) {
						folders.changed = true;
						folders.names.insert(0, cleanName);
					}
					Config.lastFolder = cleanName;
					// The rename request carries the old name as entered and the cleaned new name.
					// App.pathStyle picks the URL form.
					Config.store.send(kind,
						Config.renameUrls[Config.pathStyle ? 0 : 1] + oldName
						+ (Config.pathStyle ? "/N;" : "&N=") + cleanName,
						null, false, null);
					selectedItem = null;
					setLevel(kind, cleanName, true);
				}
			}
			editing = false;
			detailPanel.setEditing(emptyTitle, false, null);
			updateButtons();
			applyMode(0);
			requestLayout();
		} else if (Config.store.list(kind, currentName, true, true) != null) {
			dirty = true;
		}
		mode = 0;
	}
	
	protected void reload() {
		// Resetting the timestamp makes the next isNewer check in setValue repaint.
		lastUpdate = -1L;
		detailPanel.model.invalidate(true);
		setValue(null, 0L);
		setCaption(detailPanel.model.current(), true);
	}

	@Override
	public void setFocused(boolean focused) {
		searchField.setFocused(focused);
		renameField.setFocused(focused);
		super.setFocused(focused);
		if (footerButton != null) {
			footerButton.setStyle(focused ? 7 : 11);
		}
	}

	protected void updateButtons() {
		int plainIcon = 7;
		Desktop root = findRootHost();
		if (editing) {
			if (root != null) {
				root.relayout();
			}
			setChildVisible(searchField, mode == 0 || mode == 3);
		} else {
			setChildVisible(searchField, false);
			root.relayout();
		}
		menuButton.setStyle(editing ? 7 : 0);
		if (footerButton != null) {
			footerButton.setStyle(editing ? 7 : 11);
			if (ListTables.icons != null) {
				footerButton.icon = menuButton.style == 7 ? ListTables.icons[0][15] : ListTables.icons[8][10];
			}
		}
		if (ListTables.icons != null) {
			menuButton.icon = ListTables.icons[0][menuButton.style == 7 ? 15 : plainIcon];
		}
	}
	
	@Override
	public void onTimeoutTick() {
		super.onTimeoutTick();
		detailPanel.onTimeoutTick();
	}
	
	@Override
	public void reset() {
		// A disposed view is left alone. Kind 4 views drop their subscription before their widgets
		// are released.
		if (disposed) {
			return;
		}
		if (4 == kind) {
			Config.store.subscribe(kind,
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
	
	void resetToHome() {
		// Home is the root screen on the last folder, or on the fallback name if none is recorded.
		if (!atRoot) {
			String fallback = ListTables.strings[12];
			String last = Config.lastFolder;
			setLevel(12,
				(last == null) ? fallback : last,
				false);
			detailPanel.clearSort();
		}
	}

	void toggleEditMode() {
		resetToHome();
		editing = !editing;
		if ((Extensions.provider != null) && (session != null)
			&& Strings.text[29].equals(session.name)) {
			extraButtons = Extensions.provider.buttons(extraButtons);
		} else {
			extraButtons = null;
		}
		// The row at the cursor is captured before updateButtons and setLevel can change the list.
		// setEditing uses it to keep the selection.
		int csi = cursor;
		OrderList table = Config.store.list(kind, currentName, false, false);
		GlyphRun csb = detailPanel.get(csi);
		updateButtons();
		if (editing && currentName == null) {
			setLevel(kind, ListTables.strings[12], false);
		}
		if (mode != 0) {
			commitRename();
		}
		draft = null;
		cursor = detailPanel.selectedIndex;
		// Leaving edit mode with changes saves the list and registers its folder name.
		if (!editing && dirty) {
			dirty = false;
			String cat_native = currentName;
			if (cat_native != null && table.size() > 0) {
				Config.save(table);
				OrderList folders = Config.store.list(kind, Keys.values[0], false, true);
				folders.changed = true;
				if (folders.names.indexOf(cat_native) < 0) {
					folders.addName(cat_native);
					Config.lastFolder = cat_native;
				}
			}
		}
		detailPanel.setEditing(emptyTitle, editing, csb);
		int i = cursor = detailPanel.selectedIndex;
		if (editing && csb != null) {
			if (draft == null) {
				draft = new Order();
			} else {
				draft.clear();
			}
			GlyphRun v = itemAt(i);
			if (v != null) {
				if (v instanceof Order) {
					draft.copyFrom((Order) v);
				}
				draft.kind = v.kind;
				draft.name = v.base().name;
			}
			draft.cached = null;
			searchField.setText(draft.name);
			applyWidth(draft.kind, searchField, null);
		}
		applyMode(0);
		requestLayout();
	}

	GlyphRun itemAt(int positionIndex) {
		GlyphRun v = detailPanel.get(positionIndex);
		// Display rows may wrap a list item through ref. Callers get the list's own item.
		return (v != null && v.ref != null) ? v.ref : v;
	}
	
}
