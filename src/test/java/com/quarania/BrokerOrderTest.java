package com.quarania;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.quarania.and.ActionEvent;
import com.quarania.and.Config;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Order;
import com.quarania.and.Portfolio;
import com.quarania.and.TradePanel3;
import com.quarania.pub.P2;
import com.quarania.stubs.BrokerServer;
import com.quarania.stubs.DataServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Logs on, opens the trade session bar of P2 (which starts the broker session of l_exbrlist against the broker
 * stand-in), sends a limit buy from its order ticket and confirms it: the stand-in fills it, and the fill comes back
 * into the account's records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrokerOrderTest {
    private DataServer data;
    private BrokerServer broker;

    @Before
    public void startServers() throws Exception {
        data = new DataServer("demo", "demo");
        data.start(18080);
        broker = new BrokerServer("demo", "demo", "DEMO1001");
        broker.start(18081);
    }

    @After
    public void stopServers() {
        if (Config.broker != null) {
            Config.broker.setEnabled(false);
            Config.broker = null;   // the app's statics outlive the test
        }
        broker.stop();
        data.stop();
    }

    @Test
    public void orderFromTheTicketIsFilledByTheBroker() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        assertTrue("logged on", Config.rootScreen.getState() != -1);
        Config.rootScreen.resolveCode("P2?p", null, null, null, null);
        LogonTest.idle(5);
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        page.setCaption("oB");   // the trade session bar goes live: the broker session starts
        Portfolio account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            LogonTest.idle(1);
            account = (Portfolio) Config.engine.getItem(9, "DEMO1001");
        }
        assertNotNull("broker account", account);

        TradePanel3 ticket = (TradePanel3) get(page, P2.class, "session2");
        ticket.switchPortfolio(Config.indexFor(account, 0));
        ticket.showItem(Config.engine.getItem(Engine.internName("us"), "ACME"), "B", false);
        ticket.setItemText(1, "5");
        ticket.setItemText(3, "100000");   // a buy limit far above the market: filled at once
        ticket.onTouch(new ActionEvent(ticket.switchButton, 0, null, 0));
        LogonTest.idle(2);
        DialogPanel confirm = (DialogPanel) ((Object[]) get(Config.rootScreen, Config.rootScreen.getClass(), "popups"))[
                (Integer) get(Config.rootScreen, Config.rootScreen.getClass(), "popupCount") - 1];
        confirm.onTouch(new ActionEvent(((Object[]) get(confirm, DialogPanel.class, "items"))[0], 0, null, 0));

        Order fill = null;
        for (int i = 0; i < 100 && fill == null; i++) {
            LogonTest.idle(1);
            for (int j = 0; account.sellOrders != null && j < account.sellOrders.size(); j++) {
                Order o = (Order) account.sellOrders.getAt(j);
                if (o != null && "ACME".equals(o.getText(4)) && "B".equals(o.getText(2))) fill = o;
            }
        }
        assertNotNull("fill reported", fill);
        assertTrue(fill.getValue(5) == 5 && fill.getValue(6) > 0 && fill.getValue(6) < 100000);
        boolean listed = false;
        for (int j = 0; account.mainList != null && j < account.mainList.size(); j++) {
            Order o = (Order) account.mainList.getAt(j);
            listed |= o != null && "ACME".equals(o.getText(4));
        }
        assertTrue("order listed", listed);
    }

    private static Object get(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
