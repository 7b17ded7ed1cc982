package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.BasePanel;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DateField;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.ListPainterBase;
import com.quarania.pub.OrderPanel;
import com.quarania.pub.P2;
import com.quarania.pub.SO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lists as the screen draws them, from the start: a cell's text from the cell's edge, the news headlines whole, and
 * the pages' lists with their columns' captions and their rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListTextTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void aCellShowsItsTextFromItsLeftEdgeAndTheSummaryItsCents() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        ListPainterBase positions = page.panels[0];   // its first row: ACME
        for (int i = 0; i < 50 && positions.model.validCount == 0; i++) LogonTest.idle(1);
        Bitmap screen = draw();
        int[] b = positions.absoluteBounds;
        int top = b[1] + positions.rowHeight;
        assertTrue(ink(screen, b[0], top, b[0] + 12, top + positions.itemHeight) > 0);   // the A of ACME
        String value = new String(page.panels[6].model.getTextAt(0, 1)).trim();   // the summary's Value, as its list draws it
        assertTrue(value, value.matches("[0-9]+\\.[0-9]{2}"));
    }

    @Test
    public void theNewsListDrawsEachHeadlineWhole() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "News");
        for (int i = 0; i < 50 && ink(draw(), view.getWidth() / 2, 0, view.getWidth(), 30) == 0; i++) LogonTest.idle(1);
        assertTrue(ink(draw(), view.getWidth() * 2 / 3, 0, view.getWidth(), 30) > 0);   // "ACME closed at ..." reaches the right
    }

    @Test
    public void theListsOfThePagesShowTheirCaptionsAndRows() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "Orders and trades");
        assertListed("Symbol Side Qty Price", "ACME");   // the account's filled buy
        MenuTest.openPage(view, "Account info");
        assertListed("Portfolio Account Currency", "acct_1001");
        MenuTest.openPage(view, "Alerts");
        PriceAlertTest.addAlert((OrderPanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot], "ACME", "30", "Above");
        MenuTest.tap(view, "Close");
        assertListed("Symbol Active Price Change", "ACME");
    }

    /**
     * Folders opens on its home list, titled "New List" (a first start records no folder); the title's search field
     * takes a tap and keys, and a tap on the middle of the listed match adds it to the list, which draws it with its
     * columns (the stand-in's m2wv layouts).
     */
    @Test
    public void theFoldersListDrawsTheSymbolItsTitlesSearchAdds() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "Folders");
        assertTrue(MenuTest.find(view, "New List") >= 0);   // the title names the list
        WatchPageTest.typeInto(view, WatchPageTest.find("Symbol"), "cr");
        ComboBox results = Component.dialogWidget;
        WatchPageTest.waitFor(() -> results.count > 0);
        WatchPageTest.tapListed(view, results, 0);
        assertListed("Symbol Last Chg Chg %", "CRUX");
    }

    /** SO at 320 px: the orders' Status and, in a user view's trades, Side and Time within the screen, with their texts. */
    @Test
    public void theOrdersAndTradesShowTheirLastColumnsWhole() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "Orders and trades");
        ListPainterBase orders = assertListed("Symbol Side Qty Price Status", "ACME");
        assertWhole(orders, "Status");
        assertEquals("F", new String(orders.model.getTextAt(0, 4)).trim());
        MenuTest.tapRow(view, "Trades");
        MenuTest.tapRow(view, "By user");   // the date range, to today (the stand-in's fill), and Apply
        untilToday(view);
        tapShown(view, "Apply");
        ListPainterBase trades = assertListed("Symbol Side Qty Price Time", "ACME");
        assertWhole(trades, "Time");
        assertEquals("Buy", new String(trades.model.getTextAt(0, 1)).trim());
        assertTrue(new String(trades.model.getTextAt(0, 4)).trim().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** FX at 320 px: the order book's Status column within the screen. */
    @Test
    public void theOrderPageShowsItsStatusColumnWhole() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "Order ticket");
        assertWhole(assertListed("Symbol Side Qty Price Status", "ACME"), "Status");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")   // P2's last bottom tab clear of its X button
    public void theDesktopsDetailsListTheAccountsTransactions() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.openPage(view, "Desktop");
        MenuTest.tapRow(view, "Details");
        assertListed("Symbol Side Qty Price Amount", "ACME");   // the account's filled buy
    }

    @Test
    public void theOptionsGridOfAStockShowsItsColumns() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.pressFirstRow(view);   // P2's ACME, a stock without an option chain: its row menu
        MenuTest.tapRow(view, "Options");
        ListPainterBase grid = ((BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot]).detailPanel;
        draw();
        assertEquals("Last Chg Symbol", captions(grid, 3));   // the calls' columns, the strikes', the puts'
    }

    @Test
    public void theSecurityPageListsTheSymbolsQuote() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = view();
        MenuTest.pressFirstRow(view);   // P2's ACME: its row menu
        MenuTest.tapRow(view, "Security  ACME");
        ListPainterBase quote = ((BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot]).detailPanel;
        for (int i = 0; i < 50 && quote.model.validCount == 0; i++) LogonTest.idle(1);
        draw();
        assertEquals("Symbol Last Chg Chg %", captions(quote, 4));   // the server's layout for the page's tab (m2dv)
        assertEquals("ACME", new String(quote.model.getTextAt(0, 0)).trim());
        assertTrue(new String(quote.model.getTextAt(0, 1)).trim().matches("[0-9]+\\.[0-9]{2}"));   // its last price
    }

    /** The list's caption cell that reads caption shows it whole, within the list and the screen. */
    static void assertWhole(ListPainterBase list, String caption) {
        draw();
        int[] b = list.absoluteBounds;
        for (int y = b[1]; y < b[1] + b[3]; y += 2) {
            for (int x = b[0]; x < b[0] + b[2]; x += 2) {
                HitSpot spot = Config.rootScreen.getCell(x, y);
                if (spot != null && spot.owner == list && caption.equals(spot.tag)) {
                    // the drawn cell (cut at the list's and the screen's edge) holds the caption's text
                    assertTrue(caption + " drawn " + spot.width + " px wide", spot.width >= Font.stringWidthAt(4, 0, caption));
                    return;
                }
            }
        }
        throw new AssertionError(caption + " not drawn");
    }

    /** A tap on the middle of the drawn control named label. */
    /** Sets SO's To date (it offers yesterday) to today, by tapping each of its columns that differs and today's row. */
    static void untilToday(View view) throws Exception {
        SO so = (SO) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        DateField to = PortfolioPagesTest.field(so, "endDate");
        java.util.Date now = new java.util.Date();
        String[] today = {new java.text.SimpleDateFormat("d").format(now),
                new java.text.SimpleDateFormat("MMM", java.util.Locale.ENGLISH).format(now), new java.text.SimpleDateFormat("yyyy").format(now)};
        for (int i = 2; i >= 0; i--) {
            if (!today[i].equals(to.columns[i].getName2())) {
                LogonTest.tap(view, to.columns[i]);   // the picker, scrolled up by a drag until today's row shows
                LogonTest.idle(5);
                for (int drags = 0; ; drags++) {
                    try {
                        MenuTest.tapRow(view, today[i]);
                        break;
                    } catch (AssertionError notShown) {
                        if (drags == 3) throw notShown;
                        int[] b = Component.mainWidget.getAbsoluteBounds();
                        LogonTest.drag(view, b[0] + b[2] / 2, b[1] + b[3] * 3 / 4, b[0] + b[2] / 2, b[1] + b[3] / 4);
                    }
                }
            }
        }
    }

    static void tapShown(View view, String label) throws Exception {
        draw();
        for (int y = 0; y < view.getHeight(); y += 2) {
            for (int x = 0; x < view.getWidth(); x += 2) {
                Component c = Config.rootScreen.findChildAt(x, y, true, false);
                if (c != null && label.equals(c.name)) {
                    int[] b = c.getAbsoluteBounds();
                    LogonTest.touch(view, b[0] + b[2] / 2, b[1] + (b[3] + c.paddingTop) / 2);
                    LogonTest.idle(5);
                    return;
                }
            }
        }
        throw new AssertionError("no " + label);
    }

    /** The page's first list from the top draws these captions first, and text in its first row's first cell. */
    static ListPainterBase assertListed(String captions, String first) throws Exception {
        ListPainterBase list = null;
        for (int i = 0; i < 50 && (list == null || list.model.validCount == 0); i++) {
            LogonTest.idle(1);
            draw();
            list = null;   // the first list under the title bar
            for (int y = 0; list == null && y < view().getHeight(); y++) {
                Component c = Config.rootScreen.findChildAt(4, y, true, false);
                list = c instanceof ListPainterBase ? (ListPainterBase) c : null;
            }
        }
        Bitmap screen = draw();
        assertEquals(captions, captions(list, captions.split(" ").length));
        assertEquals(first, new String(list.model.getTextAt(0, 0)).trim());
        int[] b = list.absoluteBounds;
        int top = b[1] + list.rowHeight;
        assertTrue(first, ink(screen, b[0], top, b[0] + 12, top + list.itemHeight) > 0);
        return list;
    }

    /** The first n captions of the list's columns as the last frame drew them (the touch spots of its caption cells). */
    static String captions(ListPainterBase list, int n) {
        List<String> drawn = new ArrayList<>();
        int[] b = list.absoluteBounds;
        for (int y = b[1]; y < b[1] + b[3]; y += 2) {
            for (int x = b[0]; x < b[0] + b[2]; x += 2) {
                HitSpot spot = Config.rootScreen.getCell(x, y);
                if (spot != null && spot.owner == list && spot.tag instanceof String && !drawn.contains(spot.tag)) drawn.add((String) spot.tag);
            }
        }
        return String.join(" ", drawn.subList(0, Math.min(n, drawn.size())));
    }

    static View view() {
        return ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A frame of the screen as the view draws it. */
    static Bitmap draw() {
        View view = view();
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** The dark (text) pixels in the rectangle x0..x1, y0..y1; what the view leaves undrawn is transparent. */
    static int ink(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++) {
                int p = b.getPixel(x, y);
                if (Color.alpha(p) > 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 96) n++;
            }
        }
        return n;
    }
}
