package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.AppConstants;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Event;
import com.quarania.and.Instrument;
import com.quarania.pub.MM;
import com.quarania.stubs.BrokerServer;

import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the market-maker page MM on an instrument and an account, as its page code names them, and checks the quote it
 * makes around the instrument's price: ask and bid 2 percent (the page's default spread) above and below, on the cent;
 * then with an absolute spread; then the quote with both sides' sizes asks to be confirmed with both prices, and once
 * confirmed the dialog tells that there is no broker connection (no broker answers). With the broker stand-in on, the
 * quote reaches it, the saved settings come back when the page opens again, and maximize keeps the app running.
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

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")   // the settings' Save shows below the quote
    public void theQuoteReachesTheBrokerItsSettingsComeBackAndMaximizeKeepsTheApp() throws Exception {
        BrokerServer broker = new BrokerServer("demo", "demo", "DEMO1001");
        broker.start(18081);
        try {
            LogonTest.logon("demo", "demo", "ACME");
            View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
            MenuTest.openPage(view, "Market maker");   // the page starts the broker session
            for (int i = 0; i < 100 && Config.engine.getItem(9, "DEMO1001") == null; i++) LogonTest.idle(1);
            assertNotNull("the broker's account", Config.engine.getItem(9, "DEMO1001"));
            Config.rootScreen.resolveCode("MM?m&c=us&k=ACME&p=DEMO1001", null, null, null, null);   // on the broker's account
            LogonTest.idle(3);
            MM page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
            Component[] fields = (Component[]) PortfolioPagesTest.field(page, "controls");
            fields[1].setName("200");
            fields[5].setName("200");
            MenuTest.tap(view, "Quote");
            Object[] popups = (Object[]) PortfolioPagesTest.field(Config.rootScreen, "popups");
            DialogPanel confirm = (DialogPanel) popups[(Integer) PortfolioPagesTest.field(Config.rootScreen, "popupCount") - 1];
            String text = (String) PortfolioPagesTest.field(confirm, "labelText");
            assertTrue(text, text.startsWith("DEMO1001|"));   // the portfolio (it named the market gb)
            confirm.onTouch(new ActionEvent(((Object[]) PortfolioPagesTest.field(confirm, "items"))[0], 0, null, 0));
            List<?> reports = PortfolioPagesTest.field(broker, "reports");
            for (int i = 0; i < 50 && reports.isEmpty(); i++) LogonTest.idle(1);
            assertTrue(((String[]) reports.get(0))[2].contains("55=ACME"));   // it answered No Broker connection

            fields[7].setName("300");   // the settings: minimum size, spread percent, spread
            fields[8].setName("3");
            fields[9].setName("40");
            MenuTest.tap(view, "Save");
            MenuTest.openPage(view, "Desktop");
            Config.rootScreen.resolveCode("MM?m&c=us&k=ACME&p=DEMO1001", null, null, null, null);
            LogonTest.idle(3);
            page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
            fields = (Component[]) PortfolioPagesTest.field(page, "controls");
            assertEquals("300 3 40", fields[7].getName2() + " " + fields[8].getName2() + " " + fields[9].getName2());

            Component maximize = ((Component[]) PortfolioPagesTest.field(page, "buttons"))[4];
            MenuTest.brightness(view);
            LogonTest.touch(view, maximize.absoluteBounds[0] + maximize.absoluteBounds[2] / 2, maximize.absoluteBounds[1] + maximize.absoluteBounds[3] / 2);
            assertFalse(LogonTest.started.get().isFinishing());   // it ended the app
        } finally {
            Config.stopBroker();
            broker.stop();
        }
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
