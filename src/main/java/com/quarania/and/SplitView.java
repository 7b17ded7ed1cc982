/*
 * Keeps a main price chart and an optional side chart that share one scale axis. setBounds stacks
 * them vertically when the instrument allows two panes and the area is tall enough. onDataAt
 * fetches the session's instrument from the engine. If its bars are present and have changed, it
 * rebuilds both charts' data sets. Otherwise it may start the intraday feed download and clears
 * the charts. setSplit shows or hides the side chart, and on entering split it forces a rebuild by
 * setting lastUpdate to -1. measureExtra places the cursor on whichever chart contains the given
 * point. reset drops both charts.
 */
package com.quarania.and;

public class SplitView extends BasePanel {
    public PriceChartPanel mainView;
    public PriceChartPanel sideView;
    public int sideMode;
    boolean dualPane;
    boolean splitActive;
    public Instrument lastSelected;
    Instrument lastFocused;
    int colorMode;
    DataSet pendingResult;
    /** The download of the intraday chart's ticks and minute bars. */
    QuoteStreamer feed;
    public static int[] visibleFlags = {1, 1, 0, 0, 0, 0, 1, 0, 0};

    public SplitView(boolean flag, FigurePainter panel) {
        // Both charts receive the same config Path2. The main chart also gets its own second
        // Path2, while the side chart gets null.
        Path2 config = new Path2();
        mainView = new PriceChartPanel(101, true, config, new Path2(), false);
        mainView.scaleAxis.autoScale = true;
        colorMode = Skin.active.panelAlt;
        if (flag) {
            sideView = new PriceChartPanel(0, false, config, null, false);
            // Both charts share mainView's date axis, so enabling or resizing one affects the
            // other.
            sideView.scaleAxis = mainView.scaleAxis;
            sideView.frozen = false;
            sideView.baseValue = 0.0;
            sideView.copyFrom(mainView);
            dualPane = true;
            sideView.setRange(Font.ascentLimit, Font.baseline, false);
        }
        mainView.linkedChart = sideView;
        mainView.setRange(Font.ascentLimit, Font.descentLine, false);
        mainView.anchorOffset = -Font.ascentLimit;
        mainView.setMargins(4, 1, 0);
        parentWidget = panel;
        // onDataAt indexes pools[0] through pools[4], so at least five pools must exist.
        ensurePools(5);
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        mainView.setPlotSize(Font.doubleHeight, Font.ascentLimit);
        if (sideView != null)
            sideView.setPlotSize(Font.glyphHeight, Font.doubleHeight);
        int totalH = h;
        // The side chart takes 2/7 of the height when the area is wider than tall and 1/3
        // otherwise. For h = 700 that gives 200 (main 500) or 233 (main 467). Splitting also needs
        // dualPane, a side chart and a height above 8 baselines. Calling setSplit(false) without a
        // side chart does not touch it, because splitActive starts false and only setSplit(true),
        // reached only with a side chart, sets it.
        if (w > totalH) {
            if (!dualPane || sideView == null || totalH <= Font.baseline * 8) {
                mainView.setBounds(x, y, w, totalH);
                setSplit(false);
            } else {
                int splitH = (totalH * 2) / 7;
                mainView.setBounds(x, y, w, totalH - splitH);
                sideView.setBounds(x, y + totalH - splitH, w, splitH);
                setSplit(true);
            }
        } else {
            if (!dualPane || sideView == null || totalH <= Font.baseline * 8) {
                mainView.setBounds(x, y, w, totalH);
                setSplit(false);
            } else {
                int splitH = totalH / 3;
                mainView.setBounds(x, y, w, totalH - splitH);
                sideView.setBounds(x, y + totalH - splitH, w, splitH);
                setSplit(true);
            }
        }
    }

    @Override
    public void measureExtra(int x, int y, int action, int param4, int param5, int param6, boolean flag) {
        // (-1, -1) clears the main chart's cursor. Any other point is converted to absolute
        // coordinates, with negative bounds origins folded in, and tested against the main chart
        // first and then the side chart when dualPane is set. When the side chart is hit, the main
        // chart's cursor follows at the same x, shifted by its left edge. Actions 0 and 3 also
        // save the config. A point on neither chart changes nothing.
        if (x != -1 || y != -1) {
            PriceChartPanel target = null;
            int count = dualPane ? 2 : 1;
            for (int i = 0; i < count; i++) {
                PriceChartPanel chart = (i != 0) ? sideView : mainView;
                if (chart != null && chart.containsLocal(
                        absoluteBounds[0] + x + Math.min(0, bounds[0]),
                        absoluteBounds[1] + y + Math.min(0, bounds[1]))) {
                    target = chart;
                    break;
                }
            }
            if (target != null) {
                Component w = mainView.parentWidget;
                if (w != null) w.drawBackground = false;
                target.setCursor(x, y);
                if (target != mainView)
                    mainView.setCursor(x - mainView.bounds[0], mainView.bounds[1]);
                target.invalidate();
                if (action == 0 || action == 3)
                    Config.save();
            }
            return;
        }
        mainView.setCursor(-1, -1);
        mainView.invalidate();
    }

    public void syncBoard(Graphics g) {
        // When the painter's panelAlt changes, the pending data set is recoloured only if it still
        // carries the old colour, and colorMode follows only then. Otherwise the check repeats on
        // the next call.
        if (colorMode != g.stroke.panelAlt) {
            DataSet ind = pendingResult;
            if (ind != null && ind.color == colorMode)
                ind.color = colorMode = g.stroke.panelAlt;
        }
    }

    @Override
    public void setOwner(Config state) {
        owner = state;
        mainView.appState = state;
        if (mainView.overlay != null) mainView.overlay.display = state;
        if (sideView != null) sideView.appState = state;
    }

    @Override
    public void onDataAt(Object payload, long ts) {
        // Setting repaintable to false in reset makes this method return at once.
        if (!repaintable || !visible) return;
        GlyphRun obj = Config.engine.findExisting(session);
        boolean stale = false;
        if (obj != null && repaintable) {
            long accountId = 0;
            if (obj instanceof Instrument) {
                Instrument instrument = (Instrument) obj;
                accountId = instrument.version;
                // Fewer than three major axis divisions selects the intraday path: recording level
                // 5 and a check of intradayRollup[0]. Otherwise it uses level 1 and dailyBars[0].
                boolean is2h = mainView.scaleAxis.majorCount < 3;
                mainView.anchorOffset = -Font.ascentLimit;
                if (sideView != null)
                    sideView.setRange(Font.ascentLimit, Font.baseline, false);
                if (is2h)
                    instrument.enableRecording(5);
                else
                    instrument.enableRecording(1);
                int mode = sideMode;
                if (instrument == null || (is2h ? instrument.intradayRollup[0] == null : instrument.dailyBars[0] == null)) {
                    stale = true;
                    // An intraday chart without its instrument's bars, which the data server was not asked for (sI), loads
                    // today's ticks and minute bars from QuoteStreamer's feed 'I', once. A chart just handed its symbol
                    // (lastUpdate -1) waits a pass: its page asks the server after handing it (BrowserPanel.parseUrl), and the
                    // feed's bars would take the server's deals in a second time.
                    if (is2h && lastUpdate != -1L && (feed == null || feed.instrument != instrument)
                            && Config.engine.stripRecentChars(instrument.typeIndex, instrument.name, new char[] {'s', 'I'}, 2, Config.now(), 180000L) > 0)
                        feed = QuoteFeed.download(instrument, 'I');
                } else {
                    // Auto-scaling is turned back on whenever the instrument differs from the one
                    // last focused.
                    if (instrument != lastFocused)
                        mainView.scaleAxis.setAutoScale(true);
                    // A rebuild happens when the chart accepts the update or the instrument
                    // version is newer than lastUpdate. The -1 set by setSplit forces it for any
                    // version of 0 or more.
                    if (mainView.applyUpdate(instrument) || accountId > lastUpdate) {
                        lastUpdate = accountId;
                        mainView.setRange(Font.ascentLimit, Font.descentLine, false);
                        // A sideMode of 1 to 3 selects that pool and group; anything else uses 4.
                        // With sideMode 0, the intraday view type is 4 from pools[4]; with
                        // sideMode 2 it is type 5 from pools[2]; the daily type is always 1.
                        int histIdx = (mode > 0 && mode < 4) ? mode : 4;
                        DataSet result = obtainView(instrument, instrument.name,
                                is2h ? (histIdx < 4 ? 5 : 4) : 1,
                                4, pools[histIdx], 1, null);
                        ObjectArrayList items = new ObjectArrayList();
                        result.group = (mode > 0 && mode < 4) ? mode : 4;
                        result.kind = 0;
                        result.color = colorMode;
                        pendingResult = result;
                        items.add(result);
                        if (result.length > 0) lastSelected = instrument;
                        // When histIdx is 4, result is replaced by a type 5 view from pools[0].
                        // That view only feeds the side chart's derived graph, since items already
                        // holds the first view.
                        if (histIdx == 4)
                            result = obtainView(instrument, instrument.name,
                                    5, 4, pools[0], 1, null);
                        ObjectArrayList sideItems = null;
                        if (splitActive && sideView != null) {
                            sideItems = new ObjectArrayList();
                            // The side chart shows a graph derived from result with parameter 200,
                            // group 10 and draw mode 6, and with no title.
                            DataSet derived = DataSet.deriveGraph(result, 200, mainView.pendingOps, null);
                            derived.group = 10;
                            sideView.drawMode = 6;
                            sideView.baseValue = 0.0;
                            derived.title = null;
                            sideItems.add(derived);
                        }
                        // Both charts' items, limits and scales are updated in one block locked on
                        // mainView.
                        synchronized (mainView) {
                            mainView.drawMode = instrument.hasOption(64) ? 2 : 5;
                            mainView.setLimits(instrument.lastPrice(), instrument.referencePrice());
                            mainView.setItems(items);
                            if (sideView != null) {
                                if (sideItems != null) {
                                    sideView.setItems(sideItems);
                                    sideView.refreshScale();
                                } else {
                                    sideView.clearItems();
                                }
                            }
                            // The range is reset with its last argument true whenever the focused
                            // instrument or its kind changes.
                            if (lastFocused != instrument || lastFocused.getKind() != instrument.getKind()) {
                                lastFocused = instrument;
                                mainView.setRange(Font.ascentLimit, Font.baseline, true);
                            }
                            mainView.refreshScale();
                        }
                        invalidate();
                    }
                }
                // Instrument types 73 and 89 turn off the second pane. Any change to dualPane
                // re-runs the layout, so setBounds decides the split again.
                boolean newDual = instrument.type != 73 && instrument.type != 89;
                if (dualPane != newDual) {
                    dualPane = newDual;
                    relayoutBounds();
                }
            }
            // lastSelected survives only while it is still the current object. lastUpdate falls
            // back to 0 for an object that is not an Instrument.
            if (lastSelected != obj) lastSelected = null;
            lastUpdate = accountId;
        }
        if (stale) {
            mainView.clearItems();
            if (sideView != null) sideView.clearItems();
        }
    }

    void setSplit(boolean split) {
        if (splitActive != split) {
            splitActive = split;
            // The side chart is visible only while the panel is visible and split. Entering split
            // resets lastUpdate and runs onDataAt so the side chart is filled at once.
            sideView.setVisibleFlag(visible && split);
            if (split) {
                lastUpdate = -1L;
                onDataAt(null, 0L);
            }
        }
    }

    @Override
    public void setVisibleFlag(boolean flag) {
        visible = flag;
        if (mainView != null) mainView.setVisibleFlag(flag);
        // The side chart is shown only when all three conditions hold: dual pane, active split and
        // the requested flag.
        if (sideView != null) sideView.setVisibleFlag(dualPane && splitActive && flag);
    }

    @Override
    public void reset() {
        // repaintable is cleared before the charts are dropped, so a later onDataAt call returns
        // without touching the null charts.
        repaintable = false;
        if (mainView != null) {
            mainView.cancelDrag();
            if (sideView != null) sideView.cancelDrag();
            sideView = null;
            mainView = null;
            lastFocused = null;
        }
        super.reset();
    }
}
