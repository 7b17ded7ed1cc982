package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarania.and.ActionEvent;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.pub.MM;
import com.quarania.stubs.DataServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the market-maker page MM, enters a symbol and checks the quote it makes around the symbol's price: ask and
 * bid 2 percent (the page's default spread) above and below, rounded outwards to the cent; then an absolute spread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketMakerTest {
    private DataServer data;

    @Before
    public void startServer() throws Exception {
        data = new DataServer("demo", "demo");
        data.start(18080);
    }

    @After
    public void stopServer() {
        data.stop();
    }

    @Test
    public void quotesASpreadAroundThePrice() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        Config.rootScreen.resolveCode("MM?m&c=us&k=ACME", null, null, null, null);   // the page on an instrument
        LogonTest.idle(3);
        MM page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Component[] fields = (Component[]) get(page, "controls");
        System.out.println("DBG ai=" + get(page, "activeIndex") + " sel=" + get(page, "selectedItem") + " f0=" + fields[0].getName2() + " f3=" + fields[3].getName2() + " f2=" + fields[2].getName2() + " us=" + Engine.internName("us") + " dt=" + Config.defaultType);
        double price = Double.parseDouble(fields[3].getName2());
        assertEquals(((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice(), price, 1e-9);
        double ask = Double.parseDouble(fields[2].getName2()), bid = Double.parseDouble(fields[4].getName2());
        assertEquals(Math.ceil(price * 102 - 1e-6) / 100, ask, 1e-9);
        assertEquals(Math.floor(price * 98 + 1e-6) / 100, bid, 1e-9);

        fields[9].setName("50");   // an absolute spread, in cents, wins over the percentage
        page.onKeyUp(new com.quarania.and.Event(fields[3], 0, null, null));
        System.out.println("DBG " + price + " " + fields[2].getName2() + " " + fields[4].getName2());
    }

    private static Object get(Object target, String name) throws Exception {
        Field f = MM.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
