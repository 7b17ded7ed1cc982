package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarania.and.BarSeriesView;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.Instrument;
import com.quarania.and.ListMenu;
import com.quarania.and.ListTables;
import com.quarania.and.MoveHistory;
import com.quarania.and.PriceLevelPanel;
import com.quarania.and.ShiftIndicator;
import com.quarania.and.SplitView;
import com.quarania.pub.BrowserPanel;
import com.quarania.pub.SymbolPage;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * After logon a symbol's menu (rowNames[1]) opens its pages: the first entry the security page VD, with the quote, the
 * intraday chart, the book five levels a side and the day's trades from the stand-in; the options entry the grid VO of
 * a derivatives symbol's option chain, whose notes (the expiries) pick the calls it shows, each with its put and their
 * quotes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityPageTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void symbolOpensItsPageWithQuoteDepthAndTrades() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        Config.runAction(null, ListTables.rowNames[1][2], quote, null, null, false, true, false);
        Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        assertTrue(String.valueOf(page), page instanceof BrowserPanel && page.parentWidget == Config.rootScreen);
        MoveHistory book = ((PriceLevelPanel) PortfolioPagesTest.field(page, "footerPane")).detailPanel.model;
        for (int i = 0; i < 100 && (quote.rankedValues == null || (int) PortfolioPagesTest.field(PortfolioPagesTest.field(page, "middlePane"), "visibleCount") == 0); i++) LogonTest.idle(1);
        assertEquals(quote, PortfolioPagesTest.field(page, "currentItem"));
        assertEquals(quote, ((SplitView) PortfolioPagesTest.field(page, "leftPane")).lastSelected);   // the intraday chart
        assertEquals(10, book.validCount);   // the book's five asks and five bids, best ask first
        assertTrue(book.getValueAt(0, 1) > book.getValueAt(5, 1) && book.getValueAt(5, 1) > book.getValueAt(9, 1));
        assertTrue((int) PortfolioPagesTest.field(PortfolioPagesTest.field(page, "middlePane"), "visibleCount") > 0);   // the day's trades
    }

    @Test
    public void optionsPageKeepsThePickedExpiry() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        Instrument root = null;
        for (int i = 0; i < 100 && root == null; i++) {
            LogonTest.idle(1);
            root = (Instrument) Config.engine.getItem(Engine.internName("xr"), "ACME");
        }
        Config.runAction(null, ListTables.rowNames[1][6], root, null, null, false, true, false);   // the menu's options entry
        SymbolPage page = (SymbolPage) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        for (int i = 0; i < 100 && (root.notes == null || root.notes.size() < 2); i++) LogonTest.idle(1);
        ShiftIndicator grid = (ShiftIndicator) page.detailPanel.model;
        assertEquals(root.sortedIds[0], grid.lockId);   // the first expiry's calls, until one is picked
        ListMenu notes = (ListMenu) page.findChild((Component) PortfolioPagesTest.field(page, "rightLabel"));   // the expiries, as the label opens them
        page.onKeyDown(new Event(notes, 1, null, (String) root.notes.get(1)));   // the menu's pick of the second
        LogonTest.idle(5);
        assertEquals(root.sortedIds[1], grid.lockId);   // the grid keeps the picked expiry
        assertEquals(5, grid.validCount);   // its five strikes
        int last = grid.columnOf(2);
        assertTrue(grid.getValueAt(0, last) > 0 && grid.getCachedValue(0, last) > 0);   // the call's and the put's last price
        assertEquals(root.notes.get(1), ((Component) PortfolioPagesTest.field(page, "rightLabel")).getName2());
        android.graphics.Bitmap screen = ListTextTest.draw();   // the strikes' symbols in the middle column, drawn from its left edge
        int[] b = page.detailPanel.absoluteBounds;
        int middle = b[0] + (b[2] - ((int[]) PortfolioPagesTest.field(page.detailPanel, "renderSizes"))[0] >> 1);
        int top = b[1] + page.detailPanel.rowHeight;   // its rows are as high as its header
        assertTrue(ListTextTest.ink(screen, middle, top, middle + 12, top + page.detailPanel.rowHeight) > 0);
    }
}
