package com.quarania;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.quarania.and.ColumnModel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.pub.P2;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** After logon the desktop opens its page P2, bound to the stand-in's column specs; the next poll moves the quotes. */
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
    }
}
