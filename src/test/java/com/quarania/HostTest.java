package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarania.and.Config;
import com.quarania.t.bt.ZTrade;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the host platform hands the app: the rating prompt after enough launches, and the battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostTest {

    @Test
    public void ratePromptShowsAfterFourLaunchesAndFourDaysAndEachButtonDoesItsPart() throws Exception {
        Activity a = Robolectric.buildActivity(ZTrade.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences(Config.prefsName, 0);
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 86400000L;
        // the buttons top to bottom: rate, don't ask, later
        for (int button = 0; button < 3; button++) {
            prefs.edit().clear().putLong("launch_count", 3).putLong("date_firstlaunch", fiveDaysAgo).commit();
            Dialog dialog = prompt(a);
            assertTrue(dialog != null && dialog.isShowing());
            ViewGroup rows = (ViewGroup) dialog.findViewById(android.R.id.content);
            rows = (ViewGroup) rows.getChildAt(0);
            ((Button) rows.getChildAt(rows.getChildCount() - 3 + button)).performClick();
            assertFalse(dialog.isShowing());
        }
        Intent store = Shadows.shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.quarania.t.bt", String.valueOf(store.getData()));
        assertTrue(prefs.getLong("date_firstlaunch", 0) > fiveDaysAgo);   // later: the days count again
        assertNull(prompt(a));   // four launches, but not four days since "later"
        prefs.edit().putBoolean("dontshowagain", true).putLong("date_firstlaunch", fiveDaysAgo).commit();
        assertNull(prompt(a));
    }

    /** A new launch as the app counts it, then a touch; the prompt's dialog if one shows within its delay. */
    private static Dialog prompt(Activity a) {
        ShadowDialog.reset();
        Config.init();
        View view = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        LogonTest.touch(view, 1, 1);
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void batteryAndChargerBroadcastsSwitchPowerSavingAndThePollingPace() throws Exception {
        Activity a = Robolectric.buildActivity(QuaraNia.class).create().get();   // registers the battery receiver
        a.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20));
        ShadowLooper.idleMainLooper();
        assertTrue(Config.reducedLimit);
        assertFalse(Config.fastPoll);
        a.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 20));
        ShadowLooper.idleMainLooper();
        assertFalse(Config.reducedLimit);
        assertTrue(Config.fastPoll);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));   // the charger unplugged
        ShadowLooper.idleMainLooper();
        assertTrue(Config.reducedLimit);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));   // and plugged in again
        ShadowLooper.idleMainLooper();
        assertFalse(Config.reducedLimit);
    }

    @Test
    public void anUnplugTurnsPowerSavingOnWhileTheBatteryReceiverIsOff() throws Exception {
        ActivityController<QuaraNia> app = Robolectric.buildActivity(QuaraNia.class).create();
        Context system = app.get().getApplicationContext();   // where the system's broadcasts come from
        system.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(Config.reducedLimit);
        app.get().measure(true);   // a forced refresh, as the loader's: the battery receiver goes off to be read again later
        system.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(Config.reducedLimit);
        system.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(Config.reducedLimit);
        app.start().resume().pause();   // and while the app is in the background
        system.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(Config.reducedLimit);
    }

    /** Each branded variant that the manifest registers starts under its own app id: "mtrade" and its package's code. */
    @Test
    public void eachVariantStartsUnderItsOwnAppId() throws Exception {
        for (String code : "bt ci cl de ec el eu gu ma na nb pe pr so zt".split(" ")) {
            Robolectric.buildActivity(Class.forName("com.quarania.t." + code + ".ZTrade").asSubclass(Activity.class));
            assertEquals("mtrade" + code, Config.appId);
        }
    }

    private static Intent battery(int status, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level);
    }
}
