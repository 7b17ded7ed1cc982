package com.quarania.pub;

import com.quarania.and.ActionEvent;
import com.quarania.and.AxisScale;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartRow;
import com.quarania.and.Config;
import com.quarania.and.DataSet;
import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.IndicatorRunner;
import com.quarania.and.Instrument;
import com.quarania.and.ListTables;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.Path2;
import com.quarania.and.PriceChartPanel;
import com.quarania.and.QuoteFeed;
import com.quarania.and.QuoteStreamer;
import com.quarania.and.TradeWindow;

/**
 * Chart panel (type code 12): the price chart of the session instrument with the indicator studies
 * (codes 501 and up, computed by IndicatorRunner) switched on from its editor, a TradeWindow. The
 * study of the slot the editor shows reports its backtest to the editor after each calculation.
 */
public class G2 extends BasePanel
{
    public PriceChartPanel chartArea;
    /** Set while the studies wait for the instrument's price history to arrive. */
    public boolean recalculating;
    public ChartRow editButton;
    public TradeWindow editor;
    DataSet prices;
    ObjectArrayList studies;
    Instrument shown;
    /** The download of the shown instrument's day bars. */
    QuoteStreamer history;

    public G2()
    {
        if (IndicatorRunner.codeBlocks.length == 1 && IndicatorRunner.codeBlocks[0] == IndicatorRunner.defaultCode)
            IndicatorRunner.readBlocks(Config.readSetting("adv"));   // the built-in studies, once
        tier = 12;
        chartArea = new PriceChartPanel(101, true, new Path2(), new Path2(), false);
        chartArea.scaleAxis.setAutoScale(true);
        chartArea.setMargins(1, 7, 0);   // day bars of the last three months
        chartArea.setRange(Font.ascentLimit, Font.descentLine, false);
        addChild(chartArea);
        editButton = new ChartRow(4, ListTables.strings[0][6], this);
        addChild(editButton);
        studies = new ObjectArrayList();
        ensurePools(1);
        listening = true;
    }

    /**
     * The editor sits at the origin, on the left half of a wide panel or the upper half of a tall
     * one, so TradeWindow can hand presses near the chart to it. TradeWindow puts its close button
     * in the corner its header leaves free.
     */
    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        int row = Font.underlineY;
        int cx = 0, cy = 0;
        if (editor != null) {
            if (w > h) {
                cx = w / 2;
                editor.setBounds(0, 0, cx, h);
            } else {
                cy = h / 2 / row * row;   // whole rows: none cut at the editor's foot beside the chart's button
                editor.setBounds(0, 0, w, cy);
            }
        }
        editButton.setBounds(w - row * 4, cy, row * 4, row);
        chartArea.setPlotSize(Font.doubleHeight, Font.ascentLimit);
        chartArea.setBounds(cx, cy + row, w - cx, h - cy - row);
    }

    @Override
    public void onTouch(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == editButton && editor == null) {
            // The editor opens on the first study shown, or on slot 0.
            int slot = studies.size() > 0 ? ((DataSet) studies.get(0)).code - 501 : 0;
            editor = new TradeWindow(this, slot);
            addChild(editor);
            editor.setVisibleFlag(true);
            addChild(editor.childWidget);
            relayoutBounds();
            refresh(false, false, 0L);
        } else if (editor != null && (source == editButton || source == editor.childWidget)) {
            updateChild(editor.childWidget, false, 0);
            updateChild(editor, false, 0);
            editor.reset();
            editor = null;
            relayoutBounds();
            invalidate();
        } else {
            super.onTouch(event);
        }
    }

    @Override
    public void onDataAt(Object payload, long ts)
    {
        if (!visible || session == null) return;
        GlyphRun rec = Config.engine.getItem(session.typeIndex, session.name);
        if (rec instanceof Instrument) {
            Instrument instrument = (Instrument) rec;
            long stamp = instrument.clampMinimum(-1L);
            // New bars, or a quote that moves the axis, rebuild the prices and every study.
            if (chartArea.applyUpdate(instrument) || stamp > lastUpdate || instrument != shown)
                refresh(true, true, stamp);
        }
    }

    /**
     * Puts the prices and studies on the chart. reload reads the prices from the instrument again,
     * recompute recalculates every study, and a nonzero stamp is kept as the last update.
     */
    public void refresh(boolean reload, boolean recompute, long stamp)
    {
        GlyphRun rec = session == null ? null : Config.engine.getItem(session.typeIndex, session.name);
        if (!(rec instanceof Instrument)) return;
        Instrument instrument = (Instrument) rec;
        instrument.enableRecording(1);   // its quotes close the last bar, as SplitView turns it on for its daily chart
        AxisScale axis = getState();
        if (reload || prices == null || instrument != shown)
            prices = obtainView(instrument, instrument.name, 1, 4, pools[0], 1, axis);
        // Empty prices mean the history is still on its way; onDataAt calls again when it comes.
        recalculating = prices.length == 0;
        if (recalculating && (history == null || history.instrument != instrument))
            history = QuoteFeed.download(instrument, 'h');
        ObjectArrayList items = new ObjectArrayList();
        items.add(prices);
        for (int i = 0; i < studies.size(); i++) {
            DataSet study = (DataSet) studies.get(i);
            if (recompute || study.parent != prices) {
                study.parent = prices;
                study.title = IndicatorRunner.lookupName(study.code, true);
                study.recalc(true, axis);
            }
            items.add(study);
            if (editor != null && study.code == editor.selectedIndex + 501)
                editor.updateRatio(study.firstEntry, study.lastValue, study.entryCount, study.lossCount, study.shortMode, prices);
        }
        if (stamp != 0L) lastUpdate = stamp;
        synchronized (chartArea) {
            chartArea.drawMode = instrument.hasOption(64) ? 2 : 5;
            chartArea.setLimits(instrument.lastPrice(), instrument.referencePrice());
            chartArea.setItems(items);
            if (instrument != shown) {
                shown = instrument;
                chartArea.setRange(Font.ascentLimit, Font.baseline, true);
            }
            chartArea.refreshScale();
        }
        invalidate();
    }

    DataSet studyFor(int code)
    {
        for (int i = 0; i < studies.size(); i++) {
            DataSet study = (DataSet) studies.get(i);
            if (study.code == code) return study;
        }
        return null;
    }

    /**
     * Switches the study of indicator slot on or off and returns whether it is on; with query it
     * only answers. exclusive drops every other study when one is switched on.
     */
    public boolean toggleIndicator(int slot, boolean exclusive, boolean query)
    {
        DataSet study = studyFor(slot + 501);
        if (query) return study != null;
        if (study != null) {
            studies.remove(study);
        } else {
            if (exclusive) studies.clear();
            DataSet added = new DataSet((String) null);
            added.code = added.period = slot + 501;
            studies.add(added);
        }
        refresh(false, false, 0L);
        return study == null;
    }

    /** The entry of indicator code changed: its study is calculated again. */
    public void setVolume(int code)
    {
        DataSet study = studyFor(code);
        if (study != null && prices != null) {
            study.title = IndicatorRunner.lookupName(code, true);
            study.recalc(true, getState());
            refresh(false, false, 0L);
        }
    }

    public void repaintChart()
    {
        chartArea.invalidate();
    }

    public void updateLayout(boolean relayout)
    {
        if (relayout) relayoutBounds();
        invalidate();
    }

    /** The time axis the studies are calculated against. */
    public AxisScale getState()
    {
        return chartArea.scaleAxis;
    }

    /** A drag the editor started over the chart, in this panel's coordinates. */
    public void forwardDrag(int x, int y, int endX, int endY, boolean done)
    {
        int[] b = chartArea.bounds;
        chartArea.setTouchDown(x - b[0], y - b[1], endX - b[0], endY - b[1], done);
    }

    public void forwardPress(int x, int y, int x2, int y2)
    {
        chartArea.beginDrag(x - chartArea.bounds[0], y - chartArea.bounds[1], x2, y2);
    }
}
