package com.quarania.and;

/**
 * Plot surface of the price and bar charts. scaleAxis runs across and holds the bar dates,
 * timeAxis runs upwards and holds the values. The items are DataSets that a subclass draws one
 * by one in drawStudy; this class lays out the plot, fits the value range, draws the grid, the
 * labels and the cursor, and registers hit areas through the painter passed to paint.
 */
public abstract class ChartIndicator extends Component {
    /**
     * groupOf result for a code that is in none of DataSet.codeGroups.
     */
    public static final int NO_GROUP = -1;

    public Path2 primaryPainter;
    public Path2 secondaryPainter;
    /** Date axis across the plot. Charts of one view may share it. */
    public AxisScale scaleAxis;
    /** Value axis up the plot. */
    public AxisScale timeAxis;
    ObjectArrayList items = new ObjectArrayList();
    public ChartIndicator parentIndicator;
    public ChartIndicator linkedChart;
    public FibonacciEditor overlay;
    public Config appState;
    public Component owner;
    public int plotWidth;
    public int plotBottom;
    public int paddingLeft2;
    public int paddingRight;
    /** Width of the value label column at the right edge. */
    public int headerHeight;
    public int scrollAmount;
    public int labelOffset;
    public int anchorOffset;
    public int drawMode;
    public int stepIndex;
    /** Index of the item open in the overlay, or -1. Marker hits are added only while -1. */
    public int hintState = -1;
    /** Cursor moves since the cursor was last cleared; 0 means no cursor. */
    public int pressCount;
    int cursorX;
    int cursorY;
    int marginTop;
    int marginBottom;
    /** Leading items that may use filled and candle types; later ones are drawn as lines. */
    public int slotCount = 1;
    public int shiftDirection;
    public int shiftAmount;
    public int[] orderIndex;
    public double lowLimit = Double.NaN;
    public double highLimit = Double.NaN;
    public double baseValue;
    /**
     * 1 horizontal grid lines, 2 the value label column at the right edge, 5 event markers.
     */
    public boolean[] sideFlags = new boolean[6];
    public boolean isMain;
    public boolean isStepped;
    public boolean showExtra = true;
    public boolean hasHeader;
    public boolean localFlag2;
    public boolean showEntry;
    public boolean drawStyleFlag;
    public boolean resetPending;
    public boolean frozen;
    public boolean sortedOrder;
    public boolean useHorizontalSpacing;
    TextBuilder labelText = new TextBuilder(24);

    public ChartIndicator(Path2 primary, Path2 secondary, boolean main) {
        primaryPainter = primary;
        secondaryPainter = secondary;
        isMain = main;
        scaleAxis = new AxisScale();
        timeAxis = new AxisScale();
        sideFlags[2] = sideFlags[5] = true;
    }

    /**
     * Index of the DataSet.codeGroups row that holds code.
     */
    public static int groupOf(int code) {
        for (int g = 0; g < DataSet.codeGroups.length; g++) {
            for (int i = 0; i < DataSet.codeGroups[g].length; i++) {
                if (DataSet.codeGroups[g][i] == code) {
                    return g;
                }
            }
        }
        return NO_GROUP;
    }

    public ObjectArrayList getItems() {
        return items;
    }

    public synchronized void setItems(ObjectArrayList list) {
        items = list;
        invalidate();
    }

    public int getItemCount() {
        return items.size();
    }

    public DataSet getFirstItem() {
        return items.size() > 0 ? (DataSet) items.get(0) : null;
    }

    public synchronized void clearItems() {
        items = new ObjectArrayList();
        invalidate();
    }

    /**
     * A side chart takes over the flags of its main chart, so both show the same columns, and
     * lines its plot up with the main chart's label column.
     */
    public void copyFrom(ChartIndicator main) {
        parentIndicator = main;
        sideFlags = main.sideFlags;
        showExtra = main.showExtra;
    }

    /**
     * top and bottom are pixels kept free above and below the data. reset lets the date range
     * follow the data again and recalculates the items at the next paint.
     */
    public void setRange(int top, int bottom, boolean reset) {
        marginTop = top;
        marginBottom = bottom;
        if (reset) {
            scaleAxis.setAutoScale(true);
            resetPending = true;
        }
    }

    /**
     * Period code, preset and bar count of the date range, as AxisScale.setMargins.
     */
    public void setMargins(int period, int preset, int bars) {
        scaleAxis.setMargins(period, preset, bars, false);
    }

    public void setAxisFlags(int step, int maxTicks) {
        stepIndex = step;
        scaleAxis.setTickCount(maxTicks, true);
        refreshScale();
    }

    /**
     * (-1, -1) clears the cursor.
     */
    public void setCursor(int x, int y) {
        if (x == -1 && y == -1) {
            pressCount = 0;
        } else {
            cursorX = x;
            cursorY = y;
            pressCount++;
        }
        if (linkedChart != null) {
            linkedChart.invalidate();
        }
        if (owner != null) {
            owner.invalidate();
        }
    }

    /**
     * Divisor that brings the values of series into the units of the value axis. With a chart
     * base value set, each series is shown relative to it.
     */
    public double scaleOf(DataSet series) {
        return baseValue != 0.0 && series.baseValue != 0.0 ? series.baseValue / baseValue : 1.0;
    }

    /**
     * Pixels kept free below and above the plotted values.
     */
    public abstract void setPlotSize(int bottom, int top);

    /**
     * Recalculates every item against the date axis, then fits the scales again.
     */
    public void resetSeries() {
        ObjectArrayList list = items;
        for (int i = 0; i < list.size(); i++) {
            ((DataSet) list.get(i)).recalc(false, scaleAxis);
        }
        refreshScale();
    }

    /**
     * Fits the value axis to the closes, opens, highs and lows that lie in the date range (of a
     * study of codes 501 to 599 the plotted column 13 alone), widened to show both limits and the
     * free margins. A frozen chart keeps its value range.
     */
    public synchronized void refreshScale() {
        DataSet first = getFirstItem();
        if (first != null) {
            scaleAxis.setData(first);
        }
        double from = scaleAxis.getMin();
        double to = scaleAxis.getMax();
        double low = Double.NaN;
        double high = Double.NaN;
        for (int i = 0; i < items.size(); i++) {
            DataSet series = (DataSet) items.get(i);
            double[] dates = series.data[0];
            double div = scaleOf(series);
            boolean study = series.period > 500 && series.period < 600;
            for (int c = 1; c <= (study ? 1 : 4) && dates != null; c++) {
                double[] column = series.data[study ? 13 : c];
                for (int j = 0; column != null && j < series.length && j < column.length; j++) {
                    double v = column[j];
                    if (v == v && v != 0.0 && dates[j] >= from && dates[j] <= to) {
                        low = AxisScale.nanSafeMin(low, v / div);
                        high = AxisScale.nanSafeMax(high, v / div);
                    }
                }
            }
        }
        low = AxisScale.nanSafeMin(AxisScale.nanSafeMin(low, lowLimit), highLimit);
        high = AxisScale.nanSafeMax(AxisScale.nanSafeMax(high, lowLimit), highLimit);
        if (low == low && !frozen) {
            int free = plotBottom - marginTop - marginBottom;
            if (free > 0 && high > low) {
                double perPixel = (high - low) / free;
                low -= perPixel * marginBottom;
                high += perPixel * marginTop;
            }
            timeAxis.setRange(low, high, timeAxis.computeStep(high - low, 1.0));
        }
        invalidate();
        if (linkedChart != null) {
            linkedChart.invalidate();
        }
    }

    /**
     * Draws series between the dates low and high. slot is the item's position, singleColor
     * draws filled and candle types as a line, clipX and clipWidth bound the drawn x, and
     * hitKind and painter are handed to addHit for any hit area.
     */
    public abstract void drawStudy(Graphics g, DataSet series, int slot, double low, double high, boolean singleColor,
            int clipX, int clipWidth, int hitKind, FigurePainter painter);

    @Override
    public void paint(Graphics g, int mode, int[] clip, int layer, FigurePainter root) {
        Skin colors = g.stroke;
        int labelW = sideFlags[2] ? (parentIndicator == null ? headerHeight : parentIndicator.headerHeight) : 0;
        int right = plotWidth - labelW;
        g.setFont(Font.leftFonts[0]);
        synchronized (this) {
            ObjectArrayList list = items;
            int n = list.size();
            if (resetPending) {
                resetPending = false;
                resetSeries();
            }
            hintState = overlay != null && overlay.visible ? list.indexOf(overlay.currentItem) : -1;
            // value grid under the series and its labels over them; the label column grows to the widest label
            double[] ticks = timeAxis.computeTicks();
            for (int i = 0; sideFlags[1] && ticks != null && i < ticks.length; i++) {
                int y = timeAxis.toPixel(ticks[i]);
                if (y >= 0 && y <= plotBottom) {
                    g.setColor(colors.dividerColor);
                    g.fillOval(0, y, right, y);
                }
            }
            drawDates(g, colors, right);
            // A sorted chart draws from the last slot to the first, so slots further back come
            // first.
            int drawn = sortedOrder ? MathUtil.min(n, orderIndex.length) : n;
            for (int k = 0; k < drawn; k++) {
                if (sortedOrder) {
                    orderIndex[k] = drawn - 1 - k;
                }
                int i = sortedOrder ? orderIndex[k] : k;
                drawStudy(g, (DataSet) list.get(i), i, scaleAxis.getMin(), scaleAxis.getMax(), i >= slotCount, 0, right, mode, root);
            }
            int widest = 0;
            for (int i = 0; ticks != null && i < ticks.length; i++) {
                int y = timeAxis.toPixel(ticks[i]);
                if (y < 0 || y > plotBottom) {
                    continue;
                }
                // without the label column (a chart narrower than PriceChartPanel's side area needs) the labels go
                // inside the plot, at its right edge
                labelText.setLength(0);
                String text = Config.formatNumber(ticks[i], -1, false, labelText);
                int width = g.textWidth(text);
                widest = MathUtil.max(widest, width);
                g.setColor(colors.textColor);
                g.drawStringAt(text, sideFlags[2] ? right + Font.spaceWidth : right - width - Font.halfSpace, y + anchorOffset);
            }
            if (sideFlags[2] && parentIndicator == null && widest > 0 && widest + Font.doubleHeight != headerHeight) {
                headerHeight = widest + Font.doubleHeight;
                setPlotSize(paddingLeft2, paddingRight);
                invalidate();
            }
        }
        if (pressCount > 0 && cursorX >= 0 && cursorX <= right) {
            g.setColor(colors.textColor);
            g.fillOval(cursorX, 0, cursorX, plotBottom);
            if (cursorY >= 0 && cursorY <= plotBottom) {
                g.fillOval(0, cursorY, right, cursorY);
            }
        }
    }

    /**
     * Fits the date ticks, which also lets the date axis place each bar by its index. Their labels
     * go below the plot when the chart has a header row; labels that would overlap the previous
     * one or run past the chart's right edge are left out.
     */
    void drawDates(Graphics g, Skin colors, int right) {
        double[] dates = scaleAxis.computeTicks();
        if (!hasHeader || labelOffset < 0 || dates == null) {
            return;
        }
        int nextX = 0;
        double previous = 0.0;
        int step = dates.length > 1 ? scaleAxis.toPixel(dates[1]) - scaleAxis.toPixel(dates[0]) : 0;
        g.setColor(colors.textColor);
        for (int i = 0; i < dates.length && dates[i] != 0.0; i++) {
            int x = scaleAxis.toPixel(dates[i]) + labelOffset + (useHorizontalSpacing ? step >> 1 : 0);
            if (x >= nextX && x < right) {
                String text = scaleAxis.formatLabel(dates[i], false, previous);
                if (text != null && x + g.textWidth(text) <= bounds[2]) {   // whole within the chart
                    if (localFlag2) {
                        g.setColor(colors.dividerColor);
                        g.fillOval(x, 0, x, plotBottom);
                        g.setColor(colors.textColor);
                    }
                    g.drawStringAt(text, x, plotBottom + Font.ascentLimit - Font.quarterHeight);
                    nextX = x + g.textWidth(text) + Font.spaceWidth;
                }
            }
            previous = dates[i];
        }
    }
}
