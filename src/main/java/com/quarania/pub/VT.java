/*
 * Shows a BarSeriesView chart for one symbol and kind, with an owner-view menu button, a header
 * bar for picking the symbol, and a scroller that opens a list of series toggles. parseUrl and
 * setLevel choose the symbol and kind, build a GlyphRun session, hand it to the chart and request
 * changes from Config.engine. onDataAt forwards data to the chart and repaints only when the
 * chart's lastUpdate moves forward. The states array mirrors chart.flags4, one entry per field
 * name; appendText writes it into the URL text and setCaption reads it back. setTouchDown and
 * resetDrag clamp chart.dragDeltaY to the same range.
 */
package com.quarania.pub;

import com.quarania.and.AppConstants;
import com.quarania.and.Font;
import com.quarania.and.TextBuilder;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.BarSeriesView;
import com.quarania.and.Engine;
import com.quarania.and.MathUtil;
import com.quarania.and.GlyphRun;
import com.quarania.and.Event;
import com.quarania.and.ActionEvent;
import com.quarania.and.EventSink;
import com.quarania.and.HitSpot;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.ListMenu;
import com.quarania.and.Config;
import com.quarania.and.ListTables;
import com.quarania.and.BasePanel;

public class VT extends BasePanel {
	protected static ListMenu dialogKey;
	String symbol;
	boolean isDefault;
	ChartRow headerBar;
	BarSeriesView chart;
	String[] fieldNames;
	int[] states;
	int[] levels;
	{
		// Starts at kind 12, which counts as the default kind; lastUpdate of -1 lets any
		// non-negative chart timestamp trigger the first repaint.
		tier = 8;
		pending = true;
		index = 8;
		kind = 12;
		isDefault = true;
		lastUpdate = -1;
		ownerView = ChartRow.createParentItem((EventSink) this);
		headerBar = ChartRow.createParentItem((EventSink) this);
		chart = new BarSeriesView(false);
		addChild((Component) chart);
		fieldNames = ListTables.fieldNames[7];
		// Both arrays take the shorter of the field-name list and chart.flags4, so index i is
		// valid in all three; for example, 9 names and 7 flags give length 7.
		int i, len = fieldNames.length;
		if (len > chart.flags4.length)
			len = chart.flags4.length;
		states = new int[len];
		levels = new int[len];
		for (i = 0; i < len; i++) {
			levels[i] = 1;
			states[i] = chart.flags4[i] ? 1 : 0;
		}
		listening = true;
		createScroller(0);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		chart.setBounds(0, 0, width, height);
		// Re-clamps the drag offset, because the chart's width has just changed.
		resetDrag(0, 0);
	}

	@Override
	public void setTouchDown(int x, int y, int absX, int absY, boolean grab) {
		if (findRootHost().isHorizontalSwipe()) {
			// Each pixel of horizontal movement shifts the offset by two. The result is clamped
			// above by max(0, savedBounds[2] - bounds[2]) + velocityX and below by the negative of
			// velocityX plus max(0, spaceWidth + the four levels - bounds[2]). For example,
			// savedBounds[2]=500, bounds[2]=300 and velocityX=20 cap it at 220.
			int absY2 = chart.dragDeltaY + (x - lastX) * 2;
			lastX = x;
			int td = Font.spaceWidth;
			if (absY2 > MathUtil.max(0,
					chart.savedBounds[2] - chart.bounds[2]) + velocityX) {
				absY2 = MathUtil.max(0, chart.savedBounds[2] - chart.bounds[2])
						+ velocityX;
			} else if (absY2 < -velocityX
					- MathUtil.max(
							0,
							td
									+ (chart.levelA + chart.levelB
											+ chart.levelC + chart.levelD)
									- chart.bounds[2])) {
				absY2 = -velocityX
						- MathUtil
								.max(0,
										td
												+ (chart.levelA
														+ chart.levelB
														+ chart.levelC + chart.levelD)
												- chart.bounds[2]);
			}
			// Repaints only when the clamped offset actually changed.
			if (absY2 != chart.dragDeltaY) {
				chart.dragDeltaY = absY2;
				invalidate();
			}
		}
	}

	@Override
	protected void setLevel(int id, String name, boolean refresh) {
		// A null name leaves the panel untouched.
		if (name != null) {
			isDefault = !Config.isEnabled(0, id);
			String text = (isDefault || (name == null)) ? null : Config.resolveAlias(name);
			if (text == null)
				text = name;
			// Falls back to the engine's name for the id when no configured label exists.
			String label = (isDefault) ? ListTables.defaultNames[18] : Config.kindLabel(id);
			if (label == null)
				label = Engine.nameForId(id);
			ownerView.setName(label);
			ownerView.invalidate();
			headerBar.setName(text);
			setText(text);
			// Since && binds tighter than ||, the session is rebuilt when a non-negative id
			// differs from kind, or when the name differs from the current symbol.
			if ((id >= 0) && (id != kind)
					|| ((name != null) && !name.equals(symbol))) {
				symbol = name;
				session = new GlyphRun(id, name);
				chart.setCurrent(session);
				kind = id;
				// isDefault is recomputed here from the kind alone, replacing the config-based
				// value set above. Kind 12 remembers the symbol globally, and other kinds select
				// their level.
				isDefault = (12 == id);
				if (isDefault) {
					Config.lastSymbol = name;
				} else {
					Config.selectLevel(id);
				}
				// Symbols starting with "$$" are requested with CODE_SA, all others with CODE_LS.
				if (name.startsWith("$$")) {
					Config.engine.requestChangesNow(id, name, Engine.CODE_SA);
				} else {
					Config.engine.requestChangesNow(id, name, Engine.CODE_LS);
				}
				if (refresh) {
					refreshIfActive();
				}
			}
			// Resetting to -1 makes the next onDataAt repaint even if the chart timestamp is
			// unchanged.
			lastUpdate = -1;
			invalidate();
		}
	}

	@Override
	public void appendText(TextBuilder output) {
		// Rebuilds or renames the session from kind and symbol so that Config.appendState writes
		// the current values.
		if (symbol != null) {
			if (session == null) {
				session = new GlyphRun(kind, symbol);
			}
			session.name = symbol;
		}
		Config.appendState(this, session, output);
			// Flags are appended only if appendState wrote something; for example, states {1,0,1}
			// appends "&key=101" using fieldKeys[2].
			if (output.length() > 0) {
				// one '0' or '1' digit per series state
				output.append('&').append(AppConstants.fieldKeys[2]).append('=');
				for (int i = 0; i < states.length; i++) {
					output.append((states[i] == 0) ? '0' : '1');
				}
			}
	}

	@Override
	public void onResult(ObjectHashMap result, String error) {
		super.onResult(result, error);
		// Passes the owner set by the base result handling on to the chart.
		chart.setOwner(owner);
	}

	@Override
	public void onKeyDown(Event event) {
		Object source = event.getSource();
		String command = event.getText();
		// A pick from the symbol list keeps the current kind and then reloads data.
		if (source == dialogKey) {
			setLevel(kind, command, true);
			onDataAt(null, 0);
		} else if (source != null && source == rootMenu) {
			resetTo(command);
		} else if (source == mainWidget) {
			// Copies states[i] into the chart flag for the first field name matching the command,
			// then clears the bars and reloads them.
			if (command != null) {
				for (int i = 0; i < states.length; i++) {
					if (command.equals(fieldNames[i])) {
						chart.flags4[i] = (states[i] != 0);
						chart.clearBars();
						chart.onDataAt(null, 0);
						refreshIfActive();
						break;
					}
				}
			}
		} else {
			Config.runAction(this, command, null, null, null, false, false, false);
		}
	}

	@Override
	public void onTouch(ActionEvent ev) {
		Object source = ev.getSource();
		Object target = ev.getPayload();
		// A chart tap opens the item list at the hit spot; a scroller tap opens the field toggle
		// list below the scroller's bottom edge.
		if (source == chart) {
			Config.rootScreen.showItems((HitSpot) target, 1, 
					this, getStrings((target instanceof HitSpot) ? (HitSpot) target : null, false), true, 
							false, 0, 4064);
		} else if (source == scroller) {
			Config.protocol.addBatch(Component.mainWidget, this, levels, states,
					null, scroller.absoluteBounds[0], scroller.absoluteBounds[1]
							+ scroller.bounds[3], fieldNames, null, null, style,
					-1, false, null);
		}
	}

	@Override
	public void layoutChild(Component c, int tw, int th, int logoSpan,
			Component bar) {
		// For example, with underlineY=10, tw=300 and logoSpan=40: the scroller sits at 290 with
		// width 10, span is 250, width1 is 40 (capped at half of span, 125), ownerView spans
		// 40–80, and headerBar spans 80–290.
		int barWidth = Font.underlineY;
		scroller.setBounds(tw - barWidth, 0, barWidth, th);
		int barWidth2 = tw - barWidth;
		int span = barWidth2 - logoSpan;
		int width1 = (Font.underlineY << 1) << 1;
		
		if (width1 > (span >> 1))
			width1 = span >> 1;
		ownerView.setBounds(logoSpan, 0, width1, th);
		int spanSize = logoSpan + width1;
		headerBar.setBounds(spanSize, 0, barWidth2 - spanSize, th);
	}

	@Override
	public void onDataAt(Object s, long timestamp) {
		// With no symbol yet, the panel adopts Config.lastSymbol as kind 12.
		if (symbol == null) {
			String sym = Config.lastSymbol;
			if (sym != null) {
				setLevel(12, sym, true);
				lastUpdate = -1;
			}
		}
		chart.onDataAt(s, timestamp);
		long tv = chart.lastUpdate;
		// Repaints only when the chart reports a newer timestamp.
		if (lastUpdate < tv) {
			lastUpdate = tv;
			invalidate();
		}
	}

	@Override
	public void parseUrl(Object item, boolean isParent) {
		// On the first parse, the panel reads series flags from the URL and applies either the
		// GlyphRun item or the existing session, defaulting to kind 12.
		if (!initialized) {
			super.parseUrl(item, isParent);
			setCaption(url);
			String id = session == null ? null : session.name;
			int level = session == null ? 12 : session.typeIndex;
			if (item != null && (item instanceof GlyphRun)) {
				GlyphRun source = (GlyphRun) item;
				session = source;
				id = source.name;
				level = source.typeIndex;
			}
			setLevel(level, id, false);
		}
		boolean updated = false;
		if (item != null) {
			// Replaces the session with a copy of the item's effective spec unless the session
			// already matches it, and then applies that spec's name and kind.
			GlyphRun spec = ((GlyphRun) item).effective();
			if ((session == null) || !session.matchesAny(spec)) {
				session = new GlyphRun(spec);
				updated = true;
			}
		}
		if (updated && (session != null)) {
			symbol = session.name;
			if (symbol != null) {
				setLevel(session.typeIndex, session.name, false);
			}
		}
		// Restarts the chart and reloads it after any parse.
		chart.restart();
		onDataAt(null, 0);
	}

	@Override
	public void setCaption(String label) {
		if (label != null) {
			int i;
			// A '1' sets a flag and any other character clears it. Characters beyond states.length
			// are ignored, and flags past the string's end keep their value; for example, "10"
			// with three states sets only the first two.
			String str = Config.extractParam(label,
					AppConstants.fieldKeys[2]);
			if (str != null) {
				for (i = 0; (i < states.length) && (i < str.length()); i++) {
					chart.flags4[i] = ('1' == str.charAt(i));
					states[i] = (chart.flags4[i]) ? 1 : 0;
				}
			}
		}
	}

	@Override
	public Component findChild(Component c) {
		Component ctrl = null;
		// ownerView gets the kind menu, and headerBar gets the shared static symbol list.
		if (c == ownerView) {
			ctrl = super.buildMenu(c, kind, symbol, (12 == kind),
					index, 0);
		} else if (c == headerBar) {
			dialogKey = Config.ensureMenu(dialogKey, this);
			// Kind 12 fills the list through removeItem. Other kinds load their lists from
			// folderLists by kind name and preselect the current symbol.
			if (12 == kind) {
				dialogKey.clearChildren(true);
				removeItem(dialogKey, symbol, index);
			} else {
				String levelName = Engine.nameForId(kind);
				String[] lookupValues = (String[]) Config.folderLists[0]
						.get(levelName);
				String[] listValues = (String[]) Config.folderLists[1]
						.get(levelName);
				dialogKey.setItemsAndTitle(listValues, lookupValues, null, null);
				dialogKey.setWidgetType(Config
						.indexOf(symbol, lookupValues));
			}
			dialogKey.setListener(1914, this);
			ctrl = dialogKey;
		}
		return ctrl;
	}

	@Override
	public void resetDrag(int dX, int dY) {
		int td = Font.spaceWidth;
		// Applies the same clamp as setTouchDown, without the velocityX margin.
		if (chart.dragDeltaY > MathUtil.max(0, chart.savedBounds[2]
				- chart.bounds[2])) {
			chart.dragDeltaY = MathUtil.max(0, chart.savedBounds[2]
					- chart.bounds[2]);
		} else if (chart.dragDeltaY < -MathUtil.max(
				0,
				(chart.levelA + chart.levelB + chart.levelC + chart.levelD)
						+ td - chart.bounds[2])) {
			chart.dragDeltaY = -MathUtil.max(0, td
					+ (chart.levelA + chart.levelB + chart.levelC + chart.levelD)
					- chart.bounds[2]);
		}
		invalidate();
	}

	@Override
	public void setVisibleFlag(boolean vf) {
		// Passes the flag to the chart only when it changes.
		if (vf != visible) {
			chart.setVisibleFlag(vf);
		}
		super.setVisibleFlag(vf);
	}

	@Override
	public void hideChild(Component scrollable) {
		// Moves the owner view, header bar and scroller into the given container, with headerBar
		// linked back to this panel.
		scrollable.addChild(ownerView);
		headerBar.childWidget = this;
		scrollable.addChild(headerBar);
		scrollable.addChild(scroller);
	}
}
