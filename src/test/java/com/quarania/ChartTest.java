package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.BarSeriesView;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DataSet;
import com.quarania.and.DropdownList;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.Instrument;
import com.quarania.and.ListMenu;
import com.quarania.and.ListPainterBase;
import com.quarania.and.PriceChartPanel;
import com.quarania.and.PriceLabel;
import com.quarania.and.Skin;
import com.quarania.and.SplitView;
import com.quarania.and.ThreePaneLayout;
import com.quarania.and.TradePanel3;
import com.quarania.pub.G2;
import com.quarania.pub.VT;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chart page G2 of a symbol draws the day bars QuoteStreamer downloads from the stand-in; its editor shows the
 * built-in moving average, takes a formula row that is drawn in its place and searches the average's period. The
 * time-series page VT shows a symbol's deals from the stand-in, its series turned on and off; the security page's
 * intraday chart and the order ticket's side chart draw the stand-in's minute bars.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the built-in study is shared: the optimiser's change comes last
public class ChartTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void chartDrawsTheBarsAndTheMovingAverage() throws Exception {
        G2 chart = openChart("ACME");
        DataSet bars = chart.chartArea.getFirstItem();
        assertTrue(bars.length > 40);   // the stand-in's weekdays of the last 90 days
        press(chart.editButton);
        Component[] rows = (Component[]) PortfolioPagesTest.field(chart.editor, "items");
        assertEquals("Moving average", ((Component) PortfolioPagesTest.field(rows[1], "secondary")).getName2());   // code 101 named
        press(chart.editor.buttons[1]);   // Show
        DataSet average = (DataSet) chart.chartArea.getItems().get(1);
        int last = bars.length - 1;
        assertEquals(mean(bars, last, 14), average.data[13][last], 1e-9);
        assertTrue(drawn(average.color));
    }

    @Test
    public void formulaRowIsEnteredAndDrawn() throws Exception {
        G2 chart = openChart("BOLT");
        press(chart.editButton);
        Component row = formula(chart, 1, "V1", "2");   // a new row after the moving average V1: V1 * 2
        press((ChartRow) PortfolioPagesTest.field(row, "prefix"));   // draw this row
        DataSet bars = chart.chartArea.getFirstItem(), formula = (DataSet) chart.chartArea.getItems().get(1);
        int last = bars.length - 1;
        assertEquals(2 * mean(bars, last, 14), formula.data[13][last], 1e-9);
        assertTrue(drawn(formula.color));
        press(chart.editor.buttons[2]);   // Reset: the built-in moving average again, for the tests after this one
    }

    @Test
    public void formulaRowRemovedLeavesItsReferencesOnTheRowBeforeIt() throws Exception {
        G2 chart = openChart("DYNA");
        press(chart.editButton);
        Component v2 = formula(chart, 1, "V1", "2");
        press((ChartRow) PortfolioPagesTest.field(formula(chart, 2, "V2", "1"), "prefix"));   // V3 = V2 * 1, drawn
        menu(v2, "del.");   // V3 becomes V2 and reads V1
        DataSet bars = chart.chartArea.getFirstItem(), formula = (DataSet) chart.chartArea.getItems().get(1);
        int last = bars.length - 1;
        assertEquals(mean(bars, last, 14), formula.data[13][last], 1e-9);
        press(chart.editor.buttons[2]);   // Reset
    }

    @Test
    public void editorScrollsToItsLowerRowsByAVerticalDrag() throws Exception {
        View view = PageLayoutTest.start();
        G2 chart = openEditor(view);
        ChartRow optimise = chart.editor.buttons[5];
        int[] box = chart.editor.absoluteBounds;   // the page's upper half; its lower rows lie under the chart
        assertTrue(optimise.absoluteBounds[1] >= box[1] + box[3]);
        for (int i = 0; i < 3 && optimise.absoluteBounds[1] + optimise.bounds[3] > box[1] + box[3]; i++) {
            LogonTest.drag(view, box[0] + box[2] / 2, box[1] + box[3] - 10, box[0] + box[2] / 2, box[1] + 10);   // up
        }
        HitSpot spot = PageLayoutTest.spot(view, s -> s.owner == optimise);   // where a tap reaches it
        assertTrue(spot.top >= box[1] && spot.top + spot.height <= box[1] + box[3]);
    }

    /** On the 320-pixel screen each part of the editor in view lies whole in it: none cut at the screen's edge or at its foot. */
    @Test
    public void editorShowsItsPartsInViewWhole() throws Exception {
        View view = PageLayoutTest.start();
        G2 chart = openEditor(view);
        MenuTest.brightness(view);
        List<Component> parts = new ArrayList<>(Arrays.asList(chart.editor.buttons));
        for (Component row : (Component[]) PortfolioPagesTest.field(chart.editor, "items")) {
            if (row != null) parts.addAll(Arrays.asList((Component[]) PortfolioPagesTest.field(row, "inputs")));
        }
        int[] e = chart.editor.absoluteBounds;
        for (Component part : parts) {
            int[] a = part == null ? null : part.absoluteBounds;
            if (a == null || !part.visible || part.bounds[2] == 0 || a[0] >= e[0] + e[2] || a[1] >= e[1] + e[3] || a[1] + a[3] <= e[1]) continue;
            assertTrue(part.getName2() + " " + Arrays.toString(a), a[0] >= e[0] && a[0] + a[2] <= e[0] + e[2] && a[1] >= e[1] && a[1] + a[3] <= e[1] + e[3]);
        }
    }

    @Test
    public void editorMenuPicksTakeTheirLabel() throws Exception {
        View view = PageLayoutTest.start();
        openEditor(view);
        HitSpot label = PageLayoutTest.spot(view, s -> s.owner != null && "Take profit %".equals(s.owner.getName2()));
        LogonTest.touch(view, label.left + label.width / 2, label.top + label.height / 2);   // its menu
        MenuTest.tapRow(view, "Take profit 0.01%");
        assertEquals("Take profit 0.01%", label.owner.getName2());
        LogonTest.touch(view, label.left + label.width / 2, label.top + label.height / 2);
        MenuTest.tapRow(view, "Take profit %");   // as it was, for the tests after this one
    }

    /**
     * On the 320-pixel screen the editor shows a study's name whole; its rows, dragged up, lie clear of its close button;
     * sideways drags bring in the content's right end and the optimiser's result, whole; Reset then takes a tap.
     */
    @Test
    public void editorShowsTheStudyWholeAndReachesTheResultAndResetByDrags() throws Exception {
        View view = PageLayoutTest.start();
        G2 chart = openEditor(view);
        int[] box = chart.editor.absoluteBounds;
        int middle = box[0] + box[2] / 2, top = box[1] + Font.underlineY * 3 / 4, bottom = box[1] + box[3] - 10;
        LogonTest.drag(view, middle, bottom, middle, bottom - 70);   // up to the average's row
        ChartRow study = PortfolioPagesTest.field(((Component[]) PortfolioPagesTest.field(chart.editor, "items"))[1], "secondary");
        HitSpot label = PageLayoutTest.spot(view, h -> h.owner == study);
        LogonTest.touch(view, label.left + label.width / 2, label.top + label.height / 2);
        MenuTest.tapRow(view, "Exponential average");
        int[] e = study.absoluteBounds, name = SecurityPageTest.inked(PageLayoutTest.draw(view), e[0] + 2, e[1] + 4, e[0] + e[2] - Font.underlineY - 1, e[1] + e[3] - 4);
        assertTrue(Arrays.toString(name), name[1] - name[0] + 4 >= Font.stringWidthAt(4, 0, "Exponential average"));   // left of its arrow
        for (int i = 0; i < 2; i++) LogonTest.drag(view, middle, bottom, middle, top);   // up to Optimise
        HitSpot optimise = PageLayoutTest.spot(view, h -> h.owner == chart.editor.buttons[5]);
        LogonTest.touch(view, optimise.left + optimise.width / 2, optimise.top + optimise.height / 2);
        for (int i = 0; i < 600 && (PortfolioPagesTest.field(chart.editor, "loader") == null || ((Thread) PortfolioPagesTest.field(chart.editor, "loader")).isAlive()); i++) LogonTest.idle(1);
        LogonTest.touch(view, box[0] + box[2] - 10, top);   // where the close button stood: the top row's spin button
        LogonTest.idle(3);
        assertTrue(chart.editor != null);
        HitSpot field = PageLayoutTest.spot(view, h -> h.owner instanceof InputField && h.top > top);
        for (int i = 0; i < 3; i++) LogonTest.drag(view, field.left + field.width / 2, field.top + field.height / 2, box[0] + 10, field.top + field.height / 2);
        int[] end = chart.editor.buttons[3].absoluteBounds;   // the last column, where Delete stands for a study of the user's
        assertTrue(Arrays.toString(end), end[0] + end[2] <= view.getWidth());
        ChartRow result = chart.editor.buttons[6];
        Bitmap screen = PageLayoutTest.draw(view);
        int[] r = result.absoluteBounds, shown = {-1, -1};
        int paper = screen.getPixel(r[0] + 1, r[1] + r[3] / 2);   // its text is grey: the columns that differ from the paper
        for (int x = r[0]; x < view.getWidth(); x++) {
            for (int y = r[1] + 4; y < r[1] + r[3] - 4; y++) if (screen.getPixel(x, y) != paper) shown = new int[] {shown[0] < 0 ? x : shown[0], x};
        }
        assertTrue(result.getName2() + " " + Arrays.toString(shown), shown[1] < view.getWidth() - 1 && shown[1] - shown[0] + 4 >= Font.stringWidthAt(result.alphaLevel, 0, result.getName2()));
        for (int i = 0; i < 3; i++) LogonTest.drag(view, middle, top, middle, bottom);   // down to the buttons
        HitSpot reset = PageLayoutTest.spot(view, h -> h.owner == chart.editor.buttons[2]);
        LogonTest.touch(view, reset.left + reset.width / 2, reset.top + reset.height / 2);   // the built-in moving average again
        LogonTest.idle(8);
        assertEquals("Moving average", PortfolioPagesTest.<ChartRow>field(((Component[]) PortfolioPagesTest.field(chart.editor, "items"))[1], "secondary").getName2());
    }

    /** With G2 open on ACME and its average shown, today's bar closes at the quote's last price as it moves: the average too. */
    @Test
    public void lastBarAndTheShownAverageFollowTheQuote() throws Exception {
        View view = PageLayoutTest.start();
        G2 chart = openEditor(view);
        LogonTest.tap(view, chart.editor.buttons[1]);   // Show
        LogonTest.idle(5);
        Instrument acme = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double downloaded = chart.chartArea.getFirstItem().data[1][chart.chartArea.getFirstItem().length - 1];
        for (int i = 0; i < 300 && acme.lastPrice() == downloaded; i++) LogonTest.idle(1);
        LogonTest.idle(2);
        DataSet bars = chart.chartArea.getFirstItem(), average = (DataSet) chart.chartArea.getItems().get(1);
        int last = bars.length - 1;
        assertEquals(acme.lastPrice(), bars.data[1][last], 1e-9);
        assertEquals(mean(bars, last, 14), average.data[13][last], 1e-9);
    }

    /** Opens the chart of the account's ACME from its row's menu, and its study editor by a tap on the editor's button. */
    static G2 openEditor(View view) throws Exception {
        G2 chart = (G2) PageLayoutTest.symbolPage(view, "Chart");
        for (int i = 0; i < 100 && (chart.chartArea.getFirstItem() == null || chart.chartArea.getFirstItem().length == 0); i++) {
            LogonTest.idle(1);
        }
        HitSpot edit = PageLayoutTest.spot(view, s -> s.owner == chart.editButton);
        LogonTest.touch(view, edit.left + edit.width / 2, edit.top + edit.height / 2);
        LogonTest.idle(5);
        assertTrue(chart.editor != null);
        return chart;
    }

    @Test
    public void intradayChartOfTheSecurityPageDrawsTheDaysMinuteBarsApartWithTheirVolume() throws Exception {
        View view = PageLayoutTest.start();   // before the order ticket's test: no minute bars of an earlier stand-in
        SplitView chart = PortfolioPagesTest.field(PageLayoutTest.symbolPage(view, "Security  ACME"), "leftPane");
        MenuTest.tapRow(view, "Chart");
        PriceChartPanel plot = chart.mainView;
        // The stand-in's session, minutes of the day: in the night's first hours it opens at midnight, fewer minutes traded.
        int open = PortfolioPagesTest.field(standIn.server, "open"), close = PortfolioPagesTest.field(standIn.server, "close");
        Calendar now = Calendar.getInstance();
        int traded = Math.min(30, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - open);
        awaitBars(plot, traded);
        PageLayoutTest.draw(view);   // the frame that lays the date axis out
        DataSet bars = plot.getFirstItem();   // the session's minutes so far
        assertEquals("the axis within the day's session", (int) bars.data[0][bars.length - 1], (int) plot.scaleAxis.getMin());
        List<?> ticks = PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "symbols")).get("us:ACME"), "ticks");
        Map<Long, Double> volume = new HashMap<>();   // the stand-in's trades by minute, hhmm
        SimpleDateFormat minute = new SimpleDateFormat("HHmm");
        for (Object t : ticks.toArray()) volume.merge(Long.parseLong(minute.format(new Date((long) ((double[]) t)[0]))), ((double[]) t)[2], Double::sum);
        int[] x = new int[bars.length];
        for (int i = 0; i < bars.length; i++) {
            x[i] = plot.scaleAxis.toPixel(bars.data[0][i]);
            assertTrue(i + " " + Arrays.toString(x), i == 0 || x[i] - x[i - 1] >= 2);   // each bar in its own columns
            if (i < bars.length - 1) {   // the minute still trading aside
                assertEquals(bars.data[0][i] + "", volume.get(Math.round((bars.data[0][i] % 1) * 10000)), bars.data[5][i], 0.0);
            }
        }
        // Across the part of the session they traded: at least two thirds of it (half the plot after ninety minutes of two hours).
        assertTrue(Arrays.toString(x), x[bars.length - 1] - x[0] >= plot.bounds[2] * 2 * (bars.length - 1) / (3 * (close - open)));
    }

    /**
     * The heat map opened first, then a tile's security page: each bar of the page's chart is the stand-in's minute, that
     * of the minute whose deals came in before the chart's minute bars too (the minute still trading as of the latest poll).
     */
    @Test
    public void intradayChartAfterTheHeatMapDrawsTheStandInsMinutesWhole() throws Exception {
        View view = PageLayoutTest.start();
        MenuTest.openPage(view, "Heat map");
        Instrument bolt = (Instrument) Config.engine.getItem(Engine.internName("us"), "BOLT");
        for (int i = 0; i < 100 && bolt.stats[Instrument.valueRow] == 0; i++) LogonTest.idle(1);
        HitSpot tile = PageLayoutTest.spot(view, s -> s.tag == bolt);
        LogonTest.press(view, tile.left + tile.width / 2, tile.top + tile.height / 2);   // the tile's menu
        MenuTest.tapRow(view, "Security");
        for (int i = 0; i < 100 && bolt.count == 0; i++) LogonTest.idle(1);   // the deals in
        SplitView chart = PortfolioPagesTest.field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "leftPane");
        MenuTest.tapRow(view, "Chart");
        awaitBars(chart.mainView, 2);
        String unlike = null;
        for (int i = 0; i < 100 && !"".equals(unlike = unlikeMinutes(chart.mainView.getFirstItem(), "us:BOLT")); i++) LogonTest.idle(1);
        assertEquals("", unlike);
    }

    /** The bars that differ from the stand-in's minute of the symbol (close, open, high, low, volume), each with that minute. */
    String unlikeMinutes(DataSet bars, String symbol) throws Exception {
        Map<Long, double[]> minutes = new HashMap<>();
        SimpleDateFormat minute = new SimpleDateFormat("HHmm");
        synchronized (standIn.server) {
            for (Object o : (List<?>) PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "symbols")).get(symbol), "ticks")) {
                double[] t = (double[]) o;
                minutes.merge(Long.parseLong(minute.format(new Date((long) t[0]))), new double[] {t[1], t[1], t[1], t[1], t[2]},
                        (a, b) -> new double[] {b[0], a[1], Math.max(a[2], b[2]), Math.min(a[3], b[3]), a[4] + b[4]});
            }
        }
        StringBuilder unlike = new StringBuilder();
        for (int i = 0; i < bars.length; i++) {
            long at = Math.round((bars.data[0][i] % 1) * 10000);
            String bar = String.format("%.2f/%.2f/%.2f/%.2f/%.0f", bars.data[1][i], bars.data[2][i], bars.data[3][i], bars.data[4][i], bars.data[5][i]);
            double[] m = minutes.getOrDefault(at, new double[5]);
            String own = String.format("%.2f/%.2f/%.2f/%.2f/%.0f", m[0], m[1], m[2], m[3], m[4]);
            if (!bar.equals(own)) unlike.append(at).append(' ').append(bar).append(" stand-in ").append(own).append("; ");
        }
        return unlike.toString();
    }

    /** A new row of the editor after row at: its operation multiply, its inputs a and b. */
    static Component formula(G2 chart, int at, String a, String b) throws Exception {
        Component[] rows = (Component[]) PortfolioPagesTest.field(chart.editor, "items");
        menu(rows[at], "app.");
        Component added = rows[at + 1];
        menu(added, "12");
        InputField[] inputs = (InputField[]) PortfolioPagesTest.field(added, "inputs");
        type(added, inputs[0], a);
        type(added, inputs[1], b);
        return added;
    }

    @Test
    public void optimiserFindsTheBestAveragePeriod() throws Exception {
        G2 chart = openChart("CRUX");
        press(chart.editButton);
        press(chart.editor.buttons[1]);   // Show
        press(chart.editor.buttons[5]);   // Optimise
        ((Thread) PortfolioPagesTest.field(chart.editor, "loader")).join(60000);
        Matcher best = Pattern.compile("trades? \\[(\\d+)\\]").matcher(chart.editor.buttons[6].getName2());
        assertTrue(chart.editor.buttons[6].getName2(), best.find());
        press(chart.editor.buttons[7]);   // Apply: the average takes the period found
        DataSet bars = chart.chartArea.getFirstItem(), average = (DataSet) chart.chartArea.getItems().get(1);
        int last = bars.length - 1;
        assertEquals(mean(bars, last, Integer.parseInt(best.group(1))), average.data[13][last], 1e-9);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h560dp")   // room for the volume pane below the chart (SplitView: 8 baselines)
    public void orderTicketsSideChartDrawsTheStandInsMinuteBars() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        List<?> trades = PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "symbols")).get("us:ACME"), "ticks");
        for (int i = 0; i < 100 && trades.isEmpty(); i++) LogonTest.idle(1);   // the day's first ACME trade at the stand-in
        tapTop(view, "Buy");   // P2's order strip opens the ticket with its side charts
        MenuTest.brightness(view);
        HitSpot row = null;
        for (int y = 0; y < view.getHeight() && row == null; y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 4, y);
            if (spot != null && spot.owner instanceof ListPainterBase && spot.id >= 1024) row = spot;   // the list's first row: ACME
        }
        LogonTest.touch(view, row.left + row.width / 4, row.top + row.height / 2);
        ThreePaneLayout panes = ((TradePanel3) PortfolioPagesTest.field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "session2")).scroller2;
        SplitView chart = panes.listPanel;
        for (int i = 0; i < 100 && PortfolioPagesTest.field(chart, "pendingResult") == null; i++) LogonTest.idle(1);
        DataSet bars = PortfolioPagesTest.field(chart, "pendingResult");   // QuoteStreamer's feed I: today's ticks, then the minute bars
        assertEquals(Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date())), (long) bars.data[0][0]);
        assertTrue(bars.data[3][0] >= bars.data[1][0] && bars.data[1][0] >= bars.data[4][0] && bars.data[5][0] > 0);   // high, close, low; volume
        PriceChartPanel volume = chart.sideView;   // in the lists' place, right of the quote; a swipe brings in its latest minute
        LogonTest.idle(3);   // the feed's answer taken in
        Bitmap screen = drawWithoutNotice(view);
        int x = volume.parentWidget.absoluteBounds[0] + volume.bounds[0] + volume.scaleAxis.toPixel(bars.data[0][bars.length - 1]), drawn = 0;
        if (x > view.getWidth()) {   // in the night's first minutes the session (from midnight) has its latest minute in view
            LogonTest.drag(view, view.getWidth() - 20, volume.absoluteBounds[1] + volume.bounds[3] / 2, view.getWidth() - 140);
            screen = drawWithoutNotice(view);
            x = volume.parentWidget.absoluteBounds[0] + volume.bounds[0] + volume.scaleAxis.toPixel(bars.data[0][bars.length - 1]);
        }
        assertTrue(x + " on the screen", x > 0 && x <= view.getWidth());
        for (int y = volume.absoluteBounds[1]; y < volume.absoluteBounds[1] + volume.plotBottom; y++) {
            for (int c = x - 1; c <= x; c++) {   // the bar's volume box, at its centre
                int pixel = screen.getPixel(c, y) & 0xffffff;
                drawn += pixel == Skin.active.border || pixel == Skin.active.highlightColor ? 1 : 0;
            }
        }
        assertTrue(drawn > 0);
        LogonTest.drag(view, view.getWidth() - 20, volume.absoluteBounds[1], 0);   // on to the day's trades at the right end
        LogonTest.drag(view, view.getWidth() - 20, volume.absoluteBounds[1], 0);
        screen = PageLayoutTest.draw(view);
        BarSeriesView deals = panes.previewPanel;
        int text = 0xff000000 | Skin.active.tones[deals.zOrder].lineColor, shown = 0;
        for (int y = deals.absoluteBounds[1]; y < deals.absoluteBounds[1] + deals.bounds[3]; y++) {
            for (int c = 0; c < view.getWidth(); c++) {
                shown += screen.getPixel(c, y) == text ? 1 : 0;
            }
        }
        assertTrue(shown > 0);
    }

    /** Waits (10 s at most) until the plot holds count bars, their minutes alike in two passes: the feed's thread has done taking in its answer. */
    static void awaitBars(PriceChartPanel plot, int count) throws InterruptedException {
        double[] seen = null;
        for (int i = 0; i < 100 && (plot.getFirstItem() == null || plot.getFirstItem().length < count
                || !Arrays.equals(seen, seen = plot.getFirstItem().data[0].clone())); i++) LogonTest.idle(1);
    }

    /** A frame of the view once no notice lies over the page's foot (the broker session's: there is no broker here). */
    static Bitmap drawWithoutNotice(View view) throws Exception {
        Bitmap screen = PageLayoutTest.draw(view);
        for (int i = 0; i < 100 && PortfolioPagesTest.field(Config.rootScreen, "message") != null; i++) {
            LogonTest.idle(1);
            screen = PageLayoutTest.draw(view);   // the frame after the notice's time takes it away
        }
        return screen;
    }

    /** Taps the upper part of the control whose drawn item reads text (P2's order strip reaches below its captions). */
    static void tapTop(View view, String text) throws Exception {
        MenuTest.brightness(view);
        for (int y = 0; y < view.getHeight(); y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 16, y);
            if (spot != null && spot.owner instanceof DropdownList && text.equals(((DropdownList) spot.owner).getItemText(spot.id))) {
                LogonTest.touch(view, spot.left + spot.width / 2, y + 2);
                LogonTest.idle(8);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void timeSeriesShowsTheDealsWithSeriesOnAndOff() throws Exception {
        LogonTest.logon("demo", "demo", "DYNA");
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "DYNA");
        double opening = quote.lastPrice();
        for (int i = 0; i < 300 && quote.lastPrice() == opening; i++) {
            LogonTest.idle(1);   // until the stand-in has traded DYNA this session: a new stand-in has no deals yet
        }
        assertTrue(Config.rootScreen.resolveCode("VT?t&c=us&k=DYNA", null, null, null, null));
        VT page = (VT) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        BarSeriesView deals = (BarSeriesView) PortfolioPagesTest.field(page, "chart");
        for (int i = 0; i < 100 && (int) PortfolioPagesTest.field(deals, "cursor") == 0; i++) {
            LogonTest.idle(1);
        }
        assertTrue(quote.count > 0);
        for (int i = 0; i < 50 && Math.min(quote.count, 96) != rows(deals); i++) {
            LogonTest.idle(1);   // the deals of one answer are taken in over more than one pass
        }
        assertEquals(Math.min(quote.count, 96), rows(deals));   // a row per deal the stand-in sent, the latest 96
        PriceLabel[] shown = PortfolioPagesTest.field(deals, "slotsByOrder");
        int[] order = PortfolioPagesTest.field(deals, "order");
        long newest = shown[order[0]].volumeKey;   // the deals follow the stand-in's trades, the newest drawn first
        for (int i = 0; i < 300 && (shown[order[0]].volumeKey == newest || !PortfolioPagesTest.field(deals, "cursor").equals(PortfolioPagesTest.field(deals, "mark"))); i++) {
            LogonTest.idle(1);
        }
        assertTrue(shown[order[0]].volumeKey > newest);
        assertEquals((int) PortfolioPagesTest.field(deals, "cursor"), (int) PortfolioPagesTest.field(deals, "mark"));
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.tapBar(view, view.getWidth() - 2);   // the series menu
        MenuTest.tapRow(view, "Time");   // the deals' time column off
        assertFalse(deals.flags4[0]);
    }

    /** VT's series menu, opened by a tap on its bar's right end, has a switch for each series the deals view reads, then the pages' rows. */
    @Test
    public void timeSeriesMenuListsOnlyTheSwitchesOfTheDeals() throws Exception {
        View view = PageLayoutTest.start();
        PageLayoutTest.symbolPage(view, "Time series");
        MenuTest.tapBar(view, view.getWidth() - 2);
        MenuTest.brightness(view);   // a frame drawn: the menu's touch spots
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < view.getHeight(); y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() - 20, y);
            if (spot != null && spot.owner instanceof ListMenu && !rows.contains(((ListMenu) spot.owner).getItem(spot.id))) rows.add(((ListMenu) spot.owner).getItem(spot.id));
        }
        assertEquals("[Time, Merge trades, Missing bars, Spreads, Plain colours, Pages]", rows.subList(0, rows.indexOf("Pages") + 1).toString());
    }

    /** The rows the deals view holds: its slots that a deal filled (its cursor goes on counting the deals that follow). */
    static int rows(BarSeriesView deals) throws Exception {
        int n = 0;
        for (PriceLabel row : (PriceLabel[]) PortfolioPagesTest.field(deals, "slots")) if (row.volumeKey != 0) n++;
        return n;
    }

    /** Logs on and opens the chart page of symbol by its page code; waits for its day bars. */
    static G2 openChart(String symbol) throws Exception {
        LogonTest.logon("demo", "demo", symbol);
        assertTrue(Config.rootScreen.resolveCode("G2?g&c=us&k=" + symbol, null, null, null, null));
        G2 chart = (G2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        for (int i = 0; i < 100 && (chart.chartArea.getFirstItem() == null || chart.chartArea.getFirstItem().length == 0); i++) {
            LogonTest.idle(1);
        }
        return chart;
    }

    /** A button's release, as ChartRow hands it to its listener. */
    static void press(ChartRow button) {
        button.postEvent(button, 0, null, 0);
    }

    /** Picks the entry with key from the menu of a formula row's operation label. */
    static void menu(Component row, String key) throws Exception {
        Component menu = row.findChild((Component) PortfolioPagesTest.field(row, "primary"));
        row.onKeyDown(new Event(menu, 0, null, key));
    }

    /** Text typed into a formula row's field, handed over as the field does when it closes. */
    static void type(Component row, InputField input, String text) {
        input.setName(text);
        row.onKeyUp(new Event(input, 0, null, text));
    }

    static double mean(DataSet bars, int last, int n) {
        double sum = 0;
        for (int i = last - n + 1; i <= last; i++) {
            sum += bars.data[1][i];
        }
        return sum / n;
    }

    /** Whether the screen, drawn now, shows colour. */
    static boolean drawn(int color) {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                if ((bmp.getPixel(x, y) & 0xffffff) == (color & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }
}
