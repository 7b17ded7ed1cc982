package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Controller;
import com.quarania.and.Desktop;
import com.quarania.and.Engine;
import com.quarania.and.GlyphRun;
import com.quarania.and.InputField;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Instrument;
import com.quarania.and.MoveHistory;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.Portfolio;
import com.quarania.pub.MC;
import com.quarania.pub.PE;
import com.quarania.pub.PI;
import com.quarania.pub.SO;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portfolio pages, each opened by its page code after logon: PE adds a cash line and a holding, PI keeps the
 * "SMS on trade" toggle, MC applies a what-if order to its copy only, SO lists the stand-in's orders for a filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortfolioPagesTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void peAddsACashLineAndAHoldingValuedAtTheQuote() throws Exception {
        PE pe = (PE) open("PE?p", null);
        InputField[] fields = field(pe, "fields");
        ChartRow[] rows = field(pe, "rows");
        Controller controller = field(pe, "controller");
        tap(rows[4]);   // a new cash line: name, amount, the footer's currency
        fields[3].setName("Growth");
        fields[4].setName("5000");
        tap(rows[0]);
        for (int i = 0; i < 100 && !title(controller).equals("acct_1001 Growth"); i++) LogonTest.idle(1);
        assertEquals("acct_1001 Growth", title(controller));   // the new line is selected once it comes back
        fields[0].setName("ACME.us");
        fields[1].setName("10");
        fields[2].setName("50");
        tap(rows[0]);
        MoveHistory list = pe.detailPanel.model;
        for (int i = 0; i < 100 && list.validCount == 0; i++) LogonTest.idle(1);
        Order holding = (Order) list.getSeries(0);
        assertEquals("ACME", holding.getText(4));
        assertEquals(10, holding.getValue(5), 0);
        double last = ((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice();
        assertEquals(10 * last, controller.portfolio.values[26], 10 * last * 0.02);   // market value at the quote
    }

    @Test
    public void peSendsNoHoldingWithoutAPrice() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        MenuTest.openPage(((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0), "Portfolio");
        PE pe = (PE) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        InputField[] fields = field(pe, "fields");
        ChartRow[] rows = field(pe, "rows");
        Field message = Desktop.class.getDeclaredField("message");
        message.setAccessible(true);
        message.set(Config.rootScreen, null);
        fields[0].setName("ACME.us");
        fields[1].setName("10");
        fields[2].setName("");   // no price: no number, which PE does not send (it sent P=NaN, which the stand-in refuses)
        tap(rows[0]);
        LogonTest.idle(10);
        assertEquals(null, message.get(Config.rootScreen));
    }

    @Test
    public void piKeepsTheSmsToggle() throws Exception {
        PI pi = (PI) open("PI?E", "acct_1001");
        ChartRow sms = field(pi, "smsItem");
        assertFalse(sms.isChecked());
        sms.setChecked(true);
        tap(sms);
        Portfolio account = field(pi, "browser", Controller.class).portfolio;
        for (int i = 0; i < 100 && !"1".equals(account.getText(20)); i++) LogonTest.idle(1);
        PI again = (PI) open("PI?E", "acct_1001");   // after a new logon the page reads it back from the account
        assertTrue(again != pi && ((ChartRow) field(again, "smsItem")).isChecked());
    }

    @Test
    public void mcAppliesAWhatIfOrderToTheCopyOnly() throws Exception {
        MC mc = (MC) open("MC?C", "vp1");
        Component[][] cells = field(mc, "cells");
        for (char c : "BOLT.us".toCharArray()) {   // row 0: buy 20 BOLT at the last price, typed in
            ((InputField) cells[0][2]).handleKey(c, 0, 0, false, 0);
        }
        ((InputField) cells[0][3]).handleKey('2', 0, 0, false, 0);   // each key reaches MC
        ((InputField) cells[0][3]).handleKey('0', 0, 0, false, 0);
        Portfolio copy = field(mc, "liveModel");
        Portfolio live = field(mc, "controller", Controller.class).portfolio;
        assertEquals("ACME BOLT", symbolsOf(copy.snapshot));
        assertEquals("ACME", symbolsOf(live.pendingOrders));   // the live portfolio keeps its one holding
    }

    @Test
    public void mcShowsTheLiveCashAndItsTotalFollowsTheCheckedRows() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, "What-if");
        MC mc = (MC) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Portfolio live = field(mc, "controller", Controller.class).portfolio;
        MoveHistory summary = ((ListPainterBase[]) field(mc, "panes"))[2].model;   // layout pm_s: ..., total, cash
        for (int i = 0; i < 20 && summary.getValueAt(0, 5) != live.values[2]; i++) LogonTest.idle(1);
        assertEquals(live.values[2], summary.getValueAt(0, 5), 1e-6);   // it added the holdings' value to it
        double total = summary.getValueAt(0, 4);
        Component[][] cells = field(mc, "cells");
        for (char c : "BOLT.us".toCharArray()) ((InputField) cells[0][2]).handleKey(c, 0, 0, false, 0);
        ((InputField) cells[0][3]).handleKey('2', 0, 0, false, 0);   // buy 20 at 100, below the market
        ((InputField) cells[0][3]).handleKey('0', 0, 0, false, 0);
        ((InputField) cells[0][4]).setName("");
        for (char c : "100".toCharArray()) ((InputField) cells[0][4]).handleKey(c, 0, 0, false, 0);
        Instrument bolt = (Instrument) Config.engine.getItem(Engine.internName("us"), "BOLT");
        LogonTest.idle(5);
        assertEquals(total + 20 * (bolt.lastPrice() - 100), summary.getValueAt(0, 4), 20 * bolt.lastPrice() * 0.02);
        int[] box = cells[0][0].absoluteBounds;   // the row's check box, unchecked: the row is no longer applied
        MenuTest.brightness(view);
        LogonTest.touch(view, box[0] + box[2] / 2, box[1] + box[3] / 2);
        LogonTest.idle(5);
        assertEquals(total, summary.getValueAt(0, 4), 100 * 0.5);
    }

    @Test
    public void soListsTheOrdersOfTheDateRange() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ListTextTest.view();
        MenuTest.openPage(view, "Orders and trades");
        SO so = (SO) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        MenuTest.tapRow(view, "By user");   // the user views, with the date range: yesterday, as the fields offer it
        ListTextTest.tapShown(view, "Apply");
        MoveHistory list = so.detailPanel.model;
        for (int i = 0; i < 100 && list.validCount == 0; i++) LogonTest.idle(1);
        assertEquals(1, list.validCount);   // the stand-in's one order of these days: yesterday's buy
        Order order = (Order) list.getSeries(0);
        assertEquals("ACME", order.getText(4));
        assertEquals(100, order.getValue(5), 0);
    }

    /** Logs on and opens the page of code on the active slot, as a menu or item pick does (data: its record). */
    static Component open(String code, String portfolio) throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        GlyphRun data = portfolio == null ? null : Config.engine.getItem(9, portfolio);
        Config.runAction(null, code, data, null, null, false, true, false);
        LogonTest.idle(10);
        Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        assertNotNull(page);
        return page;
    }

    /** A tap on a row or button: it posts its event to the page it belongs to. */
    static void tap(Component c) throws Exception {
        c.postEvent(c, 0, null, 1);
        LogonTest.idle(2);
    }

    static String title(Controller c) {
        return c.portfolio == null || c.portfolio.fields[2] == null ? "" : c.portfolio.fields[2];
    }

    static String symbolsOf(OrderList list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; list != null && i < list.size(); i++) s.append(s.length() > 0 ? " " : "").append(((Order) list.get(i)).getText(4));
        return s.toString();
    }

    static <T> T field(Object o, String name) throws Exception {
        return field(o, name, null);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name, Class<T> type) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
