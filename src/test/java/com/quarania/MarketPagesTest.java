package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.ChartView;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DataSet;
import com.quarania.and.DropdownList;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.ListPainterBase;
import com.quarania.and.MoveHistory;
import com.quarania.and.PriceChartPanel;
import com.quarania.and.SplitView;
import com.quarania.pub.ChartPage;
import com.quarania.pub.StatView;
import com.quarania.pub.VF;
import com.quarania.stubs.DataServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The market pages open by their page codes after logon and fill from the stand-in's lists, quotes and books. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketPagesTest {
    private final DataServer server = new DataServer("demo", "demo");

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the stand-in, logs on, opens the page code in the active slot and waits until ready (at most 10 s) holds. */
    Component open(String code, java.util.function.BooleanSupplier ready) throws Exception {
        server.start(18080);
        LogonTest.logon("demo", "demo", "ACME");
        assertTrue(Config.rootScreen.resolveCode(code, null, null, null, null));
        for (int i = 0; i < 100 && !ready.getAsBoolean(); i++) LogonTest.idle(1);
        draw();
        return Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
    }

    /** Draws the app's view, which lays the page out and refreshes its lists. */
    static void draw() {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Component of the page at x, y (relative to the page). */
    static Component at(Component page, int x, int y) {
        return Config.rootScreen.findChildAt(page.absoluteBounds[0] + x, page.absoluteBounds[1] + y, false, false);
    }

    @Test
    public void heatMapTilesTheMarketsStocks() throws Exception {
        Instrument[] bolt = {null};
        Component page = open("VH?h", () -> (bolt[0] = (Instrument) Config.engine.getItem(1, "BOLT")) != null
                && bolt[0].stats[Instrument.valueRow] > 0);
        assertTrue(String.valueOf(page), page instanceof ChartPage);
        page.onDataAt(null, 0);   // as the next poll does: the tiles are built
        ChartView grid = (ChartView) at(page, page.bounds[2] / 2, page.bounds[3] / 2);
        assertNotNull(grid.textFor(null, bolt[0]));   // BOLT has a tile, weighted by its market value
    }

    @Test
    public void statisticsShowTheChangesAndTheMarketsFigures() throws Exception {
        server.start(18080);
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, "Market statistics");
        StatView page = (StatView) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        ListPainterBase indices = (ListPainterBase) at(page, 2, 2);
        MoveHistory figures = page.detailPanel.model;   // the market's statistics ($$STAT), layout me2cf.jms
        for (int i = 0; i < 50 && (indices.model.validCount == 0 || figures.validCount == 0); i++) {
            LogonTest.idle(1);
            draw();
        }
        assertEquals("Chg", indices.model.getNameOf(1));   // layout me2cf.jin
        assertEquals(((Instrument) Config.engine.getItem(1, "$US")).change(), indices.model.getValueAt(0, 1), 1e-9);
        assertEquals("Up", figures.getNameOf(0));
        double moved = figures.getValueAt(0, 0) + figures.getValueAt(0, 1);   // the stocks up and down: of the five, those that moved
        assertTrue(String.valueOf(moved), moved > 0 && moved <= 5);
        tapTab(view, page, 1);   // Gainers: the list in the page's place, refreshed by each poll
        long shown = page.lastUpdate;
        for (int i = 0; i < 50 && page.lastUpdate == shown; i++) LogonTest.idle(1);
        assertTrue(page.lastUpdate > shown);
    }

    /** A logon after a minute in which the stand-in had no trade: the side chart's axis still starts at the day's open. */
    @Test
    public void statisticsSideChartStaysInTheDaysSessionAfterAMinuteWithoutTrades() throws Exception {
        server.start(18080);
        List<?> ticks = PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(server, "symbols")).get("us:ACME"), "ticks");
        long last = (long) ((double[]) ticks.get(ticks.size() - 1))[0];   // the stand-in's trade before it started
        Thread.sleep(Math.max(0, (last / 60000 + 2) * 60000 - System.currentTimeMillis()));   // the next minute passes untraded
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, "Market statistics");
        PriceChartPanel plot = PortfolioPagesTest.<SplitView>field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "sidebar").mainView;
        ChartTest.awaitBars(plot, 30);
        draw();
        DataSet bars = plot.getFirstItem();
        assertEquals("the axis within the day's session", (int) bars.data[0][bars.length - 1], (int) plot.scaleAxis.getMin());
    }

    /** Taps tab n of the page's tab bar (its bottom row), as drawn. */
    static void tapTab(View view, Component page, int n) throws Exception {
        MenuTest.brightness(view);
        int y = page.absoluteBounds[1] + page.absoluteBounds[3] - 4;
        for (int x = 0; x < view.getWidth(); x++) {
            HitSpot spot = Config.rootScreen.getCell(x, y);
            if (spot != null && spot.owner instanceof DropdownList && spot.id == n) {
                LogonTest.touch(view, x + spot.width / 2, y);
                LogonTest.idle(5);
                return;
            }
        }
        throw new AssertionError("no tab " + n);
    }

    @Test
    public void fundamentalsShowTheBooksInThreeViews() throws Exception {
        Component page = open("VF?f&c=us&k=ACME", () -> {
            Instrument q = (Instrument) Config.engine.getItem(1, "ACME");
            return q != null && q.labels != null;
        });
        assertTrue(String.valueOf(page), page instanceof VF);
        VF vf = (VF) page;
        DropdownList views = (DropdownList) at(page, 2, page.bounds[3] - 2);
        for (int view = 0; view < 3; view++) {
            views.setWidgetType(view);
            vf.onTouch(new ActionEvent(views, 0, null, 1));
            assertEquals(new int[] {4, 2, 3}[view], vf.panels[view].model.validCount);   // the view's lines
        }
    }
}
