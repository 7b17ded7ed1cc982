package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.ChartRow;
import com.quarania.and.ChartView;
import com.quarania.and.ColumnModel;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Controller;
import com.quarania.and.Config;
import com.quarania.and.Desktop;
import com.quarania.and.DialogPanel;
import com.quarania.and.DropdownList;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.Instrument;
import com.quarania.and.ListPainterBase;
import com.quarania.and.ListTables;
import com.quarania.and.MoveHistory;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.Portfolio;
import com.quarania.and.TradeOrder;
import com.quarania.and.TradePanel3;
import com.quarania.pub.FX;
import com.quarania.pub.MM;
import com.quarania.pub.P2;
import com.quarania.stubs.BrokerServer;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
 * Logs on and, by taps and typed keys, opens the order ticket of P2 (which starts the broker session of l_exbrlist
 * against the broker stand-in) and picks the broker session's account in the navigator's chooser. A zero quantity is
 * refused; a limit buy below the market typed into the ticket and confirmed comes back from the stand-in into the
 * account's order book, which P2's Orders tab and the order page FX list; there a tapped order is changed, and one
 * picked in its row menu withdrawn, at the broker. Logoff ends the broker session.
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
    public void stopBroker() throws Exception {
        Config.stopBroker();   // the app's statics outlive the test
        if (Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot] instanceof FX) {
            // the order page took P2's place: P2 back, to switch it to the user's account (the next test's P2 would
            // take up the broker's account once the session lists it again)
            MenuTest.openPage(((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0), "Desktop");
        }
        for (Component[] side : Config.rootScreen.slots) {   // the desktop's P2 and O2 would open the next test on the broker's account
            for (Component page : side) {
                if (page instanceof P2) ((Controller) PortfolioPagesTest.field(page, "navigator")).setSelection("acct_" + Config.userId, true, true, false);
            }
        }
        if (Config.rootScreen.side != 0) Desktop.showDesktop(Config.rootScreen);   // and on the trade desktop
        broker.stop();
    }

    @Test
    public void orderTypedIntoTheTicketIsPlacedOnTheBrokersAccountAndListedOnP2() throws Exception {
        View view = logon();
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Portfolio account = openBrokerAccount(view, page);
        TradePanel3 ticket = (TradePanel3) PortfolioPagesTest.field(page, "session2");
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        enter(view, fields[1], "0");
        tap(view, ticket.switchButton);
        assertNull("a zero quantity is refused", ticket.pendingRequest);

        enter(view, fields[1], "5");
        enter(view, fields[3], "1.50");   // a buy limit far below the market: it rests in the book
        send(view, ticket);
        Order placed = await(account, "B", 5, 1.5);
        // dated by the broker's transaction time (FIX 60, yyyyMMdd-HH:mm:ss in UTC): today, not a month on
        assertEquals(Integer.parseInt(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE)), (int) placed.getValue(8));

        // Answered, the ticket is empty and gives P2's lists their place back (the account's summary shows, with
        // nothing of the side panes over it); its Orders tab lists the broker's order.
        for (int i = 0; i < 20 && page.panels[6].absoluteBounds[1] <= ticket.bounds[3]; i++) LogonTest.idle(1);
        MenuTest.brightness(view);
        assertEquals(0, ticket.scroller2.bounds[2]);
        assertTrue(page.panels[6].visible && page.panels[6].bounds[3] > 0);
        MenuTest.tapRow(view, "Orders");
        assertTrue("listed on P2", rowOf(view, placed) >= 0);

        Config.rootScreen.logoff();   // logoff ends the broker session
        LogonTest.idle(3);
        assertNull(Config.broker);
        assertTrue(((List<?>) PortfolioPagesTest.field(broker, "sessions")).isEmpty());
    }

    /**
     * Once the broker's group is picked, the navigator's side row (the account group's name) offers the groups the
     * user picked, the user's own among them: picked there, P2 shows the user's account again.
     */
    @Test
    public void theSideRowsMenuSwitchesBackToTheUsersAccount() throws Exception {
        View view = logon();
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        openBrokerAccount(view, page);
        Controller nav = PortfolioPagesTest.field(page, "navigator");
        tap(view, nav.sideRow);
        MenuTest.tapRow(view, "acct_1001  acct_1001");
        for (int i = 0; i < 20 && !"acct_1001".equals(String.valueOf(nav.portfolio)); i++) LogonTest.idle(1);
        assertEquals("acct_1001", nav.portfolio.name);
    }

    /** A long press on the order's row in P2's Orders tab opens its menu; its Cancel, confirmed, withdraws it at the broker. */
    @Test
    public void p2sOrderRowMenuWithdrawsTheOrderAtTheBroker() throws Exception {
        Order placed = placeOpenOrder();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.tapRow(view, "Orders");
        LogonTest.press(view, 20, rowOf(view, placed));
        MenuTest.tapRow(view, "Cancel");
        tapOk(view);
        for (int i = 0; i < 100 && !restingOrders().isEmpty(); i++) LogonTest.idle(1);
        assertTrue("withdrawn", restingOrders().isEmpty());
    }

    /** Change in the order's row menu on P2's Orders tab opens its change ticket, whose order strip marks the order's side. */
    @Test
    public void p2sChangeTicketMarksTheSideOfTheOrder() throws Exception {
        Order placed = placeOpenOrder();   // a buy
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.tapRow(view, "Orders");
        LogonTest.press(view, 20, rowOf(view, placed));
        MenuTest.tapRow(view, "Change");
        TradePanel3 ticket = PortfolioPagesTest.field(Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "session2");
        assertTrue("the change ticket", ticket.orderMode);
        DropdownList strip = PortfolioPagesTest.field(ticket, "toolbar");
        assertEquals("Buy", strip.getItemText(strip.selectedIndex));
    }

    /**
     * On O2, the trade desktop (Settings, Switch desktop, its page list), the broker's group picked in the navigator's
     * chooser: an order typed into its ticket is accepted by the broker and listed in its Orders tab.
     */
    @Test
    public void orderFromTheTradeDesktopIsPlacedOnTheBrokersAccount() throws Exception {
        View view = logon();
        TradePanel3 ticket = TradeDesktopTest.openTradeDesktop(view);
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Portfolio account = brokerAccount();   // its ticket, always live, starts the broker session
        HitSpot row = accountRow(view, page);
        LogonTest.touch(view, 20, row.top + row.height / 2);
        LogonTest.idle(5);
        pickBrokerGroup(view, PortfolioPagesTest.field(page, "navigator"));
        tapStrip(view, "Buy");
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        enter(view, fields[1], "5");
        enter(view, fields[3], "1.50");
        send(view, ticket);
        Order placed = await(account, "B", 5, 1.5);
        assertEquals(1, restingOrders().size());
        MenuTest.tapRow(view, "Orders");
        assertTrue("listed on O2", rowOf(view, placed) >= 0);
    }

    /**
     * On O2, an order typed for the user's account goes to the broker, which rejects it (no account of its own): once
     * that answer is in and the ticket is cancelled, the account's ACME row is listed again (the broker's report, whose
     * number the day's fill also has, took the fill's place, and the position went to nothing).
     */
    @Test
    public void theTradeDesktopKeepsTheAccountsPositionOnceAnOrderIsAnswered() throws Exception {
        View view = logon();
        TradePanel3 ticket = rejectedOnTheTradeDesktop(view);
        tap(view, ticket.cancelButton);
        accountRow(view, PortfolioPagesTest.page());
    }

    /**
     * On O2, once the broker has rejected an order typed for the user's account, the ticket is free again: the next
     * order typed into it, sent, asks for confirmation as the first did (the ticket waited for the account to change).
     */
    @Test
    public void theTradeDesktopsNextOrderAsksForConfirmationOnceOneIsRejected() throws Exception {
        View view = logon();
        TradePanel3 ticket = rejectedOnTheTradeDesktop(view);
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        enter(view, fields[1], "12");
        enter(view, fields[3], "21.5");
        tap(view, ticket.switchButton);
        int open = PortfolioPagesTest.field(Config.rootScreen, "popupCount");
        assertTrue("a confirmation", open > 0);
        Object dialog = ((Object[]) PortfolioPagesTest.field(Config.rootScreen, "popups"))[open - 1];
        assertEquals(12, ticket.pendingRequest.getValue(5), 0);
        assertTrue(dialog instanceof DialogPanel && PortfolioPagesTest.field(dialog, "dlgID") == ticket.pendingRequest);
    }

    /** O2, the trade desktop, opened; its ticket on the account's ACME, a sell of 30 at 25 sent and rejected by the broker. */
    private TradePanel3 rejectedOnTheTradeDesktop(View view) throws Exception {
        TradePanel3 ticket = TradeDesktopTest.openTradeDesktop(view);
        HitSpot row = accountRow(view, PortfolioPagesTest.page());
        LogonTest.touch(view, 20, row.top + row.height / 2);
        LogonTest.idle(5);
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        enter(view, fields[1], "30");
        enter(view, fields[3], "25");
        send(view, ticket);
        List<?> reports = PortfolioPagesTest.field(broker, "reports");
        for (int i = 0; i < 100 && reports.isEmpty(); i++) LogonTest.idle(1);
        LogonTest.idle(10);
        return ticket;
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

    /** MM's settings saved after its quote was sent (the broker answers it) come back when the page opens again, not the quote's. */
    @Test
    public void mmReopensWithTheSettingsSavedAfterItsQuote() throws Exception {
        View view = logon();
        MM page = MarketMakerTest.openOn(view, "CRUX");
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        MarketMakerTest.type(view, fields[8], "3.5");   // the quote's spread percent
        MarketMakerTest.tapLabelled(view, "Quote");
        MarketMakerTest.tapLabelled(view, "Ok");
        for (int i = 0; i < 100 && TradeOrder.find(Engine.internName("us"), "CRUX") == null; i++) LogonTest.idle(1);
        MarketMakerTest.type(view, fields[7], "250");
        MarketMakerTest.type(view, fields[8], "3");
        MarketMakerTest.type(view, fields[9], "40");
        MarketMakerTest.type(view, fields[10], "0.5");
        MarketMakerTest.tapLabelled(view, "Save");
        MenuTest.openPage(view, "Desktop");
        fields = PortfolioPagesTest.field(MarketMakerTest.openOn(view, "CRUX"), "controls");
        assertEquals("250 3 40 0.5", fields[7].getName2() + " " + fields[8].getName2() + " " + fields[9].getName2() + " " + fields[10].getName2());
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
        ChartRow change = ((ChartRow[]) PortfolioPagesTest.field(orders, "actionButtons"))[4];
        for (int i = 0; i < 100 && !change.visible; i++) LogonTest.idle(1);   // shown with the page's next data
        tap(view, change);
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
     * On the 320-pixel screen, a tapped order's quantity and price typed over beside the list: its Change, confirmed,
     * replaces the order at the broker with them.
     */
    @Test
    public void theOrderPageChangesTheTappedOrderToTheTypedQuantityAndPrice() throws Exception {
        Order placed = placeOpenOrder();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        FX orders = openOrderPage(view, placed);
        LogonTest.touch(view, view.getWidth() / 2, rowOf(view, orders, placed));
        ChartRow change = ((ChartRow[]) PortfolioPagesTest.field(orders, "actionButtons"))[4];
        for (int i = 0; i < 100 && !change.visible; i++) LogonTest.idle(1);
        Component[] inputs = PortfolioPagesTest.field(orders, "inputFields");
        enter(view, (InputField) inputs[0], "7");
        enter(view, (InputField) inputs[2], "1.25");
        tap(view, change);
        tapOk(view);
        for (int i = 0; i < 100 && (restingOrders().size() != 1 || (double) PortfolioPagesTest.field(restingOrders().get(0), "qty") != 7); i++) LogonTest.idle(1);
        assertEquals(1, restingOrders().size());
        Object replaced = restingOrders().get(0);
        assertEquals(7.0, (double) PortfolioPagesTest.field(replaced, "qty"), 0);
        assertEquals(1.25, (double) PortfolioPagesTest.field(replaced, "limit"), 0);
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
        return brokerAccount();
    }

    /** The broker session's account, once the broker has listed it. */
    static Portfolio brokerAccount() throws Exception {
        Portfolio account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            LogonTest.idle(1);
            account = (Portfolio) Config.engine.getItem(9, "DEMO1001");
        }
        assertNotNull("broker account", account);
        return account;
    }

    static View logon() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        return ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * By taps, as a user: Buy in P2's order strip (the ticket goes live, which starts the broker session), ACME's row
     * (the ticket's symbol), then the broker's account: the navigator's search button, the broker session's group
     * typed into its field and picked in its chooser, whose portfolio P2 then shows; Buy again for a buy ticket.
     */
    static Portfolio openBrokerAccount(View view, P2 page) throws Exception {
        tapStrip(view, "Buy");
        Portfolio account = brokerAccount();
        HitSpot row = accountRow(view, page);
        LogonTest.touch(view, 20, row.top + row.height / 2);   // its symbol
        LogonTest.idle(5);
        pickBrokerGroup(view, PortfolioPagesTest.field(page, "navigator"));
        assertEquals(account, ((Controller) PortfolioPagesTest.field(page, "navigator")).portfolio);
        tapStrip(view, "Buy");
        return account;
    }

    /**
     * The account's ACME row in the page's list, once drawn: the account's portfolio comes from the data server after
     * the logon (after an earlier test the logon is done as soon as ACME's quote, kept from that test, is there).
     */
    static HitSpot accountRow(View view, P2 page) throws Exception {
        HitSpot row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            if (i > 0) LogonTest.idle(1);
            MenuTest.brightness(view);
            for (int y = 0; y < view.getHeight() && row == null; y++) {
                HitSpot spot = Config.rootScreen.getCell(20, y);
                if (spot != null && spot.owner.isDescendantOf(page.panels[0]) && spot.id >= 1024) row = spot;
            }
        }
        assertNotNull("the account's ACME row", row);
        return row;
    }

    /** A navigator's search button (P2's, MM's), the broker session's group typed into its field and picked in its chooser. */
    static void pickBrokerGroup(View view, Controller nav) throws Exception {
        tap(view, nav.leftRow);   // the search field takes its place
        MenuTest.brightness(view);
        int[] b = nav.input.getAbsoluteBounds();
        LogonTest.touch(view, b[0] + b[2] - 1, b[1] + (b[3] + nav.input.paddingTop) / 2);   // at the end of its text
        LogonTest.idle(3);
        LogonTest.type(view, nav.input, "DEMO");
        LogonTest.idle(5);
        MenuTest.brightness(view);
        HitSpot pick = null;
        for (int y = 0; y < view.getHeight() && pick == null; y++) {
            for (int x = 0; x < view.getWidth() && pick == null; x += 8) {
                HitSpot spot = Config.rootScreen.getCell(x, y);
                if (spot != null && spot.owner instanceof ComboBox && spot.index >= 0
                        && "DEMO".equals(((GlyphRun[]) PortfolioPagesTest.field(spot.owner, "items"))[spot.index].name)) pick = spot;
            }
        }
        if (pick == null) AppStart.screenshot(LogonTest.started.get(), "chooser");
        assertNotNull("the broker's group offered", pick);
        LogonTest.touch(view, pick.left + pick.width / 2, pick.top + pick.height / 2);
        LogonTest.idle(8);
    }

    /** Taps the entry of P2's order strip, in the title bar, that reads text, once drawn (a page just shown lays it out). */
    static void tapStrip(View view, String text) throws Exception {
        for (int i = 0; i < 50; i++, LogonTest.idle(1)) {
            MenuTest.brightness(view);
            for (int y = Font.barHeight / 2; y < Config.rootScreen.getViewport()[1]; y += Font.barHeight) {
                for (int x = 0; x < view.getWidth(); x += 2) {
                    HitSpot spot = Config.rootScreen.getCell(x, y);
                    if (spot != null && spot.owner instanceof DropdownList && text.equals(((DropdownList) spot.owner).getItemText(spot.id))) {
                        LogonTest.touch(view, x + 2, y);
                        LogonTest.idle(8);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the field and types text into it. */
    static void enter(View view, InputField field, String text) throws Exception {
        MenuTest.brightness(view);
        LogonTest.tap(view, field);
        LogonTest.idle(2);
        LogonTest.type(view, field, text);
    }

    /**
     * Logs on, opens the broker's account on P2 by taps and places a buy limit far below the market from P2's ticket,
     * typed into it: it rests in the broker's book.
     */
    private static Order placeOpenOrder() throws Exception {
        View view = logon();
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Portfolio account = openBrokerAccount(view, page);
        TradePanel3 ticket = (TradePanel3) PortfolioPagesTest.field(page, "session2");
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        enter(view, fields[1], "5");
        enter(view, fields[3], "1");   // a buy limit far below the market: it stays open
        send(view, ticket);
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

    /** The middle row of the order's drawn row in any of the page's lists, -1 when none shows it. */
    private static int rowOf(View view, Order order) {
        MenuTest.brightness(view);
        for (int y = 0; y < view.getHeight(); y++) {
            HitSpot row = Config.rootScreen.getCell(20, y);
            if (row != null && row.owner instanceof ListPainterBase && row.tag instanceof Order && ((Order) row.tag).uid == order.uid) {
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

    /** Taps the ticket's send button once the ticket is free again, and the confirming button of its dialog. */
    private static void send(View view, TradePanel3 ticket) throws Exception {
        for (int i = 0; i < 100 && ticket.pendingRequest != null; i++) LogonTest.idle(1);
        tap(view, ticket.switchButton);
        tapOk(view);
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

    /**
     * With two buys of one symbol filled on the account the same day, P2's Avg is the fills' amounts over their quantity
     * (it was the average of the position's row before them, which the stand-in kept from the fills), and the summary's
     * Gain is the value less what the holdings cost.
     */
    @Test
    public void p2sAverageAfterTwoFillsOfTheDayIsTheirAmountsOverTheQuantity() throws Exception {
        List<?> orders = buyTwice("BOLT");
        P2 page = PortfolioPagesTest.page();
        MoveHistory list = page.panels[0].model, summary = page.panels[6].model;   // pm_p: symbol, last, trend, qty, avg; pm_s: portfolio, value, gain
        double[] fills = filled(orders, "BOLT");   // quantity, amount
        for (int i = 0; i < 100 && (rowOf(list, "BOLT") < 0 || list.getValueAt(rowOf(list, "BOLT"), 3) != fills[0]); i++, fills = filled(orders, "BOLT")) {
            LogonTest.idle(1);
        }
        assertEquals(fills[0], list.getValueAt(rowOf(list, "BOLT"), 3), 0);
        assertEquals(fills[1] / fills[0], list.getValueAt(rowOf(list, "BOLT"), 4), 0.0005 + 1e-9);   // the app rounds it to three decimals
        double[] all = filled(orders, null);   // the account's holdings are the day's fills
        assertEquals(summary.getValueAt(0, 1) - all[1], summary.getValueAt(0, 2), all[0] * 0.0005 + 1e-6);
    }

    /** P2's Trades tab merges the day's two fills of a symbol into their Totals row, priced at their amounts over the quantity. */
    @Test
    public void p2sTradesTotalsRowIsPricedAtTheFillsAmountsOverTheQuantity() throws Exception {
        List<?> orders = buyTwice("DYNA");
        View view = ListTextTest.view();
        P2 page = PortfolioPagesTest.page();
        MenuTest.tapRow(view, "Trades");
        MoveHistory trades = page.panels[3].model;   // pm_4: symbol, side, qty, price, time
        double[] fills = filled(orders, "DYNA");
        for (int i = 0; i < 100 && (rowOf(trades, "DYNA") < 0 || trades.getValueAt(rowOf(trades, "DYNA"), 2) != fills[0]); i++, fills = filled(orders, "DYNA")) {
            LogonTest.idle(1);
            trades = page.panels[3].model;
        }
        assertEquals(fills[0], trades.getValueAt(rowOf(trades, "DYNA"), 2), 0);   // Totals: one row for both
        assertEquals(fills[1] / fills[0], Config.parseNumber(PageLayoutTest.text(trades, rowOf(trades, "DYNA"), 3), null), 0.00005);
        MoveHistory summary = page.panels[6].model;   // pm_s: portfolio, value, gain, day, total, cash
        Object account = ((Map<?, ?>) PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "users")).get("demo"), "ports")).get("acct_1001");
        assertEquals((double) PortfolioPagesTest.field(account, "cash") + summary.getValueAt(0, 1), summary.getValueAt(0, 4), 0.01);   // the amounts paid once
    }

    /**
     * Two buys of the symbol filled today on the user's account, placed as a user does: the symbol's security page, from a
     * long press on its tile of the heat map (the page asks for its trades, which the polls bring from then on), then MM's
     * quote on the symbol, sizes 50, 0.1 percent around the price shifted up by an offset of 1, so that its bid lies above
     * the market, sent (the broker takes it) and started: at each of the symbol's trades the re-priced bid goes to the data
     * server, whose order handler fills it on the account. Stopped after two fills; a new logon shows P2 on the account as
     * the stand-in holds it. Answers the stand-in's orders (a bid re-priced as Stop was tapped may come later). Each test
     * buys a symbol of its own: the app asks for a symbol's trades once in a process, the first page that shows them.
     */
    private List<?> buyTwice(String symbol) throws Exception {
        View view = logon();
        MenuTest.openPage(view, "Heat map");
        HitSpot tile = null;
        for (int i = 0; i < 100 && tile == null; i++) {
            LogonTest.idle(1);
            try {
                tile = PageLayoutTest.spot(view, h -> h.owner instanceof ChartView && h.tag instanceof Instrument && symbol.equals(((Instrument) h.tag).name));
            } catch (AssertionError notYet) {
                // the tiles come with the market's quotes
            }
        }
        assertNotNull(symbol + "'s tile", tile);
        LogonTest.press(view, tile.left + tile.width / 2, tile.top + tile.height / 2);
        MenuTest.tapRow(view, "Security");
        MM mm = MarketMakerTest.openOn(view, symbol);
        Component[] fields = PortfolioPagesTest.field(mm, "controls");
        MarketMakerTest.type(view, fields[7], "50");    // min size
        MarketMakerTest.type(view, fields[1], "50");    // ask size
        MarketMakerTest.type(view, fields[5], "50");    // bid size
        MarketMakerTest.type(view, fields[8], "0.1");   // spread %
        MarketMakerTest.type(view, fields[9], "0");     // spread
        MarketMakerTest.type(view, fields[10], "1");    // offset
        MarketMakerTest.type(view, fields[12], "0");    // requote at any move
        MarketMakerTest.tapLabelled(view, "Quote");
        MarketMakerTest.tapLabelled(view, "Ok");
        for (int i = 0; i < 100 && TradeOrder.find(Engine.internName("us"), symbol) == null; i++) LogonTest.idle(1);
        MarketMakerTest.tapLabelled(view, "Start");
        List<?> orders = PortfolioPagesTest.field(((Map<?, ?>) PortfolioPagesTest.field(standIn.server, "users")).get("demo"), "orders");
        for (int i = 0; i < 300 && filled(orders, symbol)[0] < 100; i++) LogonTest.idle(1);
        MarketMakerTest.tapLabelled(view, "Stop");
        assertTrue("two fills", filled(orders, symbol)[0] >= 100);
        logon();   // P2 on the account as the data server now holds it
        return orders;
    }

    /** The quantity and amount of the stand-in's filled orders of the symbol (null: of all). */
    private double[] filled(List<?> orders, String symbol) throws Exception {
        double[] fills = {0, 0};
        synchronized (standIn.server) {
            for (Object o : orders) {
                if (!"F".equals(PortfolioPagesTest.field(o, "status")) || symbol != null && !symbol.equals(PortfolioPagesTest.field(o, "symbol"))) continue;
                double qty = PortfolioPagesTest.field(o, "qty"), price = PortfolioPagesTest.field(o, "price");
                fills[0] += qty;
                fills[1] += qty * price;
            }
        }
        return fills;
    }

    /** The list's row of the symbol, -1 when it has none. */
    private static int rowOf(MoveHistory list, String symbol) {
        for (int r = 0; list != null && r < list.validCount; r++) if (symbol.equals(String.valueOf(PageLayoutTest.text(list, r, 0)).trim())) return r;
        return -1;
    }

    /**
     * P2's Subtotals box, below the Orders tab's list, toggles at a tap where it is drawn once the ticket that Buy opened
     * is closed by its x, the list following it: the finger lands on the frame drawn after the close.
     */
    @Test
    public void subtotalsBoxTogglesWhereItIsDrawnOnceTheTicketIsClosed() throws Exception {
        View view = logon();
        P2 page = PortfolioPagesTest.page();
        MenuTest.tapRow(view, "Orders");
        tapStrip(view, "Buy");
        tap(view, ((TradePanel3) PortfolioPagesTest.field(page, "session2")).closeButton);
        ChartRow box = ((ChartRow[]) PortfolioPagesTest.field(page, "tabButtons"))[0];
        boolean checked = box.isChecked();
        LogonTest.touch(view, box.absoluteBounds[0] + box.bounds[2] / 2, box.absoluteBounds[1] + box.bounds[3] / 2);
        LogonTest.idle(5);
        assertTrue("toggled", box.isChecked() != checked);
        assertEquals(box.isChecked(), ((ColumnModel) page.panels[2].model).hideZero);
    }
}
