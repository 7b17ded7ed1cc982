package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ChartRow;
import com.quarania.and.ChartView;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DropdownList;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.ListMenu;
import com.quarania.and.MenuPanel;
import com.quarania.and.MoveHistory;
import com.quarania.and.Skin;
import com.quarania.pub.VF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pages opened from the start on the 320-pixel screen: their parts lie on the screen, their text reads and their values are the stand-in's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLayoutTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void settingsCoverThePageBelowTheirTabBar() throws Exception {
        View view = start();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Settings");
        HitSpot tab = spot(view, s -> s.owner instanceof DropdownList && s.id == 1);   // the panel's Settings tab
        LogonTest.touch(view, tab.left + tab.width / 2, tab.top + tab.height / 2);
        LogonTest.idle(5);
        int y = MenuTest.find(view, "Save password");
        MenuPanel panel = (MenuPanel) Config.rootScreen.getCell(view.getWidth() / 2, y).owner.parentWidget;
        ChartRow version = ((ChartRow[]) PortfolioPagesTest.field(panel, "toggles"))[MenuPanel.itemCount];
        ChartRow exit = PortfolioPagesTest.field(panel, "exitButton");
        assertTrue(version.absoluteBounds[1] >= exit.absoluteBounds[1] + exit.bounds[3]);   // the version line below the bar
        int pixel = draw(view).getPixel(1, y);   // beside the toggle, where the page underneath has nothing
        assertEquals(0xff000000 | Skin.active.tones[5].fillColor, pixel);
    }

    @Test
    public void heatMapShowsEachSymbolAboveItsChangeInPercent() throws Exception {
        View view = start();
        for (int i = 0; i < 100 && Config.engine.getItem(1, "CRUX") == null; i++) {
            LogonTest.idle(1);
        }
        Instrument crux = (Instrument) Config.engine.getItem(1, "CRUX");
        MenuTest.openPage(view, "Heat map");
        ChartView grid = (ChartView) Config.rootScreen.findChildAt(view.getWidth() / 2, view.getHeight() / 2, false, false);
        for (int i = 0; i < 100 && grid.textFor(null, crux) == null; i++) {
            LogonTest.idle(1);
            draw(view);
        }
        String label = grid.textFor(null, crux);   // the last price, the mode's name and the change
        assertTrue(label, label != null && label.matches(".* -?\\d+\\.\\d\\d%"));
        HitSpot tile = spot(view, s -> s.owner == grid && s.tag == crux);
        Bitmap screen = draw(view);
        int bands = 0;   // runs of pixel rows with text in the label colour
        boolean inText = false;
        for (int y = tile.top; y < tile.top + tile.height; y++) {
            boolean text = false;
            for (int x = tile.left; x < tile.left + tile.width && !text; x++) {
                text = (screen.getPixel(x, y) & 0xffffff) == (int) PortfolioPagesTest.field(grid, "labelColor");
            }
            bands += text && !inText ? 1 : 0;
            inText = text;
        }
        assertEquals(2, bands);   // the symbol's line and the change's line, apart
    }

    @Test
    public void idleNoticeShowsItsTextBesideItsIcon() throws Exception {
        View view = start();
        Config.lastActive -= Config.pageLimits[0] + 1000;   // nothing touched for the account's inactivity limit
        ListMenu notice = null;
        for (int i = 0; i < 100 && notice == null; i++) {
            LogonTest.idle(1);
            for (Component popup : (Component[]) PortfolioPagesTest.field(Config.rootScreen, "popups")) {
                notice = popup instanceof ListMenu && PortfolioPagesTest.field(popup, "iconButton") != null ? (ListMenu) popup : notice;
            }
        }
        assertNotNull(notice);
        draw(view);
        ChartRow icon = PortfolioPagesTest.field(notice, "iconButton");
        Component line = ((Component[]) PortfolioPagesTest.field(PortfolioPagesTest.field(notice, "layout"), "elements"))[0];
        assertTrue(line.getName2(), line.getName2().startsWith("No activity"));
        assertTrue(line.bounds[0] >= icon.bounds[2]);   // the text indented past the icon
    }

    @Test
    public void fundamentalsShowTheReturnOnEquityInPercent() throws Exception {
        View view = start();
        assertTrue(Config.rootScreen.resolveCode("VF?f&c=us&k=ACME", null, null, null, null));   // the symbol's page code, as MarketPagesTest
        VF page = (VF) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        MoveHistory income = null;
        int row = -1;
        for (int i = 0; i < 100 && row < 0; i++) {
            LogonTest.idle(1);
            draw(view);
            income = page.panels[0].model;   // the income statement
            for (int r = 0; income != null && r < income.validCount; r++) {
                row = "Return on equity".equalsIgnoreCase(text(income, r, 0)) ? r : row;
            }
        }
        assertTrue(row >= 0);
        String shown = text(income, row, 1);   // the first year's, as the stand-in's net income over equity
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d?") && Double.parseDouble(shown) == income.getValueAt(row, 1));
    }

    /** Logs on and returns the app's drawn view. */
    static View start() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        return ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The screen as drawn now. */
    static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** The first touch spot of a newly drawn frame that the test accepts. */
    static HitSpot spot(View view, java.util.function.Predicate<HitSpot> test) {
        draw(view);
        for (int y = 0; y < view.getHeight(); y++) {
            for (int x = 0; x < view.getWidth(); x += 2) {
                HitSpot s = Config.rootScreen.getCell(x, y);
                if (s != null && test.test(s)) return s;
            }
        }
        throw new AssertionError("no such spot");
    }

    /** A list cell's text as the list draws it. */
    static String text(MoveHistory list, int row, int column) {
        char[] cell = list.getTextAt(row, column);
        return cell == null ? null : new String(cell).replaceAll("[\\x00\\uffff].*", "");
    }
}
