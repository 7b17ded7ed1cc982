package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.AxisScale;
import com.quarania.and.BarSeriesView;
import com.quarania.and.BasePanel;
import com.quarania.and.ChartRow;
import com.quarania.and.ChartView;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.DataSet;
import com.quarania.and.DateField;
import com.quarania.and.ComboBox;
import com.quarania.and.Dropdown;
import com.quarania.and.DropdownList;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.Instrument;
import com.quarania.and.ListMenu;
import com.quarania.and.ListPainterBase;
import com.quarania.and.MenuPanel;
import com.quarania.and.MoveHistory;
import com.quarania.and.PriceChartPanel;
import com.quarania.and.Skin;
import com.quarania.and.SplitView;
import com.quarania.pub.G2;
import com.quarania.pub.P2;
import com.quarania.pub.SO;
import com.quarania.pub.VF;

import java.util.ArrayList;
import java.util.List;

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
        HitSpot tab = spot(view, s -> s.owner instanceof DropdownList && s.top >= Config.rootScreen.getViewport()[1] && s.id == 1);   // the panel's Settings tab, under the title bar and its order strip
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
    public void settingsCaptionsReadWholeBesideTheirChoices() throws Exception {
        View view = start();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Settings");
        MenuTest.tapRow(view, "Settings");   // the panel's settings tab
        MenuPanel panel = (MenuPanel) Config.rootScreen.getCell(view.getWidth() / 2, MenuTest.find(view, "Save password")).owner.parentWidget;
        Bitmap screen = draw(view);
        for (ChartRow choice : (ChartRow[]) PortfolioPagesTest.field(panel, "optionButtons")) {   // Text size, Quote size
            int caption = 0xff000000 | Skin.active.tones[choice.zOrder].midColor;
            int top = choice.absoluteBounds[1], first = -1, last = -1;   // the caption's first and last rows of pixels
            for (int y = top; y < top + choice.bounds[3]; y++) {
                for (int x = choice.absoluteBounds[0]; x < choice.absoluteBounds[0] + choice.paddingLeft; x++) {
                    if (screen.getPixel(x, y) == caption) {
                        first = first < 0 ? y : first;
                        last = y;
                    }
                }
            }
            assertTrue(choice.caption + " from " + first + " to " + last + ", row at " + top, first > top && last - first >= Font.glyphHeight);
        }
    }

    @Test
    public void heatMapShowsEachSymbolAboveItsChangeInPercent() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Heat map");
        ChartView grid = (ChartView) Config.rootScreen.findChildAt(view.getWidth() / 2, view.getHeight() / 2, false, false);
        HitSpot tile = null;   // the largest tile, which has room for its label (the tiles follow the stand-in's values)
        String label = null;   // the last price, the mode's name and the change
        for (int i = 0; i < 100 && (label == null || !label.matches(".* -?\\d+\\.\\d\\d%")); i++) {
            LogonTest.idle(1);
            draw(view);
            for (int y = 0; y < view.getHeight(); y += 2) {
                for (int x = 0; x < view.getWidth(); x += 2) {
                    HitSpot s = Config.rootScreen.getCell(x, y);
                    tile = s != null && s.owner == grid && (tile == null || s.width * s.height > tile.width * tile.height) ? s : tile;
                }
            }
            label = tile == null ? null : grid.textFor(null, tile.tag);
        }
        assertTrue(label, label != null && label.matches(".* -?\\d+\\.\\d\\d%"));
        Bitmap screen = draw(view);
        int bands = 0;   // runs of pixel rows with text in the label colour
        boolean inText = false;
        int edge = 4, colour = PortfolioPagesTest.field(grid, "labelColor");   // inside the tile's frame
        for (int y = tile.top + edge; y < tile.top + tile.height - edge; y++) {
            boolean text = false;   // the label's grey, its edges smoothed: each channel 3/4 of the label's or more (a tile has one below)
            for (int x = tile.left + edge; x < tile.left + tile.width - edge && !text; x++) {
                text = true;
                for (int k = 0; k < 24; k += 8) text &= (screen.getPixel(x, y) >> k & 0xff) * 4 >= (colour >> k & 0xff) * 3;
            }
            bands += text && !inText ? 1 : 0;
            inText = text;
        }
        assertEquals(2, bands);   // the symbol's line and the change's line, apart
        for (ChartRow zoom : (ChartRow[]) PortfolioPagesTest.field(grid, "scrollBars")) {   // the zoom buttons lie over no tile
            int[] z = zoom.absoluteBounds;
            for (int y = grid.absoluteBounds[1]; y < view.getHeight(); y += 2) {
                for (int x = 0; x < view.getWidth(); x += 2) {
                    HitSpot s = Config.rootScreen.getCell(x, y);
                    assertTrue("tile under the zoom button", s == null || s.owner != grid || s.tag == null || s.left >= z[0] + z[2]
                            || s.left + s.width <= z[0] || s.top >= z[1] + z[3] || s.top + s.height <= z[1]);
                }
            }
        }
    }

    /**
     * SO on its Trades tab: the bottom bar's tabs and toggles whole on the screen and apart; its day menu, opened again on
     * a late day picked in it, shows that day's row whole.
     */
    @Test
    public void ordersAndTradesShowTheirTogglesWholeAndTheDayMenuItsDay() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Orders and trades");
        SO so = (SO) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        MenuTest.tapRow(view, "Trades");
        List<int[]> parts = new ArrayList<>();
        parts.add(((Component) PortfolioPagesTest.field(so, "groupB")).getAbsoluteBounds());
        for (ChartRow toggle : (ChartRow[]) PortfolioPagesTest.field(so, "controls")) {
            int[] a = toggle.getAbsoluteBounds();
            if (!toggle.visible) continue;
            assertTrue(toggle.getName2(), a[0] >= 0 && a[0] + a[2] <= view.getWidth() && a[2] >= Font.lineSpacing + Font.stringWidthAt(4, 0, toggle.getName2()));
            for (int[] b : parts) assertTrue(toggle.getName2(), a[0] >= b[0] + b[2] || b[0] >= a[0] + a[2] || a[1] >= b[1] + b[3] || b[1] >= a[1] + a[3]);
            parts.add(a);
        }
        MenuTest.tapRow(view, "By user");
        DateField from = PortfolioPagesTest.field(so, "startDate");
        LogonTest.tap(view, from.columns[0]);
        for (int drags = 0; ; drags++) {   // the day menu dragged up until the 28th shows, and picked
            try {
                MenuTest.tapRow(view, "28");
                break;
            } catch (AssertionError notShown) {
                if (drags == 3) throw notShown;
                int[] b = Component.mainWidget.getAbsoluteBounds();
                LogonTest.drag(view, b[0] + b[2] / 2, b[1] + b[3] * 3 / 4, b[0] + b[2] / 2, b[1] + b[3] / 4);
            }
        }
        LogonTest.tap(view, from.columns[0]);
        HitSpot day = spot(view, s -> s.owner == Component.mainWidget && "28".equals(Component.mainWidget.getItem(s.id)));
        assertTrue(day.top + day.height <= Math.min(view.getHeight(), Component.mainWidget.absoluteBounds[1] + Component.mainWidget.bounds[3]));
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
    public void fundamentalsFromPagesShowTheirValuesWholeAndTakeATypedSymbol() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Fundamentals");   // no symbol page opened yet: the first market's default symbol, ACME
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
        assertEquals("ACME", page.session.name);
        String shown = text(income, row, 1);   // the first year's, as the stand-in's net income over equity (a whole one shown without decimals)
        assertTrue(shown, shown.matches("\\d+(\\.\\d\\d?)?") && Double.parseDouble(shown) == income.getValueAt(row, 1));
        Bitmap screen = draw(view);
        ListPainterBase list = page.panels[0];
        int[] b = list.absoluteBounds, sizes = PortfolioPagesTest.field(list, "renderSizes");
        for (int r = 0; r < income.validCount; r++) {   // each value on the screen drawn whole (revenue in thousands: 8 digits)
            int top = b[1] + list.rowHeight + r * list.itemHeight;
            for (int c = 1, x = b[0] + sizes[0]; c < sizes.length && x + sizes[c] <= b[0] + b[2]; x += sizes[c++]) {
                int[] inked = SecurityPageTest.inked(screen, x, top, x + sizes[c], top + list.itemHeight);
                assertTrue(text(income, r, c), inked[0] > x && inked[1] - inked[0] + 4 >= Font.stringWidthAt(0, 0, text(income, r, c)));
            }
        }
        assertTitleFieldUncut(screen, page);
        LogonTest.drag(view, b[0] + b[2] - 20, b[1] + list.rowHeight + list.itemHeight * 3, b[0] + 20);   // sideways to the last year, off the screen
        screen = draw(view);
        for (int r = 0, last = sizes.length - 1; r < income.validCount; r++) {   // its values whole at the right edge
            int top = b[1] + list.rowHeight + r * list.itemHeight;
            int[] run = SecurityPageTest.lastRun(screen, b[0] + b[2], top, top + list.itemHeight);
            assertTrue(text(income, r, last) + " " + run[0] + " " + run[1], run[1] < b[0] + b[2] - 1 && run[1] - run[0] + 4 >= Font.stringWidthAt(0, 0, text(income, r, last)));
        }
        Dropdown symbol = PortfolioPagesTest.field(page, "tableView");
        LogonTest.tap(view, symbol.tail);   // the symbols shown before: none but the one shown, no menu
        assertNull(Component.mainWidget.parentWidget);
        pickSymbol(view, symbol, "BOLT");
        assertEquals("BOLT", page.session.name);
        LogonTest.tap(view, symbol.tail);   // the symbols shown before
        MenuTest.tapRow(view, "ACME");
        assertEquals("ACME", page.session.name);
    }

    @Test
    public void fundamentalsTakeAPickedSymbolAfterTheMarketPages() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Heat map");   // which lists the market's symbols, which the symbol field's chooser then offers at once
        Instrument bolt = (Instrument) Config.engine.getItem(Engine.internName("us"), "BOLT");
        for (int i = 0; i < 100 && bolt.stats[Instrument.valueRow] == 0; i++) LogonTest.idle(1);
        MenuTest.openPage(view, "Market statistics");
        MenuTest.openPage(view, "Fundamentals");
        VF page = (VF) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        pickSymbol(view, PortfolioPagesTest.field(page, "tableView"), "CRUX");
        assertEquals("CRUX", page.session.name);
    }

    @Test
    public void fundamentalsLoadASymbolPickedFromThoseShownBefore() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Fundamentals");
        VF page = (VF) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        java.util.function.IntSupplier lines = () -> page.panels[0].model == null ? 0 : page.panels[0].model.validCount;   // the income statement's
        for (int i = 0; i < 100 && lines.getAsInt() == 0; i++) LogonTest.idle(1);   // ACME's
        Dropdown symbol = PortfolioPagesTest.field(page, "tableView");
        LogonTest.tap(view, symbol.header);
        LogonTest.type(view, symbol.header, "NONE");   // a symbol without data
        LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_ENTER, 0);
        for (int i = 0; i < 50 && !"NONE".equals(page.session.name); i++) LogonTest.idle(1);
        LogonTest.tap(view, symbol.tail);   // the symbols shown before
        MenuTest.tapRow(view, "ACME");
        for (int i = 0; i < 100 && lines.getAsInt() == 0; i++) LogonTest.idle(1);
        assertEquals(4, lines.getAsInt());
        assertEquals(Engine.internName("us"), page.session.typeIndex);
    }

    /** Types name into a page's symbol field and taps the row for it that the field's chooser offers. */
    static void pickSymbol(View view, Dropdown symbol, String name) throws Exception {
        LogonTest.tap(view, symbol.header);   // the symbol field: the market's symbols as typed
        LogonTest.type(view, symbol.header, name);
        HitSpot match = null;
        for (int i = 0; i < 50 && match == null; i++) {
            LogonTest.idle(1);
            draw(view);
            for (int y = 0; y < view.getHeight() && match == null; y++) {
                HitSpot s = Config.rootScreen.getCell(view.getWidth() / 4, y);
                match = s != null && s.owner instanceof ComboBox && name.equals(String.valueOf(s.tag)) ? s : null;
            }
        }
        assertNotNull(name, match);
        LogonTest.touch(view, match.left + match.width / 2, match.top + match.height / 2);
        LogonTest.idle(5);
    }

    @Test
    public void securityPageTabsBringTheirPanesIntoView() throws Exception {
        View view = start();
        BasePanel page = symbolPage(view, "Security  ACME");
        MenuTest.tapRow(view, "Depth");
        draw(view);
        assertEquals(0, ((Component) PortfolioPagesTest.field(page, "footerPane")).absoluteBounds[0]);   // the book
        MenuTest.tapRow(view, "Trades");
        draw(view);
        assertEquals(0, ((Component) PortfolioPagesTest.field(page, "middlePane")).absoluteBounds[0]);   // the trades
        MenuTest.tapRow(view, "Profile");
        draw(view);
        assertEquals(0, ((Component) PortfolioPagesTest.field(page, "rightPane")).absoluteBounds[0]);   // the fundamentals' chart
        MoveHistory quote = ((ListPainterBase) PortfolioPagesTest.field(page, "detailPanel")).model;   // above them on each tab
        assertEquals("ACME", text(quote, 0, 0));
    }

    @Test
    public void securityChartDrawsTheDaysBarsInTheMenusStyles() throws Exception {
        View view = start();
        SplitView chart = PortfolioPagesTest.field(symbolPage(view, "Security  ACME"), "leftPane");
        MenuTest.tapRow(view, "Chart");   // the page's first tab
        for (int i = 0; i < 100 && (chart.mainView.getFirstItem() == null || chart.mainView.getFirstItem().length == 0); i++) {
            LogonTest.idle(1);
        }
        DataSet bars = chart.mainView.getFirstItem();   // the day's minutes that the stand-in traded ACME in
        double last = bars.data[0][bars.length - 1];
        AxisScale dates = chart.mainView.scaleAxis;   // the market's session
        assertTrue(dates.getMin() + " " + last + " " + dates.getMax(), dates.getMin() <= last && last <= dates.getMax());
        PriceChartPanel plot = chart.mainView;
        for (String style : new String[] {"Side volume", "Side spread"}) {   // candles, then Heikin-Ashi candles
            MenuTest.tapBar(view, view.getWidth() - 2);   // the page's menu
            MenuTest.tapRow(view, style);
            bars = plot.getFirstItem();
            Bitmap screen = draw(view);   // the frame that lays the date axis out
            int x = plot.absoluteBounds[0] + plot.scaleAxis.toPixel(bars.data[0][bars.length - 1]), top = plot.absoluteBounds[1];
            boolean drawn = false;   // the day's last bar: a candle's body (filled at alpha 0xee) or wick, up or down
            for (int y = top; y < top + plot.plotBottom && !drawn; y++) {
                for (int c = x - 1; c <= x && c < view.getWidth() && !drawn; c++) {
                    for (int colour : new int[] {Skin.active.shadowColor, Skin.active.glowColor}) {
                        boolean near = true;   // the colour itself, or over any background: each channel within 0x11 of it
                        for (int k = 0; k < 24; k += 8) near &= Math.abs((screen.getPixel(c, y) >> k & 0xff) - (colour >> k & 0xff)) <= 0x11;
                        drawn |= near;
                    }
                }
            }
            assertTrue(style, drawn);
            int lines = 0;   // across the plot the date lines are lines
            for (int c = 0; c < x - 2; c++) {
                lines += (screen.getPixel(c, top + plot.plotBottom / 2) & 0xffffff) == Skin.active.dividerColor ? 1 : 0;
            }
            assertTrue(lines + " grid pixels", lines < 24);
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Settings");   // the main menu shows all its rows again after the page's
    }

    @Test
    public void desktopSideListSwipesToTheBoardsThatDrawTheAccount() throws Exception {
        View view = start();
        MenuTest.openPage(view, "Desktop");
        Component page = Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Component side = ((Component[]) PortfolioPagesTest.field(page, "panels"))[6];   // the account's summary under its positions
        int y = side.absoluteBounds[1] + side.bounds[3] / 2;
        for (String name : new String[] {"playerBoard", "opponentBoard"}) {   // the values, then the positions' gains
            LogonTest.drag(view, view.getWidth() - 20, y, view.getWidth() / 2);
            ChartRow board = PortfolioPagesTest.field(page, name);
            assertEquals(name, 0, board.bounds[0]);
            Bitmap screen = draw(view);
            int drawn = 0;
            for (int r = board.absoluteBounds[1]; r < board.absoluteBounds[1] + board.bounds[3]; r++) {
                for (int c = 0; c < view.getWidth(); c++) {
                    int pixel = screen.getPixel(c, r);
                    drawn += pixel >>> 24 == 0xff && pixel != 0xffffffff ? 1 : 0;
                }
            }
            assertTrue(name + " " + drawn, drawn > view.getWidth());
        }
    }

    @Test
    public void timeSeriesRowsStandApartInTheTextColour() throws Exception {
        View view = start();
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double price = quote.lastPrice();
        for (int moves = 0, i = 0; i < 100 && moves < 2; i++) {
            LogonTest.idle(1);   // until the stand-in has traded ACME twice more
            moves += quote.lastPrice() != price ? 1 : 0;
            price = quote.lastPrice();
        }
        BarSeriesView deals = PortfolioPagesTest.field(symbolPage(view, "Time series"), "chart");
        for (int i = 0; i < 100 && (int) PortfolioPagesTest.field(deals, "cursor") < 2; i++) {
            LogonTest.idle(1);
        }
        LogonTest.idle(3);
        draw(view);   // the columns settle over a few frames
        Bitmap screen = draw(view);
        int text = 0xff000000 | Skin.active.tones[deals.zOrder].lineColor;
        int bands = 0;   // runs of pixel rows with text in the text colour
        boolean inText = false;
        for (int y = deals.absoluteBounds[1]; y < deals.absoluteBounds[1] + deals.bounds[3]; y++) {
            boolean found = false;
            for (int x = 0; x < view.getWidth() && !found; x++) {
                found = screen.getPixel(x, y) == text;
            }
            bands += found && !inText ? 1 : 0;
            inText = found;
        }
        assertTrue("" + bands, bands >= 2);   // a line per deal, apart
    }

    @Test
    public void chartShowsItsPriceLevels() throws Exception {
        View view = start();
        G2 page = (G2) symbolPage(view, "Chart");
        PriceChartPanel chart = page.chartArea;
        for (int i = 0; i < 100 && (chart.getFirstItem() == null || chart.getFirstItem().length == 0); i++) {
            LogonTest.idle(1);
        }
        Bitmap screen = draw(view);
        double[] levels = chart.timeAxis.computeTicks();
        assertTrue(levels.length + " levels", levels.length < 20);   // a level some dozens of pixels apart
        int text = 0xff000000 | Skin.active.textColor, shown = 0;
        for (double level : levels) {
            int y = chart.absoluteBounds[1] + chart.timeAxis.toPixel(level);
            if (y < chart.absoluteBounds[1] || y > chart.absoluteBounds[1] + chart.plotBottom) continue;
            boolean label = false;   // its value, at the plot's right edge
            for (int row = y - Font.spaceWidth; row <= y && !label; row++) {
                for (int x = view.getWidth() / 2; x < view.getWidth() && !label; x++) {
                    label = screen.getPixel(x, row) == text;
                }
            }
            shown += label ? 1 : 0;
            assertTrue(level + " unlabelled", label);
        }
        assertTrue(shown >= 2);
    }

    @Test
    public void p2ShowsItsLastColumnWholeItsQuantityDarkAndItsTabsBesideTheCloseButton() throws Exception {
        View view = start();
        P2 page = (P2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        Bitmap screen = draw(view);
        ListPainterBase quotes = page.panels[0];   // Symbol, Last, Chg, Qty, Avg
        int[] sizes = PortfolioPagesTest.field(quotes, "renderSizes");
        assertTrue(java.util.Arrays.toString(sizes), java.util.Arrays.stream(sizes).sum() <= view.getWidth());   // the Avg value inside the screen
        int qty = sizes[0] + sizes[1] + sizes[2], top = quotes.absoluteBounds[1] + quotes.rowHeight;
        assertTrue(ListTextTest.ink(screen, qty + 4, top + 3, qty + sizes[3] - 4, top + quotes.itemHeight - 3) > 0);   // ACME's 100.00, dark on the cell
        assertTabsBesideTheCloseButton(view, page);
    }

    /** P2's Trades tab shows its Totals toggle whole on the screen. */
    @Test
    public void p2TradesTabShowsItsTotalsToggleWhole() throws Exception {
        View view = start();
        MenuTest.tapRow(view, "Trades");
        ChartRow totals = ((ChartRow[]) PortfolioPagesTest.field(PortfolioPagesTest.page(), "tabButtons"))[1];
        int[] a = totals.getAbsoluteBounds();
        assertTrue(java.util.Arrays.toString(a), totals.isShownInTree() && a[2] > 0 && a[0] >= 0 && a[0] + a[2] <= view.getWidth());
    }

    /** The mode bar's last tab, Details, ends left of the close button beside it. */
    static void assertTabsBesideTheCloseButton(View view, P2 page) throws Exception {
        HitSpot details = spot(view, s -> s.owner instanceof DropdownList && "Details".equals(((DropdownList) s.owner).getItemText(s.id)));
        Component close = PortfolioPagesTest.field(page, "toggle");
        assertTrue(details.left + details.width + " " + close.absoluteBounds[0], details.left + details.width <= close.absoluteBounds[0]);
    }

    @Test
    public void orderStripCaptionsShowWhole() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Settings");
        MenuTest.tapRow(view, "Settings");   // the settings tab
        MenuTest.tap(view, "Switch desktop");
        MenuTest.openPage(view, "Trade desktop");
        Component strip = PortfolioPagesTest.field(Config.rootScreen.slots[1][Config.rootScreen.activeSlot], "session2");
        Bitmap screen = draw(view);
        for (InputField field : (InputField[]) PortfolioPagesTest.field(strip, "fields")) {
            int caption = 0xff000000 | Skin.active.tones[field.zOrder].midColor;
            int top = field.absoluteBounds[1], first = -1;   // the caption's first row of pixels
            for (int y = top; y < top + field.bounds[3] && first < 0; y++) {
                for (int x = field.absoluteBounds[0]; x < field.absoluteBounds[0] + field.bounds[2] && first < 0; x++) {
                    first = screen.getPixel(x, y) == caption ? y : -1;
                }
            }
            assertTrue(field.caption + " from " + first + ", field at " + top, first > top);   // not cut at the field's top
        }
    }

    /** The page's symbol field in the title bar shows no caption cut at the bar's top (it has no room for one there). */
    static void assertTitleFieldUncut(Bitmap screen, BasePanel page) throws Exception {
        InputField field = ((Dropdown) PortfolioPagesTest.field(page, "tableView")).header;
        int caption = 0xff000000 | Skin.active.tones[field.zOrder].midColor, cut = 0;
        for (int y = 0; y <= field.absoluteBounds[1] + 1; y++) {
            for (int x = field.absoluteBounds[0]; x < field.absoluteBounds[0] + field.bounds[2]; x++) cut += screen.getPixel(x, y) == caption ? 1 : 0;
        }
        assertEquals(0, cut);
    }

    /** Logs on and returns the app's drawn view. */
    static View start() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        return ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens a page of the desktop's first row (the account's ACME) from the row's menu, which a long press opens. */
    static BasePanel symbolPage(View view, String item) throws Exception {
        MenuTest.openPage(view, "Desktop");
        HitSpot row = spot(view, s -> s.owner instanceof ListPainterBase && s.id >> 10 == 1);
        LogonTest.press(view, row.left + row.width / 2, row.top + row.height / 2);
        MenuTest.tapRow(view, item);
        return (BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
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
