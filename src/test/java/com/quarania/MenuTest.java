package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.BasePanel;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DropdownList;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.HtmlView;
import com.quarania.and.ListMenu;
import com.quarania.and.ListTables;
import com.quarania.and.LoginPanel;
import com.quarania.and.ListPainterBase;
import com.quarania.and.MenuPanel;
import com.quarania.and.MoveHistory;
import com.quarania.and.Order;
import com.quarania.and.RecordList;
import com.quarania.and.Skin;
import com.quarania.and.TradePanel3;
import com.quarania.pub.ResultView;
import com.quarania.pub.TradePanel2;
import com.quarania.uk.UKOne;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The menu key opens the main menu; its settings page switches the dark palette, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void darkPaletteRedrawsTheScreenDarkAndStaysAfterARestart() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(Component.mainWidget.parentWidget == Config.rootScreen);
        tapRow(view, "Settings");
        MenuPanel panel = (MenuPanel) Config.rootScreen.findChildAt(view.getWidth() / 2, view.getHeight() / 2, false, false);
        panel.ensureCapacity(1);   // its settings tab, as a pick in its tab bar selects it
        int before = brightness(view);
        tap(view, "Dark palette");
        assertTrue(brightness(view) < before);
        LogonTest.started.pause().stop();   // the lifecycle's stop stores the settings
        int[] stored = Config.settingValues.clone();
        Arrays.fill(Config.settingValues, 0);   // a new process: light until the preferences are read
        Skin.select(false);
        assertTrue(brightness(view) >= before);
        Config.activity.refresh();   // as the next start's Config.prepare reads them back and applies them
        Config.applySkin();
        assertEquals(Arrays.toString(stored), Arrays.toString(Config.settingValues));
        assertTrue(brightness(view) < before);
        Arrays.fill(Config.settingValues, 0);   // the defaults again for the tests that follow
        Config.applySkin();
    }

    /**
     * The dark palette keeps the panels over a page light grey, and their text dark on them: the trade desktop's order
     * confirmation and a news item's HTML page (both took the palette's light text colour).
     */
    @Test
    public void darkPaletteKeepsTheTextOfThePanelsOverAPageDark() throws Exception {
        View view = settingsTab();
        tap(view, "Dark palette");
        LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_BACK, 0);   // the settings window closed
        try {
            TradePanel3 ticket = TradeDesktopTest.openTradeDesktop(view);
            HitSpot row = PageLayoutTest.spot(view, s -> s.owner instanceof ListPainterBase && s.id >= 1024);   // the account's ACME
            LogonTest.touch(view, 20, row.top + row.height / 2);   // its symbol: the ticket sells the position
            LogonTest.idle(5);
            LogonTest.tap(view, ticket.switchButton);
            LogonTest.idle(3);
            Component dialog = PortfolioPagesTest.<Component[]>field(Config.rootScreen, "popups")[0];
            int[] box = dialog.getAbsoluteBounds();   // its text beside its icon, above its buttons
            assertDarkOnPanel(view, box[0] + box[2] / 2, box[1] + 4, box[2] / 2 - 4, PortfolioPagesTest.<Component[]>field(dialog, "items")[0].bounds[1] - 8);
            LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_BACK, 0);   // the confirmation closed

            openPage(view, "News");
            HitSpot item = null;
            for (int i = 0; i < 100 && item == null; i++, LogonTest.idle(1)) {
                item = PageLayoutTest.spot(view, s -> s.owner instanceof RecordList && s.tag instanceof Order);   // a news item
            }
            Component toggle = PortfolioPagesTest.field(item.owner, "toggle");
            LogonTest.touch(view, item.left + item.width / 2, item.top + item.height / 2);   // the item opens, with its link
            LogonTest.idle(3);
            LogonTest.tap(view, toggle);   // its page in the HTML panel
            HtmlView page = PortfolioPagesTest.field(PortfolioPagesTest.<Component[]>field(Config.rootScreen, "popups")[0], "chart");
            for (int i = 0; i < 100 && page.tokens.size() == 0; i++) LogonTest.idle(1);
            box = page.getAbsoluteBounds();   // its upper half, inside its frame
            assertDarkOnPanel(view, box[0] + 4, box[1] + 4, box[2] - 8, box[3] / 2);
        } finally {
            Arrays.fill(Config.settingValues, 0);   // the defaults again for the tests that follow
            Config.applySkin();
        }
    }

    @Test
    public void mainMenuDrawsItsFirstRowWholeAndOnUKOneOpensSubscriptionsWithPagesOpen() throws Exception {
        LogonTest.logon(UKOne.class, "demo", "demo", null);   // its main menu appends a separator and Subscriptions
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tapRow(view, "Pages");   // picks row 0 and opens its submenu beside the menu
        ListMenu menu = Component.mainWidget;
        int picked = 0xff000000 | Skin.active.tones[menu.scrollOffset].lineAltColor;   // the picked row's band, up to the top
        assertEquals(picked, PageLayoutTest.draw(view).getPixel(menu.absoluteBounds[0] + Font.padding + 2, menu.absoluteBounds[1] + Font.halfHeight + 1));
        tapRow(view, "Subscriptions");   // the row after the separator, with Pages open: the plan list
        for (int i = 0; i < 100 && find(view, "Subscribe for £4.99 /month") < 0; i++) LogonTest.idle(1);
        assertTrue(find(view, "Subscribe for £4.99 /month") >= 0);
    }

    @Test
    public void eachPageTheMenuListsOpens() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ListMenu pages = Component.mainWidget.getChild(0);   // the Pages submenu, its items the page catalogue
        assertTrue(pages.getSize() > 10);
        for (int i = 0; i < pages.getSize(); i++) {
            String code = pages.getItemKey(i);
            openPage(view, pages.getItem(i));
            Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
            assertEquals(code, Config.rootScreen.descriptions[Config.rootScreen.side][Config.rootScreen.activeSlot]);
            assertTrue(code, page instanceof BasePanel && page.visible);
            brightness(view);   // and draws
        }
    }

    @Test
    public void symbolRowMenuOpensEachPageOfTheSymbol() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        String[][] pages = {{"Security  ACME", "VD?k"}, {"Options", "VO?l"}, {"Chart", "G2?g"}, {"Time series", "VT?t"}};
        for (String[] page : pages) {
            MenuTest.openPage(view, "Desktop");
            pressFirstRow(view);
            tapRow(view, page[0]);
            assertEquals(page[1], Config.rootScreen.descriptions[Config.rootScreen.side][Config.rootScreen.activeSlot]);
            BasePanel panel = (BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
            assertTrue(page[1], panel.visible && panel.session != null && "ACME".equals(panel.session.name));
        }
    }

    @Test
    public void settingsWindowScrollsToItsLastToggleWhichATapTurnsOn() throws Exception {
        View view = settingsTab();   // its last toggles below the screen
        assertEquals(-1, find(view, "Quick order"));
        LogonTest.drag(view, view.getWidth() / 2, 440, view.getWidth() / 2, 240);
        int before = Config.settingValues[4 + MenuPanel.itemCount - 1];
        tap(view, "Quick order");
        assertEquals(1 - before, Config.settingValues[4 + MenuPanel.itemCount - 1]);
    }

    @Test
    public void pagesTabShowsTheTilesCaptionInsideTheTile() throws Exception {
        View view = PageLayoutTest.start();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tapRow(view, "Settings");   // the window opens on its Pages tab
        HitSpot tile = PageLayoutTest.spot(view, s -> s.owner instanceof MenuPanel && s.id == 0);   // the desktop's tile
        Bitmap screen = PageLayoutTest.draw(view);
        int caption = -1;   // the lowest row of the caption's pixels
        for (int y = tile.top; y < tile.top + tile.height + Font.lineSpacing; y++) {
            for (int x = tile.left; x < tile.left + tile.width; x++) caption = (screen.getPixel(x, y) & 0xffffff) == 0x777777 ? y : caption;
        }
        assertTrue(caption + " " + (tile.top + tile.height), caption > tile.top && caption < tile.top + tile.height - 1);
    }

    @Test
    public void tradeDesktopOpensFromTheExtraSide() throws Exception {
        View view = settingsTab();
        tap(view, "Switch desktop");
        openPage(view, "Trade desktop");
        assertTrue(Config.rootScreen.slots[1][Config.rootScreen.activeSlot] instanceof TradePanel2);
    }

    @Test
    public void pageMenuPicksAfterThePageSwitcherAreThePages() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        openPage(view, "Watch lists");
        tapBar(view, view.getWidth() / 2);   // the page's title: its page switcher
        tapRow(view, "Main");
        tapBar(view, view.getWidth() - 2);   // the page's menu button
        tapRow(view, "New page");
        Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        assertEquals("Main", PortfolioPagesTest.field(page, "pageName"));
        assertTrue((boolean) PortfolioPagesTest.field(page, "editing"));   // a new page's name is asked for
    }

    @Test
    public void folderRootMenuOpensTheBlockTradesWhoseModeBarSwitchesToThePriceRanges() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        openPage(view, "Folders");
        tapBar(view, view.getWidth() / 2);   // the folders' root menu: a submenu a market
        tapRow(view, "US stocks");
        tapRow(view, "Block trades");   // the first result folder, $$OTC, by its alias
        Component results = Config.rootScreen.findChildAt(view.getWidth() / 2, view.getHeight() / 2, false, false);
        while (results != null && !(results instanceof ResultView)) results = results.parentWidget;   // the window shown
        assertEquals("P&c=us&k=" + ListTables.firstResultFolder, ((ResultView) results).url);
        MoveHistory rows = ((ResultView) results).detailPanel.model;   // layout me2cf.m_ot: symbol, time, price, size, value
        for (int i = 0; i < 100 && rows.validCount == 0; i++) LogonTest.idle(1);   // the stand-in's trades of 1500 or more
        assertTrue(rows.getSeries(0).name.matches("ACME|BOLT|CRUX|DYNA|ECHO"));
        assertTrue(rows.getValueAt(0, 3) >= 1500);
        assertTrue(new String(rows.getTextAt(0, 1)).trim().matches("\\d\\d:\\d\\d:\\d\\d"));   // its time of day, HH:MM:SS
        tapRow(view, "Price ranges");   // the window's mode bar, in the title bar
        for (int i = 0; i < 100 && (rows.getLevel() != 12 || rows.validCount == 0); i++) LogonTest.idle(1);
        assertTrue(new String(rows.getTextAt(0, 2)).contains(" - "));   // $$ITC: a stock's day range, low - high
    }

    @Test
    public void backClosesTheOpenWindowsInTurnNotTheLogonsPassword() throws Exception {
        LogonTest.logon("demo", "demo", null);   // its password field, tapped and typed into, held the keys after
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tapRow(view, "Pages");   // the main menu and its page list
        for (int open = 1; open >= 0; open--) {
            LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_BACK, 0);
            assertEquals(open, (int) PortfolioPagesTest.field(Config.rootScreen, "popupCount"));
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tapRow(view, "Settings");
        LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_BACK, 0);
        assertEquals(0, (int) PortfolioPagesTest.field(Config.rootScreen, "popupCount"));
        assertEquals("demo", PortfolioPagesTest.<Component>field(LoginPanel.instance, "passwordField").getName2());
    }

    /** Logs on and opens the settings window's settings tab by the menu key and taps; returns the view. */
    static View settingsTab() throws Exception {
        View view = PageLayoutTest.start();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tapRow(view, "Settings");
        tapRow(view, "Settings");   // the settings tab
        return view;
    }

    /** A long press on the first row of the page's list (on P2, the account's ACME): it opens the row's menu. */
    static void pressFirstRow(View view) throws Exception {
        brightness(view);
        HitSpot row = null;
        for (int y = 0; row == null && y < view.getHeight(); y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 2, y);
            if (spot != null && spot.owner instanceof ListPainterBase && spot.id >> 10 == 1) row = spot;
        }
        LogonTest.press(view, row.left + row.width / 2, row.top + row.height / 2);
    }

    /** Taps the part of the title bar (the shown page's title parts) under x. */
    static void tapBar(View view, int x) throws Exception {
        brightness(view);
        HitSpot spot = Config.rootScreen.getCell(x, 1);
        LogonTest.touch(view, spot.left + spot.width / 2, spot.top + spot.height / 2);
        LogonTest.idle(8);
    }

    /** Opens the page that the main menu's page list names, by tapping its rows as a user does. */
    static void openPage(View view, String label) throws Exception {
        if (Component.mainWidget.parentWidget == null) {   // the menu key opens the main menu (on an open one, its submenu)
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        tapRow(view, "Pages");
        tapRow(view, label);
    }

    /** Taps the middle of the drawn row that reads text in an open menu, or of the tab that reads it, once drawn (2 s at most). */
    static void tapRow(View view, String text) throws Exception {
        for (int i = 0; i < 20; i++, LogonTest.idle(1)) {
            brightness(view);
            for (int y = 0; y < view.getHeight(); y++) {
                for (int x = 0; x < view.getWidth(); x += 4) {
                    HitSpot spot = Config.rootScreen.getCell(x, y);
                    if (spot != null && (spot.owner instanceof ListMenu && text.equals(((ListMenu) spot.owner).getItem(spot.id))
                            || spot.owner instanceof DropdownList && text.equals(((DropdownList) spot.owner).getItemText(spot.id)))) {
                        LogonTest.touch(view, spot.left + spot.width / 2, spot.top + spot.height / 2);
                        LogonTest.idle(8);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the middle of the row that the drawn frame shows for the labelled control. */
    static void tap(View view, String label) throws Exception {
        int x = view.getWidth() / 2, y = find(view, label);
        if (y < 0) throw new AssertionError("no " + label);
        LogonTest.touch(view, x, y);
        LogonTest.idle(8);
    }

    /** The middle row of the labelled control in a newly drawn frame (its touch spots), -1 when none shows. */
    static int find(View view, String label) {
        brightness(view);
        for (int y = 0; y < view.getHeight(); y++) {
            HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 2, y);
            if (spot != null && spot.owner != null && label.equals(spot.owner.getName2())) return y + spot.height / 2;
        }
        return -1;
    }

    /** The box x, y, w, h of a newly drawn frame is the skin's opaque panel (tile 0), nothing under it showing, with dark text on it. */
    static void assertDarkOnPanel(View view, int x, int y, int w, int h) {
        Bitmap b = PageLayoutTest.draw(view);
        int panel = 0, dark = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = b.getPixel(i, j);
                if (p == (0xff000000 | Skin.active.tiles[0])) panel++;
                else if (Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 0x40) dark++;
            }
        }
        assertTrue(panel + " panel and " + dark + " dark of " + w * h, panel > w * h / 3 && dark > 20);
    }

    /** Mean brightness of the drawn screen, 0 to 255. */
    static int brightness(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        long sum = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 8) {
            for (int x = 0; x < b.getWidth(); x += 8, n++) {
                int p = b.getPixel(x, y);
                sum += (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
            }
        }
        return (int) (sum / n);
    }
}
