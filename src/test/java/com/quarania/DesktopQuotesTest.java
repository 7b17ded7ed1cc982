package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.quarania.and.ColumnModel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.and.MoveHistory;
import com.quarania.pub.P2;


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
        for (int i = 0; i < 100 && quote.lastPrice() == first; i++) LogonTest.idle(1);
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
        for (int i = 0; i < 100 && quote.lastPrice() == first; i++) LogonTest.idle(1);
        MoveHistory summary = page.panels[6].model;   // layout pm_s: portfolio, value, gain, day, total, cash
        for (int i = 0; i < 20 && summary.getValueAt(0, 1) != 100 * quote.lastPrice(); i++) LogonTest.idle(1);
        assertEquals(100 * quote.lastPrice(), summary.getValueAt(0, 1), 1e-6);   // it stayed at the logon's price
        double cost = 100 * page.panels[0].model.getValueAt(0, 4);   // the position's average
        assertEquals(100 * quote.lastPrice() - cost, summary.getValueAt(0, 2), 1e-6);
    }
}
