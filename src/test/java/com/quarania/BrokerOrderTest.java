package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.ChartRow;
import com.quarania.and.ColumnModel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.and.HitSpot;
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

import java.util.ArrayList;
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
 * state comes back from the stand-in into the account's order book, which the order page FX shows too; there a tapped
 * order is changed, and one picked in its row menu withdrawn, at the broker. Logoff ends the broker session.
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
        Portfolio account = startBroker(page);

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
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MM page = MarketMakerTest.openOn(view, "ACME");   // on the account the page offers
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        MarketMakerTest.type(view, fields[1], "200");   // both sides' sizes
        MarketMakerTest.type(view, fields[5], "200");
        MarketMakerTest.type(view, fields[12], "0");   // any move of the price re-prices the quote
        MarketMakerTest.tapLabelled(view, "Quote");   // place: asks to confirm
        MarketMakerTest.tapLabelled(view, "Ok");
        LogonTest.idle(5);
        MarketMakerTest.tapLabelled(view, "Start");   // start the quote
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double base = TradeOrder.find(quote.typeIndex, "ACME").source.getValue(35);
        for (int i = 0; i < 300 && Math.abs(quote.lastPrice() - base) < 0.005; i++) LogonTest.idle(1);
        MenuTest.openPage(view, "Desktop");   // its trades come: its security page, from its row on the desktop
        MenuTest.pressFirstRow(view);
        MenuTest.tapRow(view, "Security  ACME");
        Map<?, ?> users = PortfolioPagesTest.field(standIn.server, "users");
        List<?> orders = PortfolioPagesTest.field(users.get("demo"), "orders");
        for (int i = 0; i < 100 && orders.size() < 2; i++) LogonTest.idle(1);   // the account's filled buy, the quote
        assertTrue(orders.size() > 1);
        Object placed = orders.get(orders.size() - 1);
        assertEquals("ACME", PortfolioPagesTest.field(placed, "symbol"));
        assertEquals(200.0, (double) PortfolioPagesTest.field(placed, "qty"), 0);
    }

    @Test
    public void theOrderPageListsTheOpenOrder() throws Exception {
        Order placed = placeOpenOrder();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(rowOf(view, openOrderPage(view, placed), placed) >= 0);   // its book kept none of them
    }

    /**
     * A tap on the open order's row in the order page selects it, and its Change beside the list, confirmed, replaces
     * the order at the broker (the stand-in's book holds it under a new order id).
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h600dp")   // the page's side column is laid out for a wide screen
    public void theOrderPageChangesTheTappedOrderAtTheBroker() throws Exception {
        Order placed = placeOpenOrder();
        String first = PortfolioPagesTest.field(restingOrders().get(0), "orderId");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        FX orders = openOrderPage(view, placed);
        int row = rowOf(view, orders, placed);
        LogonTest.touch(view, view.getWidth() / 2, row);
        LogonTest.idle(5);
        tap(view, ((ChartRow[]) PortfolioPagesTest.field(orders, "actionButtons"))[4]);   // Change
        tapOk(view);
        List<?> book = restingOrders();
        for (int i = 0; i < 100 && (book.size() != 1 || first.equals(PortfolioPagesTest.field(book.get(0), "orderId"))); i++) {
            LogonTest.idle(1);
            book = restingOrders();
        }
        assertEquals(1, book.size());
        assertTrue("replaced", !first.equals(PortfolioPagesTest.field(book.get(0), "orderId")));
    }

    /**
     * A long press on the open order's row opens its menu; its Cancel, confirmed, withdraws the order at the broker
     * (the stand-in's book is empty) and the page's list no longer shows it.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h600dp")
    public void theOrderPageWithdrawsTheOrderPickedInItsRowMenu() throws Exception {
        Order placed = placeOpenOrder();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        FX orders = openOrderPage(view, placed);
        LogonTest.press(view, view.getWidth() / 2, rowOf(view, orders, placed));
        MenuTest.tapRow(view, "Cancel");
        tapOk(view);
        for (int i = 0; i < 100 && !restingOrders().isEmpty(); i++) LogonTest.idle(1);
        assertTrue("withdrawn", restingOrders().isEmpty());
        LogonTest.idle(5);
        assertTrue("no longer listed", rowOf(view, orders, placed) < 0);
    }

    /** P2's trade session bar goes live: the broker session starts; answers the broker's account once listed. */
    static Portfolio startBroker(P2 page) throws Exception {
        page.setCaption("oB");
        Portfolio account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            LogonTest.idle(1);
            account = (Portfolio) Config.engine.getItem(9, "DEMO1001");
        }
        assertNotNull("broker account", account);
        return account;
    }

    /**
     * Logs on, starts the broker session (P2's trade session bar goes live) and places a buy limit far below the
     * market from P2's ticket: it rests in the broker's book.
     */
    private static Order placeOpenOrder() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Portfolio account = startBroker(page);
        TradePanel3 ticket = (TradePanel3) PortfolioPagesTest.field(page, "session2");
        ticket.switchPortfolio(Config.indexFor(account, 0));
        ticket.showItem(Config.engine.getItem(Engine.internName("us"), "ACME"), "B", false);
        ticket.setItemText(1, "5");
        ticket.setItemText(3, "1");   // a buy limit far below the market: it stays open
        send(ticket);
        return await(account, "B", 5, 1);
    }

    /** Opens the order page from the menu and waits until its list draws the order (after an earlier test, longer). */
    private static FX openOrderPage(View view, Order order) throws Exception {
        MenuTest.openPage(view, "Order ticket");
        FX orders = (FX) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        for (int i = 0; i < 150 && rowOf(view, orders, order) < 0; i++) LogonTest.idle(1);
        return orders;
    }

    /** The middle row of the order's drawn row in the page's list, -1 when it shows none. */
    private static int rowOf(View view, FX orders, Order order) {
        MenuTest.brightness(view);
        for (int y = 0; y < view.getHeight(); y++) {
            HitSpot row = Config.rootScreen.getCell(20, y);
            if (row != null && row.owner == orders.detailPanel && row.tag instanceof Order && ((Order) row.tag).uid == order.uid) {
                return row.top + row.height / 2;
            }
        }
        return -1;
    }

    /** Taps the middle of a drawn control. */
    private static void tap(View view, Component control) throws Exception {
        MenuTest.brightness(view);
        LogonTest.touch(view, control.absoluteBounds[0] + control.bounds[2] / 2, control.absoluteBounds[1] + control.bounds[3] / 2);
        LogonTest.idle(5);
    }

    /** Taps the confirming button of the dialog on top. */
    private static void tapOk(View view) throws Exception {
        DialogPanel dialog = (DialogPanel) ((Object[]) PortfolioPagesTest.field(Config.rootScreen, "popups"))[
                (Integer) PortfolioPagesTest.field(Config.rootScreen, "popupCount") - 1];
        tap(view, (Component) ((Object[]) PortfolioPagesTest.field(dialog, "items"))[0]);
    }

    /** The orders resting in the broker stand-in's ACME book. */
    private List<?> restingOrders() throws Exception {
        synchronized (broker) {
            Map<?, ?> books = PortfolioPagesTest.field(broker, "books");
            return books.get("ACME") == null ? List.of() : new ArrayList<>((List<?>) PortfolioPagesTest.field(books.get("ACME"), "orders"));
        }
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
