package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.Instrument;
import com.quarania.and.ObjectArrayList;
import com.quarania.and.PriceAlert;
import com.quarania.pub.OrderPanel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Price alerts on page EA: added in its editor, kept across a restart (one without a threshold is not), and a price move at the stand-in raises the "Stock Alert" popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PriceAlertTest {
    @Rule
    public DataServerRule server = new DataServerRule();

    /** Each test starts as a new process does: no alerts in memory (the app's statics outlive a test). */
    @Before
    public void noAlerts() {
        PriceAlert.alerts = new ObjectArrayList();
        PriceAlert.watchList = null;
        PriceAlert.instance = null;
        PriceAlert.owner = null;
    }

    @Test
    public void alertsAreKeptAcrossARestartAndAPriceCrossingRaisesTheirPopup() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        assertTrue(Config.rootScreen.resolveCode("EA", null, null, null, null));   // the page code, as the menu opens it
        OrderPanel page = (OrderPanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        double price = ((Instrument) Config.engine.getItem(Engine.internName("us"), "ACME")).lastPrice();
        addAlert(page, "ACME", "", null);                       // no threshold: listed, but never saved
        addAlert(page, "ACME", String.valueOf(price), "Above");
        addAlert(page, "ACME", String.valueOf(price), "Below"); // whichever way the price moves, one of them is crossed
        assertEquals(3, PriceAlert.alerts.size());

        LogonTest.started.pause().stop();                       // the lifecycle's stop keeps the settings in the preferences
        PriceAlert.alerts = new ObjectArrayList();              // a new process: nothing in memory but the preferences
        PriceAlert.watchList = null;
        PriceAlert.instance = null;
        PriceAlert.owner = null;
        Engine.connectTime = 0;
        Config.rootScreen.logoff();
        java.lang.reflect.Field core = Config.class.getDeclaredField("instance");
        core.setAccessible(true);
        ((Config) core.get(null)).startEngine();               // as the start builds the engine, whose first load reads them
        LogonTest.logon("demo", "demo", "ACME");
        assertEquals(2, PriceAlert.alerts.size());
        java.lang.reflect.Field message = Config.rootScreen.getClass().getDeclaredField("message");
        message.setAccessible(true);
        message.set(Config.rootScreen, null);
        for (int i = 0; i < 100 && message.get(Config.rootScreen) == null; i++) LogonTest.idle(1);
        String shown = (String) message.get(Config.rootScreen);
        assertTrue(shown, shown != null && shown.startsWith("Stock Alert|ACME "));
    }

    @Test
    public void aBadLevelSetsNoConditionAndDeleteRemovesThePickedAlert() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        MenuTest.openPage(view, "Alerts");
        OrderPanel page = (OrderPanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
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

    /** Fills the editor (name, threshold, direction) and taps Save. */
    static void addAlert(OrderPanel page, String symbol, String threshold, String direction) throws Exception {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        List<Component> parts = new ArrayList<>();   // top to bottom: name, condition, threshold, direction, notes, Save, Close
        int x = page.bounds[0] + page.bounds[2] * 3 / 4;
        for (int y = 0; y < view.getHeight(); y++) {
            Component c = page.findChildAt(x, y, true, false);
            if (c != null && !parts.contains(c)) parts.add(c);
        }
        InputField name = (InputField) parts.get(0);
        name.setName(symbol);
        name.stateCode = Engine.internName("us");   // the market the symbol chooser sets
        ((InputField) parts.get(2)).setName(threshold);
        if (direction != null) ((ChartRow) parts.get(3)).setName(direction);   // as its menu sets the choice
        page.onTouch(new ActionEvent(parts.get(5), 0, null, 0));   // the tap on Save, as the button posts it
        LogonTest.idle(2);
    }
}
