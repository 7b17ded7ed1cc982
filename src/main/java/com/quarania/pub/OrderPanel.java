/*
 * Lists PriceAlert records in a detail panel and, while editing is on, shows beside it a column of
 * input rows for adding, changing or deleting one record. The constructor builds the fixed
 * widgets, but the four input rows, labels and itemList exist only after onResult runs. Touches,
 * menu picks and typing move selectedIndex. showItem loads a record into the rows and save writes
 * them back. toggleEditing and refresh show or hide the editor, and setBounds lays it out again.
 * Menus opened by findChild report back through onKeyDown with actionId 1902 or 1903.
 */
package com.quarania.pub;

import com.quarania.and.ActionEvent;
import com.quarania.and.Engine;
import com.quarania.and.Config;
import com.quarania.and.Event;
import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.ValueFiller;
import com.quarania.and.TextModel;
import com.quarania.and.ListMenu;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Order;
import com.quarania.and.ListTables;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.BasePanel;
import com.quarania.and.PriceAlert;
import com.quarania.and.RequestNames;
import com.quarania.and.OrderList;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;

public class OrderPanel extends BasePanel{

	OrderList itemList;
	ChartRow totalLabel;
	/**
	 * The same InputField as panels[0], kept for direct access to the name row.
	 */
	InputField amountField;
	boolean editing;
	/**
	 * Position in itemList of the record being edited, or -1 when the rows describe a new record.
	 */
	int selectedIndex;
	/**
	 * Null until onResult; 0 is the name field, 1 the number field, 2 the ChartRow chosen from
	 * ListTables.S[2], and 3 the text stored at fieldCount + 2.
	 */
	Component panels[];
	TextModel labels;
	/**
	 * Its widget type holds the field index being edited; save reads it back as iMode.
	 */
	ChartRow statusLabel;
	/**
	 * Button 0 saves. Button 1 deletes the selected record, or leaves editing when nothing is
	 * selected.
	 */
	ChartRow actionButtons[];
	public OrderPanel() 
	{
		super();
		tier = 14;
		detailPanel = new ListPainterBase();
		addChild(detailPanel);
		detailPanel.setListener(this);
		detailPanel.wideFirstColumn = false;

		totalLabel = new ChartRow(0, ListTables.S[3][0], null);
		totalLabel.setAlphaLevel(10);

		selectedIndex = -1;
		actionButtons = new ChartRow[2];

		for (int i=0; i<actionButtons.length; i++) 
		{
			// Even slots get label S2[0][0] and odd slots S2[0][6]; refresh later relabels button
			// 1 by selection.
			actionButtons[i] = new ChartRow(4, ListTables.S2[0][i%2==0 ? 0 : 6], this, 0);
		}
		statusLabel = ChartRow.createTextItem(ListTables.S[3][1], 0, 0);
		statusLabel.setName(ListTables.S[1][0]);
		statusLabel.setWidgetType(0);

		createScroller(0);
	}


	@Override
	public void setBounds(int minX, int minY, int maxX, int maxY)
	{
		super.setBounds(minX, minY, maxX, maxY);

		int w = maxX/2;
		// In landscape the column is half the height plus a quarter of the extra width, e.g.
		// 800x600 gives 300 + 50 = 350.
		if (maxX > maxY) w = maxY/2 + (maxX-maxY)/4;

		int gap2 = Font.glyphHeight * 3;

		int h1 = (maxY - Font.glyphHeight) /6;
		// h1 is the vertical step between the action buttons, capped at baseline + spaceWidth.
		if (h1 > Font.baseline + Font.spaceWidth) h1 = Font.baseline + Font.spaceWidth;
		// Outside editing the list takes the whole width.
		detailPanel.setBounds(0, 0, editing ? w : maxX, maxY);

		// left edge of the edit column, taken before the width is clamped
		int x = w + Font.glyphHeight;

		boolean b2 = false;
		// b2 picks the tall layout when five rows of baseline + lineSpacing plus eight gaps fit in
		// maxY.
		if ((Font.baseline + Font.lineSpacing)*5 + (gap2<<3) < maxY) b2 = true;
		if (w > h1 * (b2 ? 5 : 8)) w = h1 * (b2 ? 5 : 8);

		// Shifts the column right by half of whatever maxX leaves after detailPanel.bounds[2] and
		// the clamped width.
		x += (maxX - detailPanel.bounds[2] - w)/2;

		w -= Font.glyphHeight;

		int gap3 = 0;

		// In the compact layout every row is indented by the wider caption of panels 2 and 3 plus
		// one glyph height.
		if (!b2)
		{
			if (panels != null)
			{
				int m1 = Font.stringWidthAt(4, 0, panels[2].caption);
				int m2 = Font.stringWidthAt(4, 0, panels[3].caption);
				gap3 = Math.max(m1, m2);
				gap3 += Font.glyphHeight;
			}
		}

		int ys = 0;
		// Before onResult only the detail panel and buttons are placed, and the buttons start at y
		// = 0.
		if (panels != null)
		{
			Component panel;			
			if (b2)
			{
				panel = panels[0];
				int p0h = Font.baseline + Font.lineSpacing;
				panel.setBounds(x, gap2, w, p0h);
				panel.paddingLeft = 0;
				panel.paddingTop = Font.lineSpacing;
				// Rows go top to bottom in this order: panels[0], statusLabel, panels[1],
				// panels[2], panels[3], then the buttons at ys.
				ys = ys + p0h + gap2 + gap2;
				
				statusLabel.setBounds(x + gap3, ys, w - gap3, Font.baseline);
				ys = gap2 + ys + Font.baseline;
				
				panel = panels[1];
				panel.setBounds(x, ys, w, Font.baseline);
				panel.paddingLeft = 0;
				panel.paddingTop = 0;
				ys = ys + gap2 + Font.baseline;
	
				panel = panels[2];
				panel.setBounds(x, ys, w, p0h);
				panel.paddingLeft = 0;
				panel.paddingTop = Font.lineSpacing;
				ys = ys + p0h +gap2;
	
				panel = panels[3];
				panel.setBounds(x, ys, w, p0h);
				panel.paddingLeft = 0;
				panel.paddingTop = Font.lineSpacing;			
				ys = gap2 + ys + p0h;
			}
			else
			{
				panel = panels[0];
				int p0h = Font.baseline;
				panel.setBounds(x, gap2, w, p0h);
				panel.paddingTop = 0;
				panel.paddingLeft = gap3;
				ys = ys + p0h + gap2 + gap2;
				
				statusLabel.setBounds(x + gap3, ys, w - gap3, Font.baseline);
				ys = ys + Font.baseline + gap2;
				
				panel = panels[1];
				panel.setBounds(x, ys, w, p0h);
				panel.paddingTop = 0;
				panel.paddingLeft = gap3;
				ys = ys + Font.baseline + gap2;
	
				panel = panels[2];
				panel.setBounds(x, ys, w, p0h);
				panel.paddingTop = 0;
				panel.paddingLeft = gap3;
				ys = ys + Font.baseline + gap2;
	
				panel = panels[3];
				panel.setBounds(x, ys, w, p0h);
				panel.paddingTop = 0;	
				panel.paddingLeft = gap3;			
				ys = gap2 + ys + p0h;
			}
		}

		for (int i=0; i<2; i++)
		{
			 // Each button is placed h1 below the previous one and is baseline plus half of the
			 // rest of h1 tall.
			 actionButtons[i].setBounds(x, ys + i*(h1), w, Font.baseline + (h1 - Font.baseline)/2);
		}
	}

	@Override
	public void onResult(ObjectHashMap resource, String localData)
	{
		super.onResult(resource, localData);
		labels = Config.protocol.getColumn(4);
		panels = new Component[4];

		for (int i=0; i<panels.length; i++)
		{
			if (i==2)
			{
				// Slot 2 is a ChartRow whose value is picked from a menu (see findChild), not
				// typed.
				panels[i] = new ChartRow(15, ListTables.S[2][0], this, 0);
				panels[i].marginLeft = 1;
			}
			else
			{
				InputField d = new InputField(null, this);
				panels[i] = d;
				if (i==1)
				{
					d.mode = InputField.FLAG_NUMERIC;
				}
				else if (i == 0)
				{
					d.popupType = 1;
					d.mode = InputField.MODE_CODE;	
					d.hovered = true;
					amountField = d;
					applyWidth(0, amountField, itemList);
				}
			}
			
			panels[i].setListener(this);
			panels[i].setListener(this);
			panels[i].paddingTop = Font.lineSpacing;
			panels[i].marginTop = 2;
		}

		String printName = labels.getText(2);
		panels[0].caption = labels.getText(0);
		panels[2].caption = printName + " " + ListTables.S[3][1];
		panels[3].caption = labels.getText(PriceAlert.fieldCount + 2);

		ValueFiller itemMgr = new ValueFiller(labels);
		itemMgr.numberText = owner;
		detailPanel.setModel(itemMgr);
		detailPanel.dimmed = true;
		detailPanel.reloadLayout();

		{
			itemList = Config.engine.getOrCreateTable(24, RequestNames.suffixes[8], true, true);
			itemList.markTagPair(' ', ' ', true);

			// The table shares the static PriceAlert.alerts list, so records added here reach
			// other users of that list.
			itemList.records = PriceAlert.alerts;
		}
		detailPanel.setListener(this);
		detailPanel.host = this;
		detailPanel.applyFilter(24, RequestNames.suffixes[8]);	
		// An empty list opens the editor at once so a first record can be entered.
		if ((!editing && itemList.size() == 0)) 
		{
			toggleEditing();
		}
		relayoutBounds();
	}

	@Override
	public void onKeyDown(Event event)
	{
		Object source = event.getSource();
		String text = event.getText();
		if (source == mainWidget && mainWidget.actionId == 1902)
		{
			// This check is not chained to the ones below, so a 1902 pick also runs the final
			// branch for mainWidget.
			panels[2].setName(event.getText());
		}

		if (source == mainWidget && mainWidget.actionId == 1903)
		{
			statusLabel.setName(event.getText());
			// save(false) stores the current field but keeps the name row, then the rows are
			// reloaded for the chosen field index.
			save(false);
			showItem(selectedIndex >= 0 ? (PriceAlert) itemList.getRecordAt(selectedIndex) : null, event.getValue());
		}
		else if (source == mainWidget)
		{
			// S2[10][0] is the item text offered by the menu that onTouch opens from the scroller.
			if (ListTables.S2[10][0].equals(text))
			{
				if (!editing) 
				{
					toggleEditing();
				}
			}
			else 
			{
				super.onKeyDown(event);
			}
		}
	}



	@Override
	public void onTouch(ActionEvent event) 
	{
		Object source = event.getSource();
		boolean b = false;
		if (source == actionButtons[0] || (source == scroller && editing)) 
		{
			// Saving deselects, so the next save starts a new record.
			b = save(true);
			if (selectedIndex >= 0) 
			{
				selectedIndex=-1;
				refresh();
			}

			if (source == scroller) 
			{
				toggleEditing();
			}
		}
		else if (source == scroller)
		{
			if (editing)
			{
				toggleEditing();			
			}
			else
			{
				// Outside editing the scroller opens the S2[10] menu just below itself.
				Config.protocol.addBatch(mainWidget, this, null, null, null, scroller.absoluteBounds[0], scroller.absoluteBounds[1] + scroller.bounds[3], null, null, ListTables.S2[10], 0, 0, false, null);
			}				
		}
		else if (source == actionButtons[1]) 
		{
			if (selectedIndex >= 0)
			{
				itemList.removeObject(selectedIndex);
				selectedIndex = -1;
				// A new segment number from Engine.nextSequence marks the list as changed.
				itemList.setSegment(Engine.nextSequence+=1);
				b = true; 
				Config.notifyChange(4);
				detailPanel.host.setDrawBackground(true);
				panels[0].setName("");
				panels[1].setName("");
				panels[3].setName("");
				actionButtons[1].setName(ListTables.S2[0][1]);
				refresh();
			}
			else if (editing)
			{
				toggleEditing();
			}
		}
		else if (source == detailPanel)
		{
			Object o = event.getPayload();
			if (o != null  && (o instanceof HitSpot))
			{
				HitSpot hit = (HitSpot) o;
				o = hit.tag;
				if (o instanceof PriceAlert)
				{
					PriceAlert a = (PriceAlert) o;
					// toggles the alert's active flag
					if (hit.order == 1012)
					{
						// Flips the flag from stored number 1 and writes it back as 1 or 0. The
						// early return skips the notify at the end.
						a.active4 = (a.getValue(1) != 1);
						a.setNumber(1, a.active4 ? 1 : 0);
						Config.notifyChange(4);
						detailPanel.host.setDrawBackground(true);
						detailPanel.invalidate();
						if (a.active4)
						{
							PriceAlert.resetAll();
						}
						return;
					}
					
					// Selecting a row loads it into the editor; showItem with -1 picks its first
					// filled field.
					amountField.setName(a.name);
					selectedIndex = itemList.indexOf(a);
					showItem(a, -1);
					if (editing)
					{
						refresh();
					}
					else
					{
						toggleEditing();
					}
				}
			}
		}

		// save(true) already notifies when something changed, so this repeats it for the same
		// change.
		if (b) Config.notifyChange(4);
	}

	@Override
	public void hideChild(Component bar)
	{
		bar.addChild(totalLabel);
		bar.addChild(scroller);
	}
 
	@Override
	public void layoutChild(Component parent, int pWidth, int pHeight, int lastX, Component after)
	{
		int x = Font.underlineY;
		// The scroller takes a Font.underlineY-wide strip on the right, and totalLabel fills from
		// lastX up to it.
		scroller.setBounds(pWidth-x, 0, x, pHeight);

		totalLabel.setBounds(lastX, 0, pWidth-x-lastX, pHeight);
	}

	void showItem(PriceAlert a, int pos)
	{
		String str;
		// An out-of-range pos falls back to the first field whose text save wrote as direction,
		// space and value; an empty field has no space.
		if (pos < 0 || pos >= PriceAlert.fieldCount)
		{
			if (a != null)
			{
				// pick the first field that holds a condition
				for (int iTest = 0; iTest < PriceAlert.fieldCount; iTest++)
				{
					if (a.getText(iTest + 2) != null && a.getText(iTest + 2).indexOf(' ') > 0)
					{
						pos = iTest;
						break;
					}
				}
			}
		}
		if (pos >= 0 && pos < PriceAlert.fieldCount)
		{
			// Nothing here runs when no field qualifies, so the rows keep their previous content.
			statusLabel.setWidgetType(pos);		
			statusLabel.setName(ListTables.S[1][pos]);
			if (a != null)
			{
				// A negative mode shows S[2][1]; save maps S[2][1] back to -1.
				panels[2].setName(ListTables.S[2][(a.modes[pos] >= 0) ? 0 : 1]);
				panels[1].setName(a.formatThreshold(pos));
				panels[3].setName(a.getText(PriceAlert.fieldCount + 2));
			}
			str = labels.getText(pos+2);
			panels[2].caption = str + " " + ListTables.S[3][1];
			panels[3].caption = labels.getText(PriceAlert.fieldCount + 2);
			((InputField)panels[1]).mode = (pos == 2) ? InputField.MODE_ALL : InputField.FLAG_NUMERIC;
		}

		if (a != null && a.typeIndex > 0)
		{
			applyWidth(a.typeIndex, amountField, itemList);		
		}

		// Button 1 reads S2[0][6] while a record is selected and S2[0][1] otherwise.
		actionButtons[1].setName(ListTables.S2[0][selectedIndex >= 0 ? 6 : 1]);
	}
	
	@Override
	public void parseUrl(Object data, boolean longFlag) 
	{		
		boolean list = data instanceof GlyphRun;
		if (list) 
		{
			GlyphRun widget = ((GlyphRun) data).effective();

			// Matching the input against existing records selects an existing record rather than
			// creating a duplicate; a null widget afterwards means a match was found.
			for (int i=0; i<itemList.size(); i++) 
			{
				Order ind = (Order) itemList.getAt(i);
				if (widget.matchesAny(ind)) 
				{
					amountField.setName(ind.name);
					selectedIndex = itemList.indexOf(ind);
					showItem((PriceAlert) ind, -1);

					applyWidth(ind.typeIndex, amountField, itemList);

					widget = null;
					break;				
				}
			}
			if (widget != null) 
			{
				// With no match the name row is prefilled, and the next save creates a new record.
				amountField.setName(widget.name);
				applyWidth(widget.typeIndex, amountField, itemList);
			}
			if (!editing && (itemList == null || itemList.size() != 0)) 
			{
				toggleEditing();
			}
		}
		// Runs whether or not data was a GlyphRun.
		onDataAt(null, 0L);
		setText("");
	}

	boolean save(boolean b)
	{
		int pos = selectedIndex;
		String t = panels[1].getName2();
		double d = Config.parseNumber(t, (int[]) null);
		if (t != null)
		{
			// scale the value by the magnitude suffix found in the text
			String[] suffs = Config.symbolTable[Config.symbolIndex];
			if (suffs != null)
			{
				// The first suffix found at index i multiplies the value by 1000 to the power i -
				// 1, e.g. index 2 gives x1000 and index 3 gives x1,000,000.
				for (int i=2; i<suffs.length; i++)
				{
					if (t.indexOf(suffs[i]) >=0)
					{
						for (int j=i; j>=2; j--)
						{
							d*=1000;
						}
						break;
					}
				}
			}
		}

		// A stale index past the end is treated as no selection.
		if (pos >= itemList.size())
		{
			pos = -1;
		}

		boolean alterFlag = false;
		PriceAlert ob = (pos >= 0) ? (PriceAlert)itemList.getRecordAt(pos) : null;
		String oldName = null;
		int oldId = -1;
		if (ob != null)
		{
			oldName = ob.name;
			oldId = ob.typeIndex;
		}
		
		// A new record is only made while editing, and it is kept only if Config.matchesAlert
		// accepts the name row.
		if (ob == null && editing) 
		{
			ob = new PriceAlert();
		}

		if (ob != null && (pos >= 0 || Config.matchesAlert(amountField.getName2(), amountField.stateCode, ob)))
		{
			ob.fields[0] = ob.name;
			int iMode = statusLabel.getWidgetType();
			if (iMode < 0 || iMode >= PriceAlert.fieldCount)
			{
				iMode = 0;
			}
			String gt = panels[2].getName2();
			int oldMode = ob.modes[iMode];
			double oldThould = ob.thresholds[iMode];
			String oldNotes = ob.tag;
			{
				// Zero clears the field: mode 0 and empty text, which showItem then skips.
				if (d == 0)
				{
					ob.modes[iMode] = 0;
					ob.thresholds[iMode] = d;
					ob.fields[2 + iMode] = "";
				}
				else
				{
					ob.modes[iMode] = (ListTables.S[2][1].equals(gt)) ? -1 : 1;
					ob.thresholds[iMode] = d;
					ob.numbers[2+iMode] = d;
					ob.fields[2 + iMode] = gt + ' ' + ob.formatThreshold(iMode);
				}
				ob.fields[PriceAlert.fieldCount + 2] = ob.tag = panels[3].getName2();		
				ob.active4 = ob.numbers[1] != 0;

				// save(true) also clears the name row; save(false) keeps it so another field of
				// the same record can be edited next. Row 2 is never cleared.
				for (int i = b ? 0 : 1; i < panels.length; i++)
				{
					if (i != 2)
					{
						panels[i].setName("");
					}
				}
			}

			if (pos < 0)
			{
				itemList.addRecord(ob, false);
				selectedIndex = itemList.indexOf(ob);
				PriceAlert.addAlert(ob, owner);
			}
			else
			{
				// An existing record whose typeIndex changed to a positive value is passed to
				// processFlag.
				if (ob.typeIndex > 0 && ob.typeIndex != oldId)
				{
					Config.engine.processFlag(ob.typeIndex, false);
				}
			}
			
			if (b)
			{
				itemList.setSegment(Engine.nextSequence+=1);
				detailPanel.host.setDrawBackground(true);

			}
			// Follow-up work runs only when name, mode, threshold or tag differ from the values
			// read before the write.
			if (!Config.sameText(oldName, ob.name) || oldMode != ob.modes[iMode] || oldThould != ob.thresholds[iMode] || !Config.sameText(oldNotes, ob.tag))
			{
				Config.notifyChange(4);
				if (b)
				{
					PriceAlert.resetAll();
				}
				// The request code depends on whether field 3 has a mode set.
				Config.engine.requestChangesNow(ob.typeIndex, ob.name, (ob.modes[3] == 0) ? Engine.CODE_SC_ALT : Engine.CODE_SC_SR);
				alterFlag = true;
			}
			ob.minValue = -1;
		}
		return alterFlag;
	}

	protected void refresh()
	{
		// Both action buttons, statusLabel and all four rows follow editing; this needs panels, so
		// it must run after onResult.
		for (int i=0; i<2; i++)
		{
			showChild(actionButtons[i], editing);
		}
		showChild(statusLabel, editing);

		for (int i=0; i<=3; i++)
		{
			showChild(panels[i], editing);
		}

		scroller.setIndex(editing ? 7 : 0);	
		if (ListTables.jumpLabels[0]!=null) 
		{
			// The tooltip follows the inherited active flag, not editing.
			String suffix = ListTables.jumpLabels[0][!active ? 15 : 7];
			scroller.tooltip = suffix;
		}

		actionButtons[1].setName(ListTables.S2[0][selectedIndex < 0 ? 1 : 6]);

		invalidate();
	}

	@Override
	public Component findChild(Component sender) 
	{
		ListMenu lm = null;
		// The actionId set here tells onKeyDown which row the picked text belongs to.
		if (sender == panels[2])
		{
			mainWidget.setItemsAndTitle(ListTables.S[2], ListTables.S[2], null, sender);
			mainWidget.setListener(1902, this);
			lm = mainWidget;
		}
		else if (sender == statusLabel)
		{
			mainWidget.setItemsAndTitle(ListTables.S[1], ListTables.S[1], null, sender);
			mainWidget.setListener(1903, this);
			lm = mainWidget;
		}

		return lm;
	}


	@Override
	public void onKeyUp(Event event) 
	{
		Object source = event.getSource();
		if (source == amountField) 
		{
			// Typing a name drops the selection, so the next save creates a record instead of
			// overwriting one.
			selectedIndex = -1;
			refresh();
		}
	}

	@Override
	public boolean isClickable() 
	{
		return editing;
	}

	@Override
	public void toggleState() 
	{
		if (editing) 
		{
			toggleEditing();
		}
	}

	void toggleEditing() 
	{
		editing = !editing;	
		// relayoutBounds must follow because setBounds sizes the list from editing.
		detailPanel.setCollapsed("0", editing, null);
		if (!editing) 
		{
			selectedIndex = -1;
		}
		refresh();
		relayoutBounds();
	}
}
