package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.quarania.and.BarSeriesView;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Dropdown;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.Instrument;
import com.quarania.and.ListPainterBase;
import com.quarania.and.MoveHistory;
import com.quarania.and.PriceLabel;
import com.quarania.and.PriceLevelPanel;
import com.quarania.and.ShiftIndicator;
import com.quarania.and.SplitView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A desktop row's menu (a long press on the account's ACME) opens the symbol's pages: the security page VD, whose quote
 * shows the stand-in's day volume and whose tabs show the whole book and the day's trades newest first (its chart:
 * ChartTest); the options grid VO of the symbol's chain in the derivatives market, whose expiries (its notes) pick the
 * calls it shows with their puts and prices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityPageTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void securityPageShowsTheWholeBookAndTheNewestTradesFirst() throws Exception {
        View view = PageLayoutTest.start();
        BasePanel page = PageLayoutTest.symbolPage(view, "Security  ACME");
        MenuTest.tapRow(view, "Depth");
        ListPainterBase book = ((PriceLevelPanel) PortfolioPagesTest.field(page, "footerPane")).detailPanel;
        for (int i = 0; i < 100 && book.model.validCount < 10; i++) LogonTest.idle(1);
        assertEquals(10, book.model.validCount);   // five asks and five bids
        String[] shown = null;   // the levels' texts of a frame drawn between two polls
        Bitmap screen = null;
        for (int i = 0; i < 20 && (shown == null || !Arrays.equals(shown, texts(book.model))); i++) {
            shown = texts(book.model);
            screen = PageLayoutTest.draw(view);
        }
        String[] opened = shown;   // the book follows the stand-in's, which moves on each poll
        for (int i = 0; i < 100 && Arrays.equals(opened, texts(book.model)); i++) LogonTest.idle(1);
        assertTrue(Arrays.toString(opened), !Arrays.equals(opened, texts(book.model)));
        int[] b = book.absoluteBounds, sizes = PortfolioPagesTest.field(book, "renderSizes");
        assertEquals(0, ListTextTest.ink(screen, b[0], b[1], b[0] + b[2], b[1] + 2));   // no text cut at the top (the ask total)
        PageLayoutTest.assertTitleFieldUncut(screen, page);
        List<int[]> rows = new ArrayList<>();   // the levels' text rows in the price column: asks 5 to 1, then bids 1 to 5
        for (int y = b[1], top = -1; y <= b[1] + b[3]; y++) {
            boolean text = y < b[1] + b[3] && ListTextTest.ink(screen, b[0] + sizes[0], y, b[0] + sizes[0] + sizes[1], y + 1) > 0;
            if (text && top < 0) top = y;
            if (!text && top >= 0) rows.add(new int[] {top, y});
            top = text ? top : -1;
        }
        assertEquals(10, rows.size());
        for (int k = 0; k < 10; k++) {   // each number drawn whole in its cell
            for (int j = 0, x = b[0]; j < 3; x += sizes[j++]) {
                String text = shown[(k < 5 ? 4 - k : k) * 3 + j];
                if (text.equals("null") || text.isEmpty()) continue;   // no change: no text
                int[] inked = inked(screen, x, rows.get(k)[0], x + sizes[j], rows.get(k)[1]);
                assertTrue(text + " " + Arrays.toString(inked), inked[1] - inked[0] + 4 >= Font.charsWidthAt(j == 2 ? 6 : 0, 0, text.toCharArray()) && inked[0] > x);
            }
        }
        MenuTest.tapRow(view, "Trades");
        BarSeriesView trades = PortfolioPagesTest.field(page, "middlePane");
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        for (int i = 0; i < 100 && ((int) PortfolioPagesTest.field(trades, "cursor") == 0
                || (int) PortfolioPagesTest.field(trades, "cursor") != (int) PortfolioPagesTest.field(trades, "mark")); i++) LogonTest.idle(1);
        PriceLabel[] labels = PortfolioPagesTest.field(trades, "slotsByOrder");
        int[] order = PortfolioPagesTest.field(trades, "order");
        double newest = 0;   // the latest deal's time, hhmmss
        for (int i = 0; i < quote.count; i++) newest = Math.max(newest, quote.labelValues[0][i]);
        assertEquals((long) newest, labels[order[0]].volumeKey % 1000000);   // the top row (its key: the date, then the time)
        assertTrue(labels[order[0]].volumeKey >= labels[order[1]].volumeKey);
        screen = PageLayoutTest.draw(view);
        b = trades.absoluteBounds;
        assertEquals(0, ListTextTest.ink(screen, b[0], b[1] + b[3] - 3, b[0] + b[2], b[1] + b[3]));   // no row cut by the tab bar below
        long first = labels[order[firstRow(trades)]].volumeKey;
        LogonTest.drag(view, b[0] + b[2] / 2, b[1] + b[3] * 2 / 3, b[0] + b[2] / 2, b[1] + 10);   // up on the rows: the older trades
        int top = firstRow(trades), was = 0;
        while (labels[order[was]].volumeKey > first) was++;   // the row drawn first before, now (the stand-in's trades come in above)
        assertTrue(top + " " + was, top - was >= 3);
    }

    /** The row a deals view draws first (its rows newest first). */
    static int firstRow(BarSeriesView deals) throws Exception {
        int first = (int) PortfolioPagesTest.field(deals, "cursor") - (int) PortfolioPagesTest.field(deals, "mark") + (int) PortfolioPagesTest.field(deals, "scrolled");
        return Math.min(first, 48);
    }

    @Test
    public void securityPageShowsTheStandInsDayVolumeOnceTheDaysTradesHaveLoaded() throws Exception {
        View view = PageLayoutTest.start();
        BasePanel page = PageLayoutTest.symbolPage(view, "Security  ACME");
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        SplitView chart = PortfolioPagesTest.field(page, "leftPane");
        for (int i = 0; i < 100 && chart.lastSelected != quote; i++) LogonTest.idle(1);
        assertEquals(quote, chart.lastSelected);   // the day's deals and minute bars (sI) loaded, the chart drawn
        PageLayoutTest.draw(view);
        ShiftIndicator row = (ShiftIndicator) page.detailPanel.model;
        String shown = PageLayoutTest.text(row, 0, row.columnOf(7));   // the Volume row
        AppStart.screenshot(LogonTest.started.get(), "security-volume");
        List<String> volumes = new ArrayList<>();   // the stand-in's day volume after each of its ACME trades
        synchronized (standIn.server) {
            long sum = 0;
            for (Object t : ((List<?>) PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "symbols")).get("us:ACME"), "ticks")))
                volumes.add(String.valueOf(sum += (long) ((double[]) t)[2]));
        }
        List<String> latest = volumes.subList(volumes.size() - 3, volumes.size());   // now, or a poll or two ago
        assertTrue(shown + " " + latest, latest.contains(shown));
    }

    @Test
    public void optionsFromTheRowMenuShowTheChainsPricesForThePickedExpiry() throws Exception {
        View view = PageLayoutTest.start();
        BasePanel page = PageLayoutTest.symbolPage(view, "Options");   // ACME, a stock: its chain in the derivatives market
        Instrument root = null;
        for (int i = 0; i < 100 && (root == null || root.notes == null || root.notes.size() < 2); i++) {
            LogonTest.idle(1);
            root = (Instrument) Config.engine.getItem(Engine.internName("xr"), "ACME");
        }
        ChartRow expiry = PortfolioPagesTest.field(page, "rightLabel");   // its menu lists the expiries
        MenuTest.tapBar(view, expiry.absoluteBounds[0] + expiry.bounds[2] / 2);
        MenuTest.tapRow(view, (String) root.notes.get(1));
        ShiftIndicator grid = (ShiftIndicator) page.detailPanel.model;
        for (int i = 0; i < 100 && (grid.lockId != root.sortedIds[1] || grid.validCount < 5); i++) LogonTest.idle(1);
        assertEquals(root.sortedIds[1], grid.lockId);
        assertEquals("[0, 2, 10]", Arrays.toString(grid.ids));   // its layout me2cf.m_op: last, change and the strikes' symbols
        assertEquals(5, grid.validCount);   // five strikes
        int last = grid.columnOf(2);
        for (int i = 0; i < 100 && !(grid.getValueAt(0, last) > 0 && grid.getCachedValue(0, last) > 0); i++) LogonTest.idle(1);
        assertTrue(grid.getValueAt(0, last) > 0 && grid.getCachedValue(0, last) > 0);   // the call's and the put's last price
        String prices = prices(grid, last);   // they follow the stand-in's, which prices them from the moving underlying
        for (int i = 0; i < 300 && prices.equals(prices(grid, last)); i++) LogonTest.idle(1);
        assertTrue(prices, !prices.equals(prices(grid, last)));
        Bitmap screen = ListTextTest.draw();
        PageLayoutTest.assertTitleFieldUncut(screen, page);
        Component name = ((Dropdown) PortfolioPagesTest.field(page, "tableView")).tail;   // the symbol's name beside its field, whole
        int[] n = name.absoluteBounds, shown = inked(screen, n[0], n[1] + 4, n[0] + n[2], n[1] + n[3] - 4);
        assertTrue(name.getName2() + " " + Arrays.toString(shown), shown[1] - shown[0] + 4 >= Font.stringWidthAt(4, 0, name.getName2()));
        int[] e = expiry.absoluteBounds, label = inked(screen, e[0] + 2, e[1] + 4, e[0] + e[2] - Font.underlineY - 1, e[1] + e[3] - 4);
        assertTrue(expiry.getName2() + " " + Arrays.toString(label), label[1] - label[0] + 4 >= Font.stringWidthAt(4, 0, expiry.getName2()));   // the expiry whole, left of the label's arrow
        int[] b = page.detailPanel.absoluteBounds, sizes = PortfolioPagesTest.field(page.detailPanel, "renderSizes");
        int top = b[1] + page.detailPanel.rowHeight, middle = b[0] + (b[2] - sizes[0] >> 1);
        assertTrue(ListTextTest.ink(screen, b[0], top, middle, top + page.detailPanel.itemHeight) > 0);   // the call's prices, left of the symbol
        assertTrue(ListTextTest.ink(screen, middle + sizes[0], top, b[0] + b[2], top + page.detailPanel.itemHeight) > 0);   // the put's, right of it
        for (int r = 0, h = page.detailPanel.rowHeight; r < grid.validCount; r++) {   // each strike's symbol whole in its column (rows as high as the header)
            String symbol = PageLayoutTest.text(grid, r, grid.columnOf(0));
            int[] inked = inked(screen, middle, top + r * h, middle + sizes[0], top + (r + 1) * h);
            assertTrue(symbol + " " + Arrays.toString(inked), inked[1] - inked[0] + 4 >= Font.stringWidthAt(4, 0, symbol) && inked[1] < middle + sizes[0] - 2);
            assertTrue(sizes[0] + " " + symbol, Font.stringWidthAt(4, 0, symbol.replaceAll("\\d+$", "100")) + 4 < sizes[0]);   // and room for a strike of 100
        }
        int right = b[0] + b[2], change = grid.columnOf(10), bottom = top + page.detailPanel.rowHeight;
        LogonTest.drag(view, right - 20, top + page.detailPanel.rowHeight * 5 / 2, b[0] + 20);   // sideways on the rows (the grid is wider than the screen)
        screen = ListTextTest.draw();
        String call = PageLayoutTest.text(grid, 0, change), put = new String(grid.getCachedText(0, change)).replaceAll("[\\x00\\uffff].*", "");
        int[] calls = lastRun(screen, middle, top, bottom), puts = lastRun(screen, right, top, bottom);
        assertTrue(call + " " + Arrays.toString(calls), calls[1] < middle - 1 && calls[1] - calls[0] + 4 >= Font.stringWidthAt(4, 0, call));   // the call's change whole, left of the symbols
        assertTrue(put + " " + Arrays.toString(puts), puts[1] < right - 1 && puts[1] - puts[0] + 4 >= Font.stringWidthAt(4, 0, put));   // the put's at the right edge
    }

    /** The calls' and puts' prices in a column of the options grid, row by row. */
    static String prices(ShiftIndicator grid, int column) {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < grid.validCount; r++) b.append(grid.getValueAt(r, column)).append('/').append(grid.getCachedValue(r, column)).append(' ');
        return b.toString();
    }

    /** The texts of the book's ten levels, three columns each. */
    static String[] texts(MoveHistory book) {
        String[] t = new String[30];
        for (int i = 0; i < 30; i++) t[i] = String.valueOf(PageLayoutTest.text(book, i / 3, i % 3));
        return t;
    }

    /** The first and last column of the run of text (gaps under 4 pixels) that ends nearest left of x in the rows y0..y1. */
    static int[] lastRun(Bitmap screen, int x, int y0, int y1) {
        int[] r = {-1, -1};
        for (int c = x - 1, gap = 0; c >= 0 && gap < 4; c--) {
            boolean text = ListTextTest.ink(screen, c, y0, c + 1, y1) > 0;
            r[1] = text && r[1] < 0 ? c : r[1];
            r[0] = text ? c : r[0];
            gap = r[1] < 0 || text ? 0 : gap + 1;
        }
        return r;
    }

    /** The first and last column holding text pixels in the rectangle, -1 and -1 for none. */
    static int[] inked(Bitmap screen, int x0, int y0, int x1, int y1) {
        int[] r = {-1, -1};
        for (int x = x0; x < x1; x++) {
            if (ListTextTest.ink(screen, x, y0, x + 1, y1) > 0) {
                r[0] = r[0] < 0 ? x : r[0];
                r[1] = x;
            }
        }
        return r;
    }
}
