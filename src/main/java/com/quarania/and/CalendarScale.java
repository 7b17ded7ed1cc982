/*
 * Maps chart bars onto a date axis whose values are yyyymmdd numbers with hhmm in the fraction,
 * and builds the tick positions and labels for those bars. setData records the date column of the
 * data set, and setLabelWidth and setInterval turn a period code into a bar width and, for
 * intraday codes, a session grid of open minute, last bar minute and minutes per bar. setMargins
 * or fitsRange then pick a window, which configure snaps, caps and turns into one tick per bar
 * through rebuildTicks. Bar counts (countTicks, countLabels) and moves by n bars (snapToStepFill,
 * snapDateOffset) walk the data dates where they cover the range and fall back to Config calendar
 * arithmetic outside them. toPixel, valueAt, span and findIndex translate between ticks and
 * pixels, ticksAt and the two format methods choose labelled bars and their text, and configure
 * pushes windows on a history stack that isInverted pops.
 */
package com.quarania.and;

import java.util.Calendar;

/**
 * Date axis scale. Values are encoded as yyyymmdd.hhmm.
 * Period codes: 1 daily, 7 weekly, 8 monthly,
 * 4..64 intraday with minutes per bar (4 = 1 minute, 62 = 120, 64 = 240).
 */
public class CalendarScale extends AxisScale {
    /**
     * Candidate label steps, in bars, that defaultSteps returns by zoomRatio; ticksAt also
     * compares p against the weekPeriods and monthPeriods entries for the weekly and monthly
     * codes.
     */
    final static double[]
            intradayPeriods = {1,2,4,6,8,12,18,24,36,48,60,72,96,120,240},
            shortPeriods  = {10,30,60,120,180,240},
            dayPeriods    = {1,5,15,25,50,75,130,260},
            weekPeriods   = {1,2,4,9,13,26,52,104,208},
            monthPeriods  = {1,2,3,6,12,24,36,60};


    /**
     * Date column of the current data set; only the first sourceCount entries are read, and the
     * walks in countTicks, countLabels and snapDateOffset treat it as ascending.
     */
    double sourceDates[];
    /**
     * sourceCount is the data length (0 makes counting fall back to calendar counts), sourceFlags
     * the data set's period and previousMode the period code in force when that data arrived;
     * setLabelWidth compares against previousMode.
     */
    int sourceCount, sourceFlags, previousMode;
    /**
     * workCalendar is scratch space for every date step and count, while labelCalendar only serves
     * day-of-week lookups while formatting, so formatting does not disturb the arithmetic's
     * calendar.
     */
    public Calendar workCalendar, labelCalendar;
    /**
     * Reference yyyymmdd that default windows end on; setLabelWidth and setMargins add the last
     * bar's time to it for intraday widths, and fitsRange replaces it.
     */
    public int baseDate;
    /**
     * Reused by every label call, which clears it first, so two label calls must not run at the
     * same time.
     */
    TextBuilder labelBuffer;
    /**
     * Undo stack of up to 12 entries of three doubles (window start, window end, period code),
     * newest at index 0; configure pushes and isInverted pops.
     */
    private double[] history;
    /**
     * One value per bar from min to max as built by rebuildTicks; findIndex treats trailing zero
     * entries as unused.
     */
    public double[] ticks2;

    /**
     * Starts with a daily width (range 1), three bars of right margin (gridCount) and auto scaling
     * on, so setData refits the window when new data arrives; baseDate comes from the calendar
     * Config.newCalendar returns.
     */
    public CalendarScale() {
        super();
        range = 1;
        gridCount = 3;majorCount = 1;
        workCalendar = Config.newCalendar();
        baseDate = (int) Config.toDateValue(workCalendar);
        labelCalendar = Config.newCalendar();
        labelBuffer = new TextBuilder(64);
        autoScale = true;
    }

    /**
     * Replaces ticks2 with the bar values from lo to hi and sets range to the bar count, which
     * toPixel and valueAt divide the pixel span by. firstIndex becomes the bars beyond dataLen: a
     * window counting 63 bars with dataLen 3 gives 60.
     */
    private void rebuildTicks(double lo, double hi, double step, int dataLen) {
        int nT = countTicks(lo,hi,step);
        final double tt[];
        // An empty or reversed window still gets a single tick at lo, so the array is never empty.
        if (nT <= 0) {
            tt = new double[]{lo};
        } else {
            // nT bars between the ends need nT+1 tick values, both ends included.
            tt = new double[nT+1];
            snapToStepFill(lo, nT, tt);
        }
        ticks2 = tt;
        range = nT;
        int s = nT - dataLen;
        if (s>0) firstIndex = s;else firstIndex = 0;
        // New ticks turn off the fast path in toPixel until setTicks is called again.
        ticksValid = false;
    }

    /**
     * Returns the bar index of d relative to ticks2[0]: a nearest-tick binary search inside the
     * ticks, or a bar count measured from the nearer end outside them.
     */
    private int findIndex(double d) {
        int result = -1;
        int a = 0, b = ticks2 != null ? ticks2.length - 1 : -1;
        double[] t = ticks2;
        if (t != null && b >= 0) {
            while (b > a) if (t[b]==0) b--;else break;
            // With no real tick at all, the index is the bar count from min.
            if (b == 0 && t[b]==0)
                return countTicks(min, d, zoomRatio);
            // Before the first tick countTicks gets reversed bounds and so returns a negative
            // index.
            if (d < t[0]) return countTicks(t[0], d, zoomRatio);
            // Past the last tick the index continues from b by the bars beyond it.
            if (d > t[b])
                return countTicks(t[b], d, zoomRatio) + b;

            // Bisection keeps t[a] <= d <= t[b] and stops once a and b are adjacent.
            if (a < b && d >= t[0] && d <= t[b])
                while (a < b) {
                    result = (b + a) / 2;
                    if (result == b || result == a) break;
                    if (d < t[result]) b = result;
                    else a = result;
                }

            // Rounds to the nearer neighbour, ties going to b; with ticks at 10:00 and 10:05 and d
            // at 10:03, d - t[a] is 3 minutes against 2, so b wins.
            if (result >= 0 && t[a] <= d && t[b] >= d)
                if (d - t[a] >= t[b] - d) return b;
                else return a;
        }
        // Reached when d equals the only tick or no bracket was found.
        return countTicks(min, d, zoomRatio);
    }

    @Override
    public double computeStep(double a, double b) {
        // Every step on this axis is one bar; the real spacing comes from the tick table.
        return 1.0;
    }

    @Override
    public double offsetBy(double value, int n) {
        // Moves value by n bars (negative moves back) without recording the bars passed.
        return snapToStepFill(value, n, null);
    }

    /**
     * Moves value by n bars and, when result is given, records the start and each bar visited,
     * bounded by its length. Monthly and weekly go through Config.addPeriods, daily through
     * snapDateOffset, and intraday walks the data bars first and then synthesises bars on the
     * session grid.
     */
    public double snapToStepFill(double value, int n, double[] result) {
        // An invalid date yields 0; setMargins skips configure when an end comes out as 0.
        if (!Config.isValidDate(value)) {
            value = 0.0;
        } else {
            final int iValue = (int) value;
            if (periodCode == 8) {
                value = Config.addPeriods(iValue, n, 8, result, workCalendar, 0);
            } else if (periodCode == 7) {
                value = Config.addPeriods(iValue, n, 5, result, workCalendar, 0);
            } else if (zoomRatio >= 1.0 ) {
                value =  snapDateOffset(iValue, n, result, workCalendar);
            } else if (labelCount != 0 && lastIndex != 0) {
                // Intraday needs the session grid from setInterval; without it the value is
                // returned unchanged.
                value = passThrough(value);
                int iValue1 = (int) value;
                if (result != null) result[0] = value;
                // Index 0 already holds the snapped start.
                int resultIndex = 1;

                // step is the bar length in signed minutes; n becomes the number of bars still to
                // move.
                final int step = n > 0 ? lastIndex : -lastIndex;
                n = n < 0 ? -n : n;
                final double lastDates[] = sourceDates;
                final int last = sourceCount;
                // startIndex is never reset, so once the data dates have been used up the later
                // rounds only synthesise bars.
                int startIndex=0;
                while (n > 0) {
                    // Inside the data range each data date later than value is one bar forward;
                    // the loop stops when n runs out or the dates do.
                    if (step > 0 && startIndex < last && value >= lastDates[0] && value < lastDates[last-1]) {
                        for (; n>0 && startIndex < last;++startIndex) {
                            if (value < lastDates[startIndex]) {
                                iValue1 = (int) (value = lastDates[startIndex]);
                                --n;
                                if (result != null && resultIndex<result.length) result[resultIndex++] = value;
                            }
                        }
                    }

                    // Backward counterpart: scans from the newest date and takes each date earlier
                    // than value.
                    if (step < 0 && startIndex < last && value <= lastDates[last-1] && value > lastDates[0]) {
                        for (; n>0 && startIndex < last; ++startIndex) {
                            if (value > lastDates[last-startIndex-1]) {
                                iValue1 = (int) (value = lastDates[last-startIndex-1]);
                                --n;
                                if (result != null && resultIndex<result.length) result[resultIndex++] = value;
                            }
                        }
                    }

                    // Each remaining round synthesises one bar by adding step minutes to the time
                    // part and rolling into the next or previous day at the session edges.
                    if (n-- > 0) {
                        final int ptime = (int) MathUtil.floor((value - MathUtil.floor(value)) * 10000);
                        int nhour = ptime / 100;
                        // ptime is hhmm, so 1555 splits into 15 h and 55 min; a 5-minute step
                        // makes 15 h 60 min, which the loop below carries to 16:00.
                        int nmin = ptime % 100 + step;
                        if (step > 0) {
                            while (nmin >= 60) {++nhour;nmin -= 60;}

                            // Past the session's last bar (labelCount minutes) the bar moves to
                            // the next trading day at the open: with a 570..960 grid, 16:05 is 965
                            // > 960 and becomes 9:30 on the date snapDateOffset gives.
                            if ((nhour * 60 + nmin) > labelCount) {
                                iValue1 = snapDateOffset(iValue1, 1, null, workCalendar);
                                nhour = labelSpacing / 60;
                                nmin = labelSpacing % 60;
                            }
                        } else {
                            while (nmin < 0) {--nhour;nmin += 60;}

                            // Before the open the bar goes to the previous trading day's last bar.
                            if ((nhour * 60 + nmin) < labelSpacing) {
                                iValue1 = snapDateOffset(iValue1, -1, null, workCalendar);
                                nhour = labelCount / 60;
                                nmin = labelCount % 60;
                            }
                        }

                        // Rebuilds the value as day plus hhmm/10000, so 9 h 35 min adds 0.0935.
                        value = iValue1 + (nmin / 100.0 + nhour) / 100.0;
                        if (result != null && resultIndex<result.length){result[resultIndex++] = value;}
                    }
                }
            }
        }

        return value;
    }

    @Override
    public int toPixel(double value) {
        double ttt[]=ticks2;
        // Fast path once setTicks has validated the ticks: a value inside the table maps to the
        // first tick not below it, scaled as i of range bars across pixelSpan and rounded, with
        // 0.50001 pushing exact halves up.
        if(value>0 && ticksValid && ttt !=null && ttt.length>0 && value >= ttt[0] && value <= ttt[ttt.length-1]) {
            for (int i = 0; i < ticks2.length; ++i)
                if (value <= ttt[i])
                    return pixelOffset + (int) (i * pixelSpan / range + 0.50001);
        }

        // Outside the ticks, or while they are stale, the base class mapping applies.
        return super.toPixel(value);
    }

    /**
     * Moves a yyyymmdd by nSteps trading days, taking the dates in sourceDates as the trading days
     * where they reach and calendar periods (Config.addPeriods unit 1) outside them; result, when
     * given, receives the start and each date passed.
     */
    int snapDateOffset(int sourceDate, int nSteps, double[] result, Calendar workCalendar) {
        int resultSize = 0, size = sourceCount;
        if (size > 0) {
            double t;
            final double dates[] = sourceDates;

            // Going forward from before the data, Config.remainingSteps measures the gap to the
            // first data date: 0 lets the whole move happen by calendar, otherwise the walk jumps
            // to dates[0] and continues with t steps.
            if (nSteps > 0 && sourceDate < (int)dates[0]) {
                t = Config.remainingSteps(sourceDate, nSteps, (int)dates[0], result, this.workCalendar, 0);

                if (t == 0) sourceDate = Config.addPeriods(sourceDate, nSteps, 1, result, this.workCalendar, 0);
                else sourceDate = (int)dates[0];

                // resultSize is set to the gap between requested and remaining steps, so later
                // writes to result start after those slots.
                resultSize = nSteps > t ? nSteps - (int)t : (int)t - nSteps;
                nSteps = (int)t;

            } else if (nSteps < 0 && sourceDate > (int)dates[size - 1]) {
                // Same handling for going back from after the last data date.
                t = Config.remainingSteps(sourceDate, nSteps, (int)dates[size - 1], result, this.workCalendar, 0);

                if (t == 0) sourceDate = Config.addPeriods(sourceDate, nSteps, 1, result, this.workCalendar, 0);
                else sourceDate = (int)dates[size - 1];

                resultSize = nSteps > t ? nSteps - (int)t : (int)t - nSteps;
                nSteps = (int)t;
            }

            // Walks the data in the direction of travel until the steps are used up.
            for (int i=0; nSteps != 0 && i < size;++i) {

                t = nSteps > 0 ? dates[i] : dates[size - 1 - i];
                // Forward takes only dates at or after sourceDate; the next line makes backward
                // take only dates strictly before it.
                if (nSteps <= 0 || sourceDate <= (int) t) {
                    if (nSteps < 0 && sourceDate <= (int) t) continue;
                    // The start is written once, into an empty result or when the first date
                    // visited equals it.
                    if (result != null && (resultSize == 0 || i == 0 && sourceDate== (int) t) ) result[resultSize++] = sourceDate;
                    // Each distinct date reached costs one step; repeated dates (several bars on
                    // one day) cost nothing.
                    if (sourceDate != (int)t) {
                        if (result != null) {result[resultSize++] = (int) t;}
                        sourceDate = (int)t;
                        nSteps += nSteps > 0 ? -1 : 1;
                    }
                }
            }
        }

        // Steps left after the data run out are taken by calendar from the last date reached,
        // appending from resultSize.
        return nSteps != 0 ? Config.addPeriods(sourceDate, nSteps, 1, result, this.workCalendar, resultSize) : sourceDate;
    }

    /**
     * Returns the index, among the first nOf values, of the entry nearest x, or -1 when x is NaN,
     * not positive or farther than dist outside their span; monthly compares whole months, other
     * widths plain distance.
     */
    @Override
    public int findNearestTick(double[] values, int nOf, double x) {
        int result = -1;
        if (values != null) {
            if (nOf > values.length) nOf = values.length;

            boolean bool = periodCode == 8;
            // Tolerance beyond the ends in value units: 300 + 100*range for monthly, otherwise
            // zoomRatio*5, e.g. 5 for daily.
            final double dist = bool ? 300 + range * 100 : zoomRatio * 5;

            // x == x is false only for NaN; the scan stops at the first value >= x or at the last
            // index.
            if (nOf > 0 && x > 0.0 && x == x && x + dist > values[0] && x < dist + values[nOf - 1])
                for (result = 0; result < nOf - 1;++result)
                    if (values[result] >= x) break;

            if (bool) {
                while (result>0) {
                    final int x1 = (int) x, y = (int) values[result], cy = (int) values[result - 1];
                    // Month distances across years: dy and dcy are year gaps, mdy the months from
                    // the previous entry to x and mdcy from x to the current entry. Previous in
                    // month 3, x in month 4, current in month 6 of one year gives mdy 1 and mdcy
                    // 2, so the walk steps back.
                    final int dy = x1 / 10000 - cy / 10000 ;
                    final int dcy = y / 10000 - x1 / 10000 ;
                    final int mdy = x1 / 100 % 100 - cy / 100 % 100 + dy * 12;
                    final int mdcy = y / 100 % 100 + dcy * 12 - x1 / 100 % 100 ;
                    // Stops as soon as x is strictly closer in months to the current entry; ties
                    // step back.
                    if (mdy > mdcy) break;
                    --result;
                }

                return result;
            }
            // Steps back while the previous entry is no farther from x; ties go to the earlier
            // entry.
            while (result>0) {
                double x1 = x - values[result - 1];
                double y = values[result] - x;
                if (x1 <= y) --result; else break;
            }
        }

        return result;
    }

    /**
     * Intraday shows the time, prefixed by a day-of-week text when b is set; other widths show the
     * month (monthly), day and month (range of 200 or more bars) or a day-of-week text, plus a 'yy
     * suffix when the year differs from the one Config.calendar holds.
     */
    @Override
    public String formatLabel(double value, boolean b, double previous) {
        final int iValue = (int) value;
        labelBuffer.setLength(0);

        if (zoomRatio < 1) {
            if (!b) {
                Config.appendTime(value, false, false, labelBuffer, true);
            } else {
                Config.setCalendar(labelCalendar, iValue);
                // The second argument is 0 when the window spans at most two days and scaleOffset
                // is not more than half a day past this value's date; otherwise the date itself is
                // passed.
                Config.appendDayOfWeek(labelCalendar.get(Calendar.DAY_OF_WEEK), minorCount <= 2 && !(scaleOffset - iValue > 0.5) ? 0 : iValue, labelBuffer);
                labelBuffer.append(' ');
                Config.appendTime(value, true, false, labelBuffer, true);
            }
        } else {
            final int year = iValue / 10000;

            // Only the monthly width (zoomRatio 8) exceeds 7.
            if (zoomRatio > 7) {
                labelBuffer.append(Colors.monthNames[0][iValue % 10000 / 100 - 1]); // month
            } else {

                if (range >= 200) {
                    labelBuffer.appendInt(iValue % 100).append(' ').append(Colors.monthNames[0][iValue % 10000 / 100 - 1]);
                }
                else {
                    Config.setCalendar(labelCalendar, iValue);
                    // zoomRatio is at least 1 on this branch, so the value itself is passed as the
                    // second argument.
                    Config.appendDayOfWeek(labelCalendar.get(Calendar.DAY_OF_WEEK), zoomRatio < 1 && b ? 0 : value, labelBuffer); // day of week
                }
            }

            if (year != Config.calendar.get(Calendar.YEAR)) {
                final int yy = year % 100;
                // Two-digit year with an apostrophe, zero padded: a year ending in 7 appends '07.
                labelBuffer.append(yy < 10 ? "'0" : "'").appendInt(yy); // year
            }
        }

        return labelBuffer.toString();
    }

    /**
     * Shorter label relative to the previous label's value, showing only the part that changed,
     * from the year down to the day, or the time via formatLabel for bars within one intraday
     * date; values outside 19000000..99000000 give null.
     */
    @Override
    String formatLabelDigits(double value, boolean b, double previous, int maxDigits) {

        // With b set the full label is used.
        if (b) return formatLabel(value, b, previous);
        else labelBuffer.setLength(0);

        int iValue = (int) MathUtil.floor(value), iValuePre = (int) MathUtil.floor(previous);
        if (iValue < 19000000 || iValue > 99000000) return null;

        // A new year shows the year number, lowered by one when dirty is set.
        if (iValue / 10000 != iValuePre / 10000)
            labelBuffer.appendInt(iValue / 10000 - (!dirty ? 0 : 1));
        else if (iValue / 100 % 100 != iValuePre / 100 % 100) {

            // A new month within Config.calendar's year: intraday and daily windows under six days
            // show the day of week; longer ones show month and day when the day is past 1 (past 3
            // for daily windows over 60 days), else the month alone; weekly and monthly show the
            // month.
            if (Config.calendar.get(Calendar.YEAR) == (iValue / 10000)) {
                if (zoomRatio <= 1) {

                    if (minorCount < 6) { // < 6 days
                        Config.setCalendar(labelCalendar, iValue);
                        Config.appendDayOfWeek(labelCalendar.get(Calendar.DAY_OF_WEEK), zoomRatio < 1 ? 0 : value, labelBuffer); // day of week
                    } else if (iValue % 100 > (zoomRatio == 1 && minorCount > 60 ? 3 : 1)) {
                        labelBuffer.append(Colors.monthNames[0][iValue % 10000 / 100 - 1]).append(' ').appendInt(iValue % 100);
                    }
                    else
                    return Colors.monthNames[0][iValue % 10000 / 100 - 1]; // month

                } else {
                    return Colors.monthNames[0][iValue % 10000 / 100 - 1]; // month
                }
            } else {
                // A new month in another year shows the month plus 'yy.
                final int yy = iValue / 10000 % 100;
                labelBuffer.append(Colors.monthNames[0][iValue % 10000 / 100 - 1]).append(yy < 10 ? "'0" : "'").appendInt(yy); // year
            }
        } else if (zoomRatio < 1) {
            // Same date on an intraday axis: the label is the time.
            if (iValue % 100 == iValuePre % 100)
                return formatLabel(value, b, previous); // intraday

            if (minorCount < 6) { // < 6 days
                Config.setCalendar(labelCalendar, iValue);
                Config.appendDayOfWeek(labelCalendar.get(Calendar.DAY_OF_WEEK), zoomRatio < 1 ? 0 : value, labelBuffer); // day of week
            } else if (maxDigits != 0 && iValue % 100 > 1) {
                // With digits allowed, any day after the 1st shows only its number.
                labelBuffer.appendInt(iValue % 100);
            } else {
                // Otherwise the month name, followed by the day unless it is the 1st.
                labelBuffer.append(Colors.monthNames[0][iValue % 10000 / 100 - 1]);
                if (iValue % 100 >  1) labelBuffer.append(' ').appendInt(iValue % 100);
            }
        } else // daily
            labelBuffer.appendInt(iValue % 100);

        return labelBuffer.toString();
    }

    /**
     * Fits the axis to lo..hi plus gridCount bars of right margin: snaps both ends to bars, caps
     * the bar count, records history when asked and rebuilds the ticks only when the bounds
     * changed or big forces it. Synchronized with setMargins and isInverted, which call it.
     */
    @Override
    public void configure(double lo, double hi, int dataLen, boolean expo, boolean big) {
        synchronized (this) {
            int mc = gridCount;
            lo = passThrough(lo);
            hi = passThrough(hi);

            // ext is hi extended by gridCount bars and becomes max.
            final double ext = offsetBy(hi, mc);

            // Except for monthly widths and majorCount 1, the start moves off weekends, or to
            // Monday for weekly.
            if (zoomRatio!=8 && majorCount!=1) {
                Config.setCalendar(workCalendar, lo);
                alignToWorkdays(workCalendar);
                lo = Config.toDateValue(workCalendar);
            }

            // A window with no room sets the day count to zero and keeps the old ticks.
            if (lo >= ext) {
                minorCount = 0;
            } else {
                int t;

                int nTicks = countTicks(lo, hi, zoomRatio);
                // Most bars kept: 362 for monthly, 1008 for weekly and the 60/120/240-minute
                // codes, 2520 otherwise; a longer window keeps its right end and loses its start.
                t=periodCode==8 ? 362 : periodCode==7 || periodCode>=60 ? 1008 : 2520;
                if(nTicks > t) {
                    lo=passThrough(offsetBy(ext, -t));
                    nTicks = countTicks(lo, hi, zoomRatio);
                    if(dataLen<=0 || nTicks<=0) nTicks =0; else firstIndex=nTicks;

                }
                // Rebuilding is skipped when the weighted sum 7*lo + ext matches 7*min + max
                // within 1e-7, unless big forces it.
                if (big || MathUtil.abs((7 * lo + ext - 7 * min - max)) > 1e-07) {

                    if (firstIndex > 0 && nTicks > 0) firstIndex = nTicks;

                    // expo saves a window (old min, new hi, period code) on the history stack,
                    // shifting older entries up by three and dropping the oldest beyond twelve;
                    // majorCount -1 then matches no span type from setMargins.
                    if (expo && min!=0 && max!=0 && min!=max) {
                        if (history == null) history = new double[12 * 3];
                        System.arraycopy(history, 0, history, 3, history.length - 3);
                        history[0] = min;
                        history[1] = hi;
                        history[2] = periodCode;
                        majorCount = -1;

                    }

                    if (lo != min || ext != max) { min = lo; max = ext; }

                    zoom = hi;
                    // minorCount counts days (months or weeks for those widths) in the window; the
                    // format methods and ticksAt read it.
                    minorCount = countLabels((int)lo, (int)ext);
                    // gridCount is passed as the data length, so firstIndex becomes the bars
                    // before the right margin.
                    rebuildTicks(lo, ext, zoomRatio, mc);
                }
            }
        }
    }

    /**
     * Sets zoomRatio from the period code: 1 for daily and unknown codes, 7 weekly, 8 monthly, a
     * fraction below 1 for intraday that the comparisons elsewhere test against; nothing more
     * happens when the code is unchanged.
     */
    @Override
    public void setLabelWidth(int period) {
        double retval;

        switch (period) {
            case 1: retval = 1.0; break; // daily
            // intraday, minutes per bar
            case 4: retval = 0.0001; break; // 1 min
            case 5: retval = 0.0005; break; // 5 min
            case 10: retval = 0.001; break; // 10 min
            case 15: retval = 0.0015; break; // 15 min
            case 30: retval = 0.003; break; // 30 min
            case 60: retval = 0.006; break; // 60 min
            case 62: retval = 0.012; break; // 120 min
            case 64: retval = 0.024; break; // 240 min
            // other periods
            case 7: retval = 7.0; break; // weekly
            case 8: retval = 8.0; break; // monthly
            default: retval = 1.0; break;
        }

        if(periodCode != period) {
            // Data loaded under another period stops being counted by zeroing sourceCount, unless
            // the switch returns to that data's period.
            if (previousMode!=period) sourceCount=0;

            // Undo entries hold windows of the old width and are cleared.
            if (history!=null) for(int i=0;i<history.length;++i) history[i]=0;
            setInterval(period);

            periodCode = period;
            zoomRatio = retval;
            // New right edge: scaleOffset when hidden and set, else baseDate, plus the last bar's
            // time for intraday (labelCount 960 adds 0.16).
            zoom = !visible && scaleOffset > 0 ? scaleOffset :
                    retval < 1 ? baseDate + (labelCount / 60 * 100 + labelCount % 60) / 10000. : baseDate;

            // A window measured in bars is rebuilt at the new width, ending at zoom and firstIndex
            // bars long.
            if (firstIndex != 0) {
                final double zoom = this.zoom;
                configure(offsetBy(this.zoom, -firstIndex), zoom, firstIndex, false, true);
            }
        }
    }

    /**
     * Chooses the window: with margin > 0 the last margin bars up to the right edge, otherwise a
     * span type counted back from baseDate, then hands it to configure; type and margin both 0
     * only apply the width.
     */
    @Override
    public void setMargins(int period, int type, int margin, boolean force) {
        synchronized (this) {
            double lo = 0, hi = 0;
            if (type > 0 || margin > 0) {

                setLabelWidth(period);

                if (margin > 0) {
                    hi = zoom;
                    // For intraday the edge is at most the session's last bar on its day.
                    double l = (!visible && scaleOffset > 0) ? scaleOffset :
                            baseDate + (labelCount / 60 * 100 + labelCount % 60) / 10000.;

                    // hi of 0 means no window yet; intraday never ends past the reference edge l.
                    if (hi == 0 || hi > l && zoomRatio < 1) hi = l;
                    // A window up to the last bar ends at the end of its session instead: its bars back from there
                    // start at the open, none in the day before's session (VD's first label was that day's 24:00).
                    if (hi != 0 && zoomRatio < 1) hi = (int) hi + (labelCount / 60 * 100 + labelCount % 60) / 10000.;

                    if (hi != 0) {
                        // hi is snapped to a bar and lo taken margin bars back from it.
                        lo = offsetBy(hi = passThrough(hi), -margin);
                    }
                    // Nor before the open: a session with minutes that had no trade holds fewer bars than margin, and
                    // the bars back went on into the day before's session (VS's side chart showed its 8:00 left of 6:30).
                    if (hi != 0 && zoomRatio < 1) lo = MathUtil.max(lo, (int) hi + (labelSpacing / 60 * 100 + labelSpacing % 60) / 10000.);

                    // Once a window exists (minorCount above 0) majorCount becomes -1.
                    if (minorCount > 0) majorCount = -1;

                    // firstIndex keeps the bar count so later refits reuse it.
                    if (margin < 0) margin = 0; else if (firstIndex != margin) firstIndex = margin;
                } else {
                    int y = baseDate / 10000;
                    // Calendar months are zero based.
                    int m = baseDate / 100 % 100 - 1;
                    int d = baseDate % 100;
                    // Intraday spans start at the session open (labelSpacing) and end at the last
                    // bar (labelCount), both in minutes.
                    int h1 = labelSpacing / 60;
                    int min1 = labelSpacing % 60;
                    int h2 = labelCount / 60;
                    int min2 = labelCount % 60;

                    switch (type) {
                        case 1: // day
                            break;
                        case 2: // week
                            d -= 7;
                            break;
                        case 3: // 2 weeks
                            d -= 14;
                            break;
                        case 4: // month
                            --m;
                            break;
                        // Types 5 and 6 step back like 2 and 4.
                        case 5:
                            d -= 7;
                            break;
                        case 6:
                            --m;
                            break;
                        case 7: // 3 months
                            m -= 3;
                            break;
                        case 8: // 6 months
                            m -= 6;
                            break;
                        case 9: // year
                            --y;
                            break;
                        case 10: // year to date
                            m = 0;
                            d = 1;
                            break;
                        case 11: // 3 years
                            y -= 3;
                            break;
                        case 12: // 5 years
                            y -= 5;
                            break;
                        case 13: // 10 years
                            y -= 10;
                            break;
                        case 17: // 6 years
                            y -= 6;
                            break;
                    }

                    // Types above 6 use midnight for both ends.
                    if (type > 6) {h1 = h2 = min1 = min2 = 0;}

                    workCalendar.set(Calendar.YEAR, y);
                    workCalendar.set(Calendar.MONTH, m);
                    workCalendar.set(Calendar.DAY_OF_MONTH, d);
                    workCalendar.set(Calendar.HOUR_OF_DAY, h1);
                    workCalendar.set(Calendar.MINUTE, min1);
                    workCalendar.set(Calendar.SECOND, 0);
                    // The one-day span keeps its start even on a weekend; others move forward to a
                    // workday, or Monday for weekly.
                    if (type != 1) alignToWorkdays(workCalendar);

                    lo = passThrough(Config.toDateValue(workCalendar));
                    workCalendar.set(Calendar.YEAR, baseDate / 10000);
                    workCalendar.set(Calendar.MONTH, baseDate / 100 % 100 - 1);
                    workCalendar.set(Calendar.DAY_OF_MONTH, baseDate % 100);
                    // A session ending at 24:00 is set as 23:59 so the end stays on the same day.
                    if(h2==24) {h2=23;min2=59;}
                    workCalendar.set(Calendar.HOUR_OF_DAY, h2);
                    workCalendar.set(Calendar.MINUTE, min2);
                    workCalendar.set(Calendar.SECOND, 0);
                    alignToWorkdays(workCalendar);
                    hi = passThrough(Config.toDateValue(workCalendar));

                    // majorCount keeps the span type, and firstIndex 0 means the window is not
                    // measured in bars.
                    majorCount = type;
                    firstIndex = 0;
                }
            }

            // Also applies the width when neither branch ran; it does nothing if already applied.
            setLabelWidth(period);
            // A zero end means no window could be formed and the axis stays as it was.
            if (lo != 0 && hi != 0) configure(lo, hi, margin, false, false);
        }
    }

    /**
     * Takes the first data column as the dates; a new array, length or period stores them and, if
     * ticks exist and auto scaling is on, refits with the current span type and bar count.
     */
    @Override
    public void setData(DataSet d) {
        if (d != null && d.length > 0) {
            final double a[] = d.data[0];
            boolean change = sourceDates != a || d.length != sourceCount || d.period!=sourceFlags;
            if (change) {sourceDates = a;sourceCount = d.length;sourceFlags=d.period;previousMode=periodCode;}

            if (change && ticks2!=null && isAutoScale()) setMargins(periodCode, majorCount, firstIndex, change);
        }
    }

    /**
     * Moves the calendar forward only: to Monday (DAY_OF_WEEK 2) for weekly, past Saturday (7) and
     * Sunday (1) otherwise.
     */
    public void alignToWorkdays(Calendar wc) {
        while (periodCode == 7 && wc.get(Calendar.DAY_OF_WEEK) != 2 /*MONDAY*/)
            wc.set(Calendar.DAY_OF_MONTH, wc.get(Calendar.DAY_OF_MONTH) + 1);

        while (periodCode != 7 && (wc.get(Calendar.DAY_OF_WEEK) == 1 || wc.get(Calendar.DAY_OF_WEEK) == 7))
            wc.set(Calendar.DAY_OF_MONTH, wc.get(Calendar.DAY_OF_MONTH) + 1);
    }

    /**
     * The call does nothing.
     */
    @Override
    public void setLogScale(boolean b) {
    }

    /**
     * Reads session times from the hhmm fractions of lo and hi (0.0930 and 0.16 give 570 and 960
     * minutes) into pixelLength and pixelStart, which setInterval uses as open and close. Returns
     * true only after refitting when the times or baseDate changed or force is set; values with no
     * time part give false.
     */
    @Override
    public boolean fitsRange(double lo, double hi, int baseDate, boolean force) {
        // The 0.005 absorbs floating error, such as 0.0930*10000 landing just below 930.
        int w1 = (int) ((lo - (int) lo) * 10000 + 0.005);
        int w2 = (int) ((hi - (int) hi) * 10000 + 0.005);
        w1 = w1 / 100 * 60 + w1 % 100;
        w2 = w2 / 100 * 60 + w2 % 100;

        if (w1 != 0 || w2 != 0) {
            // baseDate values of 1 or less are ignored.
            final boolean bd2 = baseDate > 1 && MathUtil.abs(this.baseDate - baseDate) > 1e-07;
            if (bd2 && this.baseDate != baseDate) this.baseDate = baseDate;

            force = force || bd2 || pixelLength != w1 || pixelStart != w2;
            if (!force) return false;
            zoom = !visible && scaleOffset > 0 ? scaleOffset :
                    zoomRatio < 1 ? baseDate + (w2 / 60 * 100 + w2 % 60) / 10000. : baseDate;

            pixelLength = w1;
            pixelStart = w2;
            setInterval(periodCode);
            // The 1-minute width refits with a bar count of 0 while visible.
            setMargins(periodCode, majorCount,visible && periodCode==4? 0:firstIndex,true);
            return true;
        }
        return false;
    }

    /**
     * Stores the label ticks and marks them valid for toPixel; tickCount drops trailing zero
     * entries, so {a, b, 0, 0} with b nonzero gives 2.
     */
    @Override
    public double[] setTicks(double[] v) {
        ticks = v;
        ticksValid = v != null;
        if (v!=null) {
            int l=v.length;
            for(int i=l-1;i>0;--i) if(v[i]!=0){l=i+1;break;}
            tickCount=l;
        }
        return v;
    }

    /**
     * Bars between two values: inside the window by tick indices (the lower counting as 0 when it
     * is min), otherwise by countTicks; equal or invalid bounds give 0.
     */
    @Override
    public double span(double lbound, double rbound) {
        return lbound == rbound || !Config.isValidDate(lbound) || !Config.isValidDate(rbound) ? 0
                : rbound > lbound && lbound >= min && rbound <= max ? findIndex(rbound) - (lbound == min ? 0 : findIndex(lbound))
                : countTicks(lbound, rbound, zoomRatio);
    }

    /**
     * Inverse of toPixel: the tick at the rounded bar position, or -1 outside the tick table.
     */
    @Override
    public double valueAt(int x) {
        int index = (int) ((x - pixelOffset) * range / pixelSpan + 0.50001);
        return index >= 0 && ticks2!=null && index < ticks2.length ? ticks2[index] : -1;
    }

    /**
     * Counts bars from lbound to rbound, negative when rbound is earlier: months for monthly,
     * weekdays over five for weekly, and for daily and intraday the data dates where the data
     * covers the range and trading days by Config.countDays elsewhere, intraday turning whole days
     * into bars and adding partial sessions.
     */
    @Override
    public int countTicks(double lbound, double rbound, double step) {
        int result;
        if (periodCode == 8) {
            result = Config.countMonths((int) lbound, (int) rbound);
        } else if (periodCode == 7) {
            result = Config.countDays((int) lbound, (int) rbound, null, workCalendar) / 5;
        } else {
            if (rbound == lbound) return 0;

            int nSign = 1;
            double lo, hi;
            // Bounds are swapped so counting runs forward; nSign restores the sign at the end.
            if (rbound < lbound) {nSign = 0; lo = rbound; hi = lbound;}
            else {lo = lbound; hi = rbound;}
            // Non-positive values count 0.
            if (lo <= 0) return 0;

            int extraStep = 0;
            // Bars per session: 570..960 at 5 minutes gives 390/5 + 1 = 79.
            if (zoomRatio < 1 && lastIndex != 0)
                extraStep = (labelCount - labelSpacing) / lastIndex + 1;

            int intraday = 0, lastSize = 0; double lastTick;
            final int size = sourceCount;
            if (size > 0) {
                int lead = 0;
                final double dates[] = sourceDates;
                lastTick = dates[0];
                // When the window starts before the data, the gap to the first data date is
                // counted by calendar, as days or, intraday, as bars.
                if (lastTick != 0 && lo < lastTick && hi >= lastTick) {
                    if ((int) lo < (int) lastTick && lastTick != 0)
                        lead = Config.countDays((int) lo, (int) lastTick, null, workCalendar);
                    if (extraStep != 0) {
                        int t1 = (int) MathUtil.floor((lo - MathUtil.floor(lo)) * 10000);
                        int t2 = (int) MathUtil.floor((lastTick - MathUtil.floor(lastTick)) * 10000);
                        t1 = t1 / 100 * 60 + t1 % 100;
                        t2 = t2 / 100 * 60 + t2 % 100;
                        // Bars from lo's time to the first data bar's time, plus a full session
                        // per trading day between them.
                        intraday = (t2 - t1) / lastIndex + lead * extraStep;
                        lead = 0;
                    }
                } else {
                    // Otherwise counting starts at lo itself.
                    lastTick = lo;
                }

                for (int i = 0; i < size;++i) {
                    final double a = dates[i];
                    // Each data date after the last counted one and not beyond hi is one bar;
                    // non-increasing dates are skipped.
                    if (lastTick < a && hi >= a) ++lastSize;else{continue;}
                    lastTick = a;
                }

                // Days past the last counted date up to hi's date are counted by calendar.
                result = lead + ((int) hi > (int) lastTick ? Config.countDays((int) lastTick, (int) hi, null, workCalendar) : 0);
            } else {
                // Without data every unit is a calendar-counted day.
                result = countLabels((int) lo, (int) hi);
                lastTick = lo;
            }

            if (extraStep != 0) {
                // Intraday turns those trailing days into bars and adds the time difference:
                // lastTick at 15:00 and hi at 10:00 the next day, with countDays giving 1, is 79 +
                // (600 - 900)/5 = 19, twelve bars to 16:00 plus seven from 9:30 to 10:00.
                if (lastTick < hi) {
                    int start = (int) MathUtil.floor((lastTick - MathUtil.floor(lastTick)) * 10000);
                    int end = (int) MathUtil.floor((hi - MathUtil.floor(hi)) * 10000);
                    start = start / 100 * 60 + start % 100;
                    end = end / 100 * 60 + end % 100;
                    end = (end - start) / lastIndex;
                    result *= extraStep;
                    result += end;
                }
            }
            result += lastSize + intraday;
            if (nSign == 0) result = -result;
        }
        return result;
    }

    /**
     * Counts days (months or weeks for those widths) between two yyyymmdd integers: with data,
     * each distinct data date counts once and days before the first or after the last data date by
     * calendar, so several intraday bars on one date add one.
     */
    @Override
    public int countLabels(int lbound, int rbound) {
        if (lbound == rbound) return 0;

        if (periodCode == 8) {
            return Config.countMonths(lbound, rbound);
        } else if (periodCode == 7) {
            return Config.countDays(lbound, rbound, null, workCalendar) / 5;//5 = days per week
        }

        int diff = 0;
        final int size = sourceCount;
        if (size > 0) {
            int lead = 0;
            int lastTick = lbound;
            final double dates[] = sourceDates;
            if (lbound < (int)dates[0]) {
                lead = Config.countDays(lbound, (int)dates[0], null, workCalendar);
                lastTick = (int)dates[0];
            }

            int lastSize=0;
            for (int i = 0; i < size;++i) {
                final int a = (int) dates[i];
                if (a > rbound) break;
                // Equivalent to a > lastTick, so repeated dates count once.
                if (a != lastTick && a >= lastTick) ++lastSize;else{continue;}
                lastTick = a;
            }

            if (rbound > (int)dates[size - 1]) diff = Config.countDays((int)dates[size - 1], rbound, null, workCalendar);
            diff += lead + lastSize;
        } else {
            diff = Config.countDays(lbound, rbound, null, workCalendar);
        }

        return diff;
    }

    @Override
    public double[] defaultSteps() {
        // Thresholds split monthly, weekly, daily, intraday of 5 minutes or more, and the 1-minute
        // width.
        return zoomRatio >= 8 ? monthPeriods : zoomRatio >= 5 ? weekPeriods : zoomRatio >= .9 ? dayPeriods : zoomRatio >= .0005 ? intradayPeriods : shortPeriods;
    }

    /**
     * Chooses labelled bars for a step of p bars: walks the bars from min (ticks2 first, then bars
     * produced by offsetBy), picks one labelling rule from periodCode and p, and keeps each bar
     * where that rule sees a boundary against the previous bar.
     */
    @Override
    public double[] ticksAt(double p) {
        final int textNum = (int) range;
        if (textNum == 0) return null;
        // Capacity: 1.2 labels per p bars plus 14, plus one per day in the window for intraday
        // widths.
        final int maxDigits=(int) (1.2 * textNum / p)+14;
        int size = maxDigits;
        final int labels = countLabels((int)min, (int)max);
        if (zoomRatio < 1) size += labels + 1;
        double lastTick, result[] = new double[size];
        lastTick = min;

        // Without ticks the zero-filled array comes back.
        if(ticks2==null) return result;

        int resultSize = 0, period = -1;
        double before = 0;
        // 8192 bounds the walk.
        for (int i = 0; i < 8192 && resultSize < size; ++i) {
            if (i < ticks2.length) {
                lastTick = ticks2[i];
            } else
                lastTick = offsetBy(lastTick, 1);

            // Bars before min are skipped without becoming the previous bar, so the first bar at
            // or after min is never labelled.
            if (lastTick < min) continue;

            if (before != 0) {

                // The rule is chosen once per call, coarser for larger p: daily with p 15 gives
                // rule 10, with p 60 rule 13.
                if (period == -1) {
                    switch (periodCode) { //find units
                        case 1:
                            if (p <= 1.0) period = 0;
                            else if (p <= 5.0) period = 9;
                            else if (p <= 15.0) period = 10;
                            else if (p <= 30.0) period = 12;
                            else if (p <= 60.0) period = 13;
                            else if (p <= 90) period = 14;
                            else if (p <= 180) period = 15;
                            else period = 16;
                            break;
                        case 4:
                            if (p <= 10) period = 2;
                            else if (p <= 30) period = 4;
                            else if (p <= 60) period = 5;
                            else period = 6;
                            break;
                        case 5:
                            if (p <= 1.0) period = 0;
                            else if (p <= 2.0) period = 2;
                            else if (p <= 6.0) period = 4;
                            else if (p <= 12.0) period = 5;
                            else if (p <= 24.0) period = 6;
                            else if (p <= 90.0) period = 7;
                            else if (p <= 180.0) period = 8;
                            else if (p <= 450.0) period = 9;
                            else if (p <= 900.0) period = 10;
                            else period = 12;
                            break;
                        case 7:
                            if (p <= weekPeriods[0]) period = 0;
                            else if (p <= weekPeriods[1]) period = 10;
                            else if (p <= weekPeriods[2]) period = 12;
                            else if (p <= weekPeriods[3]) period = 13;
                            else if (p <= weekPeriods[4]) period = 14;
                            else if (p <= weekPeriods[5]) period = 15;
                            else if (p <= weekPeriods[6]) period = 16;
                            else period = 17;
                            break;
                        case 8:
                            if (p <= monthPeriods[0]) period = 0;
                            else if (p <= monthPeriods[1]) period = 13;
                            else if (p <= monthPeriods[2]) period = 14;
                            else if (p <= monthPeriods[3]) period = 15;
                            else if (p <= monthPeriods[4]) period = 16;
                            else if (p <= monthPeriods[5]) period = 17;
                            else if (p <= monthPeriods[6]) period = 18;
                            else period = 60;
                            break;
                        case 10:
                            if (p <= 1) period = 0;
                            else if (p <= 3) period = 4;
                            else if (p <= 6) period = 5;
                            else if (p <= 12) period = 6;
                            else if (p <= 45) period = 7;
                            else if (p <= 90) period = 8;
                            else if (p <= 225) period = 9;
                            else if (p <= 550) period = 10;
                            else period = 12;
                            break;
                        case 15:
                            if (p <= 1) period = 0;
                            else if (p <= 3) period = 4;
                            else if (p <= 6) period = 5;
                            else if (p <= 12) period = 6;
                            else if (p <= 30) period = 7;
                            else if (p <= 60) period = 8;
                            else if (p <= 150) period = 9;
                            else if (p <= 300) period = 10;
                            else period = 12;
                            break;
                        case 30:
                            if (p <= 1) period = 0;
                            else if (p <= 2) period = 5;
                            else if (p <= 4) period = 6;
                            else if (p <= 15) period = 7;
                            else if (p <= 30) period = 8;
                            else if (p <= 75) period = 9;
                            else if (p <= 150) period = 10;
                            else period = 12;
                            break;
                        case 60:
                            if (p <= 1) period = 0;
                            else if (p <= 2) period = 6;
                            else if (p <= 8) period = 7;
                            else if (p <= 16) period = 8;
                            else if (p <= 40) period = 9;
                            else if (p <= 80) period = 10;
                            else period = 12;
                            break;
                        case 62:
                            if (p <= 1) period = 0;
                            else if (p <= 4) period = 7;
                            else if (p <= 8) period = 8;
                            else if (p <= 20) period = 9;
                            else if (p <= 40) period = 10;
                            else period = 12;
                            break;
                        case 64:
                            if (p <= 1) period = 0;
                            else if (p <= 2) period = 7;
                            else if (p <= 4) period = 8;
                            else if (p <= 10) period = 9;
                            else if (p <= 20) period = 10;
                            else period = 12;
                            break;
                    }
                }

                boolean haveTick = false;
                // Rules read the time from the fraction: (v - day)*100 mod 100 is the hour and
                // *10000 mod 100 the minute, with 1e-7 keeping a value just below a whole minute
                // from dropping to the one before.
                switch (period) {
                    case 0: {
                        haveTick = true;
                        break;
                    } // every value
                    case 1: {
                        // Labels each new hour and each minute divisible by 5; the next three
                        // rules use 10, 20 and 30.
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100
                                || (int) ((lastTick - (int) lastTick + 1e-07) * 10000) % 100 % 5 == 0)
                            haveTick = true;
                        break;
                    } // 5 minutes
                    case 2: {
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100
                                || (int) ((lastTick - (int) lastTick + 1e-07) * 10000) % 100 % 10 == 0)
                            haveTick = true;
                        break;
                    } // 10 minutes
                    case 3: {
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100
                                || (int) ((lastTick - (int) lastTick + 1e-07) * 10000) % 100 % 20 == 0)
                            haveTick = true;
                        break;
                    } // 20 minutes
                    case 4: {
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100
                                || (int) ((lastTick - (int) lastTick + 1e-07) * 10000) % 100 % 30 == 0)
                            haveTick = true;
                        break;
                    } // 30 minutes
                    case 5: {
                        // Only the first bar of a new hour, and only when it starts on the hour.
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100) {
                            if ((int) ((lastTick - (int) lastTick + 1e-07) * 10000) % 100 % 60 == 0)
                                haveTick = true;
                        }
                        break;
                    } // hour
                    case 6: {
                        if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 != (int) ((before - (int) before + 1e-07) * 100) % 100) {
                            // First bar of an even hour.
                            if ((int) ((lastTick - (int) lastTick + 1e-07) * 100) % 100 % 2 == 0)
                                haveTick = true;
                        }
                        break;
                    } // 2 hours
                    case 7: {
                        // First bar of each new date.
                        if ((int) before != (int) lastTick) haveTick = true;
                        break;
                    } // day
                    case 8: {
                        if ((int) before != (int) lastTick) {
                            final int a = Config.dayOfWeek((int) lastTick, workCalendar);
                            if (a == 2 || a == 5) haveTick = true;
                        }
                        break;
                    } // Monday and Thursday
                    case 9: {
                        if ((int) before != (int) lastTick) {
                            final int a = Config.dayOfWeek((int) lastTick, workCalendar);
                            // A new week is seen on Monday or when the weekday number falls back,
                            // so a week whose Monday has no bar is still labelled.
                            if (a == 2 || Config.dayOfWeek((int) before, workCalendar) > a)
                                haveTick = true;
                        }
                        break;
                    } // week
                    case 10: {
                        if ((int) before != (int) lastTick) {
                            final int a = Config.dayOfWeek((int) lastTick, workCalendar);
                            if (a == 2 || Config.dayOfWeek((int) before, workCalendar) > a) {
                                // The first such label is dropped in windows of 45 or more days
                                // when its day of month is 7..14 or 24 and later; later ones need
                                // more than 8 days from the last label kept.
                                if (resultSize == 0)
                                    haveTick = !(minorCount >= 45 && (int) lastTick % 100 >= 7 && ((int) lastTick % 100 <= 14 || (int) lastTick % 100 >= 24));
                                else
                                    haveTick = Config.countDays((int)result[resultSize - 1], (int)lastTick, null, workCalendar) > 8;
                            }
                        }
                        break;
                    } // week, at least 9 days apart
                    case 12: {
                        // (int)(v/100) % 100 is the month of a yyyymmdd value.
                        if ((int) (before / 100.0) % 100 != (int) (lastTick / 100.0) % 100) haveTick = true;
                        break;
                    } // month
                    case 13: {
                        // Fires on leaving an even month, so the labels land on odd months.
                        if ((int) (before / 100.0) % 100 % 2 == 0 && (int) (before / 100.0) % 100 != (int) (lastTick / 100.0) % 100)
                            haveTick = true;
                        break;
                    } // 2 months
                    case 14: {
                        // Fires on leaving months 3, 6, 9 and 12, marking the starts of months 4,
                        // 7, 10 and 1 when no month is skipped.
                        if ((int) (before / 100.0) % 100 % 3 == 0 && (int) (before / 100.0) % 100 != (int) (lastTick / 100.0) % 100)
                            haveTick = true;
                        break;
                    } // quarter
                    case 15: {
                        // Fires on leaving months 6 and 12.
                        if ((int) (before / 100.0) % 100 % 6 == 0 && (int) (before / 100.0) % 100 != (int) (lastTick / 100.0) % 100)
                            haveTick = true;
                        break;
                    } // half year
                    case 16: {
                        if ((int) (before / 10000.0) != (int) (lastTick / 10000.0)) haveTick = true;
                        break;
                    } // year
                    case 17: {
                        // Year change into an even year; the next two rules use multiples of 3 and
                        // 5.
                        if ((int) (before / 10000.0) != (int) (lastTick / 10000.0) && (int) (lastTick / 10000.0) % 2 == 0)
                            haveTick = true;
                        break;
                    } // 2 years
                    case 18: {
                        if ((int) (before / 10000.0) != (int) (lastTick / 10000.0) && (int) (lastTick / 10000.0) % 3 == 0)
                            haveTick = true;
                        break;
                    } // 3 years
                    case 60: {
                        if ((int) (before / 10000.0) != (int) (lastTick / 10000.0) && (int) (lastTick / 10000.0) % 5 == 0)
                            haveTick = true;
                        break;
                    }  // 5 years
                }

                if (haveTick) {
                    result[resultSize++] = lastTick;
                }
            }

            if(resultSize==result.length && resultSize+1<size) {
                final double t[]=result;
                result=new double[resultSize+1];
                for(int j=0;j<resultSize;++j) result[j]=t[j];
            }

            // before trails lastTick by one bar for the boundary tests.
            before = lastTick;
        }

        return result;
    }

    /**
     * Snaps a value onto the bar grid: intraday clamps the time into the session and floors it to
     * a bar start, so 9:47 with open 570 and 5-minute bars is 587 minutes, (587-570)/5*5 + 570 =
     * 585, fraction 0.0945. Weekly, monthly and daily go through Config.snapDate; other zoomRatio
     * values pass through.
     */
    @Override
    public double passThrough(final double value) {
        double value1 = value;

        if (zoomRatio < 1) { // intraday
            final int iValue = (int) value;
            final int i = (int) MathUtil.floor((value - MathUtil.floor(value)) * 10000);
            int i2;
            int nMin = i / 100 * 60 + i % 100;

            if (nMin< labelSpacing) nMin = labelSpacing;
            // labelCount 0 means no session end, so only the lower clamp applies.
            if (labelCount>0 && nMin > labelCount) nMin = labelCount;

            i2 = (nMin - labelSpacing) / lastIndex * lastIndex + labelSpacing;
            value1 = iValue + (i2 / 60 + (i2 % 60) / 100.) / 100.;
        } else if (zoomRatio == 7) {
            value1 = Config.snapDate(value, 7L, workCalendar);
        } else if (zoomRatio == 8) {
            value1 = Config.snapDate(value, 8L, workCalendar);
        } else if (zoomRatio == 1) {
            value1 = Config.snapDate(value, 1L, workCalendar);
        }

        return value1;
    }

    /**
     * Builds the intraday session grid from the open and close minutes in pixelLength and
     * pixelStart: lastIndex gets the bar minutes (code 4 is 1, 62 is 120, 64 is 240, others the
     * code itself), labelSpacing the first bar start and labelCount the last bar start. Other
     * codes set lastIndex 0, which turns off the intraday paths.
     */
    void setInterval(int periodCode) {
        if (periodCode >= 4 && periodCode <= 64) {
            if (periodCode == 4) periodCode = 1;
            else if (periodCode == 62) periodCode = 120;
            else if (periodCode == 64) periodCode = 240;
        } else {
            lastIndex = 0;
            return;
        }

        int w1 = pixelLength, w2 = pixelStart;
        // Half a bar of tolerance: a bar starting up to k minutes after the close still counts.
        final int k = periodCode>>1;

        // Bars of an hour or more start on the hour, or on the half hour when the open is 15 or
        // more minutes past it; shorter bars start at the open floored to a bar multiple, so open
        // 570 gives 570 for both 60 and 5 minutes.
        final int i = periodCode >= 60 ? w1 % 60 >= 15 ? w1 - w1 % 60 + 30 : w1 - w1 % 60 : w1 - w1 % periodCode;
        // With open 570 and close 960: 5-minute bars (k 2) stop j at 965 for labelCount 960;
        // 60-minute bars (k 30) stop j at 1050 for labelCount 990.
        int j = i + periodCode;
        while (j <= w2 + k) j += periodCode;

        lastIndex = periodCode; labelSpacing = i; labelCount = j - periodCode;
    }

    /**
     * Pops the newest history entry and restores that window at its period, returning true; false
     * with no history or an empty top entry. The entry is read before the lock is taken.
     */
    @Override
    public boolean isInverted() {
        if(history!=null){
            double min=history[0],max=history[1];
            int period = (int) history[2];
            synchronized(this) {

                if (min == 0 || max == 0) return false;

                System.arraycopy(history, 3, history, 0, history.length - 3);
                history[history.length - 2] = history[history.length - 1] = 0;
                // The restored window is not measured in bars.
                firstIndex = 0;
                setLabelWidth(period); configure(min, max, firstIndex, false, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the tick array itself; rebuildTicks replaces rather than refills it, so a fetched
     * array keeps the old ticks.
     */
    @Override
    public double[] getValues() { return ticks2; }
}
