/*
 * Builds a floating panel with a header, an HtmlView chart and a bottom button row. Expanding it
 * adds a trade field and a notes field, which are created on the first expand. While expanded, the
 * left button sends a trade note to the engine; collapsing reloads the chart. The chart reloads
 * when the feed's metric row count changes, or when the notes button is checked and onKeyUp runs,
 * in which case the notes go into the chart's parameters. Keys and touches are routed to the chart
 * or the notes field, and the panel is dragged when the touch hits neither.
 */
package com.quarania.and;

/** A chart panel for one metric with a text box and buttons to
 *  add notes and trade. */
public class TradePanel extends FigurePainter implements ResultCallback {

	/**
	 * The application object, put into the chart's request map under "z" when onResult gets none.
	 */
	Config app;
	HtmlView chart;
	InputField topForm, bottomForm;
	/**
	 * Suggestion entries read once from the "msgls" setting; the "SEP" entries are skipped when
	 * the table is filled.
	 */
	String[] msgList;
	/**
	 * 0=close 1=expand or send 2=apply notes 3=collapse
	 */
	ChartRow[] buttons;
	ChartRow header;
	boolean expanded;
    String symbolName;
    /**
     * Holds the chart event whose text matched command 8; the shown code only stores it.
     */
    Event pendingEvent2;
    /** Feed row counter at the last chart reload. */
    int lastStamp;
    /**
     * Created on first use; its field 7 carries the notes into the chart request.
     */
    Order params;
    boolean messageShown;

    public TradePanel(Config application) {
		app = application;
		widgetState = 40;

		// Default size is 14 by 16 header rows.
		disposed = true;

		chart = new HtmlView();
		addChild(chart);

		// index 0-3: buttons close, notes, send, collapse
		buttons = new ChartRow[4];
		expanded = false;

		// Buttons 0 and 3 are close-style buttons drawn above the others; 1 and 2 are text
		// buttons; 2 and 3 stay hidden until the panel expands.
		for(int i=0 ; i<4 ; i++) {
			if (i == 0 || i == 3) {
				buttons[i] = ChartRow.createCloseButton(this, null);
				buttons[i].zOrder = 2;
				buttons[i].scrollOffset = 3;
			} 
			else {
				buttons[i] = new ChartRow(i == 2 ? 7 : 5,
						i == 1 ? RequestNames.spareNames[7]:RequestNames.spareNames[10],
								this, 2);
			}
			addChild(buttons[i]);
			if (i >= 2) buttons[i].setVisibleFlag(false);
		}

		header = new ChartRow(0, RequestNames.spareNames[5], this, 2);
		header.marginLeft = 1;

		addChild(header);
		
		savedBounds[2] = Font.underlineY*14;
		savedBounds[3] = Font.underlineY*16;
		repaintMode = 2;
		listening = true;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Bottom area height: one header row when collapsed, otherwise a quarter of the height (at
		// least five rows) capped at half. For height 400 and row 20: max(100, 100) = 100,
		// min(200, 100) = 100.
		int h2 = expanded? Math.min(height>>1, Math.max(height>>2, Font.underlineY*5)):Font.underlineY;
		int b = Font.glyphHeight;
		int bx2 = Font.doubleHeight;
		int mx = width>>1;

		header.setBounds(0, 0, width-Font.underlineY, Font.underlineY);
		buttons[0].setBounds(width-Font.underlineY, 0, Font.underlineY, Font.underlineY);

		buttons[1].setName(RequestNames.spareNames[expanded? 6:7]);
		buttons[2].setVisibleFlag(expanded);
		buttons[3].setVisibleFlag(expanded);
		if (expanded) {
			// The send button is sized to its text plus four double-heights, but never wider than
			// half the panel; the notes button takes the rest of the row.
			int length = bx2<<2;
			length += Font.spaceWidth +
			Font.stringWidthAt(buttons[2].alphaLevel,
					0, buttons[2].name); // size to width
			if (length > mx) length = mx;
			buttons[2].setBounds(width-length-b, height-Font.underlineY, length-bx2, Font.underlineY);
			buttons[1].setBounds(0, height-Font.underlineY, width-length-b, Font.underlineY);
		} else {
			buttons[1].setBounds(0, height-Font.underlineY, width, Font.underlineY);
		}
		chart.setBounds(0, b+Font.underlineY,
				width, height-h2-Font.underlineY-bx2-b);

		// The form fields exist only after the first expand, so their layout is skipped until
		// then.
		if (topForm != null) {
			topForm.setVisibleFlag(expanded);
			topForm.paddingLeft = Font.spaceWidth +
				Font.stringWidthAt(topForm.alphaLevel,
						0, topForm.caption);
			
			bottomForm.setVisibleFlag(expanded);
			topForm.setBounds(0, height-h2,
					width-Font.underlineY, Font.underlineY);
			buttons[3].setBounds(width-Font.underlineY, height-h2, Font.underlineY, Font.underlineY);
			bottomForm.setBounds(0, height-h2+Font.underlineY, width, h2-Font.underlineY-Font.underlineY);
		}
	}

	@Override
	public void setTouchDown(int x, int y, int deltaX, int deltaY,
			boolean isDrag) {
		Desktop pane = findRootHost();
		Component widget = null;
		// Touches are hit-tested by y only: the chart band first, then the notes field while it is
		// still a child.
		if (y >= chart.bounds[1] &&
				y < chart.bounds[1] + chart.bounds[3]) widget = chart;
		else if (bottomForm != null && 
				bottomForm.parentWidget == this
				&& y >= bottomForm.bounds[1] &&
				y < bottomForm.bounds[1] + bottomForm.bounds[3]) widget = bottomForm;

		if (widget != null) {
			focusChild = widget;
            widget.setTouchDown(x, y, deltaX, deltaY, isDrag);
		} else if (findTouchWidget(0) == null && pane == Config.rootScreen) {
			dragTo(x, y, deltaX, deltaY);
		}
	}

	/** Paint background, children and separator lines */
	@Override
	public void paint(Graphics g, int state, int[] clip, int page, FigurePainter panel) {
		int w = bounds[2];
		int h = bounds[3];
		int b = Font.glyphHeight;
		int[] c = g.stroke.tiles;
		g.drawArc(c[0], 0, 0, w, h, b);
		// Registers the chart area as a hit region before the children paint.
		addHit(state, null, 1024, chart.bounds[0], chart.bounds[1],
				chart.bounds[2], chart.bounds[3], -1, false, true, false, false,
				null, 0, 0, 0, panel);

		super.paint(g, state, clip, page, panel);

		int h2 = Font.underlineY;
		int b2 = bounds[3]-h2;
		int a2 = Font.quarterHeight;
		// Separator thickness is a quarter line height, less one when that is above 1.
		if (a2 > 1) a2--;
		g.drawArc(c[2],
				0, h2-a2, w, a2, 0);
		g.drawArc(c[2],
				0, b2+a2, w, a2, 0);

		// The separator under the chart is drawn only when expanded, which is when the form area
		// sits below it.
		if (expanded) g.drawArc(c[2],
				0, chart.bounds[1]+chart.bounds[3]+a2, w, a2, 0);

		Desktop.drawBorder(g, 8, w, h);
	}

	/** Sets the chart's link targets and loads it. */
    @Override
    public void onResult(ObjectHashMap post, String url) {
		// A null map gets a new map holding the application object.
		if (post == null) {
			post = new ObjectHashMap();
			post.put("z", app);
		}

		// Chart link targets 0 to 2 use command names 6 to 8.
		for(int i=0 ; i<3 ; i++) chart.setTarget(i, RequestNames.commandNames[i+6]);
		chart.setListener(this); // listen to chart events
		post.put("ho", RequestNames.commandNames[12]);
		chart.onResult(post, url);
	}

	/** Handles commands from the chart */
    @Override
    public void onKeyDown(Event event) {
		Object source = event.getSource();
		String url = event.getText();
		if (source == chart) {
			if (RequestNames.commandNames[6].equals(url)) {
				try {Thread.sleep(900);} catch(Exception ex) {}
			}
			if (RequestNames.commandNames[8].equals(url)) pendingEvent2 = event;
		}
	}

    @Override
	public void onTouch(ActionEvent e) {
		Object source = e.getSource();
		boolean wasExpanded = expanded;
		if (source == buttons[0]) {
			Desktop pane = findRootHost();
			if (pane != null) pane.setFocus(this, true);
		}
		else if (source == buttons[3]) {
			if (expanded) {
				expanded = false;
				relayoutBounds();
			}
		}
		else if (source == buttons[2]) {
			// Passing null makes onKeyUp reload whatever the checked state of the button.
			onKeyUp(null); // reload chart even if text is empty
		}
		else if (source == buttons[1]) {
			if (expanded) {
				String trade = topForm.getName2();
				String notes = getNotes();
				// A trade needs more than one character and non-empty notes; otherwise nothing is
				// sent, but the panel still collapses.
				if (trade != null && trade.length() > 1 && notes.length() > 0) {
					TextBuilder sb = new TextBuilder(512);
					String sym = trade.replace(';',',');
					// Line breaks become newlines, so their angle brackets survive the bracket
					// replacement, and are then restored. Semicolons and single quotes are
					// replaced so that the fields stay inside the quoted, semicolon-separated
					// record built below.
					String text = notes.replace("<br>", "\n").replace(';', ',').replace('\'', '`')
							.replace('<', '(').replace('>', ')').replace("\n", "<br>");
					sb.append("\n<ZTrade>").appendInt(0).append(";'").append(sym).
					append("';'").append(text).append("'</ZTrade>");
					// The field is cleared only after a request is sent.
					Config.engine.createRequest(19, null, sb.toString(), false, null);
					if (bottomForm != null) bottomForm.setName("");
				}
			} else {
				if (bottomForm == null) {
					topForm =
						new InputField(3, RequestNames.spareNames[8],
								this, 2, false);
					topForm.setPopupInfo(5, 38, 0, 1, false);
					addChild(topForm);
					bottomForm =
						new InputField(3, null,
								this, 2, true);
					bottomForm.setSecondaryListener(this);
					addChild(bottomForm);
				}
			}
			// Both branches flip the state: sending collapses the panel, which then triggers the
			// reload below, and the first expand creates the fields before they are laid out.
			expanded = !expanded;
			relayoutBounds();
		}
		// Any change from expanded to collapsed, from the send button or from button 3, reloads
		// the chart.
		if (wasExpanded && !expanded) {
			onKeyUp(null); // reload chart when user is done with text
			invalidate();
		}
	}
	
	/** Reloads the chart when the feed has new rows. */
    @Override
    public void onDataAt(Object post, long time) {
		// Uses the feed's global metric row count as a change stamp, so the reload runs once per
		// change.
		if (lastStamp != FeedMessageParser.metricRowCount) {
			chart.dragDeltaX = 0;
			lastStamp = FeedMessageParser.metricRowCount;
			chart.openUrl("", false, false); // reload chart
			// Each reload allows the message below to be shown once again.
			messageShown = false;
			invalidate();
		}
		// The header shows the loaded frame's tag.
		if (chart.frame != null) header.setName(chart.frame.tag);
		if (!messageShown) {
			String msg = RequestNames.spareNames[5];
			messageShown = true;
			if (parentWidget instanceof Desktop && msg != null)
				((Desktop) parentWidget).showMessage(msg, -1);
		}
	}

    @Override
    public void parseUrl(Object post, boolean url) {
		onDataAt(null, 0);
	}

    @Override
	public boolean handleKey(int action, int modifiers, int keyCode,
			boolean isShiftDown, int repeat) {
		Component focused = null;
		// Keys go to the chart when nothing, the panel or the chart is hovered, and to the notes
		// field when it is hovered.
		if (hoverWidget == null ||
				hoverWidget == this || hoverWidget == chart) focused = chart;
		else if (bottomForm != null &&
				hoverWidget == bottomForm) focused = bottomForm;

		if (focused != null) {
			focusChild = focused;
			if (action == 3 || action == 7) {
				// Actions 3 and 7 map to dispatchFlag without shift; otherwise key codes 1 and 6
				// map to it with shift.
				if (focused.dispatchFlag(action == 3, false)) return true;
			}
			else {
				if (keyCode == 6 || keyCode == 1) {
					if (focused.dispatchFlag(
							keyCode == 1, true)) return true;
				}
			}
		}
		return false;
	}

    @Override
	public void onKeyUp(Event event) {
		// A real key event reloads only while the notes button is checked; a null event always
		// reloads, sending null notes when the button is unchecked.
		if (event == null || buttons[2].isChecked()) {
            if (params == null) params = new Order(32);
			params.setSegment(7,
			    buttons[2].isChecked() ? getNotes():null);
			chart.encoding = params;
			chart.openUrl("", false, false);
		}
	}

	/** Returns the notes text with line breaks as &lt;br&gt;. */
	public String getNotes() {
		String notes = bottomForm == null? null:bottomForm.getName2();
		if (notes == null) notes = "";
		// Replaces every newline with a line-break tag until none is left; a missing field gives
		// "".
		while(notes.indexOf('\n') >= 0) {
			notes = notes.substring(0, notes.indexOf('\n')) +"<br>"+ 
			notes.substring(notes.indexOf('\n')+1);
		}
		return notes;
	}

    @Override
    public void onVisibilityChanged(boolean hasFocus) {
	}

    @Override
    public void onDetach() {/* ignore */}

	@Override
	public void onChildAdded(Component child) {
		// Every added child is cast to an input field.
		InputField form = (InputField) child;
		// set up the suggestion popup
		form.setPopupInfo(5, 38, 0, 1, false);
		GlyphRun hint;
		if (msgList == null) {
			hint = Config.getSetting(
					"msgls", RequestNames.commandNames[1], null);
			if (hint != null && hint.alias != null)
				msgList = Config.splitOptions(hint.alias, ",");
		}
		if (msgList != null) {
			OrderList table =
					Config.engine.getOrCreateTable(8, Engine.nameForId(38), true, true);
			// The shared suggestion table is emptied and refilled on each call, then given a new
			// sequence number.
			table.records.clear();
			int n = msgList.length;
			for(int i=0 ; i<n ; i++) {
				if (!"SEP".equals(msgList[i])) {
                    Order point = new Order();
					point.typeIndex = 0;
					point.name = msgList[i];
					point.alias = null;
					table.unique = true;
					table.addRecord(point, false);
				}
			}
			table.setSegment(++Engine.nextSequence);
		}
	}

    /** Starts updates when shown, stops them when hidden. */
     @Override
	public void setVisibleFlag(boolean visible) {
		if (visible) {
			// Showing the panel runs an update pass; hiding it unregisters the panel as an engine
			// record listener.
			onDataAt(symbolName, 0);
		} else {
			Engine cache = Config.engine;
			if (cache != null) cache.setRecordListener(this, false);
		}
		super.setVisibleFlag(visible);
	}
}
