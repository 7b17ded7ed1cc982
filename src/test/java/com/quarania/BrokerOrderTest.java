package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.quarania.and.ActionEvent;
import com.quarania.and.ColumnModel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.and.ListPainterBase;
import com.quarania.and.ListTables;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.Portfolio;
import com.quarania.and.TradeOrder;
import com.quarania.and.TradePanel3;
import com.quarania.pub.FX;
import com.quarania.pub.MM;
import com.quarania.pub.P2;
import com.quarania.stubs.BrokerServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Logs on, opens the trade session bar of P2 (which starts the broker session of l_exbrlist against the broker
 * stand-in). A zero quantity is refused; a limit buy below the market is sent from the order ticket, changed
 * (cancel/replace) through the order's change action and cancelled through its cancel action, each confirmed; every
 * state comes back from the stand-in into the account's order book, which the order page FX shows too. Logoff ends
 * the broker session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrokerOrderTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();
    private BrokerServer broker;

    @Before
    public void startBroker() throws Exception {
        broker = new BrokerServer("demo", "demo", "DEMO1001");
        broker.start(18081);
    }

    @After
    public void stopBroker() {
        Config.stopBroker();   // the app's statics outlive the test
        broker.stop();
    }

    @Test
    public void orderIsPlacedChangedAndCancelledAtTheBroker() throws Exception {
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

        TradePanel3 ticket = (TradePanel3) PortfolioPagesTest.field(page, "session2");
        ticket.switchPortfolio(Config.indexFor(account, 0));
        ticket.showItem(Config.engine.getItem(Engine.internName("us"), "ACME"), "B", false);
        ticket.setItemText(1, "0");
        ticket.onTouch(new ActionEvent(ticket.switchButton, 0, null, 0));
        assertNull("a zero quantity is refused", ticket.pendingRequest);

        ticket.setItemText(1, "5");
        ticket.setItemText(3, "1");   // a buy limit far below the market: it rests in the book
        send(ticket);
        Order placed = await(account, "B", 5, 1);

        Config.runAction(page, "C", placed, null, null, false, false, false);   // the order's change action
        ticket.setItemText(1, "7");
        ticket.setItemText(3, "2");
        send(ticket);
        await(account, "C", 7, 2);

        TradePanel3.appendOrderRows(placed, page, page.owner, 0);   // the order's cancel action
        confirm();
        await(account, "D", 7, 2);

        Config.rootScreen.resolveCode("FX?f", null, null, null, null);   // the order page: its order book shows it too
        LogonTest.idle(3);
        FX orders = (FX) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        OrderList book = (OrderList) ((ColumnModel) ((ListPainterBase) PortfolioPagesTest.field(orders, "detailPanel")).model).resolveSource();
        assertTrue("cancel in the order page's book", find(book, "D", 7, 2) != null);

        Config.rootScreen.logoff();   // logoff ends the broker session
        LogonTest.idle(3);
        assertNull(Config.broker);
        assertTrue(((List<?>) PortfolioPagesTest.field(broker, "sessions")).isEmpty());
    }

    /**
     * A market maker's quote, placed at the broker and started on MM, follows the market: once a trade comes at a moved
     * price, the re-priced quote goes to the data server as a confirmed order (order?A=Confirm), which places it.
     */
    @Test
    public void startedQuoteIsPlacedAtTheDataServerWhenThePriceMoves() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        P2 desktop = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        desktop.setCaption("oB");   // the broker session
        for (int i = 0; i < 100 && Config.engine.getItem(9, "DEMO1001") == null; i++) LogonTest.idle(1);
        Config.rootScreen.resolveCode("MM?m&c=us&k=ACME&p=acct_" + Config.userId, null, null, null, null);
        LogonTest.idle(3);
        MM page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        Component[] buttons = PortfolioPagesTest.field(page, "buttons");
        fields[1].setName("200");   // both sides' sizes
        fields[5].setName("200");
        fields[12].setName("0");   // any move of the price re-prices the quote
        page.onTouch(new ActionEvent(buttons[0], 0, null, 0));   // place: asks to confirm
        confirm();
        LogonTest.idle(5);
        page.onTouch(new ActionEvent(buttons[3], 0, null, 0));   // start the quote
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double base = TradeOrder.find(quote.typeIndex, "ACME").source.getValue(35);
        for (int i = 0; i < 300 && Math.abs(quote.lastPrice() - base) < 0.005; i++) LogonTest.idle(1);
        Config.runAction(null, ListTables.rowNames[1][2], quote, null, null, false, true, false);   // its trades come
        Map<?, ?> users = PortfolioPagesTest.field(standIn.server, "users");
        List<?> orders = PortfolioPagesTest.field(users.get("demo"), "orders");
        for (int i = 0; i < 100 && orders.size() < 2; i++) LogonTest.idle(1);   // the account's filled buy, the quote
        assertTrue(orders.size() > 1);
        Object placed = orders.get(orders.size() - 1);
        assertEquals("ACME", PortfolioPagesTest.field(placed, "symbol"));
        assertEquals(200.0, (double) PortfolioPagesTest.field(placed, "qty"), 0);
    }
    /** Sends the ticket's order and confirms it once the ticket is free again. */
    private static void send(TradePanel3 ticket) throws Exception {
        for (int i = 0; i < 100 && ticket.pendingRequest != null; i++) LogonTest.idle(1);
        ticket.onTouch(new ActionEvent(ticket.switchButton, 0, null, 0));
        confirm();
    }

    private static void confirm() throws Exception {
        LogonTest.idle(2);
        DialogPanel dialog = (DialogPanel) ((Object[]) PortfolioPagesTest.field(Config.rootScreen, "popups"))[
                (Integer) PortfolioPagesTest.field(Config.rootScreen, "popupCount") - 1];
        dialog.onTouch(new ActionEvent(((Object[]) PortfolioPagesTest.field(dialog, "items"))[0], 0, null, 0));
    }

    /** Waits for the account's order book to show an ACME entry of the type, quantity and price. */
    private static Order await(Portfolio account, String type, double qty, double price) throws Exception {
        for (int i = 0; i < 100; i++) {
            LogonTest.idle(1);
            Order o = find(account.mainList, type, qty, price);
            if (o != null) return o;
        }
        throw new AssertionError("no " + type + " " + qty + " at " + price + " in the order book");
    }

    private static Order find(OrderList book, String type, double qty, double price) {
        for (int j = 0; book != null && j < book.size(); j++) {
            Order o = (Order) book.getAt(j);
            if (o != null && "ACME".equals(o.getText(4)) && type.equals(o.getText(2)) && o.getValue(5) == qty && o.getValue(6) == price) return o;
        }
        return null;
    }
}
