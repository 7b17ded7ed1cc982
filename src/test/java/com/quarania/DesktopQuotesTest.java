package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ChartRow;
import com.quarania.and.ColorTone;
import com.quarania.and.ColumnModel;
import com.quarania.and.Component;
import com.quarania.and.Controller;
import com.quarania.and.DropdownList;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.and.MoveHistory;
import com.quarania.and.Skin;
import com.quarania.pub.P2;


import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * After logon the desktop opens its page P2, bound to the stand-in's column specs; its position list shows the
 * account's holding (ACME, its first fill) at the quote's price, which the next poll moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopQuotesTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void logonOpensP2AndThePollMovesThePrices() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        assertTrue(String.valueOf(page), page instanceof P2 && page.parentWidget == Config.rootScreen);
        assertTrue(((P2) page).panels[0].model instanceof ColumnModel);   // bound by openRequest's 'p' code
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double first = quote.lastPrice();
        assertTrue(first > 0);
        // Under load the stand-in's polls come 3-6 s apart, and a move rounded to cents may leave the price as it was.
        for (int i = 0; i < 300 && quote.lastPrice() == first; i++) LogonTest.idle(1);
        assertNotEquals(first, quote.lastPrice(), 0.0);
        MoveHistory list = ((P2) page).panels[0].model;   // layout pm_p: symbol, last, trend, quantity, average
        for (int i = 0; i < 20 && list.getValueAt(0, 1) != quote.lastPrice(); i++) LogonTest.idle(1);   // its next refresh
        assertEquals(1, list.validCount);
        assertEquals("ACME", new String(list.getTextAt(0, 0)).trim());
        assertEquals(quote.lastPrice(), list.getValueAt(0, 1), 0.0);
    }

    @Test
    public void theSummarysValueAndGainFollowThePolledPrice() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double first = quote.lastPrice();
        for (int i = 0; i < 300 && quote.lastPrice() == first; i++) LogonTest.idle(1);
        MoveHistory summary = page.panels[6].model;   // layout pm_s: portfolio, value, gain, day, total, cash
        for (int i = 0; i < 20 && summary.getValueAt(0, 1) != 100 * quote.lastPrice(); i++) LogonTest.idle(1);
        assertEquals(100 * quote.lastPrice(), summary.getValueAt(0, 1), 1e-6);   // it stayed at the logon's price
        double cost = 100 * page.panels[0].model.getValueAt(0, 4);   // the position's average
        assertEquals(100 * quote.lastPrice() - cost, summary.getValueAt(0, 2), 1e-6);
    }

    /** The account's fill of today is listed in P2's Trades tab with its time, and its position counts it once. */
    @Test
    public void tradesTabListsTheDaysFill() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        MenuTest.tapRow(view, "Trades");
        MoveHistory trades = page.panels[3].model;   // layout pm_4: symbol, side, quantity, price, ...
        for (int i = 0; i < 50 && (trades == null || trades.validCount == 0); i++) {
            LogonTest.idle(1);
            trades = page.panels[3].model;
        }
        assertEquals(1, trades.validCount);
        assertEquals("ACME", new String(trades.getTextAt(0, 0)).trim());
        assertEquals(100, trades.getValueAt(0, 2), 0.0);
        int time = 0;
        while (!"Time".equals(trades.getLabel(time))) time++;
        String at = PageLayoutTest.text(trades, 0, time);
        assertTrue(at, String.valueOf(at).matches("\\d\\d:\\d\\d:\\d\\d"));   // the fill's time of day
        assertEquals(100, page.panels[0].model.getValueAt(0, 3), 0.0);   // the position: the fill once
    }

    /**
     * On the 320-px screen P2's title bar reads the account's name whole in the navigator's row, and the order strip's
     * entries, the navigator's search button, rows and the menu button lie apart inside the bar, each tapped where drawn.
     */
    @Test
    public void titleBarReadsTheAccountsNameWholeAndItsPartsApart() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Controller nav = PortfolioPagesTest.field(page, "navigator");
        ChartRow name = nav.textRow;
        for (int i = 0; i < 100 && !"acct_1001 - USD".equals(name.getName2()); i++) LogonTest.idle(1);   // the account's answer: the logon waits for a quote, which may be an earlier test's
        assertEquals("acct_1001 - USD", name.getName2());
        // The row writes its name from doubleHeight in, left of its arrow box (underlineY wide).
        assertTrue(Font.doubleHeight + Font.stringWidthAt(name.alphaLevel, 0, name.getName2()) + Font.underlineY <= name.bounds[2]);
        int bar = Config.rootScreen.getViewport()[1];
        List<int[]> parts = new ArrayList<>();
        for (String entry : new String[] {"Buy", "Sell", "Cover", "Short", "Good"}) {
            HitSpot spot = PageLayoutTest.spot(view, s -> s.owner instanceof DropdownList && entry.equals(((DropdownList) s.owner).getItemText(s.id)));
            parts.add(new int[] {spot.left, spot.top, spot.width, spot.height});
        }
        for (Component part : new Component[] {nav.leftRow, nav.textRow, nav.sideRow, PortfolioPagesTest.field(page, "scroller")}) {
            HitSpot spot = Config.rootScreen.getCell(part.absoluteBounds[0] + part.bounds[2] / 2, part.absoluteBounds[1] + part.bounds[3] / 2);
            assertTrue(spot != null && spot.owner == part);   // tapped where drawn
            parts.add(part.getAbsoluteBounds());
        }
        for (int i = 0; i < parts.size(); i++) {
            int[] a = parts.get(i);
            assertTrue(a[0] >= 0 && a[1] >= 0 && a[0] + a[2] <= view.getWidth() && a[1] + a[3] <= bar);
            for (int j = 0; j < i; j++) {
                int[] b = parts.get(j);
                assertTrue(i + " over " + j, a[0] >= b[0] + b[2] || b[0] >= a[0] + a[2] || a[1] >= b[1] + b[3] || b[1] >= a[1] + a[3]);
            }
        }
    }

    /** The values' pie, swiped to under the positions, writes its slices' shares inside the pie, none off the left edge. */
    @Test
    public void piesSharesLieInsideThePie() throws Exception {
        View view = swipeBoards(1);   // the side list's first board: the pie
        ChartRow board = PortfolioPagesTest.field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "playerBoard");
        assertEquals(0, board.bounds[0]);
        Bitmap screen = PageLayoutTest.draw(view);
        int label = ColorTone.contrastOf(Skin.active.dark ? 12294400 : 6702080), edge = 0, inside = 0;   // the cash slice's
        for (int r = board.absoluteBounds[1]; r < board.absoluteBounds[1] + board.bounds[3]; r++) {
            for (int c = 0; c < view.getWidth() / 2; c++) {
                boolean text = (screen.getPixel(c, r) & 0xffffff) == label;
                edge += text && c < 4 ? 1 : 0;
                inside += text ? 1 : 0;
            }
        }
        assertTrue("share written", inside > 0);
        assertEquals("at the left edge", 0, edge);
    }

    /**
     * The gains board, swiped to past the pie, shows the holding's day change as it comes with the prices (it was built
     * once, empty), and its bar ends inside the screen.
     */
    @Test
    public void gainsBoardShowsTheChangeWithinTheScreen() throws Exception {
        View view = swipeBoards(2);   // past the pie: the gains
        ChartRow board = PortfolioPagesTest.field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "opponentBoard");
        assertEquals(0, board.bounds[0]);
        for (int i = 0; i < 300 && !isChange(board); i++) LogonTest.idle(1);   // the prices move on each poll
        assertTrue(String.valueOf(board.dataSet == null ? null : board.dataSet.getLabel(0)), isChange(board));
        Bitmap screen = PageLayoutTest.draw(view);
        int background = screen.getPixel(1, board.absoluteBounds[1] + 1), bar = 0;
        for (int r = board.absoluteBounds[1]; r < board.absoluteBounds[1] + board.bounds[3]; r++) {
            for (int c = view.getWidth() / 2; c < view.getWidth(); c++) bar += screen.getPixel(c, r) != background ? 1 : 0;
            assertEquals("at the right edge", background, screen.getPixel(view.getWidth() - 1, r));
        }
        assertTrue("bar drawn", bar > 0);
    }

    /** Logs on, and swipes P2's side list under the positions on by the given number of boards; the screen's view. */
    static View swipeBoards(int boards) throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        int y = page.panels[6].absoluteBounds[1] + page.panels[6].bounds[3] / 2;
        for (int i = 0; i < boards; i++) LogonTest.drag(view, view.getWidth() - 20, y, view.getWidth() / 2);
        return view;
    }

    /** True when the board's first label is a day change other than zero ("-0.53%"). */
    private static boolean isChange(ChartRow board) {
        String label = board.dataSet == null ? null : board.dataSet.getLabel(0);
        return label != null && label.endsWith("%") && !label.matches("-?[0.]*%");
    }
}
