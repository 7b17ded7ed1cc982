package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStandIn;
import com.quarania.and.AppConstants;
import com.quarania.and.CacheLoader;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Desktop;
import com.quarania.and.Engine;
import com.quarania.and.Instrument;
import com.quarania.and.LoginPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Logs on to the data server stand-in through the logon panel, as a user would, with a good and a wrong password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogonTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();
    static ActivityController<? extends QuaraNia> started;
    /** The store's billing service that the last start bound. */
    static BillingStandIn store;

    @Test
    public void goodLogonOpensTheDesktopWithQuotes() throws Exception {
        logon("demo", "demo", "ACME");
        assertNotEquals(-1, Config.rootScreen.getState());
        assertNull(LoginPanel.instance.parentWidget);
        assertNotNull(Config.engine.getItem(9, "user_" + Config.userId));
        for (String symbol : new String[] {"ACME", "BOLT", "CRUX", "DYNA", "ECHO"}) {
            Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), symbol);
            assertTrue(symbol, quote != null && quote.lastPrice() > 0);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String status = logon("demo", "wrong", null);
        assertEquals(-1, Config.rootScreen.getState());
        assertTrue(LoginPanel.instance.parentWidget == Config.rootScreen);
        assertTrue(status, status != null && status.startsWith("Logon refused"));
        logon("demo", "demo", null);   // the next logon, good: the refusal does not stay on the desktop
        assertFalse(String.valueOf(NewsTest.field(Desktop.class, "message").get(Config.rootScreen)).startsWith("Logon refused"));
    }

    @Test
    public void restartOffersTheRememberedUserWithThePasswordAndLogsOn() throws Exception {
        logon("demo", "demo", null);
        restart();
        logon(null, null, null);   // the logon button, on the fields as the panel offers them
        assertNotEquals(-1, Config.rootScreen.getState());
    }

    /** A refused logon leaves the remembered password alone: the next start offers the one that last logged on. */
    @Test
    public void aRefusedLogonKeepsTheRememberedPassword() throws Exception {
        logon("demo", "demo", null);
        restart();
        assertTrue(logon("demo", "wrong", null).startsWith("Logon refused"));
        restart();
        assertEquals("demo", ((Component) PortfolioPagesTest.field(LoginPanel.instance, "passwordField")).getName2());
        logon(null, null, null);
        assertNotEquals(-1, Config.rootScreen.getState());
    }

    /** Leaves the app and starts it again as a new process would, with the remembered user "demo" in the preferences. */
    static void restart() {
        started.pause().stop();   // the lifecycle's stop stores the user and password, encrypted, in the preferences
        Config.activity.setProperty("mUI", null);   // a new process: nothing in memory but the preferences
        Config.activity.setProperty("demo", null);
        Config.activity.refresh();   // as Config.prepare does at start, before Config.init builds the logon panel
        Config.rootScreen.updateChild(LoginPanel.instance, false, 0);   // nor the last start's panel, if still shown
        LoginPanel.instance = null;
        Config.init();
        Config.rootScreen.logoff();
    }

    /** The connection restarts once, 150 s after it started: the quotes go on moving, and a logoff and a new logon work. */
    @Test
    public void quotesMoveAndTheLogonWorksAfterTheConnectionsRestart() throws Exception {
        logon("demo", "demo", "ACME");
        for (int i = 0; i < 2000 && !NewsTest.field(CacheLoader.class, "restartRequested").getBoolean(null); i++) idle(1);
        Instrument quote = (Instrument) Config.engine.getItem(Engine.internName("us"), "ACME");
        double before = quote.lastPrice();
        for (int i = 0; i < 300 && quote.lastPrice() == before; i++) idle(1);
        assertNotEquals(before, quote.lastPrice(), 0);   // the stream's polls go on
        Config.rootScreen.logoff();
        logon("demo", "demo", "ACME");
        assertNotEquals(-1, Config.rootScreen.getState());
    }

    @Test
    public void idleSessionIsLoggedOffAfterTheCountdownAtTheServerToo() throws Exception {
        logon("demo", "demo", null);
        Map<?, ?> sessions = PortfolioPagesTest.field(standIn.server, "sessions");
        assertEquals(1, sessions.size());
        Config.lastActive -= Config.pageLimits[0];   // nothing touched for the account's inactivity limit
        for (int i = 0; i < 400 && (Config.rootScreen.getState() != -1 || !sessions.isEmpty()); i++) {
            idle(1);
        }
        assertEquals(-1, Config.rootScreen.getState());
        assertTrue(sessions.isEmpty());   // the logoff request ended the session
        assertNull(((Component) PortfolioPagesTest.field(LoginPanel.instance, "statusLine")).getName2());
    }

    /**
     * Starts QuaraNia as AppStart does, fills the panel's name and password fields (unless null), taps its logon button
     * on the view and waits (at most 30 s) until the panel's status changes or the desktop is logged on and, when
     * given, the symbol's quote has come. Returns the status line's text.
     */
    static String logon(String name, String password, String symbol) throws Exception {
        return logon(QuaraNia.class, name, password, symbol);
    }

    static String logon(Class<? extends QuaraNia> app, String name, String password, String symbol) throws Exception {
        store = AppStart.bindStore();
        started = Robolectric.buildActivity(app).setup();
        Activity a = started.get();
        idle(10);
        if (Config.rootScreen.getState() != -1) {
            Config.rootScreen.logoff();   // the app's statics outlive an activity: an earlier test may have logged on
        }
        View view = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        List<Component> parts = new ArrayList<>();   // top to bottom: name, password, logon button, status line
        for (int y = 0; y < view.getHeight(); y++) {
            Component c = LoginPanel.instance.findChildAt(view.getWidth() / 2, y, true, false);
            if (c != null && !parts.contains(c)) {
                parts.add(c);
            }
        }
        if (name != null) {   // null: the fields as the panel offers them
            tap(view, parts.get(0));   // a tap on the box opens the field for the keyboard
            type(view, parts.get(0), name);
            tap(view, parts.get(1));
            type(view, parts.get(1), password);
        }
        tap(view, parts.get(2));
        Component status = parts.get(3);
        String waiting = status.getName2();
        for (int i = 0; i < 300; i++) {
            idle(1);
            // An earlier test's broker session, ending, writes its note there too (ChartSink): not the logon's answer.
            if (Config.rootScreen.getState() != -1 ? symbol == null || Config.engine.getItem(Engine.internName("us"), symbol) != null
                    : !Objects.equals(waiting, status.getName2()) && !Objects.equals(AppConstants.messageTexts[26], status.getName2())) {
                break;
            }
        }
        return status.getName2();
    }

    /**
     * Types text into the field a tap opened, as a keyboard does: key events through the activity, each key down and up
     * (shift for a capital); first the delete key once for each character the field shows.
     */
    static void type(View view, Component field, String text) throws InterruptedException {
        Activity a = (Activity) view.getContext();
        String shown = field.getName2();
        for (int i = shown == null ? 0 : shown.length(); i > 0; i--) {
            key(a, KeyEvent.KEYCODE_DEL, 0);
        }
        for (char c : text.toCharArray()) {
            int code = Character.isLetter(c) ? KeyEvent.KEYCODE_A + Character.toLowerCase(c) - 'a'
                    : Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0'
                    : c == '.' ? KeyEvent.KEYCODE_PERIOD : c == '-' ? KeyEvent.KEYCODE_MINUS : KeyEvent.KEYCODE_SPACE;
            key(a, code, Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0);
        }
        idle(1);
    }

    static void key(Activity a, int code, int meta) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
        a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0, meta));
    }

    /** A tap in the middle of what c draws (an input field's box, beside or below its caption). */
    static void tap(View view, Component c) {
        MenuTest.brightness(view);   // a frame drawn: the touch spots of what the user sees
        int[] b = c.getAbsoluteBounds();
        touch(view, b[0] + (b[2] + c.paddingLeft) / 2, b[1] + (b[3] + c.paddingTop) / 2);
    }

    /**
     * A finger's tap on the view at x, y: down, and up 80 ms later, on the frame that the app's last change drew, as a
     * device draws it before the finger lands (this host draws only when asked): the touch spots of what the user sees.
     */
    static void touch(View view, int x, int y) {
        MenuTest.brightness(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger held on the view at x, y for 1.5 s (a long press), then lifted. */
    static void press(View view, int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(15);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y, 0));
        idle(3);
    }

    /** A finger dragged sideways on the view from x1 to x2 at y: down, a move every 20 ms, and up. */
    static void drag(View view, int x1, int y, int x2) throws InterruptedException {
        drag(view, x1, y, x2, y);
    }

    /** A finger dragged on the view from x1, y1 to x2, y2: down, a move every 20 ms, and up. */
    static void drag(View view, int x1, int y1, int x2, int y2) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(3);
    }

    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }
}
