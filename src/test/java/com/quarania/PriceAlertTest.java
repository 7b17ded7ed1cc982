package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Desktop;
import com.quarania.and.Engine;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.Instrument;
import com.quarania.and.ListMenu;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.PriceAlert;
import com.quarania.and.WrappedText;
import com.quarania.pub.OrderPanel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Price alerts on page EA: added in its editor by taps and keys, kept across a restart (one without a threshold is not), and a price move at the stand-in raises the "Stock Alert" popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PriceAlertTest {
    @Rule
    public DataServerRule server = new DataServerRule();

    /** Each test starts as a new process does: no alerts in memory and no message shown (the app's statics outlive a test). */
    @Before
    public void noAlerts() throws Exception {
        PriceAlert.alerts = new ObjectArrayList();
        PriceAlert.watchList = null;
        PriceAlert.instance = null;
        PriceAlert.owner = null;
        if (Config.rootScreen != null) NewsTest.field(Desktop.class, "message").set(Config.rootScreen, null);
    }

    @Test
    public void alertsAreKeptAcrossARestartAndAPriceCrossingRaisesTheirPopup() throws Exception {
        OrderPanel page = openAlerts();
        double price = ((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice();
        addAlert(page, "ACME", "", null);                            // no threshold: listed, but never saved
        addAlert(page, "ACME", String.valueOf(price), "Above", "echo up-1");   // a note typed with a space and a '-'
        addAlert(page, "ACME", String.valueOf(price), "Below");      // whichever way the price moves, one of them is crossed
        assertEquals(3, PriceAlert.alerts.size());

        LogonTest.started.pause().stop();                       // the lifecycle's stop keeps the settings in the preferences
        PriceAlert.alerts = new ObjectArrayList();              // a new process: nothing in memory but the preferences
        PriceAlert.watchList = null;
        PriceAlert.instance = null;
        PriceAlert.owner = null;
        NewsTest.field(Desktop.class, "message").set(Config.rootScreen, null);
        Engine.connectTime = 0;
        Config.rootScreen.logoff();
        ((Config) NewsTest.field(Config.class, "instance").get(null)).startEngine();   // as the start builds the engine, whose first load reads them
        LogonTest.logon("demo", "demo", "ACME");
        assertEquals(2, PriceAlert.alerts.size());
        assertEquals("echo up-1", ((PriceAlert) PriceAlert.alerts.get(0)).tag);
        assertTrue(popup().startsWith("Stock Alert|ACME "));
    }

    @Test
    public void belowPickedInTheDirectionMenuSavesABelowAlertThatFiresUnderItsLevel() throws Exception {
        OrderPanel page = openAlerts();
        double price = ((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice();
        addAlert(page, "ACME", String.valueOf(Math.floor(price) + 5), "Below");   // the price lies under the level
        assertEquals(-1, ((PriceAlert) PriceAlert.alerts.get(0)).modes[0]);   // below (1 is above)
        String message = popup();
        assertTrue(message.startsWith("Stock Alert|ACME "));
        ListMenu notice = PortfolioPagesTest.field(Config.rootScreen, "notice");   // the popup as the desktop draws it
        WrappedText rows = PortfolioPagesTest.field(notice, "layout");
        String[] parts = message.split("\\|");
        assertEquals(parts.length, rows.lineCount);
        for (int i = 0; i < parts.length; i++) {   // the title and the text each a row, whole
            assertEquals(parts[i], rows.elements[i].getName2());
            assertTrue(parts[i], Font.stringWidthAt(rows.elements[i].alphaLevel, 0, parts[i]) <= rows.elements[i].bounds[2]);
        }
        int[] screen = Config.rootScreen.bounds, box = notice.bounds;
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.assertDarkOnPanel(view, (screen[2] - box[2]) / 2 + 4, screen[3] - Font.barHeight - box[3] + 4, box[2] - 8, box[3] - 8);
    }

    @Test
    public void newAlertInThePageMenuOpensTheClosedEditor() throws Exception {
        OrderPanel page = openAlerts();   // no alerts: the editor is open
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        LogonTest.tap(view, parts(view, page).get(6));   // Close
        assertFalse((boolean) PortfolioPagesTest.field(page, "editing"));
        MenuTest.tapBar(view, view.getWidth() - 2);   // the page's menu button
        MenuTest.tapRow(view, "New alert");
        assertTrue((boolean) PortfolioPagesTest.field(page, "editing"));
    }

    @Test
    public void aBadLevelSetsNoConditionAndDeleteRemovesThePickedAlert() throws Exception {
        OrderPanel page = openAlerts();
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        addAlert(page, "ACME", "1.2.3", "Above");
        assertEquals(0, ((PriceAlert) PriceAlert.alerts.get(0)).modes[0]);   // no number is no level (it was a NaN level)
        addAlert(page, "BOLT", "25", "Above");
        HitSpot row = null;   // the list's drawn row of BOLT, once the list has refreshed
        for (int i = 0; i < 50 && row == null; i++) {
            LogonTest.idle(1);
            MenuTest.brightness(view);
            for (int y = 0; y < view.getHeight() && row == null; y++) {
                HitSpot spot = Config.rootScreen.getCell(page.detailPanel.absoluteBounds[0] + 20, y);
                if (spot != null && spot.tag instanceof PriceAlert && "BOLT".equals(((PriceAlert) spot.tag).name)) row = spot;
            }
        }
        assertNotNull("BOLT listed", row);
        LogonTest.touch(view, row.left + row.width / 2, row.top + row.height / 2);   // picks it
        LogonTest.idle(2);
        MenuTest.tap(view, "Delete");
        assertEquals(1, PriceAlert.alerts.size());
        assertEquals("ACME", ((PriceAlert) PriceAlert.alerts.get(0)).name);
    }

    /** Logs on and opens the alerts page EA from the main menu's page list. */
    static OrderPanel openAlerts() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, "Alerts");
        return (OrderPanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
    }

    /**
     * The message the desktop shows once an alert's popup has raised it (at most 300 idles on, as the other waits for a
     * price to move: under load the stand-in's polls come 3-6 s apart). An alert whose level the price has already
     * crossed raises it as soon as it is saved, so a popup shown before this call counts.
     */
    static String popup() throws Exception {
        java.lang.reflect.Field message = NewsTest.field(Desktop.class, "message");
        for (int i = 0; i < 300 && !String.valueOf(message.get(Config.rootScreen)).startsWith("Stock Alert|"); i++) LogonTest.idle(1);
        return String.valueOf(message.get(Config.rootScreen));
    }

    /** The editor's parts top to bottom: name, condition, threshold, direction, notes, Save, Close. */
    static List<Component> parts(View view, OrderPanel page) {
        MenuTest.brightness(view);
        List<Component> parts = new ArrayList<>();
        int x = page.bounds[0] + page.bounds[2] * 3 / 4;
        for (int y = 0; y < view.getHeight(); y++) {
            Component c = page.findChildAt(x, y, true, false);
            if (c != null && !parts.contains(c)) parts.add(c);
        }
        return parts;
    }

    static void addAlert(OrderPanel page, String symbol, String threshold, String direction) throws Exception {
        addAlert(page, symbol, threshold, direction, "");
    }

    /**
     * Fills the editor as a user does, by taps and keys: the symbol, picked among the chooser's matches; the threshold;
     * the direction from its menu (unless null); the notes; then taps Save.
     */
    static void addAlert(OrderPanel page, String symbol, String threshold, String direction, String notes) throws Exception {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        List<Component> parts = parts(view, page);
        LogonTest.tap(view, parts.get(0));
        LogonTest.type(view, parts.get(0), symbol);
        HitSpot match = null;   // the chooser's first row, once the stand-in has answered
        for (int i = 0; i < 50 && match == null; i++) {
            LogonTest.idle(1);
            MenuTest.brightness(view);
            for (int y = 0; y < view.getHeight() && match == null; y++) {
                HitSpot spot = Config.rootScreen.getCell(view.getWidth() / 2, y);
                match = spot != null && spot.owner instanceof ComboBox ? spot : null;
            }
        }
        LogonTest.touch(view, match.left + match.width / 2, match.top + match.height / 2);
        LogonTest.idle(2);
        LogonTest.tap(view, parts.get(2));
        LogonTest.type(view, parts.get(2), threshold);
        if (direction != null) {
            LogonTest.tap(view, parts.get(3));
            MenuTest.tapRow(view, direction);
        }
        LogonTest.tap(view, parts.get(4));
        LogonTest.type(view, parts.get(4), notes);
        LogonTest.tap(view, parts.get(5));   // Save
        LogonTest.idle(2);
    }
}
