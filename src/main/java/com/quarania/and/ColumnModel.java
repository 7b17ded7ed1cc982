/*
 * Fills the cells of a portfolio table, one row at a time. setLevel picks a column type, and that
 * type decides three things: which list resolveSource hands to the base series as `selected`,
 * which compute method selectNode runs for each row, and how the color methods tint cells. Every
 * compute method walks the visible columns through idOf and writes each cell's text or number with
 * storeValueAt. A null return drops the row. resolveRow chooses the portfolio, and onDataAt,
 * onReset and restart refresh `selected` from it. The filter fields (sourceId, matchKey, prefix,
 * sideFilter and the flags) only change which rows computeTotal and computeRatio accept.
 */
package com.quarania.and;

public class ColumnModel extends IndicatorSeries
{
  public static boolean showTotals = true;
  public static boolean showSubtotals = false;
  public static boolean showGrandTotal = false;
  public static boolean showPercent = true;
  static Order defaultCell = new Order();
  /**
   * Row filter that onTime sets and getDuration returns. When it is zero, computeTotal and
   * computeRatio filter rows by side. When it is nonzero, computeTotal keeps rows whose uid or
   * value 9 equals it, and computeRatio keeps rows whose value 9 equals it.
   */
  long sourceId;
  /**
   * When nonzero, computeTotal keeps only rows whose value 13 equals it, and it also stops the
   * drop of rows whose value 16 is 10.
   */
  public long matchKey;
  /**
   * Used only while groupMode is 0 or more. computeTotal and computeRatio drop rows whose grouping
   * text does not start with it. A null prefix keeps every row.
   */
  public String prefix;
  /**
   * When set, computeTotal keeps only rows whose value 16 is 10.
   */
  public boolean numericOnly;
  /**
   * When set, getRowColor leaves every row color unchanged.
   */
  public boolean noFilter;
  /**
   * When set, computeRatio folds rows that matchesRow pairs into the first such row and drops the
   * later ones.
   */
  public boolean groupByAll;
  /**
   * When set, matchesRow also requires equal text 0, so computeRatio never has differing names to
   * merge into "...".
   */
  public boolean mergeNames;
  /**
   * When set, matchesRow also requires text 13 that Config.sameText reports equal, so computeRatio
   * leaves that symbol text unmerged.
   */
  public boolean mergeSymbols;
  /**
   * Read by resolveRow: it asks the engine's portfolio for its scratch copy, and only once that
   * portfolio is ready.
   */
  public boolean useOverride;
  /**
   * When not null, resolveRow returns it ahead of any engine lookup. setOverride writes it
   * together with useOverride.
   */
  public Portfolio overrideRow;
  /**
   * When set, computeTotal drops rows whose value 28 is zero. slot is still set to 400 before the
   * row is dropped.
   */
  public boolean hideZero;
  /**
   * 0 means no side filter. 1 keeps buy-side rows and 2 keeps sell-side rows; computeTotal reads
   * the side from 'B' or 'S' in text 2, and computeRatio reads it from side bits 1 and 2.
   */
  public int sideFilter;
  /**
   * In computeDetail, when this is false, rows whose values 5, 14 and 15 are all zero are dropped
   * before any cell is filled. When it is true, rows are filled first and dropped afterwards by a
   * stricter all-zero test.
   */
  public boolean hideEmpty;
  /**
   * Selects the text that prefix is matched against: 0 is text 4, 1 is portfolio field 1, 2 is
   * text 17, 3 is portfolio field 3, and any higher value is the portfolio symbol. -1 turns the
   * prefix filter off.
   */
  public int groupMode;

  public ColumnModel(TextModel paramTextModel, int paramInt, boolean paramBoolean)
  {
    super(paramTextModel, paramBoolean, false);
    // setLevel must run before the checks below, because it assigns columnType and, for type 2,
    // the price column positions.
    setLevel(paramInt);
    // -1 turns the prefix filter off in computeTotal and computeRatio until a caller sets a mode.
    this.groupMode = -1;
    // initBounds runs only for type 2, after setLevel has set that type's column positions.
    if (this.columnType == 2)
      initBounds();
    this.manualScale = true;
    // -1 turns off the flagBits check at the top of computeTotal and computeRatio.
    this.displayMode = -1;
  }

  public static int lookupSlot(int paramInt, Skin paramPalette)
  {
    // The slot number is 1-based: adjustTextColor passes 1 to 3, which read components 0 to 2 of
    // tone 11.
    return paramPalette.tones[11].component(paramInt - 1);
  }

  public static String translateLabel(String paramString)
  {
    // The table is read as key and replacement pairs stored side by side. Only even indexes are
    // compared, and the bound length - 1 makes sure index i + 1 exists. For a table of length 5,
    // only indexes 0 and 2 are tested.
    String[] arrayOfString = ListTables.pageLabels[2];
    int i = 0;
    // A null label, or a label with no match, is returned unchanged. Only the first matching key
    // is used.
    while ((paramString != null) && (i < arrayOfString.length - 1))
    {
      if (paramString.equals(arrayOfString[i]))
      {
        paramString = arrayOfString[(i + 1)];
        break;
      }
      i += 2;
    }
    return paramString;
  }

  /**
   * Requests the list with the codes of another type (8: a history, "hr") while it keeps showing its own list; the
   * user views of SO load a history portfolio this way.
   */
  public void setLoadFlags(int type)
  {
    // The array is cloned so that replacing one entry leaves the shared Portfolio.codePairs, which
    // setLevel assigns, untouched for other columns. A later setLevel puts the shared array back
    // and undoes this change.
    this.labels = this.labels.clone();
    this.labels[this.columnType] = Portfolio.codePairs[type];
  }

  public Portfolio resolveRow()
  {
    // Lookup order: an explicit overrideRow first; then, with useOverride, the scratch copy of a
    // ready engine portfolio; otherwise the engine's portfolio itself. The result may be null when
    // the engine has none.
    Portfolio localPortfolio;
    if (this.overrideRow != null)
    {
      localPortfolio = this.overrideRow;
    }
    else
    {
      if (this.useOverride)
      {
        Portfolio localPortfolio1 = (Portfolio)Config.engine.findExisting(this);
        if ((localPortfolio1 != null) && (localPortfolio1.isReady()))
          return localPortfolio1.scratch;
      }
      localPortfolio = (Portfolio)Config.engine.findExisting(this);
    }
    return localPortfolio;
  }

  @Override
  public void setLevel(int paramInt)
  {
    this.columnType = paramInt;
    // Only type 1 is marked shown and frozen; every other type clears both.
    this.shown = this.columnType == 1;
    this.labels = Portfolio.codePairs;
    // Precision first follows the type number. Types 6 and 7 then replace it with 2 and ask for a
    // refresh.
    setPrecision(this.columnType);
    if ((this.columnType == 6) || (this.columnType == 7))
    {
      setPrecision(2);
      this.needsRefresh = true;
    }
    // Type 2 takes its high, close, low and open column positions from the Config defaults. Every
    // other type sets them to -1, so no column id from idOf, which is never negative at the point
    // of comparison, can match them in computeDetail.
    if (this.columnType == 2)
    {
      this.lastCol = 0;
      this.floatMaxCol = Config.defaultMaxIdx;
      this.closeCol = Config.defaultPrevC;
      this.floatMinCol = Config.defaultMinIdx;
      this.openCol = Config.defaultPrevB;
      this.zoom = 2;
    }
    else
    {
      this.openCol = -1;
      this.closeCol = -1;
      this.floatMinCol = -1;
      this.floatMaxCol = -1;
    }
    setFrozen(this.columnType == 1);
  }

  @Override
  public int getSpan(int paramInt)
  {
    // Type 2 returns 46 for argument 1 and 10 for any other argument. All other types return -1.
    return this.columnType == 2 ? (paramInt == 1 ? 46 : 10) : -1;
  }

  @Override
  public int adjustTextColor(int paramInt1, int paramInt2, int paramInt3, int paramInt4, long paramLong, GlyphRun paramRecord, boolean paramBoolean, Skin paramPalette)
  {
    // For type 1, only columns 23 and 24 get past this test, and they flash through the later
    // branch. Every other type-1 column keeps the incoming color.
    if ((this.columnType != 1) || (paramInt3 == 23) || (paramInt3 == 24))
    {
      // Type 6 with a Quotable record and a column up to 43 is colored by the record's status
      // code, read from int 24.
      if ((this.columnType == 6) && (paramInt3 <= 43) && (paramRecord != null) && ((paramRecord instanceof Quotable)))
      {
        int i = ((Quotable)paramRecord).getInt(24);
        // Status 82, or value 12 equal to 1, gives tone 7's fill color whatever the column.
        if ((82 == i) || (((Quotable)paramRecord).getValue(12) == 1.0D))
        {
          paramInt4 = paramPalette.tones[7].fillColor;
          return paramInt4;
        }
        // Columns 23 to 35 map status 67 to slot 1, 79 to slot 2, and 77 or 109 to slot 3. Any
        // other status gets tone 7's fill. Type-6 columns outside 23 to 35 fall through and keep
        // their color, because type 6 matches none of the later branches.
        if (paramInt3 >= 23)
          if (paramInt3 <= 35)
          {
            int j = 0;
            if (i == 67)
              j = 1;
            else if (i == 79)
              j = 2;
            else if ((i == 77) || (i == 109))
              j = 3;
            if (j > 0)
            {
              paramInt4 = lookupSlot(j, paramPalette);
              return paramInt4;
            }
            paramInt4 = paramPalette.tones[7].fillColor;
            return paramInt4;
          }
      }
      if (this.columnType == 2)
        if ((paramInt3 >= this.floatMinCol) && (paramInt3 <= this.closeCol))
        {
          // k is the time since this cell last changed. The cell is tinted only within 640 units
          // of that change. The blend weight is 180 + k out of 640, so k = 0 passes 180 and k =
          // 460 passes 640.
          int k = (int)(paramLong - this.valueStamps[paramInt1][paramInt2]);
          if ((k >= 0) && (k <= 640))
          {
            double d = this.tickDirection[paramInt1][paramInt2];
            // At the open and close columns, close reverses its direction. A change in the
            // preceding column (columnOf(column - 1)) within 640 units adds ten times that
            // column's direction.
            if ((paramInt3 == this.openCol) || (paramInt3 == this.closeCol))
            {
              if (paramInt3 == this.closeCol)
                d *= -1.0D;
              int m = columnOf(paramInt3 - 1);
              if ((m >= 0) && (paramLong - this.valueStamps[paramInt1][m] < 640L))
                d += this.tickDirection[paramInt1][m] * 10.0D;
            }
            // A combined direction within 1e-5 of zero counts as no move, and the color is kept.
            if (!(d < 1.0E-005D) || !(d > -1.0E-005D))
            {
              // A negative direction blends toward accentAlt, a positive one toward panelColor.
              int n = d < 0.0D ? paramPalette.accentAlt : paramPalette.panelColor;
              paramInt4 = ColorTone.blend(n, paramInt4, 180 + k, 640);
            }
          }
        }
        else
        {
          // Type-2 columns outside the low-to-close range flash instead. Column 29 passes
          // direction -1, all other columns pass 1.
          paramInt4 = getFlashColor(paramInt1, paramInt2, paramInt4, paramLong, paramInt3 == 29 ? -1 : 1, paramPalette);
        }
      else if ((this.columnType == 1) || (this.columnType == 9))
        paramInt4 = getFlashColor(paramInt1, paramInt2, paramInt4, paramLong, 1, paramPalette);
    }
    return paramInt4;
  }

  @Override
  public int getValueColor(int paramInt1, int paramInt2, int paramInt3, String paramString, double paramDouble, int paramInt4, long paramLong, GlyphRun paramRecord, Skin paramPalette)
  {
    int i = paramInt4;
    if (this.columnType == 2)
    {
      // Rows at or past validCount keep the incoming color. So do the two spare columns of rows
      // whose hiddenFlags entry is positive.
      if ((paramInt1 >= this.validCount) || ((this.hiddenFlags != null) && (this.hiddenFlags[paramInt1] > 0) && ((paramInt3 == this.spare[0]) || (paramInt3 == this.spare[1]))))
        return i;
      if ((paramRecord != null) && (paramRecord.sibling != null))
      {
        // Columns 10 and 48 are colored by the sign of instrument stats 9 and 32. NaN (d1 != d1)
        // and zero keep the color, zero and below gives backgroundAlt, and positive gives
        // background.
        if ((paramInt3 == 10) || (paramInt3 == 48))
        {
          double d1 = ((Instrument)paramRecord.sibling).stats[(paramInt3 == 10 ? 9 : 32)];
          if ((d1 == d1) && (d1 != 0.0D))
            i = d1 <= 0.0D ? paramPalette.backgroundAlt : paramPalette.background;
          return i;
        }
        if ((paramInt3 >= 40) && (paramInt3 <= 44))
        {
          // Integer division maps the columns to diff slots: 40, 41 and 42 read diff(3), because
          // (40-41)/2 and (42-41)/2 are both 0. Columns 43 and 44 read diff(4).
          double d2 = ((Instrument)paramRecord.sibling).diff((paramInt3 - 41) / 2 + 3);
          if (d2 != 0.0D)
            i = d2 <= 0.0D ? paramPalette.backgroundAlt : paramPalette.background;
          return i;
        }
      }
      // For uncolored type-2 columns, a Quotable with int 2 equal to 2, or column 7 with a nonzero
      // value 9, is shaded. The shift is +68 on a dark palette and -68 otherwise. All other
      // uncolored cells keep their color.
      if (!isColored(paramInt2))
      {
        if (((paramRecord instanceof Quotable)) && ((2 == ((Quotable)paramRecord).getInt(2)) || ((paramInt3 == 7) && (((Quotable)paramRecord).getValue(9) != 0.0D))))
          i = ColorTone.adjustBrightness(paramPalette.backgroundAlt, paramPalette.dark ? 68 : -68);   // the panel's alt fill, deepened to read on the cells
        return i;
      }
    }
    // Every other type, and every colored type-2 column, falls through to the base coloring.
    i = super.getValueColor(paramInt1, paramInt2, paramInt3, paramString, paramDouble, paramInt4, paramLong, paramRecord, paramPalette);
    return i;
  }

  @Override
  public int getRowColor(int paramInt1, int paramInt2, long paramLong, GlyphRun paramRecord, Skin paramPalette)
  {
    int i = paramInt2;
    // Types 6 and 7 tint a row by the side letters in segment 2. 'B' is tested first, so a code
    // that holds both 'B' and 'S' gets panelColor. A code with neither, or a null code, keeps the
    // incoming color.
    if ((!this.noFilter) && ((this.columnType == 7) || (this.columnType == 6)) && (paramRecord != null))
    {
      String str = paramRecord.getSegment(2);
      if ((str != null) && (str.indexOf('B') >= 0))
        i = paramPalette.panelColor;
      else if ((str != null) && (str.indexOf('S') >= 0))
        i = paramPalette.accentDeep;
    }
    return i;
  }

  @Override
  public GlyphRun selectNode(OrderList paramOrderList, GlyphRun paramRecord, int paramInt1, int paramInt2, long paramLong, boolean paramBoolean)
  {
    GlyphRun localObject = null;
    Portfolio localPortfolio = null;
    // The owning portfolio comes from the given list or, failing that, from the list held in
    // `selected`. resolveSource sets that list's owner.
    if (paramOrderList != null)
      localPortfolio = (Portfolio)paramOrderList.owner;
    else if ((this.selected != null) && ((this.selected instanceof OrderList)))
      localPortfolio = (Portfolio)((OrderList)this.selected).owner;
    if (localPortfolio != null)
    {
      // Each type has its own compute method. Types 1 and 9 share computeSummary, and types 3 and
      // 4 share computeBasic. Types with no branch, such as 8 and 10, yield null.
      if ((this.columnType == 1) || (this.columnType == 9))
        localObject = computeSummary(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
      else if (this.columnType == 2)
        localObject = computeDetail(localPortfolio, paramOrderList, paramRecord, paramInt1, paramInt2, paramLong);
      else if ((this.columnType == 3) || (this.columnType == 4))
        localObject = computeBasic(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
      else if (this.columnType == 5)
        localObject = computeQuote(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
      else if (this.columnType == 6)
        localObject = computeTotal(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
      else if (this.columnType == 7)
        localObject = computeRatio(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
    }
    else if (this.columnType == 11)
      localObject = computeRatio(localPortfolio, paramOrderList, paramRecord, paramInt1, paramLong);
    return localObject;
  }

  public GlyphRun computeDetail(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt1, int paramInt2, long paramLong)
  {
    // A null record returns null, so the row is skipped. Any non-null record is cast to Order.
    Order localNumericRecord = paramRecord == null ? null : (Order)paramRecord;
    if (localNumericRecord == null)
      return null;
    Instrument localQuote = (Instrument)localNumericRecord.sibling;
    // For the sell side, the columns listed after the switch have their sign flipped.
    boolean bool = Portfolio.isSellType(localNumericRecord);
    double d1 = localNumericRecord.getValue(5);
    double d2 = localNumericRecord.getValue(24);
    double d3 = localNumericRecord.getValue(25);
    double d4 = localNumericRecord.getValue(26);
    double d5 = localNumericRecord.getValue(18);
    double d6 = localNumericRecord.getFactor(46);
    double d7 = localNumericRecord.getValue(50);
    int i4 = (int)localNumericRecord.getValue(43);
    // Denominator for column 37. It is portfolio value 27, or value 34 minus value 49 when value
    // 27 is zero.
    double d8 = paramPortfolio.values[27];
    if (d8 == 0.0D)
      d8 = paramPortfolio.values[34] - paramPortfolio.values[49];
    if ((!this.hideEmpty) && (d1 == 0.0D) && (localNumericRecord.getValue(14) == 0.0D) && (localNumericRecord.getValue(15) == 0.0D))
      return null;
    // Alternate value, used only when code 43 is 70 or 89 in alternate pricing mode; otherwise it
    // is NaN. The d9 == d9 tests in columns 9, 11 and 12 check that it is not NaN.
    double d9 = ((i4 == 70) || (i4 == 89)) && (TradePricer.alternateMode) ? localNumericRecord.getValue(70) : Double.NaN;
    this.title = paramPortfolio.fields[4];
    // The display price goes to getIndicatorValue only when groupId is positive; otherwise 0 is
    // passed.
    double d10 = (this.groupId > 0) && (localQuote != null) ? localQuote.displayPrice() : 0.0D;
    for (int i5 = 0; i5 < this.count; i5++)
    {
      int m = idOf(i5);
      if (m >= 0)
      {
        String str = null;
        double d11 = Double.NaN;
        int j = -1;
        // A positive paramInt2 means indicator mode. Only the high, close, low, open and two spare
        // columns get slots 0 to 5. Any other column still reaches storeValueAt, with null text
        // and a NaN value.
        if ((paramInt2 > 0) && (m >= 0))
          if (m == this.floatMaxCol)
            j = 0;
          else if (m == this.closeCol)
            j = 1;
          else if (m == this.floatMinCol)
            j = 2;
          else if (m == this.openCol)
            j = 3;
          else if (m == this.spare[0])
            j = 4;
          else if (m == this.spare[1])
            j = 5;
        if ((m >= 0) && ((paramInt2 == 0) || (j >= 0)))
        {
          if (paramInt2 > 0)
          {
            d11 = getIndicatorValue(localQuote, paramInt1, i5, j, paramInt2, d10, paramLong);
            // A -1 result skips storeValueAt, so the cell keeps its previous contents.
            if (d11 == -1.0D)
              continue;
          }
          else
          {
            switch (m)
            {
            case 0:
              str = localNumericRecord.getText(4);
              // An instrument alias replaces the record's own text 4.
              if ((localQuote != null) && (localQuote.alias != null))
                str = localQuote.alias;
              break;
            case 1:
              str = bool ? "Short" : "Long";
              break;
            case 2:
              str = localNumericRecord.getValue(3) > 0.0D ? Engine.nameForId((int)localNumericRecord.getValue(3)) : localNumericRecord.getText(3);
              break;
            case 3:
              if (localQuote != null)
                str = localQuote.name();
              break;
            case 4:
              if (localQuote != null)
                str = localQuote.getSegment(Instrument.slotB);
              break;
            case 5:
              if (localQuote != null)
                str = localQuote.getPeriodName();
              break;
            case 6:
              d11 = localNumericRecord.getValue(8);
              break;
            case 7:
              d11 = d1;
              break;
            case 8:
              d11 = localNumericRecord.getValue(6);
              break;
            case 9:
              if (d9 == d9)
              {
                d11 = d9;
                break;
              }
              d11 = d3;
              break;
            case 10:
              // Value 10 is used when it is nonzero. If it is zero, d11 is still NaN, so the
              // instrument's reference price is used instead.
              if (localNumericRecord.getValue(10) != 0.0D)
                d11 = localNumericRecord.getValue(10);
              if (((d11 == 0.0D) || (d11 != d11)) && (localQuote != null))
                d11 = localQuote.referencePrice();
              break;
            case 11:
              if (d9 == d9)
              {
                d11 = d9;
                break;
              }
              d11 = d2;
              break;
            case 12:
              if (d9 == d9)
              {
                d11 = d9;
                break;
              }
              d11 = d4;
              break;
            case 13:
              d11 = localNumericRecord.getValue(27);
              break;
            case 14:
              // Example for columns 14 and 16: with d2 = 110 and d3 = 100, column 14 shows 10 and
              // column 16 shows 10 / 100 = 0.1. If either input is zero, the cell stays NaN.
              if ((d3 != 0.0D) && (d2 != 0.0D))
                d11 = d2 - d3;
              break;
            case 15:
              if ((d4 != 0.0D) && (d2 != 0.0D))
                d11 = d2 - d4;
              break;
            case 16:
              if ((d3 != 0.0D) && (d2 != 0.0D))
                d11 = (d2 - d3) / Math.abs(d3);
              break;
            case 17:
              if ((d4 != 0.0D) && (d2 != 0.0D))
                d11 = (d2 - d4) / Math.abs(d4);
              break;
            case 18:
              d11 = localNumericRecord.getValue(13);
              break;
            case 19:
              d11 = localNumericRecord.getValue(14);
              break;
            case 20:
              d11 = localNumericRecord.getValue(15);
              break;
            case 21:
              // Columns 21 and 22 swap their sources by side. The long side shows value 16 in
              // column 22 and the negated difference of values 42 and 9 in column 21.
              if (bool)
                d11 = localNumericRecord.getValue(16);
              else
                d11 = -(localNumericRecord.getValue(42) - localNumericRecord.getValue(9));
              break;
            case 22:
              if (bool)
                d11 = localNumericRecord.getValue(42) - localNumericRecord.getValue(9);
              else
                d11 = localNumericRecord.getValue(16);
              break;
            case 23:
              d11 = localNumericRecord.getValue(14) + localNumericRecord.getValue(15);
              break;
            case 24:
              d11 = -localNumericRecord.getValue(9);
              break;
            case 25:
              d11 = d1 - localNumericRecord.getValue(42);
              break;
            case 26:
              d11 = localNumericRecord.getValue(31);
              break;
            case 27:
              d11 = localNumericRecord.getValue(32);
              break;
            case 28:
              d11 = localNumericRecord.getValue(32) - localNumericRecord.getValue(31);
              break;
            case 29:
              // Per-unit figure: value 31, less value 14 times d7, divided by value 14 times d6.
              // With 31 = 1050, 14 = 10, d7 = 5 and d6 = 1, the result is (1050 - 50) / 10 = 100.
              // A zero value 14 gives an infinite or NaN result; column 31 alone guards against
              // it.
              d11 = (localNumericRecord.getValue(31) - localNumericRecord.getValue(14) * d7) / (localNumericRecord.getValue(14) * d6);
              break;
            case 30:
              d11 = (-localNumericRecord.getValue(32) + localNumericRecord.getValue(15) * d7) / (localNumericRecord.getValue(15) * d6);
              break;
            case 31:
              if ((localNumericRecord.getValue(15) != 0.0D) && (localNumericRecord.getValue(14) != 0.0D))
                d11 = (-localNumericRecord.getValue(32) + localNumericRecord.getValue(15) * d7) / (localNumericRecord.getValue(15) * d6) - (localNumericRecord.getValue(31) - localNumericRecord.getValue(14) * d7) / (localNumericRecord.getValue(14) * d6);
              break;
            case 32:
              d11 = localNumericRecord.getValue(20);
              break;
            case 33:
              d11 = localNumericRecord.getValue(23);
              break;
            case 34:
              // In alternate pricing mode, columns 34 and 35 both show value 65.
              if (!TradePricer.alternateMode)
                d11 = d5;
              else
                d11 = localNumericRecord.getValue(65);
              break;
            case 35:
              if (!TradePricer.alternateMode)
                d11 = paramPortfolio.valueAt(localNumericRecord, 6);
              else
                d11 = localNumericRecord.getValue(65);
              break;
            case 36:
              if ((d2 != 0.0D) && (paramPortfolio.values[26] != 0.0D))
                d11 = d2 / paramPortfolio.values[26];
              break;
            case 37:
              if (d8 != 0.0D)
                d11 = d5 / d8;
              break;
            case 38:
              if ((d5 != 0.0D) && (paramPortfolio.values[27] != 0.0D))
                d11 = d5 / paramPortfolio.values[27];
              break;
            case 39:
              if ((localNumericRecord.getValue(35) != 0.0D) && (paramPortfolio.values[45] != 0.0D))
                d11 = localNumericRecord.getValue(35) / paramPortfolio.values[45];
              break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
              if (localQuote != null)
              {
                if (m == 47)
                  d11 = localQuote.displayPrice();
                else if (m == 46)
                  d11 = localQuote.stats[8];
                else if (m == 45)
                  d11 = localQuote.changeRatio();
                else
                  d11 = localQuote.stats[(m + 20 - 41)];
              }
              break;
            case 48:
            case 49:
            case 50:
              if (localQuote != null)
                d11 = localQuote.stats[(m + 30 - 48)];
              break;
            case 51:
              if (localQuote != null)
                str = localQuote.getTitle(1);
              break;
            case 52:
              if (localQuote != null)
                str = localQuote.getTitle(2);
              break;
            case 53:
              // A changed record leaves column 53 empty. Otherwise text 0 is shown, or the
              // portfolio's field 4 when text 0 is null.
              if (localNumericRecord.changed)
                break;
              str = localNumericRecord.getText(0);
              if ((str == null) && (paramPortfolio != null))
                str = paramPortfolio.fields[4];
              break;
            default:
              break;
            }
          }
          // The sign flip skips NaN, so empty cells stay NaN.
          if ((bool) && ((m == 7) || (m == 9) || (m == 25) || (m == 37) || ((m >= 11) && (m <= 17))) && (d11 == d11))
            d11 = -d11;
        }
        storeValueAt(str, d11, paramInt1, i5, paramLong, false);
      }
    }
    // With hideEmpty, the row is dropped after its cells are stored. That happens when values 16,
    // 14, 15 and 9 are zero and value 42 equals value 9, unless value 3 is 4 and code 43 is 84.
    if ((this.hideEmpty) && (localNumericRecord.getValue(16) == 0.0D) && (localNumericRecord.getValue(14) == 0.0D) && (localNumericRecord.getValue(15) == 0.0D) && (localNumericRecord.getValue(9) == 0.0D) && (localNumericRecord.getValue(42) == localNumericRecord.getValue(9)) && ((localNumericRecord.getValue(3) != 4.0D) || (i4 != 84)))
      localNumericRecord = null;
    return localNumericRecord;
  }

  public GlyphRun computeSummary(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt, long paramLong)
  {
    boolean bool = paramPortfolio instanceof GroupNode;
    // A Portfolio passed as the row record replaces the list owner. The GroupNode test above still
    // refers to the owner.
    paramPortfolio = (paramRecord instanceof Portfolio) ? (Portfolio)paramRecord : paramPortfolio;
    if ((this.useOverride) && (this.columnType == 1))
      paramPortfolio = resolveRow();
    int m = (int)paramPortfolio.values[0];
    // i is set for mode 2. In mode 2, d4 leaves out value 3, and d14 adds value 42 in place of
    // value 26.
    int i = paramPortfolio.values[0] == 2.0D ? 1 : 0;
    double d1 = paramPortfolio.values[25];
    double d2 = paramPortfolio.values[26];
    double d3 = paramPortfolio.values[24];
    double d4 = paramPortfolio.values[2] + (i != 0 ? 0.0D : paramPortfolio.values[3]);
    double d5 = paramPortfolio.values[8];
    double d6 = paramPortfolio.values[28];
    double d7 = paramPortfolio.values[29];
    double d8 = -paramPortfolio.values[30];
    // d9 is the combined balance: d4 + d6 - d7 + value 40, plus value 39 in alternate pricing
    // mode. It is then split into a negative part, d10, and a non-negative part, d11.
    double d9 = d4 + d6 - d7 + paramPortfolio.values[40];
    if (TradePricer.alternateMode)
      d9 += paramPortfolio.values[39];
    double d10 = 0.0D;
    double d11 = 0.0D;
    if (d9 < 0.0D)
      d10 = d9;
    else
      d11 = d9;
    double d12 = paramPortfolio.values[27];
    double d13 = paramPortfolio.values[46];
    double d14 = d11 + paramPortfolio.values[(i != 0 ? 42 : 26)];
    if (TradePricer.alternateMode)
      d14 -= paramPortfolio.values[56];
    // The derived figures are written back into the portfolio's values 47 and 48, so other readers
    // of this portfolio see them after any summary row is computed.
    paramPortfolio.values[47] = (d14 + d10);
    paramPortfolio.values[48] = (d2 - d3);
    double d15 = 0.0D;
    double d16 = 0.0D;
    double d17 = 0.0D;
    double d18 = 0.0D;
    // The four-way split of a negative d4 is worked out only outside mode 2, when d9 is also
    // negative and some shown column id lies in 41 to 44.
    if ((i == 0) && (d4 < 0.0D) && (d9 < 0.0D) && (containsIdRange(41, 44)))
    {
      // Each part takes as much of the remaining amount as its floor allows. With values 15 = 60,
      // 18 = 40, 17 = 10 and d4 = -100, the floors are -20, -30 and -10, so d15 = -20, d16 = -30,
      // d17 = -10 and d18 = -40.
      d15 = d4 < paramPortfolio.values[18] - paramPortfolio.values[15] ? paramPortfolio.values[18] - paramPortfolio.values[15] : d4;
      d16 = d4 - d15 < paramPortfolio.values[17] - paramPortfolio.values[18] ? paramPortfolio.values[17] - paramPortfolio.values[18] : d4 - d15;
      d17 = d4 - d15 - d16 < -paramPortfolio.values[17] ? -paramPortfolio.values[17] : d4 - d15 - d16;
      d18 = d4 - d15 - d16 - d17;
      // A positive d6 is added to the last part, and any positive excess rolls up part by part,
      // with d15 capped at 0. In the example above, d6 = 50 turns d18 into 10. That moves into
      // d17, giving d17 = 0, and the parts end at -20, -30, 0 and 0.
      if (d6 > 0.0D)
      {
        d18 += d6;
        if (d18 > 0.0D)
        {
          d17 += d18;
          d18 = 0.0D;
        }
        if (d17 > 0.0D)
        {
          d16 += d17;
          d17 = 0.0D;
        }
        if (d16 > 0.0D)
        {
          d15 += d16;
          d16 = 0.0D;
        }
        if (d15 > 0.0D)
          d15 = 0.0D;
      }
    }
    // Result: d2 - d1 when both are nonzero, otherwise 0, plus value 39.
    double d20 = ((d1 != 0.0D) && (d2 != 0.0D) ? d2 - d1 : 0.0D) + paramPortfolio.values[39];
    Indicator2 localInfo = paramPortfolio.info;
    for (int i3 = 0; i3 < this.count; i3++)
    {
      int i1 = idOf(i3);
      if (i1 < 0)
        continue;
      String str = null;
      double d21 = Double.NaN;
      // Ids 0 to 4 copy portfolio fields directly, and null shows as an empty string.
      if (i1 <= 4)
      {
        str = paramPortfolio.fields[i1];
        if (str == null)
          str = "";
      }
      else
      {
        switch (i1)
        {
        case 5:
          str = localInfo == null ? null : localInfo.names[1];
          break;
        case 7:
          if (TradePricer.alternateMode)
            d21 = d9 - paramPortfolio.values[57];
          else
            d21 = d9;
          break;
        case 8:
          d21 = paramPortfolio.values[31];
          break;
        case 9:
          d21 = -d8;
          break;
        case 10:
          d21 = d4;
          break;
        case 11:
          d21 = paramPortfolio.values[3];
          break;
        case 12:
          d21 = d10;
          break;
        case 13:
          // A value appears only for a portfolio that is not kind one, whose d4 is negative and
          // whose d4 + d6 + value 15 is still negative. The cell then shows that sum.
          if ((paramPortfolio.isKindOne()) || (d4 >= 0.0D) || (d4 + d6 + paramPortfolio.values[15] >= 0.0D))
            break;
          d21 = d4 + d6 + paramPortfolio.values[15];
          break;
        case 14:
          // A value appears only when d9 - d8 and d4 - value 16 are both positive, and the cell
          // shows the smaller of the two.
          if ((d9 - d8 <= 0.0D) || (d4 <= paramPortfolio.values[16]))
            break;
          d21 = Math.min(d9 - d8, d4 - paramPortfolio.values[16]);
          break;
        case 15:
          d21 = d14 + d10;
          break;
        case 16:
          // Example: with d14 = 200 and d10 = -50, the cell shows 150 / 200 = 0.75. A d14 of zero
          // or below leaves NaN.
          if (d14 <= 0.0D)
            break;
          d21 = (d14 + d10) / d14;
          break;
        case 17:
          d21 = d14;
          break;
        case 18:
          if (TradePricer.alternateMode)
            d21 = d2 - (paramPortfolio.values[56] - paramPortfolio.values[57]);
          else
            d21 = d2;
          break;
        case 19:
          d21 = paramPortfolio.values[52];
          break;
        case 20:
          d21 = paramPortfolio.values[53];
          break;
        case 21:
          d21 = d3;
          break;
        case 22:
          d21 = d2 - d3;
          break;
        case 23:
          d21 = d20;
          break;
        case 24:
          if ((d3 == 0.0D) || (d2 == 0.0D))
            break;
          d21 = (d2 - d3) / Math.abs(d3);
          break;
        case 25:
          // Mode 2 divides by |d1| when d1 is nonzero. Other modes divide by d14 - d20, and only
          // when that is positive and d20 is nonzero.
          if (i != 0)
          {
            if (d1 != 0.0D)
              d21 = d20 / Math.abs(d1);
          }
          else
          {
            if ((d20 == 0.0D) || (d14 - d20 <= 0.0D))
              break;
            d21 = d20 / (d14 - d20);
          }
          break;
        case 26:
          d21 = paramPortfolio.values[40];
          break;
        case 27:
          d21 = d8 + d6 + d7;
          break;
        case 28:
          d21 = d6 + d7;
          break;
        case 29:
          d21 = d6;
          break;
        case 30:
          d21 = d7;
          break;
        case 31:
          if (m == 2)
            d21 = paramPortfolio.values[39];
          else
            d21 = d6 - d7;
          break;
        case 32:
          d21 = paramPortfolio.values[15];
          break;
        case 33:
          d21 = paramPortfolio.values[16];
          break;
        case 34:
          d21 = d12;
          break;
        case 35:
          // Mode 0 matches column 16. Other modes use value 46 as the base when it is positive,
          // and fall back to value 27.
          if (m == 0)
          {
            if (d14 <= 0.0D)
              break;
            d21 = (d14 + d10) / d14;
          }
          else
          {
            if (d13 > 0.0D)
            {
              d21 = (d13 + d10) / d13;
            }
            else
            {
              if (d12 <= 0.0D)
                break;
              d21 = (d12 + d10) / d12;
            }
          }
          break;
        case 36:
          d21 = m == 2 ? d12 : 0.0D;
          break;
        case 37:
          if (m != 2)
          {
            d21 = d5;
          }
          else
          {
            double d22 = paramPortfolio.values[31] - paramPortfolio.values[41];
            // Example: with capRatio 0.5, value 3 = 100 and the bracketed sum 120, the cap is
            // min(100, 60) = 60, so 40 + d22 is shown. A capRatio of 0 makes the first term 0.
            d21 = Math.max(0.0D, paramPortfolio.values[3] - (TradePricer.capRatio == 0.0D ? paramPortfolio.values[3] : Math.min(paramPortfolio.values[3], Math.max(0.0D, TradePricer.capRatio * (paramPortfolio.values[2] + paramPortfolio.values[28] - paramPortfolio.values[29] + paramPortfolio.values[40]))))) + d22;
          }
          break;
        case 38:
          d21 = paramPortfolio.values[7];
          break;
        case 39:
          // Mode 1 reads value 5 and other modes read value 14. Mode 2 then shows the amount above
          // 1, and NaN when the value is 1 or less.
          d21 = paramPortfolio.values[(m == 1 ? 5 : 14)];
          if (m != 2)
            break;
          d21 = d21 <= 1.0D ? Double.NaN : d21 - 1.0D;
          break;
        case 40:
          d21 = paramPortfolio.values[51];
          break;
        case 41:
          d21 = d15;
          break;
        case 42:
          d21 = d16;
          break;
        case 43:
          d21 = d17;
          break;
        case 44:
          d21 = d18;
          break;
        case 45:
        case 46:
        case 47:
        case 48:
          // Columns 45 to 48 read portfolio values 20 to 23.
          d21 = paramPortfolio.values[(i1 - 25)];
          break;
        case 49:
          // The absolute value matters only when d12 is negative. For example, d12 = -200 and d9 =
          // 50 give -150 / 200 = -0.75. A zero d12 shows 0.
          if (d12 == 0.0D)
            d21 = 0.0D;
          else if ((d12 < 0.0D) || (d9 < 0.0D))
            d21 = (d12 + d9) / Math.abs(d12);
          else
            d21 = (d12 + d9) / d12;
          break;
        case 50:
          if (d12 == 0.0D)
            d21 = 0.0D;
          else if ((d12 < 0.0D) || (d9 < 0.0D))
            d21 = (d12 + d9 + paramPortfolio.values[3]) / Math.abs(d12);
          else
            d21 = (d12 + d9 + paramPortfolio.values[3]) / d12;
          break;
        default:
          break;
        }
      }
      // Under a GroupNode owner, columns flagged 0x8000000 are divided by value 51, unless it is
      // NaN or zero. The title switches to the pricer currency even when the division is skipped.
      if ((bool) && (d21 == d21) && (d21 != 0.0D) && ((this.flags[i3] & 0x8000000) != 0))
      {
        double d23 = paramPortfolio.values[51];
        if ((d23 == d23) && (d23 != 0.0D))
          d21 /= d23;
        this.title = TradePricer.currency;
      }
      storeValueAt(str, d21, paramInt, i3, paramLong, false);
    }
    return paramPortfolio;
  }

  @Override
  public void onDataAt(Object paramObject, long paramLong)
  {
    // The portfolio is recalculated before resolveSource runs, so `selected` points at lists built
    // from the new data before the base class handles the data.
    this.savedStamp = paramLong;
    Portfolio localPortfolio = resolveRow();
    if (localPortfolio != null)
    {
      localPortfolio.recalc(false);
      this.selected = resolveSource();
    }
    super.onDataAt(paramObject, paramLong);
  }

  public void setOverride(boolean paramBoolean, Portfolio paramPortfolio)
  {
    this.useOverride = paramBoolean;
    this.overrideRow = paramPortfolio;
    // Both fields change before reload, so the reload resolves the new row.
    reload(true);
  }

  boolean matchesRow(Order paramNumericRecord, int paramInt, String paramString1, boolean paramBoolean, String paramString2, String paramString3)
  {
    boolean bool1 = true;
    // A record matches only if it has the same id in value 3, the same text 4 and the same sell
    // flag, and has some side letter. A null record never matches.
    String str = paramNumericRecord == null ? null : paramNumericRecord.getText(2);
    boolean bool2 = (str != null) && (str.indexOf('B') >= 0);
    boolean bool3 = (str != null) && (str.indexOf('S') >= 0);
    if ((paramNumericRecord == null) || (paramInt != paramNumericRecord.getValue(3)) || (!paramString1.equals(paramNumericRecord.getText(4))) || (paramBoolean != bool3) || ((!bool3) && (!bool2)) || ((this.mergeNames) && (!paramString2.equals(paramNumericRecord.getText(0)))) || ((this.mergeSymbols) && (!Config.sameText(paramString3, paramNumericRecord.getText(13)))))
      bool1 = false;
    // A match is still rejected when the record's parent3 has value 62 equal to 1.
    return (!bool1) || (paramNumericRecord.parent3 == null) || (paramNumericRecord.parent3.getValue(62) != 1.0D) ? bool1 : false;
  }

  public GlyphRun computeTotal(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt, long paramLong)
  {
    Order localNumericRecord = paramRecord == null ? null : (Order)paramRecord;
    if (localNumericRecord == null)
      return null;
    // A non-negative displayMode keeps only records whose flagBits equal it.
    if ((this.displayMode >= 0) && (this.displayMode != paramRecord.flagBits))
      return null;
    String str1 = localNumericRecord.getText(10);
    String str2 = localNumericRecord.getText(2);
    double d1 = localNumericRecord.getValue(28);
    // slot is 400 for a zero value 28 and 300 otherwise. It is set before hideZero can drop the
    // row.
    if (d1 == 0.0D)
    {
      localNumericRecord.slot = 400;
      if (this.hideZero)
        return null;
    }
    else
    {
      localNumericRecord.slot = 300;
    }
    int j = (int)localNumericRecord.getValue(16);
    // numericOnly keeps only kind-10 rows. Without it, kind-10 rows are dropped unless groupMode
    // is positive or matchKey is set.
    if (this.numericOnly)
    {
      if (j != 10)
        return null;
    }
    else if ((this.groupMode <= 0) && (this.matchKey == 0L) && (j == 10))
      return null;
    if ((this.matchKey != 0L) && (this.matchKey != localNumericRecord.getValue(13)))
      return null;
    int k = str2 != null ? str2.indexOf('B') >= 0 ? 1 : 0 : 0;
    int m = str2 != null ? str2.indexOf('S') >= 0 ? 1 : 0 : 0;
    // With no sourceId, a row needs a 'B' or 'S' in text 2 and must pass sideFilter. With a
    // sourceId, either uid or value 9 must equal it.
    if (this.sourceId == 0L)
    {
      if ((k == 0) && (m == 0))
        return null;
      if ((this.sideFilter > 0) && (((this.sideFilter == 1) && (k == 0)) || ((this.sideFilter == 2) && (m == 0))))
        return null;
    }
    else if ((this.sourceId != localNumericRecord.uid) && (this.sourceId != localNumericRecord.getValue(9)))
    {
      return null;
    }
    Portfolio localPortfolio = (Portfolio)localNumericRecord.refA;
    Indicator2 localInfo = localPortfolio == null ? null : localPortfolio.info;
    double d2 = 1.0D;
    // FX factor. The rate is read from slot 33 for the row's own portfolio and slot 34 for a
    // foreign one, and a zero rate counts as 1. If flag 52 or 53 is 1, the rate is divided by
    // factor 51; otherwise 1 is divided by their product. A rate of 1.25 with factor 1 gives 1.25
    // or 0.8.
    if ((TradePricer.convertFx) && (localPortfolio != null))
    {
      double d3 = localPortfolio.valueAt(localNumericRecord, (paramPortfolio != localPortfolio ? 1 : 0) + 33);
      if (d3 == 0.0D)
        d3 = 1.0D;
      d2 = localNumericRecord.getValue((paramPortfolio != localPortfolio ? 1 : 0) + 52) == 1.0D ? d3 / localNumericRecord.getFactor(51) : 1.0D / (d3 * localNumericRecord.getFactor(51));
      // A portfolio whose field 4 differs from the displayed one is further divided by its base
      // rate, if that rate is nonzero.
      if ((TradePricer.convertFx) && (localPortfolio != null) && (localPortfolio.fields[4] != null) && (!localPortfolio.fields[4].equals(paramPortfolio.fields[4])))
      {
        double d4 = localPortfolio.getBaseRate();
        if (d4 != 0.0D)
          d2 *= 1.0D / d4;
      }
      if (paramPortfolio != localPortfolio)
        this.title = TradePricer.currency;
    }
    double d3 = localNumericRecord.getFactor(46);
    double d4 = localNumericRecord.getValue(50);
    double d5 = localNumericRecord.getValue(5);
    int n = 0;
    int i1 = 1;
    if ((str1 != null) && (str1.length() > 0))
    {
      // The first letter of text 10 sets two flags. M, T, K, Q, R and J set n, which zeroes column
      // 15 and changes the column 27 test. K and N clear i1, which turns column 44 from 11 into
      // -1.
      char c = str1.charAt(0);
      if ((c == 'M') || (c == 'T') || (c == 'K') || (c == 'Q') || (c == 'R') || (c == 'J'))
        n = 1;
      if ((c == 'K') || (c == 'N'))
        i1 = 0;
    }
    if (this.groupMode >= 0)
    {
      String str3 = this.prefix;
      String str4 = this.groupMode == 0 ? localNumericRecord.getText(4) : this.groupMode == 1 ? localPortfolio == null ? null : localPortfolio.fields[1] : this.groupMode == 2 ? localNumericRecord.getText(17) : this.groupMode == 3 ? localPortfolio == null ? null : localPortfolio.fields[3] : localPortfolio == null ? null : localPortfolio.getSymbol();
      if ((str3 != null) && ((str4 == null) || (!str4.startsWith(str3))))
        return null;
    }
    double d6 = localNumericRecord.getValue(8);
    for (int i3 = 0; i3 < this.count; i3++)
    {
      int i7 = idOf(i3);
      if (i7 < 0)
        continue;
      String str12 = null;
      double d10 = Double.NaN;
      switch (i7)
      {
      case 0:
        str12 = localNumericRecord.getText(1);
        // The uid is shown as a number when text 1 is null or there are no choice labels.
        if ((str12 == null) || (Config.choiceLabels == null))
          d10 = localNumericRecord.uid;
        break;
      case 1:
        d10 = d6;
        break;
      case 2:
        // The fractional part, scaled by a million, plus 0.001. For example, 12.345678 gives about
        // 345678.001.
        d10 = (d6 - (long)d6) * 1000000.0D + 0.001D;
        break;
      case 3:
        str12 = Config.lookupLabel(str2, 0, 0);
        break;
      case 4:
        str12 = null;
        break;
      case 5:
        str12 = Config.lookupLabel(str1, 1, 0);
        break;
      case 6:
        // In alternate pricing mode d10 stays NaN, so the label lookup always fills this column.
        if (!TradePricer.alternateMode)
          d10 = localNumericRecord.getValue(15);
        if ((d10 == 0.0D) || (d10 != d10))
          str12 = Config.lookupLabel(str1, 2, 1);
        break;
      case 7:
        str12 = Config.lookupLabel(str1, 5, 2);
        break;
      case 8:
        d10 = localNumericRecord.getValue(11);
        break;
      case 9:
        d10 = localNumericRecord.getValue(20);
        break;
      case 11:
        str12 = localNumericRecord.getText(19);
        break;
      case 12:
        str12 = localNumericRecord.getValue(3) > 0.0D ? Engine.nameForId((int)localNumericRecord.getValue(3)) : localNumericRecord.getText(3);
        break;
      case 13:
        str12 = localNumericRecord.getText(4);
        if ((localNumericRecord.sibling != null) && (localNumericRecord.sibling.alias != null))
          str12 = localNumericRecord.sibling.alias;
        break;
      case 14:
        d10 = d5;
        break;
      case 15:
        d10 = localNumericRecord.getValue(6);
        if ((d10 != 0.0D) && (n != 0))
          d10 = 0.0D;
        break;
      case 16:
        // The converted amount: FX factor × factor 46 × value 7, plus value 50 × value 5.
        d10 = d2 * d3 * localNumericRecord.getValue(7) + d4 * d5;
        break;
      case 17:
        d10 = localNumericRecord.getValue(34);
        break;
      case 18:
        d10 = localNumericRecord.getValue(35);
        break;
      case 19:
        d10 = localNumericRecord.getValue(36);
        break;
      case 20:
        str12 = localNumericRecord.getText(17);
        break;
      case 21:
        str12 = localNumericRecord.getText(18);
        break;
      case 22:
        if ((Config.choiceLabels != null) && (Config.choiceLabels.length > 7) && (j >= 0) && (j < Config.choiceLabels[7][1].length))
          str12 = Config.choiceLabels[7][1][j];
        break;
      case 23:
        double d7 = localNumericRecord.getValue(37);
        d10 = (d7 - (long)d7) * 1000000.0D + 0.001D;
        break;
      case 24:
        d10 = localNumericRecord.getValue(25) + localNumericRecord.getValue(14);
        break;
      case 25:
        d10 = localNumericRecord.getValue(26);
        break;
      case 26:
        d10 = d2 * d3 * localNumericRecord.getValue(27) + localNumericRecord.getValue(25) * d4;
        break;
      case 27:
        String str5 = null;
        int i2 = localNumericRecord.getInt(24);
        String str6;
        // The status code chooses a one-letter key, and that key is looked up as a label from
        // table 4.
        switch (i2)
        {
        case 67:
          str6 = "C";
          break;
        case 73:
          str6 = "I";
          break;
        case 77:
        case 109:
          str6 = "M";
          break;
        case 79:
          str6 = "O";
          break;
        case 82:
          str6 = "R";
          break;
        case 114:
          str6 = "r";
          break;
        default:
          str6 = "P";
        }
        // Outside codes 77 and 109, and with a nonzero value 28, a record whose values 31, 32 or
        // 33 differ from values 5, 6 or 11 gets the key "d" when value 31 is zero, and "c"
        // otherwise.
        if ((i2 != 109) && (i2 != 77) && (d1 != 0.0D) && ((localNumericRecord.getValue(31) != localNumericRecord.getValue(5)) || ((n == 0) && (localNumericRecord.getValue(32) != localNumericRecord.getValue(6))) || ((localNumericRecord.getValue(33) != 0.0D) && (localNumericRecord.getValue(33) != localNumericRecord.getValue(11)))))
        {
          if (localNumericRecord.getValue(31) == 0.0D)
          {
            str6 = "d";
          }
          else
          {
            str6 = "c";
            // When only value 33 differs, the detail is ": " followed by value 33. Otherwise it is
            // quantity x price, for example "5x101.5" for value 31 = 5 and value 32 = 101.5.
            if ((localNumericRecord.getValue(31) == localNumericRecord.getValue(5)) && ((n != 0) || (localNumericRecord.getValue(32) == localNumericRecord.getValue(6))))
              str5 = ": " + localNumericRecord.getValue(33);
            else
              str5 = (int)localNumericRecord.getValue(31) + "x" + localNumericRecord.getValue(32);
          }
        }
        // A plain "P" with a nonzero value 12 becomes "w" when value 12 is positive and "j" when
        // it is negative.
        if (("P".equals(str6)) && (localNumericRecord.getValue(12) != 0.0D))
          str6 = localNumericRecord.getValue(12) > 0.0D ? "w" : "j";
        str12 = Config.lookupLabel(str6, 4, 0);
        if (str5 != null)
          str12 = str12 + " " + str5;
        break;
      case 28:
        d10 = localNumericRecord.getValue(41);
        break;
      case 29:
        str12 = localNumericRecord.getText(23);
        break;
      case 30:
        d10 = localNumericRecord.getValue(28);
        break;
      case 31:
        d10 = d2 * d3 * localNumericRecord.getValue(29) + localNumericRecord.getValue(28) * d4;
        break;
      case 32:
        d10 = localNumericRecord.getValue(58);
        break;
      case 33:
        d10 = localNumericRecord.getValue(59);
        break;
      case 34:
        d10 = localNumericRecord.getValue(60);
        break;
      case 35:
        d10 = localNumericRecord.getValue(61);
        break;
      case 36:
        str12 = localNumericRecord.getText(0);
        break;
      case 37:
        if (localPortfolio != null)
          str12 = localPortfolio.fields[1];
        break;
      case 38:
        if (localPortfolio != null)
          str12 = localPortfolio.fields[2];
        break;
      case 39:
        if (localInfo != null)
          str12 = localInfo.names[1];
        break;
      case 40:
        if (localPortfolio != null)
          str12 = localPortfolio.fields[3];
        break;
      case 41:
        if (localPortfolio != null)
          str12 = (localNumericRecord.getValue(12) == 0.0D) || (!localPortfolio.isKindZero()) ? localPortfolio.getSymbol() : "Override";
        break;
      case 42:
        d10 = (int)localNumericRecord.getValue(62);
        break;
      case 43:
        d10 = (int)localNumericRecord.getValue(63);
        break;
      case 44:
        d10 = i1 != 0 ? 11 : -1;
        break;
      case 45:
        d10 = 12.0D;
        break;
      default:
        break;
      }
      storeValueAt(str12, d10, paramInt, i3, paramLong, false);
    }
    return localNumericRecord;
  }

  String nullToNa(String paramString)
  {
    // computeRatio uses this so that merge compares the placeholder text "n/a" in place of null.
    return paramString == null ? "n/a" : paramString;
  }

  /**
   * A null first argument also gives "...". computeRatio looks for "..." in the merged portfolio
   * field 1 to set its flag for column 24.
   */
  String merge(String paramString1, String paramString2)
  {
    // A text that differs between the merged records is shown as "...".
    return (paramString1 != null) && (paramString1.equals(paramString2)) ? paramString1 : "...";
  }

  @Override
  protected void onReset(boolean paramBoolean)
  {
    Portfolio localPortfolio = resolveRow();
    if ((localPortfolio instanceof GroupNode))
    {
      // lastTick is reset to -1 just before the comparison below, so changes are requested
      // whenever the clamped minimum is 0 or more, even when paramBoolean is false.
      this.pendingStamp = 900L;
      this.lastTick = -1L;
      GroupNode localGroupNode = (GroupNode)localPortfolio;
      if (localGroupNode != null)
      {
        long l4 = localGroupNode.clampMinimum(-1L);
        this.selected = resolveSource();
        if ((paramBoolean) || (this.lastTick < l4))
        {
          // Only groups with enabled6 set ask the engine for type-9 changes to their cache list
          // records.
          if (localGroupNode.enabled6)
            Config.engine.requestChangesFor(9, localGroupNode.cacheList.records, Engine.CODE_PB_PO_PR_PC, null, false);
          this.lastTick = l4;
        }
        OrderList localOrderList = localGroupNode.snapshot;
        long l5 = localGroupNode.lastBuild;
        // Per-slot requests go out only when a snapshot exists, nameChars is set, and the snapshot
        // was rebuilt after lastTime.
        if ((localOrderList != null) && (this.nameChars != null) && (this.lastTime < l5))
        {
          // Entries are reindexed before applyMinimums, so the minimum is taken over the current
          // indexes.
          localOrderList.reindexAll();
          long l1 = localOrderList.applyMinimums(-1L);
          int j = 0;
          // bounded walk over the list's entries
          for (int i = 0; i < 256; i++)
          {
            j = localOrderList.findSlotType(j, true);
            if (j < 0)
              break;
            // A refused request sets minValue to -1 and returns before lastTime is updated, so a
            // later reset repeats the whole walk.
            if (!Config.engine.requestChangesFor(j, localOrderList.listForSlot(j, true), this.nameChars, null, false))
            {
              this.minValue = -1L;
              return;
            }
          }
          // lastTime records the applied minimum, so an unchanged snapshot is not walked again.
          this.lastTime = l1;
        }
      }
    }
    else
    {
      super.onReset(paramBoolean);
    }
  }

  public GlyphRun computeRatio(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt, long paramLong)
  {
    Order localNumericRecord = paramRecord == null ? null : (Order)paramRecord;
    if (localNumericRecord == null)
      return null;
    if ((this.displayMode >= 0) && (this.displayMode != paramRecord.flagBits))
      return null;
    int i = localNumericRecord.getInt(2);
    double d1 = localNumericRecord.getFactor(46);
    double d2 = localNumericRecord.getValue(50);
    double d3 = localNumericRecord.getValue(6);
    double d4 = Math.abs(localNumericRecord.getValue(5));
    Portfolio localPortfolio1 = (Portfolio)localNumericRecord.refA;
    double d5 = 1.0D;
    double d6;
    if ((TradePricer.convertFx) && (localPortfolio1 != null))
    {
      // The FX factor is the same as in computeTotal. This version also needs a non-null
      // paramPortfolio before it compares currencies, because type 11 passes null.
      double d7 = localPortfolio1.valueAt(localNumericRecord, (paramPortfolio != localPortfolio1 ? 1 : 0) + 33);
      if (d7 == 0.0D)
        d7 = 1.0D;
      d5 = localNumericRecord.getValue((paramPortfolio != localPortfolio1 ? 1 : 0) + 52) == 1.0D ? d7 / localNumericRecord.getFactor(51) : 1.0D / (d7 * localNumericRecord.getFactor(51));
      if ((TradePricer.convertFx) && (localPortfolio1 != null) && (localPortfolio1.fields[4] != null) && (paramPortfolio != null) && (!localPortfolio1.fields[4].equals(paramPortfolio.fields[4])))
      {
        d6 = localPortfolio1.getBaseRate();
        if (d6 != 0.0D)
          d5 *= 1.0D / d6;
      }
    }
    // The converted amount uses the absolute quantity d4, so sell rows add up as positive amounts.
    d6 = d5 * d1 * localNumericRecord.getValue(7) + d2 * d4;
    int j = (int)localNumericRecord.getValue(3);
    String str1 = localNumericRecord.getText(4);
    // Apart from type 11, a row is dropped when it has no side bits (i & 3 is 0), has bit 0x1000
    // set, has no positive id or quantity, or has a null text 4.
    if ((this.columnType != 11) && (((i & 0x3) == 0) || ((i & 0x1000) != 0) || (j <= 0) || (d4 <= 0.0D) | (str1 == null)))
      return null;
    String str2 = nullToNa(localNumericRecord.getText(0));
    String str3 = localNumericRecord.getText(13);
    Indicator2 localInfo = null;
    String str4 = null;
    String str5 = null;
    String str6 = null;
    if (localPortfolio1 != null)
    {
      str4 = localPortfolio1.fields[1];
      str5 = localPortfolio1.fields[3];
      str6 = localPortfolio1.getSymbol();
      localInfo = localPortfolio1.info;
    }
    Order localNumericRecord1 = localNumericRecord.parent3;
    // The parent found by value 9 is cached in parent3, so the lookup runs once per record.
    if ((localNumericRecord1 == null) && (paramPortfolio != null))
    {
      localNumericRecord1 = paramPortfolio.findByDouble(localNumericRecord.getValue(9));
      localNumericRecord.parent3 = localNumericRecord1;
    }
    String str7 = localNumericRecord1 == null ? null : localNumericRecord1.getText(17);
    String str8 = nullToNa(str4);
    String str9 = nullToNa(str5);
    String str10 = nullToNa(str6);
    String str11 = nullToNa(str7);
    boolean bool1 = i == 2;
    boolean bool2 = i == 1;
    // bool3 is true when "side code is 2" and "value 43 is 80" agree: both true or both false.
    int k = localNumericRecord.getValue(43) == 80.0D ? 1 : 0;
    boolean bool3 = ((!bool1) && (k == 0)) || ((bool1) && (k != 0));
    String str12;
    if (this.sourceId == 0L)
    {
      if ((this.sideFilter > 0) && (((this.sideFilter == 1) && (!bool2)) || ((this.sideFilter == 2) && (!bool1))))
        return null;
    }
    else if (this.sourceId != localNumericRecord.getValue(9))
      return null;
    if (this.groupMode >= 0)
    {
      str12 = this.prefix;
      String str13 = this.groupMode == 0 ? str1 : this.groupMode == 1 ? str8 : this.groupMode == 2 ? str11 : this.groupMode == 3 ? str9 : str10;
      if ((str12 != null) && ((str13 == null) || (!str13.startsWith(str12))))
        return null;
    }
    else
    {
      str12 = null;
    }
    int m;
    if ((this.groupByAll) && (paramPortfolio != null))
    {
      if ((localNumericRecord.parent3 != null) && (localNumericRecord.parent3.getValue(62) == 1.0D))
        return null;
      // A row that any earlier row (cacheRefs up to paramInt) already matches is dropped, so only
      // the first row of a group carries the totals.
      for (int i1 = 0; i1 < paramInt; i1++)
        if (matchesRow((Order)this.cacheRefs[i1], j, str1, bool1, str2, str3))
          return null;
      m = 0;
      // The scan covers the list from rowOffset * position. Each other matching row that passes
      // the prefix test adds its quantity to d4 and its amount to d6, and the average price d3 is
      // recomputed. Example: 10 units for 1000 plus 5 units for 520, with d9 = 1, give d4 = 15, d6
      // = 1520 and d3 ≈ 101.33.
      for (int i2 = 0; i2 < paramOrderList.size(); i2++)
      {
        Order localNumericRecord2 = (Order)paramOrderList.getRecordAt(this.rowOffset * this.position + i2);
        if ((localNumericRecord2 != localNumericRecord) && (matchesRow(localNumericRecord2, j, str1, bool1, str2, str3)))
        {
          Portfolio localPortfolio2 = (Portfolio)localNumericRecord2.refA;
          String str13 = null;
          String str14 = null;
          String str15 = null;
          if (localPortfolio2 != null)
          {
            str13 = localPortfolio2.fields[1];
            str14 = localPortfolio2.fields[3];
            str15 = localPortfolio2.getSymbol();
          }
          Order localNumericRecord3 = paramPortfolio.findByDouble(localNumericRecord2.getValue(9));
          String str16 = localNumericRecord3 != null ? localNumericRecord3.getText(17) : null;
          boolean bool4 = true;
          if ((str12 != null) && (this.groupMode > 0))
          {
            String str17 = this.groupMode == 1 ? str13 : this.groupMode == 2 ? str16 : this.groupMode == 3 ? str14 : str15;
            if ((str12 != null) && ((str17 == null) || (!str17.startsWith(str12))))
              bool4 = false;
          }
          if (bool4)
          {
            nullToNa(str16);
            String str18 = nullToNa(str13);
            String str19 = nullToNa(str14);
            String str20 = nullToNa(str15);
            double d8 = Math.abs(localNumericRecord2.getValue(5));
            d4 += d8;
            double d9 = localNumericRecord.getFactor(46);
            double d10 = localNumericRecord.getValue(50);
            double d11 = 1.0D;
            if ((TradePricer.convertFx) && (localPortfolio1 != null))
            {
              double d12 = localPortfolio1.valueAt(localNumericRecord, (paramPortfolio != localPortfolio1 ? 1 : 0) + 33);
              if (d12 == 0.0D)
                d12 = 1.0D;
              d11 = localNumericRecord.getValue((paramPortfolio != localPortfolio1 ? 1 : 0) + 52) == 1.0D ? d12 / localNumericRecord.getFactor(51) : 1.0D / (d12 * localNumericRecord.getFactor(51));
              if ((TradePricer.convertFx) && (localPortfolio1 != null) && (localPortfolio1.fields[4] != null) && (!localPortfolio1.fields[4].equals(paramPortfolio.fields[4])))
              {
                double d13 = localPortfolio1.getBaseRate();
                if (d13 != 0.0D)
                  d11 *= 1.0D / d13;
              }
            }
            d6 += d11 * d9 * localNumericRecord2.getValue(7) + d8 * d10;
            d3 = d6 / (d4 * d9);
            // Texts that differ between the merged rows turn into "...". Fields that matchesRow
            // already required to be equal are left alone.
            if (!this.mergeNames)
            {
              str8 = merge(str8, str18);
              str2 = merge(str2, localNumericRecord2.getText(0));
            }
            if (!this.mergeSymbols)
              str3 = merge(str3, localNumericRecord2.getText(13));
            str9 = merge(str9, str19);
            str10 = merge(str10, str20);
            // m is set when the merged portfolio field 1 holds "...". Column 24 then shows "..."
            // instead of the info name.
            m = (str8 != null) && (str8.indexOf("...") < 0) ? 0 : 1;
          }
        }
      }
    }
    else
    {
      m = 0;
    }
    for (int i1 = 0; i1 < this.count; i1++)
    {
      int i2 = idOf(i1);
      if (i2 < 0)
        continue;
      double d12 = Double.NaN;
      double d13 = localNumericRecord.getValue(8);
      String str13 = null;
      switch (i2)
      {
      case 0:
        d12 = localNumericRecord.uid;
        break;
      case 1:
        d12 = d13;
        break;
      case 2:
        d12 = (d13 - (long)d13) * 1000000.0D + 0.001D;
        break;
      case 3:
        str13 = localNumericRecord.getText(9);
        if ((str13 == null) || (Config.choiceLabels == null))
          d12 = localNumericRecord.getValue(9);
        break;
      case 4:
        String[][] arrayOfString = Config.getLabels(0);
        str13 = (arrayOfString == null) || (arrayOfString[1] == null) ? null : arrayOfString[1][(bool2 ? 0 : 1)];
        break;
      case 5:
        str13 = j > 0 ? Engine.nameForId(j) : localNumericRecord.getText(3);
        break;
      case 6:
        str13 = (localNumericRecord.sibling == null) || (localNumericRecord.sibling.alias == null) ? str1 : localNumericRecord.sibling.alias;
        break;
      case 7:
        d12 = d4;
        break;
      case 8:
        d12 = d3;
        break;
      case 9:
        d12 = d6;
        break;
      case 10:
        str13 = localNumericRecord.getText(11);
        break;
      case 11:
        d12 = localNumericRecord.getValue(12);
        break;
      case 12:
        str13 = str3;
        break;
      case 13:
        d12 = d6;
        break;
      case 14:
        // Columns 14 and 15 put the amount on one side only, and column 16 signs it negative for
        // side code 2.
        d12 = bool1 ? 0.0D : d6;
        break;
      case 15:
        d12 = bool1 ? d6 : 0.0D;
        break;
      case 16:
        d12 = bool1 ? -d6 : d6;
        break;
      case 17:
        // Columns 17 to 19 split the amount the same way, but by bool3 instead of the side code.
        d12 = bool3 ? d6 : 0.0D;
        break;
      case 18:
        d12 = bool3 ? 0.0D : d6;
        break;
      case 19:
        d12 = bool3 ? -d6 : d6;
        break;
      case 20:
        str13 = str11;
        break;
      case 21:
        str13 = str2;
        break;
      case 22:
        str13 = str8;
        break;
      case 23:
        str13 = localPortfolio1 == null ? null : localPortfolio1.fields[2];
        break;
      case 24:
        str13 = m != 0 ? "..." : localInfo == null ? null : localInfo.names[1];
        break;
      case 25:
        str13 = str9;
        break;
      case 26:
        str13 = str10;
        break;
      case 27:
        str13 = Portfolio.isOptionCode(localNumericRecord.getText(2)) ? "Close" : "Normal";
        break;
      case 28:
        Instrument localQuote = (Instrument)localNumericRecord.sibling;
        // Quantity divided by instrument stats 8, shown only when stats 8 is positive.
        if ((localQuote != null) && (localQuote.stats[8] > 0.0D))
          d12 = d4 / localQuote.stats[8];
        break;
      case 29:
        str13 = localNumericRecord.getText(14);
        break;
      default:
        break;
      }
      storeValueAt(str13, d12, paramInt, i1, paramLong, false);
    }
    return localNumericRecord;
  }

  public GlyphRun computeBasic(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt, long paramLong)
  {
    Order localNumericRecord = paramRecord == null ? null : (Order)paramRecord;
    if (localNumericRecord == null)
      return null;
    // Ids 0 to 10 copy record fields directly. Id 4 passes text 1 through translateLabel, and any
    // other id stays empty.
    if (paramPortfolio != null)
      this.title = paramPortfolio.fields[4];
    for (int i = 0; i < this.count; i++)
    {
      int j = idOf(i);
      if (j >= 0)
      {
        String str = null;
        double d = Double.NaN;
        switch (j)
        {
        case 0:
          str = localNumericRecord.getText(0);
          break;
        case 1:
          str = localNumericRecord.getText(2);
          break;
        case 2:
          str = localNumericRecord.getText(3);
          break;
        case 3:
          str = localNumericRecord.getText(4);
          break;
        case 4:
          str = translateLabel(localNumericRecord.getText(1));
          break;
        case 5:
          d = localNumericRecord.getValue(9);
          break;
        case 6:
          d = localNumericRecord.getValue(7);
          break;
        case 7:
          d = localNumericRecord.getValue(8);
          break;
        case 8:
          d = localNumericRecord.getValue(6);
          break;
        case 9:
          d = localNumericRecord.getValue(5);
          break;
        case 10:
          str = localNumericRecord.getText(10);
          break;
        }
        storeValueAt(str, d, paramInt, i, paramLong, false);
      }
    }
    return localNumericRecord;
  }

  public GlyphRun computeQuote(Portfolio paramPortfolio, OrderList paramOrderList, GlyphRun paramRecord, int paramInt, long paramLong)
  {
    Order localNumericRecord = paramRecord == null ? null : (Order)paramRecord;
    if (localNumericRecord == null)
      return null;
    for (int i = 0; i < this.count; i++)
    {
      int j = idOf(i);
      if (j >= 0)
      {
        String str = null;
        double d = Double.NaN;
        switch (j)
        {
        case 0:
          d = localNumericRecord.getValue(0);
          break;
        case 1:
          str = localNumericRecord.getText(2);
          break;
        case 2:
          str = translateLabel(localNumericRecord.getText(3));
          break;
        case 3:
          d = localNumericRecord.getValue(4);
          break;
        case 4:
          d = localNumericRecord.getValue(5);
          break;
        case 5:
          // Column 5 is the product of values 4 and 5, for example 3 × 2.5 = 7.5.
          d = localNumericRecord.getValue(4) * localNumericRecord.getValue(5);
          break;
        case 6:
          str = localNumericRecord.getText(6);
        }
        storeValueAt(str, d, paramInt, i, paramLong, false);
      }
    }
    return localNumericRecord;
  }

  @Override
  public void onTime(long paramLong)
  {
    // The timestamp argument is kept as the row filter read by computeTotal and computeRatio, and
    // getDuration returns it.
    this.sourceId = paramLong;
  }

  @Override
  public void onAttach(GlyphRun paramRecord)
  {
    // Type-2 columns ask the engine for the instrument's changes as soon as an order with an
    // instrument is attached.
    if ((this.columnType == 2) && ((paramRecord instanceof Order)) && (((Order)paramRecord).sibling != null))
      Config.engine.requestChangesNow(((Order)paramRecord).sibling.typeIndex, ((Order)paramRecord).sibling.name, Engine.CODE_SC);
  }

  @Override
  public GlyphRun resolveSource()
  {
    OrderList localOrderList = null;
    Portfolio localPortfolio = resolveRow();
    // Type 11 always reads the engine's default table. Other types read a list from the resolved
    // portfolio, and are recalculated first when it has no snapshot yet.
    if (this.columnType == 11)
      localOrderList = Engine.defaultTable;
    else if (localPortfolio != null)
    {
      if (localPortfolio.snapshot == null)
        localPortfolio.recalc(false);
      if ((this.columnType == 2) || (this.columnType == 1))
        localOrderList = localPortfolio.snapshot;
      else if (this.columnType == 3)
        localOrderList = localPortfolio.priceHandler;
      else if (this.columnType == 4)
        localOrderList = localPortfolio.netHandler;
      else if (this.columnType == 5)
        localOrderList = localPortfolio.mdHandler;
      else if (this.columnType == 6)
        localOrderList = localPortfolio.mainList;
      else if (this.columnType == 7)
        localOrderList = localPortfolio.sellOrders;
      else if (this.columnType == 9)
        localOrderList = localPortfolio.cacheList;
      // Setting the owner lets selectNode find the portfolio from `selected`. Types with no list
      // here, such as 8 and 10, return null.
      if (localOrderList != null)
        localOrderList.owner = localPortfolio;
    }
    return localOrderList;
  }

  @Override
  public long getStartTime()
  {
    Portfolio localPortfolio = resolveRow();
    long l;
    if (localPortfolio != null)
    {
      // Types 3 and 4 fold in the minimums of the price and net handlers, and type 5 folds in the
      // market-data handler. Every other type takes the latest of minValue, lastBuild and
      // lastMaxTime.
      l = localPortfolio.minValue;
      if ((this.columnType == 3) || (this.columnType == 4))
        l = GlyphRun.applyMinimum(localPortfolio.priceHandler, GlyphRun.applyMinimum(localPortfolio.netHandler, l));
      else if (this.columnType == 5)
        l = GlyphRun.applyMinimum(localPortfolio.mdHandler, l);
      else
        l = Math.max(l, Math.max(localPortfolio.lastBuild, localPortfolio.lastMaxTime));
    }
    else if (this.columnType == 11)
      l = Engine.defaultTable.minValue;
    else
      l = -1L;
    return l;
  }

  @Override
  public void restart()
  {
    // `selected` is refreshed before the base restart, so the restart uses the current row's list.
    this.selected = resolveSource();
    super.restart();
  }

  @Override
  public long getDuration()
  {
    return this.sourceId;
  }
}
