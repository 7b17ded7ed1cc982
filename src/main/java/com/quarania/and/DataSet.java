/*
 * Holds one chart series as an array of double columns and derives indicator series from it. Raw
 * series are filled from an Instrument by loadFrom. Derived series come from deriveFull, which
 * gets or creates the target through createSeries (optionally from a shared cache keyed by title)
 * and then calls computeInto on the parent; computeInto allocates target columns and dispatches on
 * the numeric code to one of the calculators. Calculators read the parent's columns (as
 * aggregateBars treats them: 0 time, 1 close, 2 open, 3 high, 4 low, 5 volume), write target
 * columns, and mask warm-up rows with NaN through clearFrom, clearTail or clearRange. recalc
 * replays this chain from the stored code and parameters, so a parent must be current before its
 * children are recalculated; the remaining members format values and labels and sort tabular data
 * kept in chars and rawValues.
 */
package com.quarania.and;

import java.util.Calendar;

public class DataSet implements Entity {
    public String title;
    public int code;
    public int period;
    public int param1;
    public int param2;
    public int param3;
    public int param4;
    public int flags;
    public int group;
    public int kind;
    /**
     * When set on a derived series, recalc hands its recalculation to this runner instead of
     * computeInto; computeInto creates one on the target for codes above 500 with param1 zero.
     */
    public IndicatorRunner helper;
    /**
     * Text cells indexed [column][row]; sortByValue reorders rows here together with rawValues,
     * and getChars reads rows from the first text column.
     */
    public char[][][] chars;
    /**
     * Numeric table columns indexed [column][row]; column 0 is the same array as data[1], so
     * reordering rows here reorders the close column as well.
     */
    public double[][] rawValues;
    /**
     * Either the Instrument a raw series was loaded from or the DataSet it was derived from;
     * findRoot, getRoot and getTypeName walk this chain upwards.
     */
    public Entity parent;
    /**
     * Second input for codes that compare two series (204 through cross, 205 through ratioTo, 113
     * through pivot); recalc refreshes it before this series.
     */
    public DataSet overlay;
    public String label;
    /**
     * Columns of the series, each one row-aligned double array that may stay null until
     * ensureSeries allocates it. Column 0 holds times (or row numbers for tables) and column 1 the
     * main value. Arrays are often shared by reference with the parent or the instrument, so
     * writing into a borrowed column changes the other owner's data too.
     */
    public double[][] data;
    public double[] levels;
    public double minValue;
    public double maxValue;
    /**
     * Taken from the snapshot's relative gain when the series is loaded from an Instrument.
     */
    public double baseValue;
    public int minIndex;
    public int maxIndex;
    /**
     * Mean absolute daily value computed by loadFrom for codes 12 to 28; other paths leave it
     * untouched.
     */
    public double average;
    /**
     * Row count the calculators process; it can be smaller than the column arrays, which
     * ensureSeries rounds up in size, and calculators set it to 0 on the target when their period
     * does not fit.
     */
    public int length;
    /**
     * Taken from param1, or from param3 for codes 221, 223, 228, 238, 280 and 281, and clamped at
     * 0.
     */
    public int decimals;
    /**
     * Per-row texts built by fillLabels and returned by getLabel; null until fillLabels has run on
     * a non-empty series.
     */
    protected String[] formatted;
    public String name;
    /**
     * Integer date that getFlag and buildLabel compare with the integer part of each column-8
     * entry.
     */
    public double dateKey;
    public boolean visible;
    /**
     * Marks series not loaded from an instrument: toString then returns null and describe formats
     * numbers with flag -1.
     */
    public boolean synthetic;
    public boolean dirty;
    public boolean ready;
    public boolean enabled;
    public int color;
    public int tagQ;
    public int tagR;
    public int tagO;
    public int tagP;
    public int depth;
    Calendar calendar;
    /**
     * Scratch builder reused by describe, formatValue and describeWith; describe and formatValue
     * clear it before writing, so each call replaces the text of the previous one.
     */
    TextBuilder buffer;
    /**
     * Indicator codes grouped by their hundreds digit: the four rows hold the 1xx, 2xx, 3xx and
     * 4xx codes; the 2xx row is not in ascending order.
     */
    public static int[][] codeGroups = {{101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 121,
            122, 123, 124, 125, 126, 127, 131, 132, 133, 134, 135, 136, 137, 141, 142, 143, 144, 145, 146, 147},
            {200, 202, 204, 205, 226, 227, 221, 222, 223, 224, 225, 228, 229, 231, 232, 233, 234, 235, 236, 237, 238,
            210, 211, 212, 213, 214, 279, 280, 281, 290}, {301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312},
            {401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419}};

    /**
     * Destination column for computeInto, while scale below is passed as the source column; both
     * start at 1, the close column. For moving-average codes from 121 up, computeInto adds the
     * code's tens digit to the source column.
     */
    public int offset;
    public int scale;
    /**
     * Set to 1 by copyTwoRows and to 3 by adxLike on the series they read from.
     */
    public int lag;
    /**
     * Drawing options: line width and style (3 crosses, 4 sticks), the colour on dark themes, and
     * for signal series the arrow side and the reference level (NaN for none).
     */
    public int lineStyle;
    public int darkColor;
    public boolean signalMode, flipMarkers, hideMarkers, editable, colorSet;
    public double baseLevel = Double.NaN;
    /**
     * Backtest results written by IndicatorRunner.
     */
    public double firstEntry, lastValue;
    public int entryCount, lossCount, extraBars;
    public boolean shortMode, specialIndicator;
    /**
     * Counts the recalculations, so a waiting caller sees when new values are in.
     */
    public int revision;

    /**
     * Loads a chart series from an instrument snapshot. The call to the String constructor
     * supplies the defaults first; rowIndex then becomes code and selects which chart loadFrom
     * fetches. With a null snapshot the series stays empty with code -1, so recalc has nothing to
     * do for it.
     */
    public DataSet(Instrument snapshot, String title, int rowIndex) {
        this(null);
        if (snapshot != null) {
            this.parent = snapshot;
            this.title = title;
            this.code = rowIndex;
            this.baseValue = snapshot.getRelativeGain();
            loadFrom(snapshot);
        }
    }

    /**
     * Base constructor. Code -1 marks a series with nothing to recalculate; the 32 column slots
     * start null and ensureSeries grows the table when a higher column is needed; scale, offset
     * and lag of 1 make column 1 the default source and destination.
     */
    public DataSet(String title) {
        this.title = title;
        this.color = Skin.active.panelAlt;
        this.code = -1;
        this.calendar = Config.newCalendar();
        this.buffer = new TextBuilder();
        this.data = new double[32][];
        this.scale = 1;
        this.offset = 1;
        this.lag = 1;
    }

    /**
     * Wraps the given arrays without copying: dates go to column 0 and closes to column 1. length
     * counts valid date entries anywhere in the array, not a leading run: dates {5, 0, NaN, 7}
     * give 2 with skipZero and 3 without.
     */
    public DataSet(double[] closeSeries, double[] dateSeries, boolean skipZero) {
        this(null);
        this.data[0] = dateSeries;
        this.data[1] = closeSeries;
        this.length = skipZero ? countNonZero(this.data[0]) : countNotNaN(this.data[0]);
        this.synthetic = true;
    }

    /**
     * Builds a table series. values[0] becomes column 1; dateSeries must hold the row numbers
     * 0..n-1, because sortByValue uses it as the row index list while ordering rows by column
     * columnIndex, largest first.
     */
    public DataSet(char[][][] chars, double[][] values, double[] dateSeries, int columnIndex) {
        this(values[0], dateSeries, false);
        this.chars = chars;
        this.rawValues = values;
        this.sortByValue(columnIndex);
    }

    /**
     * Counts entries that are neither NaN nor zero; NaN is detected by v == v being false. A null
     * array counts as 0.
     */
    public static int countNonZero(double[] series) {
        int count = 0;
        for (int i = 0; series != null && i < series.length; i++) {
            if (series[i] == series[i] && series[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts entries that are not NaN; zeros are counted. A null array gives 0.
     */
    public static int countNotNaN(double[] series) {
        int count = 0;
        for (int i = 0; series != null && i < series.length; i++) {
            if (series[i] == series[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Extracts table columns from a chart into a DataSet, reusing the arrays of result when they
     * are large enough so repeated refreshes allocate less. extractColumns returns the row count
     * n, and column 0 is then filled with 0..n-1 as row numbers before sorting by columnIndex.
     * When no rows come back the method returns null even if result was passed, and that earlier
     * result keeps its old contents.
     */
    public static DataSet fromChart(MoveHistory chart, int[] codeList, int[] strengthList, int columnIndex, int periodCode, boolean isText, DataSet result, boolean flag) {
        DataSet tempResult = result;
        int validCount = chart.validCount;
        int n;
        double[] time = null;
        double[][] values = null;
        char[][][] chars = null;
        if (tempResult != null) {
            values = tempResult.rawValues;
            chars = tempResult.chars;
            time = tempResult.data[0];
        }
        // Existing outer arrays are kept only when they have a slot for every requested entry;
        // otherwise fresh ones are made and extractColumns fills the inner arrays.
        if (values == null || values.length < strengthList.length) {
            values = new double[strengthList.length][];
        }

        if (chars == null || chars.length < codeList.length) {
            chars = new char[codeList.length][][];
        }

        n = chart.extractColumns(chars, values, codeList, strengthList, periodCode, isText, validCount, flag);
        if (n > 0) {
            if (time == null || time.length < n) {
                time = new double[n];
            }
            // Row numbers rather than times: sortByValue reads them to know which original row
            // sits at each position.
            for (int i = 0; i < n; i++) {
                time[i] = i;
            }
            if (tempResult == null) {
                tempResult = new DataSet(chars, values, time, columnIndex);
                return tempResult;
            } else {
                // A reused series is rebound to the new extraction, takes n as its length, and is
                // sorted again by columnIndex.
                tempResult.chars = chars;
                tempResult.rawValues = values;
                tempResult.data[1] = values[0];
                tempResult.data[0] = time;
                tempResult.length = n;
                tempResult.sortByValue(columnIndex);
            }
            return tempResult;
        }
        tempResult = null;
        return tempResult;
    }

    /**
     * Takes the chart selected by code from the snapshot into the columns, by reference. Codes 0,
     * 1, 4, 5, 7 and 8 end in the loop after the switch, which takes columns 0 to 5 and sets
     * length to the count of nonzero times; codes 12 to 28 read one daily row; any other code, and
     * a null chart, leave the series as it was.
     */
    private DataSet loadFrom(Instrument snapshot) {
        double[][] data = snapshot.currentChart(this.code);
        int i;

        if (data != null) {
            switch (this.code) {
                // Code 0 has no break, so it continues into the tick-data step of codes 1, 7 and
                // 8.
                case 0:
                    this.data[0] = data[0];
                    this.data[1] = data[2];
                    this.data[5] = data[3];
                case 1:
                case 7:
                case 8:
                    // Tick rows land in columns 8 to 11; column 8 takes tick row 4 for code 7, row
                    // 5 for code 8 and row 0 otherwise, and getFlag and buildLabel read columns 8
                    // to 11 later.
                    if (snapshot.tickData != null) {
                        this.data[9] = snapshot.tickData[3];
                        this.data[10] = snapshot.tickData[1];
                        this.data[11] = snapshot.tickData[2];
                        this.data[8] = snapshot.tickData[this.code == 7 ? 4 : (this.code == 8 ? 5 : 0)];
                    }
                    this.data[7] = data[6];
                    break;
                case 4:
                case 5:
                    break;
                default:
                    // Codes 12 to 20 read the first daily segment and 21 to 28 the second; code 23
                    // gives segment 1 and index 2, so column 1 takes dailyRows[1][3].
                    if (this.code >= 12 && this.code <= 28) {
                        int segment = this.code >= 21 ? 1 : 0;
                        int index = this.code - (segment == 0 ? 12 : 21);
                        double[] timeSeries = snapshot.dailyRows[segment][0];
                        this.data[0] = timeSeries;
                        this.data[1] = snapshot.dailyRows[segment][index + 1];

                        double gSum = 0;
                        int count = 0;
                        // length stops at the first NaN or zero time, while NaN or zero values
                        // inside that run are only left out of the average. Rows after index 20
                        // weigh 4 and the others 1, but the sum is divided by the plain row count:
                        // values 2 and -3 at rows 0 and 1 give gSum 5, count 2 and average 2.5.
                        for (i = 0; timeSeries != null && i < timeSeries.length; i++) {
                            if (timeSeries[i] != timeSeries[i] || timeSeries[i] == 0) {
                                break;
                            }
                            if (this.data[1][i] != this.data[1][i] || this.data[1][i] == 0) {
                                continue;
                            }
                            double g = this.data[1][i] > 0 ? this.data[1][i] : -this.data[1][i];
                            count++;
                            gSum += g * (i > 20 ? 4 : (i > 30 ? 8 : 1));
                        }
                        this.length = i;
                        this.average = gSum / (count == 0 ? 1 : count);
                        return this;
                    }
                    return this;
            }
            // Common ending for the codes that break out of the switch: columns 0 to 5 become the
            // chart's own arrays, replacing whatever a case placed in those slots.
            for (i = 0; i <= 5; i++) {
                this.data[i] = data[i];
            }
            this.length = countNonZero(this.data[0]);
            return this;
        }
        return this;
    }

    /**
     * Derives with the default source and destination column 1 and without axis, label or overlay.
     */
    public static DataSet derive(DataSet parent, int targetCode, int period, int param1, int param2, int param3, int param4, ObjectHashMap cache) {
        return deriveFull(parent, targetCode, period, param1, param2, param3, param4, cache, null, null, null, 1, 1);
    }

    public static DataSet deriveWith(DataSet parent, int targetCode, int period, int param1, int param2, int param3, int param4, ObjectHashMap cache, AxisScale axis, String label, DataSet overlay) {
        return deriveFull(parent, targetCode, period, param1, param2, param3, param4, cache, axis, label, overlay, 1, 1);
    }

    /**
     * Builds or reuses the target through createSeries, records every parameter on it so recalc
     * can repeat the computation, and fills it from the parent through computeInto. Time-frame
     * codes keep the parent's title; other codes get a title built from code and parameters.
     * Without a parent, or with an empty one, the target is returned with length 0 and no
     * calculation.
     */
    public static DataSet deriveFull(DataSet parent, int targetCode, int period, int param1, int param2, int param3, int param4, ObjectHashMap cache, AxisScale axis, String label, DataSet overlay, int scale, int offset) {
        String baseTitle = IndicatorCodes.isTimeFrame(targetCode) ? (parent == null ? "" : parent.title) : IndicatorCodes.buildTitle(targetCode, param1, param2, param3, param4, period, (parent == null ? null : parent.getTypeName(2)), label, false);
        DataSet derived = createSeries(parent, targetCode, parent == null ? 0 : parent.length, baseTitle, period, cache, label, overlay);
        if (targetCode == 112) {
            targetCode += 0;
        }
        // If the cache handed back the parent itself, its own parent link is kept instead of
        // pointing the series at itself, which would keep findRoot walking the same series.
        if (derived == parent) {
            derived.parent = parent.parent;
        } else {
            derived.parent = parent;
        }
        derived.period = period;
        derived.code = targetCode;
        derived.param1 = param1;
        derived.param2 = param2;
        derived.param3 = param3;
        derived.overlay = overlay;
        derived.label = label;
        derived.param4 = param4;
        derived.scale = scale;
        derived.offset = offset;

        if (parent != null && parent.length > 0) {
            // The parent's decimals are set here, and the target's again inside computeInto; codes
            // 221, 223, 228, 238, 280 and 281 take them from param3 and all others from param1,
            // clamped at 0.
            parent.decimals = MathUtil.max(0, targetCode != 221 && targetCode != 223 && targetCode != 228 && targetCode != 238 && targetCode != 280 && targetCode != 281 ? param1 : param3);
            parent.computeInto(derived, targetCode, param1, param2, param3, param4, period, false, axis, scale, offset);
        } else {
            derived.length = 0;
        }
        return derived;
    }

    /**
     * Passes the code itself as the period argument and param1 as 0, so only param2 and param3
     * reach the calculator.
     */
    public static DataSet deriveSimple(DataSet parent, int targetCode, int param2, int param3, ObjectHashMap cache) {
        return deriveFull(parent, targetCode, targetCode, 0, param2, param3, 0, cache, null, null, null, 1, 1);
    }

    /**
     * Puts the caller's period into the param1 slot, where the calculators read their window
     * length, and passes the code itself as the period argument.
     */
    public static DataSet deriveBasic(DataSet parent, int targetCode, int period, ObjectHashMap cache) {
        return deriveFull(parent, targetCode, targetCode, period, 0, 0, 0, cache, null, null, null, 1, 1);
    }

    /**
     * Same as deriveColored with the code used as period and no axis.
     */
    public static DataSet deriveAt(DataSet parent, int targetCode, ObjectHashMap cache, int rgb) {
        return deriveColored(parent, targetCode, targetCode, cache, rgb, null);
    }

    public static DataSet deriveGraph(DataSet parent, int targetCode, ObjectHashMap cache, AxisScale axis) {
        return deriveFull(parent, targetCode, targetCode, 0, 0, 0, 0, cache, axis, null, null, 1, 1);
    }

    /**
     * Derives with all parameters 0 and then replaces the default colour unless rgb is -1.
     */
    public static DataSet deriveColored(DataSet parent, int targetCode, int period, ObjectHashMap cache, int rgb, AxisScale axis) {
        DataSet series = deriveFull(parent, targetCode, period, 0, 0, 0, 0, cache, axis, null, null, 1, 1);
        if (series != null && rgb != -1) {
            series.color = rgb;
        }
        return series;
    }

    /**
     * Looks up or creates a target series. The cache key is the title for periodCode up to 700 on
     * codes that are not moving averages, otherwise "i" + periodCode + title, so period 113 with
     * title X gives "i113X". A cached series keeps its columns and only takes the new title, label
     * and overlay; a new one gets a default colour for codes from 101, kind 1 for periodCode 113,
     * and either the parent's group and title (time-frame codes) or the synthetic mark with group
     * 0.
     */
    public static DataSet createSeries(DataSet parent, int code, int length, String title, int periodCode, ObjectHashMap cache, String label, DataSet overlay) {
        DataSet series = null;
        String key = null;
        if (cache != null) {
            if (periodCode <= 700 && !IndicatorCodes.isMovingAverage(code)) {
                key = title;
            } else {
                key = "i" + periodCode + title;
            }
            series = (DataSet) cache.get(key);
        }
        if (series == null) {
            series = new DataSet((String) null);
            // The base constructor has just set panelAlt, so for a new series this test only
            // filters on the code.
            if (code >= 101 && series.color == Skin.active.panelAlt) {
                series.color = IndicatorCodes.defaultColor(code, periodCode, false);
            }
            if (periodCode == 113) {
                series.kind = 1;
            }
            if (IndicatorCodes.isTimeFrame(code)) {
                if (parent != null) {
                    series.group = parent.group;
                    series.title = parent.title;
                }
            } else {
                series.synthetic = true;
                series.group = 0;
                series.title = title;
            }
            if (cache != null && key != null) {
                // The insert is synchronized on the cache object, so other code locking the same
                // map sees a complete put.
                synchronized (cache) {
                    cache.put(key, series);
                }
            }
        } else {
            series.title = title;
        }
        series.label = label;
        series.overlay = overlay;
        return series;
    }

    // Difference (or percent difference) of two exponential averages of one column.
    private void emaSpread(int period, double baseAlpha, double signalAlpha, boolean percent, DataSet target, int column, int destCol) {
        // Both averages start from the first valid value, whose row gets NaN; later NaN rows also
        // get NaN and leave the averages unchanged. Rows before period are not written, and
        // clearFrom then masks columns 1, 3 and 4 for period-1 rows past the leading blanks. From
        // computeInto (codes 221 and 223) baseAlpha is 2/(param3+1) and signalAlpha 2/(param2+1):
        // with 12 and 26 they are about 0.154 for the signal and 0.074 for the base.
        double baseEma = 0;
        double signalEma = 0;
        boolean init = false;
        double[] src = column >= this.data.length ? null : this.data[column];
        if (src != null) {
            double[] dst = target.data[destCol];
            for (int i = 0; i < target.length; i++) {
                double v = src[i];
                if (v != v) {
                    dst[i] = Double.NaN;
                } else if (!init) {
                    init = true;
                    dst[i] = Double.NaN;
                    signalEma = v;
                    baseEma = v;
                } else {
                    baseEma = baseEma * (1 - baseAlpha) + v * baseAlpha;
                    signalEma = signalEma * (1 - signalAlpha) + v * signalAlpha;
                    if (i >= period) {
                        if (percent) {
                            // The percent form divides by the base average: signal 101 against
                            // base 100 gives 1.
                            dst[i] = 100 * (signalEma - baseEma) / baseEma;
                        } else {
                            dst[i] = signalEma - baseEma;
                        }
                    }
                }
            }
            target.clearFrom(period - 1, src);
            return;
        }
        // A missing source column empties the target.
        target.length = 0;
    }

    /**
     * Dispatches the moving-average family. Code 102 and every code not listed fall to
     * weightedMean, the exponential average, and p4 only reaches that default as the output shift.
     */
    private void compute(int code, int p1, int p2, int p3, int p4, DataSet target, int periodCode, int sourceCol, int destCol) {
        switch (code) {
            case 101:
                this.smoothSeries(p1, target, sourceCol, destCol);
                break;
            case 103:
                this.cmoSmooth(p1, target, sourceCol, destCol);
                break;
            case 104:
                this.weightedSmooth(p1, target, sourceCol, destCol);
                break;
            case 105:
                this.smoothRatio(p1, target, sourceCol, destCol);
                break;
            case 106:
                this.linearWeighted(p1, target, sourceCol);
                break;
            case 107:
                this.exponential(p1, target, sourceCol, destCol);
                break;
            case 108:
                this.expSmooth(p1, p2, p3, target, sourceCol, destCol);
                break;
            case 109:
                // Band codes take their window from p2, their width from p3 and use p1 to choose
                // the middle line; 110, 111 and 114 follow the same order.
                this.stdDevBand(p2, p3, p1, target, sourceCol, destCol);
                break;
            case 110:
                this.rangeBand(target, p2, p3, p1);
                break;
            case 111:
                this.momentumBand(p2, p3, p1, target, sourceCol, destCol);
                break;
            case 112:
                // The parameters are hundredths: 2 and 20 become acceleration 0.02 and limit 0.20.
                this.applyBands(p2 / 100.0, p3 / 100.0, target, destCol);
                break;
            case 113:
                this.pivot(p1, target, target.overlay, periodCode, sourceCol, destCol);
                break;
            case 114:
                this.bandsAroundCenter(p2, p3, p1, target, sourceCol, destCol);
                break;
            case 115:
                this.regressionSlope(p1, false, target, sourceCol, destCol);
                break;
            case 116:
                this.trailStop(p1, false, target, destCol);
                break;
            default:
                this.weightedMean(p1, p4, target, sourceCol, destCol);
                break;
        }
    }

    /**
     * Compares each row with the row period back. ratio gives scale times the relative change,
     * deltaOnly the plain difference, and neither gives scale times the value over the absolute
     * old value; ratio wins when both flags are set. With scale 100, current 110 and old 100:
     * ratio 10, delta 10, plain 110. A NaN on either side or a zero old value gives NaN.
     */
    private void crossDiff(int period, int scale, boolean ratio, boolean deltaOnly, DataSet target, int sourceCol, int destCol) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        double[] dst = target.data[destCol];
        double[] src = sourceCol >= this.data.length ? null : this.data[sourceCol];
        for (int i = period; i < target.length; i++) {
            if ((src[i] != src[i]) || (src[i - period] != src[i - period]) || (src[i - period] == 0)) {
                dst[i] = Double.NaN;
            } else {
                if (ratio) {
                    dst[i] = (scale * (src[i] - src[i - period]) / src[i - period]);
                } else if (deltaOnly) {
                    dst[i] = src[i] - src[i - period];
                } else {
                    dst[i] = scale * src[i] / MathUtil.abs(src[i - period]);
                }
            }
        }
        // Masks period rows past the source's leading NaN or zero rows, in the destination column
        // only.
        target.clearTail(period, src, destCol);
    }

    /**
     * Plain average over the last period rows without NaN handling, using this series' length as
     * row count. Rows 0 to period-1 are first set NaN and row period-1 then gets the first full
     * average: period 3 over 2, 4, 6 gives NaN, NaN, 4. An out-of-range period writes nothing.
     */
    private void simpleAverage(int period, double[] src, double[] dst) {
        if (period <= 0 || period >= this.length) {
            return;
        }

        for (int i = 0; i < period; i++) {
            dst[i] = Double.NaN;
        }

        int i = period - 1;
        while (i < this.length) {
            double s = 0;
            for (int j = i - period + 1; j <= i; j++) {
                s += src[j];
            }
            dst[i] = s / period;
            i++;
        }
    }

    /**
     * Stochastic-style oscillator on close (1), high (3) and low (4). For row i it takes the
     * smooth rows ending at i; for each it finds the highest high and lowest low over the period
     * rows ending there and adds close minus low to one sum and high minus low to another. The
     * output is 100 times the first sum over the second: high 12, low 8 and close 11 with smooth 1
     * give 75.
     */
    private void stochasticOsc(DataSet target, int period, int smooth, int destCol) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        double[] src = this.data[1];
        double[] high = this.data[3];
        double[] low = this.data[4];
        double[] dst = target.data[destCol];
        int i = period - 1;
        while (i < target.length) {
            // A sum window starting before row 0 is skipped whole, giving a zero divisor and NaN;
            // an inner window starting before row 0 finds nothing and leaves high and low at 0.
            int k = i - smooth + 1;
            double den = 0;
            double num = 0;
            while (k >= 0 && k <= i) {
                double h = 0;
                double l = 0;
                int j = k - period + 1;
                while (j >= 0 && j <= k) {
                    double v = high[j];
                    double w = low[j];
                    if (v == v && w == w) {
                        // Zero means no extreme yet, so a real high or low of exactly 0 is never
                        // kept.
                        if (h == 0 || v > h) {
                            h = v;
                        }
                        if (l == 0 || w < l) {
                            l = w;
                        }
                    }
                    j++;
                }
                num += src[k] - l;
                k++;
                den += h - l;
            }
            dst[i] = den == 0 ? Double.NaN : 100 * (num / den);
            i++;
        }
        // Masks period+1 rows past the close's leading blanks.
        target.clearTail(period + 1, this.data[1], destCol);
    }

    /**
     * Uses columns 3 and 4 as a pair and column 5 as divisor. scaleFactor is first multiplied by
     * ten until it reaches the average of the last 12 positive column-5 values: 100 against an
     * average of 4500 becomes 10000. Each later valid row gets the change of the pair's midpoint
     * times their spread times scaleFactor, over column 5; that line in target column 3 is then
     * averaged over fastPeriod into column 1.
     */
    private void macdLike(DataSet target, int fastPeriod, long scaleFactor) {
        double sumStd = 0;
        int countStd = 0;
        double[] dst = target.data[3];
        double[] sig = this.data[3];
        double[] ref = this.data[4];
        double[] std = this.data[5];
        for (int i = MathUtil.max(0, target.length - 12); i < target.length; i++) {
            if (std[i] == std[i] && std[i] > 0) {
                sumStd += std[i];
                countStd++;
            }
        }
        if (countStd != 0) {
            double avg = sumStd / countStd;
            // a non-positive factor could never grow past the average
            while (avg > scaleFactor && scaleFactor > 0) {
                scaleFactor *= 10;
            }
        }

        boolean init = false;
        double prev = 0;
        double last = 0;

        int i = 0;
        while (i < target.length) {
            if ((sig[i] != sig[i]) || (ref[i] != ref[i])) {
                dst[i] = Double.NaN;
                i++;
                continue;
            }

            double a = sig[i];
            double b = ref[i];

            // The first valid row only seeds the previous pair and is not written.
            if (init) {
                if (std[i] == 0) {
                    dst[i] = Double.NaN;
                } else {
                    dst[i] = ((a + b) / 2 - (last + prev) / 2) * ((a - b) * scaleFactor) / std[i];
                }
            }
            init = true;
            prev = b;
            last = a;

            i++;
        }
        target.smoothSeries(fastPeriod, target, 3, 1);
    }

    /**
     * Index that starts at 1000 and compounds the close's relative change only on rows where
     * column 5 moved in the chosen direction: upward when inverse, downward otherwise. Close 100
     * to 102 on such a row lifts 1000 to 1020. Rows with a NaN close or column 5 are skipped
     * unwritten, and the first valid row seeds both previous values, so it adds nothing.
     */
    private void trend(DataSet target, boolean inverse) {
        double scaleBase = 1000;
        double prevPrice = 0;
        double prevHigh = 0;
        double[] dst = target.data[1];
        double[] price = this.data[1];
        double[] high = this.data[5];

        int i = 0;
        while (i < target.length) {
            if (price[i] != price[i]) {
                i++;
                continue;
            }
            if (high[i] != high[i]) {
                i++;
                continue;
            }

            if (prevPrice == 0) {
                prevPrice = price[i];
            }
            if (prevHigh == 0) {
                prevHigh = high[i];
            }

            if (inverse && high[i] > prevHigh) {
                scaleBase += (price[i] - prevPrice) * scaleBase / prevPrice;
            } else if (!inverse && high[i] < prevHigh) {
                scaleBase += (price[i] - prevPrice) * scaleBase / prevPrice;
            }

            prevPrice = price[i];
            prevHigh = high[i];
            dst[i] = scaleBase;

            i++;
        }
    }

    /**
     * True for code 204 (handled by cross) and 205 (handled by ratioTo), the two codes that
     * compare this series with its overlay.
     */
    public static boolean isCrossSeries(DataSet series) {
        return series != null && (series.code == 204 || series.code == 205);
    }

    public static int countNotNaNPlaceholder() {
        return 0;
    }

    /**
     * Walks parent links up to the first Instrument; returns null when the chain ends in null or
     * in any other kind of Entity.
     */
    public static Instrument findRoot(DataSet series) {
        while (series != null) {
            Entity parentEntity = series.parent;
            if (parentEntity instanceof Instrument) {
                return (Instrument) parentEntity;
            } else if (parentEntity instanceof DataSet) {
                series = (DataSet) parentEntity;
                continue;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Running sum of column 5 times the close's relative change. Row 0 is 0; close 100 then 110
     * with column 5 at 2 adds 2 × 0.1 = 0.2. Rows with a NaN close or weight are skipped
     * unwritten, and an unchanged close adds nothing.
     */
    private void rateChange(DataSet target, int outputColumn) {
        double prevClose = 0;
        double pct = 0;
        double[] dst = target.data[outputColumn];
        if (target.length > 0) {
            prevClose = this.data[1][0];
            dst[0] = 0;
        }
        double[] src = this.data[1];
        double[] pSrc = this.data[5];

        int i = 1;
        while (i < target.length) {
            double a = src[i];
            double b = pSrc[i];
            if (a != a || b != b) {
                i++;
                continue;
            }
            if (a != prevClose && prevClose != 0) {
                pct += (b * (a - prevClose) / prevClose);
            }
            dst[i] = pct;
            prevClose = a;
            i++;
        }
    }

    /**
     * Builds the accumulation line of accumulate into column baseCol+2, then writes the fast
     * average minus the slow average of that line into baseCol. Periods 3 and 10 give weights 0.5
     * and 2/11. The first valid row seeds both averages and is NaN; a NaN row keeps the slow
     * average as it was.
     */
    private void emaPair(DataSet target, int fastPeriod, int slowPeriod, int baseCol) {
        double alphaFast = 2 / (double) (fastPeriod + 1);
        double alphaSlow = 2 / (double) (slowPeriod + 1);
        int tmpCol = baseCol + 3 - 1;
        this.accumulate(target, tmpCol);

        boolean init = false;
        int len = target.length;
        if (len > 0) {
            double ema1 = 0;
            double ema2 = 0;
            double[] src = target.data[tmpCol];
            double[] dst = target.data[baseCol];
            for (int i = 0; i < len; i++) {
                double h = src[i];
                if (h == h) {
                    if (!init) {
                        dst[i] = Double.NaN;
                        init = true;
                        ema1 = h;
                    } else {
                        ema1 = ema1 * (1 - alphaFast) + h * alphaFast;
                        // h is reused as the new slow average and stored into ema2 below.
                        h = h * alphaSlow + ema2 * (1 - alphaSlow);
                        dst[i] = ema1 - h;
                    }
                } else {
                    dst[0] = Double.NaN;
                    h = ema2;
                }
                ema2 = h;
            }
            dst[0] = Double.NaN;
        }
        // An idx3 of -1 is skipped by clearRange, so only the output and the helper column are
        // masked.
        target.clearRange(slowPeriod - 1, this.data[1], baseCol, tmpCol, -1);
    }

    /**
     * Middle line from compute with code sourceType+101 (0 the simple average, 1 the exponential
     * one), then bands at the middle plus and minus multiplier standard deviations of the source
     * window, in columns destCol+2 and destCol+3. Multipliers of 10 and above are hundredths: 200
     * means 2.0, while 2 stays 2.
     */
    private void stdDevBand(int smaPeriod, int multiplier, int sourceType, DataSet target, int sourceCol, int destCol) {
        int len = target.length;
        if (smaPeriod <= 0 || smaPeriod >= len) {
            target.length = 0;
            return;
        }

        this.compute(sourceType + 101, smaPeriod, 0, 0, 0, target, 0, sourceCol, destCol);
        int offset = destCol - 1;
        double[] upper = target.data[offset + 3];
        double[] lower = target.data[offset + 4];
        double[] mid = target.data[destCol];
        double[] src = sourceCol >= this.data.length ? null : this.data[sourceCol];

        if (src != null) {
            double mult = multiplier;
            if (multiplier >= 10) {
                mult /= 100.0;
            }

            for (int i = smaPeriod; i < len; i++) {
                int cnt = 0;
                double sum = 0;
                // Population deviation over the window, leaving out zeros and NaN; abs keeps a
                // slightly negative variance from rounding out of sqrt. Values 2 and 4 give mean 3
                // and deviation 1.
                double sumSq = 0;
                for (int j = i - smaPeriod + 1; j <= i; j++) {
                    double v = src[j];
                    if (v != 0 && v == v) {
                        sumSq += v * v;
                        sum += v;
                        cnt++;
                    }
                }
                double std;
                if (cnt != 0) {
                    double mean = sum / cnt;
                    std = MathUtil.sqrt(MathUtil.abs(sumSq / cnt - mean * mean));
                } else {
                    std = 0;
                }
                double m = mid[i];
                if (m != m) {
                    lower[i] = Double.NaN;
                    upper[i] = Double.NaN;
                } else {
                    upper[i] = mult * std + m;
                    lower[i] = m - std * mult;
                }
            }

            target.clearRange(smaPeriod, src, destCol, offset + 3, offset + 4);
        } else {
            target.length = 0;
        }
    }

    /**
     * Running total that adds column 5 when the close rises and subtracts it when the close falls;
     * close 10 then 11 with 500 in column 5 gives 500. Row 0 is 0, and NaN rows are skipped and
     * keep their old contents.
     */
    private void momentum(DataSet target) {
        double value = 0;
        double prev = 0;
        double[] dst = target.data[1];
        double[] price = this.data[1];
        double[] pscores = this.data[5];
        if (target.length > 0) {
            prev = this.data[1][0];
            dst[0] = 0;
        }

        int i = 1;
        while (i < target.length) {
            double p = price[i];
            double ps = pscores[i];
            if (p != p || ps != ps) {
                i++;
                continue;
            }

            if (p > prev) {
                value += ps;
            } else if (p < prev) {
                value -= ps;
            }

            dst[i] = value;
            prev = p;
            i++;
        }
    }

    /**
     * Flow ratio over the period+1 rows ending at i. Each row's typical price (high, low and close
     * over 3, or the close alone when high or low is NaN) is compared with the previous one, and
     * column 5 times that price over period is added to the up or down sum. The row is 100 -
     * 100/(1 + up/down): up 3 and down 1 give 75. Without any down move the row is NaN.
     */
    private void rsiLike(DataSet target, int period) {
        if (period <= 1 || period >= target.length) {
            target.length = 0;
            return;
        }

        double[] dst = target.data[1];
        double[] price = this.data[1];
        double[] h = this.data[3];
        double[] l = this.data[4];
        double[] s = this.data[5];

        int i = period;
        while (i < target.length) {
            double prevTp = 0;
            double sumNeg = 0;
            double sumPos = 0;
            int j = i - period;
            while (j <= i) {
                // Invalid rows are marked NaN at their own index j, which can overwrite a result
                // written for an earlier row.
                if ((s[j] != s[j]) || (price[j] != price[j])) {
                    dst[j] = Double.NaN;
                    j++;
                    continue;
                }
                double tp = price[j];
                if ((h[j] == h[j]) && (l[j] == l[j])) {
                    tp = (h[j] + l[j] + price[j]) / 3;
                }
                if (prevTp != 0) {
                    if (tp > prevTp) {
                        sumPos += (s[j] * tp / period);
                    } else if (tp < prevTp) {
                        sumNeg += (s[j] * tp / period);
                    }
                }
                prevTp = tp;
                j++;
            }
            dst[i] = sumNeg != 0 ? 100 - (100 / ((sumPos / sumNeg) + 1)) : Double.NaN;
            i++;
        }
        target.clearFrom(period, price);
    }

    /**
     * Triple exponential average of the source through columns dstCol+2, dstCol+3 and dstCol+1,
     * then the percent change of that line from the previous row: 100 to 101 gives 1. A NaN or
     * zero previous value gives NaN.
     */
    private void crossRatio(DataSet target, int period, int srcCol, int dstCol) {
        int len = target.length;
        if (period <= 0 || period >= len) {
            target.length = 0;
            return;
        }

        this.weightedMean(period, 0, target, srcCol, dstCol + 3 - 1);
        target.weightedMean(period, 0, target, dstCol + 3 - 1, dstCol + 4 - 1);
        target.weightedMean(period, 0, target, dstCol + 4 - 1, dstCol + 2 - 1);

        double prev = 0;
        double[] ta = target.data[dstCol + 2 - 1];
        double[] dst = target.data[dstCol];

        int i = 0;
        while (i < len) {
            double a = ta[i];
            if (a == a && prev != 0 && prev == prev) {
                dst[i] = (100 * (a - prev) / prev);
            } else {
                dst[i] = Double.NaN;
            }
            prev = a;
            i++;
        }
        target.clearTail(period, this.data[1], dstCol);
    }

    /**
     * Channel around an exponential average: compute with code 102 reaches weightedMean,
     * smoothedDiff writes the average true range into column 2, and the bands sit ratio times that
     * range above and below target column 1, in columns 3 and 4. ratioTimes10 is in tenths: 25
     * means 2.5, so a middle of 100 and range 2 give 105 and 95.
     */
    private void momentumBand(int period, int ratioTimes10, int smoothPeriod, DataSet target, int sourceCol, int destCol) {
        int len = target.length;
        if (period <= 0 || period >= len) {
            target.length = 0;
            return;
        }

        double ratio = ratioTimes10 / 10.0;
        this.compute(102, period, 0, 0, 0, target, 0, sourceCol, destCol);
        this.smoothedDiff(target, smoothPeriod, 1, 2);

        double[] diff = target.data[2];
        double[] price = target.data[1];
        double[] upper = target.data[3];
        double[] lower = target.data[4];

        for (int i = period; i < len; i++) {
            double p = price[i];
            double d = diff[i];
            if (p != p || d != d) {
                upper[i] = Double.NaN;
                lower[i] = Double.NaN;
            } else {
                upper[i] = ratio * d + p;
                lower[i] = p - (d * ratio);
            }
        }
        target.clearFrom(period, this.data[1]);
    }

    /**
     * Copies column 4 into the target's destCol after ensureSeries sizes it; a missing source
     * leaves the destination as it was.
     */
    private void copyFourth(DataSet target, int destCol) {
        int len = this.length;
        double[] dst = target.ensureSeries(destCol, this.length);
        double[] src = this.data[4];
        if (src != null) {
            for (int i = 0; i < len; i++) {
                dst[i] = src[i];
            }
        }
    }

    /**
     * Relative strength with Wilder smoothing over the close. Rows before period are NaN; their
     * price changes are summed into gain and loss and divided by period-1, and row period-1 gets
     * the first value when any loss occurred. Later rows update each average as ((period-1)·old +
     * new)/period, and a zero loss average gives 100. Averages of 3 up and 1 down give 100 - 100/4
     * = 75.
     */
    private void wilderSmooth(DataSet target, int period, int destCol) {
        if (period <= 1 || period >= target.length) {
            target.length = 0;
            return;
        }

        double prev = 0;
        double[] src = this.data[1];
        double[] dst = target.data[destCol];
        double avgGain = 0;
        double avgLoss = 0;

        int i = 0;
        while (i < period) {
            dst[i] = Double.NaN;
            double price = src[i];
            if (price == price) {
                if (prev != 0) {
                    double change = price - prev;
                    if (change > 0) {
                        avgGain += change;
                    } else {
                        avgLoss -= change;
                    }
                }
                prev = price;
            }
            i++;
        }
        avgGain = avgGain / (period - 1);
        avgLoss = avgLoss / (period - 1);
        if (avgLoss != 0) {
            dst[period - 1] = 100 - (100 / (1 + avgGain / avgLoss));
        }

        i = period;
        while (i < target.length) {
            double price = src[i];
            // NaN rows are skipped and keep the previous close for the next change.
            if (price == price) {
                double change = price - prev;
                avgGain = ((change > 0 ? change : 0) + (period - 1) * avgGain) / period;
                avgLoss = ((period - 1) * avgLoss - (change < 0 ? change : 0)) / period;
                dst[i] = avgLoss == 0 ? 100 : 100 - (100 / (1 + avgGain / avgLoss));
                prev = price;
            }
            i++;
        }
    }

    /**
     * Average true range of the source column, with high and low from columns sourceCol+2 and
     * sourceCol+3. A row's range is the largest of high-low and the distances from the previous
     * close to high and to low: high 12, low 10 and previous close 9 give 3. The first period rows
     * are summed and averaged at row period-1, and later rows use ((period-1)·avg + range)/period.
     */
    private void smoothedDiff(DataSet target, int period, int sourceCol, int destCol) {
        double range = 0;
        double average = 0;
        double prevClose = 0;
        int len = target.length;
        double[] src = this.data[sourceCol];
        double[] highBase = this.data[sourceCol + 3 - 1];
        double[] lowBase = this.data[sourceCol + 4 - 1];
        double[] dst = target.ensureSeries(destCol, len);

        int i = 0;
        while (i < target.length) {
            double b = highBase[i];
            double l = lowBase[i];
            double current = src[i];

            if (current != current) {
                i++;
                continue;
            }

            if (prevClose == 0) {
                prevClose = current;
            }

            // With a NaN high or low the previous row's range is reused; the first valid row takes
            // itself as previous close, so its range is high minus low.
            if (b == b && l == l) {
                range = MathUtil.max(b - l, MathUtil.max(MathUtil.abs(prevClose - b), MathUtil.abs(prevClose - l)));
            }

            // The warm-up test uses raw row indices, so NaN rows skipped above still count toward
            // it.
            if (i < period) {
                average += range;
                if (i == period - 1) {
                    average /= (double) period;
                    dst[i] = average;
                } else {
                    dst[i] = Double.NaN;
                }
            } else {
                average = ((period - 1) * average + range) / period;
                dst[i] = average;
            }
            prevClose = current;
            i++;
        }
        target.clearTail(period, src, destCol);
    }

    /**
     * Copies column 3 into the target's destCol after ensureSeries sizes it; a missing source
     * leaves the destination as it was.
     */
    private void copyThird(DataSet target, int destCol) {
        int len = this.length;
        double[] dst = target.ensureSeries(destCol, this.length);
        double[] src = this.data[3];
        if (src != null) {
            for (int i = 0; i < len; i++) {
                dst[i] = src[i];
            }
        }
    }

    /**
     * Double-smoothed range ratio: an exponential average of high minus low goes to target column
     * 3, an average of that to column 4, and column 1 gets the sum of column 3 over column 4
     * across the last period rows. When the two averages agree each ratio is 1, so period 25 gives
     * about 25. Both averages use the weight 2/(fast+1).
     */
    private void correlation(DataSet target, int period, int fast) {
        double ema = 0;
        double alpha = 2 / (double) (fast + 1);
        double[] h = this.data[3];
        double[] l = this.data[4];
        double[] high = target.data[3];
        double[] low = target.data[4];
        boolean init = false;

        int i = 0;
        while (i < this.length) {
            // Only bars with a positive low and a high not below it feed the range average; other
            // rows of column 3 keep their old contents.
            if (l[i] > 0 && h[i] == h[i] && l[i] == l[i] && h[i] >= l[i]) {
                if (!init) {
                    ema = h[i] - l[i];
                    init = true;
                } else {
                    ema = ema * (1 - alpha) + (h[i] - l[i]) * alpha;
                }
                high[i] = ema;
            }
            i++;
        }

        init = false;
        ema = 0;
        i = 0;
        while (i < this.length) {
            if (high[i] == high[i]) {
                if (!init) {
                    ema = high[i];
                    init = true;
                } else {
                    ema = ema * (1 - alpha) + high[i] * alpha;
                }
                low[i] = ema;
            }
            i++;
        }

        if (period > 0) {
            int i2 = period - 1;
            while (i2 < this.length) {
                if (high[i2] != high[i2] || low[i2] != low[i2]) {
                    i2++;
                    continue;
                }
                double sum = 0;
                int cnt = 0;
                int k = 0;
                while (k < period) {
                    if (high[i2 - k] == high[i2 - k] && low[i2 - k] == low[i2 - k] && high[i2 - k] != 0) {
                        sum += high[i2 - k] / low[i2 - k];
                        cnt++;
                    }
                    k++;
                }
                // A row without any usable ratio repeats the row before, or 0 at row 0.
                if (cnt == 0) {
                    target.data[1][i2] = i2 > 0 ? target.data[1][i2 - 1] : 0;
                } else {
                    target.data[1][i2] = sum;
                }
                i2++;
            }
        }
        // clearFrom masks columns 1, 3 and 4 for fast-1 rows past the close's leading blanks, so
        // the two helper columns are masked as well.
        target.clearFrom(fast - 1, this.data[1]);
    }

    /**
     * Midpoint lines over three nested windows ending at row i: baseWindow (param1), window
     * (param3) and halfWindow (param2), with window raised to halfWindow when smaller. Column 3
     * gets the mean of the window and halfWindow midpoints, column 4 the baseWindow midpoint, and
     * column 1 the larger of the two. Only positive highs and lows count, since 0 marks an empty
     * extreme.
     */
    private void rangeBand(DataSet target, int halfWindow, int window, int baseWindow) {
        if (halfWindow <= 0 || window <= 0 || window >= target.length) {
            target.length = 0;
            return;
        }

        if (halfWindow > window) {
            window = halfWindow;
        }

        double[] h = this.data[3];
        double[] l = this.data[4];
        double[] m = target.data[1];
        double[] up = target.data[3];
        double[] dn = target.data[4];

        int i = baseWindow - 1;
        while (i < target.length) {
            double maxAll = 0;
            double minAll = 0;
            double maxShort = 0;
            double minShort = 0;
            double maxLong = 0;
            double minLong = 0;
            // The inner windows are scanned inside the baseWindow loop, so neither reaches further
            // back than baseWindow rows.
            int j = i - baseWindow + 1;
            if (j < 0) {
                j = 0;
            }

            while (j <= i) {
                if (h[j] == h[j] && l[j] == l[j] && l[j] > 0 && h[j] > 0) {
                    if (maxAll == 0 || maxAll < h[j]) {
                        maxAll = h[j];
                    }
                    if (minAll == 0 || minAll > l[j]) {
                        minAll = l[j];
                    }
                    if (j >= i - window + 1) {
                        if (maxShort == 0 || maxShort < h[j]) {
                            maxShort = h[j];
                        }
                        if (minShort == 0 || minShort > l[j]) {
                            minShort = l[j];
                        }
                    }
                    if (j >= i - halfWindow + 1) {
                        if (maxLong == 0 || maxLong < h[j]) {
                            maxLong = h[j];
                        }
                        if (minLong == 0 || minLong > l[j]) {
                            minLong = l[j];
                        }
                    }
                }
                j++;
            }
            // Window high 12 and low 8 with halfWindow high 11 and low 9 give (9 + 12 + 8 + 11)/4
            // = 10.
            up[i] = (minLong + (maxShort + minShort + maxLong)) / 4;
            dn[i] = (maxAll + minAll) / 2;
            m[i] = up[i] > dn[i] ? up[i] : dn[i];

            i++;
        }
        target.clearFrom(window, this.data[1]);
    }

    /**
     * Rolling population standard deviation of column close over period rows into column dst,
     * ignoring zeros and NaN; a window with nothing left gives NaN. Values 2 and 4 give 1.
     */
    private void rangeStat(int period, DataSet target, int close, int dst) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        double[] src = close >= this.data.length ? null : this.data[close];
        if (src != null) {
            double[] dstArr = target.data[dst];
            for (int i = period; i < target.length; i++) {
                int n = 0;
                double s = 0;
                double sq = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    double v = src[j];
                    if (v != 0.0 && v == v) {
                        sq += (v * v);
                        s += v;
                        n++;
                    }
                }
                if (n != 0) {
                    double mean = s / n;
                    dstArr[i] = MathUtil.sqrt(MathUtil.abs(sq / n - mean * mean));
                } else {
                    dstArr[i] = Double.NaN;
                }
            }
            target.clearTail(period, src, dst);
        } else {
            target.length = 0;
        }
    }

    /**
     * Accumulation line: each row adds column 5 times (2·close - low - high)/(high - low), with
     * columns 3 and 4 as high and low, and every row gets the running total. Close 11, high 12,
     * low 8 and weight 100 add 50. Rows with equal high and low or a NaN weight add nothing.
     */
    private void accumulate(DataSet target, int outputColumn) {
        double prev = 0;
        double[] w = this.data[3];
        double[] a = this.data[4];
        double[] wt = this.data[5];
        double[] dst = target.data[outputColumn];

        int i = 0;
        while (i < this.length) {
            double hi = w[i];
            double lo = a[i];
            if (hi != lo && wt[i] == wt[i]) {
                prev += (wt[i] * (2 * this.data[1][i] - lo - hi) / (hi - lo));
            }
            dst[i] = prev;
            i++;
        }
    }

    /**
     * Copies column 5 (code 200) or column 7 (other codes) into baseCol and the close into
     * baseCol+2, each for up to target.length rows. When the selected column is missing, nothing
     * is copied into either.
     */
    private void copyTwoRows(DataSet target, int code, int baseCol) {
        this.lag = 1;
        int len = target.length;

        double[] out = target.ensureSeries(baseCol, len);
        // code 200 takes column 5, the other codes column 7
        int sel = code == 200 ? 5 : 7;
        double[] src1 = this.data.length > sel ? this.data[sel] : null;

        if (src1 != null) {
            System.arraycopy(src1, 0, out, 0, MathUtil.min(len, src1.length));
        } else {
            len = 0;
        }

        out = target.ensureSeries(baseCol + 3 - 1, len);
        double[] src2 = this.data[1];
        if (src2 != null && len > 0) {
            System.arraycopy(src2, 0, out, 0, MathUtil.min(len, src1.length));
        }
    }

    /**
     * Squeeze-style state from several helpers: an exponential average of column 0 into target
     * column 6, a 10-row true range of the close into column 2, a regression line of the close
     * into column 4, and its 12-row percent change into column 5. For each later row, bandRatio is
     * multiplier times the close's deviation over ratio times the range; below 1 column 3 gets -1
     * (0 if the previous ratio was at least 1) and column 5 is zeroed, otherwise column 3 gets 1
     * and column 5 keeps the change.
     */
    private void stochasticK(DataSet target, int period, int ratioTimes10, int multiplier) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        // ratioTimes10 is in tenths: 15 means 1.5. Multiplier 2, deviation 1.5 and range 2 then
        // give 3/3 = 1, which is not below 1, so column 3 becomes 1.
        double ratio = ratioTimes10 / 10.0;
        weightedMean(period, 0, target, 0, 6);
        smoothedDiff(target, 10, 1, 2);
        regressionSlope(period, false, target, 1, 4);
        target.crossDiff(12, 100, true, true, target, 4, 5);

        double[] a = target.data[6];
        double[] b = target.data[2];
        double[] src = this.data[1];
        double[] protrend = target.data[3];
        double[] ztrend = target.data[5];

        double prevRatio = 0;
        double bandRatio = 0;

        int i = period;
        while (i < target.length) {
            double va = a[i];
            double vb = b[i];
            if (va == 0 || va != va || vb != vb) {
                ztrend[i] = Double.NaN;
                protrend[i] = Double.NaN;
                i++;
                continue;
            }

            int n = 0;
            double sq = 0;
            double sum = 0;
            int k = i - period + 1;
            while (k <= i) {
                double v = src[k];
                if (v != 0 && v == v) {
                    sq += (v * v);
                    sum += v;
                    n++;
                }
                k++;
            }

            double std;
            if (n != 0) {
                double mean = sum / n;
                std = MathUtil.sqrt(MathUtil.abs(sq / n - mean * mean));
            } else {
                std = 0;
            }

            double base = ratio * vb;
            // A zero base keeps the previous ratio instead of dividing by zero.
            if (base != 0) {
                bandRatio = multiplier * std / base;
            }

            if (bandRatio < 1) {
                if (prevRatio < 1) {
                    protrend[i] = -1;
                } else {
                    protrend[i] = 0;
                }
                ztrend[i] = 0;
            } else {
                protrend[i] = 1;
            }
            prevRatio = bandRatio;
            i++;
        }

        // An exponential average with period 1 has weight 1, so this copies column 5 into column
        // 1.
        target.weightedMean(1, 0, target, 5, 1);
        target.clearRange(period, src, 1, 3, 4);
    }

    public static boolean isCrossCode(int code) {
        return code == 204 || code == 205;
    }

    /**
     * Commodity-channel style value: typical price (high + low + close)/3, its window average and
     * its mean absolute deviation give (last typical price - average)/(0.015 × deviation). Typical
     * prices 9, 10, 11 give average 10, deviation 2/3 and 1/0.01 = 100. Nothing is written when
     * period exceeds length.
     */
    private void stdRatio(DataSet target, int period) {
        double tp = 0;
        if (period <= this.length) {
            double[] high = this.data[3];
            double[] low = this.data[4];
            double[] close = this.data[1];
            double[] dst = target.data[1];

            for (int i = period - 1; i < this.length; i++) {
                double sumTp = 0;
                double avgDev = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sumTp += (high[j] + low[j] + close[j]) / 3;
                }
                double avgTp = sumTp / period;
                for (int j = i - period + 1; j <= i; j++) {
                    tp = (high[j] + low[j] + close[j]) / 3;
                    avgDev += MathUtil.abs(tp - avgTp);
                }
                dst[i] = (tp - avgTp) / (avgDev / period * 0.015);
            }
        }
    }

    /**
     * Simple average of the close that skips NaN inside each window; a window of only NaN gives
     * NaN. With period not below length nothing is computed, but columns 1, 3 and 4 are still
     * masked.
     */
    private void movingMean(DataSet target, int period) {
        double[] src = this.data[1];
        if (period < this.length) {
            double[] dst = target.data[1];
            for (int i = period - 1; i < this.length; i++) {
                int n = 0;
                double avg = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    if (src[j] == src[j]) {
                        avg += src[j];
                        n++;
                    }
                }
                if (n > 0) {
                    dst[i] = avg / n;
                } else {
                    dst[i] = Double.NaN;
                }
            }
        }
        target.clearFrom(period, src);
    }

    /**
     * Close minus the simple average taken negShift rows later: period 20 gives negShift 11 and
     * posShift 9, so row i uses the average ending at row i+11. Rows 0 to posShift-2 and the last
     * negShift rows are NaN, and length shrinks by negShift. Periods below 4 empty the target.
     */
    private void difference(DataSet target, int period) {
        if (period < 4 || period >= target.length) {
            target.length = 0;
            return;
        }

        int negShift = period / 2 + 1;
        int posShift = period / 2 - 1;
        double[] dst = target.data[1];
        double[] tmp = target.data[3];
        double[] src = this.data[1];

        // simpleAverage counts rows with target.length and leaves the first period-1 averages NaN.
        target.simpleAverage(period, src, tmp);
        int i = posShift - 1;
        while (i < target.length - negShift) {
            dst[i] = src[i] - tmp[i + negShift];
            i++;
        }
        i = 0;
        while (i < posShift - 1 && i < target.length) {
            dst[i] = Double.NaN;
            i++;
        }
        i = target.length - negShift;
        while (i >= 0 && i < target.length) {
            dst[i] = Double.NaN;
            i++;
        }
        target.length = this.length - negShift;
    }

    /**
     * Williams-style range position: -100 × (highest high - close)/(highest high - lowest low)
     * over period rows; high 12, low 8 and close 11 give -25, and a flat window gives 0. Rows with
     * a NaN high or low are skipped unwritten.
     */
    private void williamsR(DataSet target, int period) {
        int len = target.length;
        if (period <= 0 || period >= len) {
            target.length = 0;
            return;
        }

        double[] dst = target.data[1];
        double[] close = this.data[1];
        double[] high = this.data[3];
        double[] low = this.data[4];
        int i = period - 1;
        while (i < len) {
            if (high[i] != high[i] || low[i] != low[i]) {
                i++;
                continue;
            }
            double maxVal = high[i - period + 1];
            double minVal = low[i - period + 1];
            int k = i - period + 1;
            while (k <= i) {
                double v = high[k];
                double w = low[k];
                maxVal = v > maxVal ? v : maxVal;
                minVal = w < minVal ? w : minVal;
                k++;
            }
            dst[i] = maxVal == minVal ? 0 : -100 * (maxVal - this.data[1][i]) / (maxVal - minVal);
            i++;
        }
        target.clearFrom(period, close);
    }

    /**
     * Directional movement on close, high and low: column 1 gets the average index, columns 3 and
     * 4 the plus and minus lines. Rows with a non-positive or NaN close are skipped, and a zero or
     * NaN high or low is replaced by the close. The first period rows sum range and moves and
     * divide them by period at row period-1; later rows smooth as ((period-1)·old + new)/period.
     */
    private void adxLike(DataSet target, int period) {
        this.lag = 3;
        if (period < 1 || period >= target.length) {
            target.length = 0;
            return;
        }

        double dmPlusS = 0;
        double dmMinusS = 0;
        double trS = 0;
        double adx = 0;
        double prevHigh = 0;
        double prevLow = 0;
        double prevClose = 0;
        double[] adxDst = target.data[1];
        double[] diPlusDst = target.data[3];
        double[] diMinusDst = target.data[4];
        double[] closeCol = this.data[1];
        double[] highCol = this.data[3];
        double[] lowCol = this.data[4];

        int i = 0;
        while (i < target.length) {
            double high = highCol[i];
            double low = lowCol[i];
            double close = closeCol[i];

            // Row 0 starts as NaN in all three outputs.
            if (i == 0) {
                diMinusDst[i] = Double.NaN;
                diPlusDst[i] = Double.NaN;
                adxDst[i] = Double.NaN;
            }

            if (close <= 0 || close != close) {
                i++;
                continue;
            }
            if (high == 0 || high != high) {
                high = close;
            }
            if (low == 0 || low != low) {
                low = close;
            }

            if (prevClose > 0) {
                double upMove = high - prevHigh;
                double downMove = prevLow - low;
                double tr = MathUtil.max(high - low,
                        MathUtil.max(MathUtil.abs(low - prevClose), MathUtil.abs(high - prevClose)));
                // Only the larger move counts; two falling or two equal moves count as no move.
                if (upMove < 0 && downMove < 0 || upMove == downMove) {
                    downMove = 0;
                    upMove = 0;
                } else if (upMove > downMove) {
                    downMove = 0;
                } else {
                    upMove = 0;
                }

                if (i < period) {
                    trS += tr;
                    dmPlusS = upMove + dmPlusS;
                    dmMinusS = downMove + dmMinusS;
                    if (i == period - 1) {
                        trS /= (double) period;
                        dmPlusS /= (double) period;
                        dmMinusS /= (double) period;
                        if (dmPlusS + dmMinusS != 0) {
                            double dx = MathUtil.abs(dmPlusS - dmMinusS) / (dmPlusS + dmMinusS);
                        }
                    }
                    diMinusDst[i] = Double.NaN;
                    diPlusDst[i] = Double.NaN;
                    adxDst[i] = Double.NaN;
                } else {
                    trS = ((period - 1) * trS + tr) / period;
                    dmPlusS = (upMove + (period - 1) * dmPlusS) / period;
                    dmMinusS = (downMove + (period - 1) * dmMinusS) / period;
                    double dx;
                    if (dmPlusS + dmMinusS == 0) {
                        dx = 0;
                    } else {
                        dx = MathUtil.abs(dmPlusS - dmMinusS) / (dmPlusS + dmMinusS);
                    }

                    // The index starts as the plain mean of DX over rows period to 2·period-1 and
                    // is then Wilder-smoothed.
                    if (i < period * 2) {
                        adx += dx;
                        if (i == period * 2 - 1) {
                            adx /= (double) period;
                            // Stored as a percent with one decimal: 0.23456 gives (int) 235.06 /
                            // 10 = 23.5.
                            adxDst[i] = (int) (1000 * adx + 0.50001) / 10.0;
                        } else {
                            adxDst[i] = Double.NaN;
                        }
                    } else {
                        adx = (adx * (period - 1) + dx) / period;
                        adxDst[i] = (int) (1000 * adx + 0.50001) / 10.0;
                    }

                    if (trS > 0) {
                        diPlusDst[i] = (int) (1000 * dmPlusS / trS + 0.50001) / 10.0;
                        diMinusDst[i] = (int) (1000 * dmMinusS / trS + 0.50001) / 10.0;
                    } else {
                        // A zero smoothed range repeats the previous row's plus and minus lines.
                        diPlusDst[i] = diPlusDst[i - 1];
                        diMinusDst[i] = diMinusDst[i - 1];
                    }
                }
            }
            prevClose = close;
            prevLow = low;
            prevHigh = high;
            i++;
        }
    }

    /**
     * Aroon-style positions: for each row i, over the period+1 rows starting at i-period, the
     * offsets of the latest highest high and the latest lowest low, scaled by 100/period, go to
     * columns 1 and 4. With period 25 a high on the last row gives 100 and one on the first gives
     * 0. Ties move to the later row because the tests use >= and <=.
     */
    private void extremeCount(DataSet target, int period) {
        // A target shorter than period is left unwritten.
        if (target.length < period) {
            return;
        }

        double[] dst = target.data[1];
        double[] dstLow = target.data[4];
        double[] src = this.data[3];
        double[] srcLow = this.data[4];

        int i = period;
        while (i < target.length) {
            double hi = 0;
            double lo = 0;
            int highIndex = 0;
            int lowIndex = 0;

            for (int j = i - period; j <= i; j++) {
                double h = src[j];
                double l = srcLow[j];
                if (l == l && h == h) {
                    // The first valid row only seeds the extremes, since 0 marks an empty one, so
                    // its offset stays 0.
                    if (hi != 0) {
                        if (h >= hi) {
                            highIndex = j - (i - period);
                        } else {
                            h = hi;
                        }
                        if (l <= lo) {
                            lowIndex = j - (i - period);
                        } else {
                            l = lo;
                        }
                    }
                } else {
                    l = lo;
                    h = hi;
                }
                hi = h;
                lo = l;
            }

            dst[i] = 100.0 * highIndex / period;
            dstLow[i] = 100.0 * lowIndex / period;
            i++;
        }
        target.clearFrom(period, this.data[1]);
    }

    /**
     * Returns NaN when the column is null or offset falls outside it.
     */
    public double valueAt(int index, int offset) {
        double v = Double.NaN;
        double[] s = this.data[index];
        if (s != null && offset >= 0 && offset < s.length) {
            v = s[offset];
        }
        return v;
    }

    /**
     * Builds a series for the period that IndicatorCodes relates to code, loaded from the root
     * instrument with row index 8, 7 or 1; any other related value maps to 1. Recording on the
     * instrument is switched on first. Returns null without a root or when the related period is
     * 0.
     */
    DataSet relatedSeries(DataSet series, int code) {
        Instrument root = findRoot(series);
        DataSet result = null;
        if (root != null) {
            int customCode = IndicatorCodes.relatedPeriod(code);
            if (customCode == 0) {
                result = null;
            } else {
                root.enableRecording(1);
                result = new DataSet(root, root.name(), customCode == 8 ? 8 : (customCode == 7 ? 7 : 1));
            }
        }
        return result;
    }

    /**
     * Column 32 asks for the display label: the own label, else the overlay's type name. Every
     * other request, and column 32 without either, goes to the parent; a series without a parent,
     * or that is its own parent, gives null.
     */
    @Override
    public String getTypeName(int col) {
        if (col == 32) {
            if (this.label != null) {
                return this.label;
            }

            if (this.overlay != null) {
                return this.overlay.getTypeName(2);
            }
        }

        return this.parent != null && this.parent != this ? this.parent.getTypeName(col) : null;
    }

    /**
     * Text for one row relative to base: with useSpread the signed difference comes first (a plus
     * only when above base), then the ratio value/base. Differences of values above 10 use
     * Config.wideDecimals places, others 4. A NaN or zero base, a row outside column 1 or a NaN
     * value gives null.
     */
    String formatValue(Config ui, int absIndex, double base, boolean useSpread) {
        String result = null;
        double[] src = this.data[1];
        if (src != null && absIndex < src.length && base == base && base != 0) {
            double v = src[absIndex];
            if (v == v) {
                buffer.setLength(0);
                if (useSpread) {
                    if (v > base) {
                        buffer.append('+');
                    }
                    Config.formatNumber(v - base, 2, v > 10 ? Config.wideDecimals : 4,
                            Config.decimalSeparator, Config.groupSeparator, false, true, false, buffer, true);
                    buffer.append(' ');
                } else if (v > base) {
                    buffer.append('+');
                }
                result = Config.formatNumber(v / base, 4, true, buffer);
            }
        }
        return result;
    }

    /**
     * One-line text for a row, with absIndex clamped down to the last row; codes above 500 read
     * column 13 instead of column 1. formatPercent writes the title and value/ref; otherwise the
     * value is formatted with flags (synthetic series use -1 unless flags is 6, and flags 2 above
     * 10 becomes 12), then the title and, when compare1 is valid, value over compare1 or its
     * inverse when compare2 is set. sign is appended last, and an empty text gives null.
     */
    String describe(Config ui, int absIndex, double ref, boolean formatPercent,
                    int flags, boolean compact, String sign, double compare1, boolean compare2) {
        String result;
        if (absIndex >= this.length) {
            absIndex = this.length - 1;
        }
        double[] values = this.data[1];
        if (this.code > 500) {
            values = this.data[13];
        }
        if (values == null || absIndex < 0 || absIndex >= values.length) {
            result = null;
        } else {
            double v = values[absIndex];
            this.buffer.setLength(0);
            if (formatPercent) {
                if (this.title != null)
                    this.buffer.append(this.title).append(' ');
                if (v == v && ref != 0)
                    Config.formatNumber(v / ref, this.synthetic ? -1 : 3, compact, this.buffer);
            } else {
                if (v == v) {
                    int fflags = flags;
                    if (this.synthetic) {
                        fflags = flags == 6 ? 6 : -1;
                    } else if (flags == 2 && v > 10)
                        fflags = 12;
                    Config.formatNumber(v, fflags, compact, this.buffer);
                }
                if (this.title != null) {
                    if (this.buffer.length() > 0) {
                        if (compare1 != 0 && v != 0 && compare1 == compare1) {
                            this.buffer.append(' ').append(this.title).append(' ');
                            Config.formatNumber(compare2 ? compare1 / v : v / compare1, 3, false, this.buffer);
                        } else
                            this.buffer.append(' ').append(this.title);
                    } else if (this.code == 229) {
                        // Code 229 shows its title even when the value is NaN.
                        this.buffer.append(this.title);
                    }
                }
            }
            if (this.buffer.length() > 0) {
                if (sign != null)
                    this.buffer.append(' ').append(sign);
                result = this.buffer.toString();
            } else
                result = null;
        }
        return result;
    }

    /**
     * Formats the value in column payloadOffset+2 at absIndex followed by sign; rows outside
     * length and zero or NaN values give null.
     */
    public String describeWith(Config ui, int absIndex, int payloadOffset, String sign) {
        double base = valueAt(payloadOffset + 2, absIndex);
        String result;
        if (absIndex >= 0 && absIndex < this.length && base != 0 && base == base) {
            Config.formatNumber(base, 2, 4, Config.decimalSeparator, Config.groupSeparator, false, false, true, this.buffer, false);
            this.buffer.append(' ').append(sign);
            result = this.buffer.toString();
        } else
            result = null;
        return result;
    }

    /**
     * Codes below 100 keep the stored title; others rebuild it from code and parameters with the
     * parent's type name and the label from getTypeName(32).
     */
    public String fullTitle(boolean shortMode) {
        return this.code < 100 ? this.title : IndicatorCodes.buildTitle(this.code, this.param1, this.param2, this.param3, this.param4, this.period, this.getTypeName(2), this.getTypeName(32), shortMode);
    }

    /**
     * Parabolic stop-and-reverse on columns 3 and 4. ratioLow is both the starting acceleration
     * and its step, ratioHigh the limit; if ratioLow is larger, both become ratioHigh. The first
     * two valid bars only choose the direction and are not written. A bar crossing the stop writes
     * the old trend's extreme, restarts the stop from it and resets the acceleration; other bars
     * write the current stop, raise the acceleration by step on each new extreme (0.02, 0.04 … up
     * to 0.20) and move the stop toward the extreme.
     */
    public void applyBands(double ratioLow, double ratioHigh, DataSet target, int base) {
        double[] high = this.data[3];
        double[] low = this.data[4];
        double[] dst = target.data[base];

        int countFlag = 0;
        int rising = 0;
        double sar = 0;
        double step;
        if (ratioLow > ratioHigh) {
            ratioLow = ratioHigh;
            step = ratioHigh;
        } else {
            step = ratioLow;
        }

        double extreme = 0;
        double prevLow = 0;
        double prevHigh = 0;

        for (int i = 0; i < this.length; i++) {
            // Bars with NaN, inverted or non-positive prices get NaN and do not become the
            // previous bar.
            if ((high[i] != high[i]) || (low[i] != low[i]) || (high[i] < low[i]) || low[i] <= 0) {
                dst[i] = Double.NaN;
                continue;
            }

            double curLow = low[i];
            double curHigh = high[i];
            countFlag++;

            if (countFlag <= 2) {
                // The start counts as rising when the low fell and the high rose by less than the
                // low fell; otherwise as falling.
                if (prevLow > curLow && curHigh - prevHigh < prevLow - curLow) {
                    rising = 1;
                    sar = curLow;
                    extreme = curHigh;
                } else {
                    rising = 0;
                    sar = curHigh;
                    extreme = curLow;
                }
            } else if (rising == 1) {
                if (curLow <= sar) {
                    // reversal to a falling trend
                    if (extreme < prevHigh) {
                        extreme = prevHigh;
                    }
                    if (extreme < curHigh) {
                        extreme = curHigh;
                    }
                    dst[i] = extreme;
                    sar = extreme + (curLow - extreme) * step;
                    if (sar < prevHigh) {
                        sar = prevHigh;
                    }
                    if (sar < curHigh) {
                        sar = curHigh;
                    }
                    rising = 0;
                    extreme = curLow;
                    ratioLow = step;
                } else {
                    dst[i] = sar;
                    if (curHigh > extreme) {
                        ratioLow += step;
                        if (ratioLow > ratioHigh) {
                            ratioLow = ratioHigh;
                        }
                        extreme = curHigh;
                    }
                    sar += (extreme - sar) * ratioLow;
                    // A rising stop may not sit above the previous or current low; the falling
                    // branch keeps it above the two highs.
                    if (sar > prevLow) {
                        sar = prevLow;
                    }
                    if (sar > curLow) {
                        sar = curLow;
                    }
                }
            } else {
                if (curHigh >= sar) {
                    // reversal to a rising trend
                    if (extreme > prevLow) {
                        extreme = prevLow;
                    }
                    if (extreme > curLow) {
                        extreme = curLow;
                    }
                    dst[i] = extreme;
                    sar = extreme + (curHigh - extreme) * step;
                    if (sar > prevLow) {
                        sar = prevLow;
                    }
                    if (sar > curLow) {
                        sar = curLow;
                    }
                    rising = 1;
                    extreme = curHigh;
                    ratioLow = step;
                } else {
                    dst[i] = sar;
                    if (curLow < extreme) {
                        ratioLow += step;
                        if (ratioLow > ratioHigh) {
                            ratioLow = ratioHigh;
                        }
                        extreme = curLow;
                    }
                    sar += (extreme - sar) * ratioLow;
                    if (sar < prevHigh) {
                        sar = prevHigh;
                    }
                    if (sar < curHigh) {
                        sar = curHigh;
                    }
                }
            }
            prevLow = curLow;
            prevHigh = curHigh;
        }

        // Masks 9 rows past the close's leading blanks in the output column, which covers the
        // unwritten start bars.
        target.clearTail(9, this.data[1], base);
    }

    /**
     * Adaptive average: efficiency is the net change over signalPeriod rows divided by the sum of
     * row-to-row moves, the smoothing constant is efficiency·(alphaFast - alphaSlow) + alphaSlow,
     * and its square is the weight. With fast 2 and slow 30, efficiency 1 gives about 0.444 and
     * efficiency 0 about 0.0042. The first valid row is copied, rows before signalPeriod use a
     * plain exponential weight 2/(signalPeriod+1), and NaN rows carry the previous value without
     * being written.
     */
    public void expSmooth(int signalPeriod, int fastPeriod, int slowPeriod, DataSet target, int sourceCol, int destCol) {
        int len = target.length;
        if (signalPeriod <= 0 || signalPeriod >= len) {
            target.length = 0;
            return;
        }

        double alphaFast = 2 / (double) (fastPeriod + 1);
        double alphaSlow = 2 / (double) (slowPeriod + 1);
        double k2 = 2 / (double) (signalPeriod + 1);
        double k3 = 1 - k2;
        double prev = Double.NaN;
        double[] src = this.data[sourceCol];
        double[] dst = target.data[destCol];

        int i = 0;
        while (i < len) {
            double v = src[i];
            if (v == v) {
                if (prev != prev) {
                    dst[i] = v;
                } else {
                    if (i >= signalPeriod) {
                        double diff = v - src[i - signalPeriod];
                        if (diff != diff) {
                            diff = 0;
                        }
                        double path = 0;
                        int j = 0;
                        while (j < signalPeriod && j < target.length) {
                            double vi = src[i - j];
                            double vj = src[i - j - 1];
                            if (vi == vi && vj == vj) {
                                path += MathUtil.abs(vi - vj);
                            }
                            j++;
                        }
                        double k;
                        // A window without movement gives weight 0, so the previous value is kept.
                        if (path != 0) {
                            double sc = MathUtil.abs(diff / path) * (alphaFast - alphaSlow) + alphaSlow;
                            k = sc * sc;
                        } else {
                            k = 0;
                        }
                        dst[i] = k * (v - prev) + prev;
                    } else {
                        dst[i] = v * k2 + prev * k3;
                    }
                    v = dst[i];
                }
            } else {
                v = prev;
            }
            prev = v;
            i++;
        }

        target.clearTail(signalPeriod, src, destCol);
    }

    /**
     * Exponential average with weight 2/(period+1) (period 9 gives 0.2), seeded with the first
     * valid value. NaN rows are not written and leave the average as it was. A non-zero shift
     * writes each value shift rows later, dropping values that would pass the array's end. The
     * target is emptied when the source column is missing or target.length is below period.
     */
    public void weightedMean(int period, int shift, DataSet target, int sourceCol, int destCol) {
        double k = 2 / (double) (period + 1);
        int len = target.length;
        double[] src = sourceCol >= this.data.length ? null : this.data[sourceCol];

        if (src == null || len < period) {
            target.length = 0;
            return;
        }

        if (len > src.length) {
            len = src.length;
        }

        double[] dst = target.data[destCol];
        // Row 0 is preset so it holds the first value or NaN; clearTail may still mask it with the
        // warm-up rows.
        dst[0] = src[0] == src[0] ? src[0] : Double.NaN;
        double ema = 0;
        boolean init = false;

        int i = 0;
        while (i < len) {
            if (src[i] == src[i]) {
                if (!init) {
                    ema = src[i];
                    init = true;
                } else {
                    ema = ema * (1 - k) + src[i] * k;
                }
                if (shift == 0) {
                    dst[i] = ema;
                } else if (shift + i < dst.length) {
                    dst[i + shift] = ema;
                }
            }
            i++;
        }

        target.clearTail(period, src, destCol);
    }

    /**
     * Linearly weighted average with weights p down to 1, newest heaviest, divided by p(p+1)/2;
     * rows before period use p = i, so the window grows from one row. Period 3 over 1, 2, 3 gives
     * at row 2 (2·3 + 1·2)/3 = 8/3. The output always goes to target column 1, and NaN values are
     * not skipped.
     */
    public void linearWeighted(int period, DataSet target, int baseCol) {
        int len = target.length;
        if (period <= 0 || period >= len) {
            target.length = 0;
            return;
        }

        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];

        if (src == null) {
            target.length = 0;
            return;
        }

        if (len > src.length) {
            len = src.length;
        }

        double[] dst = target.data[1];
        dst[0] = src[0] == src[0] ? src[0] : 0;
        double denom = 0;

        int i = 1;
        while (i < len) {
            double num = 0;
            int p = i < period ? i : period;
            if (p <= period) {
                denom = 0;
                for (int j = 1; j <= p; j++) {
                    denom = j + denom;
                }
            }
            for (int j = 0; j < p; j++) {
                num += src[i - j] * (p - j);
            }
            dst[i] = num / denom;
            i++;
        }

        target.clearFrom(period, src);
    }

    /**
     * Weights 3j - p - 1 for j = 1 (newest) to p, scaled by 2/((1+p)p); for p 3 that is -1, 2, 5
     * times 1/6 from newest to oldest. The weights sum to the inverse of the scale, so a constant
     * series comes back unchanged. Rows before period use p = i, and NaN rows are skipped
     * unwritten.
     */
    public void smoothRatio(int period, DataSet target, int baseCol, int destCol) {
        int limit = target.length;
        if (period <= 0 || period >= limit) {
            target.length = 0;
            return;
        }

        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];

        if (src == null || limit < period) {
            target.length = 0;
            return;
        }

        if (limit > src.length) {
            limit = src.length;
        }

        double[] dst = target.data[destCol];
        dst[0] = src[0] == src[0] ? src[0] : 0;
        double coef = 0;

        int i = 1;
        while (i < limit) {
            if (src[i] == src[i]) {
                double num = 0;
                double p = i < period ? i : period;
                if (p <= period) {
                    coef = 2 / ((1 + p) * p);
                }
                for (int j = 1; j <= p; j++) {
                    num += (3 * j - p - 1) * src[i - j + 1];
                }
                dst[i] = coef * num;
            }
            i++;
        }

        target.clearTail(period, src, destCol);
    }

    /**
     * Regression coefficient of this series' returns against the returns of
     * an overlay series, matched by time.
     */
    public void cross(int period, DataSet target, DataSet overlay, int destCol) {
        // Requires an overlay and a period below both lengths; otherwise the target is emptied.
        if (period > 0 && period < target.length && overlay != null && period < overlay.length) {
            double[] times = this.data[0];
            double[] closes = this.data[1];
            double[] otherTimes = overlay.data[0];
            double[] otherCloses = overlay.data[1];
            int base = destCol - 1;
            double[] beta = target.data[destCol];
            double[] otherReturns = target.data[base + 3];
            double[] returns = target.data[base + 4];
            double[] aligned = target.data[base + 2];
            int count = target.length;
            int otherCount = overlay.length;
            int start = 0;
            // Overlay closes are aligned by exact time into column destCol+1; the search resumes
            // at the last match, so both time columns must ascend. Unmatched, zero or NaN values
            // become NaN.
            for (int i = 0; i < count; i++) {
                double t = times[i];
                int match = -1;
                if (t > 0) {
                    for (int k = start; k < otherCount; k++) {
                        if (otherTimes[k] == t) {
                            start = k;
                            match = k;
                            break;
                        }
                    }
                }
                if (match != -1) {
                    double v = otherCloses[match];
                    if (v != v || v == 0) {
                        v = Double.NaN;
                    }
                    aligned[i] = v;
                } else {
                    aligned[i] = Double.NaN;
                }
            }
            // For each row past period, own and overlay returns (value over previous value) go to
            // columns destCol+3 and destCol+2; the result is their covariance over the overlay's
            // variance, with both deviations taken from the overlay's mean return.
            for (int i = period + 1; i < count; i++) {
                int n = 0;
                double sum = 0;
                for (int k = 0; k < period; k++) {
                    double cur = closes[i - k];
                    double curOther = aligned[i - k];
                    double prev = closes[i - k - 1];
                    double prevOther = aligned[i - k - 1];
                    if (cur == cur && curOther == curOther && cur != 0 && curOther != 0 && prev != 0 && prevOther != 0) {
                        returns[i - k] = cur / prev;
                        otherReturns[i - k] = curOther / prevOther;
                        sum += otherReturns[i - k];
                        n++;
                    } else {
                        otherReturns[i - k] = Double.NaN;
                        returns[i - k] = Double.NaN;
                    }
                }
                if (n != 0) {
                    double mean = sum / n;
                    double variance = 0;
                    double covariance = 0;
                    for (int k = 0; k < period; k++) {
                        if (returns[i - k] == returns[i - k] && otherReturns[i - k] == otherReturns[i - k]) {
                            double dev = otherReturns[i - k] - mean;
                            covariance += (returns[i - k] - mean) * dev;
                            variance += dev * dev;
                        }
                    }
                    beta[i] = covariance / variance;
                } else {
                    // A window without any valid pair repeats the previous coefficient.
                    beta[i] = i > 0 ? beta[i - 1] : Double.NaN;
                }
            }
            // A NaN last row repeats the second-to-last one.
            if (target.length > 1 && beta[this.length - 1] != beta[this.length - 1]) {
                beta[this.length - 1] = beta[this.length - 2];
            }
            target.clearFrom(period + 1, closes);
            return;
        }
        target.length = 0;
    }

    /**
     * Computes a pivot point series from the bars of an overlay series.
     *
     * @param reservedCode (currently unused)
     * @param target       destination series where pivot columns will be written
     * @param overlay      optional overlay series from which time values and
     *                     high/low data are taken
     * @param periodCode   period code used when searching for overlays (passed
     *                     to {@link #relatedSeries(DataSet, int)})
     * @param unused       (currently unused)
     * @param baseCol      first destination column
     */
    public void pivot(int reservedCode, DataSet target, DataSet overlay, int periodCode, int unused, int baseCol) {
        if (overlay == null || overlay.length < 1) {
            // Without an overlay, one is fetched for periodCode and kept on the target, so later
            // runs reuse it.
            if (periodCode > 0 && overlay == null) {
                overlay = this.relatedSeries(target, periodCode);
                if (overlay != null) {
                    target.overlay = overlay;
                }
            }
            if (overlay == null || overlay.length < 1) {
                target.length = 0;
                return;
            }
        }

        int srcLen = overlay.length - 1;
        double[] pivot = target.data[baseCol];
        double[] support1 = target.data[baseCol + 3 - 1];
        double[] resistance1 = target.data[baseCol + 4 - 1];
        double[] support2 = target.data[baseCol + 2 - 1];
        double[] resistance2 = target.data[baseCol + 5 - 1];

        double[] closePrices = overlay.data[1];
        double[] maxPrices = overlay.data[3];
        double[] minPrices = overlay.data[4];
        double[] timeColumn = overlay.data[0];

        double[] displayTimes = this.data[0];

        // Each display row, from the last, finds the overlay bar whose time is at or before the
        // row's time while the next bar is later, then uses the bar before that one. When the
        // match is the first bar, or that earlier bar's close is not positive, all five levels are
        // NaN.
        for (int i = this.length - 1; i >= 0; i--) {
            double currentDate = displayTimes[i];
            if (currentDate != currentDate) {
                continue;
            }
            boolean found = false;
            boolean missing = true;
            int j = srcLen;
            while (j >= 0) {
                if (!found) {
                    if (timeColumn[j] <= currentDate && (j == srcLen || timeColumn[j + 1] > currentDate)) {
                        found = true;
                    }
                    j--;
                    continue;
                }
                // only the bar right before the matching one is used
                double c = closePrices[j];
                if (c == c && c > 0) {
                    double h = maxPrices[j];
                    double l = minPrices[j];
                    if (h != h || h < 0) {
                        h = c;
                    }
                    if (l != l || l < 0) {
                        l = c;
                    }
                    // Close 100, high 110 and low 90 give pivot 100, inner levels 92.36 and
                    // 107.64, and outer levels 87.64 and 112.36. The pivot goes to baseCol, inner
                    // support and resistance to baseCol+2 and baseCol+3, outer ones to baseCol+1
                    // and baseCol+4.
                    double pp = (c + h + l) / 3;
                    pivot[i] = pp;
                    support1[i] = pp - 0.382 * (h - l);
                    support2[i] = pp - 0.618 * (h - l);
                    resistance1[i] = 0.382 * (h - l) + pp;
                    resistance2[i] = (h - l) * 0.618 + pp;
                    missing = false;
                }
                break;
            }
            if (missing) {
                resistance2[i] = Double.NaN;
                support2[i] = Double.NaN;
                resistance1[i] = Double.NaN;
                support1[i] = Double.NaN;
                pivot[i] = Double.NaN;
            }
        }
    }

    /**
     * Merges bars into periodMinutes buckets. Times are date.hhmm: fraction .0930 gives hm 930 and
     * minute slot 570. Slots snap to the axis start (labelSpacing) or end (labelCount) when within
     * periodMinutes/2 - 1 of them, then round down to firstSlot plus a multiple of the period:
     * start 570, period 30 and slot 601 give bucket 600, written as .1000. Following bars of the
     * same date inside the bucket merge as first open, last close, highest high, lowest low and
     * summed column 5; processing stops at the first zero or NaN time.
     */
    public void aggregateBars(int periodMinutes, DataSet target, AxisScale xaxis) {
        int outIdx = 0;
        int count = this.length;
        int firstSlot = 0;
        int lastSlot = 0;

        int offSets = (periodMinutes >> 1) - 1;
        if (xaxis != null) {
            firstSlot = xaxis.labelSpacing;
            lastSlot = xaxis.labelCount;
        }

        double[] timeCol = this.data[0];
        double[] closeCol = this.data[1];
        double[] highCol = this.data[3];
        double[] lowCol = this.data[4];
        double[] openCol = this.data[2];
        double[] volCol = this.data[5];

        int i = 0;
        while (i < count) {
            double cur = timeCol[i];
            if (cur == 0 || cur != cur) {
                break;
            }

            int date = (int) (0.00005 + cur);
            int hm = (int) ((cur - (long) cur) * 10000 + 0.50001);
            int slot = hm % 100 + hm / 100 * 60;
            if (slot < firstSlot && slot + offSets > firstSlot) {
                slot = firstSlot;
            }
            if (lastSlot > 0 && slot > lastSlot && slot - offSets < lastSlot) {
                slot = lastSlot;
            }

            int outSlot = firstSlot + (slot - firstSlot) / periodMinutes * periodMinutes;
            double outTime = date + (outSlot / 60 * 100 + outSlot % 60) / 10000.0;
            double outClose = closeCol[i];
            double outHigh = highCol[i];
            double outLow = lowCol[i];
            double outOpen = openCol[i];
            double outVol = volCol[i];

            for (int j = i + 1; j < count; j++) {
                double nextTime = timeCol[j];
                if (nextTime == 0 || nextTime != nextTime) {
                    break;
                }
                int nextHm = (int) ((nextTime - (long) nextTime) * 10000 + 0.50001);
                int nextMinute = nextHm / 100 * 60 + nextHm % 100;
                if (date != (int) (0.00005 + nextTime)) {
                    break;
                }
                int nextSlot = nextHm / 100 * 60 + nextHm % 100;
                if (nextSlot < firstSlot && nextSlot + offSets > firstSlot) {
                    nextSlot = firstSlot;
                }
                if (lastSlot > 0 && nextSlot > lastSlot && nextSlot - offSets < lastSlot) {
                    nextSlot = lastSlot;
                }
                if (nextSlot >= periodMinutes + outSlot) {
                    break;
                }

                outClose = this.data[1][j];
                outHigh = MathUtil.max(outHigh, highCol[j]);
                outLow = MathUtil.min(outLow, lowCol[j]);
                outVol += volCol[j];
                i = j;
            }

            // ensureSeries rounds each column up past outIdx, so the grown columns have room for
            // this row.
            if (outIdx >= target.data[0].length) {
                for (int k = 5; k >= 0; k--) {
                    target.ensureSeries(k, outIdx);
                }
            }
            target.data[2][outIdx] = outOpen;
            target.data[1][outIdx] = outClose;
            target.data[3][outIdx] = outHigh;
            target.data[4][outIdx] = outLow;
            target.data[5][outIdx] = outVol;
            target.data[0][outIdx] = outTime;
            i++;
            outIdx++;
        }

        // Rows past the output count get NaN time and close, and length becomes the bucket count.
        for (int k = outIdx; k < target.data[0].length; k++) {
            double[] times = target.data[0];
            target.data[1][k] = Double.NaN;
            times[k] = Double.NaN;
        }

        target.length = outIdx;
    }

    /**
     * Zigzag turning points on high and low, with percent as the reversal size; trend is -1 before
     * the first reversal, 1 rising and 0 falling. A high above the last low times 1+percent/100
     * starts a rise and a low under the last high times 1-percent/100 starts a fall; inside a
     * trend each new extreme moves the marker and clears the previous one, except at row 0. Rows
     * without a marker are NaN, except the last, which gets the low in a rise, the high in a fall,
     * or the close. With percent 5, after a low of 100 a high above 105 turns the trend up.
     */
    public void trailStop(int percent, boolean protrend, DataSet target, int base) {
        double[] high = this.data[3];
        double[] low = this.data[4];
        double[] dst = target.data[base];

        double fu = 1 + percent / 100.0;
        double fd = 1 - percent / 100.0;
        int trend = -1;
        double lastLow = 0;
        int highIdx = 0;
        int lowIdx = 0;
        double lastHigh = 0;

        for (int i = 0; i < this.length; i++) {
            if (high[i] == high[i] && low[i] == low[i] && high[i] >= low[i] && low[i] > 0) {
                double mn = low[i];
                double mx = high[i];

                if (lastHigh == 0) {
                    dst[i] = mx;
                    lowIdx = i;
                    highIdx = i;
                    lastLow = mn;
                    lastHigh = mx;
                    continue;
                }
                if (trend != 1 && mx > lastLow * fu) {
                    trend = 1;
                    dst[i] = mx;
                    lowIdx = i;
                    highIdx = i;
                    lastLow = mn;
                    lastHigh = mx;
                    continue;
                }
                if (trend == 1 && mx > lastHigh) {
                    if (highIdx > 0) {
                        dst[highIdx] = Double.NaN;
                    }
                    dst[i] = mx;
                    highIdx = i;
                    lastHigh = mx;
                    continue;
                }
                if (trend != 0 && mn < lastHigh * fd) {
                    trend = 0;
                    dst[i] = mn;
                    lowIdx = i;
                    highIdx = i;
                    lastLow = mn;
                    lastHigh = mx;
                    continue;
                }
                if (trend == 0 && mn < lastLow) {
                    if (lowIdx > 0) {
                        dst[lowIdx] = Double.NaN;
                    }
                    dst[i] = mn;
                    lowIdx = i;
                    lastLow = mn;
                    continue;
                }
            }

            if (i == this.length - 1) {
                if (trend == 1) {
                    dst[i] = this.data[4][i];
                } else if (trend == 0) {
                    dst[i] = this.data[3][i];
                } else {
                    dst[i] = this.data[1][i];
                }
            } else {
                dst[i] = Double.NaN;
            }
        }

        target.length = this.length;
    }

    /**
     * Least-squares line over the last period rows, with x 0 at the newest row and rising
     * backwards, built from running means updated row by row. slopeOnly gives -sxy/sxx, the slope
     * per row going forward; otherwise (sumY - slope·sumX)/period, the line's value at the newest
     * row. For 1, 2, 3 ending at row i the slope is 1 and the value 3.
     */
    void regressionSlope(int period, boolean slopeOnly, DataSet target, int baseCol, int destCol) {
        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];

        if (src == null || this.length < period) {
            target.length = 0;
            return;
        }

        double[] dst = target.data[destCol];

        int i = period;
        while (i < this.length) {
            double sumX = 0;
            double sumY = 0;
            boolean init = true;
            double sxy = 0;
            double sxx = 0;
            double meanY = 0;
            double meanX = 0;
            for (int j = 0; j < period; j++) {
                double x = j;
                double y = src[i - j];
                if (y == y) {
                    if (init) {
                        init = false;
                        meanY = y;
                        meanX = x;
                    } else {
                        double dx = x - meanX;
                        double dy = y - meanY;
                        sxx += dx * dx * j / (j + 1.0);
                        sxy += dx * dy * j / (j + 1.0);
                        meanX += dx / (j + 1.0);
                        meanY += dy / (j + 1.0);
                    }
                    sumX = x + sumX;
                    sumY = y + sumY;
                }
            }

            if (sxx != 0) {
                // Zero or vanishingly small spreads of x give NaN instead of a huge quotient.
                if (sxx < 5e-323) {
                    dst[i] = Double.NaN;
                } else if (slopeOnly) {
                    dst[i] = -sxy / sxx;
                } else {
                    dst[i] = (sumY - sxy / sxx * sumX) / period;
                }
            } else {
                dst[i] = Double.NaN;
            }
            i++;
        }

        target.clearTail(period, src, destCol);
    }

    /**
     * Counts the leading NaN or zero rows of priceSource, then sets the first delta plus that many
     * rows of columns 1, 3 and 4 to NaN, whatever column the caller wrote. Prices NaN, 0, 5 with
     * delta 3 clear 5 rows. Columns 3 and 4 are skipped when null, while column 1 must exist.
     */
    public void clearFrom(int delta, double[] priceSource) {
        int cntkes = 0;
        if (priceSource != null) {
            for (int i = 0; i < this.length && i < priceSource.length; i++) {
                if ((priceSource[i] != priceSource[i]) || (priceSource[i] == 0)) {
                    cntkes++;
                } else {
                    break;
                }
            }
        }

        int clrlen = delta + cntkes;
        double[] closeSeries = data[1];
        double[] high = data[3];
        double[] low = data[4];
        for (int i = 0; i < this.length; i++) {
            if (i >= clrlen) {
                break;
            }
            closeSeries[i] = Double.NaN;
            if (high != null && i < high.length) {
                high[i] = closeSeries[i];
            }
            if (low != null && i < low.length) {
                low[i] = closeSeries[i];
            }
        }
    }

    /**
     * Same leading-blank count as clearFrom, but only column destIndex is cleared.
     */
    public void clearTail(int extra, double[] sourceValues, int destIndex) {
        int kc = 0;
        if (sourceValues != null) {
            for (int i = 0; i < this.length && i < sourceValues.length; i++) {
                if (sourceValues[i] != sourceValues[i] || sourceValues[i] == 0) {
                    kc++;
                } else {
                    break;
                }
            }
        }

        int clrlen = extra + kc;
        double[] dst = data[destIndex];
        for (int i = 0; i < this.length; i++) {
            if (i >= clrlen) {
                break;
            }
            dst[i] = Double.NaN;
        }
    }

    /**
     * Clears idx1 always and idx2 and idx3 only when positive, so -1 skips a slot and column 0
     * cannot be cleared through them.
     */
    public void clearRange(int extra, double[] sourceValues, int idx1, int idx2, int idx3) {
        int kc = 0;
        if (sourceValues != null) {
            for (int i = 0; i < this.length && i < sourceValues.length; i++) {
                if ((sourceValues[i] != sourceValues[i]) || (sourceValues[i] == 0)) {
                    kc++;
                } else {
                    break;
                }
            }
        }
        int clrlen = kc + extra;
        double[] series = data[idx1];
        for (int i = 0; i < this.length; i++) {
            if (i >= clrlen) {
                break;
            }
            series[i] = Double.NaN;
        }
        if (idx2 > 0) {
            series = data[idx2];
            for (int i = 0; i < this.length; i++) {
                if (i >= clrlen) {
                    break;
                }
                series[i] = Double.NaN;
            }
        }
        if (idx3 > 0) {
            series = data[idx3];
            for (int i = 0; i < this.length; i++) {
                if (i >= clrlen) {
                    break;
                }
                series[i] = Double.NaN;
            }
        }
    }

    /**
     * Builds the per-row texts for getLabel. A total of 0 is replaced by the sum of valid values
     * (only positive ones in percent mode) plus spread, and a total still at or below 0 becomes 1.
     * In percent mode shares that round to 0 get one decimal: 3 of 12 shows 25, while 0.04 of 12
     * (0.33) gets a decimal. Each text is taken from buf after formatLabel writes into it.
     */
    public void fillLabels(Config ui, double total, double spread, boolean usePercent, boolean alignCenter, TextBuilder buf) {
        if (this.length == 0) {
            return;
        }
        this.formatted = new String[this.length];
        if (total == 0) {
            for (int i = 0; i < this.length; i++) {
                if (this.data[1][i] == this.data[1][i] && (!usePercent || this.data[1][i] > 0)) {
                    total += this.data[1][i];
                }
            }
            total += spread;
        }
        if (total <= 0) {
            total = 1;
        }

        for (int i = 0; i < this.length; i++) {
            if (usePercent) {
                int ival = (int) MathUtil.round(100 * this.data[1][i] / total);
                Config.formatLabel(100 * this.data[1][i] / total, ival != 0 ? 0 : 1, true, false, buf, false);
            } else {
                Config.formatLabel(this.data[1][i], alignCenter ? 2 : 0, alignCenter, false, buf, false);
            }
            this.formatted[i] = buf.toString();
        }
    }

    /**
     * Writes this series' column codeA minus column codeB into column codeA of a, over a.length
     * rows; rows beyond either source or holding a NaN give NaN. Returns without writing when
     * either source column is null.
     */
    public void subtractSeries(DataSet a, int codeA, int codeB) {
        int len = a.length;
        double[] target = a.ensureSeries(codeA, len);

        double[] srcA = this.data[codeA];
        double[] srcB = this.data[codeB];
        if (srcA == null || srcB == null) {
            return;
        }

        for (int i = 0; i < len; i++) {
            if (i >= srcA.length
                    || i >= srcB.length
                    || srcA[i] != srcA[i]
                    || srcB[i] != srcB[i]) {
                target[i] = Double.NaN;
            } else {
                target[i] = srcA[i] - srcB[i];
            }
        }
    }

    /**
     * Fills target from this series for the given code. Codes from 400 take param1 to param3 from
     * this series and store param4 on it. Codes above 500 with param1 0 go to an IndicatorRunner
     * for index code-501. Otherwise the target's parameters are recorded, the output and extra
     * columns are allocated, the time column is shared or allocated, and the code is dispatched.
     */
    public void computeInto(DataSet target, int code, int param1, int param2, int param3, int param4, int period, boolean forceCopy, AxisScale axis, int scale, int offset) {
        boolean dontCopy = IndicatorCodes.isPassive(code);

        if (code >= 400) {
            param1 = this.param1;
            param2 = this.param2;
            param3 = this.param3;
            this.param4 = param4;
        }

        if (code > 500 && param1 == 0) {
            if (target.helper == null) {
                target.helper = new IndicatorRunner(code - 501);
            }
            target.color = 3377152;
            target.code = code;
            target.param1 = 0;
            target.data[0] = this.data[0];
            target.helper.execute(this, target, axis);
        } else {
            if (helper == null) {
                if (!dontCopy && !IndicatorCodes.isTimeFrame(code)) {
                    target.length = this.length;
                    // The title is rebuilt only when forced or when a parameter changed, so an
                    // unchanged recalculation keeps the current title.
                    if (forceCopy || target.code != code || target.param1 != param1 || target.param2 != param2 || target.param3 != param3 || target.param4 != param4) {
                        target.title = IndicatorCodes.buildTitle(code, param1, param2, param3, param4, period, this.getTypeName(2), target.label, false);
                    }
                }
                target.decimals = MathUtil.max(0, code != 221 && code != 223 && code != 228 && code != 238 && code != 280 && code != 281 ? param1 : param3);
                target.code = code;
                target.param1 = param1;
                target.param2 = param2;
                target.param3 = param3;
                target.param4 = param4;
                target.scale = scale;
                target.offset = offset;
            } else {
                // With a helper on this series only the row count is passed on, and the target's
                // code and parameters stay as they are.
                target.length = this.length;
            }
            if (!dontCopy) {
                int len = this.length;
                boolean newGroup = IndicatorCodes.isTimeFrame(code);
                if (newGroup) {
                    // Time-frame codes shrink the row estimate by their bucket ratio plus a
                    // margin: code 60 on 800 rows reserves 112, which ensureSeries then rounds up
                    // to 512.
                    if (code == 64) {
                        len = len / 24 + 24;
                    } else if (code == 62) {
                        len = len / 16 + 16;
                    } else if (code == 60) {
                        len = len / 8 + 12;
                    } else if (code == 30) {
                        len = len / 6 + 12;
                    } else if (code == 15) {
                        len = len / 3 + 12;
                    } else if (code == 10) {
                        len = len / 2 + 12;
                    } else if (code == 7) {
                        len = len / 5 + 12;
                    } else if (code == 8) {
                        len = len / 5 + 12;
                    }
                }
                target.ensureSeries(offset, len);
                int base = offset - 1;

                // Codes writing bands or helper columns get base+3; the following lists add
                // base+4, base+2, base+5 and base+6 for the codes that write them.
                if (newGroup
                        || code == 109
                        || code == 110
                        || code == 111
                        || code == 114
                        || code == 221
                        || code == 224
                        || code == 225
                        || code == 227
                        || code == 228
                        || code == 229
                        || code == 232
                        || code == 236
                        || code == 238
                        || code == 204
                        || code == 113
                        || code == 281) {
                    target.ensureSeries(base + 3, len);
                }
                if (newGroup
                        || code == 109
                        || code == 110
                        || code == 111
                        || code == 114
                        || code == 225
                        || code == 227
                        || code == 237
                        || code == 238
                        || code == 204
                        || code == 113
                        || code == 281) {
                    target.ensureSeries(base + 4, len);
                }
                if (code == 113
                        || code == 110
                        || code == 111
                        || code == 225
                        || code == 204) {
                    target.ensureSeries(base + 2, len);
                    target.ensureSeries(base + 5, len);
                    if (code == 225) {
                        target.ensureSeries(base + 6, len);
                    }
                }
                if (code == 281) {
                    target.ensureSeries(base + 2, len);
                }
                // Aggregated series need their own time column; every other code shares this
                // series' time array by reference.
                if (newGroup) {
                    target.ensureSeries(base + 2, len);
                    target.ensureSeries(base + 5, len);
                    target.ensureSeries(base + 0, len);
                } else {
                    target.data[0] = this.data[0];
                }
            }
            if (this.data[1] != null) {
                if (IndicatorCodes.isMovingAverage(code)) {
                    // Codes from 121 carry the source column in the tens digit: 132 gives source 3
                    // and algorithm 102, 121 gives source 2 and algorithm 101, when scale starts
                    // at 1.
                    if (code >= 121) {
                        scale += (code / 10) % 10 - 1;
                        code -= scale * 10;
                    }
                    this.compute(code, param1, param2, param3, param4, target, axis != null ? axis.periodCode : 1, scale, offset);
                } else {
                    switch (code) {
                        case 10:
                        case 15:
                        case 30:
                        case 60:
                            this.aggregateBars(code, target, axis);
                            break;
                        case 62:
                        case 64:
                            this.aggregateBars((code - 60) * 60, target, axis);
                            break;
                        case 200:
                        case 201:
                        case 202:
                            this.copyTwoRows(target, code, offset);
                            break;
                        case 204:
                            this.cross(param1, target, target.overlay, offset);
                            break;
                        case 205:
                            this.ratioTo(target, target.overlay, offset);
                            break;
                        case 210:
                            this.rateChange(target, offset);
                            break;
                        case 211:
                            this.momentum(target);
                            break;
                        case 212:
                            this.trend(target, true);
                            break;
                        case 213:
                            this.trend(target, false);
                            break;
                        case 214:
                            this.rsiLike(target, param1);
                            break;
                        case 221:
                        case 223:
                            // param2 is raised by one so that 2.0/param2 equals 2/(param2+1) of
                            // the caller's value.
                            param2++;
                            this.emaSpread(param3, 2.0 / (param3 + 1), 2.0 / param2, code == 223, target, scale, offset);
                            break;
                        case 222:
                            this.wilderSmooth(target, param1, offset);
                            break;
                        case 224:
                            this.stochasticOsc(target, param2, param3, offset);
                            break;
                        case 225:
                            this.stochasticK(target, param1, param2, param3);
                            break;
                        case 226:
                            this.smoothedDiff(target, param1, scale, offset);
                            break;
                        case 227:
                            this.adxLike(target, param1);
                            break;
                        case 228:
                            this.emaPair(target, param2, param3, offset);
                            break;
                        case 229:
                            this.difference(target, param1);
                            break;
                        case 231:
                            this.stdRatio(target, param1);
                            break;
                        case 232:
                            this.accumulate(target, offset);
                            break;
                        case 233:
                        case 234:
                            this.crossDiff(param1, 100, code == 234, false, target, scale, offset);
                            break;
                        case 235:
                            this.williamsR(target, param1);
                            break;
                        case 236:
                            this.macdLike(target, param1, (long) param3);
                            break;
                        case 237:
                            this.extremeCount(target, param1);
                            break;
                        case 238:
                            this.correlation(target, param2, param3);
                            break;
                        case 239:
                            this.stochasticK(target, param1, param2, param3);
                            break;
                        case 279:
                            this.regressionSlope(param1, true, target, scale, offset);
                            break;
                        case 280:
                            this.ratioSeries(target, param2, param3);
                            break;
                        case 281:
                            this.crossRatio(target, param2, scale, offset);
                            break;
                        case 290:
                            this.rangeStat(param1, target, scale, offset);
                            break;
                        case 401:
                        case 403:
                        case 405:
                        case 407:
                        case 412:
                            this.copyThird(target, offset);
                            break;
                        case 402:
                        case 404:
                        case 406:
                        case 408:
                        case 409:
                        case 413:
                            this.copyFourth(target, offset);
                            break;
                        case 410:
                            this.movingMean(target, param1);
                            break;
                        case 411:
                            // Under a 281 parent the period comes from that parent's param3.
                            this.weightedMean(this.code == 281 ? this.param3 : param1, param4, target, scale, offset);
                            break;
                        case 415:
                            this.subtractSeries(target, 1, 4);
                            break;
                        case 416:
                            this.smoothSeries(param1, target, scale, offset);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // After a 411 average of a 221 series, the average is also copied into the parent's column
        // 4.
        if ((code == 411) && (this.code == 221) && (target != null)) {
            int len = this.length;
            this.ensureSeries(4, len);
            double[] lows = this.data[4];
            if (lows != null) {
                for (int i = 0; i < len; i++) {
                    lows[i] = target.data[1][i];
                }
            }
        }
    }

    /**
     * Divides the close by the overlay close at the same time. The search resumes at the last
     * match, so both time columns must ascend. Rows with zero or NaN time are skipped unwritten; a
     * zero or NaN close, or no overlay value found yet, gives NaN.
     */
    public void ratioTo(DataSet target, DataSet overlay, int payloadOffset) {
        if (this.length <= 0 || overlay == null || overlay.length <= 0) {
            target.length = 0;
            return;
        }
        int idx = 0;
        // the last matched overlay value carries over to later rows
        double y = 0;
        double[] xb = this.data[0];
        double[] yb = overlay.data[0];
        double[] dst = target.data[payloadOffset];

        for (int i = 0; i < this.length; i++) {
            double x = xb[i];
            if (x == 0 || x != x) {
                continue;
            }
            if (this.data[1][i] == 0 || this.data[1][i] != this.data[1][i]) {
                dst[i] = Double.NaN;
                continue;
            }
            int fidx = idx;
            while (fidx < overlay.length) {
                if (yb[fidx] != x) {
                    fidx++;
                    continue;
                }
                if (overlay.data[1][fidx] != 0 && overlay.data[1][fidx] == overlay.data[1][fidx]) {
                    y = overlay.data[1][fidx];
                }
                idx = fidx;
                break;
            }
            if (y == 0) {
                dst[i] = Double.NaN;
                continue;
            }
            dst[i] = this.data[1][i] / y;
        }
    }

    /**
     * Recalculates the overlay first, then this series from its instrument or its parent using the
     * stored code and parameters; the parent itself is not recalculated here. refresh is passed to
     * computeInto as forceCopy, which rebuilds the title. revision rises whenever code is not
     * negative, even when neither branch ran.
     */
    public void recalc(boolean refresh, AxisScale axis) {
        if (this.overlay != null)
            this.overlay.recalc(refresh, axis);
        if (this.code < 0)
            return;
        if (this.code < 100 && this.parent instanceof Instrument) {
            loadFrom((Instrument) this.parent);
        } else if (this.parent instanceof DataSet) {
            if (this.helper != null)
                this.helper.execute((DataSet) this.parent, this, axis);
            else
                ((DataSet) this.parent).computeInto(this, this.code, this.param1, this.param2, this.param3, this.param4, this.period, refresh, axis, this.scale, this.offset);
        }
        this.revision++;
    }

    public boolean hasData() {
        return this.length > 0;
    }

    /**
     * Counts column-8 entries whose integer date equals dateKey (for code 8 only those with
     * column-9 code 2 or 3) and returns the ordinal-th one: its date for a positive ordinal, or
     * for a negative one its code mapped 6 to 1, 1 to 0, 3 to 2 and others unchanged. Returns -1
     * without column 8 or when fewer entries match.
     */
    @Override
    public int getFlag(int ordinal) {
        boolean backweight = false;
        if (ordinal < 0) {
            ordinal = -ordinal;
            backweight = true;
        }
        double[] cdates = this.data[8];
        double[] codes = this.data[9];

        if (cdates == null)
            return -1;
        for (int i = 0; i < cdates.length; i++) {
            if (this.dateKey == (int) cdates[i] && ((this.code != 8) || (codes[i] == 2.0 || codes[i] == 3.0))) {
                ordinal--;
                if (ordinal == 0)
                    return (int) (backweight ? (codes[i] == 6.0 ? 1.0 : codes[i] == 1.0 ? 0.0 : codes[i] == 3.0 ? 2.0 : codes[i]) : cdates[i]);
            }
        }
        return -1;
    }

    /**
     * Text listing the column 8 to 11 entries for dateKey: the title once, then per entry a bar,
     * month name, day, the year when it differs from Config.calendar's year, and the group name
     * for code-1. Entries with dates outside the accepted range or codes outside the name table
     * add nothing after the title.
     */
    public String buildLabel() {
        double[] dates = this.data[8];
        if (dates == null)
            return null;
        double[] codes = this.data[9];
        double[] hists = this.data[10];
        double[] dhems = this.data[11];

        TextBuilder label = new TextBuilder();
        for (int i = 0; i < dates.length; i++) {
            if (this.dateKey != (int) dates[i] || ((this.code == 8) && (codes[i] != 2.0 && codes[i] != 3.0)))
                continue;
            if (label.length() == 0)
                label.append(this.title);

            int date = (int) dates[i];
            if (date < 19000101 || date >= 29000101)
                continue;
            label.append('|');
            // Dates are yyyymmdd integers, so (date/100)%100 - 1 is the zero-based month.
            int mon = (date / 100) % 100 - 1;
            if (mon >= 0 && mon < 12)
                label.append(Colors.monthNames[0][mon]);
            label.append(' ').appendInt(date % 100);
            if (Config.calendar.get(Calendar.YEAR) != (date / 10000)) {
                label.append(", ").appendInt(date / 10000);
            }
            label.append("  ");
            int code = (int) codes[i] - 1;
            if (code < 0 || code >= ListTables.groupNames[1].length)
                continue;
            int len = label.length();
            label.append(ListTables.groupNames[1][code]);
            double hist = hists == null ? 0 : hists[i];
            double dhem = dhems == null ? 0 : dhems[i];
            // Code index 5 replaces its name with up to two signed percent parts, labelled by
            // names 6 and 7 of the table, using column 11 first and column 10 second.
            if (code == 5 && ((hist != 0 && hist == hist) || (dhem != 0 && dhem == dhem))) {
                label.setLength(len);
                double v;
                for (int j = 0; j < 2; j++) {
                    v = (j == 0) ? dhem : hist;
                    if (v == 0 || v != v)
                        continue;
                    label.append('|');
                    label.append(ListTables.groupNames[1][j + 6]);
                    label.append(' ');
                    if (v > 0)
                        label.append('+');
                    Config.formatNumber(v, 5, false, label);
                    label.append('%');
                }
                continue;
            }
            // Codes 1 and 2 with a column-11 value show both numbers; other codes show column 10
            // alone when it is set.
            if (dhem != 0 && dhem == dhem && (code == 1 || code == 2)) {
                label.append(": ");
                Config.formatNumber(hist, 5, false, label);
                label.append(" : ");
                Config.formatNumber(dhem, 5, false, label);
            } else if (hist != 0 && hist == hist) {
                label.append(": ");
                Config.formatNumber(hist, 5, false, label);
            }
        }
        return (label.length() > 0) ? label.toString() : null;
    }

    /**
     * Envelope: centre line from compute with code lineCode+101, bands at (100+ribb)% and
     * (100-ribb)% of it in columns destCol+2 and destCol+3. ribb 5 around 200 gives 210 and 190.
     */
    public void bandsAroundCenter(int period, int ribb, int lineCode, DataSet target, int baseCol, int destCol) {
        double ratio1 = 100 + ribb;
        double ratio2 = 100 - ribb;

        this.compute(lineCode + 101, period, 0, 0, 0, target, 0, baseCol, destCol);
        double[] d = target.data[destCol];
        double[] h = target.data[destCol + 3 - 1];
        double[] l = target.data[destCol + 4 - 1];

        for (int i = period; i < target.length; i++) {
            if (d[i] == d[i]) {
                h[i] = ratio1 * d[i] / 100;
                l[i] = d[i] * ratio2 / 100;
            }
        }

        target.clearRange(period, this.data[1], destCol, destCol + 3 - 1, destCol + 4 - 1);
    }

    /**
     * Simple average over period rows that skips NaN inside the window; rows whose own value is
     * NaN are left unwritten. Period 3 over 4, NaN, 6 gives 5. Row 0 is set to the first value,
     * but clearTail masks it with the warm-up rows.
     */
    public void smoothSeries(int period, DataSet target, int baseCol, int destCol) {
        int len = target.length;

        if (period <= 0 || period >= len) {
            target.length = 0;
            return;
        }
        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];
        if (src == null) {
            target.length = 0;
            return;
        }
        if (len > src.length)
            len = src.length;

        double[] dst = target.data[destCol];
        dst[0] = src[0] == src[0] ? src[0] : 0;

        int i = period - 1;
        while (i < len) {
            double sum = 0;
            int cnt = 0;

            if (src[i] == src[i]) {
                for (int j = 0; j < period; j++) {
                    if (src[i - j] == src[i - j]) {
                        sum += src[i - j];
                        cnt++;
                    }
                }
                if (cnt == 0)
                    dst[i] = i > 0 ? dst[i - 1] : 0;
                else
                    dst[i] = sum / cnt;
            }
            i++;
        }

        target.clearTail(period, src, destCol);
    }

    /**
     * Fast exponential average of the close over a slow one; both seed with the first non-zero
     * value, so a flat series gives 1. Zero and NaN closes are skipped unwritten, and clearFrom
     * masks slow rows past the leading blanks.
     */
    public void ratioSeries(DataSet target, int fast, int slow) {
        double k1 = 2 / (double) (fast + 1);
        double k = 0;
        double k1b = 2 / (double) (slow + 1);
        double kb = 0;

        for (int i = 0; i < target.length; i++) {
            if (this.data[1][i] != this.data[1][i] || this.data[1][i] == 0)
                continue;

            if (k == 0) {
                k = this.data[1][i];
            } else {
                k = k * (1 - k1) + this.data[1][i] * k1;
            }

            if (kb == 0) {
                kb = this.data[1][i];
            } else {
                kb = kb * (1 - k1b) + this.data[1][i] * k1b;
            }

            if (kb == 0) {
                target.data[1][i] = Double.NaN;
            } else {
                target.data[1][i] = (k / kb);
            }
        }

        target.clearFrom(slow, this.data[1]);
    }

    /**
     * Returns column code at least len+1 long, creating or enlarging it. The column table grows to
     * the next multiple of 64 above code (40 gives 64), and a column to the next multiple of 512
     * above len (100 gives 512, 512 gives 1024), keeping old values. An enlarged column is a new
     * array, so references taken before the call no longer belong to the series.
     */
    public double[] ensureSeries(int code, int len) {
        if (code >= this.data.length) {
            double[][] grown = new double[((code >> 6) + 1) << 6][];
            for (int i = 0; i < this.data.length; i++) {
                grown[i] = this.data[i];
            }
            this.data = grown;
        }

        double[] c = this.data[code];
        int newlen = (((len >> 9) + 1) << 9);
        if (c == null || (newlen > c.length)) {
            double[] result = new double[newlen];
            if (c != null) {
                System.arraycopy(c, 0, result, 0, c.length);
            }
            this.data[code] = result;
            c = result;
        }
        return c;
    }

    /**
     * The series this one was derived from, or itself for a raw series.
     */
    public DataSet getBase() {
        return (parent instanceof DataSet ? ((DataSet) parent) : this);
    }

    /**
     * Sorts table rows by column codeIdx of rawValues, largest first, then applies the order in
     * place. The first pass sorts the row numbers in column 0 by comparing every pair. The second
     * swaps row i with the row listed at position i in every chars and rawValues column, then
     * points the later entry that named row i at the place the displaced row went. Order [2, 0, 1]
     * becomes [0, 2, 1] after position 0 and [0, 1, 2] after position 1. A negative codeIdx leaves
     * the rows unchanged.
     */
    public void sortByValue(int codeIdx) {
        if (codeIdx < 0)
            return;
        int i, j;
        double c, d;
        int scol = chars.length;
        int srow = rawValues.length;

        double[] indices = data[0];
        for (i = 0; i < length - 1; i++) {
            for (j = i + 1; j < length; j++) {
                if (rawValues[codeIdx][(int) indices[i]] < rawValues[codeIdx][(int) indices[j]]) {
                    d = indices[i];
                    indices[i] = indices[j];
                    indices[j] = d;
                }
            }
        }

        for (i = 0; i < length; i++) {
            for (j = 0; j < scol; j++) {
                char[] cd = chars[j][i];
                chars[j][i] = chars[j][(int) indices[i]];
                chars[j][(int) indices[i]] = cd;
            }

            for (j = 0; j < srow; j++) {
                c = rawValues[j][i];
                rawValues[j][i] = rawValues[j][(int) indices[i]];
                rawValues[j][(int) indices[i]] = c;
            }

            // Keeps the remaining list valid: the entry that still names row i now names its new
            // position.
            int jj = i + 1;
            while (jj < length) {
                if (indices[jj] != i) {
                    jj++;
                    continue;
                }
                indices[jj] = indices[i];
                break;
            }
            indices[i] = i;
        }
    }

    /**
     * Weighted average over the min(i, period) rows ending at i, with weights 1, 2, 3 … from the
     * oldest to the newest valid row. At row 2 with period 3 it uses rows 1 and 2: (x1 + 2·x2)/3.
     * Row 0 copies the first value, no warm-up masking follows, and a window of only NaN gives
     * NaN.
     */
    public void cmoSmooth(int period, DataSet target, int baseCol, int destCol) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];
        int len = target.length;

        if (src == null || len < period) {
            target.length = 0;
            return;
        }

        if (len > src.length)
            len = src.length;

        double[] dst = target.data[destCol];
        dst[0] = src[0] == src[0] ? src[0] : 0;

        for (int i = 1; i < len; i++) {
            double sum = 0;
            int cnt = 0;
            int m = i < period ? i : period;

            m--;
            int w = 0;
            while (m >= 0) {
                if (src[i - m] == src[i - m]) {
                    double val = src[i - m];
                    w++;
                    sum += val * w;
                    cnt += w;
                }
                m--;
            }
            dst[i] = sum / cnt;
        }
    }

    /**
     * Copies this series' column srcCode into its own column dstCode for target.length rows,
     * bounded by the source length.
     */
    public void copyInto(DataSet target, int srcCode, int dstCode) {
        int length = target.length;

        double[] dst = this.ensureSeries(dstCode, length);
        double[] src = srcCode >= this.data.length ? null : this.data[srcCode];

        if (src != null) {
            System.arraycopy(src, 0, dst, 0, length > src.length ? src.length : length);
        }
    }

    /**
     * Walks parent links to the first Instrument; returns null at a non-DataSet entity, a missing
     * parent or a series that is its own parent.
     */
    public Instrument getRoot() {
        Entity next;
        for (Entity current = this.parent; current != null; current = next) {
            if (current instanceof Instrument) {
                return (Instrument) current;
            }
            if (current instanceof DataSet) {
                next = ((DataSet) current).parent;
            } else {
                next = null;
            }
            if (next == null || current == next) {
                break;
            }
        }
        return null;
    }

    /**
     * Row text from fillLabels, or null before it ran or for a position outside it.
     */
    public String getLabel(int pos) {
        String label = null;
        if (this.formatted != null
                && pos >= 0
                && pos < this.formatted.length) {
            label = this.formatted[pos];
        }
        return label;
    }

    /**
     * From row period-1, fits a weighted least-squares line with x from 1 (oldest) to period
     * (newest) and blends its value at the newest x with the previous source value using k =
     * 2/(period/3 + 1). Earlier rows use k as an exponential average. Period 3 over 1, 2, 3 fits
     * slope 1 and value 3, and k is 1, so the row is 3. NaN values drop out of the sums while the
     * divisor stays period.
     */
    public void exponential(int period, DataSet target, int baseCol, int destCol) {
        if (period <= 0 || period >= target.length) {
            target.length = 0;
            return;
        }

        int limit = target.length;
        double scaledPeriod = period;
        double k = 2 / ((scaledPeriod / 3) + 1);
        double kb = 1 - k;
        double sw = 0;
        double sumSquares = 0;

        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];

        if (src == null || limit < period) {
            target.length = 0;
            return;
        }

        if (limit > src.length)
            limit = src.length;

        double[] dst = target.data[destCol];
        dst[0] = src[0] == src[0] ? src[0] : 0;

        // Sum weights and their squares
        for (int j = 1; j <= period; j++) {
            sw += j;
            sumSquares += (j * j);
        }

        for (int i = 0; i < limit; i++) {
            // i > 0 keeps row 0 at its seed value when period is 1.
            if (i >= period - 1 && i > 0) {
                double swx = 0; // Weight * x
                double sx = 0; // Sum of x values

                for (int j = 0; j < period; j++) {
                    if (src[i - j] == src[i - j]) {
                        sx += src[i - j];
                        swx += (period - j) * src[i - j];
                    }
                }

                // Slope (m) and intercept (b) of the regression line
                double slope = (swx - sw * sx / scaledPeriod) / (sumSquares - sw * sw / scaledPeriod);
                double intercept = (sx - slope * sw) / scaledPeriod;

                dst[i] = k * (intercept + slope * scaledPeriod) + kb * src[i - 1];
            } else {
                if (i > 0) {
                    dst[i] = k * src[i] + kb * dst[i - 1];
                }
            }
        }

        target.clearFrom(period, src);
    }

    /**
     * Triangular weights (1 - |j - c|/c)·bs with c = (1+bs)/2 over the bs rows ending at i, where
     * bs is period, or i during warm-up; bs 3 gives 1.5, 3, 1.5. The result is the weighted sum
     * over the weight sum, so a constant series stays unchanged. Rows whose own value is NaN are
     * skipped unwritten, while a NaN inside the window still enters the sum.
     */
    public void weightedSmooth(int period, DataSet target, int baseCol, int destCol) {
        int limit = target.length;
        if (period <= 0 || period >= limit) {
            target.length = 0;
            return;
        }

        double[] src = baseCol >= this.data.length ? null : this.data[baseCol];

        if (src == null || limit < period) {
            target.length = 0;
            return;
        }

        if (limit > src.length) limit = src.length;

        double[] dst = target.data[destCol];
        dst[0] = src[0] == src[0] ? src[0] : 0;

        double sw = 0;

        for (int i = 1; i < limit; i++) {
            if (src[i] != src[i]) continue;

            // batch size
            double bs = (i < period) ? i : period;

            // sum of W calculations
            if (bs <= period) {
                sw = 0;
                for (int j = 1; j <= bs; j++) {
                    sw += (1 + bs) == 0
                            ? 0
                            : (1 - MathUtil.abs((j - 0.5 * (1 + bs)) / (0.5 * (1 + bs)))) * bs;
                }
            }

            // batch process
            double swx = 0;
            int j = 1;
            while (j <= bs) {
                double value = src[i - j + 1];
                double wc = (1 + bs) == 0
                        ? 0
                        : (1 - MathUtil.abs((j - 0.5 * (1 + bs)) / (0.5 * (1 + bs)))) * bs;
                swx += wc * value;
                j++;
            }

            // set the result for the current point
            dst[i] = swx / sw;
        }
        target.clearFrom(period, src);
    }

    /**
     * Returns the text of row col from the first chars column, or null without table data or for a
     * row outside it.
     */
    public char[] getChars(int col) {
        if ((chars != null)
                && (col >= 0)
                && (col < chars[0].length)
        ) {
            return chars[0][col];
        }
        return null;
    }


    /**
     * Synthetic series return null, so only loaded series show a name.
     */
    @Override
    public String toString() {
        return synthetic ? null : title;
    }
}
