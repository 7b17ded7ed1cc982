/*
 * Builds table rows for an indicator series, either from an instrument's bar matrix or from a
 * supplied data set, and picks one of three layouts by columnType. setSource stores the data set
 * and price bounds and forces a rebuild when they change. refresh takes time stamps from the
 * engine's root node and from the cached child nodes and compares them with the series' own
 * minValue. Only when they are newer does it run calcLevels (type 10), calcRange (type 14),
 * calcBars (type 11 and above) or calcNone (the rest), under the object lock. Each builder writes
 * cells through storeValueAt and records validCount and the min/max row indices that
 * adjustTextColor and getRawValue read later.
 */
package com.quarania.and;

public class ChartIndicator2 extends IndicatorSeries
{
   /**
    * Data set read only by calcRange; assigned in setSource.
    */
   public DataSet source3;
   /**
    * Inclusive bounds that column 0 of source3 must fall within for a row to appear in calcRange.
    */
   double lowPrice;
   double highPrice;
   public boolean percentMode;
   /**
    * Set by calcLevels: total of units truncated to whole numbers.
    */
   public long totalValue;
   /**
    * Set by calcLevels: the largest unit count shifted left by 4, i.e. times 16, used as the
    * divisor in getRawValue.
    */
   public long maxValue;
   /**
    * Set by calcLevels: output rows whose flags are below 1024, so range rows (2048) are not
    * counted.
    */
   public long validCount2;
   /**
    * Output rows that adjustTextColor highlights; -1 means no row is highlighted.
    */
   int maxIndex,minIndex;

   public ChartIndicator2(TextModel tmodel, int type)
   {
      super(tmodel,type == 11,false);
      this.columnType = type;
      active = true;
      // Only types 10, 11 and 12 get their name characters from Engine.CODE_SA.
      setNameChars(type == 11 || type == 12 || type == 10 ? Engine.CODE_SA : null,true);
      source.visible = (type == 11);
      // No row is highlighted until a builder has run.
      this.maxIndex = this.minIndex = -1;
   }

   @Override
   public int adjustTextColor(int row, int column, int kind, int defColor, long time, GlyphRun rec, boolean neg, Skin skin)
   {
      // For type 14, the highest value in column kind 4 and the lowest in kind 5 are colored,
      // matching the maxima and minima that calcRange tracks on data[3] and data[4].
      if (this.columnType == 14)
      {
         if (row == maxIndex && kind == 4)
         {
            defColor = skin.panelColor;
         }
         else
            if (row == minIndex && kind == 5)
            {
            defColor = skin.accentAlt;

         }
      }
      else if (this.columnType == 10)
      {
         // For type 10 only the price column (kind 1) is colored: the highest price row gets
         // panelColor and the lowest gets accentAlt.
         if (kind == 1)
         {
            if (row == maxIndex)
            {
               defColor = skin.panelColor;
            }
            else
               if (row == minIndex)
               {
                  defColor = skin.accentAlt;
               }
         }
      }
      return defColor;
   }

   public void setSource(DataSet data, double lowPrice,double highPrice,long tick)
   {
      // A different data length from the last row count also counts as a change, because
      // validCount holds the rows produced by the previous build.
      boolean change = (this.lowPrice != lowPrice || this.highPrice != highPrice || data.length != validCount);
      this.lowPrice = lowPrice;
      this.highPrice = highPrice;
      this.source3 = data;
      Instrument inst = DataSet.findRoot(data);
      // A symbol change from the root instrument also forces a rebuild.
      if (inst != null && setSymbol(inst.typeIndex,inst.name))
         change = true;
      if (tick == 0)
         tick = Config.currentTime();
      // Resetting minValue to -1 makes the next refresh see any stamp of 0 or more as newer, so
      // the rows are rebuilt.
      if (change)
      {
         lastTick = -1;
         minValue = -1;
      }
      refresh(tick,change);
   }

   @Override
   public boolean refresh(long tick, boolean final1)
   {
      boolean change = false;
      // Only an Instrument root can be built from; any other root leaves the rows as they are and
      // returns false.
      GlyphRun obj = Config.engine.findExisting(this);
      if (obj instanceof Instrument)
      {
         // The effective stamp is the newest minValue among the root and the first validCount
         // cached child nodes.
         long stamp = obj.minValue;
         if (cacheRefs != null)
         {
            for (int i=0; i<validCount; i++)
            {
               GlyphRun child = Config.engine.findExisting(cacheRefs[i]);
               if (child != null)
                  stamp = Math.max(child.minValue,stamp);
            }
         }

         if (minValue < stamp)
         {
            minValue = stamp;
            // The stamp is also pushed back to the root so that the root never lags its children.
            if (obj.minValue < stamp)
            {
               obj.minValue = stamp;
            }
            // The builders replace cells and indices together, so they run under the object lock.
            synchronized(this)
            {
               if (columnType == 10)
               {
                  change = calcLevels((Instrument)obj,tick);
               }
               else if (columnType == 14)
               {
                  change = calcRange((Instrument)obj,tick);
               }
               else if (columnType >= 11)
               {
                  change = calcBars((Instrument)obj,tick);
               }
               else
               {
                  // Types below 10, apart from 14, build nothing.
                  change = calcNone((Instrument)obj,tick);
               }
            }
         }
      }
      return change;
   }

   /**
    * Fills one row per price level (percentMode) or one row per entry, grouped by time and newest
    * first (otherwise). It reads bars[0] as time, bars[2] as price, bars[3] as units and bars[4]
    * as flags, and skips entries with negative flags. Returns true if at least one row was
    * written.
    */
   boolean calcLevels(Instrument inst, long tick)
   {
      double maxVol = 0;
      double sumUnits = 0;
      int j = 0;
      int validAll = 0;
      double[][] bars = inst.labelValues;
      int objsize = inst.count;
      // Four spare rows are reserved when shown is set.
      int nrows = objsize + (shown ? 4 : 0);
      if (rowCapacity < nrows)
         ensureCapacity(nrows,colCapacity);
      if (cacheRefs == null || cacheRefs.length < nrows)
         cacheRefs = new GlyphRun[nrows];
      Engine engine = Config.engine;
      int minIdx=-1,maxIdx=-1;
      double refPrice = inst.referencePrice();
      if (engine != null)
      {
         // In ratio mode every entry counts as one unit, so the units column holds an entry count.
         boolean ratio = (percentMode && inst.getOptions() == 32 && inst.position() == 0);
         double minPrice = 0;
         double maxPrice = 0;
         double upper = 0;
         double lastLower = 0;
         // The time search starts below this limit and then moves it down to each time found, so
         // times of 240000 or more are never listed.
         double timeLimit = 240000;
         double time = -1;
         levels:
         while(true)
         {
            double lower;
            if (percentMode)
            {
               // find the highest price level below the previous one
               lower = 0;
               upper = 0;
               for (int i=objsize - 1; i>=0; i--)
               {
                  if (bars[0][i] != 0 && (int)bars[4][i]>=0)
                  {
                     double p2 = bars[2][i];
                     // round the price to a step that depends on its size
                     if (p2 > 5000)
                        p2 = (long)(p2 / 10.0 + 0.5) * 10;
                     else if (p2 > 2000)
                        p2 = (long)(p2 / 5.0 + 0.5) * 5;
                     else if (p2 > 1000)
                        p2 = (long)(p2 / 2.0 + 0.5) * 2;
                     else if (p2 > 500)
                        p2 = (long)(p2 + 0.5);
                     else if (p2 > 200)
                        p2 = (long)(p2 * 2.0 + 0.5) / 2.0;
                     else if (p2 > 100)
                        p2 = (long)(p2 * 5.0 + 0.5) / 5.0;
                     else if (p2 > 50)
                        p2 = (long)(p2 * 10.0 + 0.5) / 10.0;
                     else if (p2 > 20)
                        p2 = (long)(p2 * 20.0 + 0.5) / 20.0;
                     else if (p2 > 10)
                        p2 = (long)(p2 * 50.0 + 0.5) / 50.0;
                     if (p2 != 0 && (lastLower == 0 || !(p2 > lastLower)) && (upper == 0 || upper < p2))
                     {
                        // The level is kept as a band of ±1e-6 around the rounded price, so later
                        // comparisons tolerate floating point error.
                        lower = p2 - 1e-6;
                        upper = 1e-6 + p2;
                     }
                  }
               }
               // No price is left below the previous level, so the search ends.
               if (lower == 0)
                  break;
            }
            else
            {
               // find the latest time below the previous one
               time = 0;
               for (int i=objsize - 1; i>=0; i--)
               {
                  double v = bars[0][i];
                  if (v != 0 && !(v >= timeLimit) && (int)bars[4][i] >= 0 && time < v)
                     time = v;
               }
               // No earlier time is left, so the search ends.
               if (time == 0)
                  break;
               lower = lastLower;
               // The next pass looks only for times strictly earlier than this one.
               timeLimit = time;
            }
            for (int i=objsize - 1; i>=0; i--)
            {
               double t = bars[0][i];
               double price = bars[2][i];
               if (percentMode)
               {
                  // round the price to a step that depends on its size
                  if (price > 5000)
                     price = (long)(price / 10.0 + 0.5) * 10;
                  else if (price > 2000)
                     price = (long)(price / 5.0 + 0.5) * 5;
                  else if (price > 1000)
                     price = (long)(price / 2.0 + 0.5) * 2;
                  else if (price > 500)
                     price = (long)(price + 0.5);
                  else if (price > 200)
                     price = (long)(price * 2.0 + 0.5) / 2.0;
                  else if (price > 100)
                     price = (long)(price * 5.0 + 0.5) / 5.0;
                  else if (price > 50)
                     price = (long)(price * 10.0 + 0.5) / 10.0;
                  else if (price > 20)
                     price = (long)(price * 20.0 + 0.5) / 20.0;
                  else if (price > 10)
                     price = (long)(price * 50.0 + 0.5) / 50.0;
                  // Range entries (flag 2048) cannot start a price level row but can still be
                  // added in the inner loop below.
                  if (price < lower || price > upper || (int)bars[4][i]==2048)
                     continue;
               }
               else if (t != time)
                  continue;
               int flags = (int)bars[4][i];
               if (flags>=0)
               {
                  double units = bars[3][i];
                  double sellp = 0,buyp = 0;
                  if (percentMode)
                  {
                     if (ratio)
                        units = 1.0;
                     // Flag bit 2 counts as buy and bit 1 as sell.
                     if((flags & 2) != 0)
                        buyp += units;
                     if((flags & 1) != 0)
                        sellp += units;
                     // add up all other entries at the same price level
                     for (int k=objsize - 1; k>=0; k--)
                     {
                        if (i != k && bars[0][k] != 0 && !(bars[4][k]<0))
                        {
                           double v = bars[2][k];
                           // round the price to a step that depends on its size
                           if (v > 5000)
                              v = (long)(v / 10.0 + 0.5) * 10;
                           else if (v > 2000)
                              v = (long)(v / 5.0 + 0.5) * 5;
                           else if (v > 1000)
                              v = (long)(v / 2.0 + 0.5) * 2;
                           else if (v > 500)
                              v = (long)(v + 0.5);
                           else if (v > 200)
                              v = (long)(v * 2.0 + 0.5) / 2.0;
                           else if (v > 100)
                              v = (long)(v * 5.0 + 0.5) / 5.0;
                           else if (v > 50)
                              v = (long)(v * 10.0 + 0.5) / 10.0;
                           else if (v > 20)
                              v = (long)(v * 20.0 + 0.5) / 20.0;
                           else if (v > 10)
                              v = (long)(v * 50.0 + 0.5) / 50.0;
                           if (v < lower || v > upper)
                              continue;
                           double u1 = bars[3][k];
                           if (ratio)
                              u1 = 1.0;
                           units += u1;
                           t = Math.max(bars[0][k],t);
                           flags = (int)bars[4][k];
                           if ((flags & 2) != 0)
                              buyp += u1;
                           if ((flags & 1) != 0)
                              sellp += u1;
                        }
                     }
                  }
                  // Range rows and NaN prices are left out of totals and the min/max price search;
                  // ties on price move the index to the later row.
                  if (flags != 2048 && price==price)
                  {
                     sumUnits += (long)units;
                     if (maxVol < units)
                        maxVol = units;
                     if (minIdx == -1 || minPrice >= price)
                     {
                        minPrice = price;
                        minIdx = j;
                     }
                     if (maxIdx == -1 || maxPrice <= price)
                     {
                        maxIdx = j;
                        maxPrice = price;
                     }
                  }

                  // Columns are mapped by idOf: 0 time, 1 price or range text, 2 units, 3 change
                  // as a fraction of the reference price, 4 sell share or side label, 6 instrument
                  // name, 7 bars[1].
                  for (int col=0; col<count; col++)
                  {
                     int kind = idOf(col);
                     String gtext = null;
                     double value = Double.NaN;
                     if (kind >= 0)
                     {
                        switch (kind)
                        {
                           case 0:
                              value = t;
                              break;
                           case 1:
                              if (flags == 2048)
                                 gtext = numberText.formatRange(price, units);
                              else
                                 value = price;
                              break;
                           case 2:
                              if (flags != 2048)
                                 value = units;
                              break;
                           case 3:
                              if (refPrice != 0 && flags != 2048)
                                 value = (price - refPrice) / refPrice;
                              break;
                           case 4:
                              if (percentMode)
                                 value = (sellp==0 ? 0 : 100.0 * sellp / (buyp + sellp));
                              else if ((flags & 0x103) != 0)
                                 gtext = ListTables.fieldNames[8][(flags & 2) != 0 ? 0 : (flags & 1) != 0 ? 1 : (flags & 0x100) != 0 ? 2 : 3];
                              break;
                           case 6:
                              gtext = inst.name;
                              break;
                           case 7:
                              value = bars[1][i];
                              break;
                        }
                        this.storeValueAt(gtext,value,j,col,tick,false);
                     }
                  }
                  if (flags<1024)
                     ++validAll;
                  ++j;
                  // In percentMode one row per level is enough, so the search moves on to the next
                  // lower level.
                  if (percentMode)
                  {
                     lastLower = lower;
                     continue levels;
                  }
               }
            }
            // This is reached when no entry in the band produced a row, or after every entry at
            // the chosen time in time mode.
            lastLower = lower;
         }
      }
      this.minIndex = minIdx;
      this.maxIndex = maxIdx;
      this.totalValue = (long)sumUnits;
      this.validCount2 = validAll;
      // Example: a largest volume of 500 gives maxValue 8000, so getRawValue returns 0.0625 for a
      // cell of 500.
      this.maxValue = (long)maxVol << 4;
      this.validCount = j;
      dirty = true;
      return j > 0;
   }

   /**
    * Lists the rows of source3 from last to first whose price (data[1]) is neither NaN nor zero
    * and whose key (data[0]) lies within lowPrice..highPrice, tracking the largest data[3] and the
    * smallest data[4] for highlighting. If source3 is null, no rows are produced and the indices
    * are left unchanged.
    */
   boolean calcRange(Instrument index, long tick)
   {
      // This local shadows the column count field, so the column loop uses this.count.
      int count = 0;
      if (source3 != null)
      {
         double[][] data = source3.data;
         int objsize = source3.length;
         if (rowCapacity < objsize)
            ensureCapacity(objsize,colCapacity);
         int maxIdx = -1,minIdx = -1;
         double maxValue = 0;
         double minValue = 0;

         if (data[0] != null)
         {
            for (int i=objsize - 1; i>=0; i--)
            {
               double p1 = data[0][i];
               double price = data[1][i];
               if (price != price)
                  continue;
               if (price == 0)
                  continue;
               if (!(p1 >= lowPrice && p1 <= highPrice))
                  continue;
               double v = data[3][i];
               double v2 = data[4][i];
               if (v == v && (maxIdx == -1 || v > maxValue))
               {
                  maxIdx = count;
                  maxValue = v;
               }
               if (v2 == v2 && (minIdx == -1 || v2 < minValue))
               {
                  minIdx = count;
                  minValue = v2;
               }
               for (int col=0; col<this.count; col++)
               {
                  double value = Double.NaN;
                  String gtext = null;
                  int kind = idOf(col);
                  if (kind >= 0)
                  {
                     switch (kind)
                     {
                        case 0:
                           gtext = index.name;
                           break;
                        case 1:
                           value = (double)p1;
                           break;
                        case 2:
                           // Fractional part of the key scaled by a million. Example: 12.000345
                           // gives about 345.
                           value = 1000000.0 * (p1 - (long)p1);
                           break;
                        case 3:
                           value = (double)data[2][i];
                           break;
                        case 4:
                           value = (double)v;
                           break;
                        case 5:
                           value = (double)v2;
                           break;
                        case 6:
                           value = (double)price;
                           break;
                        case 7:
                           value = (double)data[5][i];
                           break;
                        case 8:{
                           // The change is taken against the previous source row, even if that row
                           // was filtered out; the first source row has no predecessor and gets
                           // NaN. Example: 105 after 100 gives 0.05.
                           double p = (i == 0 ? 0.0 : data[1][i - 1]);
                           if (p == p && p != 0)
                              value = (double)((price - p) / p);
                           else
                              value = Double.NaN;
                           break;}
                     }
                     this.storeValueAt(gtext,value,count,col,tick,false);
                  }
               }
               ++count;
            }
         }
         this.minIndex = minIdx;
         this.maxIndex = maxIdx;

      }
      this.validCount = count;
      return count != 0;
   }

   boolean calcNone(Instrument index, long index1)
   {
      return false;
   }

   /**
    * Lists bar entries newest first: type 11 keeps only flag 256, type 12 keeps only range entries
    * (flag 2048), and other types keep every entry with a nonzero time. When shown is set, it adds
    * a summary row after the last entry.
    */
   boolean calcBars(Instrument instrument, long tick)
   {
      double[][] bars = instrument.labelValues;
      int size = instrument.count;
      int rows = size + (shown ? 4 : 0);
      if (rowCapacity < rows)
         ensureCapacity(rows,colCapacity);
      if (cacheRefs == null || cacheRefs.length < rows)
         cacheRefs = new GlyphRun[this.rowCapacity];
      Engine engine = Config.engine;
      double totalValue1 = 0.0,totalValue2 = 0.0;
      int summaryCol1 = -1,summaryCol2 = -1;
      Instrument obj2;
      int total = 0;
      boolean onlyLast = (columnType == 12);
      if (engine != null )
      {
         for (int i=size-1; i >= 0; --i)
         {
            int flags = (int)bars[4][i];
            if(bars[0][i]==0 || columnType == 11 && flags!=256 || onlyLast && flags!=2048 )
               continue;
            String code;
            // Each entry names its own instrument through textItems when present, or falls back to
            // the parent instrument's name.
            if(instrument.textItems != null && instrument.textItems.length > i)
               code = instrument.textItems[i];
            else
               code = instrument.name;
            // Engine lookup for the per-entry code; a null code gives no instrument.
            obj2 = (Instrument)(code==null ? null : engine.getItem(instrument.typeIndex,code));
            for (int col=0; col<count; col++)
            {
               int kind = idOf(col);
               String gtext = null;
               double value = Double.NaN;
               if (kind >= 0)
               {
                  switch (kind)
                  {
                     case 0:
                        value = bars[0][i];
                        break;
                     case 1:
                        if(!onlyLast)
                        {
                           if(flags == 2048)
                              gtext = numberText.formatRange(bars[2][i], bars[3][i]);
                           else
                              value = bars[2][i];
                        }
                        break;
                     case 2:
                        if(!onlyLast)
                        {
                           value = bars[3][i];
                           if(value==value)
                              totalValue1+=value;
                           // The column is remembered so that the summary row can place the total
                           // there.
                           summaryCol1 = col;
                        }
                        break;
                     case 3:
                        // Change against the entry instrument's reference price; NaN when there is
                        // no instrument or its reference price is zero.
                        value = (obj2==null ? 0 : obj2.referencePrice());
                        if (value != ((double)0))
                           value = (bars[2][i] - value) / value;
                        else
                           value = Double.NaN;
                        break;
                     case 4:
                        if(onlyLast)
                           gtext = numberText.formatRange(bars[2][i], bars[3][i]);
                        else
                           gtext = ListTables.fieldNames[8][this.columnType==11 ? 2:3];
                        break;
                     case 5:
                        if(!onlyLast)
                        {
                           // Value as units times price; NaN products are left out of the total.
                           value = bars[3][i] * bars[2][i];
                           if(value==value)
                              totalValue2+=value;
                           summaryCol2 = col;
                        }
                        break;
                     case 6:
                        gtext = code;
                        if(cacheRefs != null)
                           cacheRefs[total] = obj2 == null ? new GlyphRun(instrument.typeIndex,code) : obj2;
                        break;
                     case 7:
                        value = bars[1][i];
                        break;
                  }
                  // Range rows in the full listing blank the change, side and value columns.
                  if(flags == 2048 && !onlyLast && kind>=3 && kind<6)
                  {
                     value = Double.NaN;
                     gtext = null;
                  }
                  this.storeValueAt(gtext,value,total,col,tick,false);
               }
            }
            ++total;
         }
      }
      // summary row with the column totals
      if(shown && total >= 0)
      {
         // Totals go in row total, one past the last entry, and validCount does not include it.
         if(summaryCol1 >= 0)
            this.storeValueAt(null,totalValue1,total,summaryCol1,tick,false);
         if(summaryCol2 >= 0)
            this.storeValueAt(null,totalValue2,total,summaryCol2,tick,false);
      }
      this.validCount = total;
      return total>0;
   }

   @Override
   public GlyphRun getRootNode()
   {
      return Config.engine.findExisting(this);
   }

   @Override
   public double getRawValue(int row, int column)
   {
      double val = 0;
      if (columnType == 10)
      {
         long maxValue = this.maxValue;
         double[][] valueCache = this.valueCache;
         if (maxValue > 0 && row>=0 && row < valueCache.length && column >= 0)
            val = (double)valueCache[row][column] / maxValue;
      }
      return val;
   }

   @Override
   public GlyphRun getSeries(int kind)
   {
      if(cacheRefs == null || (this.columnType != 11 && this.columnType != 12))
         return selected;
      else
         return kind >= 0 && kind<validCount ? cacheRefs[kind] : null;
   }
}
