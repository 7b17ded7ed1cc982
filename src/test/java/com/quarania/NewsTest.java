package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.ControlPanel;
import com.quarania.and.FigurePainter;
import com.quarania.and.HitSpot;
import com.quarania.and.HtmlView;
import com.quarania.and.Order;
import com.quarania.and.OrderList;
import com.quarania.and.TextNode;
import com.quarania.and.WordSegment;
import com.quarania.and.TradePanel;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Page NE lists the stand-in's news; an item's link opens the stand-in's HTML page in the HTML panel, whose link to another site goes to the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
    @Rule
    public DataServerRule server = new DataServerRule();

    @Test
    public void newsListShowsTheStandInsItems() throws Exception {
        Order item = openNews();   // the stand-in starts with one item per symbol: its last session's move
        assertTrue(String.valueOf(item), item != null && item.getText(9).matches("ACME closed at [0-9.]+ \\([-+]?[0-9.]+%\\)"));
    }

    @Test
    public void anItemOpensAsAnHtmlPage() throws Exception {
        Order item = openNews();
        Component list = (Component) field(ControlPanel.class, "listView").get(page());
        field(list.getClass(), "selected4").set(list, item);   // the row tapped open
        list.onTouch(new ActionEvent(field(list.getClass(), "toggle").get(list), 0, null, 0));   // its link button
        HtmlView html = html("");
        String text = words(html);
        assertTrue(text, text.contains(item.getText(9)));
        int[] box = html.getAbsoluteBounds();   // its upper half (the desktop's notice may lie over the foot): no list through it
        MenuTest.assertDarkOnPanel(((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0), box[0], box[1], box[2], box[3] / 2);
        String link = null;   // the page's first link, to another site
        for (int i = 0; link == null && i < html.tokens.size(); i++) link = ((TextNode) html.tokens.get(i)).label;
        html.onHit(new HitSpot(link, html, 0, 0, 0, 1, 1, 0, false, true, false, null, 0), 0, 0, 0, false);   // its tap
        Intent browser = Shadows.shadowOf(LogonTest.started.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    /** A note sent from the HTML panel leaves the next item's page whole: it opens on the page, with the note. */
    @Test
    public void anItemOpensAsAnHtmlPageAfterANote() throws Exception {
        Order item = openNews();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        TradePanel panel = open(view, item);
        ChartRow[] buttons = (ChartRow[]) field(TradePanel.class, "buttons").get(panel);
        PortfolioPagesTest.tap(view, buttons[1]);   // Notes: the symbol and notes fields
        Component symbol = (Component) field(TradePanel.class, "topForm").get(panel), notes = (Component) field(TradePanel.class, "bottomForm").get(panel);
        LogonTest.tap(view, symbol);
        LogonTest.type(view, symbol, "ACME");
        LogonTest.tap(view, notes);
        LogonTest.type(view, notes, "Buy ACME at 20");
        PortfolioPagesTest.tap(view, buttons[1]);   // Hide notes: sends the note
        html("Buy ACME at 20");   // the panel reloads with the note
        PortfolioPagesTest.tap(view, buttons[0]);   // X
        open(view, item);
        String text = words(html("Buy ACME at 20"));
        assertTrue(text, text.contains(item.getText(9)) && text.contains("Buy ACME at 20"));
    }

    /** Taps the item's row in the list and its Open button; returns the HTML panel it opened. */
    static TradePanel open(View view, Order item) throws Exception {
        HitSpot row = PageLayoutTest.spot(view, s -> s.tag == item);
        LogonTest.touch(view, row.left + row.width / 2, row.top + row.height / 2);
        LogonTest.idle(3);
        Component list = (Component) field(ControlPanel.class, "listView").get(page());
        PortfolioPagesTest.tap(view, (Component) field(list.getClass(), "toggle").get(list));
        return (TradePanel) html("").parentWidget;
    }

    /** The HTML panel's view over the middle of the screen once it shows words and, among them, the text (10 s at most). */
    static HtmlView html(String text) throws Exception {
        HtmlView html = null;
        for (int i = 0; i < 100 && (html == null || words(html).isEmpty() || !words(html).contains(text)); i++) {
            LogonTest.idle(1);
            Component c = Config.rootScreen.findChildAt(Config.rootScreen.bounds[2] / 2, Config.rootScreen.bounds[3] / 2, false, false);
            for (; c != null && !(c instanceof TradePanel); c = c.parentWidget) { }
            html = c == null ? null : (HtmlView) field(TradePanel.class, "chart").get(c);
        }
        return html;
    }

    /** The page's words as the view laid them out. */
    static String words(HtmlView html) throws Exception {
        char[] buffer = (char[]) field(HtmlView.class, "buffer").get(html);
        StringBuilder text = new StringBuilder();
        for (int i = 0; html.tokens != null && i < html.tokens.size(); i++)
            if (html.tokens.get(i) instanceof WordSegment)
                for (int k = 0, n = ((WordSegment) html.tokens.get(i)).count; k < n; k++) {
                    WordSegment w = (WordSegment) html.tokens.get(i);
                    if (w.wordEnd(k) > 0) text.append(buffer, w.wordStart(k), w.wordEnd(k)).append(' ');
                }
        return text.toString();
    }

    /** Logs on, opens page NE by its code and waits (at most 10 s) until it lists the stand-in's ACME item. */
    static Order openNews() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        assertTrue(Config.rootScreen.resolveCode("NE", null, null, null, null));
        Component list = (Component) field(ControlPanel.class, "listView").get(page());
        for (int i = 0; i < 100; i++) {
            LogonTest.idle(1);
            OrderList shown = (OrderList) field(list.getClass(), "records").get(list);
            for (int k = 0; shown != null && k < shown.size(); k++)
                if (((Order) shown.getAt(k)).getText(9).startsWith("ACME closed at")) return (Order) shown.getAt(k);
        }
        return null;
    }

    static Component page() {
        return Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
