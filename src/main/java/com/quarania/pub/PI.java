/*
 * Shows a trade list above an optional SMS checkbox row and a dropdown, and ties them to a
 * Controller that holds the selected portfolio. Key presses, touches and URL parsing turn into
 * Controller selections. onDataAt then pulls the Controller's portfolio back into the list filter,
 * checkbox and dropdown. onResult decides whether the SMS row stays. setKeyEnabledAt resets
 * lastUpdate so the next onDataAt reloads.
 */
package com.quarania.pub;

import com.quarania.and.ActionEvent;
import com.quarania.and.Config;
import com.quarania.and.Controller;
import com.quarania.and.ChartRow;
import com.quarania.and.Engine;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.MoveHistory;
import com.quarania.and.Font;
import com.quarania.and.Event;
import com.quarania.and.DropdownList;
import com.quarania.and.OrderList;
import com.quarania.and.Desktop;
import com.quarania.and.BasePanel;
import com.quarania.and.ItemCallback;
import com.quarania.and.GlyphRun;
import com.quarania.and.Portfolio;
import com.quarania.and.ListTables;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Component;

public class PI extends BasePanel implements ItemCallback {
	protected Controller browser;
	ListPainterBase tradePanel;
	ChartRow smsItem;
	
	public PI() {
		this.tier = 15;
		this.state = 1;
		this.index = 4096;
		createScroller(0);
		this.browser = new Controller(this);
		this.kind = 9;
		
		// The trade list is added as a child here, but smsItem is only created; onResult adds it
		// later or drops it.
		this.tradePanel = new ListPainterBase();
		tradePanel.autoLayout = true;
		addChild(tradePanel);
		
		smsItem = new ChartRow(7, "Send SMS Message on Trade", this);
		
		groupB = DropdownList.create((String[])null, 1, 6, 0, this);
		groupB.forceUpdate = true;
		addChild(groupB);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Rows are stacked from the bottom up; with h=300 and itemHeight=20, groupB sits at 280,
		// smsItem at 260 and the trade list gets height 260, or 280 when smsItem is null.
		int itemHeight = Font.barSize + Font.rowPadding;
		int gY = h-itemHeight;
		
		groupB.setBounds(0, gY, w, itemHeight);
		if(smsItem != null) {
			gY -= itemHeight;
			smsItem.setBounds(0, gY, w, itemHeight);
		}
		
		tradePanel.setBounds(0, 0, w, gY);
	}
	
	@Override
	public void setItemText(int item, String s) {}

	@Override
	public void setItemChecked(int item, boolean checked) {}
	
	@Override
	public void onResult(ObjectHashMap nmv, String id) {
		super.onResult(nmv, id);
		
		tradePanel.loadState(nmv, "t");
		MoveHistory dpt = (MoveHistory)tradePanel.model;
		dpt.setFrozen(true);
		dpt.setNameChars(Engine.CODE_PE, true);
		dpt.setGroupId(-1);
		
		// the SMS option is only shown for "E" pages
		if("E".equals(url)) {
			addChild(smsItem);
		} else {
			// Nulling the field makes setBounds, onTouch and onDataAt skip the row from now on.
			smsItem = null;
		}
	}
	
	@Override
	public void onKeyDown(Event e) {
		Object source = e.getSource();
		String s = e.getText();
		// The two specific action ids must be tested before the general mainWidget branch, which
		// would otherwise run the action for every mainWidget event.
		if(source == Component.mainWidget && Component.mainWidget.actionId == 1908) {
			browser.selectIndex(Component.mainWidget.getWidgetType(), true, false);
		} else if(source == Component.mainWidget && Component.mainWidget.actionId == 1909) {
			browser.setSelection(s, true, true, false);
		} else if(source == browser.input) {
			// A payload with a name takes priority; typed text is used only when the input's
			// widget type is 0 and the text is not blank after trimming.
			GlyphRun run = (GlyphRun)e.getPayload();
			if(run != null && run.name != null)
				browser.setSelection(run.name, true, true, false);
			else if(browser.input.getWidgetType() == 0 && s != null) {
				s = s.trim();
				if(s.length() > 0)
					browser.setSelection(s, true, true, false);
			}
		} else if(source == Component.mainWidget) {
			Config.runAction(this, s, null, this, null, Component.mainWidget.containsKey(ListTables.defaultNames[7]), false, true);
		}
	}
	
	@Override
	public void onTouch(ActionEvent e) {
		Object source = e.getSource();
		if(smsItem != null && source == smsItem && session != null && session.name != null) {
			// The checkbox state is sent as V=1 or V=0, together with the session name; with no
			// named session the touch is ignored.
			Config.engine.request(session.typeIndex, "?S=" +session.name+ "&Q=sm&V=" +(smsItem.isChecked()?1:0));
		} else if(source == groupB) {
			browser.setSelection(groupB.getSelectedText(), true, true, false);
		} else if(source == scroller) {
			Config.protocol.addBatch(Component.mainWidget, this, null, null, null, scroller.absoluteBounds[0], scroller.absoluteBounds[1] +scroller.bounds[3], null, null, getStatusStrings(), 0, 0, true, null);
		}	
	}
	
	@Override
	public void hideChild(Component child) {
		child.addChild(scroller);
		browser.hideChild(child);
	}
	
	@Override
	public void layoutChild(Component c, int x, int y, int width, Component parent) {
		int widgetWidth = Font.barSize;
		// The scroller takes a strip barSize wide just left of x, and the Controller is laid out
		// to the left of that strip.
		scroller.setBounds(x-widgetWidth, 0, widgetWidth, y);
		browser.layoutArea(c, width, x-widgetWidth-width, y);
		
		if(parent instanceof Desktop) {
			Desktop lay = (Desktop)parent;
			lay.scrollOffset = 0;
		}
	}
	
	@Override
	public void onDataAt(Object data, long date) {
		// nl stays -1 without a portfolio, so lastUpdate is never below it after a reset to -1,
		// and nothing is repainted.
		long nl = -1;
		
		browser.onDataAt(data, date);
		Portfolio portInfo = browser.portfolio;
		if(portInfo != null) {
			tradePanel.applyFilter(portInfo.typeIndex, portInfo.name);
			nl = portInfo.clampMinimum(-1);
		}
		// The checkbox and dropdown are refreshed only when the portfolio's value grows; with
		// lastUpdate 5, nl 7 refreshes and stores 7, while nl 5 skips.
		if(lastUpdate < nl) {
			lastUpdate = nl;
			
			if(portInfo != null) {
				if(smsItem != null)
					smsItem.setChecked("1".equals(portInfo.getText(20)));
				
				OrderList fsp = Config.loadList(33, false);
				if(fsp != null) {
					groupB.setItemsFrom(fsp.records, this, browser.info, false, fsp.isWritable());
				}
			}
			
			invalidate();
		}
	}
	
	@Override
	public void parseUrl(Object obj, boolean noTransition) {
		// This records whether a named session existed before super.parseUrl, so the selection
		// below runs only when that call newly supplied one.
		boolean wsp = session != null && session.name != null;
		
		if(obj instanceof GlyphRun && 9 == ((GlyphRun)obj).typeIndex && !isEditable(4096)) {
			browser.setSelection(((GlyphRun)obj).name, false, true, false, false);
		}
		
		if(obj == null && !initialized) {
			super.parseUrl(obj, noTransition);
			setCaption(urlQuery);
			if(!wsp && session != null && session.name != null) {
				browser.setSelection(session.name, false, true, false, false);
			}
		}
		
		// Once this is set, later calls with null skip the base parse; every call still ends with
		// onDataAt to sync the views.
		initialized = true;
		this.onDataAt(null, 0L);
	}
	
	@Override
	public void setKeyEnabled(String id, boolean enabled) {
		if(enabled) {
			Config.engine.requestChangesNow(9, id, Engine.CODE_PB_PO_PR_PC);
		} else {
			Config.engine.requestChangesNow(27, id, Engine.CODE_NL);
		}
	}
	
	@Override
	public void setKeyEnabledAt(String id, boolean enabled, int positions) {
		// refreshIfActive runs only when the filter reports a change and the id differs from the
		// current session name.
		if(tradePanel.applyFilter(kind, id) && id != null && (session == null || !id.equals(session.name))) {
			refreshIfActive();
		}
		this.session = new GlyphRun(kind, id);
		// Resetting to -1 lets the following onDataAt refresh for any portfolio value of 0 or
		// more.
		this.lastUpdate = -1;
		this.onDataAt(null, 0L);
	}
	
	@Override
	public void setActive(boolean a) {}

	@Override
	public GlyphRun lookupRecord(String type) {
		// The portfolio is exposed only for record types beginning with P2 or PI; any other type,
		// or null, gets null.
		return type != null && (type.startsWith("P2") || type.startsWith("PI")) ? browser.portfolio : null;
	}
	
	@Override
	public void refresh() {
		
	}
	
	@Override
	public String[] getStatusStrings() {
		return ListTables.rowNames[17];
	}
}
