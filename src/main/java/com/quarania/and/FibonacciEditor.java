/*
 * A floating editor panel for one chart data set. It shows the set's numeric parameters, its
 * range, count, rate and step choices, its color and line style, and in a second mode eight level
 * percentages. loadItem fills the widgets from a DataSet and its base item (currentTag2), works
 * out the panel's preferred size and shows it. setBounds stacks the visible rows top to bottom,
 * and findChild returns the popup for a tapped row. onKeyDown applies popup choices, while onKeyUp
 * parses typed fields back into the item and into the shared ColorTable defaults, then
 * recalculates. postAction reports changes to secondaryListener, if one is set, as an Event
 * carrying an action code (0, 1, 2, 3, 4 or 100).
 */
package com.quarania.and;

public class FibonacciEditor
		extends FigurePainter {
	/**
	 * Style object handed to Config.drawLevel whenever paintWith draws a line-style sample.
	 */
	public static Path2 sharedStyle = new Path2();
	/**
	 * ColorTable that mappedValue creates on its first call and reads from afterwards; it is
	 * shared by all instances and is a separate object from gameState.
	 */
	static ColorTable sharedState = null;
	/**
	 * Per-code arrays indexed by code minus 101; storeValues writes the first two and storeCode
	 * writes codeValues, each only while the array is non-null and the index fits.
	 */
	public int[] primaryValues;
	public int[] secondaryValues;
	public int[] codeValues;
	/**
	 * Receives typed parameters as per-code defaults (code108Param1 and so on); loadItem creates
	 * it when it is still null.
	 */
	public ColorTable gameState;
	/**
	 * Code of currentTag2 captured by loadItem; it selects both the field layout there and the
	 * write-back mapping in onKeyUp.
	 */
	int itemType;
	/**
	 * Color menu built lazily by findChild the first time value1Label is tapped; its choice
	 * arrives in onKeyDown as the event value.
	 */
	ListMenu valueMenu;
	/**
	 * Its slotValues[9] receives the "fr,..." level string when edit mode is saved.
	 */
	public Config display;
	/**
	 * True after enterEditMode; setBounds then lays out eight level fields plus the save and
	 * restore rows instead of the normal rows.
	 */
	public boolean editMode;
	/**
	 * The item being edited; setCurrentItem sets it together with currentTag2, the item that holds
	 * the parameters, and the two differ for cross items and codes of 400 and up.
	 */
	public DataSet currentItem;
	/**
	 * When currentItem is this item (or is its parent), rate and line-style changes are also
	 * copied into gameState and the ColorTable statics.
	 */
	public DataSet targetCurrency;
	public DataSet currentTag2;
	public ChartIndicator model;
	/**
	 * onKeyUp ignores events while this is false; loadItem clears it while it runs, and
	 * setVisibleFlag mirrors the visibility into it.
	 */
	boolean loaded;
	/**
	 * Number of parameter fields chosen by the last loadItem; setBounds lays out that many slots
	 * unless editMode forces eight.
	 */
	int rowCount;
	/**
	 * Last visibility requested through setVisibleFlag; loadItem shows the panel only when this is
	 * set and an item is given.
	 */
	public boolean showRequested;
	/**
	 * Set for the duration of loadItem so that onTouch ignores the touch events raised while
	 * widgets are being filled.
	 */
	boolean updating;
	int[] sizes;
	boolean simpleMode;
	/**
	 * Scratch numbers behind the eight fields: normal mode uses up to four of them as parameters,
	 * and edit mode holds eight percentages (61.8 stands for a level of 0.618).
	 */
	double[] values;
	String[] rangeOptions;
	String[] rateOptions;
	String[] stepOptions;
	String[] countOptions;
	ChartRow titleLabel;
	ChartRow headerBar;
	ChartRow rangeBox;
	ChartRow countBox;
	ChartRow rateBox;
	ChartRow stepBox;
	ChartRow value1Label;
	ChartRow value2Label;
	/**
	 * Eight numeric fields: 0 to 3 hold parameters, 4 and 5 hold the item's two extra levels, and
	 * all eight hold percentages in edit mode.
	 */
	InputField[] itemButtons;
	/**
	 * Two step buttons per field; field i owns buttons 2*i and 2*i+1.
	 */
	ChartRow[] partButtons;
	/**
	 * Entries for the clear button's picker: one per period name (a fixed prefix plus the name),
	 * followed by three further texts.
	 */
	String[] labelNames;
	ChartRow clearButton;
	ChartRow editButton;
	ChartRow resetButton;
	/**
	 * Entry 0 opens edit mode, entry 1 saves the edited levels and entry 2 restores the alternate
	 * defaults; onTouch tells them apart.
	 */
	ChartRow[] itemValue1;
	/**
	 * Two checkboxes tied to bits of currentItem.flags; they are shown only for cross items with
	 * code 308 or 309.
	 */
	ChartRow[] toggleBoxes;
	ListMenu picker;
	public Dropdown dropdown;

	/**
	 * Builds every child widget once; loadItem and updateButtons later only change captions, names
	 * and visibility, and setBounds only positions them.
	 */
	public FibonacciEditor() {
		widgetState = 46;
		sizes = new int[2];
		simpleMode = true;
		listening = true;
		values = new double[8];
		rangeOptions = ListTables.texts[1];
		rateOptions = ListTables.texts[7];
		stepOptions = ListTables.texts[13];
		countOptions = ListTables.altTexts[2];
		String[] textList = ListTables.texts[8];
		titleLabel = new ChartRow(0, textList[0], null, 5);
		addChild(titleLabel);
		headerBar = ChartRow.createCloseButton(this, this);
		addChild(headerBar);
		rangeBox = ChartRow.createParentItem(this);
		rangeBox.setScrollOffset(5, 5);
		addChild(rangeBox);
		countBox = ChartRow.createParentItem(this);
		countBox.setScrollOffset(5, 5);
		addChild(countBox);
		rateBox = ChartRow.createParentItem(this);
		rateBox.setScrollOffset(5, 5);
		addChild(rateBox);
		stepBox = ChartRow.createParentItem(this);
		stepBox.setScrollOffset(5, 5);
		addChild(stepBox);
		Font labelFont = Font.leftFonts[0];
		// Both label rows get the width of the wider of the two texts plus one space, so their
		// content starts at the same x.
		int labelWidth = Math.max(labelFont.stringWidth(textList[2]),
				labelFont.stringWidth(textList[1])) + Font.spaceWidth;
		value1Label = ChartRow.createTextItem(textList[1], labelWidth, 5);
		addChild(this.value1Label);
		value1Label.prevSibling = this;
		value2Label = ChartRow.createTextItem(textList[2], labelWidth, 5);
		addChild(this.value2Label);
		value2Label.prevSibling = this;
		itemButtons = new InputField[8];
		partButtons = new ChartRow[16];
		// Sized for one entry per period name plus three; with five period names, entries 0 to 4
		// are prefixed names and entries 5 to 7 come from texts[0][1..3].
		labelNames = new String[ListTables.periodNames.length + 3];
		for (int i2 = 0; i2 < ListTables.periodNames.length; i2++) {
			labelNames[i2] = (String.valueOf(ListTables.texts[0][0]) + " " + ListTables.periodNames[i2]);
		}
		for (int i3 = 0; i3 < 3; i3++) {
			labelNames[(ListTables.periodNames.length + i3)] = ListTables.texts[0][(i3 + 1)];
		}
		clearButton = ChartRow.createTextItem(textList[3], 0, 5);
		addChild(clearButton);
		editButton = new ChartRow(4, textList[4], this, 5);
		resetButton = new ChartRow(4, ListTables.dialogTexts[0][0], this, 5);
		itemValue1 = new ChartRow[3];
		// These three rows start hidden; loadItem shows entry 0 only for code 304 on a cross item,
		// and updateButtons shows entries 1 and 2 only in edit mode.
		for (int i4 = 0; i4 < 3; i4++) {
			itemValue1[i4] = new ChartRow(4, textList[(i4 + 11)], this, 5);
			addChild(itemValue1[i4]);
			itemValue1[i4].setVisibleFlag(false);
		}
		for (int i5 = 0; i5 < 8; i5++) {
			itemButtons[i5] = new InputField(3, null, this, 5, false);
			itemButtons[i5].setScrollOffset(5, 3);
			itemButtons[i5].mode = InputField.FLAG_NUMERIC;
			itemButtons[i5].setSecondaryListener(this);
			// Only the first three fields get captions from textList[7..9] here; loadItem and
			// enterEditMode overwrite captions to suit the item.
			if (i5 < 3) {
				itemButtons[i5].caption = textList[(i5 + 7)];
			}
			addChild(itemButtons[i5]);
			itemButtons[i5].setVisibleFlag(false);
		}
		for (int i6 = 0; i6 < 16; i6++) {
			// Button i6 is attached to field i6/2, and the odd one of each pair gets the true
			// flag; buttons 6 and 7, for example, both step field 3.
			partButtons[i6] = InputField.createButton(itemButtons[(i6 / 2)], i6 % 2 == 1, 8, true);
			partButtons[i6].setScrollOffset(5, 3);
			addChild(partButtons[i6]);
			partButtons[i6].passThrough = true;
			partButtons[i6].setVisibleFlag(false);
		}
		toggleBoxes = new ChartRow[2];
		for (int i7 = 0; i7 < 2; i7++) {
			toggleBoxes[i7] = new ChartRow(7, ListTables.texts[12][i7], this);
			toggleBoxes[i7].setScrollOffset(5, 4);
			addChild(toggleBoxes[i7]);
		}
		addChild(editButton);
		addChild(resetButton);
		setListener(this);
		repaintMode = 2;
		picker = new ListMenu(this);
		// The picker starts empty; findChild fills it with the options of whichever row opened it.
		picker.setItems((String[]) null);
		picker.setScrollOffset(5, 5);
		dropdown = new Dropdown(this);
		dropdown.header.setScrollOffset(5, 3);
		addChild(dropdown.header);
		setScrollOffset(5, 5);
	}

	/**
	 * Builds an Event from the action code and a text, where the text is the item's title when
	 * info is null and an item is selected, and info otherwise. When the panel is visible it then
	 * refreshes the title from currentTag2 and repaints; nothing happens without a
	 * secondaryListener.
	 */
	private void postAction(String info, int action) {
		if (secondaryListener != null) {
			secondaryListener.onKeyDown(
					new Event(this, action, this.currentItem, this.currentItem != null && info == null ? this.currentItem.title : info));
			if (visible) {
				if (currentTag2 != null) {
					titleLabel.setName(currentTag2.fullTitle(true));
				}
				this.invalidate();
			}
		}
	}

	/**
	 * Looks up a default parameter of an indicator code; mode 0 returns the
	 * number of parameters, the other modes select one of them.
	 */
	public static int mappedValue(int code, int mode) {
		// Reads the defaults from the shared table, never from an instance's gameState, so values
		// stored into gameState do not show up here.
		ColorTable colors = sharedState;
		if (sharedState == null) {
			colors = new ColorTable();
			sharedState = colors;
		}
		int fixedPair;
		int flag;
		int param4;
		int param3;
		int param2;
		int param1;
		int count;
		// Each case fills count (how many parameters the code has), up to four parameter values,
		// fixedPair (set only for the fixed group below) and flag (returned by mode 5).
		switch (code) {
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
				// Every code in this group shares fixed values: a count of 2 and param1 of 20, so
				// mode 1 returns 20 and mode 2 returns param4, which is 0.
				param1 = 20;
				fixedPair = 1;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 2;
				break;
			case 108:
				param1 = colors.code108Param1;
				param2 = colors.code108Param2;
				param3 = colors.code108Param3;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				count = 3;
				break;
			case 109:
				param2 = colors.code109Param2;
				param3 = colors.code109Param3;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 110:
				param2 = colors.code110Param2;
				param3 = colors.code110Param3;
				param1 = colors.code110Param1;
				param4 = colors.code110Param4;
				count = 4;
				fixedPair = 0;
				flag = 0;
				break;
			case 111:
				param2 = colors.code111Param2;
				param3 = colors.code111Param3;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 112:
				param2 = colors.code112Param2;
				param3 = colors.code112Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 114:
				param2 = colors.code114Param2;
				param3 = colors.code114Param3;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 204:
				param1 = colors.code204Param1;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 221:
				param1 = colors.code221Param1;
				param2 = colors.code221Param2;
				param3 = colors.code221Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				count = 3;
				break;
			case 222:
				param1 = colors.code222Param1;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 223:
				param1 = colors.code223Param1;
				param2 = colors.code223Param2;
				param3 = colors.code223Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				count = 3;
				break;
			case 224:
				param1 = colors.code224Param1;
				param2 = colors.code224Param2;
				param3 = colors.code224Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				count = 3;
				break;
			case 225:
				// Code 225 has no fields of its own and takes its values from the code 109 and
				// code 111 entries.
				param1 = colors.code109Param3;
				param2 = colors.code111Param3;
				param3 = colors.code111Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				count = 3;
				break;
			case 226:
				param1 = colors.code226Param1;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 228:
				param2 = colors.code228Param2;
				param3 = colors.code228Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 233:
				param1 = colors.code233Param1;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 234:
				param1 = colors.code234Param1;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 238:
				param2 = colors.code238Param2;
				param3 = colors.code238Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 279:
				param1 = colors.code279Param1;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 280:
				param2 = colors.code280Param2;
				param3 = colors.code280Param3;
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param1 = 0;
				count = 2;
				break;
			case 281:
				param1 = colors.code281Param1;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			case 290:
				param1 = colors.code290Param1;
				fixedPair = 0;
				flag = 1;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				count = 1;
				break;
			// Unknown codes leave every value at zero, so any mode returns 0 for them.
			default:
				fixedPair = 0;
				flag = 0;
				param4 = 0;
				param3 = 0;
				param2 = 0;
				param1 = 0;
				count = 0;
				break;
		}
		// Mode 0 keeps count. Mode 1 returns param2 for non-fixed two-parameter codes and param1
		// otherwise, so 109 gives code109Param2 and 108 gives code108Param1. Mode 2 returns param4
		// for the fixed group, param2 when count is not 2, and param3 otherwise, so 108 gives
		// code108Param2. Mode 5 returns flag as 0 or 1, mode 3 returns param3, and any other mode
		// returns param4.
		if (mode != 0) {
			if (mode == 1) {
				if ((fixedPair == 0) && (count == 2)) {
					count = param2;
				} else {
					count = param1;
				}
			} else if (mode == 2) {
				if (fixedPair != 0) {
					count = param4;
				} else if (count != 2) {
					count = param2;
				} else {
					count = param3;
				}
			} else if (mode == 5) {
				if (flag != 0) {
					count = 1;
				} else {
					count = 0;
				}
			} else if (mode == 3) {
				count = param3;
			} else {
				count = param4;
			}
		}
		return count;
	}

	/**
	 * Linear search of labelNames; returns -1 for a null label or when there is no match.
	 */
	public int indexOfLabel(String label) {
		if (label != null) {
			for (int i = 0; i < labelNames.length; i++) {
				if (label.equals(labelNames[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * mode must be a field index from 0 to 7; a visible field becomes linkedWidget, otherwise
	 * cross-series items link the dropdown header, and in all other cases linkedWidget is left
	 * unchanged.
	 */
	public void ensureCapacity(int mode) {
		if (itemButtons[mode].visible) {
			linkedWidget = itemButtons[mode];
		} else if ((DataSet.isCrossSeries(currentTag2)) && (dropdown != null)) {
			linkedWidget = dropdown.header;
		}
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		// Each row is placed at rowOffset * rowStep, and row 0 holds the title and close button;
		// every visible optional row increments rowOffset, so the rows after it move down.
		int slotCount = this.rowCount;
		int margin = Font.glyphHeight;
		int rowH = Font.lineSpacing;
		int indent = Font.doubleHeight;
		int rowStep = Font.descentLine;
		int depth = indent << 1;
		super.setBounds(x, y, w, h);
		titleLabel.setBounds(indent, margin, w - indent - rowStep, rowH);
		headerBar.setBounds(w - rowStep, Font.glyphHeight, rowStep - margin, rowH);
		// Edit mode always lays out eight field slots, whatever rowCount says.
		if (editMode) {
			slotCount = 8;
		}
		int rowHeight = rowH + margin;
		int rowOffset = 1;
		if (rangeBox.visible) {
			rangeBox.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
		}
		if (countBox.visible) {
			countBox.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
		}
		if (rateBox.visible) {
			rateBox.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
		}
		if (stepBox.visible) {
			stepBox.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
		}
		String[] dialogButtonLabels = ListTables.texts[8];
		Font labelFont = Font.leftFonts[0];
		int labelWidth = Math
				.max(labelFont.stringWidth(dialogButtonLabels[5]), labelFont.stringWidth(dialogButtonLabels[6]))
				+ indent;
		value1Label.paddingLeft = labelWidth;
		value2Label.paddingLeft = labelWidth;
		int buttonSize = Font.lineSpacing;
		// Shift binds more loosely than +, so this is w - 2*(buttonSize+indent); with w=200,
		// buttonSize=20 and indent=10 it gives 140, and setSlot then makes the field 180 wide with
		// its step buttons at x+140 and x+160.
		int fieldWidth = w - (buttonSize + indent << 1);
		// Codes 308 and 309 show the two toggle rows in place of parameter fields.
		if ((currentTag2 != null)
				&& ((currentTag2.code == 308) || (currentTag2.code == 309))) {
			for (int i5 = 0; i5 < 2; i5++) {
				if ((currentTag2.code != 310) || (i5 == 0)) {
					toggleBoxes[i5].setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
					rowOffset++;
				}
			}
		} else if (DataSet.isCrossSeries(currentTag2)) {
			dropdown.header.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
			dropdown.header.paddingLeft = ((w - indent) / 3);
			if (currentTag2.code == 204) {
				setSlot(1, indent, rowOffset * rowStep, fieldWidth, rowHeight, buttonSize);
				rowOffset++;
			}
		} else {
			for (int i7 = 0; i7 < slotCount; i7++) {
				setSlot(i7, indent, rowStep * rowOffset, fieldWidth, rowHeight, buttonSize);
				rowOffset++;
			}
		}
		// Outside edit mode, extra-level fields 4 and 5 follow the parameters whenever loadItem
		// made them visible.
		if ((!editMode) && (itemButtons[4].visible)) {
			setSlot(4, indent, rowStep * rowOffset, fieldWidth, rowHeight, buttonSize);
			setSlot(5, indent, rowStep * (rowOffset + 1), fieldWidth, rowHeight, buttonSize);
			rowOffset += 2;
		}
		if (itemValue1[0].visible) {
			itemValue1[0].setBounds(
					indent, rowOffset * rowStep, w - depth, rowHeight);
			rowOffset++;
		}
		// Edit mode ends with the save and restore rows; normal mode ends with the color row and
		// the line-style row, then reset and edit when visible, and clear last.
		if (editMode) {
			itemValue1[1].setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			itemValue1[2].setBounds(indent, rowStep * (rowOffset + 1), w - depth, rowHeight);
		} else {
			value1Label.setBounds(indent, rowOffset * rowStep, w - depth, rowHeight);
			value2Label.setBounds(indent, (rowOffset + 1) * rowStep, w - depth, rowHeight);
			rowOffset += 2;
			if (resetButton.visible) {
				resetButton.setBounds(indent, rowOffset * rowStep,
						w - depth, rowHeight);
				rowOffset++;
			}
			if (editButton.visible) {
				editButton.setBounds(indent, rowOffset * rowStep,
						w - depth, rowHeight);
				clearButton.setBounds(indent, rowStep * (rowOffset + 1),
						w - depth, rowHeight);
			} else {
				clearButton.setBounds(indent, rowOffset * rowStep,
						w - depth, rowHeight);
			}
		}
		// Every field's caption area gets the same label width so that their inputs line up.
		for (int i8 = 0; i8 < itemButtons.length; i8++) {
			itemButtons[i8].paddingLeft = labelWidth;
		}
	}

	/** Places an input field together with its two step buttons on its right. */
	void setSlot(int slot, int x, int y, int width, int height, int spacing) {
		// The field's bounds include the two button widths, so the step buttons overlap its right
		// end.
		itemButtons[slot].setBounds(x, y, width + spacing + spacing, height);
		int buttonIndex = slot << 1;
		partButtons[buttonIndex].setBounds(x + width, y, spacing + 1, height);
		partButtons[buttonIndex + 1].setBounds(x + width + spacing, y, spacing + 1, height);
	}

	@Override
	public void setTouchDown(int x, int y, int w, int h, boolean hit) {
		// Dragging moves the panel only when its root host is the root screen.
		if (findRootHost() == Config.rootScreen) {
			dragTo(x, y, w, h);
		}
	}

	@Override
	public void paint(Graphics g, int i, int[] clip, int type, FigurePainter style) {
		int radius = Font.glyphHeight;
		// Fills the whole panel area in the fill color of the zOrder tone before the children
		// paint on top.
		g.setColor(g.stroke.tones[zOrder].fillColor);
		g.fillArc(0, 0, bounds[2], bounds[3], radius, radius);
		super.paint(g, i, clip, type, style);
	}

	@Override
	public void paintWith(Graphics graphics, int type, int[] clip, Component child, FigurePainter style) {
		int lineHeight = Font_doubleHeight();
		int msg = Font.glyphHeight;
		int num = Font.spaceWidth;
		if (child == value1Label) {
			if (currentItem != null) {
				// Uses the item's dark color only for cross items under a dark stroke; otherwise
				// it uses the normal color.
				graphics.setColor(graphics.stroke.dark && ColorTable.isCrossItem(currentItem) ? currentItem.darkColor : currentItem.color);
				graphics.drawLine(child.paddingLeft + lineHeight, Font.lineSpacing - msg >> 1,
						clip[2] - child.paddingLeft - num - lineHeight - msg, msg);
			}
		} else if (child == value2Label) {
			// With no item selected, line style 2 is drawn as the sample.
			int level = currentItem == null ? 2 : currentItem.lineStyle;
			graphics.setColor(graphics.stroke.tones[zOrder].lineColor);
			Config
					.drawLevel(graphics, level, 0, child.paddingLeft + lineHeight, (Font.lineSpacing - lineHeight >> 1) - lineHeight,
							clip[2] - child.paddingLeft - num - lineHeight - msg, child.bounds[3] - lineHeight - lineHeight, sharedStyle);
		} else if ((child == picker) && (picker.tagWidget == value2Label)) {
			HitSpot firstSpot = picker.findTouchWidget(0);
			int depth = Font.glyphHeight;
			int rowHeight = Font.baseline;
			int w = picker.bounds[2];
			// Cross items get four line-style rows and other items five; the row whose index
			// matches the first touch spot is drawn in the highlight tone.
			int itemEnd = ColorTable.isCrossItem(currentItem) ? 4 : 5;
			ColorTone normalTone = graphics.stroke.tones[zOrder];
			ColorTone highlightTone = graphics.stroke.tones[scrollOffset];
			for (int k = 0; k < itemEnd; k++) {
				int rowTop = k * rowHeight;
				if ((firstSpot != null) && (firstSpot.id == k)) {
					graphics.setColor(highlightTone.fillColor);
					graphics.drawLine(depth / 2, depth / 2 + rowTop, w - depth, rowHeight);
					graphics.setColor(highlightTone.lineColor);
				} else {
					graphics.setColor(normalTone.lineColor);
				}
				Config
						.drawLevel(graphics, k, 0, depth * 2, depth * 2 + rowTop, w - depth * 4, rowHeight - depth * 2, sharedStyle);
				// Registers a hit area for each row, tagged "fc" with the row index k, so a touch
				// can be mapped back to a style.
				picker.addHit(type, "fc", k, 0, k * Font.baseline, picker.bounds[2], rowHeight, style);
			}
		}
	}

	private static int Font_doubleHeight() {
		return Font.doubleHeight;
	}

	@Override
	public void onKeyDown(Event event) {
		boolean flag = false;
		Object source = event.getSource();
		String text = event.getText();
		if (source == picker) {
			source = picker.tagWidget;
		}
		if (currentItem != null) {
			int msg;
			if (source == clearButton) {
				msg = 0;
			} else if (source == rangeBox) {
				for (int i5 = 0; i5 < rangeOptions.length; i5++) {
					if (text.equals(rangeOptions[i5])) {
						if (currentTag2.code == 109) {
							gameState.code109Range = i5;
							flag = currentTag2.param1 != i5;
							currentTag2.param1 = i5;
						} else {
							flag = false;
						}
						if (currentTag2.code == 113) {
							gameState.code113Range = i5;
							flag = currentTag2.param1 != i5;
							currentTag2.param1 = i5;
						}
						if (((currentItem.code >= 101) && (currentItem.code <= 107))
								|| (currentItem.code >= 111)) {
							// The count index comes from the tens digit minus one for codes below
							// 150; code 123 with range index 4 calls storeCode(..., 105, 1), which
							// yields code 125.
							storeCode(currentItem.period, currentItem.code, i5 + 101,
									currentItem.code < 150 ? currentItem.code / 10 % 10 - 1 : 0);
							flag = true;
						}
						rangeBox.setName(text);
						break;
					}
				}
				msg = 0;
				text = null;
			} else if (source == countBox) {
				// Rebuilds the code with the chosen count while keeping the units digit; code 103
				// with count index 2 becomes 133.
				for (int i7 = 0; i7 < countOptions.length; i7++) {
					if (text.equals(countOptions[i7])) {
						if (((currentItem.code >= 101) && (currentItem.code <= 107))
								|| (currentItem.code >= 121)) {
							storeCode(currentItem.period, currentItem.code,
									currentItem.code % 10 + 100, i7);
							flag = true;
						} else {
							flag = false;
						}
						countBox.setName(text);
						break;
					}
				}
				msg = 0;
				text = null;
			} else if (source == rateBox) {
				for (int i10 = 0; i10 < rateOptions.length; i10++) {
					if (text.equals(rateOptions[i10])) {
						// The new rate group is copied to a DataSet parent as well, and for the
						// target item also to gameState.styleIndex and ColorTable.lastDropIndex.
						if (currentItem.group != i10) {
							currentItem.group = i10;
							if ((currentItem == targetCurrency)
									|| ((targetCurrency != null) && (currentItem == targetCurrency.parent))) {
								gameState.styleIndex = i10;
								ColorTable.lastDropIndex = i10;
							}
							if ((currentItem.parent instanceof DataSet)) {
								((DataSet) currentItem.parent).group = i10;
							}
						}
						rateBox.setName(text);
						break;
					}
				}
				msg = 0;
				text = null;
			} else if (source == stepBox) {
				for (int i11 = 0; i11 < stepOptions.length; i11++) {
					if (text.equals(stepOptions[i11])) {
						// Changes the step setting on the chart model itself rather than on the
						// item, and repaints the model.
						model.stepIndex = i11;
						model.setAxisFlags(i11, model.scaleAxis.maxTicks);
						stepBox.setName(text);
						model.invalidate();
						break;
					}
				}
				msg = 0;
				text = null;
			} else if (source == valueMenu) {
				int color = event.getValue();
				value1Label.iconIndex = color;
				gameState.apply(currentItem.code, currentItem.period, color, Skin.active);
				currentItem.color = color;
				// The dark color is derived by shifting brightness by -34, and it is what
				// paintWith uses for cross items under a dark stroke.
				currentItem.darkColor = ColorTone.adjustBrightnessGated(color, -34);
				msg = 100;
				text = null;
			} else if (source == value2Label) {
				currentItem.lineStyle = event.getValue();
				if (currentItem == targetCurrency) {
					ColorTable.lastValueIndex = gameState.lineLevel = currentItem.lineStyle;
				}
				msg = 100;
				text = null;
			} else if (source == this.dropdown.header) {
				Desktop host = findRootHost();
				if (host != null) {
					host.clearFocus();
					host.dismissFocus(0);
				}
				// Focus is cleared first, and action 1 keeps the chosen text, so the listener
				// receives the dropdown's selection instead of the item title.
				msg = 1;
			} else {
				msg = 0;
				text = null;
			}
			// Most branches null the text, so postAction falls back to the item's title.
			postAction(text, msg);
			// After a range or count change the panel takes focus again, since the code and
			// therefore the layout may have changed.
			if (flag) {
				Desktop host = findRootHost();
				if (host != null) {
					host.setFocus(this, true);
				}
			}
		}
	}

	@Override
	public void onTouch(ActionEvent event) {
		if (!updating) {
			Object source = event.getSource();
			Desktop host = findRootHost();
			if (editButton == source) {
				// Sends action 2 when the edit button carries texts[8][4], which loadItem sets on
				// shift, and action 3 when it carries any other name, such as texts[8][14] on
				// ctrl.
				postAction(null, !ListTables.texts[8][4].equals(editButton.getName2()) ? 3 : 2);
			} else if (resetButton == source) {
				postAction(null, 4);
			} else if (itemValue1[0] == source) {
				enterEditMode();
			} else {
				if (itemValue1[1] == source) {
					// Saves the edited levels: a value of 23.6 becomes fibLevels[2] = 0.236 with
					// the label "23.6%", and all eight values are then packed as "fr,v1,...,v8"
					// into display.slotValues[9].
					TextBuilder levelText = new TextBuilder();
					for (int j = 0; j < 8; j++) {
						AppConstants.fibLevels[(j + 2)] = (values[j] / 100.0D);
						Config.formatPrice(values[j], levelText, false);
						levelText.append('%');
						AppConstants.fibPercentLabels[(j + 2)] = levelText.toString();
					}
					levelText.setLength(0);
					levelText.append("fr");
					for (int i8 = 0; i8 < 8; i8++) {
						levelText.append(',');
						Config.formatPrice(values[i8], levelText, true);
					}
					display.slotValues[9] = levelText.toString();
					postAction(null, 0);
					// The panel closes through the host's focus handling when there is a host, and
					// is hidden directly otherwise.
					if (host != null) {
						host.setFocus(this, false);
						return;
					}
					setVisibleFlag(false);
					return;
				}
				if (itemValue1[2] == source) {
					// Copies the alternate levels 2 to 9 over the current ones, then re-enters
					// edit mode so the fields show them.
					for (int i6 = 2; i6 < 10; i6++) {
						AppConstants.fibLevels[i6] = AppConstants.fibLevelsAlt[i6];
					}
					enterEditMode();
					return;
				}
				if ((headerBar != source) && (editButton != source)) {
					if ((source != toggleBoxes[0]) && (source != toggleBoxes[1])) {
						if (this == source) {
							// Moves the panel by the distance from the last position to the
							// touch-down point; with touchDownX 50 and lastX 40 the panel moves 10
							// to the right. The reference point then resets so that the next move
							// is incremental.
							int dy = touchDownY - lastY;
							int dx = touchDownX - lastX;
							touchDownY = lastY;
							touchDownX = lastX;
							if ((dy != 0) || (dx != 0)) {
								invalidate();
								bounds[0] += dx;
								bounds[1] += dy;
								invalidate();
							}
						} else {
							for (int i5 = 0; i5 < 8; i5++) {
								if (source == itemButtons[i5]) {
									source = itemButtons[i5];
								}
							}
						}
					} else {
						// The first box contributes 2 and the second contributes 1, so both
						// checked gives flags 3.
						currentItem.flags = (toggleBoxes[0].isChecked() ? 2 : 0) + (toggleBoxes[1].isChecked() ? 1 : 0);
						postAction(null, 0);
					}
				} else if (host != null) {
					host.setFocus(this, false);
				}
			}
		}
	}

	/**
	 * Cross items are edited through their parent, and codes of 400 and up take their parameters
	 * from their parent. For example, a non-cross item with code 410 stays currentItem while its
	 * parent becomes currentTag2. Null clears both.
	 */
	void setCurrentItem(DataSet item) {
		DataSet base;
		if (item != null) {
			if (DataSet.isCrossCode(item.code)) {
				base = (DataSet) item.parent;
				item = base;
			} else {
				base = item;
			}
			if (item.code >= 400) {
				base = (DataSet) item.parent;
			}
		} else {
			base = item;
		}
		currentItem = item;
		currentTag2 = base;
	}

	/**
	 * Loads an item into the panel: it resets the panel to simple mode, picks the fields, captions
	 * and values for the item's code, sets row visibility and names, computes savedBounds, and
	 * shows the panel only if a show was requested. updating blocks onTouch and loaded blocks
	 * onKeyUp until the end.
	 */
	public void loadItem(DataSet item, ChartIndicator parent, boolean shiftHeld, boolean ctrlHeld, int stepState) {
		model = parent;
		updating = true;
		simpleMode = true;
		editMode = false;
		if (gameState == null) {
			gameState = new ColorTable();
		}
		setCurrentItem(item);
		updateButtons();
		boolean crossItem = ColorTable.isCrossItem(item);
		String[] textList = ListTables.texts[8];
		String[] itemTags = ListTables.altTexts[1];
		loaded = false;
		int fieldCount = 0;
		int rateIndex = 100;
		int rangeIndex = -1;
		int countIndex = -1;
		if (currentTag2 != null) {
			itemType = currentTag2.code;
			// For code 110, shift is treated as ctrl, so the edit button gets the ctrl label and
			// action 3.
			if (shiftHeld && itemType == 110) {
				ctrlHeld = true;
				shiftHeld = false;
			}
			editButton.setVisibleFlag(shiftHeld || ctrlHeld);
			if (shiftHeld || ctrlHeld) {
				editButton.setName(ListTables.texts[8][ctrlHeld ? 14 : 4]);
			}
			clearButton.setVisibleFlag((!shiftHeld || item.editable) && item != targetCurrency && !crossItem
					&& (item == null || item.period < 501));
			itemButtons[0].caption = textList[5];
			// Defaults shared by many codes; the cases below reorder or rescale these values, and
			// some also overwrite the captions.
			values[0] = currentTag2.param1;
			values[1] = currentTag2.param2;
			values[2] = currentTag2.param3;
			switch (itemType) {
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 121:
				case 122:
				case 123:
				case 124:
				case 125:
				case 126:
				case 127:
				case 131:
				case 132:
				case 133:
				case 134:
				case 135:
				case 136:
				case 137:
				case 141:
				case 142:
				case 143:
				case 144:
				case 145:
				case 146:
				case 147: {
					values[1] = currentItem.param4;
					itemButtons[1].caption = textList[6];
					// The units digit selects the range and the tens digit the count; code 123
					// gives range 2 and count 1, while code 105 gives range 4 and a tens value of
					// -1, which is clamped to count 0.
					rangeIndex = currentItem.code % 10 - 1;
					int tens = currentItem.code / 10 % 10 - 1;
					fieldCount = 2;
					countIndex = tens < 0 ? 0 : tens;
					break;
				}
				case 108:
					itemButtons[1].caption = itemTags[0];
					itemButtons[2].caption = itemTags[1];
					fieldCount = 3;
					break;
				case 109:
				case 112:
				case 114:
					values[0] = currentTag2.param2;
					// Code 109 stores fractional values multiplied by 100, so 250 is shown as 2.5;
					// onKeyUp multiplies typed decimals by 100 again.
					if (itemType == 109 && currentTag2.param3 > 100) {
						values[1] = currentTag2.param3 / 100.0;
					} else {
						values[1] = currentTag2.param3;
					}
					itemButtons[1].caption = itemTags[(itemType == 112 ? 5 : itemType == 109 ? 3 : 4)];
					fieldCount = 2;
					if (itemType < 111) {
						rangeIndex = currentTag2.param1 % 10;
						countIndex = currentTag2.param1 / 10 % 10;
					}
					if (itemType == 112) {
						itemButtons[0].caption = itemTags[2];
					}
					break;
				case 110:
					itemButtons[0].caption = itemTags[6];
					itemButtons[1].caption = itemTags[7];
					itemButtons[2].caption = textList[5];
					itemButtons[3].caption = textList[6];
					values[0] = currentTag2.param2;
					values[1] = currentTag2.param3;
					values[2] = currentTag2.param1;
					values[3] = currentItem.param4;
					fieldCount = 4;
					break;
				case 111:
					values[0] = currentTag2.param2;
					// param3 is kept in tenths: 25 is shown as 2.5.
					values[1] = currentTag2.param3 / 10.0;
					values[2] = currentTag2.param1;
					itemButtons[1].caption = itemTags[14];
					itemButtons[2].caption = itemTags[15];
					fieldCount = 3;
					break;
				case 115:
				case 116:
				case 214:
				case 222:
				case 226:
				case 227:
				case 229:
				case 231:
				case 233:
				case 234:
				case 235:
				case 236:
				case 237:
				case 279:
				case 290:
				case 410:
				case 411:
					values[0] = currentTag2.param1;
					fieldCount = 1;
					break;
				case 204:
					dropdown.header.caption = textList[15];
					dropdown.header.setName(currentItem.label);
					itemButtons[1].caption = textList[5];
					values[1] = currentTag2.param1;
					fieldCount = 2;
					break;
				// Code 205 shows the dropdown like 204 but then continues into the captions of 221
				// and 223.
				case 205:
					dropdown.header.caption = textList[15];
					dropdown.header.setName(currentItem.label);
					// falls through
				case 221:
				case 223:
					itemButtons[1].caption = itemTags[6];
					itemButtons[2].caption = itemTags[7];
					fieldCount = 3;
					break;
				case 224:
					values[2] = currentTag2.param1;
					values[0] = currentTag2.param2;
					values[1] = currentTag2.param3;
					itemButtons[0].caption = itemTags[8];
					itemButtons[1].caption = itemTags[9];
					itemButtons[2].caption = itemTags[10];
					fieldCount = 3;
					break;
				case 225:
					values[0] = currentTag2.param1;
					values[1] = currentTag2.param2 / 10.0;
					values[2] = currentTag2.param3;
					itemButtons[1].caption = itemTags[14];
					itemButtons[2].caption = itemTags[3];
					fieldCount = 3;
					break;
				case 228:
					itemButtons[0].caption = itemTags[11];
					itemButtons[1].caption = itemTags[12];
					values[0] = currentTag2.param2;
					values[1] = currentTag2.param3;
					fieldCount = 2;
					break;
				case 238:
				case 280:
					itemButtons[0].caption = itemTags[6];
					itemButtons[1].caption = itemTags[7];
					values[0] = currentTag2.param2;
					values[1] = currentTag2.param3;
					fieldCount = 2;
					break;
				case 281:
					values[0] = currentTag2.param2;
					values[1] = currentTag2.param3;
					itemButtons[1].caption = itemTags[16];
					fieldCount = 2;
					break;
				case 301:
				case 302:
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				case 309:
				case 310:
				case 311:
					for (int i5 = 0; i5 < 2; i5++) {
						// Box i is checked when flags has the bit i+1 set, because + binds tighter
						// than &.
						toggleBoxes[i5].setChecked((currentTag2.flags & i5 + 1) != 0);
					}
					break;
				case 312:
					itemButtons[0].caption = item.fullTitle(true);
					itemButtons[0].setName(item.label == null ? "" : item.label);
					fieldCount = 1;
					break;
				// Only codes below 100 get a rate index; the value 100 otherwise keeps the rate
				// and step rows hidden through the length checks below.
				default:
					if (currentItem.code < 100) {
						rateIndex = currentItem.group;
					}
					break;
			}
		}
		rangeBox.setVisibleFlag(rangeIndex >= 0);
		// The count row needs a parent that is not a DataSet of code 100 or more, a code from 101
		// to 149 other than 108, 109, 110, 114 and 115, and a range row.
		countBox.setVisibleFlag(currentItem.parent != null
				&& (!(currentItem.parent instanceof DataSet) || ((DataSet) currentItem.parent).code < 100)
				&& currentItem.code >= 101 && currentItem.code < 150 && currentItem.code != 108
				&& currentItem.code != 109 && currentItem.code != 110 && currentItem.code != 114 && currentItem.code != 115
				&& rangeIndex >= 0);
		rateBox.setVisibleFlag((!shiftHeld) && (rateIndex < rateOptions.length));
		stepBox.setVisibleFlag((!shiftHeld) && (rateIndex < rateOptions.length)
				&& (stepState >= 0));
		setScrollOffset(5, 5);
		if (stepState >= 0) {
			stepBox.setName(stepOptions[stepState]);
		}
		if ((rangeIndex >= 0) && (rangeIndex < rangeOptions.length)) {
			rangeBox.setName(rangeOptions[rangeIndex]);
		}
		if ((countIndex >= 0) && (countIndex < countOptions.length)) {
			countBox.setName(countOptions[countIndex]);
		}
		if (rateIndex < rateOptions.length) {
			rateBox.setName(rateOptions[rateIndex]);
		}
		value2Label.setVisibleFlag(true);
		dropdown.header.setVisibleFlag(false);
		// For codes 204 and 205 the dropdown takes field 0's place, which leaves that field
		// hidden. Field 1 of codes 109, 111 and 225 shows a decimal and uses step depth 9, and
		// other fields show integers with depth 8.
		for (int i5 = 0; i5 < 4; i5++) {
			boolean shown = false;
			if (i5 == 0 && (itemType == 204 || itemType == 205)) {
				dropdown.header.setVisibleFlag(true);
			} else {
				shown = i5 < fieldCount;
				if (i5 < fieldCount && itemType != 312) {
					if (i5 == 1 && (itemType == 111 || itemType == 225 || itemType == 109)) {
						itemButtons[i5].setName(Double.toString(values[i5]));
						setPairExtra(i5, 9);
					} else {
						itemButtons[i5].setName(Integer.toString((int) values[i5]));
						setPairExtra(i5, 8);
					}
				}
			}
			itemButtons[i5].setVisibleFlag(shown);
			// Code 312 keeps its text field but hides the step buttons.
			if (shown && currentItem.code == 312) {
				shown = false;
			}
			partButtons[(i5 * 2)].setVisibleFlag(shown);
			partButtons[(i5 * 2 + 1)].setVisibleFlag(shown);
		}
		int inputMode;
		if (itemType != 312) {
			inputMode = InputField.FLAG_NUMERIC;
		} else {
			inputMode = InputField.MODE_ALL;
		}
		// When the input mode changes, focus is dropped and field 0 is re-activated, either
		// through the active root or by itself, so that the new mode takes effect.
		if (inputMode != itemButtons[0].mode) {
			InputField activeRoot = Component.activeRoot;
			itemButtons[0].mode = inputMode;
			ChartRow.focusedComponent = null;
			if (activeRoot != null) {
				activeRoot.activate(itemButtons[0]);
			} else {
				itemButtons[0].activate(itemButtons[0]);
			}
		}
		boolean toggles = crossItem && (currentTag2.code == 308 || currentTag2.code == 309);
		toggleBoxes[0].setVisibleFlag(toggles);
		toggleBoxes[1].setVisibleFlag(toggles);
		// Fields 4 and 5 show the item's two extra levels only when it has a levels array and its
		// code belongs to a chart group.
		boolean extraShown = currentTag2.levels != null
				&& ChartIndicator.groupOf(itemType) != ChartIndicator.NO_GROUP;
		TextBuilder levelText = extraShown ? new TextBuilder() : null;
		for (int i6 = 0; i6 < 2; i6++) {
			itemButtons[(i6 + 4)].setVisibleFlag(extraShown);
			partButtons[(i6 * 2 + 8)].setVisibleFlag(extraShown);
			partButtons[(i6 * 2 + 8 + 1)].setVisibleFlag(extraShown);
			if (levelText != null) {
				Config.formatPrice(currentTag2.levels[i6], levelText, false);
				itemButtons[(i6 + 4)].setName(levelText.toString());
			}
		}
		itemButtons[4].caption = (extraShown ? itemTags[13] : textList[17]);
		itemButtons[5].caption = "";
		rowCount = fieldCount;
		resetButton.setVisibleFlag(crossItem && simpleMode);
		boolean fibonacciEdit = crossItem && currentTag2 != null && itemType == 304;
		itemValue1[0].setVisibleFlag(fibonacciEdit);
		if (currentTag2 != null) {
			titleLabel.setName(currentTag2.fullTitle(true));
		}
		Font labelFont = Font.leftFonts[0];
		int maxWidth = 0;
		for (int i7 = 0; i7 < rateOptions.length; i7++) {
			maxWidth = Math.max(maxWidth, labelFont.stringWidth(rateOptions[i7]));
			if (i7 < stepOptions.length) {
				maxWidth = Math.max(maxWidth, labelFont.stringWidth(stepOptions[i7]));
			}
		}
		// The width fits the widest rate or step option plus six spaces.
		savedBounds[2] = maxWidth + Font.spaceWidth * 6;
		int rowStep = Font.descentLine;
		int fixedRows = (extraShown ? 2 : 0) + 3;
		// Counts rows for the height: with two fields, no extra levels, a visible count row and no
		// shift this is 2+3+1+1 = 7, and visible step and range rows make it 9 × rowStep.
		int rows = fieldCount + fixedRows + (shiftHeld && currentItem.code < 100 ? 0 : 1) + (countBox.visible ? 1 : 0);
		savedBounds[3] = ((fibonacciEdit ? 1 : 0) + ((stepBox.visible ? 1 : 0) + rows + (toggles ? 2 : 0)
				+ (rangeIndex >= 0 ? 1 : 0) + (editButton.visible ? 1 : 0))) * rowStep;
		// Calls the superclass directly, so showRequested and loaded keep their values here.
		boolean show = showRequested && item != null;
		super.setVisibleFlag(show);
		if (show) {
			invalidate();
		}
		updating = false;
		loaded = true;
	}

	@Override
	public boolean handleKey(int keyCode, int keyChar, int shiftKey, boolean pressed, int modifiers) {
		boolean bool = false;
		if ((keyCode == Config.backKey) || (keyCode == 10)) {
			Desktop host = findRootHost();
			if (host != null) {
				host.setFocus(this, false);
			} else {
				setVisibleFlag(false);
			}
			this.invalidate();
			bool = true;
		}
		return bool;
	}

	@Override
	public Component findChild(Component child) {
		ListMenu menu = null;
		if (child == rangeBox) {
			picker.ensureCapacity(41);
			picker.setItemsAndTitle(rangeOptions, null, null, child);
		} else if (child == countBox) {
			picker.ensureCapacity(41);
			picker.setItemsAndTitle(countOptions, null, null, child);
		} else if (child == rateBox) {
			picker.ensureCapacity(41);
			picker.setItemsAndTitle(rateOptions, null, null, child);
			picker.selectByName(rateBox.getName2());
		} else if (child == stepBox) {
			picker.ensureCapacity(41);
			picker.setItemsAndTitle(stepOptions, null, null, child);
		} else {
			if (child == value1Label) {
				if (valueMenu == null) {
					valueMenu = new ListMenu(this);
					valueMenu.setScrollOffset(5, 5);
					valueMenu.ensureCapacity(44);
				}
				if (currentItem != null) {
					valueMenu.selectedValue = currentItem.color;
				}
				return valueMenu;
			}
			if (child == value2Label) {
				Component parentWidget = getParentWidget();
				picker.ensureCapacity(45);
				int rowHeight = Font.baseline;
				int padding = Font.glyphHeight * 2;
				// Each cell is the row height capped at a quarter of what is left of the parent
				// width; with baseline 20 and a parent width of 60 the cell is min(20, 10) = 10,
				// making the picker 50 wide and 60 high, each plus padding.
				int cell = Math.min(rowHeight, (parentWidget.bounds[2] - rowHeight) / 4);
				picker.savedBounds[2] = cell * 5 + padding;
				if (ColorTable.isCrossItem(currentItem)) {
				}
				picker.savedBounds[3] = cell * 6 + padding;
				picker.prevSibling = this;
			} else {
				if (child != clearButton) {
					return menu;
				}
				picker.ensureCapacity(41);
				picker.setItemsAndTitle(labelNames, null, null, child);
			}
		}
		menu = picker;
		return menu;
	}

	@Override
	public void onKeyUp(Event event) {
		if (loaded) {
			Object source = event.getSource();
			ObjectArrayList itemList = model.getItems();
			int itemIndex = itemList == null ? -1 : itemList.indexOf(currentItem);
			boolean dirty = false;
			String text = null;
			for (int i7 = 0; i7 < 8; i7++) {
				if (source == itemButtons[i7]) {
					double numericValue = 0.0D;
					// Field 0 holds text for codes 204, 205 and 312; every other field is parsed
					// as a number, and a failed parse leaves 0.
					boolean textField = (i7 == 0) && ((itemType == 204) || (itemType == 205)
							|| (itemType == 312));
					try {
						if (textField) {
							text = itemButtons[i7].getName2();
						} else {
							numericValue = Config.parseNumber(itemButtons[i7].getName2(), (int[]) null);
						}
					} catch (Exception e) {
					}
					// A value of zero or less in a parameter field is dropped outside edit mode,
					// except in field 1 of codes 101 to 107, where a negative value is stored as
					// 0.
					if ((!textField) && (numericValue <= 0.0D) && (i7 < 4) && (!editMode)
							&& ((i7 != 1) || (itemType < 101) || (itemType > 107))) {
						return;
					}
					// Fields 4 and 5 write straight into the levels array outside edit mode; in
					// edit mode all eight fields update the values and the live level tables.
					if (!editMode && i7 >= 4) {
						currentTag2.levels[i7 - 4] = numericValue;
					} else {
						values[i7] = numericValue;
						if (editMode) {
							AppConstants.fibLevels[(i7 + 2)] = (values[i7] / 100.0D);
							TextBuilder levelText = new TextBuilder();
							Config.formatPrice(values[i7], levelText, false);
							levelText.append('%');
							AppConstants.fibPercentLabels[(i7 + 2)] = levelText.toString();
						}
						switch (itemType) {
							case 101:
							case 102:
							case 103:
							case 104:
							case 105:
							case 106:
							case 107:
							case 115:
							case 279:
							case 290:
								gameState.apply(currentItem.code, currentItem.period, currentItem.color, Skin.active);
								currentTag2.param1 = (int) values[0];
								currentItem.param4 = (values[1] < 0.0D ? 0 : (int) values[1]);
								// Codes 115 and 279 store the length in gameState.code279Param1;
								// the other codes of this group save both values per period
								// through storeValues.
								if ((itemType != 115) && (itemType != 279)) {
									storeValues(currentItem.period, (int) values[0], (int) values[1]);
								} else {
									gameState.code279Param1 = currentTag2.param1;
								}
								currentTag2.param1 = (int) values[0];
								currentItem.param4 = (values[1] < 0.0D ? 0 : (int) values[1]);
								dirty = true;
								break;
							case 108:
								currentTag2.param1 = (gameState.code108Param1 = (int) values[0]);
								currentTag2.param2 = (gameState.code108Param2 = (int) values[1]);
								currentTag2.param3 = (gameState.code108Param3 = (int) values[2]);
								break;
							case 109: {
								currentTag2.param2 = (gameState.code109Param2 = (int) values[0]);
								String entered = itemButtons[i7].getName2();
								// Only input with a decimal point and a value of at least 0.1 is
								// stored ×100, so "2.5" stores 250 while "3" stores 3.
								if ((entered != null) && (values[1] >= 0.1D) && (entered.indexOf(".") > 0)) {
									currentTag2.param3 = (gameState.code109Param3 = (int) (100.0D * values[1]));
									break;
								}
								currentTag2.param3 = (gameState.code109Param3 = (int) values[1]);
								break;
							}
							case 110:
								currentTag2.param2 = (gameState.code110Param2 = (int) values[0]);
								currentTag2.param3 = (gameState.code110Param3 = (int) values[1]);
								currentTag2.param1 = (gameState.code110Param1 = (int) values[2]);
								currentTag2.param4 = (gameState.code110Param4 = (int) values[3]);
								break;
							case 111:
								currentTag2.param2 = (gameState.code111Param2 = (int) values[0]);
								// Stored in tenths with rounding: 2.5 gives (int)(25.5) = 25.
								currentTag2.param3 = (gameState.code111Param3 = (int) (values[1] * 10.0D + 0.5D));
								break;
							case 112:
								currentTag2.param2 = (gameState.code112Param2 = (int) values[0]);
								currentTag2.param3 = (gameState.code112Param3 = (int) values[1]);
								break;
							case 114:
								currentTag2.param2 = (gameState.code114Param2 = (int) values[0]);
								currentTag2.param3 = (gameState.code114Param3 = (int) values[1]);
								break;
							case 204:
							case 205:
								if (i7 == 0) {
									if (text != null) {
										// A changed label clears the cached title so that it is
										// rebuilt.
										if (!text.equals(currentTag2.label)) {
											currentTag2.title = null;
										}
										currentTag2.label = text;
									}
									break;
								}
								currentTag2.param1 = gameState.code204Param1 = (int) values[1];
								break;
							case 221:
							case 223:
								currentTag2.param1 = (int) values[0];
								currentTag2.param2 = (int) values[1];
								currentTag2.param3 = (int) values[2];
								break;
							case 224:
								currentTag2.param1 = (int) values[2];
								currentTag2.param2 = (int) values[0];
								currentTag2.param3 = (int) values[1];
								break;
							case 225:
								currentTag2.param1 = (int) values[0];
								currentTag2.param2 = (gameState.code111Param3 = (int) (values[1] * 10.0D + 0.5D));
								currentTag2.param3 = (gameState.code111Param3 = (int) values[2]);
								break;
							case 228:
								currentTag2.param2 = (int) values[0];
								currentTag2.param3 = (int) values[1];
								break;
							case 238:
							case 280:
							case 281:
								currentTag2.param2 = (int) values[0];
								currentTag2.param3 = (int) values[1];
								break;
							case 301:
							case 302:
							case 303:
							case 304:
							case 305:
							case 306:
							case 307:
							case 308:
							case 309:
							case 310:
							case 311:
								break;
							case 312:
								currentTag2.label = text;
								break;
							default:
								if (currentItem.code < 100) {
									break;
								}
								currentTag2.param1 = (int) values[0];
								break;
						}
					}
				}
			}
			// The base item recalculates first, and a distinct cross item after it.
			currentTag2.recalc(true, model.scaleAxis);
			if (currentItem != currentTag2) {
				currentItem.recalc(true, model.scaleAxis);
			}
			postAction(null, 100);
			if (itemIndex >= 0) {
				setCurrentItem((DataSet) model.getItems().get(itemIndex));
				// A length change resets the item's color to the table color for its code and
				// period.
				if ((currentItem != null) && dirty) {
					currentItem.color = ColorTable.colorFor(currentItem.code, currentItem.period, false);
				}
			}
		}
	}

	/**
	 * Sets the same depth on both step buttons of field index.
	 */
	void setPairExtra(int index, int extraValue) {
		int buttonIndex = index << 1;
		partButtons[buttonIndex].depth = extraValue;
		partButtons[buttonIndex + 1].depth = extraValue;
	}

	/**
	 * Slots are indexed by code minus 101, so code 103 writes index 2; negative or too-large
	 * indexes are skipped.
	 */
	public void storeValues(int code, int value1, int value2) {
		if ((primaryValues != null) && (code >= 101) && (code - 101 < primaryValues.length)) {
			primaryValues[(code - 101)] = value1;
		}
		if ((secondaryValues != null) && (code >= 101) && (code - 101 < secondaryValues.length)) {
			secondaryValues[(code - 101)] = value2;
		}
	}

	/** Builds the indicator code from a range and a count selection and stores it. */
	public void storeCode(int code, int oldCode, int rangeCode, int countIndex) {
		if (countIndex < 0) {
			countIndex = 0;
		}
		// The count index becomes the tens digit, skipping 1: count 0 with rangeCode 104 gives
		// 104, count 1 gives 124 and count 2 gives 134. Only rangeCode's units digit is used.
		int newCode = (countIndex > 0 ? countIndex + 1 : countIndex) * 10 + 100 + rangeCode % 10;
		if ((codeValues != null) && (code >= 101) && (code - 101 < codeValues.length)) {
			codeValues[(code - 101)] = newCode;
		}
		currentItem.code = newCode;
	}

	/**
	 * Switches to editing eight levels: it fills the fields from fibLevels[2..9] as percentages,
	 * hides the normal rows, and resizes the panel to ten rows while keeping it inside the parent.
	 */
	public void enterEditMode() {
		editMode = true;
		simpleMode = false;
		titleLabel.setName(itemValue1[0].getName2());
		// The fixed English title replaces the name copied on the line before.
		titleLabel.setName("Edit Fibonacci Numbers");
		TextBuilder levelText = new TextBuilder();
		for (int i2 = 0; i2 < 8; i2++) {
			itemButtons[i2].caption = Integer.toString(i2 + 1);
			values[i2] = (AppConstants.fibLevels[(i2 + 2)] * 100.0D);
			// A level of 0 shows an empty field; 0.618 shows 61.8.
			if (AppConstants.fibLevels[(i2 + 2)] == 0.0D) {
				itemButtons[i2].setName("");
			} else {
				Config.formatPrice(values[i2], levelText, false);
				itemButtons[i2].setName(levelText.toString());
			}
		}
		itemValue1[0].setVisibleFlag(false);
		value1Label.setVisibleFlag(false);
		value2Label.setVisibleFlag(false);
		resetButton.setVisibleFlag(false);
		clearButton.setVisibleFlag(false);
		editButton.setVisibleFlag(false);
		updateButtons();
		int top = bounds[1];
		int height = (Font.glyphHeight + Font.descentLine) * 10;
		// When the taller panel would run past the parent's bottom it is raised, but never above y
		// 0.
		if (top + height > parentWidget.bounds[3]) {
			top = parentWidget.bounds[3] - height - Font.baseline;
			if (top < 0) {
				top = 0;
			}
		}
		if (height != bounds[3]) {
			Desktop host = findRootHost();
			if ((host != null) && (host != Config.rootScreen)) {
				host.placeChild(this, model, 0, 0, bounds[2], height);
			} else {
				setBounds(bounds[0], top, bounds[2], height);
			}
		}
		invalidate();
	}

	@Override
	public void setVisibleFlag(boolean showState) {
		this.showRequested = showState;
		// Hiding always goes through; showing only happens in edit mode or with an item loaded,
		// because showRequested has just been set.
		if (!showState || this.showRequested && (!simpleMode || currentItem != null)) {
			if (showState && simpleMode) {
				clearButton.setName(ListTables.texts[8][3]);
			}
			super.setVisibleFlag(showState);
		}
		loaded = showState;
		// On hide, hover moves to the model's parent, and any active input field is closed so that
		// no editor is left open.
		if (!showState && model != null) {
			setHoverWidget(model.parentWidget);
		}
		if (!showState) {
			for (int i7 = 0; i7 < itemButtons.length; i7++) {
				InputField field = itemButtons[i7];
				if ((field != null) && (field.active)) {
					field.closeWith(false, null, false);
				}
			}
		}
	}

	/**
	 * Sets visibility by mode: edit mode shows all eight fields, while simple mode shows the first
	 * five and the range, rate, step and color rows. loadItem refines this afterwards.
	 */
	void updateButtons() {
		for (int i1 = 0; i1 < 8; i1++) {
			boolean shown = editMode || (i1 < 5 && simpleMode);
			itemButtons[i1].setVisibleFlag(shown);
			partButtons[(i1 * 2)].setVisibleFlag(shown);
			partButtons[(i1 * 2 + 1)].setVisibleFlag(shown);
		}
		if (!simpleMode) {
			clearButton.setVisibleFlag(false);
		}
		rangeBox.setVisibleFlag(simpleMode);
		rateBox.setVisibleFlag(simpleMode);
		stepBox.setVisibleFlag(simpleMode);
		value1Label.setVisibleFlag(simpleMode);
		// The line-style row needs a focusable label and an item whose code lies outside 200 to
		// 203.
		value2Label.setVisibleFlag(simpleMode && value2Label.focusable && currentItem != null
				&& (currentItem.code < 200 || currentItem.code > 203));
		for (int i3 = 1; i3 < 3; i3++) {
			itemValue1[i3].setVisibleFlag(editMode);
		}
	}
}
