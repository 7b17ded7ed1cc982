/*
 * Keeps the live market state of one instrument: numbered slots in values, stats, ratios, bands
 * and counters; trade entries in labelValues; order entries in pending4; and bar tables chosen by
 * series type. applyTick, recordQuote, recordSeries and recordBar take incoming data and change
 * state while holding the static lock, which every instance shares. recordEntry and recordValue
 * fold observations into the bar tables, rolling daily bars into weekly and monthly bars and
 * intraday bars into a roll-up. recalc and updatePrices then derive changes, ratios, market value
 * and band figures from the stored values. touch resets the live state, and several updaters set
 * version from Engine.nextSequence after a change.
 */
package com.quarania.and;

import java.util.Calendar;

/**
 * Relies on fields, flagsA, flagsB, name, typeIndex, allocateFlags and setAll, none of which is
 * declared here, so they come through BaseEntry.
 */
public class Instrument extends BaseEntry {
  /**
   * Global switch. It changes the key column in hook, the volume scaling in applyBar, and how many
   * rows storeRow writes for code 's', including whether it marks row types.
   */
  public static boolean legacyMode;
  /**
   * Period codes. periodIndex turns a code into its position, and recalc and updatePrices use that
   * position to index ratios; for example, code 26 is position 3.
   */
  public static int[] periods = new int[]{1, 4, 13, 26, 52, 100, 101};
  /**
   * Static, so every Instrument synchronizes on this one object and updates to different
   * instruments never run at the same time.
   */
  protected static Object lock = new Object();
  /**
   * Passed whole to the engine by load and returned by getMask; the constructor sizes the flag
   * storage by its length.
   */
  static final char[] symbols = new char[]{
    's', 'c',
    's', 'b',
    's', 'f',
    's', 'p',
    's', 'r',
    's', 'd',
    's', 't',
    's', 'h',
    's', 'v',
    's', 's',
    's', 'n',
    's', 'l',
    's', 'x',
    's', '3',
    's', '4',
    's', '5',
    's', '6',
    's', '7',
    's', '8',
    's', '9',
    's', 'I',
    's', 'A',
    's', 'O',
    's', 'w',
    's', 'k',
    's', 'q',
    's', 'j',
    's', 'o'
  };
  /**
   * Bit that recordBar tests in a trade flag to decide whether the quantity is counted into
   * values[17].
   */
  public static int flagMask = 2;
  /**
   * Row of tables that receives each period's price ratio; recalc and updatePrices write it.
   */
  public static int ratioRow = 9;
  /**
   * Row of tables that holds the entry count getAdjustedValue uses for blending; it is also the
   * highest tables row storeRow writes for code 'r'.
   */
  public static int countRow = 7;
  /**
   * Sizes dailyRows, and storeRow writes rows 0 through this value minus one for code 'd'.
   */
  public static int depthCount = 5;
  /**
   * Index in stats where the market value (price times multiplier times stats[8]) is stored.
   */
  public static int valueRow = 31;
  public static int slotB = 2;
  /**
   * Indices into fields for subtitle, name, period name and code text.
   */
  public static int subtitleRow = 3;
  public static int nameRow = 4;
  public static int periodRow = 5;
  public static int codeRow = 6;
  public static int slotY = 7;
  public static int slotX = 87;
  static final int[] lengths = new int[]{12, 17, 0, 12, 8, 14, 4, 17, 24, 8, 6, 4, 6, 5, 4};
  static final int[] thresholds = new int[]{10, 16, 54, 31, 14, 9, 17, 12, 8, 6, 4, 6, 5, 4};

  /**
   * Rows 0 to 3 are filled by storeRow for codes 'v' and 's'; ensureDerived adds rows 4 and 5 as
   * weekly and monthly bucket keys.
   */
  public double[][] tickData;
  /**
   * Indexed [table][0 = formatted description, 1 = raw key][status], filled by storeLabel.
   */
  public String[][][] labels;
  /**
   * Indexed [table][column 0..31][status]; findLabel matches column 0 against an id and needs
   * column 1 to be 1.
   */
  public double[][][] labelData;
  public double[] auxValues;
  public OrderList auxTable;
  public boolean active;
  public String label;
  public boolean notifyStart;
  public boolean notifyStop;
  public boolean notifyFill;
  public boolean hasSignal;
  public boolean hasAltSignal;
  public boolean notifyAltFill;
  public String shortName;
  public double maxTime;
  /**
   * Order records kept by hook, matched on their key values; onLink removes them.
   */
  public OrderList updates;
  public long baseStamp;
  public long version;
  public long loadStamp;
  /**
   * Underlying instrument; its lastPrice drives values[41] in updateRatio and recalc, and
   * getLastValue returns it.
   */
  public Instrument parent4;
  /**
   * getValueAt falls back to this instrument when its own extraRows cell is missing or zero.
   */
  public Instrument fallback;
  public ObjectArrayList notes;
  /**
   * Ascending ids above 2000, ending at the first zero, with notes holding the matching text at
   * the same positions.
   */
  public int[] sortedIds;
  public String firstNote;
  public double[][][] dailyRows;
  public double[][] extraRows;
  public String[] textItems;
  /**
   * Ten (price, quantity, extra) triples built by rankPending; valuesFor returns it for code 9.
   */
  public double[] rankedValues;
  double[] rankScratch;
  /**
   * Highest trade sequence seen. recordBar searches for an existing entry to amend only when the
   * incoming sequence is not above it.
   */
  public long lastStamp;
  /**
   * Highest sequence written straight into intradayBars; an older sequence makes recordBar rebuild
   * the minute through recordValue instead.
   */
  long lastWeekStamp;
  /**
   * Number of used rows in labelValues; insertSorted lowers it when it prunes old rows.
   */
  public int count;
  /**
   * Set through onFlag. At 3 or more, recalc and updatePrices measure targets against lastPrice
   * instead of the reference price.
   */
  protected int kind;
  /**
   * One past the last filled slot of the intraday table (series 4) and of the daily table (series
   * 1).
   */
  protected int lastIndexFour;
  public int lastIndexOne;
  double lastLevel;
  public OrderList childUpdates;
  public ObjectArrayList children;
  public boolean started;
  public boolean ready;
  /**
   * Created on first use and passed to Config.bucketTime, so bucket keys from recordValue,
   * recordEntry and ensureDerived share one calendar.
   */
  protected Calendar calendar;
  public double minValue;
  public double maxValue;
  public double[] counters;
  public double[] values;
  public double[] stats;
  public double[] bands;
  /**
   * Multiplier from applyTick (0 is turned into 1) that recordBar applies when adding price times
   * quantity to values[7].
   */
  double baseFactor;
  public double[] ratios;
  /**
   * Thirteen rows per period column: row 0 is the period code, row 1 the reference price, rows 2
   * to 4 are read as high, low and another base, countRow holds counts and ratioRow holds ratios.
   */
  public double[][] tables;
  public double[][] labelValues;
  /**
   * Seven parallel columns: 0 ordering stamp n, 1 sequence, 2 bucketed time, 3 price, 4 quantity,
   * 5 side, 6 extra. A zero time ends the used part.
   */
  public double[][] pending4;
  /**
   * Bar tables with eight rows each: 0 bucketed time, 1 close, 2 open, 3 high, 4 low, 5 volume, 6
   * extra, 7 sequence. currentChart maps series 1, 4, 5, 7 and 8 onto them.
   */
  public double[][] dailyBars;
  public double[][] intradayBars;
  public double[][] intradayRollup;
  public double[][] weeklyBars;
  public double[][] monthlyBars;
  /**
   * Slots: 0 and 1 hold the last ask and bid, 2 the tick direction, 3 and 4 the last bid and ask
   * moves, 5 and 6 the target differences.
   */
  public double[] diffs;
  public boolean isIndex;
  public int type;
  /**
   * -1 for index instruments and 0 otherwise. At 0 or above it turns on the 20-minute look-ahead
   * check in recordValue, and recordBar passes it to insertSorted as the pruning stamp column.
   */
  public int searchFlag;
  public boolean needsLoad;
  /** Row limit of the quote; AppConstants.buildSymbolEntry sets 16 for kind 6. */
  public int rowLimit;

  public Instrument self() {
    return this;
  }

  /**
   * Rolls one observation into the bar of the given series type and fans it
   * out to the coarser series (1 into 7 and 8, 4 into 5).
   */
  private void recordValue(int seriesType, double time, double close, double volume, double extra, double seq,
                           double marker, double open, double high, double low, double date, boolean isAbsolute) {
    // The slot is found by the bucketed time. The roll-up branch buckets source rows the same way,
    // so equal keys mean the same bar.
    double[][] table = currentChart(seriesType);
    if (calendar == null) {
      calendar = Config.newCalendar();
    }
    double current = Config.bucketTime(time, seriesType, calendar);
    int slot = findSlot(table[0], current);
    this.maxTime = MathUtil.max(current, this.maxTime);
    // When the bucket already has a row it is rebuilt in place. When it has none, a non-negative
    // marker makes recordEntry insert one; a negative marker drops the observation.
    if (slot >= 0) {
      // A daily bar takes the given close but copies open, high, low and the volume column from
      // values[3..6].
      if (seriesType == 1) {
        table[1][slot] = close;
        table[2][slot] = this.values[3];
        table[3][slot] = this.values[4];
        table[4][slot] = this.values[5];
        table[5][slot] = this.values[6];
        table[6][slot] = extra;
        table[0][slot] = current;
      } else {
        double lastClose = 0.0;
        if (seriesType == 4) {
          // A sequence older than the slot's stored one, or a date after the bucket, means stale
          // data.
          if (seq < table[7][slot] || date > current) {
            return;
          }
          int entries = this.count;
          if (searchFlag >= 0) {
            // The fractional part of the bucket key holds HHMM. For a fraction of .0930: .0930 ×
            // 10000 = 930, where the +0.01 guards against rounding to 929; this gives hour 9 and
            // minute 30.
            int hhmm = (int) ((current - (int) current) * 10000.0 + 0.01);
            int minute = hhmm % 100;
            int hour = hhmm / 100;
            for (int k = entries - 1; k >= 0; k--) {
              if (labelValues[1][k] > 0.0) {
                // Entry times are HHMMSS, and dividing by 100 gives HHMM. With the bar at 9:30, an
                // entry at 94512 gives 945: 45 − 30 + 0 × 60 = 15, which passes; 95500 gives 25
                // and ends the rebuild.
                int entryTime = (int) (labelValues[0][k] + 0.01) / 100;
                int entryHour = entryTime / 100;
                // trades more than 20 minutes ahead of the bar: leave it alone
                if (entryTime % 100 - minute + (entryHour - hour) * 60 > 20) {
                  return;
                }
              }
            }
          }
          int hhmm = (int) ((current - (int) current) * 10000.0 + 0.01);
          int end = hhmm * 100 + 60;
          // The window covers one minute of HHMMSS times: for hhmm 930 it is [93000, 93060).
          int start = hhmm * 100;
          low = 0.0;
          high = 0.0;
          volume = 0.0;
          double first = 0.0;
          double maxSeq = 0.0;
          open = 0.0;
          // The scan runs from the newest entry backwards. first ends up as the newest non-zero
          // price and becomes the close; open ends up as the last matching entry scanned, which is
          // the oldest, and becomes the open.
          for (int k = entries - 1; k >= 0; k--) {
            if (labelValues[0][k] >= start && labelValues[0][k] < end) {
              int entryFlag = (int) labelValues[4][k];
              if (labelValues[1][k] > 0.0 && entryFlag >= 0 && entryFlag < 256) {
                open = labelValues[2][k];
                if (open != 0.0) {
                  if (first == 0.0) {
                    first = open;
                    low = open;
                    high = open;
                  } else {
                    high = MathUtil.max(open, high);
                    low = MathUtil.min(open, low);
                  }
                }
                if (maxSeq < labelValues[1][k]) {
                  maxSeq = labelValues[1][k];
                }
                volume += labelValues[3][k];
              }
            } else if (maxSeq != 0.0) {
              break;
            }
          }
          // Nothing is written unless a non-zero price was found in the minute.
          if (first > 0.0) {
            table[2][slot] = open;
            table[3][slot] = high;
            table[4][slot] = low;
            table[5][slot] = volume;
            table[6][slot] = 0.0;
            table[1][slot] = first;
            table[7][slot] = maxSeq;
          }
          // Zeroed so the roll-up call made after this rebuild carries no extra value.
          extra = 0.0;
        } else if (seriesType == 7 || seriesType == 5 || seriesType == 8) {
          double[][] source;
          if (seriesType == 5) {
            source = this.intradayBars;
          } else {
            source = this.dailyBars;
          }
          double rollOpen = 0.0;
          double rollHigh = 0.0;
          double rollLow = 0.0;
          double rollVolume = 0.0;
          int k = source[0].length - 1;
          boolean found = false;
          extra = 0.0;
          // Example for two daily rows in one week, older O10 H12 L9 C11 and newer O11 H13 L10
          // C12. The newer row seeds high 13, low 10 and close 12. The older row makes open 10 and
          // low 9 and keeps close 12, giving O10 H13 L9 C12.
          for (; k >= 0; k--) {
            if (!(source[0][k] <= 0.0)) {
              if (MathUtil.abs(Config.bucketTime(source[0][k], seriesType, calendar) - current) < 1e-05) {
                double rowOpen = source[2][k];
                double rowHigh = source[3][k];
                double rowLow = source[4][k];
                double rowClose = source[1][k];
                extra = source[6][k];
                if (rowOpen != 0.0) {
                  rollOpen = rowOpen;
                }
                if (!found && rowClose != 0.0) {
                  rollHigh = rowHigh != 0.0 ? rowHigh : rowClose;
                  if (rowLow == 0.0) {
                    rowLow = rowClose;
                  }
                  found = true;
                } else {
                  rollHigh = rowHigh != 0.0 ? MathUtil.max(rollHigh, rowHigh) : rollHigh;
                  if (rowLow != 0.0) {
                    rowLow = MathUtil.min(rollLow, rowLow);
                    rowClose = lastClose;
                  } else {
                    rowLow = rollLow;
                    rowClose = lastClose;
                  }
                }
                rollVolume = source[5][k] + rollVolume;
                lastClose = rowClose;
                rollLow = rowLow;
              } else if (found) {
                break;
              }
            }
          }
          if (found) {
            table[2][slot] = rollOpen;
            table[3][slot] = rollHigh;
            table[4][slot] = rollLow;
            table[1][slot] = lastClose;
            table[0][slot] = current;
            table[5][slot] = rollVolume;
            table[6][slot] = extra;
          }
        }
      }
      // The cascade runs after this level's row is written, so the coarser rebuild reads the
      // updated finer row.
      if (seriesType == 1 || seriesType == 4) {
        this.recordValue(seriesType == 1 ? 7 : 5, current, close, volume, extra, seq, marker, open, high, low, date, isAbsolute);
        if (seriesType == 1) {
          this.recordValue(8, current, close, volume, extra, seq, marker, open, high, low, date, isAbsolute);
        }
      }
    } else if (marker >= 0.0) {
      this.recordEntry(seriesType, current, close, open, high, low, volume, extra, seq, isAbsolute, (int) date);
    }
  }

  /**
   * True when {@code v} is neither zero nor NaN.
   */
  public static boolean isValid(double v) {
    return (v != 0.0) && (v == v);
  }

  /**
   * True when {@code d} and {@code d2} differ by more than 1e-5.
   */
  public static boolean differs(double d, double d2) {
    return MathUtil.abs(d - d2) > 1e-05;
  }

  public static void setLegacyMode(boolean legacy) {
    Instrument.legacyMode = legacy;
  }

  public static String labelFor(int code) {
    // Only codes 256 and 2048 have a label; any other code gives null.
    return code == 256 ? AppConstants.otcSymbol : code == 2048 ? AppConstants.itcSymbol : null;
  }

  public static int periodIndex(int i) {
    // Linear search. For example, 100 gives 5, and a code not in periods gives -1.
    for (int i2 = 0; i2 < periods.length; ++i2) if (periods[i2] == i) return i2;
    return -1;
  }

  /**
   * Rounds a buffer size up: 512 minimum, then 2048 up to 32768 in powers of
   * two, then whole 32768 blocks.
   */
  private int roundCapacity(int n) {
    // Examples: 600 gives 2048, and 32768 gives (1 + 1) × 32768 = 65536, as does 40000.
    return n < 512 ? 512
      : n < 2048 ? 2048
      : n < 4096 ? 4096
      : n < 8192 ? 8192
      : n < 16384 ? 16384
      : n < 32768 ? 32768
      : ((n / 32768) + 1) * 32768;
  }

  /**
   * Sets values[41] from the parent price. The price is the last trade, else the close, replaced
   * by the ask values[22] when positive. Type 67 with basis 100, price 5 and parent 102 gives (5 +
   * 100 − 102) / 102 ≈ 0.029. Other types leave values[41] unchanged.
   */
  public void updateRatio() {
    double price;
    if (values[1] > 0) {
      price = values[1];
    } else {
      price = values[2];
    }
    if (parent4 != null && price > 0) {
      double parentPrice = parent4.lastPrice();
      if (parentPrice > 0) {
        double basis = values[40];
        double quote = values[22];
        if (quote > 0) {
          price = quote;
        }
        if (this.type == 67 && basis > 0) {
          values[41] = (price + basis - parentPrice) / parentPrice;
        } else if (this.type == 80 && basis > 0) {
          values[41] = (basis - price - parentPrice) / parentPrice;
        }
      }
    }
  }

  public int getKind() {
    return kind;
  }

  public void updateFlags() {
    // counters[26] is the level that recordBar stores from code-1/2 information records, as value
    // / 10.
    int level = (int) counters[26];
    // Both status bits are cleared first. Levels 2–3 set 0x40 and levels 4–5 set 0x20; any other
    // level leaves both clear.
    int bits = flagsA & ~0x60;
    if (level > 1) {
      if (level == 2 || level == 3) {
        bits |= 0x40;
      }
      if (level == 4 || level == 5) {
        bits |= 0x20;
      }
    }
    flagsA = bits;
  }

  public double getRelativeGain() {
    return 0;
  }

  public double getNetChange() {
    return 0;
  }

  public int getType() {
    return type;
  }

  public String getPeriodName() {
    return fields[periodRow];
  }

  public int isTradable() {
    // Returns 1 only for type codes 73 and 89, the same types recordBar and isTradable treat
    // apart.
    return (this.type != 73 && this.type != 89) ? 0 : 1;
  }

  public double getLastValue() {
    return parent4 != null ? parent4.lastPrice() : 0;
  }

  /**
   * Midpoint of ask values[22] and bid values[20]: bid 9.9 and ask 10.1 give 10.0. A zero or NaN
   * side gives 0.
   */
  public double getMidPrice() {
    double high = values[22], low = values[20];
    return isValid(high) && isValid(low) ? (high + low) / 2 : 0;
  }

  public double getValueAt(int row, int column) {
    double r = 0;
    // Order of lookup: the own cell when its row exists and the cell is non-zero; otherwise the
    // fallback instrument; otherwise stats[10] for column 5; otherwise 0. An own zero cell with no
    // fallback returns that 0.
    if ((this.extraRows == null) || (row < 0) || (row >= this.extraRows.length) || (this.extraRows[row] == null)) {
      if (this.fallback != null) {
        r = this.fallback.getValueAt(row, column);
      } else if (column == 5 && this.stats != null) {
        r = this.stats[10];
      }
    } else if (this.extraRows[row][column] == 0.0 && this.fallback != null) {
      r = this.fallback.getValueAt(row, column);
    } else r = this.extraRows[row][column];
    return r;
  }

  public double getAdjustedValue(int index, int period, boolean clamp) {
    double r = 0;
    int num = 0;
    // Period 0 reads the live value directly. Other periods map the value index onto a tables row:
    // indices 3–7 subtract 2 and the rest subtract 1, so index 4 reads row 2. Indices outside 0–11
    // are sent to row 11.
    if (period == 0) r = values[index];
    else {
      int row = index - (index >= 3 && index <= 7 ? 2 : 1);
      if (row < 0 || row >= 12) row = 11;
      for (int i = 0; tables[row] != null && i < tables[row].length; ++i) {
        // Finds the column whose period code in row 0 equals the request, and takes its value and
        // its count from countRow.
        if (tables[0][i] == period) {
          num = (int) tables[countRow][i];
          r = tables[row][i];
          break;
        }
      }
      // The clamp applies only with live entries (count > 0) and a positive, non-NaN period value.
      // Row 2 returns at least the current high values[4], row 3 at most the current low
      // values[5], and rows other than 2 to 5 return unchanged.
      if (this.count > 0 && clamp && r == r && r > 0) {
        switch (row) {
          case 2:
            if (isValid(this.values[4]))
              return MathUtil.max(r, this.values[4]);
          case 3:
            if (isValid(this.values[5]))
              return MathUtil.min(r, this.values[5]);
            break;
          case 4:
          case 5:
            break;
          default:
            return r;
        }
        // Rows 4 and 5 blend the live value in as one more sample. With num 4, r 100 and values[6]
        // 150 this gives (150 + 400) / 5 = 110.
        if (num > 0 && isValid(this.values[row + 2])) r = (this.values[row + 2] + r * num) / (num + 1);
      }
    }
    return r;
  }

  /**
   * Linear lookup of {@code reqTime} in a zero-terminated time column,
   * matching within 1e-5; -1 when not found.
   */
  int findSlot(double[] dArray, double reqTime) {
    int slot = -1;
    if (dArray != null) {
      for (int i = 0, n = dArray.length; i < n; i++) {
        double t = dArray[i];
        // A zero time ends the used part, so rows after the first zero are never matched; callers
        // keep used rows packed at the front.
        if (t == 0) break;
        if ((reqTime >= t && reqTime - t < 1.0E-5D) || (t > reqTime && t - reqTime < 1.0E-5D)) {
          slot = i;
          break;
        }
      }
    }
    return slot;
  }

  /**
   * Returns the first free slot or the slot where both columns match their
   * keys within 1e-5; -1 when the columns are full without a match.
   */
  int findSlotPair(double[] dArray, double reqTime1, double[] dArray2, double reqTime2) {
    int slot = -1;
    for (int i = 0; i < dArray.length; i++) {
      // A free slot or a match on both keys, whichever comes first, ends the search; recordSeries
      // keys order entries by bucketed time and side.
      if (dArray[i] == 0 || MathUtil.abs(dArray[i] - reqTime1) < 1.0E-5D && MathUtil.abs(dArray2[i] - reqTime2) < 1.0E-5D) {
        slot = i;
        break;
      }
    }
    return slot;
  }

  /**
   * Finds the insert position for {@code key} in the sorted column
   * {@code arrays[timeKey]} and opens a zeroed row there. Full buffers either
   * drop rows older than about 21 minutes (when {@code stampColumn} holds
   * times and is at least 1024 long) or grow every column.
   */
  protected int insertSorted(double[][] arrays, int timeKey, double key, int columns, String[] items, double stamp,
                             int stampColumn, int filled) {
    double[] keys = arrays[timeKey];
    int startPos;
    if (keys != null) {
      // With filled -1 the used length is one past the last non-zero key: keys [5, 7, 9, 0] give
      // 3.
      if (filled == -1) {
        filled = 0;
        for (int i = keys.length - 1; i >= 0; i--) {
          if (keys[i] != 0) {
            filled = i + 1;
            break;
          }
        }
      }
      int oldLen = keys.length;
      if (filled >= oldLen) {
        // Pruning is tried only when a stamp column is given and holds at least 1024 rows. Other
        // full buffers always grow.
        if (stampColumn >= 0 && arrays[stampColumn].length >= 1024) {
          int num = 0;
          int oldest = 0;
          // Stamps are HHMMSS, and dividing by 100 gives HHMM; for example, 101500 becomes 1015,
          // read as hour 10, minute 15.
          int now = (int) (0.01 + stamp) / 100;
          int nowHour = now / 100;
          int nowMinute = now % 100;
          // Scanning back from the newest row, num becomes one past the newest row more than 21
          // minutes old, and oldest one past the newest row more than 30 minutes old. At 10:15
          // with rows at 9:40, 9:50, 10:00 and 10:10 this gives num 2 and oldest 1.
          for (int i = arrays[stampColumn].length - 1; i >= 0; i--) {
            if (arrays[stampColumn][i] != 0) {
              int entry = (int) (arrays[stampColumn][i] + 0.01) / 100;
              int entryHour = entry / 100;
              int minutes = nowMinute - entry % 100 + (nowHour - entryHour) * 60;
              if (minutes > 30) {
                oldest = i + 1;
                break;
              }
              if (num == 0 && minutes > 21)
                num = i + 1;
            }
          }
          // Rows are dropped only if some row is over 30 minutes old. The first num rows of every
          // column and item are then shifted out, the tail is zeroed and count falls by num.
          if (oldest > 0) {
            for (int i = 0; i < columns; i++) {
              System.arraycopy(arrays[i], num, arrays[i], 0, arrays[i].length - num);
              for (int j = num - 1; j >= 0; j--) {
                arrays[i][arrays[i].length - num + j] = 0;
              }
            }
            if (items != null) {
              for (int j = 0; j < items.length; j++) {
                items[j] = j + num < items.length ? items[j + num] : null;
              }
            }
            this.count -= num;
            // The retry passes stamp column -1, so it cannot prune again; it grows the buffer if
            // the rows are still full.
            return insertSorted(arrays, timeKey, key, columns, items, 0.0, -1, filled - num);
          }
        }
        // The grown text array is copied from textItems and stored back there, so a caller passes
        // textItems as items. Only the first columns arrays are replaced.
        int target = roundCapacity(oldLen + 1);
        if (items != null && items.length < target) {
          items = new String[target];
          System.arraycopy(this.textItems, 0, items, 0, this.textItems.length);
          this.textItems = items;
        }
        double[][] dd = new double[columns][];
        for (int z = columns - 1; z >= 0; z--) {
          dd[z] = new double[target];
          System.arraycopy(arrays[z], 0, dd[z], 0, arrays[z].length);
        }
        for (int z = columns - 1; z >= 0; z--) {
          arrays[z] = dd[z];
        }
      }
      double[] colA = arrays[timeKey];
      int pos = filled - 1;
      startPos = filled;
      // Walks back past keys at least 1e-5 above the new key, so the new row lands after equal
      // keys. For keys [5, 7, 9] and key 7 this gives position 2, and 9 moves to 3.
      while (pos >= 0 && !(colA[pos] < 1.0E-5D + key)) {
        startPos = pos;
        pos--;
      }
      // For a middle insert, rows from the position upward shift one place up, the text moves with
      // them and the opened row is zeroed. An append just returns the next free position.
      if (startPos < filled) {
        for (int i = filled - 1; i >= startPos; i--) {
          for (int j = columns - 1; j >= 0; j--) {
            arrays[j][i + 1] = arrays[j][i];
          }
        }
        if (items != null) {
          System.arraycopy(items, startPos, items, startPos + 1, filled - startPos);
          items[startPos] = null;
        }
        for (int i = 0; i < columns; i++) {
          arrays[i][startPos] = 0;
        }
        return startPos;
      }
      return startPos;
    }
    // With no key column yet, every column gets a new 512-entry array and the first row is
    // position 0.
    startPos = 0;
    for (int z = columns - 1; z >= 0; z--) {
      arrays[z] = new double[512];
    }
    return startPos;
  }

  public void ensureDerived(char d) {
    // Only codes 'v' and 's' with tick times present. Rows 4 and 5 are rebuilt whole on every
    // call, holding each time's weekly and monthly bucket key.
    if (tickData != null && tickData[0] != null && (d == 'v' || d == 's')) {
      if (calendar == null) {
        calendar = Config.newCalendar();
      }
      double[] d0 = tickData[0];
      int length = d0.length;
      double[] calendarTime2 = new double[length];
      double[] calendarTime3 = new double[length];
      for (int j = 0; j < length; j++) {
        calendarTime2[j] = Config.bucketTime(d0[j], 7L, calendar);
        calendarTime3[j] = Config.bucketTime(d0[j], 8L, calendar);
      }
      tickData[4] = calendarTime2;
      tickData[5] = calendarTime3;
    }
  }

  public void storeRow(char code, double[] data, int ins, boolean divideBy4) {
    // x2 is the required capacity, y2 the highest row written, and z2 the divisor for rows 1 to 3.
    int x2 = 1, y2 = 0, z2;
    int rowType = 0;
    double[][] a;
    if (tickData == null && (code == 'v' || code == 's'))
      tickData = new double[6][];
    // 'v' writes rows 0–1 with row-type marker 1. 's' writes rows 0–1 (0–3 in legacyMode); its
    // capacity is 128, or the next multiple of 128 above ins, so 300 gives 384.
    if (code == 'v') {
      a = tickData;
      x2 = 128;
      rowType = 1;
      z2 = 1;
      y2 = 1;
    } else if (code == 's') {
      a = tickData;
      if (legacyMode) y2 = 3;
      else y2 = 1;
      rowType = 2;
      if (ins < 128) {
        x2 = 128;
        z2 = 1;
      } else {
        x2 = (ins / 128 + 1) * 128;
        z2 = 1;
      }
    } else if (code == 'r') {
      a = tables;
      y2 = countRow;
      ins = periodIndex((int) data[0]);
      z2 = 100;
      x2 = 8;
    } else if (code == 'd') {
      // 'd' selects dailyRows[1] when divideBy4 is set and dailyRows[0] otherwise.
      if (dailyRows == null) {
        dailyRows = new double[2][depthCount + 4][];
      }
      a = dailyRows[divideBy4 ? 1 : 0];
      y2 = depthCount - 1;
      x2 = 32;
      z2 = 1;
    } else {
      z2 = 1;
      y2 = 0;
      a = null;
    }
    // An index past the capacity grows it. For 'd' with ins 40: 32 + (40 / 32 + 1) × 32 = 96.
    if (ins >= x2) x2 += ((ins / 32) + 1) * 32;
    if (a != null) {
      // Every row of the target array is grown to at least x2, keeping its contents; null rows are
      // created.
      for (int i = 0; i < a.length; i++) {
        if (a[i] == null || a[i].length < x2) {
          double[] d4 = a[i];
          double[] grown = new double[x2];
          if (d4 != null)
            System.arraycopy(d4, 0, grown, 0, d4.length);
          a[i] = grown;
        }
      }
      if (a[0] != null && ins >= 0 && ins <= a[0].length) {
        int i2 = 0;
        // Outside legacyMode, 's' rows are placed after the last row that holds a date-like time
        // and 'v' marker 1, so they follow the 'v' rows.
        if (!legacyMode && code == 's' && a[3] != null) {
          for (int i = 0; i < x2; i++)
            if (a[0][i] > 1.9000101E07 && a[3][i] == 1.0) {
              i2 = i + 1;
            }
        }
        for (int i = 0; i <= y2; i++) {
          // divideBy4 quarters the value written to row 4.
          a[i][ins + i2] = divideBy4 && i == 4 ? data[i] / 4.0D : data[i];
          if (i == 0) {
            if (code != 'v' && code != 's') {
              if (code == 'd') {
                // The last two digits of a date-like value are replaced by 01, which keeps its
                // year and month.
                int date = (int) a[i][ins];
                if (date > 19000101) a[i][ins] = date / 100 * 100 + 1;
              }
            } else if (!legacyMode) {
              if (a[3] == null) {
                a[3] = new double[x2];
              }
              // Row type: 1 for 'v'; for 's', 3 when data[0] is below 1 and 2 otherwise.
              a[3][ins + i2] = rowType == 2 ? data[i] < 1.0D ? 3 : 2 : rowType;
            }
          }
          // Only 'r' has a divisor. Rows 1 to 3 are divided by 100, so 12345 becomes 123.45.
          if (z2 > 1 && i >= 1 && i < 4) a[i][ins] /= (double) z2;
        }
      }
    }
  }

  public void updatePrices(double price, double position, double rate, double close) {
    double mantissa = stats[8];
    // A recorded tick time in values[14] gives the stored close and last price priority over the
    // arguments. Otherwise a given close fills only an empty values[2], and a positive price
    // replaces values[1].
    int higherPriority = (values[14] > 0) ? 1 : 0;
    if (higherPriority != 0 && values[2] == values[2] && values[2] != 0) close = values[2];
    else if (close == close && values[2] == 0) {
      values[2] = close;
    } else close = values[2];
    if (higherPriority != 0 && values[1] == values[1] && values[1] != 0) price = lastPrice();
    else if (price == price && price > 0) {
      values[1] = price;
    } else if (price == 0.0) price = values[1];
    // With no price, the close stands in. Price 110 against close 100 gives change 10, ratio 0.1
    // and values[11] 1000.
    if (price == 0.0 && close == close && close > 0) price = close;
    double marketValue;
    if (price == price && price != 0) {
      if (close != 0) {
        values[9] = price - close;
        values[8] = (price - close) / close;
        values[11] = 100.0 * values[9];
      }
      double expo = stats[19];
      // A NaN or zero multiplier counts as 1; market value is multiplier × stats[8] × price.
      marketValue = (expo != expo || expo == 0 ? 1.0 : expo) * mantissa * price;
      stats[valueRow] = marketValue;
      // For the first eight period columns with a positive reference price: reference 80 and price
      // 100 give 0.25, written to tables[ratioRow] and to ratios at the period's position.
      for (int i = 0; i < 8; i++) {
        if (tables[0] != null && tables[1] != null && tables[1][i] == tables[1][i] && tables[1][i] > 0) {
          int days = periodIndex((int) tables[0][i]);
          if (days >= 0) {
            ratios[days] = tables[ratioRow][i] = (price - tables[1][i]) / tables[1][i];
          }
        }
      }
      expo = stats[20];
      if (expo != expo || expo == 0) {
        expo = 1.0;
      }
      if (stats[13] > 0 && price > 0) {
        stats[32] = expo * stats[13] / price;
      }
    } else marketValue = 0;
    // With tick priority the stored values[6] is kept. A NaN position leaves values[6], ratios[26]
    // and the rate in values[16] unchanged.
    if (higherPriority != 0) {
      position = values[6];
    } else if (position == position) {
      values[6] = position;
    }
    if (position == position) {
      ratios[26] = position > 0 && mantissa > 0 && mantissa == mantissa ? position / mantissa : Double.NaN;
      values[16] = rate;
    }
    double d3, d4, d5;
    d4 = bands[4];
    d3 = bands[3];
    d5 = bands[2];
    // Band ratios divide the market value by bands[4], bands[2] and bands[3] when those are
    // non-zero and not NaN; bands[25] relates bands[4] to stats[8].
    if (d4 == d4 && d4 != 0) {
      bands[25] = d4 / mantissa;
      if (d4 > 0) {
        bands[26] = marketValue / d4;
      }
    }
    if (d5 == d5 && d5 != 0) {
      bands[30] = marketValue / d5;
    }
    if (d3 == d3 && d3 != 0) {
      bands[27] = marketValue / d3;
    }
    // At kind 3 or more, the target in values[30] is measured against the last price rather than
    // the close.
    if (kind >= 3)
      close = lastPrice();
    double target = values[30];
    values[32] = close != 0 && target != 0 && target == target ? (target - close) / close : Double.NaN;
    diffs[5] = target == 0 ? 0 : target - close;
  }

  public void recordQuote(double bid, double bidSize, double ask, double askSize, double stamp, double volume,
                          double otherVolume) {
    // Accepted when the stamp is not older than the stored quote stamp values[28]; an equal stamp
    // overwrites. applyTick gates its quote on the same slot.
    if (values[28] <= stamp) {
      values[22] = ask;
      values[23] = askSize;
      values[20] = bid;
      values[21] = bidSize;
      // Volumes change only when either one is positive: values[26] gets volume and values[25]
      // gets the sum of both.
      if (volume > 0 || otherVolume > 0) {
        values[26] = volume;
        values[25] = otherVolume + volume;
      }
      values[28] = stamp;
    }
  }

  public void recordSeries(double n, double sequence, double time, double price, double quantity, double side,
                           double extra, double zone) {
    // n is the ordering stamp. Below 0.5 the zone's integer part is added; below 1.8000101E07 it
    // becomes zone + n / 1e6, so zone 5 and n 123456 give 5.123456. Larger values pass unchanged.
    if (n < 5E-1D) {
      n += (int) (.1D + zone);
    } else if (n < 1.8000101E07) {
      n = ((int) (.1D + zone) + (n / 1E06));
    }
    synchronized (lock) {
      double entry = Config.bucketTime(time, 1L, null);
      int slot = findSlotPair(pending4[2], entry, pending4[5], side);
      // With no free or matching slot, all seven columns grow to roundCapacity(old length + 1),
      // for example 32 to 512, and the first new row is used.
      if (slot < 0) {
        slot = pending4[0].length;
        int newlen = roundCapacity(slot + 1);
        double[][] aa = new double[7][];
        for (int i = 0; i < 7; i++) {
          aa[i] = new double[newlen];
          System.arraycopy(pending4[i], 0, aa[i], 0, slot);
        }
        for (int i = 6; i >= 0; i--) {
          pending4[i] = aa[i];
        }
      }
      // An update counts only if some field moved by more than 1e-5. Its sequence must not be
      // older, or else its n must not be older.
      boolean changed = differs(pending4[3][slot], price) || differs(pending4[4][slot], quantity)
        || differs(pending4[2][slot], entry) || differs(pending4[5][slot], side) || differs(pending4[6][slot], extra);
      if (changed && (pending4[1][slot] <= sequence || pending4[0][slot] <= n)) {
        pending4[1][slot] = sequence;
        pending4[5][slot] = side;
        pending4[3][slot] = price;
        pending4[4][slot] = quantity;
        pending4[6][slot] = extra;
        if (extra != 0) {
          extra += 0;
        }
        // The ordering stamp only ever rises.
        if (pending4[0][slot] < n) {
          pending4[0][slot] = n;
        }
        pending4[2][slot] = entry;
        // Re-ranks, then totals the quantities of this side over the used slots, truncating each
        // to a whole number (2.7 and 3 give 5). Side 1.0 goes to values[25] and other sides to
        // values[26].
        rankPending();
        double total = 0;
        for (int i = 0; i < pending4[0].length && pending4[2][i] != 0; i++) {
          if (pending4[4][i] != 0 && pending4[5][i] == side) total += (long) pending4[4][i];
        }
        values[side == 1.0 ? 25 : 26] = total;
      }
    }
  }

  public void applyTick(double stamp, double last, double close, double open, double high, double low,
                        double position, double cost, int trades, double rate, double reserve,
                        double bid, double bidSize, double ask, double askSize,
                        int side, double sequence, double quoteSequence, double factor, double target,
                        double targetSize, int extraCode, int extraFlags) {
    // A positive close is taken regardless of sequence. started switches on once both high and low
    // are positive.
    if (close > 0) values[2] = close;
    if (!started && high > 0 && low > 0) started = true;

    boolean changed = false;
    // A date-like stamp goes to values[0] and is zeroed, so only the sequence can admit this tick.
    if (stamp > 1.9000101E07) {
      values[0] = stamp;
      stamp = 0;
    }
    synchronized (lock) {
      // The tick is accepted when its sequence is not older than values[27] or its time is newer
      // than values[14].
      if (values[27] <= sequence || values[14] < stamp) {
        if (stamp > 0) {
          values[14] = stamp;
        }
        if (sequence > 0) {
          values[27] = sequence;
        }
        values[12] = last;
        values[1] = last;
        values[3] = open;
        values[4] = high;
        values[5] = low;
        values[6] = position;
        if (factor == 0) factor = 1;
        this.baseFactor = factor;
        values[24] = cost;
        // Value = factor × cost × position: factor 1, cost 10 and position 50 give 500.
        values[7] = factor * cost * position;
        // The reserve is given in ten-thousandths of the position: 2500 with position 100 gives
        // 25.
        if (reserve > 0) {
          reserve = reserve / 10000.0 * position;
        }
        values[18] = reserve;
        // Type 115 keeps the raw rate in values[42]. Other types convert it only when the position
        // exceeds the reserve: rate 500, position 100 and reserve 25 give 0.05 and 0.05 × 75 =
        // 3.75.
        if (this.type == 115) {
          values[42] = rate;
        } else if (rate > 0 && position > reserve) {
          double ratio = rate / 10000.0;
          values[16] = ratio;
          values[17] = ratio * (position - reserve);
        }
        if (trades != 0) {
          values[15] = trades;
        }
        changed = true;
      }

      // The low four bits of flagsA hold the side: side 2 stores 1, any other non-zero side stores
      // 2, and side 0 clears them.
      if (side != 0) {
        flagsA = (side == 2 ? 1 : 2) | flagsA & ~0xf;
      } else if (flagsA != 0) {
        flagsA &= ~0xf;
      }

      if (values[28] <= quoteSequence) {
        values[20] = bid;
        values[21] = bidSize;
        values[22] = ask;
        values[23] = askSize;
        values[28] = quoteSequence;
        changed = true;
      }

      // The target and its size are written only when the trade part or the quote part was
      // accepted.
      if (changed) {
        values[30] = target;
        values[31] = targetSize;
      }
    }
  }

  public void recordEntry(int seriesType, double time, double close, double open, double high, double low,
                          double volume, double extra, double seq, boolean isAbsolute, double date) {
    // Zero, NaN or near-zero closes and a zero time are rejected.
    if (close == 0 || close != close || time == 0 || Math.abs(close) < 1.0E-5D) {
      return;
    }
    if (calendar == null) calendar = Config.newCalendar();
    // A time below 2000 carries no day part, so the integer part of date is added.
    if (time < 2000) time += (int) (.1D + date);
    synchronized (lock) {
      double[][] table = currentChart(seriesType);
      double current = Config.bucketTime(time, seriesType, calendar);
      int slot = findSlot(table[0], current);
      if (slot < 0) {
        slot = insertSorted(table, 0, current, 8, null, 0, -1, -1);
      }
      // Absolute writes accept sequence 0 or any sequence not older than the stored one.
      // Non-absolute writes need a strictly newer sequence.
      if (slot >= 0 && (isAbsolute ? seq == 0 || table[7][slot] <= seq : table[7][slot] < seq)) {
        table[0][slot] = current;
        table[1][slot] = close;
        table[2][slot] = open;
        table[3][slot] = high;
        table[4][slot] = low;
        table[5][slot] = volume;
        table[6][slot] = extra;
        table[7][slot] = seq;

        if (seriesType == 4 || seriesType == 1) {
          // The cascade gets the integer part of the bucket key as its date, so the date check in
          // recordValue passes.
          this.recordValue(seriesType == 1 ? 7 : 5, current, close, volume, extra, seq, 0.0, open, high, low,
            (int) (0.01 + current), isAbsolute);
          if (seriesType == 1) {
            this.recordValue(8, current, close, volume, extra, seq, 0.0, open, high, low, (int) (0.01 + current),
              isAbsolute);
          }
        }
      }
      // Moves lastIndexOne or lastIndexFour past the run of filled rows from this slot. For
      // example, slot 3 with rows 3 to 5 filled and row 6 empty gives at least 6.
      if ((seriesType == 4 || seriesType == 1) && slot >= 0) {
        for (; slot < table[0].length && table[0][slot] != 0; slot++) {
          if (seriesType == 4) {
            if (lastIndexFour <= slot) {
              lastIndexFour = slot + 1;
            }
          } else if (lastIndexOne <= slot) {
            lastIndexOne = slot + 1;
          }
        }
      }
    }
    synchronized (lock) {
      // The shared counter is incremented and its new value becomes this version.
      version = Engine.nextSequence += 1L;
    }
  }

  /**
   * Marks an entry as an uptick (+4) or downtick (+8) against the previous
   * priced entry, or against the reference price for the first entry.
   */
  void updateSeriesFlag(int i, long listTime) {
    if (i < 0 || i >= this.count) return;
    double vwap = labelValues[2][i];
    double stamp = labelValues[0][i];
    double flag = labelValues[4][i];
    // Only trade flags 0–255 or 512 are marked. The previous eligible entry with a different price
    // or time decides, and an equal price at another time leaves the flag as it is.
    if (flag >= 0 && (flag < 256 || flag == 256 * 2)) {
      int tx = 0;
      if (i != 0) {
        for (int j = i - 1; j >= 0; j--) {
          if ((flag = labelValues[4][j]) >= 0 && (flag < 256 || flag == 256 * 2)) {
            if (vwap != labelValues[2][j] || stamp != labelValues[0][j]) {
              if (vwap > labelValues[2][j]) {
                tx = 4;
              } else if (vwap < labelValues[2][j]) {
                tx = 8;
              }
              break;
            }
          }
        }
      } else if (vwap > referencePrice()) {
        tx = 4;
      } else if (vwap < referencePrice()) {
        tx = 8;
      }
      if (tx != 0) {
        labelValues[4][i] += tx;
      }
    }
  }

  /**
   * Each child recomputes values[41] against its own parent. A non-zero tickTime also runs a full
   * recalc, and childUpdates gets the segment only while children exist.
   */
  public void propagate(long tickTime) {
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        Instrument ins = (Instrument) children.get(i);
        if (ins != null) {
          ins.updateRatio();
          if (tickTime != 0) {
            ins.recalc(tickTime);
          }
        }
      }
      if (childUpdates != null) {
        childUpdates.setSegment(tickTime);
      }
    }
  }

  /**
   * Appends or amends a trade entry keyed by {@code seq} and updates the
   * position, cost and quote values derived from it.
   */
  public void recordBar(long time, long seq, double price, double quantity, int flag, double position,
                        double avgCost, double tradeCount, double rate, double reserveRate, double date, long stamp,
                        String text, int mode) {
    // NaN inputs become 0 so later sums stay finite.
    if (price != price) price = 0;
    if (avgCost != avgCost) avgCost = 0;
    if (rate != rate) rate = 0;
    if (reserveRate != reserveRate) reserveRate = 0;

    // Flag bits: 0x200 total, flagMask counted, 0x80 no quantity, 0x100 no price, 0x1000 reserve.
    // Entries with a quantity that are totals or lack a price feed the reserve, and only plain
    // entries with both price and quantity count.
    boolean isTotal = (flag & 0x200) != 0;
    boolean counted = (flagMask & flag) != 0;
    boolean hasQuantity = (flag & 0x80) == 0;
    boolean hasPrice = (flag & 0x100) == 0;
    boolean isReserve = (flag & 0x1000) != 0;
    boolean toReserve = isReserve || hasQuantity && (isTotal || !hasPrice);
    if (isTotal || !hasPrice || !hasQuantity) {
      counted = false;
    }
    if (labelValues != null) {
      // Flags from 2048 without the reserve bit are information records and affect neither
      // position nor reserve.
      if (flag >= 2048 && !isReserve) {
        toReserve = false;
        hasPrice = false;
        hasQuantity = false;
        counted = false;
        isTotal = false;
      } else if (isReserve) {
        hasPrice = false;
      }
      // These four type codes never add price times quantity to values[7].
      boolean valued = this.type != 73 && this.type != 89 && this.type != 66 && this.type != 71;
      synchronized (lock) {
        double[] d8 = labelValues[1];
        // Only a first update, meaning a newer sequence or a newer time than the stored ones,
        // moves last price, position and cost.
        boolean firstUpdate = this.values[27] < seq || this.values[14] < time;
        // A sequence not above lastStamp may amend an earlier entry, found by sequence from the
        // newest. An unchanged quantity and price return without a version change.
        if (seq <= lastStamp) {
          int slot = count - 1;
          while (slot >= 0 && seq != (long) d8[slot]) {
            slot--;
          }
          if (slot >= 0) {
            if (labelValues[3][slot] == quantity && MathUtil.abs(labelValues[2][slot] - price) < 1.0E-5D) {
              return;
            }
            int oldflag = (int) labelValues[4][slot];
            long oldTS = (long) labelValues[0][slot];
            double oldamount = labelValues[3][slot];
            if (price == 0) {
              quantity = 0;
            }
            if (oldflag >= 0 && oldflag < 1024) {
              boolean oldTotal = (oldflag & 0x200) != 0;
              boolean oldCounted = (flagMask & oldflag) != 0;
              boolean oldHasQuantity = (oldflag & 0x80) == 0;
              boolean oldHasPrice = (oldflag & 0x100) == 0;
              boolean oldReserve = oldHasQuantity && (oldTotal || !oldHasPrice);
              boolean oldCountedTotal = !oldTotal && oldHasPrice && oldHasQuantity && oldCounted;
              if (flag == -1) {
                hasQuantity = oldHasQuantity;
              }
              // A quantity falling to zero from a positive one turns the entry into a cancellation
              // (flag -1) and lowers the trade count, never below 0.
              if (quantity <= 0 && oldamount > 0) {
                flag = -1;
                this.values[15] = MathUtil.max(0.0, this.values[15] - 1.0);
              }
              // Example of the reversal, with mode 0, a valued type and factor 1: cost 10 on 100
              // units gives basis 1000. Amending a 20 @ 12 entry removes 240 and 20 units, and the
              // new cost is 760 / 80 = 9.5.
              double costBasis = this.values[24] * (this.values[6] - this.values[18]);
              double oldValue;
              if (mode == 0 && valued && oldHasQuantity) {
                oldValue = baseFactor * oldamount * labelValues[2][slot];
              } else {
                oldValue = 0.0;
              }
              if (oldHasQuantity) {
                this.values[6] -= oldamount;
                this.values[7] -= oldValue;
                if (oldCountedTotal) {
                  this.values[17] -= oldamount;
                }
                if (oldReserve) {
                  this.values[18] -= oldamount;
                  this.values[42] -= oldValue;
                }
                // Each reversed total is clamped at 0.
                if (this.values[6] < 0) this.values[6] = 0;
                if (this.values[7] < 0) this.values[7] = 0;
                if (this.values[17] < 0) this.values[17] = 0;
                if (this.values[18] < 0) this.values[18] = 0;
                if (this.values[42] < 0) this.values[42] = 0;
              }
              if (oldHasPrice && !oldTotal) {
                costBasis -= oldValue;
                if (costBasis < 0) costBasis = 0;
              }
              if (hasQuantity && this.values[6] > this.values[18]) {
                this.values[24] = costBasis / (this.values[6] - this.values[18]);
              }
            }
            // With no trades left, open, high and low are cleared so the next price reseeds them.
            if (this.values[15] == 0) {
              this.values[3] = 0;
              this.values[4] = 0;
              this.values[5] = 0;
            }
            labelValues[4][slot] = flag;
            labelValues[2][slot] = price;
            labelValues[3][slot] = quantity;
            labelValues[0][slot] = oldTS;
            labelValues[4][slot] = flag;
            // notifyStart rewrites the daily bar from the corrected values.
            if (notifyStart) {
              recordValue(1, date, this.values[12], this.values[6], this.values[36], seq, 0.0, this.values[3],
                this.values[4], this.values[5], date, false);
            }
            version = Engine.nextSequence += 1L;
            return;
          }
        }
        // New entries with negative flags are never stored.
        if (flag < 0) {
          return;
        }
        boolean appended = false;
        int slot;
        // Rows append at count while there is room. Otherwise insertSorted orders by sequence
        // (column 1) across five columns and may prune by the searchFlag column, which index
        // instruments set to -1 so they only grow.
        if (count < d8.length) {
          slot = count;
          appended = true;
        } else {
          slot = -1;
        }
        if (lastStamp < seq) {
          lastStamp = seq;
        }
        if (slot < 0) {
          slot = insertSorted(labelValues, 1, seq, 5, textItems, time, searchFlag, count);
          appended = true;
        }
        if (slot < 0) {
          return;
        }
        // The text array is kept as long as labelValues so each text sits beside its row.
        if (text != null) {
          if (textItems == null || textItems.length != labelValues[0].length) {
            String[] ss = new String[labelValues[0].length];
            if (textItems != null) {
              System.arraycopy(textItems, 0, ss, 0, slot);
            }
            textItems = ss;
          }
          textItems[slot] = text;
        }
        if (flag >= 2048 && !isReserve) {
          // information record: the price carries a code, the quantity its value
          int code = (int) MathUtil.round(price);
          int value = (int) MathUtil.round(quantity);
          // Information records apply only when newer than counters[24]. Code 1 or 2 with value 53
          // stores level 5 and sub-level 3. Code 3 with close 50 and value 1100090 gives 50 × 110
          // / 100 = 55 and 50 × 90 / 100 = 45.
          if (counters[24] < seq) {
            switch (code) {
              case 1:
              case 2:
                counters[26] = value / 10;
                counters[25] = value % 10;
                break;
              case 3:
                stats[27] = this.values[2] * (value / 10000) / 100.0;
                stats[28] = this.values[2] * (value % 10000) / 100.0;
                break;
              default:
                break;
            }
            counters[24] = seq;
            updateFlags();
          }
          // A level-2 record from code 1 or 2 is not stored; other information records are stored
          // as rows but change nothing more.
          if ((code == 1 || code == 2) && value / 10 == 2) {
            return;
          }
        } else if (flag >= 1024) {
          if (firstUpdate) {
            int orderKind = flag - 1024;
            if (orderKind != 32 || this.values[31] == 0) {
              this.values[30] = price;
              this.values[31] = quantity;
            }
            if (orderKind != 0) {
              this.values[33] = price;
              this.values[34] = quantity;
              if (price != 0 && quantity != 0 && this.values[30] == 0) {
                this.values[30] = price;
                this.values[31] = quantity;
              }
            }
            if (!isIndex) {
              if (kind == 2 && orderKind == 0) {
                flagsB |= 0x20;
              } else if (orderKind == 16) {
                flagsB &= ~0x20;
              }
            }
          }
          return;
        }
        labelValues[2][slot] = price;
        labelValues[3][slot] = quantity;
        labelValues[0][slot] = time;
        labelValues[4][slot] = flag;
        labelValues[1][slot] = seq;
        if (appended) {
          this.count++;
        }
        // A middle insert can place the row past count, so count is raised to cover it.
        if (this.count <= slot) {
          this.count = slot + 1;
        }
        if (flag < 1024 || isReserve) {
          if (firstUpdate) {
            // A reported trade count wins; otherwise each newly appended plain trade adds one.
            if (tradeCount != 0) {
              this.values[15] = tradeCount;
            } else if (appended && flag < 1024) {
              this.values[15] += 1.0;
            }
          }
          // Non-total entries clear the order targets on a first update, and a priced one becomes
          // the last price.
          if (!isTotal) {
            if (firstUpdate) {
              this.values[30] = 0;
              this.values[31] = 0;
              this.values[33] = 0;
              this.values[34] = 0;
              this.values[35] = Double.NaN;
              if (hasPrice) {
                this.values[12] = price;
                this.values[1] = price;
                if ((flagsB & 0x20) != 0) {
                  flagsB &= ~0x20;
                }
              }
            }
            // Zero means unset, so the first price seeds open, high and low and later prices only
            // widen high and low.
            if (hasPrice) {
              if (this.values[3] == 0) {
                this.values[3] = price;
              }
              if (this.values[4] == 0 || this.values[4] < price) {
                this.values[4] = price;
              }
              if (this.values[5] == 0 || this.values[5] > price) {
                this.values[5] = price;
              }
            }
            if (hasPrice && hasQuantity) {
              if (notifyStart && !firstUpdate) {
                recordValue(1, date, this.values[12], this.values[6], this.values[36], seq, 0.0, this.values[3],
                  this.values[4], this.values[5], date, false);
              }
              // The intraday key is the integer date plus HHMM / 10000: time 93512 gives 935,
              // which becomes date + 0.0935.
              if (!isReserve && notifyFill) {
                double bucket = (int) (time + 0.01) / 100;
                if (bucket < 0.5) {
                  bucket = bucket / 10000.0 + (int) (0.1 + date);
                } else if (bucket < 1.8000101E07) {
                  bucket = bucket / 10000.0 + (int) (0.1 + date);
                }
                // An out-of-order sequence rebuilds the minute from all stored entries through
                // recordValue(4). A newer one updates the intraday bar directly and then rebuilds
                // the roll-up through recordValue(5).
                if (lastWeekStamp >= seq) {
                  recordValue(4, bucket, price, flag >= 0 && flag < 256 && (flag & 0x40) == 0 ? quantity : 0.0,
                    counted && flag >= 0 && flag < 256 && (flag & 0x40) == 0 ? quantity : 0.0, seq, flag, price,
                    price, price, date, false);
                } else {
                  int bar = findSlot(intradayBars[0], bucket);
                  if (bar < 0) {
                    bar = insertSorted(intradayBars, 0, bucket, 8, null, 0.0, -1, -1);
                  }
                  if (intradayBars[7][bar] < seq) {
                    if (intradayBars[2][bar] == 0) {
                      intradayBars[2][bar] = price;
                    }
                    if (intradayBars[3][bar] < price) {
                      intradayBars[3][bar] = price;
                    }
                    if (intradayBars[4][bar] > price || intradayBars[4][bar] == 0) {
                      intradayBars[4][bar] = price;
                    }
                    intradayBars[1][bar] = price;
                    intradayBars[5][bar] += quantity;
                    intradayBars[0][bar] = bucket;
                    intradayBars[7][bar] = seq;
                    lastWeekStamp = seq;
                    if (lastIndexFour <= bar) {
                      bar++;
                      lastIndexFour = bar;
                    }
                    recordValue(5, bucket, price, quantity, 0.0, seq, flag, price, price, price, date, false);
                  }
                }
              }
            }
          }
          if (firstUpdate) {
            // Total entries set the target price when priced or when none is set, and add to its
            // size, clamped at 0.
            if (isTotal) {
              if (hasPrice || this.values[30] == 0) {
                this.values[30] = price;
              }
              if (hasQuantity) {
                this.values[31] += quantity;
                if (this.values[31] < 0) {
                  this.values[31] = 0;
                }
              }
            }
            if (flag >= 0 && flag < 63) {
              // Flags below 63 with neither tick bit set are marked by updateSeriesFlag. After the
              // two low bits are masked off, bits 0x14 make diffs[2] -1 and bits 0x28 make it 1,
              // checked in that order.
              if ((flag & 0xc) == 0) {
                updateSeriesFlag(slot, stamp);
              }
              int tickFlags = (int) labelValues[4][slot] & ~3;
              if (tickFlags >= 0) {
                diffs[2] = (tickFlags & 0x14) != 0 ? -1 : (tickFlags & 0x28) != 0 ? 1 : 0;
              }
            }
            if (hasQuantity) {
              this.values[13] = quantity;
            }
            double costBasis = this.values[24] * (this.values[6] - this.values[18]);
            // A given positive position wins. Otherwise the quantity is added and the total
            // truncated after adding 0.1, so 99.95 gives 100 and 99.8 gives 99.
            if (position > 0) {
              this.values[6] = position;
            } else {
              if (hasQuantity && firstUpdate) {
                this.values[6] += quantity;
              }
              position = (long) (this.values[6] + 0.1);
            }
            double reserve;
            // A reserve rate is in ten-thousandths of the position (2500 with position 200 gives
            // 50); without one, reserve-feeding entries add their quantity.
            if (reserveRate > 0) {
              reserve = reserveRate / 10000.0 * position;
              this.values[18] = reserve;
            } else {
              if (toReserve) {
                this.values[18] += quantity;
              }
              reserve = this.values[18];
            }
            if (this.values[6] < 0) {
              position = 0;
              this.values[6] = 0;
            }
            if (reserve < 0) {
              reserve = 0;
            }
            // A given average cost overrides. Mode 0 then adds factor × price × quantity for
            // valued types, and mode 2 sets the value to position × cost.
            if (avgCost > 0) {
              if (mode == 0) {
                this.values[24] = avgCost;
                if (hasQuantity && valued) {
                  this.values[7] += baseFactor * price * quantity;
                }
              } else {
                this.values[24] = avgCost;
                if (hasQuantity && mode == 2) {
                  this.values[7] = this.values[6] * avgCost;
                }
              }
            } else if (hasQuantity && mode == 0) {
              if (valued) {
                this.values[7] += baseFactor * quantity * price;
              }
              if (hasPrice) {
                this.values[24] = position > reserve ? (price * quantity + costBasis) / (position - reserve) : 0;
              }
            }
            if (position == 0) {
              this.values[7] = 0;
              this.values[24] = 0;
            }
            if (this.type == 115) {
              if (rate > 0) {
                this.values[42] = rate;
              }
            } else if (rate > 0) {
              double ratio = rate / 10000.0;
              this.values[16] = ratio;
              this.values[17] = ratio * (position - reserve);
            } else if (counted) {
              this.values[17] += quantity;
              this.values[16] = position > reserve ? this.values[17] / (position - reserve) : 0;
            }
            if (position == 0) {
              this.values[17] = 0;
              this.values[16] = 0;
              this.values[42] = 0;
              this.values[18] = 0;
            }
            if (this.values[18] < 0) {
              this.values[42] = 0;
              this.values[18] = 0;
            }
            if (date != 0) {
              this.values[0] = date;
            }
            this.values[27] = seq;
            // The trade time goes to values[14] only for plain flags below 256, for totals, or for
            // the two tradable type codes.
            if (flag < 256 || this.type == 73 || this.type == 89 || isTotal) {
              this.values[14] = time;
            }
            if (notifyStart) {
              recordValue(1, date, this.values[12], this.values[6], this.values[36], seq, 0.0, this.values[3],
                this.values[4], this.values[5], date, false);
            }
          }
        }
      }
      // Early returns (unchanged amendment, negative flag, level-2 information, order record) skip
      // this bump; the amendment path bumps on its own.
      synchronized (lock) {
        version = Engine.nextSequence += 1L;
      }
    }
  }

  public Instrument(int id, String s) {
    super(id, s);
    this.needsLoad = Config.isAutoLoad(id, s);
    allocateFlags(symbols.length);
    this.counters = new double[64];
    this.values = new double[64];
    this.stats = new double[64];
    this.bands = new double[36];
    fields = new String[32];
    this.baseFactor = 1;
    // -1 lets a first sequence of 0 pass the not-older checks in applyTick and recordBar.
    values[27] = -1;
    this.ratios = new double[64];
    this.tables = new double[13][];
    // Trade entries and order entries start with 32 rows. Bar table rows stay null until
    // insertSorted creates them at 512.
    labelValues = new double[5][];
    for (int i = 0; i < 5; i++) {
      labelValues[i] = new double[32];
    }
    pending4 = new double[7][];
    for (int i = 0; i < 7; i++) {
      pending4[i] = new double[32];
    }
    this.dailyBars = new double[8][];
    this.intradayBars = new double[8][];
    this.intradayRollup = new double[8][];
    this.weeklyBars = new double[8][];
    this.monthlyBars = new double[8][];
    this.diffs = new double[8];

    this.isIndex = Config.isIndexCode(id);
    // Names starting "$$" get type 115; recalc also skips period ratios for such names.
    if (s != null && s.startsWith("$$")) {
      this.type = 115;
    }
    this.searchFlag = this.isIndex ? -1 : 0;
    // Loading runs last, after every array it may feed exists.
    if (this.needsLoad) {
      this.load();
    }
  }

  /** Requests every field of the instrument from the engine. */
  public void load() {
    Config.engine.requestChangesNow(this.typeIndex, this.name, symbols);
  }

  /**
   * Adds the instrument to its constituent table, keeping rows ordered by
   * {@code values[40]} and then {@code values[39]}.
   */
  public static OrderList obtain(Instrument req, String batchKey, Engine engine) {
    // Table 18 for typeIndex 4 and 17 otherwise. The new row goes before the first row with a
    // greater values[40], or with an equal values[40] and a greater values[39]; ties on both keys
    // go after the existing rows. Rows already in the table are left where they are.
    OrderList sc = engine.getOrCreateTable(req.typeIndex == 4 ? 18 : 17, batchKey, true, true);
    synchronized (lock) {
      if (!sc.contains(req)) {
        ObjectArrayList rows = sc.records;
        double mean2 = req.values[40];
        double mean = req.values[39];
        boolean done = false;
        for (int i = 0, s = rows.size(); i < s; i++) {
          Instrument ex = (Instrument) rows.get(i);
          double mean1_4 = ex.values[40];
          double mean_4 = ex.values[39];
          if (mean1_4 > mean2 || mean1_4 == mean2 && mean_4 > mean) {
            rows.insert(i, req);
            sc.indexRecord(false, req);
            done = true;
            break;
          }
        }
        if (!done) {
          rows.add(req);
          sc.indexRecord(false, req);
        }
        return sc;
      }
    }
    return sc;
  }

  /**
   * Resets live state. b keeps values[1] and values[2]. Order and trade entries are cleared by
   * zeroing their time and ordering or sequence columns, and recalc then derives from the cleared
   * values.
   */
  @Override
  public void touch(long tickTime, boolean b, int g1) {
    this.setAll(false);
    synchronized (lock) {
      for (int i = 0; i < 36; i++) {
        if (!b || i != 2 && i != 1)
          values[i] = 0;
      }
      for (int i = 0; i < this.pending4[0].length; i++) {
        this.pending4[0][i] = 0;
        this.pending4[2][i] = 0;
      }
      lastStamp = 0;
      this.count = 0;
      lastWeekStamp = 0;
      if (!this.isIndex)
        this.flagsB &= ~0x20;
      values[27] = -1;
      for (int i = 0; i < labelValues[0].length; i++) {
        labelValues[0][i] = 0;
        labelValues[1][i] = 0;
      }
      values[27] = -1;
      recalc(0L);
      diffs[0] = 0;
      diffs[1] = 0;
      diffs[2] = 0;
      this.baseStamp = tickTime;
      this.version = 0;
    }
  }

  /**
   * Records are keyed by value 0, plus value 2 in legacyMode. A match is overwritten in place from
   * the new record; otherwise the record is added in sorted order.
   */
  @Override
  public void hook(GlyphRun rcd, long eventMask, Object rowEventData) {
    if (this.updates == null) {
      this.updates = new OrderList(true);
    }
    Order rtd = (Order) rcd;
    int column = 0;
    if (legacyMode)
      column = 2;

    double d = rtd.getValue(0);
    double cvol = rtd.getValue(column);
    boolean found = false;
    for (int i = 0; i < this.updates.size(); i++) {
      Order rtdnow = (Order) updates.getAt(i);
      if (rtdnow.getValue(column) == cvol && d == rtdnow.getValue(0)) {
        rtdnow.copyFromRecord(rtd);
        found = true;
        rtd = rtdnow;
        break;
      }
    }

    if (!found)
      this.updates.addRecordSorted(rtd, false, true);
  }

  public void addChild(Instrument child) {
    // The instrument itself and null are ignored. Both the creation and the lookup are repeated
    // inside the lock before the list is changed.
    if (child != this && child != null) {
      if (children == null) {
        synchronized (lock) {
          if (children == null) {
            children = new ObjectArrayList();
          }
        }
      }
      if (!children.contains(child)) {
        synchronized (lock) {
          if (!children.contains(child)) {
            children.add(child);
          }
        }
      }
    }
  }

  public void setName(String s) {
    // Names containing '.' or ':' are ignored.
    if (s != null && s.indexOf(".") < 0 && s.indexOf(":") < 0) {
      fields[nameRow] = s;
    }
  }

  public void applyBar(double[] row, int seriesType, boolean raw, double date) {
    // Only daily, weekly and monthly bars carry the extra value.
    boolean withExtra = seriesType == 1 || seriesType == 7 || seriesType == 8;
    // Raw rows read close from row[1] (or row[2] when zero), open, high and low from row[3..5] and
    // volume from row[6]. They are written at the given date only when row[0] is at or after it,
    // or row[14] is zero.
    if (raw) {
      double volume = row[6];
      double close = row[1];
      if (close == 0.0) {
        close = row[2];
      }
      if (row[0] >= date || row[14] == 0.0) {
        recordEntry(seriesType, date, close, row[3], row[4], row[5], volume, withExtra ? values[36] : 0.0, 0.0, true, 0.0);
      }
    } else {
      // Other rows are scaled by row[7], or by 100 when it is zero, so 12345 becomes 123.45. In
      // legacyMode the volume is multiplied by it instead. Sequence 0 with absolute mode always
      // overwrites.
      double divisor = row[7];
      if (divisor == 0.0) {
        divisor = 100.0;
      }
      double volume = legacyMode ? row[5] * divisor : row[5];
      recordEntry(seriesType, row[0], row[1] / divisor, row[2] / divisor, row[3] / divisor, row[4] / divisor, volume,
        withExtra ? row[6] : 0.0, 0.0, true, date);
    }
  }

  /**
   * Once the last record is gone, bit 1 of flagsA is cleared.
   */
  @Override
  public void onLink(GlyphRun row) {
    if (this.updates != null) {
      this.updates.removeObject(row);
      if (this.updates.size() == 0) {
        flagsA &= ~1;
      }
    }
  }

  @Override
  public void onFlag(int i) {
    // Derived values are recomputed only when the kind actually changes.
    if (this.kind != i) {
      this.kind = i;
      recalc(0L);
    }
  }

  public void setLoadStamp(long stamp) {
    this.loadStamp = stamp;
    this.baseStamp = stamp;
  }

  /**
   * Recomputes the derived change, ratio and band values.
   *
   * @param stamp time of this snapshot
   */
  public void recalc(long stamp) {
    double cost, close = lastPrice(), pclose = referencePrice(), last;
    last = this.values[14];
    if (last != 0 && last == last) {
      lastLevel = last;
    }
    double localClose = kind >= 3 ? lastPrice() : pclose;
    if (close > 0 && pclose > 0 && close == close) {
      // With no position and the price still at the reference, the change reads NaN with
      // values[11] at 0. Otherwise high 105, low 95 and reference 100 give a range ratio of 0.10.
      if (!(this.values[6] > 0) && close == pclose) {
        this.values[9] = Double.NaN;
        this.values[11] = 0;
      } else {
        this.values[9] = close - pclose;
        this.values[11] = 100 * this.values[9];
      }
      this.values[8] = this.values[9] / pclose;
      this.values[10] = (this.values[4] - this.values[5]) / pclose;
    } else
      this.values[10] = this.values[11] = this.values[8] = this.values[9] = Double.NaN;

    // values[32] and values[35] are the distances of the two order targets from the reference; a
    // zero target gives a diff of 0.
    last = this.values[30];
    this.values[32] = (localClose != 0 && last != 0 && last == last) ? (last - localClose) / localClose : Double.NaN;
    diffs[5] = last == 0 ? 0 : last - localClose;
    last = this.values[33];
    this.values[35] = (localClose != 0 && last != 0 && last == last) ? (last - localClose) / localClose : Double.NaN;
    diffs[6] = last == 0 ? 0 : last - localClose;
    // Bid and ask moves are measured against the previous values kept in diffs: a bid moving from
    // 9.9 to 10.0 gives 0.1. The first value seen gives 0.
    if (this.values[20] != diffs[1]) {
      diffs[3] = diffs[1] == 0 ? 0 : this.values[20] - diffs[1];
      diffs[1] = this.values[20];
    }
    if (this.values[22] != diffs[0]) {
      diffs[4] = diffs[0] == 0 ? 0 : this.values[22] - diffs[0];
      diffs[0] = this.values[22];
    }

    // Balance of the two volumes: 150 against 100 gives 0.5. Either one at 0 or below gives NaN.
    this.values[29] = !(this.values[25] <= 0) && !(this.values[26] <= 0)
      ? (this.values[25] - this.values[26]) / (this.values[26])
      : Double.NaN;

    double price;
    // Ratios use the close, or the ask when the parent has a positive price; values[41] is
    // recomputed as in updateRatio.
    if (parent4 != null && close > 0) {
      int parentCategory = parent4.typeIndex;
      double parentPrice = parent4.lastPrice();
      if (parentPrice > 0) {
        double basis = this.values[40];
        price = this.values[22];
        if (!(price > 0)) {
          price = close;
        }
        if (this.type == 67 && basis > 0) {
          this.values[41] = (basis + price - parentPrice) / (parentPrice);
        } else if (this.type == 80 && basis > 0) {
          this.values[41] = (basis - price - parentPrice) / (parentPrice);
        }
      } else {
        price = close;
      }
    } else {
      price = close;
    }

    cost = this.values[6];
    double dailyPctRatio = stats[8];
    boolean synthetic = this.name.indexOf("$$") == 0;

    // Each of the first eight period columns feeds a slot picked by its position d (position 6
    // counts as 1, others add 2). values[6] over row 4 goes to ratios[26 + d]; then, with d
    // doubled, the price against rows 2 and 3 goes to ratios[38 + 2d] and ratios[39 + 2d].
    // Position 0 lands in 28, 42 and 43, clear of 26, 38 and 39.
    if (this.tables[8] != null)
      for (int j = 0; j < 8; j++) {
        int dos2 = periodIndex((int) this.tables[0][j]);
        if (dos2 >= 0) {
          if (dos2 < 6 && !synthetic) {
            if (isValid(price) && isValid(this.tables[1][j])) {
              ratios[dos2] = this.tables[ratioRow][j] = (price - this.tables[1][j]) / (this.tables[1][j]);
              ratios[dos2 + 16] = this.tables[4][j];
            } else {
              this.tables[ratioRow][j] = Double.NaN;
              ratios[dos2] = Double.NaN;
              ratios[dos2 + 16] = Double.NaN;
            }
          }
          if (dos2 == 4) {
            ratios[6] = this.tables[2][j];
            ratios[7] = this.tables[3][j];
            ratios[6] = this.tables[2][j];
            ratios[8] = this.tables[6][j];
            ratios[9] = this.tables[7][j];
          }

          if (dos2 <= 6) {
            if (dos2 == 6)
              dos2 = 1;
            else
              dos2 += 2;
            ratios[26 + dos2] = this.tables[4][j] > 0 && cost > 0 && cost == cost ? cost / this.tables[4][j]
              : Double.NaN;
            dos2 = dos2 << 1;
            ratios[38 + dos2] = price > 0 && price == price && this.tables[2][j] > 0
              ? (price - this.tables[2][j]) / (this.tables[2][j])
              : Double.NaN;
            ratios[38 + dos2 + 1] = price > 0 && price == price && this.tables[3][j] > 0
              ? (price - this.tables[3][j]) / (this.tables[3][j])
              : Double.NaN;
          }
        }
      }

    // Same-day slots: values[6] over stats[8], and the session high and low against the reference.
    ratios[26] = cost > 0 && dailyPctRatio > 0 && dailyPctRatio == dailyPctRatio ? cost / dailyPctRatio : Double.NaN;
    ratios[38] = pclose > 0 && pclose == pclose && this.values[4] > 0 ? (this.values[4] - pclose) / (pclose) : Double.NaN;
    ratios[39] = pclose > 0 && pclose == pclose && this.values[5] > 0 ? (this.values[5] - pclose) / (pclose) : Double.NaN;
    double band3 = bands[3];
    double mean4 = bands[4];
    double pclosebar = bands[2];
    // Each of three band returns is adjusted by its matching base: bands[9] 0.10 over bands[6]
    // 0.05 gives 1.10 / 1.05 − 1 ≈ 0.0476. A base of -1 or NaN copies the return unchanged.
    if (band3 != 0 && band3 == band3) {
      bands[33] = bands[5] / band3;
      for (int i = 0; i < 3; i++) {
        double open1 = bands[6 + i];
        if (open1 != -1 && open1 == open1 && bands[9 + i] == bands[9 + i]) {
          bands[18 + i] = ((1 + bands[9 + i]) / (open1 + 1)) - 1;
        } else
          bands[18 + i] = bands[9 + i];
      }
    }

    double bai = stats[19];
    if (bai != bai || bai == 0) {
      bai = 1;
    }

    double bak = stats[20];
    if (bak != bak || bak == 0) {
      bak = 1;
    }

    if (stats[13] > 0 && price > 0) {
      stats[32] = bak * stats[13] / price;
    }

    // Market value and the ratios built on it are refreshed only while stats[8] is positive.
    if (dailyPctRatio > 0) {
      double marketValue = price * (bai * dailyPctRatio);
      stats[valueRow] = marketValue;
      if (mean4 == mean4 && mean4 != 0) {
        bands[25] = mean4 / dailyPctRatio;
        if (mean4 > 0) {
          bands[26] = marketValue / (mean4);
        }
      }

      if (pclosebar == pclosebar && pclosebar != 0) bands[30] = marketValue / (pclosebar);
      if (band3 == band3 && band3 != 0) bands[27] = marketValue / (band3);

      if (bands[1] == bands[1] && bands[1] > 0) {
        bands[28] = marketValue / bands[1];
        bands[29] = pclosebar / bands[1];
      }
    }
  }

  public void setTypeCode(String t) {
    if (t != null && t.length() > 0) {
      // The type becomes the character code of the first letter; null or empty text keeps it.
      this.type = t.charAt(0);
    }
  }

  public String getTitle(int i) {
    // Slot 0 prefers shortName. typeIndex 4 maps slots 0 and 2 to fields[29] and slot 1 to
    // fields[28]; anything else gives null.
    if (i == 0 && shortName != null) {
      return shortName;
    }
    if (fields != null) {
      if (typeIndex == 4) {
        if (i == 0 || i == 2) {
          return fields[29];
        } else if (i == 1) {
          return fields[28];
        }
      }
    }
    return null;
  }

  /**
   * Maps type codes to option bits; unlisted types give 64.
   */
  @Override
  public int getOptions() {
    int i = 64;
    switch (this.type) {
      case 67:
        i = 512;
        break;
      case 70:
        i = 256;
        break;
      case 73:
      case 89:
        i = 32;
        break;
      case 80:
        i = 1024;
        break;
      default:
        break;
    }
    return i;
  }

  public double currentPrice() {
    return this.values[1] > 0 ? this.values[1] : this.values[2];
  }

  /**
   * Returns 1 when the last price equals the session high and -1 when it equals the low. It
   * returns 0 with fewer than two entries, before start, with high equal to low, with a target
   * different from the last price, or with a near-zero last price.
   */
  @Override
  public int depth() {
    return (this.count <= 1 || !this.started || this.values[5] == this.values[4] || this.values[30] != this.values[12] || this.values[12] <= 1.0E-5D) ? 0 :
      (this.values[4] == this.values[12] ? 1 : (this.values[5] == this.values[12] ? -1 : 0));
  }

  /**
   * For each rule slot pointing at stats 21–27 holding a key inside (Engine.oldKey,
   * Engine.farFutureKey], it appends '|', month name, day, column title and the attribute text or
   * number, ending with a tab. The name leads the first entry, and with no entries the result is
   * null.
   */
  @Override
  public String getEmpty() {
    TextBuilder s2 = new TextBuilder();
    for (int i = 0; i < 3; i++) {
      int i3 = (int) this.stats[i + 28];
      if (i3 >= 21 && i3 < 28) {
        if (s2.length() == 0) {
          s2.append(name);
        }
        int i4 = (int) this.stats[i3];
        if (i4 > Engine.oldKey && i4 <= Engine.farFutureKey) {
          s2.append('|');
          // The key's third- and fourth-last digits give month 1–12, turned into a 0-based index;
          // the last two digits give the day.
          int month = (i4 / 100) % 100 - 1;
          if (month >= 0 && month < 12) {
            s2.append(Colors.monthNames[0][month]).append(' ');
          }
          s2.appendInt(i4 % 100).append("   ");
          s2.append(ListTables.columnTitles[9][i3 - 21]);
          String attr = this.fields[i3 - 21 + 24];
          if (attr != null) {
            s2.append(": ").append(attr);
          } else if (this.stats[i3 - 21 + 24] > 0) {
            s2.append(":  ");
            Config.formatNumber(this.stats[i3 - 21 + 24], 0, 4, false, true, s2, true);
          }
          s2.append('\t');
        }
      }
    }
    return s2.length() > 0 ? s2.toString() : null;
  }

  public double[] extraRow(int i3) {
    // Rows 0–23 are created with 24 cells on first request; any other row gives null.
    if (i3 < 0 || i3 >= 24) {
      return null;
    }
    if (this.extraRows == null) {
      this.extraRows = new double[24][];
    }
    if (this.extraRows[i3] == null) {
      this.extraRows[i3] = new double[24];
    }
    return this.extraRows[i3];
  }

  public double lastPrice() {
    // Falls back to the close values[2] when no positive last price is stored.
    return this.values[1] > 0 ? this.values[1] : this.values[2];
  }

  public double displayPrice() {
    double basis;
    // Kind 2 always starts from the close. A zero or NaN result falls back to currentPrice.
    if (kind != 2 && this.values[1] == this.values[1] && this.values[1] != 0) {
      basis = this.values[1];
    } else {
      basis = this.values[2];
    }
    return basis == 0 || basis != basis ? currentPrice() : basis;
  }

  public double referencePrice() {
    // Close first, then displayPrice, which ends at values[1] when positive and values[2]
    // otherwise.
    double basis = this.values[2];
    return basis == 0 || basis != basis ? displayPrice() : basis;
  }

  public double diff(int i) {
    return diffs[i];
  }

  public double[][] currentChart(int i4) {
    // Series 4 and any unlisted type use intradayBars.
    double[][] x = this.intradayBars;
    switch (i4) {
      case 1:
        x = this.dailyBars;
        break;
      case 5:
        x = this.intradayRollup;
        break;
      case 7:
        x = this.weeklyBars;
        break;
      case 8:
        x = this.monthlyBars;
        break;
      default:
        break;
    }
    return x;
  }

  public void storeLabel(String[] row, double[] ids, int table, int status, char[] chars) {
    // Labels exist for tables 0 and 1 only; a missing row or key is ignored.
    if (this.labels == null) {
      this.labelData = new double[2][32][];
      this.labels = new String[2][2][];
    }
    if (row == null || row[0] == null || table >= this.labels.length)
      return;
    synchronized (lock) {
      // Capacity grows to 256, or to status + 256 once status reaches 256 (300 gives 556), keeping
      // earlier entries.
      if (labels[table][0] == null || labels[table][0].length < status + 1) {
        int newLen = (status < 256) ? 256 : status + 256;
        for (int j = 0; j < 2; j++) {
          String[] s2 = new String[newLen];
          if (labels[table][j] != null)
            System.arraycopy(labels[table][j], 0, s2, 0, labels[table][j].length);
          labels[table][j] = s2;
        }
        for (int j = 0; j < 32; j++) {
          double[] s2 = new double[newLen];
          if (labelData[table][j] != null)
            System.arraycopy(labelData[table][j], 0, s2, 0, labelData[table][j].length);
          labelData[table][j] = s2;
        }
      }
      String s3 = Config.resolveAlias(row[0]);
      String desc = Config.formatValue(s3 == null ? row[0] : s3, chars, true, true);

      labels[table][0][status] = desc;
      labels[table][1][status] = row[0];
      // labelData columns 0–31 take ids[2..33].
      for (int i = 0; i < 32; i++)
        labelData[table][i][status] = ids[i + 2];
    }
  }

  /**
   * Reads the rule slot stats[|id| + 27]. A non-positive slot gives -1; a negative id gives the
   * slot's offset from 21; a positive id gives the date stored at that slot.
   */
  @Override
  public int getFlag(int id) {
    double[] ds = this.stats;
    int index = id < 0 ? -id : id;
    index = index + 28;
    int row = (int) ds[index - 1];
    if (row <= 0) {
      row = -1;
    } else if (id < 0) {
      row -= 21;
    } else {
      row = (int) this.stats[row];
    }
    return row;
  }

  public int findLabel(int table, int id) {
    // First status whose column 0 equals the id and whose column 1 is 1.0; -1 when none.
    if (this.labels != null && table < this.labels.length && this.labels[table][0] != null)
      for (int i = 0; i < this.labels[table][0].length; i++)
        if (this.labelData[table][0][i] == id && this.labelData[table][1][i] == 1.0)
          return i;
    return -1;
  }

  /**
   * Picks for each of the three rule slots one date out of {@code stats[21..23]}:
   * the nearest coming date, else the latest past one.
   */
  public void selectDates(int i1, long gameIntervalTime) {
    // Each of `stats[28..30]` gets an index 21..23. Slot 1 skips slot 0's index, and slot 2 skips
    // those of slots 0 and 1. Dates from `Engine.recentKey` on win, with the earliest one not before
    // `Engine.todayKey` replacing the first found. Only if none qualify is the latest date before
    // `Engine.todayKey` taken.
    if (i1 == 98) {
      // Only request 98 recomputes. A slot with no qualifying date keeps its previous entry.
      for (int i = 0; i < 3; i++) {
        double s = -1, sp = -1;
        for (int j = 21; j < 24; j++) {
          if (stats[j] != 0 && (i <= 0 || stats[28] != j) && (i != 2 || stats[29] != j)) {
            if (stats[j] >= Engine.recentKey) {
              if (sp == -1 || stats[j] >= Engine.todayKey && stats[j] < sp) {
                sp = stats[j];
                stats[i + 28] = j;
              }
            } else if (stats[j] > 0 && stats[j] < Engine.todayKey && sp == -1 && stats[j] > s) {
              s = stats[j];
              stats[i + 28] = j;
            }
          }
        }
      }
    }
  }

  public char[] getMask() {
    return symbols;
  }

  public double changeRatio() {
    return this.values[8];
  }

  public void enableRecording(int priceType) {
    // Type 1 makes recordBar refresh daily bars; types 4 and 5 make it feed intraday bars.
    switch (priceType) {
      case 1:
        this.notifyStart = true;
        break;
      case 4:
      case 5:
        this.notifyFill = true;
        break;
      case 7:
        this.notifyStop = true;
        break;
      default:
        break;
    }
  }

  public double change() {
    return this.values[9];
  }

  public double position() {
    return this.values[6];
  }

  public double getOpenPrice() {
    return this.values[3];
  }

  /** Option fields as the option chain stores them: expiry date, strike and settlement price. */
  public double expiry() {
    return this.values[39];
  }

  public double strike() {
    return this.values[40];
  }

  public double settlementPrice() {
    return this.values[38];
  }

  public void enableAlt(int method) {
    switch (method) {
      case 0x001:
        this.hasSignal = true;
        break;
      case 0x004:
      case 0x005:
        this.notifyAltFill = true;
        break;
      case 0x007:
        this.hasAltSignal = true;
        break;
      default:
        break;
    }
  }

  public String displayName() {
    return fields[1] == null ? name : fields[1];
  }

  public void setType(int type) {
    // Zero or negative types are ignored.
    if (type > 0) {
      this.type = type;
    }
  }

  public String typeName() {
    // Type 0 gives null without a lookup.
    return this.type != 0 ? (String) Engine.sharedMap.get(this.type) : null;
  }

  public String codeText() {
    double code = stats[codeRow];
    // A numeric code in stats is formatted; otherwise the stored text is returned.
    return (code == code && code != 0) ? Config.formatCode((int) code) : this.fields[codeRow];
  }

  public void addNote(int priceslot) {
    // Ids of 2000 or below are ignored. The duplicate scan runs once without the lock and again
    // inside it before any change.
    if (priceslot > 2000) {
      if (sortedIds == null) {
        sortedIds = new int[64];
        notes = new ObjectArrayList();
      }
      int n;
      boolean duplicated = false;
      for (n = 0; n < sortedIds.length; n++) {
        if (sortedIds[n] == priceslot) {
          duplicated = true;
          break;
        } else if (sortedIds[n] == 0)
          break;
      }
      if (duplicated)
        return;
      synchronized (lock) {
        for (n = 0; n < sortedIds.length; n++) {
          if (sortedIds[n] == priceslot) {
            duplicated = true;
            break;
          } else if (sortedIds[n] == 0)
            break;
        }
        if (!duplicated) {
          // A full array grows by 64 entries.
          if (n == sortedIds.length) {
            int[] tmpslots = new int[n + 64];
            System.arraycopy(sortedIds, 0, tmpslots, 0, n);
            sortedIds = tmpslots;
          }
          TextBuilder s2 = new TextBuilder();
          Config.appendDate(priceslot, s2);

          String newPrice = s2.toString();
          // Inserts before the first larger id, keeping notes parallel: [2100, 2300] plus 2200
          // gives [2100, 2200, 2300]. firstNote follows the entry at position 0.
          for (n = 0; n < sortedIds.length; n++) {
            if (sortedIds[n] > priceslot) {
              System.arraycopy(sortedIds, n, sortedIds, n + 1, sortedIds.length - n - 1);
              sortedIds[n] = priceslot;
              notes.insert(n, newPrice);
              if (n == 0) {
                firstNote = newPrice;
              }
              break;
            } else if (sortedIds[n] == 0) {
              sortedIds[n] = priceslot;
              notes.add(newPrice);
              if (n == 0) {
                firstNote = newPrice;
              }
              break;
            }
          }
        }
      }
    }
  }

  public String name() {
    return fields[nameRow];
  }

  public String[] textsFor(int i9) {
    // Only code 5 exposes the text fields.
    if (i9 == 5) {
      return fields;
    } else {
      return null;
    }
  }

  public String subtitle() {
    return fields[Instrument.subtitleRow];
  }

  public double[] valuesFor(int type) {
    // Unknown codes give null. Code 9 stays null until rankPending first runs.
    double[] val = null;
    if (legacyMode) {
      switch (type) {
        case 0:
        case 1:
          val = values;
          break;
        case 3:
        case 4:
          val = ratios;
          break;
        case 6:
          val = stats;
          break;
        case 7:
          val = bands;
          break;
        case 8:
          val = counters;
          break;
        case 9:
          val = rankedValues;
          break;
        default:
          break;
      }
    } else {
      switch (type) {
        case 0:
        case 1:
          val = values;
          break;
        case 3:
        case 4:
          val = ratios;
          break;
        case 6:
          val = stats;
          break;
        case 7:
          val = bands;
          break;
        case 8:
          val = counters;
          break;
        case 9:
          val = rankedValues;
          break;
        default:
          break;
      }
    }
    return val;
  }

  /**
   * Sorts the pending entries into ten (price, quantity, extra) triples:
   * side 1.0 ascending by price in slots 0..14, the rest descending in 15..29.
   */
  protected void rankPending() {
    if (this.rankedValues == null) {
      this.rankedValues = new double[30];
      this.rankScratch = new double[30];
    }
    for (int i = 0; i < 30; i++) {
      // -2^31 marks empty scratch entries and is turned into 0 at the end.
      this.rankScratch[i] = -2.147483648E09;
    }
    for (int i = 0, nn = this.pending4[1].length; i < nn; i++) {
      double val = pending4[4][i];
      // Only entries with a time and a positive quantity are ranked.
      if (pending4[2][i] != 0 && !(val <= 0)) {
        double prz = this.pending4[3][i];
        double ticktype = this.pending4[6][i];
        if (ticktype != 0)
          ticktype += 0.0;
        // Side 1.0 fills five triples in ascending price order: 10.2, 10.0 and 10.1 become 10.0,
        // 10.1, 10.2. An equal price goes after the earlier one. Shifting pushes the fifth triple
        // out, so the five lowest prices stay.
        if (this.pending4[5][i] == 1.0) {
          int j = 0;
          while (j < 15) {
            if (this.rankScratch[j] != -2.147483648E09 && !(this.rankScratch[j] > prz)) {
              j += 3;
              continue;
            }
            for (int k = 11; k >= j; k--) {
              this.rankScratch[k + 3] = this.rankScratch[k];
            }
            this.rankScratch[j] = prz;
            this.rankScratch[j + 1] = val;
            this.rankScratch[j + 2] = ticktype;
            break;
          }
          continue;
        }
        // Other sides fill triples 15–29 in descending price order and keep the five highest
        // prices.
        int j = 15;
        while (j < 30) {
          if (this.rankScratch[j] != -2.147483648E09 && !(this.rankScratch[j] < prz)) {
            j += 3;
            continue;
          }
          for (int k = 26; k >= j; k--) {
            this.rankScratch[k + 3] = this.rankScratch[k];
          }
          this.rankScratch[j] = prz;
          this.rankScratch[j + 1] = val;
          this.rankScratch[j + 2] = ticktype;
          break;
        }
      }
    }

    for (int i = 0; i < 30; i++) {
      if (this.rankScratch[i] == -2.147483648E09) {
        this.rankScratch[i] = 0;
      }
    }
    for (int i = 0; i < 10; i++) {
      this.rankedValues[i * 3] = this.rankScratch[i * 3];
      this.rankedValues[i * 3 + 1] = this.rankScratch[i * 3 + 1];
      this.rankedValues[i * 3 + 2] = this.rankScratch[i * 3 + 2];
    }
  }

  public int getCount() {
    return this.count;
  }
}
