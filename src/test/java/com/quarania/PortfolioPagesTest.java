package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ChartRow;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Controller;
import com.quarania.and.Desktop;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Instrument;
import com.quarania.and.MoveHistory;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.Portfolio;
import com.quarania.and.Skin;
import com.quarania.pub.MC;
import com.quarania.pub.P2;
import com.quarania.pub.PE;
import com.quarania.pub.PI;
import com.quarania.pub.SO;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portfolio pages, opened from the main menu after logon and used by taps and typed keys: PE adds a cash line and a
 * holding, PI keeps the "SMS on trade" toggle, MC applies what-if orders to its copy only; SO (opened by its page code)
 * lists the stand-in's orders for a filter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortfolioPagesTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void peAddsACashLineByItsLabelledButtons() throws Exception {
        View view = start("Portfolio");
        PE pe = page();
        InputField[] fields = field(pe, "fields");
        Controller controller = field(pe, "controller");
        MenuTest.tap(view, "New cash");   // the 5th button; the cash form's submit reads Set cash
        type(view, fields[3], "Growth");
        type(view, fields[4], "5000");
        MenuTest.tap(view, "Set cash");
        for (int i = 0; i < 100 && !title(controller).equals("acct_1001 Growth"); i++) LogonTest.idle(1);
        assertEquals("acct_1001 Growth", title(controller));   // the new line is selected once it comes back
        MenuTest.brightness(view);
        ChartRow name = controller.textRow;   // the title bar's name, beside the side row: whole, with its arrow
        assertTrue(name.getName2(), name.visible && name.bounds[2] >= Font.stringWidthAt(name.alphaLevel, 0, name.getName2()) + Font.underlineY);
    }

    @Test
    public void peAddsAHoldingTypedAtADecimalPrice() throws Exception {
        View view = start("Portfolio");
        PE pe = page();
        MenuTest.tapBar(view, 60);   // the title bar's portfolio menu: the account (the app keeps the line picked last)
        MenuTest.tapRow(view, "acct_1001 - USD");
        InputField[] fields = field(pe, "fields");
        type(view, fields[0], "BOLT");
        pick(view, "BOLT");   // the chooser's match
        type(view, fields[1], "10");
        type(view, fields[2], "31.40");
        tap(view, ((ChartRow[]) field(pe, "rows"))[0]);
        MoveHistory list = pe.detailPanel.model;
        Order holding = null;
        for (int i = 0; i < 100 && holding == null; i++, LogonTest.idle(1)) {
            for (int r = 0; r < list.validCount; r++) if ("BOLT".equals(((Order) list.getSeries(r)).getText(4))) holding = (Order) list.getSeries(r);
        }
        assertEquals(10, holding.getValue(5), 0);
        assertEquals(31.40, holding.getValue(6), 1e-9);   // its average price
    }

    /** The account's cash form shows the cash before today's buy: confirmed unchanged it keeps the buy, a change moves it. */
    @Test
    public void peCashFormKeepsTheDaysBuyAndMovesTheCashByTheChange() throws Exception {
        View view = start("Portfolio");
        PE pe = page();
        MenuTest.tapBar(view, 60);
        MenuTest.tapRow(view, "acct_1001 - USD");
        InputField amount = ((InputField[]) field(pe, "fields"))[4];
        ChartRow confirm = ((ChartRow[]) field(pe, "rows"))[0];
        Object account = ((Map<?, ?>) field(((Map<?, ?>) field(standIn.server, "users")).get("demo"), "ports")).get("acct_1001");
        double cash = field(account, "cash");   // after today's buy of 100 ACME
        MenuTest.tap(view, "Cash");
        assertEquals(100000, Config.parseNumber(amount.getName2(), null), 1e-6);   // as it stood before the buy
        tap(view, confirm);
        for (int i = 0; i < 100 && field(account, "title") == null; i++) LogonTest.idle(1);   // the form's title stored
        assertEquals(cash, (double) field(account, "cash"), 1e-6);
        type(view, amount, "90000");
        tap(view, confirm);
        Portfolio shown = field(pe, "controller", Controller.class).portfolio;
        for (int i = 0; i < 100 && shown.values[2] != 90000; i++) LogonTest.idle(1);
        assertEquals(cash - 10000, (double) field(account, "cash"), 1e-6);
        MenuTest.tap(view, "Back");
        MenuTest.tap(view, "Cash");
        assertEquals(90000, Config.parseNumber(amount.getName2(), null), 1e-6);
    }

    @Test
    public void peSpinButtonsAndMenuButtonShowTheirMarksAndThePlusSteps() throws Exception {
        View view = start("Portfolio");
        PE pe = page();
        InputField quantity = ((InputField[]) field(pe, "fields"))[1];
        type(view, quantity, "10");
        ChartRow[] spins = field(quantity, "buttons");   // minus, plus
        Bitmap screen = PageLayoutTest.draw(view);
        for (Component button : new Component[] {spins[0], spins[1], field(pe, "scroller")}) {
            int[] b = button.absoluteBounds, marks = {0};   // the white of the mark over the placeholder's cell
            for (int y = b[1]; y < b[1] + b[3]; y++) for (int x = b[0]; x < b[0] + b[2]; x++) marks[0] += screen.getPixel(x, y) == 0xffffffff ? 1 : 0;
            assertTrue(b[0] + "," + b[1], marks[0] > 0);
        }
        tap(view, spins[1]);
        assertTrue(quantity.getName2(), Config.parseNumber(quantity.getName2(), null) > 10);
    }

    @Test
    public void peSendsNoHoldingWithoutAPrice() throws Exception {
        View view = start("Portfolio");
        PE pe = page();
        InputField[] fields = field(pe, "fields");
        Field message = NewsTest.field(Desktop.class, "message");
        message.set(Config.rootScreen, null);
        type(view, fields[0], "ACME");
        pick(view, "ACME");
        type(view, fields[1], "10");   // no price: no number, which PE does not send (it sent P=NaN, which the stand-in refuses)
        tap(view, ((ChartRow[]) field(pe, "rows"))[0]);
        LogonTest.idle(10);
        assertEquals(null, message.get(Config.rootScreen));
    }

    @Test
    public void theSymbolChooserOffersASymbolOncePerMarket() throws Exception {
        View view = start("Portfolio");
        InputField symbol = ((InputField[]) field(page(), "fields"))[0];
        type(view, symbol, "DYNA");   // a key at a time, each a search of the stand-in
        for (int i = 0; i < 50 && !Config.engine.getRegistry().contains("?Q=us&S=DYNA"); i++) LogonTest.idle(1);   // the last answer in
        LogonTest.idle(1);
        ComboBox chooser = Component.dialogWidget;
        GlyphRun[] items = field(chooser, "items");
        int offered = 0;
        for (int i = 0; i < (int) field(chooser, "count"); i++) offered += "DYNA".equals(items[i].name) ? 1 : 0;
        assertEquals(1, offered);
    }

    @Test
    public void piKeepsTheSmsToggle() throws Exception {
        View view = start("Account info");
        PI pi = page();
        ChartRow sms = field(pi, "smsItem");
        assertFalse(sms.isChecked());
        tap(view, sms);
        Portfolio account = field(pi, "browser", Controller.class).portfolio;
        for (int i = 0; i < 100 && !"1".equals(account.getText(20)); i++) LogonTest.idle(1);
        start("Account info");   // after a new logon the page reads it back from the account
        PI again = page();
        assertTrue(again != pi && ((ChartRow) field(again, "smsItem")).isChecked());
    }

    /** Opened while the title shows a virtual portfolio (picked in P2's title), PI lists that portfolio's row. */
    @Test
    public void piListsTheRowOfThePortfolioTheTitleShows() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ListTextTest.view();
        tap(view, ((Controller) field(page(), "navigator")).textRow);
        MenuTest.tapRow(view, "acct_1001 Demo - USD");
        MenuTest.openPage(view, "Account info");
        MoveHistory row = ((ListPainterBase) field(page(), "tradePanel")).model;
        for (int i = 0; i < 50 && row.validCount == 0; i++) LogonTest.idle(1);
        assertEquals("vp1", PageLayoutTest.text(row, 0, 0));
        tap(view, ((Controller) field(page(), "browser")).textRow);   // back to the account: the next test's pages open on it
        MenuTest.tapRow(view, "acct_1001 - USD");
    }

    @Test
    public void mcAppliesAWhatIfOrderToTheCopyOnly() throws Exception {
        View view = start("What-if");
        MC mc = page();
        Component[][] cells = field(mc, "cells");
        type(view, cells[0][2], "BOLT.us");   // row 0: buy 20 BOLT at the last price, typed in
        type(view, cells[0][3], "20");
        Portfolio copy = field(mc, "liveModel");
        Portfolio live = field(mc, "controller", Controller.class).portfolio;
        assertEquals("ACME BOLT", symbolsOf(copy.snapshot));
        assertEquals("ACME", symbolsOf(live.pendingOrders));   // the live portfolio keeps its one holding
    }

    @Test
    public void mcShowsTheLiveCashAndItsTotalFollowsTheCheckedRows() throws Exception {
        View view = start("What-if");
        MC mc = page();
        Portfolio live = field(mc, "controller", Controller.class).portfolio;
        MoveHistory summary = ((ListPainterBase[]) field(mc, "panes"))[2].model;   // layout pm_s: ..., total, cash
        for (int i = 0; i < 20 && summary.getValueAt(0, 5) != live.values[2]; i++) LogonTest.idle(1);
        assertEquals(live.values[2], summary.getValueAt(0, 5), 1e-6);   // it added the holdings' value to it
        assertEquals("acct_1001", PageLayoutTest.text(summary, 0, 0));   // the Portfolio cell: the copy's account
        double total = summary.getValueAt(0, 4);
        Component[][] cells = field(mc, "cells");
        type(view, cells[0][2], "BOLT.us");
        type(view, cells[0][3], "20");   // buy 20 at 100, below the market
        type(view, cells[0][4], "100");
        Instrument bolt = (Instrument) Config.engine.getItem(Engine.internName("us"), "BOLT");
        LogonTest.idle(5);
        assertEquals(total + 20 * (bolt.lastPrice() - 100), summary.getValueAt(0, 4), 20 * bolt.lastPrice() * 0.02);
        type(view, cells[0][4], "1..2");   // no number: the row is marked and counts no longer
        LogonTest.idle(5);
        assertEquals(total, summary.getValueAt(0, 4), 100 * 0.5);
        type(view, cells[0][4], "100");
        LogonTest.idle(5);
        int[] box = cells[0][0].absoluteBounds;   // the row's check box, unchecked: the row is no longer applied
        MenuTest.brightness(view);
        LogonTest.touch(view, box[0] + box[2] / 2, box[1] + box[3] / 2);
        LogonTest.idle(5);
        assertEquals(total, summary.getValueAt(0, 4), 100 * 0.5);
    }

    /** Picked in MC's title, the account keeps its holding in the copy beside two what-if rows: the summary's value is all three. */
    @Test
    public void mcKeepsTheAccountsHoldingBesideItsWhatIfRows() throws Exception {
        View view = start("What-if");
        MC mc = page();
        tap(view, field(mc, "controller", Controller.class).textRow);
        MenuTest.tapRow(view, "acct_1001 - USD");
        Component[][] cells = field(mc, "cells");
        type(view, cells[0][2], "BOLT.us");
        type(view, cells[0][3], "20");
        type(view, cells[1][2], "CRUX.us");
        type(view, cells[1][3], "30");
        MoveHistory summary = ((ListPainterBase[]) field(mc, "panes"))[2].model;   // layout pm_s: portfolio, value, ...
        String[] held = {"ACME", "BOLT", "CRUX"};
        int[] quantities = {100, 20, 30};   // the account's ACME, the two rows'
        double value = -1;
        for (int i = 0; i < 100 && Math.abs(summary.getValueAt(0, 1) - value) > value * 0.01; i++, LogonTest.idle(1)) {
            value = 0;
            for (int k = 0; k < held.length; k++) value += quantities[k] * ((Instrument) Config.engine.getItem(Engine.internName("us"), held[k])).lastPrice();
        }
        assertEquals(value, summary.getValueAt(0, 1), value * 0.01);
    }

    @Test
    public void mcPricesASymbolTypedWithoutItsMarketWhicheverComesFirst() throws Exception {
        View view = start("What-if");
        MC mc = page();
        MoveHistory summary = ((ListPainterBase[]) field(mc, "panes"))[2].model;
        Instrument crux = (Instrument) Config.engine.getItem(Engine.internName("us"), "CRUX");
        double kept = crux == null ? 0 : crux.displayPrice();   // the process keeps an earlier test's quotes, its stand-in's prices
        for (int i = 0; i < 300 && (crux == null || crux.displayPrice() == kept); i++, LogonTest.idle(1)) {
            crux = (Instrument) Config.engine.getItem(Engine.internName("us"), "CRUX");   // until this stand-in's quote has come
        }
        LogonTest.idle(5);
        double total = summary.getValueAt(0, 4);
        Component[][] cells = field(mc, "cells");
        type(view, cells[0][3], "30");   // row 0: the quantity, then the symbol
        type(view, cells[0][2], "CRUX");
        enter(view);
        assertTrue("the chooser closed", !Component.dialogWidget.visible);
        type(view, cells[1][2], "CRUX");   // row 1: the symbol, then the quantity
        enter(view);
        type(view, cells[1][3], "30");
        LogonTest.idle(5);
        double last = crux.displayPrice();
        assertEquals(last, Config.parseNumber(cells[0][4].getName2(), null), last * 0.01);   // the quote's price, filled in
        assertEquals("ACME CRUX", symbolsOf(((Portfolio) field(mc, "liveModel")).snapshot));
        assertEquals(total, summary.getValueAt(0, 4), 60 * last * 0.01);   // 60 bought at the market: paid for, the total as it was
    }

    @Test
    public void mcShowsItsRowsOnThe320PixelScreenAndItsStripFollowsADrag() throws Exception {
        View view = start("What-if");
        MC mc = page();
        Component[][] cells = field(mc, "cells");
        type(view, cells[0][2], "CRUX");
        type(view, cells[0][3], "1..2");   // no number: the row's mark shows
        MenuTest.brightness(view);
        int[] add = ((Component) field(mc, "addButton")).absoluteBounds;
        for (int r = 0; r < 6; r++) {
            for (int c : new int[] {0, 1, 2, 3, 4, 7}) {
                int[] b = cells[r][c].absoluteBounds;
                assertTrue(r + "," + c, b[0] >= 0 && b[0] + b[2] <= view.getWidth());
                assertTrue(r + "," + c, b[1] >= add[1] + add[3]);   // below the add and remove buttons
                if (r > 0) assertTrue(r + "," + c, b[1] >= cells[r - 1][c].absoluteBounds[1] + b[3]);   // below the row above
            }
        }
        assertTrue(cells[0][7].visible);
        InputField price = (InputField) cells[0][4];
        assertTrue(Font.fontTable[price.alphaLevel][0].measureSubstring(price.getName2(), 0, price.getName2().length()) + Font.doubleHeight
                <= price.bounds[2]);   // the price whole after its padding
        Component table = ((ListPainterBase[]) field(mc, "panes"))[2], chart = field(mc, "sideA");
        int y = table.absoluteBounds[1] + table.bounds[3] / 2;
        LogonTest.drag(view, 250, y, 150);   // the strip moves a page to the left, the chart after the table comes in
        assertEquals(0, chart.bounds[0]);
        LogonTest.drag(view, 150, y, 250);   // and back
        assertEquals(0, table.bounds[0]);
    }

    @Test
    public void soListsTheOrdersOfTheDateRange() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ListTextTest.view();
        MenuTest.openPage(view, "Orders and trades");
        SO so = (SO) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        MenuTest.tapRow(view, "By user");   // the user views, with the date range: yesterday, as the fields offer it, to today
        ListTextTest.untilToday(view);
        ListTextTest.tapShown(view, "Apply");
        MoveHistory list = so.detailPanel.model;
        for (int i = 0; i < 100 && list.validCount == 0; i++) LogonTest.idle(1);
        assertEquals(1, list.validCount);   // the stand-in's one order of these days: today's buy
        Order order = (Order) list.getSeries(0);
        assertEquals("ACME", order.getText(4));
        assertEquals(100, order.getValue(5), 0);
    }

    /** SO's Buy toggle: a tap unchecks it and the day's buy leaves the list, a second tap brings it back. */
    @Test
    public void soBuyToggleTakesTheBuyOrdersOutAndBack() throws Exception {
        View view = start("Orders and trades");
        SO so = page();
        for (int i = 0; i < 100 && so.detailPanel.model.validCount == 0; i++) LogonTest.idle(1);
        assertEquals(1, so.detailPanel.model.validCount);   // the stand-in's buy of today
        ListTextTest.tapShown(view, "Buy");
        assertEquals(0, so.detailPanel.model.validCount);
        ListTextTest.tapShown(view, "Buy");
        assertEquals(1, so.detailPanel.model.validCount);
    }

    /** MC's pie, dragged in after the table, leaves its middle to the total written there: the page's fill within its ring. */
    @Test
    public void mcsPieWritesItsTotalInsideItsRing() throws Exception {
        View view = start("What-if");
        MC mc = page();
        ChartRow pie = field(mc, "sideA");
        Component table = ((ListPainterBase[]) field(mc, "panes"))[2];
        for (int i = 0; i < 100 && (pie.summary == 0 || !"acct_1001".equals(PageLayoutTest.text(((ListPainterBase) table).model, 0, 0))); i++) {
            LogonTest.idle(1);   // the account's figures first, as a user waits for them: the summary's Portfolio cell shows
        }
        LogonTest.drag(view, 250, table.absoluteBounds[1] + table.bounds[3] / 2, 150);
        Bitmap screen = PageLayoutTest.draw(view);
        int cash = Skin.active.dark ? 12294400 : 6702080, fill = Skin.active.tones[pie.zOrder].fillColor & 0xffffff, ring = 0;
        for (int y = pie.absoluteBounds[1]; y < pie.absoluteBounds[1] + pie.bounds[3]; y++) {
            int first = -1, run = 0, longest = 0;   // the cash slice's first pixel, then the longest run of fill after it
            for (int x = 0; x < view.getWidth() / 2 + 40; x++) {
                int pixel = screen.getPixel(x, y) & 0xffffff;
                first = first < 0 && pixel == cash ? x : first;
                run = first >= 0 && pixel == fill ? run + 1 : 0;
                longest = Math.max(longest, run);
                ring += pixel == cash && longest >= 20 ? 1 : 0;   // the slice again past the middle
            }
        }
        assertTrue("the middle within the ring", ring > 0);
    }

    /** Logs on and opens the page that the main menu's page list names, by taps; returns the view. */
    static View start(String label) throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, label);
        return view;
    }

    /** The page on the active slot. */
    @SuppressWarnings("unchecked")
    static <T> T page() {
        return (T) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
    }

    /** Taps the field after its text (left of any spin buttons), so the keys go on from its end, and types the text. */
    static void type(View view, Component field, String text) throws Exception {
        MenuTest.brightness(view);   // the frame as drawn: the field lies where the user sees it
        int[] b = field.getAbsoluteBounds();
        int end = b[0] + b[2];
        ChartRow[] spins = field(field, "buttons");
        for (int i = 0; spins != null && i < spins.length; i++) {
            if (spins[i] != null && spins[i].parentWidget != null) end = Math.min(end, spins[i].absoluteBounds[0]);
        }
        LogonTest.touch(view, end - Font.doubleHeight, b[1] + (b[3] + field.paddingTop) / 2);
        LogonTest.type(view, field, text);
    }

    /** The keyboard's Enter key: it closes the open field with what it holds. */
    static void enter(View view) throws Exception {
        LogonTest.key((Activity) view.getContext(), KeyEvent.KEYCODE_ENTER, 0);
        LogonTest.idle(3);
    }

    /** Taps the symbol chooser's row for the symbol, as a user picks the match it offers for what was typed. */
    static void pick(View view, String symbol) throws Exception {
        HitSpot row = null;
        for (int i = 0; i < 50 && row == null; i++) {
            try {
                row = PageLayoutTest.spot(view, h -> h.owner == Component.dialogWidget && h.tag instanceof GlyphRun && symbol.equals(((GlyphRun) h.tag).name));
            } catch (AssertionError notYet) {
                LogonTest.idle(1);   // the stand-in's answer still on its way
            }
        }
        LogonTest.touch(view, row.left + row.width / 2, row.top + row.height / 2);
        LogonTest.idle(5);
    }

    /** A tap on the middle of what the control draws. */
    static void tap(View view, Component c) throws Exception {
        MenuTest.brightness(view);
        LogonTest.tap(view, c);
        LogonTest.idle(5);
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

    /**
     * P2's gains board, swiped to past the pie, shows the gain of the price its positions list shows: as the list takes
     * a new price, the board's is that price over the average (it showed the update before). Three moves: a second
     * reply soon after a move could rebuild the board from the list now and then.
     */
    @Test
    public void p2sGainsBoardShowsTheGainOfThePriceTheListShows() throws Exception {
        DesktopQuotesTest.swipeBoards(2);
        P2 p2 = page();
        ChartRow board = field(p2, "opponentBoard");
        MoveHistory list = p2.panels[0].model;   // layout pm_p: symbol, last, trend, quantity, average
        for (int move = 0; move < 3; move++) {
            double shown = list.getValueAt(0, 1);
            for (int i = 0; i < 300 && list.getValueAt(0, 1) == shown; i++) LogonTest.idle(1);
            LogonTest.idle(2);
            double last = list.getValueAt(0, 1), average = list.getValueAt(0, 4);
            assertEquals((last - average) / average * 100, Double.parseDouble(board.dataSet.getLabel(0).replace("%", "")), 0.006);
        }
    }
}
