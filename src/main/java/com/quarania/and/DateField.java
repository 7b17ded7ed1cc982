package com.quarania.and;

import java.util.Calendar;

/**
 * DateField.java - composite date-entry widget (three drill-down columns).
 *
 * Combines three columns - day of month, month name, year - into a date
 * editor. Clicking a column opens the shared picker with the candidate
 * values; the selected date is held as a yyyymmdd integer.
 *
 * Day numbers are "1".."31"; month names come from Colors.labelTable[0];
 * year lists are built per number of years and cached in a 32-slot table.
 */
public class DateField extends Component {
	/**
	 * The cache is keyed by list length, and 0 marks an empty slot. Once all 32 slots are taken,
	 * new lists are not cached.
	 */
	static int[] cachedKeys;        // lengths of the cached year lists
	static String[][] cachedLists;  // year name cache
	static String[] monthNames;     // shared with Colors.monthNames[0]
	static String[] dayNumbers;     // "1".."31"
	static Calendar calendar;       // shared by all date fields
	int value;        // yyyymmdd
	Component owner;
	public ChartRow[] columns;
	int baseYear;
	String[] yearItems;

	/** Constructs a date field with three columns (day, month, year).
	 * @param tag tag name shown on the day column
	 * @param backfillYears number of years the year picker should offer backwards from current year
	 * @param daysFromNow days added to the current date for the initial value
	 * @param styleId style passed to each column */
	public DateField(String tag, int backfillYears, int daysFromNow, int styleId) {
		this.repaintable = false;
		this.columns = new ChartRow[3];
		for (int i = 0; i < 3; i++) {
			this.columns[i] = new ChartRow(15, null, this, styleId);
			this.columns[i].childWidget = this;
		}
		this.columns[0].caption = tag;
		this.columns[0].marginTop = 2;

		// These statics are initialized only by the first construction and are shared by every
		// later field.
		if (DateField.dayNumbers == null) {
			DateField.dayNumbers = new String[31];
			for (int i = 0; i < 31; i++) {
				DateField.dayNumbers[i] = Integer.toString(i + 1);
			}
			DateField.monthNames = Colors.monthNames[0];
			DateField.cachedKeys = new int[32];
			DateField.cachedLists = new String[32][];
		}

		this.baseYear = Config.config.get(1) - backfillYears;
		int span = backfillYears + 1;
		// look for a cached year list of the same length
		for (int i = 0; i < 32; i++) {
			if (DateField.cachedKeys[i] == span) {
				this.yearItems = DateField.cachedLists[i];
				break;
			}
		}
		if (this.yearItems == null) {
			this.yearItems = new String[span];
			for (int i = 0; i < span; i++) {
				this.yearItems[i] = Integer.toString(this.baseYear + i);
			}
			// register in the first empty cache slot
			for (int i = 0; i < 32; i++) {
				if (DateField.cachedKeys[i] == 0) {
					DateField.cachedLists[i] = this.yearItems;
					DateField.cachedKeys[i] = span;
					break;
				}
			}
		}

		if (DateField.calendar == null) {
			DateField.calendar = Config.newCalendar();
		}
		Config.setCalendarTime(DateField.calendar, Config.readDate(Config.config));
		// Field 5 is Calendar.DAY_OF_MONTH. A sum past the month's end relies on lenient mode to
		// roll into the following month.
		DateField.calendar.set(5, DateField.calendar.get(5) + daysFromNow);
		this.setDate((int) Config.toDateValue(DateField.calendar));
	}

	/** Sets this field to the given date.
	 * @param ymdValue yyyymmdd date */
	public void setDate(int ymdValue) {
		int yIdx = 0;
		// Example: 20240315 gives day index 14, month index 2 and year 2024. Any index out of
		// range falls back to the first entry.
		int dIdx = ymdValue % 100 - 1;
		if ((dIdx < 0) || (dIdx >= DateField.dayNumbers.length)) dIdx = 0;
		this.columns[0].setName(DateField.dayNumbers[dIdx]);
		this.columns[0].setWidgetType(dIdx);
		this.columns[0].invalidate();

		int mIdx = ymdValue / 100 % 100 - 1;
		if ((mIdx < 0) || (mIdx >= DateField.monthNames.length)) mIdx = 0;
		this.columns[1].setName(DateField.monthNames[mIdx]);
		this.columns[1].setWidgetType(mIdx);
		this.columns[1].invalidate();

		int idx = ymdValue / 10000 - this.baseYear;
		if ((idx >= 0) && (idx < this.yearItems.length)) {
			yIdx = idx;
		}
		this.columns[2].setName(this.yearItems[yIdx]);
		this.columns[2].setWidgetType(yIdx);
		this.columns[2].invalidate();

		// The value is rebuilt from the clamped indices, so it can differ from ymdValue; for
		// example, a year outside the list becomes baseYear.
		this.value = (yIdx + this.baseYear) * 100 * 100 + (mIdx+1) * 100 + (dIdx+1);
	}

	/** lays out the day, month and year columns side by side;
	 * the day column also makes room for its tag */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		Font font = Font.leftFonts[0];
		int dw = font.stringWidth(this.columns[0].caption);
		int dayWidth = Math.max(dw + Font.doubleHeight, 6 * font.pixelAdvance);
		this.columns[0].paddingLeft = dayWidth;

		int totalWidth = 0;
		for (int i = 0; i < 3; i++) {
			// The day column gets dayWidth plus five advances and the others get five advances.
			// Each column then adds doubleHeight and descentLine.
			int colWidth = dayWidth;
			if (i == 0) colWidth += 5 * font.pixelAdvance;
			else colWidth = 5 * font.pixelAdvance;
			colWidth += Font.doubleHeight + Font.descentLine;
			this.columns[i].setBounds(x + totalWidth, y, colWidth, h);
			totalWidth += colWidth;
		}
		// After the base layout, savedBounds[2] is overwritten with the summed column width.
		this.savedBounds[2] = totalWidth;
	}

	@Override
	public void paint(Graphics g, int s1, int[] b, int s2, FigurePainter p) {
		/* NOP - children paint themselves */
	}

	/** Opens the shared picker for the clicked column.
	 * @param w the clicked column */
	@Override
	public Component findChild(Component w) {
		Component widResult = null;

		for (int i = 0; i < 3; i++) {
			if (w == this.columns[i]) {
				String[] items = DateField.dayNumbers;
				// The picker offers labelTable[1] for months, while the column shows
				// labelTable[0]. onKeyDown maps back by index, so both tables need the same order.
				if (i == 1) items = Colors.monthNames[1];
				if (i == 2) items = this.yearItems;
				Component.mainWidget.setItemsAndTitle(items, null, null, w);
				// Listener ids 1920..1922 encode the column index, and onKeyDown decodes them.
				Component.mainWidget.setListener(i + 1920, this);
				widResult = Component.mainWidget;
				break;
			}
		}

		return(widResult);
	}

	/** Applies a selection made in the shared picker to the matching
	 *  column and recomputes the value.
	 * @param evt the dispatching Event */
	@Override
	public void onKeyDown(Event evt) {
		Object objSrc = evt.getSource();
		String strText = evt.getText();

		if ((objSrc == Component.mainWidget) && (strText != null)) {
			int iActionId = Component.mainWidget.actionId;
			if ((iActionId >= 1920) && (iActionId <= 1922)) {
				int iCol = iActionId - 1920;
				if (iCol == 1) {
					for (int j = 0; j < Colors.monthNames[1].length; j++) {
						if (strText.equals(Colors.monthNames[1][j])) {
							strText = Colors.monthNames[0][j];
							break;
						}
					}
				}
				this.columns[iCol].setName(strText);
				this.columns[iCol].invalidate();
				this.columns[iCol].setWidgetType(Component.mainWidget.getWidgetType());
				int yearIdx = this.baseYear + this.columns[2].getWidgetType();
				int monthIdx = this.columns[1].getWidgetType() + 1;
				int dayIdx = this.columns[0].getWidgetType() + 1;
				// Relies on each column's widget type holding its selected index. Example: year
				// index 2 with baseYear 2020, month index 4 and day index 9 give 20220510.
				this.value = ((yearIdx * 100 + monthIdx) * 100 + dayIdx);
			}
		}
	}

	@Override
	public void setParentWidget(Component newParent) {
		super.setParentWidget(newParent);
		boolean boolAttach = (newParent != null);
		// On detach, the remembered owner is used to release the columns, and the remembered owner
		// is then cleared.
		Component target = (newParent == null) ? this.owner : newParent;
		if (target != null) {
			for (int i = 0; i < 3; i++) {
				target.showChild(this.columns[i], boolAttach);
			}
			this.owner = (boolAttach ? target : null);
		}
	}

	/** Returns the current date value as yyyymmdd. @return int yyyymmdd */
	public int getValue() {
		return(this.value);
	}
}
// end com.quarania.and.DateField
