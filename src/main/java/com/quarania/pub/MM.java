/*
 * Runs a quote-entry panel. It has a symbol field, a base price field, ask and bid fields with
 * spinners, settings fields, a price-level graph, a row of buttons and a list of the shared
 * portfolio. Committing a symbol goes through commitSymbol to selectInstrument, which resolves an
 * Instrument through Config.engine, finds any TradeOrder for it and subscribes to updates. It then
 * fills field 3 with a price, and updateQuote derives ask and bid from the spread settings into
 * the values array that the graph reads. onDataAt reacts to incoming data, and applyOrderData
 * copies an Order back into the fields. placeOrder validates the fields and builds a buy order
 * plus a sell copy for a popup. selectedItem, currentPosition, pendingOrder and active6 are shared
 * by all of these.
 */
package com.quarania.pub;

import com.quarania.and.Portfolio;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.ChartRow;
import com.quarania.and.BasePanel;
import com.quarania.and.ColorTone;
import com.quarania.and.Engine;
import com.quarania.and.PriceLevelPanel;
import com.quarania.and.Graphics;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.DropdownList;
import com.quarania.and.HitSpot;
import com.quarania.and.ListMenu;
import com.quarania.and.Font;
import com.quarania.and.ItemCallback;
import com.quarania.and.Order;
import com.quarania.and.TradePanel3;
import com.quarania.and.Config;
import com.quarania.and.TradeOrder;
import com.quarania.and.ProtocolHandler;
import com.quarania.and.Instrument;
import com.quarania.and.GlyphRun;
import com.quarania.and.Controller;
import com.quarania.and.TextBuilder;
import com.quarania.and.Event;
import com.quarania.and.InputField;
import com.quarania.and.ListTables;
import com.quarania.and.Texts;
import com.quarania.and.AppConstants;
import com.quarania.and.ActionEvent;
import com.quarania.and.Config;
import com.quarania.and.FigurePainter;
import com.quarania.and.Component;

public class MM extends BasePanel implements ItemCallback
{
	/**
	 * One period menu is shared by all panels. getMenuFor creates it on first use, and onKeyDown
	 * recognises its events by comparing the source against this reference.
	 */
	protected static ListMenu unitMenu;

	/**
	 * Thirteen controls. Index 0 is the symbol field, 1 to 5 are numeric fields (2 is ask, 3 is
	 * the base price, 4 is bid), 6 is a section label, 7 to 10 and 12 are numeric settings, and 11
	 * is the period item.
	 */
	Component controls[];

	/**
	 * Two spinners for each of fields 1 to 5, built in the constructor and placed in pairs by
	 * layoutRow.
	 */
	ChartRow spinners[];
	/**
	 * Button 0 places the order, 1 re-selects the symbol, 2 sends the settings, 3 toggles the
	 * position's confirmed state and 4 shows the activity.
	 */
	ChartRow buttons[];

	/**
	 * Index 0 holds the ask and index 1 the bid, as the graph reads them through getDoubles. Only
	 * storeValue writes them.
	 */
	double values[];
	/**
	 * Set while applyOrderData writes fields, so that onKeyUp ignores the events those writes
	 * cause.
	 */
	boolean updating;
	/**
	 * Mirrors the confirmed state last passed to setActiveOrder. While it is true,
	 * selectInstrument leaves field 3 and the ask and bid alone, and the place button stays
	 * unfocusable.
	 */
	boolean active6;

	TradeOrder currentPosition; // current or last confirmed order
	Order pendingOrder; // new order to be submitted

	int selectedRow = -1;

	Controller editor;
	Instrument selectedItem;
	/**
	 * Type index last applied by setPeriod. It stays -1 until a positive index arrives, and it is
	 * the fallback passed to Config.resolveType.
	 */
	int activeIndex = -1;

	/**
	 * Copy of the selected instrument's auxValues as last shown. onDataAt compares against it so
	 * that the settings fields are reloaded only when those values change.
	 */
	double lastValues[] = new double[8];

	/**
	 * Static list shared by every panel and used as the model of groupA. placeOrder appends the
	 * quoted instrument when it is absent, and onDataAt rebuilds the model when the sizes differ.
	 */
	public static ObjectArrayList portfolio = new ObjectArrayList();
	public static char separatorChar = '~';

	static int[] defaultIcons = {53};

	DropdownList layoutManager = DropdownList.create(null, 1, 6, 0, this); // default layout manager

	/**
	 * Returns a row colour for the portfolio entry at position code: panelColor when its
	 * TradeOrder is confirmed, accentAlt when it is unconfirmed, and defaultColor when no order
	 * exists. The entry at that position must be present.
	 */
	public int onEventCode(Graphics graphics,
		Component component,
		int code,
		String name,
		int defaultColor)
	{
		int color = defaultColor;
		Instrument quote = (Instrument) portfolio.get(code);
		TradeOrder o = TradeOrder.find(quote.typeIndex, quote.name);
		if(o != null)
		{
			color = o.isConfirmed() ?
				graphics.stroke.panelColor :
				graphics.stroke.accentAlt;
		}
		return color;
	}

//--------------------------------------------------
//! @brief Puts the ask or bid price of a picked quote value into its field.
//--------------------------------------------------
	public int onValueSelected(String key,
		String text,
		Object source,
		HitSpot entry,
		boolean selected)
	{
		// Only picks with a null key whose source is an Instrument are handled; everything else
		// returns 0 with no effect.
		if(key == null && source instanceof Instrument)
		{
			if(text != null)
			{
				// The text is cut at the first separator found after position 0. The first
				// separator is tried before the second, so only one cut happens.
				if(text.indexOf(ListTables.separators[0]) > 0)
				{
					text = text.substring(0, text.indexOf(ListTables.separators[0]));
				}
				else if(text.indexOf(ListTables.separators[1]) > 0)
				{
					text = text.substring(0, text.indexOf(ListTables.separators[1]));
				}
			}
			// Classified sides 0 and 1 go to the ask field 2 and the bid field 4 and to values[0]
			// and values[1]. Any other result ignores the pick.
			int side = TradePanel3.classifyCode(text);
			if(side == 0 || side == 1)
			{
				double[] quoteValues = ((Instrument) source).bands;
				int column = ((GlyphRun) source).level;
				int index;
				// bands holds three entries per level. Levels from slotX upward start at offset
				// 15, so level slotX+2 reads index 21. Lower levels count from 1, so level 3 reads
				// index 6.
				if(column >= Instrument.slotX)
				{
					index = (column - Instrument.slotX) * 3 + 15;
				}
				else
				{
					column--;
					index = column * 3;
				}
				double price;
				// Missing bands or an out-of-range index give 0, and a zero price leaves both the
				// field and the graph untouched.
				if(quoteValues != null && index >= 0 && index < quoteValues.length)
				{
					price = quoteValues[index];
				}
				else
				{
					price = 0.0;
				}
				if(price != 0.0)
				{
					TextBuilder info = new TextBuilder();
					Config.formatPrice(price, info, false);
					controls[side == 0 ? 2 : 4].setName(info.toString());
					storeValue(price, side);
				}
			}
		}
		return 0;
	}

	int step;

	public PriceLevelPanel graphView;

	public MM()
	{
		super();
		tier = 23;
		kind = 9;
		index = 4064;
		step = 0;

		createScroller(0);

		graphView = new PriceLevelPanel(true, this, this);
		addChild(graphView);

		// The initial caption padding is four gaps; setBounds later replaces it with three.
		int w = Font.gap << 2;

		values = new double[2];

		int controlCount = 11 + 2;
		controls = new Component[controlCount];
		for(int i=0; i<controls.length; ++i)
		{
			if(i == 11)
			{
				// period
				controls[i] = ChartRow.createTextItem(Texts.labels[1][i], w, 0);
			}
			else if(i == 6)
			{
				// section label
				controls[i] = new ChartRow(0, Texts.labels[1][i], null, 0);
			}
			else
			{
				// text field
				controls[i] = new InputField(
					3,
					Texts.labels[1][i],
					null,
					0,
					false);
			}
			controls[i].paddingLeft = w;
			controls[i].pivotX = 3;
			controls[i].passThrough = true;
			addChild(controls[i]);

			if(controls[i] instanceof InputField)
			{
				controls[i].setTertiaryListener(this);   // what is typed re-prices the quote (onKeyUp)
				// Every input field from index 1 upward becomes numeric. Field 0 is excluded here
				// and receives the code mode further down.
				if(i == 1 || i >= 2)
				{
					((InputField) controls[i]).mode
						= InputField.FLAG_NUMERIC;
				}
			}
		}
		controls[0].listener = this;
		controls[0].hovered = true;
		((InputField) controls[0]).showStatus = true; // symbol

		((InputField) controls[1]).wasFocused
			= Engine.modeFlag == 0;
		((InputField) controls[2]).forwardKeys
			= true;

		controls[1].listener = this;
		controls[2].listener = this;
		controls[5].listener = this;
		controls[4].listener = this;

		((InputField) controls[0]).mode
			= InputField.MODE_CODE | InputField.FLAG_TRAILING;

		// Spinners map to fields in pairs: 0 and 1 to field 1, 2 and 3 to field 2, and so on up to
		// 8 and 9 to field 5. The odd member of each pair is the second button, and the pairs for
		// fields 2 to 4 get style 2.
		spinners = new ChartRow[10];
		for(int i = 0; i < spinners.length; ++i)
		{
			int which = i < 2 ? 1 : i < 4 ? 2 : i < 6 ? 3 : i < 8 ? 4 : 5; // text field #
			spinners[i] = InputField.createButton((InputField) controls[which], (i%2 == 1), ((i>=2 && i<8) ? 2 : 0), true);
			addChild(spinners[i]);
			spinners[i].passThrough = true;
		}

		createGroups(null, null, null, true, true);

		// kind is overwritten after createGroups and is reassigned again whenever groupA.setModel
		// runs.
		kind = Config.defaultWidth;
		groupA.textOverride = true;
		addChild(groupA);

		buttons = new ChartRow[5];
		for(int i = 0; i < buttons.length; ++i)
		{
			// Buttons 1 and 4 are icon buttons; the rest carry text labels.
			if(i != 1 && i != 4)
			{
				buttons[i] = new ChartRow(4, Texts.labels[2][i], this);
			}
			else
			{
				// icon buttons
				buttons[i] = ChartRow.createIconItem(5, i == 1 ? 57 : 53, this, -1);
			}
			addChild(buttons[i]);
		}
		// The toggle button starts unfocusable until setActiveOrder is given a position.
		buttons[3].setFocusable(false);
	}

	/**
	 * NaN (value != value), zero and unchanged values are ignored, so the graph is invalidated
	 * only when a side really changes.
	 */
	private void storeValue(double value, int index)
	{
		if(value != value) return;
		if(value == 0.0)  return;
		if(value == values[index]) return;
		values[index] = value;
		graphView.invalidate();
	}

//--------------------------------------------------
//! @brief Returns the text of a field, or the index of the selected period for field 11.
//--------------------------------------------------
	public String ensureCapacity(int index)
	{
		// For field 11 a match against the period labels returns the label's position as text, so
		// the third label yields "2". Empty or null text yields null.
		String text = Config.cleanText(controls[index].getName2());
		if(index == 11)
		{
			// handle period
			for(int i=0; i<Texts.labels[0].length; ++i)
			{
				if(text.equals(Texts.labels[0][i])) return Integer.toString(i);
			}
		}
		return (text != null && text.length() >= 1) ? text : null;
	}

	/**
	 * Derives ask and bid around the base price, with price as an optional floor for the spread.
	 * mult, when between 1 and 9, selects tick alignment.
	 */
	void updateQuote(double base, double price, int mult)
	{
		// A zero or NaN base leaves every field as it is.
		if(base == 0.0 | base != base) return;

		boolean hasSpread = true;

		// Field 9 is an absolute spread in hundredths. With base 50 and field 9 set to 25, ask is
		// 50.25 and bid is 49.75. Given price 51, ask becomes max(50.25, 51.25) = 51.25 and bid
		// stays min(49.75, 50.75) = 49.75.
		double step = Config.parseNumber(ensureCapacity(9), null);
		double offset = Config.parseNumber(ensureCapacity(10), null);
		// The offset from field 10 shifts the base only when it parses to a number, since NaN
		// fails offset == offset.
		if(offset == offset)
			base += offset;
		
		double ask = 0.0, bid = 0.0;
		if(step > 0.0)
		{
			ask = base + step / 100.0;
			if(price != 0.0)
				ask = Math.max(ask, price + step / 100.0);
			bid = base - step / 100.0;
			if(price != 0.0)
				bid = Math.min(bid, price - step / 100.0);
		}
		else
		{
			// Without a positive field 9, field 8 is a percentage. Base 200 with 2 gives ask 204
			// and bid 196.
			step = Config.parseNumber(ensureCapacity(8), null);
			if(step > 0.0)
			{
				ask = base + base * step / 100.0;
				if(price != 0.0)
					ask = Math.max(ask, price + price * step / 100.0);
				bid = base - base * step / 100.0;
				if(price != 0.0)
					bid = Math.min(bid, price - price * step / 100.0);
			}
			else hasSpread = false;
		}

		TextBuilder info;
		// The prices are scaled by 100000 to integers and aligned to Config.tickSize: ask upward,
		// bid downward. The tick is recomputed once after the first move because it depends on the
		// price. For example, 1234560 with a tick of 50 leaves a remainder of 10, so ask becomes
		// 1234600, which is 12.346.
		if(mult > 0 && mult < 10)
		{
			long askl = Math.round(ask*100000);
			int digits = Config.tickSize(askl, mult);
			if(askl % digits != 0) // not yet aligned
			{
				askl += digits - askl % digits;

				digits = Config.tickSize(askl, mult);
				if(askl % digits != 0) // not yet aligned
				{
					askl += digits - askl % digits;
				}
				ask = askl/100000.0;
			}

			long bidl = Math.round(bid*100000);
			digits = Config.tickSize(bidl, mult);
			if(bidl % digits != 0) // not yet aligned
			{
				bidl -= bidl % digits;

				digits = Config.tickSize(bidl, mult);
				if(bidl % digits != 0) // not yet aligned
				{
					bidl -= bidl % digits;
				}
				bid = bidl/100000.0;
			}
		}
		else
		{
			// Without tick alignment, prices above 100 round to quarters, prices from 1 to 100
			// round to cents, and positive prices below 1 round to thousandths. So 123.3 becomes
			// 123.25 and 0.12345 becomes 0.123. Non-positive values pass through unchanged.
			ask = (ask > 100.0) ?  ((long) (ask * 4.0 + 0.5))/4.0 :
				(ask >= 1.0) ? ((long) (ask * 100.0 + 0.5))/100.0 :
					!(ask > 0.0) ? ask : ((long) (ask * 1000.0 + 0.5))/1000.0;
			bid = (bid > 100.0) ?  ((long) (bid * 4.0 + 0.5))/4.0:
				(bid >= 1.0) ? ((long) (bid * 100.0 + 0.5))/100.0:
					!(bid > 0.0) ? bid : ((long) (bid * 1000.0 + 0.5))/1000.0;
		}

		if(!hasSpread | base == 0.0) bid = ask = 0.0;

		// store ask and bid individually for graph view
		info = new TextBuilder();
		Config.formatPrice(ask, info, false);
		setFieldText(2, info.toString());
		Config.formatPrice(bid, info, false);
		setFieldText(4, info.toString());
		
		storeValue(ask, 0);
		storeValue(bid, 1);

		// raise fields 1 and 5 to the minimum given in field 7:
		double stops = Config.parseNumber(ensureCapacity(7), null);
		double t = Config.parseNumber(ensureCapacity(1), null);
		double t2 = Config.parseNumber(ensureCapacity(5), null);
		if(t < stops) setFieldText(1, 
			Integer.toString((int) (stops + 0.5)));
		if(t2 < stops) setFieldText(5, 
			Integer.toString((int) (stops + 0.5)));

		// A fresh quote makes the place button usable again unless a confirmed position is active.
		if(!active6 && !buttons[0].focusable)
		{
			buttons[0].setFocusable(true);
			buttons[0].invalidate();
		}
	
		invalidate();
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		// set column widths:
		int logicalHeight = Font.lineSpacing + Font.rowPadding;
		int xExtra = logicalHeight/3;
		int m = Font.glyphHeight;
		y = paddingTop + (m << 1);
		int width2 = Math.max(Font.lineSpacing*8, width/3);
		int W = Font.gap * 3;   // the captions' column: Spread %, the widest, and the border (four gaps left a price 36 px beside its spinners)

		// calculate column size:
		int w = width2 - (Font.gap << 1);

		// y2 lies below the third row plus one xExtra. It is reused for the clear button and,
		// further down, for the settings block.
		int y2 = y + 3*logicalHeight + xExtra;


		// Fields 1, 2, 4 and 5 get their spinner pair at (i-1)*2, so field 5 uses spinners 8 and
		// 9. Field 3 is drawn taller by the row padding, and rows 4 and 5 sit two xExtra lower.
		for(int i=0; i<6; ++i)
		{
			controls[i].paddingLeft = W;
			if(i==3)
			{
				controls[i].setBounds(m, y2 - Font.rowPadding, width2, logicalHeight-m+Font.rowPadding+Font.rowPadding);
			}
			else if(i>=1 && i<=5)
			{
				layoutRow(i, (i-1)<<1, m, y + i*logicalHeight + (i>3 ? (xExtra<<1) : 0), w, logicalHeight-Font.rowPadding, Font.gap);
			}
			else
			{
				controls[i].setBounds(m, y + i*logicalHeight + (i>3 ? (xExtra<<1) : 0), width2, logicalHeight-m);
			}
		}

		// clear-symbol button: 1
		buttons[1].setBounds(width2-logicalHeight+m, y2, Font.lineSpacing, logicalHeight-m);

		int half = width2 >> 1;
		// place-order button:
		buttons[0].setBounds(half+m, y + 7*logicalHeight - m, width2 - half, logicalHeight);
		buttons[3].setBounds(m, y + 7*logicalHeight - m, half - m, logicalHeight);

		y2 = y + 8*logicalHeight - m;
		x = m + m + width2; // left edge of the group list

		// When the panel is tall enough, the settings block drops to the bottom and the group list
		// spans the full width from x = 0. Otherwise the list starts right of the left column.
		if(y2 < height - logicalHeight*8 -m-m-Font.lineSpacing)
		{
			y2 = height - logicalHeight*8 -m-m-Font.lineSpacing;
			x = 0;
		}

		// Rows 6 to 11 follow one another. After row 6 is placed, y2 shrinks by m so that the
		// remaining rows sit m higher.
		for(int i=6; i<12; ++i)
		{
			controls[i].paddingLeft = W;
			controls[i].setBounds(m, y + y2 + (i-6)*logicalHeight, width2, logicalHeight-m);
			if(i == 6) y2 -= m;
		}
		// Field 12 comes after the six settings rows, and button 2 goes beneath it, indented by
		// the caption column.
		int y3 = y2 + y + 6*logicalHeight;
		controls[12].paddingLeft = W;
		controls[12].setBounds(m, y3, width2, logicalHeight-m);
		buttons[2].setBounds(m + W, y3 + logicalHeight, width2-W, logicalHeight);

		// The graph takes everything right of the left column, above a bottom strip one line
		// spacing high that holds groupA.
		graphView.setBounds(m+m+width2, 0, width-width2-(m+m), height-Font.lineSpacing); // draw panel

		buttons[4].setBounds(0, y, Font.lineSpacing, Font.lineSpacing-m);

		groupA.setBounds(x, height-Font.lineSpacing, width-x-m-Font.lineSpacing, Font.lineSpacing);
	}

//--------------------------------------------------
//! @brief Lays out a control and its pair of spinners.
//! 
//! @param index
//! @param spinnerIndex - index of spinner pair
//! @param x
//! @param y
//! @param controlWidth width available for controls
//! @param height
//! @param gap
//--------------------------------------------------
	void layoutRow(
		int index,
		int spinnerIndex,
		int x,
		int y,
		int controlWidth,
		int height,
		int gap)
	{
		controls[index].setBounds(x, y, controlWidth+gap+gap, height);
		if(spinnerIndex >= 0)
		{
			int width = gap;
			// Below three and a half gaps of control width, width becomes -1. Both spinners then
			// get zero width at the same x, which hides them. With a gap of 10, that happens for
			// widths under 35.
			if(controlWidth < (gap<<1) + gap + (gap>>1)) width = -1;
			spinners[spinnerIndex].setBounds(x+controlWidth, y, width+1, height);
			spinners[spinnerIndex+1].setBounds(x+controlWidth+width, y, width+1, height);
		}
	}

	public void setItemText(int menuIndex, String text)
	{
		setFieldText(menuIndex, text);
	}

	/**
	 * Only menu indexes 2 and 3 do anything: they wrap pendingOrder in a new TradeOrder and make
	 * it the current, unconfirmed position.
	 */
	public void setItemChecked(int menuIndex, boolean nbits)
	{
		TradeOrder o = null;
		switch(menuIndex)
		{
			case 2:
			case 3:
				if(o == null)
				{
					o = TradeOrder.create(pendingOrder, owner);
				}
				break;
		}
		if(o != null) setActiveOrder(false, o);
	}

	public void paint(Graphics graphics, 
		int node,
		int[] statusCodes,
		int updateFlag,
		FigurePainter layout)
	{
		// draw accents
		int m = Font.glyphHeight;
		int width2 = Math.max(Font.lineSpacing*8, bounds[2]/3) + (m << 1);

		// Without a position, the toggle button's icon and z order are reset to 0. With one, the
		// icon takes the fill colour of the tone at its z order, as set by setActiveOrder.
		if(currentPosition == null)
		{
			// no orders
			buttons[3].iconIndex = 0;
			buttons[3].setZOrder(0);
		}
		else
		{
			buttons[3].iconIndex = graphics.stroke.tones[buttons[3].zOrder].fillColor;
		}

		// When groupA sits right of the left column, the shading runs to the panel bottom.
		// Otherwise it ends below button 2.
		int y2 = groupA.bounds[0] > (m << 1) ? bounds[3] :
			buttons[2].bounds[1] + buttons[2].bounds[3];

		// The shades are 7 and 24 brightness steps from the base tone, darker in a dark theme and
		// lighter otherwise.
		graphics.setColor(ColorTone.adjustBrightness(
			graphics.stroke.tones[0].fillColor, graphics.stroke.dark ? -7 : 7));
		graphics.drawLine(0, 0, width2, y2);

		int y = this.controls[6].bounds[1];
		graphics.setColor(ColorTone.adjustBrightness(
			graphics.stroke.tones[0].fillColor, graphics.stroke.dark ? -24 : 24));
		graphics.drawLine(0, y, width2, y2-y+m);

		super.paint(graphics, node, statusCodes, updateFlag, layout);
	}

	public void appendInfo(TextBuilder output)
	{
		// The portfolio name is appended under the same key that setCaption extracts again.
		Config.describe(this, this.session, output);
		Portfolio port = editor.portfolio;
		if(port != null && port.name != null)
		{
			output.append('&').append(AppConstants.menuKeys[0]).append('=').append(port.name);
		}
	}

	public void onResult(ObjectHashMap engine, String nodeText)
	{
		super.onResult(engine, nodeText);

		// The Controller is created only here. onKeyDown, onDataAt, placeOrder and the other
		// methods that use editor expect onResult to have run first.
		editor = new Controller(this);
		editor.secondaryListener = this;
		editor.childWidget = this;
		editor.enabled = true;
		showChild(editor, true);

		graphView.onResult(engine, null);

		// initialize settings:
		int m = Font.glyphHeight;

		// Default settings: minimum 100 in field 7, 2 percent spread in field 8 and 2 in field 12.
		setFieldText(7, "100");
		setFieldText(8, "2");
		setFieldText(12, "2");

		controls[11].setName(Texts.labels[0][0]);
		controls[11].setWidgetType(0); // period
		setPeriod(Config.defaultWidth);
		
		kind = groupA.setModel(portfolio, this, null, false);
	}

	public void onKeyDown(Event event)
	{
		Object source = event.getSource();
		String text = event.getText();

		// Events from the main widget are routed by actionId. Selections from the editor's input
		// activate an item or typed text, and other sources are matched against the period menu
		// and buttons.
		if(source == Component.mainWidget
			&& Component.mainWidget.actionId == 1908)
		{
			editor.selectIndex(Component.mainWidget.getWidgetType(), true, false);
		}
		else
		if(source == Component.mainWidget
			&& Component.mainWidget.actionId == 1909)
		{
			editor.setSelection(text, true, true, true);
		}
		else
		if(source == editor.input)
		{
			GlyphRun item = (GlyphRun) event.getPayload();
			if(item != null && item.name != null)
			{
				// activate item
				editor.setSelection(item.name, true, true, true);
			}
			else
			if(editor.input.getWidgetType() == 0
				&& text != null)
			{
				text = text.trim();
				if(text.length() > 0)
				{
					editor.setSelection(text, true, true, true);
				}
			}
		}
		else
		if(source == unitMenu)
		{
			// period menu
			controls[11].setName(text);
			// The period index comes from the chosen label. Mode 2 prefers the last value, mode 1
			// the mid price, and any other mode the last price. A zero falls back to the last
			// price, and decimals come from stats[9] rounded.
			controls[11].setWidgetType(
				Config.indexOf(text, Texts.labels[0]));
			controls[11].invalidate();
			Instrument quote = selectedItem;
			if(quote != null)
			{
				double value = 0.0;
				double value2 = 0.0;
				int pIndex = controls[11].getWidgetType();
				if(pIndex == 2)
				{
					value = quote.getLastValue();
					value2 = quote.lastPrice();
				}
				else if(pIndex == 1)
				{
					value = quote.getMidPrice();
					value2 = quote.lastPrice();
				}
				else
				{
					value = value2 = quote.lastPrice();
				}
				if(value == 0.0) value = value2;

				TextBuilder info = new TextBuilder(16);
				Config.formatPrice(value, info, false);
				setFieldText(3, info.toString());
				if(value != 0.0)
				{
					updateQuote(value, value2, (int) (quote.stats[9] + 0.5));
				}
			}
		}
		else if(source == buttons[2])
		{
			// determine current selected item
			Instrument item = selectedItem;
			if(item != null)
			{
				// The request reads ?M=type&S=name&V= followed by the field 7 to 12 values
				// separated by commas. Values are copied into auxValues only when they differ.
				StringBuilder message = new StringBuilder();
				message.append("?M=").append(Engine.nameForId(item.typeIndex));
				message.append("&S=").append(item.name);
				message.append("&V=");

				double[] values = new double[8];
				int[] errorCode = new int[1];
				for(int i=7; i<=12; ++i)
				{
					values[i-7] = Config.parseNumber(ensureCapacity(i), errorCode);
					if(errorCode[0] != 0 || values[0] != values[0] || values[0] == 0.0) break;
					message.append(values[i-7]);
					if(i<12) message.append(',');
				}
				double cache[] = item.auxValues;
				if(cache != null && Config.differs(cache, values))
				{
					for(int i=0; i<8; ++i) cache[i] = values[i];
				}
				Config.engine.request(
					26,
					message.toString());
				System.out.println(message);
			}
		}
		else if(source == Component.mainWidget)
		{
			// The portfolio and the selected item are stored in slots 34 and 32 before the action
			// runs, so that the action can read them back.
			Config.storeItem(34, editor.portfolio);
			Config.storeItem(32, selectedItem);
			Config.runAction(this,
			text,
			null,
			this,
			null,
			Component.mainWidget.containsKey(ListTables.defaultNames[7]),
			false,
			true);
		}
	}

	public void onTouch(ActionEvent event)
	{
		// main panel
		Object source = event.getSource();

		if(source == controls[0])
		{
			// text field activated
			commitSymbol(true);
			// After committing, the panel is refreshed as if an empty data update arrived.
			onDataAt(null, 0);
		}
		else
		if(source == buttons[0])
		{
			placeOrder();
		}
		else if(source == buttons[1])
		{
			// clear symbol
			selectInstrument(ensureCapacity(0), false, true);
		}
		else if(source == buttons[2])
		{
			Instrument item = selectedItem;
			if(item != null)
			{
				StringBuilder message = new StringBuilder();
				message.append("?M=").append(Engine.nameForId(item.typeIndex));
				message.append("&S=").append(item.name);
				message.append("&V=");

				double[] values = new double[8];
				int[] errorCode = new int[1];
				int fieldIndex = -1;
				// All six settings fields must parse. The first failing field's caption is shown
				// and nothing is sent.
				for(int i=7; i<=12; ++i)
				{
					double d = Config.parseNumber(ensureCapacity(i), errorCode);

					if(errorCode[0] != 0 || d != d)
					{
						// error detected
						fieldIndex = i;
						break;
					}
					values[i-7] = d;
					message.append(d);
					if(i<12) message.append(',');
				}

				if(fieldIndex >= 0)
				{
					// error detected
					Config.showMessage(
						2,
						Texts.messages[8][errorCode[0] > 0
							&& Texts.messages[8].length >= 4 ? 3 : 1]
						+ controls[fieldIndex].caption,
						null,
						null,
						getCache(),
						null,
						0);
					return;
				}
				double cache[] = item.auxValues;
				if(cache != null && Config.differs(cache, values))
				{
					for(int i=0; i<8; ++i) cache[i] = values[i];
				}
				Config.engine.createRequest(
					26,
					message.toString(),
					null,
					true,
					null);
			}
			else
			{
				Config.showMessage(
					2,
					Texts.messages[8][1] 
						+ controls[0].caption,
					null,
					null,
					getCache(),
					controls[0],
					0);
			}
		}
		else if(source == buttons[3])
		{
			// toggle the position's confirmed state
			selectInstrument(ensureCapacity(0), false, false);
			Instrument item = selectedItem;
			if(item != null) 
			{
				TradeOrder o = TradeOrder.find(item.typeIndex, item.name);
				if(o != null)
				{
					boolean nActive = !o.isConfirmed();
					o.setConfirmed(nActive);
					setActiveOrder(nActive, o);
				}
			}
		}
		else if(source == buttons[4])
		{
			// maximize
			Config.activity.setVisible(true);
		}
		else if(source == groupA)
		{
			// check which portfolio was selected:
			String text = groupA.getSelectedText();
			GlyphRun item = new GlyphRun();
			// The selected list text is parsed with kind into a GlyphRun, which parseUrl then
			// opens as a new symbol.
			boolean f = Config.parseRecord(text, kind, item);
			if(f) parseUrl(
				item,
				false);
		}
		else if(source == scroller)
		{
			ProtocolHandler engine = Config.protocol;
			ListMenu menu = Component.mainWidget;
			int left = scroller.absoluteBounds[0];
			int top = scroller.absoluteBounds[1];
			// The main menu opens at the scroller's absolute left edge, just below its bottom.
			engine.addBatch( // open the main menu below the scroller
				menu,
				this,
				null,
				null,
				null,
				left,
				scroller.bounds[3]+top,
				null,
				null,
				getStatusStrings(),
				0,
				0,
				true,
				null);
		}
	}

	public void hideChild(Component panel)
	{
		panel.addChild(scroller);
		editor.hideChild(panel);
	}

	public void layoutChild(Component panel, int y, int adj, int height, Component nav)
	{
		int tabHeight = Font.tabHeight;
		int y2 = panel.bounds[3];
		int m = Font.lineHeight;
		// The y argument sets the scroller's x: a strip m wide just left of it, with height adj.
		scroller.setBounds(y - m, 0, m, adj);

		editor.layoutArea(panel, height, y - m, y2);
	}

	public void onDataAt(Object o, long snTime)
	{
		// Nothing updates while the panel is hidden.
		if(!visible) return;
		Instrument quote = selectedItem;
		// An Order that is the pending order, or that matches the selected symbol's name (text 4)
		// and type (value 3), only refreshes the fields.
		if(o instanceof Order
			&& (o == pendingOrder ||
				(quote != null
				&& quote.name != null
				&& quote.name.equals(((Order) o).getText(4))
				&& quote.typeIndex == ((Order) o).getValue(3))))
			applyOrderData((Order) o);
		else
		{
			if(!editor.input.active) editor.onDataAt(o, snTime);

			// If there is no selection or field 3 is empty, the symbol field is selected again,
			// with history, so a price gets filled in.
			if(quote == null || ensureCapacity(3) == null)
			{
				selectInstrument((quote == null) ? ensureCapacity(0) : quote.name, false, true);
				quote = this.selectedItem;
			}

			if(quote != null)
			{
				double[] values = quote.auxValues;
				// Settings are reloaded only when auxValues differ from the last shown copy. The
				// following select pulls a new quote with them.
				if(values != null && Config.differs(values, lastValues))
				{
					for(int i=0; i<8; ++i) lastValues[i] = values[i];
					showValues(values);
					selectInstrument(quote.name, false, true);
				}

				int dataFormat = quote.type;
				int digits = (int) (quote.stats[9] + 0.5);

				((InputField) controls[2]).formatCode = dataFormat;
				((InputField) controls[2]).decimals = digits;

				((InputField) controls[4]).formatCode = dataFormat;
				((InputField) controls[4]).decimals = digits;

				graphView.onDataAt(o, snTime);
			}
			TradeOrder port = currentPosition;
			// A position whose confirmed state changed elsewhere resyncs the buttons. Without a
			// position, one is looked up for the selected symbol and its order data applied.
			if(port != null && port.isConfirmed() != active6)
			{
				setActiveOrder(port != null && port.isConfirmed(), port);
			}
			else if(port == null && quote != null)
			{
				port = TradeOrder.find(quote.typeIndex, quote.name);
				setActiveOrder(port != null && port.isConfirmed(), port);
				if(port != null)
				{
					applyOrderData(port.source);
				}
			}
			if(groupA.getCount() != portfolio.size())
			{
				// refresh
				kind = groupA.setModel(portfolio, this, null, true);
			}
			Engine engine = Config.engine;
			// parseUrl marks childCount2 as -1 on first open. Once the engine reports ready,
			// processFlag runs and the marker is reset to 0, so this happens only once per open.
			if(childCount2 == -1 && engine != null && engine.ready)
			{
				childCount2 = 0;
				Config.engine.processFlag(kind, false);
			}
			invalidate();
		}
	}

	public void parseUrl(Object o, boolean defer)
	{
		GlyphRun item = null;

		// The first call initialises the page and takes the item from the session, falling back to
		// slot 32. Later calls accept only a GlyphRun.
		if(!initialized)
		{
			super.parseUrl(o, defer);
			setCaption(urlQuery);
			childCount2 = -1;
			// The quotes go to the broker session, which the page starts as a live trade session bar does.
			Config.startBroker();

			item = session;
			if(item == null)
			{
				item = Config.getSlot(32);
			}
		}
		else if(o instanceof GlyphRun)
		{
			item = (GlyphRun) o;
		}

		if(item != null)
		{
			session = item;
			String name = item.name;
			setFieldText(0, name);
			setPeriod(item.typeIndex);
			selectInstrument(name, true, true);
		}
		invalidate();
		onDataAt(null, 0);
	}

	public void setCaption(String text)
	{
		if(text != null)
		{
			// Picks out the portfolio name written by appendInfo and selects it in the editor.
			text = Config.extractParam(text, AppConstants.menuKeys[0]);
			if(text != null)
			{
				editor.setSelection(text, false,
					true, 
					true,
					false);
			}
		}
	}

	public void setKeyEnabled(String text, boolean nbits)
	{
		// True requests changes for kind with the PB/PO/PR/PC code; false requests 27 with the NL
		// code.
		if(nbits)
		{
			Config.engine.requestChangesNow(kind, text, Engine.CODE_PB_PO_PR_PC);
		}
		else
		{
			Config.engine.requestChangesNow(27, text, Engine.CODE_NL);
		}
	}

	public void setKeyEnabledAt(String key, boolean nbits, int index)
	{
		if(nbits == true && index != 0)
		{
			refreshIfActive();
		}
	}

	public void setActive(boolean f)
	{
	}

	void setFieldText(int index, String text)
	{
		if(index == 0)
		{
			// a changed symbol clears field 2
			if(!Config.sameText(text, controls[index].getName2()))
			{
				controls[2].setName("");
				controls[2].invalidate();
			}
		}
		controls[index].setName(text);
		controls[index].invalidate();
	}

	void selectInstrument(
		String rawText,
		boolean wasProvided,
		boolean historyRequested)
	{
		boolean implicit = wasProvided;

		String text = Config.cleanText(rawText);

		// The type index is resolved from the raw text, with activeIndex as the fallback.
		int index = Config.resolveType(rawText, activeIndex);
		Instrument quote = selectedItem;
		GlyphRun item = null;

		// Blank text counts as no symbol, so no lookup is made.
		if(text != null && text.trim().length() == 0)
			text = null;
		item = (text == null) ? null : Config.engine.getItem(index, text);

		// check for changes:
		if(index != activeIndex)
			setPeriod(index);

		if(item instanceof Instrument)
		{
			Instrument item2 = (Instrument) item;
			// A newly chosen instrument syncs the position buttons, selects the instrument in
			// groupA and sets the title. It then loads order data, falling back to the
			// instrument's saved settings when no order applies.
			if(item2 != null && selectedItem != item2)
			{
				selectedItem = (Instrument) item;
				TradeOrder port = TradeOrder.find(item2.typeIndex, item2.name);
				setActiveOrder(port != null && port.isConfirmed(), port);
			
				groupA.selectByText(item2.nameExcluding(
					kind)); // activate new item

				setText(new StringBuilder().append(Texts.labels[4][1])
					.append(" ").append(item.name).toString());
				if(port == null || !applyOrderData(port.source))
					showValues(item2.auxValues);
				// Opened on the symbol, the page shows the settings saved since the quote was sent over the quote's own.
				if(port != null) showValues(item2.auxValues);
				refreshIfActive();
			}
			else
			{
				selectedItem = (Instrument) item;
			}
		}
		else
		{
			selectedItem = null;
		}
		// Subscribes both the symbol's stream and stream 25. The first request adds the SO part
		// when Config.isEnabled(8, index) holds.
		if(implicit || selectedItem != null)
		{
			boolean flag8 = Config.isEnabled(8, index);
			Config.engine.requestChangesNow(index, text,
				flag8 ? Engine.CODE_SB_SC_SO : Engine.CODE_SB_SC);
			Config.engine.requestChangesNow(25, text, Engine.CODE_SQ);
		}

		// The condition holds only when an instrument is selected and it differs from the previous
		// one. The new session is then saved to slot 32, where parseUrl looks first.
		if((selectedItem == null || quote != selectedItem) && selectedItem != null)
		{
			session = new GlyphRun(index, text);
			Config.storeItem(32, session);
		}
		// The graph source is reset on every call, even when the session did not change.
		graphView.setDataSource(session);

		// update value:
		Instrument current = selectedItem;

		// Uses the same price choice as the period menu. While a confirmed position is active,
		// field 3 and the ask and bid keep the order's values.
		if(historyRequested)
		{
			double logValue = 0.0;
			double lastPrice = 0.0;
			String graphText = "";
			if(current != null)
			{
				// derive last quote
				int mode = controls[11].getWidgetType();
				lastPrice = current.lastPrice();

				if(mode == 2)
				{
					logValue = current.getLastValue();
				}
				else if(mode == 1)
				{
					logValue = current.getMidPrice();
				}
				else
				{
					logValue = lastPrice;
				}
				if(logValue == 0.0)
					logValue = lastPrice;
				if(logValue != 0.0)
				{
					TextBuilder info = new TextBuilder(16);
					Config.formatPrice(logValue, info, false);
					graphText = info.toString();
				}
			}
			if(!active6)
			{
				setFieldText(3, graphText);

				if(logValue != 0.0)
				{
					updateQuote(
						logValue,
						lastPrice,
						current == null ? 0 : (int) (current.stats[9] + 0.5));
				}
			}
			invalidate();
		}
	}

	void setActiveOrder(boolean active, TradeOrder port)
	{
		active6 = active;

		// Label 4 shows while active, label 3 otherwise. The z order is 14 when active, else 15 or
		// 13 depending on Config.altIcons.
		buttons[3].setName(Texts.labels[2][active ? 4 : 3]);
		buttons[3].highlighted = true;

		if(port != null)
		{
			buttons[3].setZOrder(
				active ? 14 :
				Config.altIcons ? 15 : 13);
		}
		buttons[3].setFocusable(port != null);
		buttons[0].setFocusable(active == false); // place is enabled
		buttons[3].invalidate();
		buttons[0].invalidate();
		
		// The listener moves from the old position to the new one, and the new position's source
		// becomes pendingOrder. A null port clears currentPosition but leaves pendingOrder
		// unchanged.
		if(port != currentPosition) // new selection
		{
			if(currentPosition != null) // last selection
			{
				currentPosition.setListener(this, false);
			}
			currentPosition = port;

			if(port != null)
			{
				port.setListener(this, true);
				pendingOrder = port.source;
				applyOrderData(port.source);
			}
		}
		invalidate();
	}

	void showValues(double[] values)
	{
		TextBuilder info;

		// Entries 0 to 5 map to fields 7 to 12. Entry 4 is a period index clamped to 0 when out of
		// range, so 7 with three labels selects the first label.
		if(values != null && values[0] != 0.0 && values[0] == values[0])
		{
			info = new TextBuilder();

			Config.formatNumber(values[0], 0, 0, false, true, info, false);
			setFieldText(7, info.toString());

			Config.formatPrice(values[1], info, false);
			setFieldText(8, info.toString());

			Config.formatNumber(values[2], 0, 4, false, false, info, false);
			setFieldText(9, info.toString());

			Config.formatNumber(values[3], 0, 4, false, false, info, false);
			setFieldText(10, info.toString());

			int index2 = (int) values[4];
			if(index2 < 0 || index2 >= Texts.labels[0].length)
			{
				index2 = 0;
			}
			setFieldText(11, Texts.labels[0][index2]);
			controls[11].setWidgetType(index2); // period

			Config.formatPrice(values[5], info, false);
			setFieldText(12, info.toString());
		}
	}

	boolean applyOrderData(Order item)
	{
		Instrument quote = selectedItem;
		// An order is accepted when it is the pending order, or when its text 4 and value 3 match
		// the selected symbol's name and type.
		if(item == null || item != pendingOrder
			&& !(quote != null
			&& quote.name != null
			&& quote.name.equals(item.getText(4))
			&& quote.typeIndex == item.getValue(3)))
			return false;

		// apply data
		double limitHigh = item.getValue(6);
		double limitLow = item.getNumberOrZero(31);
		double stops = item.getValue(32);
		double leverage = item.getNumberOrZero(5);
		double logValue = item.getNumberOrZero(35);

		TextBuilder info;
		// Only orders with a non-zero base price are applied. A false return lets selectInstrument
		// fall back to the saved settings.
		if(logValue != 0.0)
		{
			info = new TextBuilder(16);
			updating = true;

			Config.formatPrice(logValue, info, false);
			setFieldText(3, info.toString());

			Config.formatPrice(stops, info, false);
			setFieldText(2, info.toString());
			
			Config.formatPrice(limitHigh, info, false);
			setFieldText(4, info.toString());
			
			setFieldText(1, 
				Integer.toString((int) (limitLow + 0.5)));
			setFieldText(5, 
				Integer.toString((int) (leverage + 0.5)));

			storeValue(stops, 0);
			storeValue(limitHigh, 1);
		
			// settings for fields 7-12
			Config.formatNumber(
				item.getNumberOrZero(36), 0, 0, false, true, info, false);
			setFieldText(7, info.toString());

			Config.formatPrice(
				item.getNumberOrZero(37), info, false);
			setFieldText(8, info.toString());

			Config.formatNumber(
				item.getNumberOrZero(38), 0, 4, false, false, info, false);
			setFieldText(9, info.toString());

			Config.formatNumber(
				item.getNumberOrZero(39), 0, 4, false, false, info, false);
			setFieldText(10, info.toString());

			int index = (int) item.getNumberOrZero(40);
			if(index < 0 || index >= Texts.labels[0].length)
			{
				index = 0;
			}
			setFieldText(11, Texts.labels[0][index]);
			controls[11].setWidgetType(index);

			Config.formatPrice(
				item.getNumberOrZero(41), info, false);
			setFieldText(12, info.toString());

			updating = false;
			invalidate();
			return true;
		}
		return false;
	}

	public boolean handleHighlight(HitSpot item, int x, int y,
		Component owner, boolean tooltip)
	{
		boolean handled = false;
		Object o = item.tag;
		// Only tags with bits from 0xfe0 set are handled. The symbol is reopened only for tooltip
		// calls, but true is returned either way.
		int modeFlag = item.order & 0xfe0;
		if(modeFlag !=0 && o instanceof GlyphRun)
		{
			if(tooltip)
			{
				lastUpdate = -1L;
				parseUrl(o, false);
				refreshIfActive();
			}
			handled = true;
		}
		return handled;
	}

	public Component getMenuFor(Component source)
	{
		ListMenu menu = null;
		if(source == controls[11])
		{
			// Show period menu.
			unitMenu = Config.ensureMenu(unitMenu, this);

			String[] items = Texts.labels[0]; // period
			unitMenu.setItems(items);
			// The menu opens with the current period label preselected. Its events come back
			// through onKeyDown, where the source is matched against unitMenu.
			unitMenu.setWidgetType(Config.indexOf(controls[11].getName2(), items));
			unitMenu.setListener(1914, this);
			menu = unitMenu;
		}
		return menu;
	}

	public void onKeyUp(Event event)
	{
		if(updating) return;
		Object source = event.getSource();
		if(source == controls[0])
		{
			commitSymbol(true);
		}
		else if(source == controls[7] ||
			source == controls[3] ||
			source == controls[8] ||
			source == controls[9] ||
			source == controls[10] ||
			source == controls[11] ||
			source == controls[2] ||
			source == controls[4])
		{
			// double-validate value:
			int[] errorCode = new int[1];
			// Field 2 and field 4 events check their own text. Events from the other listed fields
			// check field 3's text.
			int index = source == controls[2] ? 2 : source == controls[4] ?
				4 : 3; // current price
			double value = Config.parseNumber(ensureCapacity(
				index), errorCode);
			if(errorCode[0] != 0 || value != value)
			{
				Config.showMessage(
					2,
					Texts.messages[8][errorCode[0] > 0
						&& Texts.messages[8].length >= 4 ? 3 : 1]
					+ controls[index].caption,
					null,
					null,
					getCache(),
					null,
					0);
			}
			else
			{
				// update spread
				Instrument quote = selectedItem;
				// A valid base price re-derives ask and bid; a valid ask or bid goes straight to
				// the graph.
				if(index == 3)
				{
					updateQuote(value, quote == null ? 0.0 :
					quote.lastPrice(), 
					quote == null ? 0 : (int) (quote.stats[9] + 0.5));
				}
				else if(index == 2 || index == 4)
				{
					storeValue(value, index == 2 ? 0 : 1); // ask or bid
				}
			}
		}
		// Any key-up makes the place button usable again unless a confirmed position is active.
		if(!active6 && !buttons[0].focusable)
		{
			buttons[0].setFocusable(true);
			buttons[0].invalidate();
		}
	}

	boolean setPeriod(int index)
	{
		boolean f = false;
		// Only positive indexes that differ from the current one reconfigure the symbol field's
		// popup. The return value tells whether that happened.
		if(index > 0 && index != this.activeIndex)
		{
			this.activeIndex = index;
			((InputField) controls[0]).setPopupInfo(
				2,
				index,
				100,
				3,
				false);
			f = true;
		}
		return f;
	}

	public double[] getDoubles() {
		return values;
	}

	void commitSymbol(boolean changed)
	{
		String text = controls[0].getName2();
		// While Controller.updating is set, a two-character suffix after a final dot is cut off
		// and written back when the suffix starts above '9', so "ABCD.DE" becomes "ABCD".
		if(Controller.updating && text != null && text.length() > 3
			&& text.lastIndexOf('.') == text.length() - 3
			&& text.charAt(text.lastIndexOf('.') + 1) > '9')
		{
			// strip a two-character suffix that does not start with a digit
			text = text.substring(0, text.lastIndexOf('.'));
			controls[0].setName(text);
		}

		// A non-empty symbol unlike the current one is passed as explicit. History is requested
		// only when it differs and the caller reported a change.
		boolean differs = (text != null && text.length() > 0 &&
			!text.equals((selectedItem == null) ? "" :
			selectedItem.name)) ? true : false;
		selectInstrument(text, differs, differs && changed);
	}

	public void refresh()
	{
		// do nothing
	}

	public void setVisibleFlag(boolean flag) {
		// Hiding the panel detaches it from the position's updates.
		if(!flag && currentPosition != null) { // last selection
			currentPosition.setListener(this, false);
	    }
		super.setVisibleFlag(flag);
	}

	public String[] getStatusStrings() {
		return ListTables.rowNames.length > 18 ? ListTables.rowNames[18] : null;
	}

	void placeOrder()
	{
		Order newOrder = new Order(
			64);
		
		// commit symbol:
		commitSymbol(false);

		Portfolio port = editor.portfolio;
		int errorField = -1;
		Instrument quote = selectedItem;
		int typeIndex = 0;
		String name = null;
		if(quote != null)
		{
			typeIndex = quote.typeIndex;
			name = quote.name;
		}

		int msgCode = 0;
		int[] errorCode = new int[1];
		double take = 0.0;
		double stop = 0.0;
		double askPrice = 0.0;
		double bidPrice = 0.0;
		double price = 0.0;

		// Validation runs only when a portfolio is named and the symbol's type matches the
		// portfolio kind; otherwise errorField is 0.
		if(port != null && port.name != null
			&& Config.typeOf(typeIndex) == (port.isKindTwo() ? 1 : 0))
		{
			// check the fields; on error errorField becomes positive
			if(name != null && typeIndex >= 0) // trading symbol defined
			{
				// Fields are checked in the order 1, 5, 2, 4, 3 and checking stops at the first
				// value that is unparsable, NaN or zero.
				price = Config.parseNumber(ensureCapacity(1), errorCode);
				if(errorCode[0] != 0 || price != price || price == 0.0)
				{
					errorField = 1;
					msgCode = errorCode[0];
				}
				if(errorField <= 0)
				{
					stop = Config.parseNumber(ensureCapacity(5), errorCode);
					if(errorCode[0] != 0 || stop != stop || stop == 0.0)
					{
						errorField = 5;
						msgCode = errorCode[0];
					}
				}
				if(errorField <= 0)
				{
					askPrice = Config.parseNumber(ensureCapacity(2), errorCode);
					if(errorCode[0] != 0 || askPrice != askPrice || askPrice == 0.0)
					{
						errorField = 2;
						msgCode = errorCode[0];
					}
				}
				if(errorField <= 0)
				{
					bidPrice = Config.parseNumber(ensureCapacity(4), errorCode);
					if(errorCode[0] != 0 || bidPrice != bidPrice || bidPrice == 0.0)
					{
						errorField = 4;
						msgCode = errorCode[0];
					}
				}
				if(errorField <= 0)
				{
					take = Config.parseNumber(ensureCapacity(3), errorCode);
					if(errorCode[0] != 0 || take != take || take == 0.0)
					{
						errorField = 3;
						msgCode = errorCode[0];
					}
				}
				// The shift makes 1 mean the symbol field. A failure in field 2 therefore becomes
				// 3, and the message shows controls[2]'s caption.
				if(errorField > 0) errorField++;
			}
			else
			{
				errorField = 1; // select symbol
			}
		}
		else
		{
			errorField = 0;
		}

		// validation error: abort operation
		if(errorField < 0)
		{
			// Generate Order
			String codeText = Engine.nameForId(typeIndex);
			newOrder.setSegment(4, name);
			newOrder.setNumber(3, (double) typeIndex);
			newOrder.setSegment(3, codeText);

			// Side "B", quantity 1, the bid in slot 6, field 5 in slot 5, the ask in slot 32,
			// field 1 in slot 31 and the base price in slot 35. applyOrderData reads the same
			// slots.
			newOrder.setSegment(0, port.name);
			newOrder.setSegment(2, "B");
			newOrder.setNumber(2, 1.0);
			newOrder.setNumber(6, bidPrice);
			newOrder.setNumber(5, stop);
			newOrder.setNumber(32, askPrice);
			newOrder.setNumber(31, price);
			newOrder.setNumber(11, 0.0);
			newOrder.setNumber(20, 0.0);
			newOrder.setNumber(21, 0.0);
			newOrder.setSegment(9, "0");
			newOrder.setSegment(24, "0");
			newOrder.setSegment(25, "L");
			newOrder.setSegment(26, "D");
			newOrder.setSegment(27, "Q");
			newOrder.setNumber(28, 7.0);
			newOrder.setNumber(35, take);

			// settings from fields 7-12:
			for(int i=0; i<6; ++i)
			{
				newOrder.setNumber(i + 36, Config.parseNumber(ensureCapacity(i + 7), null));
			}

			TextBuilder info = new TextBuilder();
			// The popup text uses the portfolio's third extra field as its label when present,
			// else the name. It continues with name.code, then field 1 at the ask and field 5 at
			// the bid.
			if(port.extraFields != null && port.extraFields[2] != null)
			{
				info.append(port.extraFields[2]);
			}
			else
			{
				info.append(port.name);
			}
			info.append('|').append(name).append(".").append(
				codeText);
			info.append('|').append(Texts.messages[0][1]).append(' ');
			Config.formatNumber(
				price,
				0,
				0,
				false,
				false,
				info,
				true);
			info.append(ListTables.separators[2]);
			Config.formatPrice(askPrice, info, true);
			info.append('|').append(Texts.messages[0][0]).append(' ');
			Config.formatNumber(
				stop,
				0,
				0,
				false,
				false,
				info,
				true);
			info.append(ListTables.separators[2]);
			Config.formatPrice(bidPrice, info, true);
			info.append('|').append(Texts.labels[4][4]);
			pendingOrder = newOrder;

			// A newly quoted instrument joins the shared portfolio and is selected in the list.
			if(!portfolio.contains(quote))
			{
				portfolio.add(quote);
				kind = groupA.setModel(
					portfolio, this, null, false);
				groupA.selectByText(quote.nameExcluding(kind));
				invalidate();
			}

			// Both sides go to the broker session as its list of orders: the bid above and the ask, a sell of the ask
			// size at the ask price.
			Order askOrder = new Order(64);
			askOrder.copyFromRecord(newOrder);
			askOrder.setSegment(2, "S");
			// The ask side swaps the bid's slots: slot 5 takes field 1 and slot 6 the ask price.
			askOrder.setNumber(5, price);
			askOrder.setNumber(6, askPrice);
			ObjectArrayList sides = new ObjectArrayList();
			sides.add(newOrder);
			sides.add(askOrder);

			TradePanel3.showPopup(
				sides,
				1,
				info,
				null,
				null,
				-1,
				this,
				owner,
				null,
				false,
				false,
				false);
		}
		else if(errorField == 0)
		{
			// Raised when no portfolio is named or the symbol's type does not fit the portfolio.
			// Focus goes to the symbol field.
			Config.showMessage(
				2,
				Texts.messages[8][0],
				null,
				null,
				getCache(),
				controls[errorField],
				0);
		}
		else
		{
			Config.showMessage(
				2,
				Texts.messages[8][msgCode > 0
					&& Texts.messages[8].length >= 4 ? 3 : 1]
				+ controls[errorField - 1].caption,   // errorField counts from 1 (the symbol field)
				null,
				null,
				getCache(),
				null,
				0);
		}
	}
}
