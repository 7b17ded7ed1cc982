package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarania.and.ActionEvent;
import com.quarania.and.AppConstants;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.Instrument;
import com.quarania.pub.MM;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the market-maker page MM on an instrument and an account, as its page code names them, and checks the quote it
 * makes around the instrument's price: ask and bid 2 percent (the page's default spread) above and below, on the cent;
 * then with an absolute spread; then the quote with both sides' sizes asks to be confirmed with both prices, and once
 * confirmed the dialog tells that no broker session is open (the trade session bar is not live).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketMakerTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void quotesASpreadAroundThePrice() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        Config.rootScreen.resolveCode("MM?m&c=us&k=ACME&p=acct_" + Config.userId, null, null, null, null);   // on an instrument and account
        LogonTest.idle(3);
        MM page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Component[] fields = (Component[]) PortfolioPagesTest.field(page, "controls");
        double price = Double.parseDouble(fields[3].getName2());   // the base: the last price
        assertEquals(((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice(), price, 1e-9);
        assertQuote(fields, price * 1.02, price * 0.98);   // the page's default spread: 2 percent

        fields[9].setName("50");   // an absolute spread, in cents, wins over the percentage
        page.onKeyUp(new Event(fields[9], 0, null, null));
        assertQuote(fields, price + 0.5, price - 0.5);

        fields[1].setName("200");   // the sizes of both sides
        fields[5].setName("200");
        page.onTouch(new ActionEvent(((Component[]) PortfolioPagesTest.field(page, "buttons"))[0], 0, null, 0));   // quote: asks to confirm
        LogonTest.idle(2);
        Object[] popups = (Object[]) PortfolioPagesTest.field(Config.rootScreen, "popups");
        DialogPanel confirm = (DialogPanel) popups[(Integer) PortfolioPagesTest.field(Config.rootScreen, "popupCount") - 1];
        String text = (String) PortfolioPagesTest.field(confirm, "labelText");
        assertTrue(text, text.contains(fields[2].getName2()) && text.contains(fields[4].getName2()));
        confirm.onTouch(new ActionEvent(((Object[]) PortfolioPagesTest.field(confirm, "items"))[0], 0, null, 0));   // confirmed: no broker session
        assertEquals(AppConstants.messageTexts[11], ((String[]) PortfolioPagesTest.field(confirm, "itemLabel"))[0]);
    }

    /** Ask and bid are shown on the cent nearest to the expected prices. */
    private static void assertQuote(Component[] fields, double ask, double bid) {
        double shownAsk = Double.parseDouble(fields[2].getName2()), shownBid = Double.parseDouble(fields[4].getName2());
        assertEquals(ask, shownAsk, 0.005);
        assertEquals(bid, shownBid, 0.005);
        assertEquals(Math.rint(shownAsk * 100), shownAsk * 100, 1e-6);
        assertEquals(Math.rint(shownBid * 100), shownBid * 100, 1e-6);
    }
}
