package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.AppConstants;
import com.quarania.and.BasePanel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Controller;
import com.quarania.and.DialogPanel;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.GlyphRun;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.ListPainterBase;
import com.quarania.and.MoveHistory;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.Portfolio;
import com.quarania.pub.MM;
import com.quarania.stubs.BrokerServer;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The market-maker page MM, opened from the menu (Pages -> Market maker) on a symbol typed into its symbol field and
 * picked in the symbol chooser, its fields tapped and typed into with key events: the quote it makes around the price
 * (2 percent, or a typed spread in cents); its parts on the start command's 320 x 480 screen and its saved settings;
 * its quote, both sides, at the broker stand-in. Each test quotes its own symbol: a quote placed at the broker stays
 * the symbol's position for the process, whose values the page then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketMakerTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void aTypedSpreadRePricesTheQuote() throws Exception {
        View view = logon();
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "DYNA");   // the logon quotes the market's symbols
        double seen = quote.lastPrice();
        MM page = openOn(view, "DYNA");
        for (int picks = 0; picks < 5 && quote.lastPrice() != seen; picks++) {   // a poll moved DYNA as the page took its base
            seen = quote.lastPrice();   // (or brought this stand-in's first quote): picked again, just after the next poll
            for (int i = 0; i < 300 && quote.lastPrice() == seen; i++) LogonTest.idle(1);
            seen = quote.lastPrice();
            pick(view, page, "DYNA");
        }
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        double price = Double.parseDouble(fields[3].getName2());   // the base: the last price
        assertEquals(quote.lastPrice(), price, 1e-9);
        assertQuote(fields, 2, 0, price);   // the page's default spread: 2 percent

        double last;   // the last price as the spread is typed, which the quote also keeps the spread away from
        for (int tries = 0; ; tries++) {   // typed again when a poll moved DYNA during the typing
            last = quote.lastPrice();
            type(view, fields[9], "50");   // an absolute spread, in cents, wins over the percentage
            if (quote.lastPrice() == last || tries == 4) break;
        }
        assertQuote(fields, 0, 50, last);

        tapLabelled(view, "Quote");   // asks to confirm the quote with both prices
        String text = PortfolioPagesTest.field(dialog(), "labelText");
        assertTrue(text, text.contains(fields[2].getName2()) && text.contains(fields[4].getName2()));
        int[] box = dialog().getAbsoluteBounds();   // its text beside its icon, above its buttons: no ladder through it
        MenuTest.assertDarkOnPanel(view, box[0] + box[2] / 2, box[1] + 4, box[2] / 2 - 4, PortfolioPagesTest.<Component[]>field(dialog(), "items")[0].bounds[1] - 8);
        tapLabelled(view, "Ok");   // confirmed: no broker answers
        assertEquals(AppConstants.messageTexts[11], ((String[]) PortfolioPagesTest.field(dialog(), "itemLabel"))[0]);
    }

    /**
     * On the start command's 320 x 480 screen the page's parts lie inside it, apart: the fields, Start and Quote above
     * the settings and Save, the symbol and a price of six characters whole in their fields (no market name over the
     * symbol, no spinner over the price), the price ladder beside them with its columns whole, the title bar with the
     * page's menu button (it opens the main menu) and portfolio. The settings, typed and saved with Save, come back when
     * the page opens again; maximize keeps the app.
     */
    @Test
    public void itsPartsShowOnTheScreenAndSaveKeepsTheSettings() throws Exception {
        View view = logon();
        MM page = openOn(view, "BOLT");
        AppStart.screenshot(LogonTest.started.get(), "mm");
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        Component[] buttons = PortfolioPagesTest.field(page, "buttons");
        int[] screen = {0, 0, view.getWidth(), view.getHeight()};
        for (Component c : new Component[] {fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], buttons[0], buttons[2], buttons[3]}) {
            assertTrue(c.caption + " " + c.getName2(), inside(c.getAbsoluteBounds(), screen));
        }
        int[] symbol = fields[0].getAbsoluteBounds();   // the symbol shows alone: no market name drawn over it
        int end = symbol[0] + fields[0].paddingLeft + Font.doubleHeight + Font.stringWidthAt(fields[0].alphaLevel, 0, "BOLT") + 2;
        assertEquals(0, inked(view, end, symbol[1] + fields[0].paddingTop + 2, symbol[0] + symbol[2] - end - 4, symbol[3] - fields[0].paddingTop - 4));
        Component[] spinners = PortfolioPagesTest.field(page, "spinners");   // a price of six characters shows beside its spinners
        assertTrue(fields[2].getAbsoluteBounds()[0] + fields[2].paddingLeft + Font.doubleHeight
                + Font.stringWidthAt(fields[2].alphaLevel, 0, "183.25") < spinners[2].getAbsoluteBounds()[0]);
        assertFalse("Start over Bid size", overlap(buttons[3].getAbsoluteBounds(), fields[5].getAbsoluteBounds()));
        assertFalse("Quote over Bid size", overlap(buttons[0].getAbsoluteBounds(), fields[5].getAbsoluteBounds()));
        Component ladder = PortfolioPagesTest.field(page, "graphView");   // beside the fields
        assertTrue(inside(ladder.getAbsoluteBounds(), screen) && ladder.getAbsoluteBounds()[0] >= fields[3].getAbsoluteBounds()[0] + fields[3].bounds[2]);
        ListPainterBase levels = ((BasePanel) ladder).detailPanel;   // a level's row shows its size and price whole
        MoveHistory rows = PortfolioPagesTest.field(levels, "model");
        HitSpot level = null;
        for (int y = 0; level == null && y < view.getHeight(); y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() - 2, y);
            if (spot != null && spot.owner == levels && spot.id == 1) level = spot;   // the first level above the split
        }
        int text = Font.charsWidthAt(0, 0, rows.getTextAt(0, 0)) + Font.charsWidthAt(0, 0, rows.getTextAt(0, 1));
        int inked = inked(view, level.left, level.top + 2, level.width, level.height - 4);
        assertTrue(inked + " of " + text, inked > text / 2);   // a glyph's columns hold ink, the gaps between glyphs none
        Component scroller = PortfolioPagesTest.field(page, "scroller");   // the title bar: the portfolio, the menu button
        Controller editor = PortfolioPagesTest.field(page, "editor");
        MenuTest.brightness(view);
        HitSpot portfolio = Config.rootScreen.getCell(view.getWidth() / 2, 1), menu = Config.rootScreen.getCell(view.getWidth() - 2, 1);
        assertTrue(portfolio != null && (portfolio.owner == editor.textRow || portfolio.owner == editor.dropdown));
        assertTrue(menu != null && menu.owner == scroller);

        type(view, fields[7], "300");   // the settings: minimum size, spread percent, spread, offset
        type(view, fields[8], "3");
        type(view, fields[9], "40");
        type(view, fields[10], "0");
        tapLabelled(view, "Save");
        MenuTest.openPage(view, "Desktop");
        page = openOn(view, "BOLT");
        fields = PortfolioPagesTest.field(page, "controls");
        assertEquals("300 3 40 0", fields[7].getName2() + " " + fields[8].getName2() + " " + fields[9].getName2() + " " + fields[10].getName2());

        Component maximize = ((Component[]) PortfolioPagesTest.field(page, "buttons"))[4];
        LogonTest.tap(view, maximize);
        assertFalse(LogonTest.started.get().isFinishing());   // it ended the app
        MenuTest.tapBar(view, view.getWidth() - 2);   // the menu button opens the main menu
        MenuTest.tapRow(view, "Pages");
        MenuTest.tapRow(view, "Desktop");
        assertEquals("P2?p", Config.rootScreen.descriptions[Config.rootScreen.side][Config.rootScreen.activeSlot]);
    }

    /**
     * On the broker's account, picked as a user does in the title bar's portfolio part (its search field, the broker
     * session's group DEMO typed and picked in its chooser), the quote, confirmed, reaches the broker with both sides:
     * the broker accepts the bid (a buy of the bid size at the bid) and the ask (a sell of the ask size at the ask), and
     * the account lists both; its fields then keep the settings it was sent with, not those saved before. Without a bid
     * size the quote asks for it by its caption.
     */
    @Test
    public void bothSidesOfTheQuoteReachTheBroker() throws Exception {
        BrokerServer broker = new BrokerServer("demo", "demo", "DEMO1001");
        broker.start(18081);
        try {
            View view = logon();
            MenuTest.openPage(view, "Market maker");   // the page starts the broker session
            MM page = (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
            for (int i = 0; i < 100 && Config.engine.getItem(9, "DEMO1001") == null; i++) LogonTest.idle(1);
            Portfolio account = (Portfolio) Config.engine.getItem(9, "DEMO1001");
            assertNotNull("the broker's account", account);
            Controller editor = PortfolioPagesTest.field(page, "editor");   // the title bar's portfolio part: its search
            BrokerOrderTest.pickBrokerGroup(view, editor);
            assertEquals(account, editor.portfolio);
            pick(view, page, "ACME");
            Component[] fields = PortfolioPagesTest.field(page, "controls");
            type(view, fields[5], "");
            tapLabelled(view, "Quote");
            String message = PortfolioPagesTest.field(Config.rootScreen, "message");
            assertTrue(message, message.endsWith(" Bid size"));   // the message names the empty field

            type(view, fields[1], "200");   // the ask size
            type(view, fields[5], "300");   // the bid size
            type(view, fields[9], "0");   // the settings saved: no spread in cents, no offset, a 2 percent spread
            type(view, fields[10], "0");
            tapLabelled(view, "Save");
            Instrument acme = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
            for (int i = 0; i < 100 && acme.auxValues == null; i++) LogonTest.idle(1);
            type(view, fields[8], "3.5");   // the quote's own spread percent
            double ask = Double.parseDouble(fields[2].getName2()), bid = Double.parseDouble(fields[4].getName2());
            tapLabelled(view, "Quote");
            String text = PortfolioPagesTest.field(dialog(), "labelText");
            assertTrue(text, text.startsWith("DEMO1001|"));
            tapLabelled(view, "Ok");
            for (int i = 0; i < 100 && accepted(broker).size() < 2; i++) LogonTest.idle(1);
            assertEquals("[sell 200 @" + ask + ", buy 300 @" + bid + "]", accepted(broker).toString());
            for (int i = 0; i < 100 && (listed(account, "B", 300, bid) == null || listed(account, "S", 200, ask) == null); i++) LogonTest.idle(1);
            assertNotNull("the bid in the account's orders", listed(account, "B", 300, bid));
            assertNotNull("the ask in the account's orders", listed(account, "S", 200, ask));
            assertEquals("3.5", fields[8].getName2());   // the answered quote's spread, not the saved one
        } finally {
            Config.stopBroker();
            for (Component open : Config.rootScreen.slots[Config.rootScreen.side]) {   // the next test's MM would open on the broker's account
                if (open instanceof MM) ((Controller) PortfolioPagesTest.field(open, "editor")).setSelection("acct_" + Config.userId, true, true, false);
            }
            broker.stop();
        }
    }

    private static View logon() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        return ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens MM from the menu and types the symbol into its symbol field, picking it in the symbol chooser. */
    static MM openOn(View view, String symbol) throws Exception {
        MenuTest.openPage(view, "Market maker");
        return pick(view, (MM) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], symbol);
    }

    /** Types the symbol into the page's symbol field and picks it in the symbol chooser. */
    static MM pick(View view, MM page, String symbol) throws Exception {
        Component[] fields = PortfolioPagesTest.field(page, "controls");
        MenuTest.brightness(view);
        LogonTest.tap(view, fields[0]);
        LogonTest.type(view, fields[0], symbol);
        for (int i = 0; i < 30 && Component.dialogWidget.visible; i++) {   // the symbol chooser lists it: a tap picks it
            MenuTest.brightness(view);
            for (int y = 0; y < view.getHeight(); y++) {
                HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 2, y);
                if (spot != null && spot.owner == Component.dialogWidget && spot.tag instanceof GlyphRun) {
                    LogonTest.touch(view, spot.left + spot.width / 2, spot.top + spot.height / 2);
                    break;
                }
            }
            LogonTest.idle(1);
        }
        if (Component.dialogWidget.visible) {   // none listed (a search this process made before, with an earlier engine)
            LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_BACK, 0);
        }
        for (int i = 0; i < 50 && (fields[4].getName2() == null || fields[4].getName2().isEmpty()); i++) LogonTest.idle(1);
        return page;
    }

    /**
     * A tap on the field's box in a newly drawn frame, just after its text (the field puts the caret where the tap is,
     * counting the text from the box's left edge), then the text typed with key events after deleting what it shows,
     * and Enter. The tap waits half a second after the last one, as a hand does: a tap sooner near the last counts as a
     * double tap (TradeView).
     */
    static void type(View view, Component field, String text) throws Exception {
        int[] b = field.getAbsoluteBounds();
        int after = Font.stringWidthAt(field.alphaLevel, 0, field.getName2()) + Font.glyphHeight;
        LogonTest.idle(5);
        MenuTest.brightness(view);
        LogonTest.touch(view, b[0] + field.paddingLeft + after, b[1] + (b[3] + field.paddingTop) / 2);
        LogonTest.type(view, field, text);
        LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_ENTER, 0);   // done: the field closes
    }

    /** Taps the middle of the drawn control (a touch spot of the newly drawn frame) whose name is the label. */
    static void tapLabelled(View view, String label) throws Exception {
        MenuTest.brightness(view);
        for (int y = 0; y < view.getHeight(); y++) {
            for (int x = 0; x < view.getWidth(); x += 4) {
                HitSpot spot = Config.rootScreen.getCell(x, y);
                if (spot != null && spot.owner != null && label.equals(spot.owner.getName2())) {
                    LogonTest.touch(view, spot.left + spot.width / 2, spot.top + spot.height / 2);
                    LogonTest.idle(8);
                    return;
                }
            }
        }
        throw new AssertionError("no " + label);
    }

    private static DialogPanel dialog() throws Exception {
        Object[] popups = PortfolioPagesTest.field(Config.rootScreen, "popups");
        return (DialogPanel) popups[(Integer) PortfolioPagesTest.field(Config.rootScreen, "popupCount") - 1];
    }

    /** The orders the broker accepted (its reports of new orders, 150=0) as "buy|sell qty @limit". */
    private static List<String> accepted(BrokerServer broker) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        synchronized (broker) {
            for (String[] report : (List<String[]>) PortfolioPagesTest.field(broker, "reports")) {
                Map<String, String> f = new java.util.HashMap<>();
                for (String field : report[2].split("\u0001")) f.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
                if ("0".equals(f.get("150"))) {
                    out.add(("1".equals(f.get("54")) ? "buy " : "sell ") + f.get("38") + " @" + Double.parseDouble(f.get("44")));
                }
            }
        }
        return out;
    }

    /** The account's ACME order of the side, quantity and price, as the broker's reports list it. */
    private static Order listed(Portfolio account, String side, double qty, double price) {
        OrderList book = account.mainList;
        for (int j = 0; book != null && j < book.size(); j++) {
            Order o = (Order) book.getAt(j);
            if (o != null && "ACME".equals(o.getText(4)) && side.equals(o.getText(2)) && o.getValue(5) == qty && o.getValue(6) == price) return o;
        }
        return null;
    }

    /** The count of the area's pixel columns that hold ink: a light and a dark pixel (text, not a cell's fill or edge). */
    private static int inked(View view, int left, int top, int width, int height) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int n = 0;
        for (int x = left; x < left + width; x++) {
            int min = 255, max = 0;
            for (int y = top; y < top + height; y++) {
                int p = b.getPixel(x, y), l = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
                min = Math.min(min, l);
                max = Math.max(max, l);
            }
            if (max - min > 80) n++;
        }
        return n;
    }

    private static boolean inside(int[] b, int[] area) {
        return b[2] > 0 && b[3] > 0 && b[0] >= area[0] && b[1] >= area[1] && b[0] + b[2] <= area[0] + area[2] && b[1] + b[3] <= area[1] + area[3];
    }

    private static boolean overlap(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Ask and bid lie the spread (percent of the price, or cents) above and below the base the page shows, and at least
     * as far from the last price the page was given (the price moves with each poll), on the tick nearest: without the
     * symbol's decimals, which the stand-in does not send, the page rounds a price above 100 to quarters and one from 1
     * to 100 to cents.
     */
    private static void assertQuote(Component[] fields, double percent, double cents, double last) {
        double base = Double.parseDouble(fields[3].getName2());
        double[] shown = {Double.parseDouble(fields[2].getName2()), Double.parseDouble(fields[4].getName2())};
        for (int side = 0; side < 2; side++) {
            int sign = side == 0 ? 1 : -1;
            double atBase = base + sign * (base * percent / 100 + cents / 100), atLast = last + sign * (last * percent / 100 + cents / 100);
            double expected = side == 0 ? Math.max(atBase, atLast) : Math.min(atBase, atLast), tick = expected > 100 ? 0.25 : 0.01;
            assertEquals(expected, shown[side], tick / 2 + 1e-9);
            assertEquals(Math.rint(shown[side] / tick), shown[side] / tick, 1e-6);
        }
    }
}
