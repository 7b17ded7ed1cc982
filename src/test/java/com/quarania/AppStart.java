package com.quarania;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.quarania.and.Config;
import com.quarania.and.Desktop;
import com.quarania.and.LoginPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts an activity (QuaraNia, or the class named by -Dactivity=...) against the data server stand-in, lets it
 * run its first frames and writes the screen to target/screen-<name>.png. It is also the start command; as the host, it
 * serves the store's billing service with the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @SuppressWarnings("unchecked")
    @Test
    public void startsLoggedOffWithTheLogonPanel() throws Exception {
        String name = System.getProperty("activity", QuaraNia.class.getName());
        bindStore();
        ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(name)).setup();
        Activity a = c.get();
        // The first frames, and the start done: the engine loaded from the stand-in's first reply (at most 20 s).
        for (int i = 0; i < 20 || !Config.engine.loaded && i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        File out = screenshot(a, name.replace("com.quarania.", ""));
        System.out.println("screen written to " + out.getAbsolutePath());
        assertTrue(Config.rootScreen instanceof Desktop);
        assertNotNull(LoginPanel.instance);
        assertTrue(LoginPanel.instance.parentWidget != null);
    }

    /** Writes the whole window as the device shows it (the activity's decor view) to target/screen-<name>.png. */
    static File screenshot(Activity a, String name) throws IOException {
        View window = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bmp));
        File out = new File("target/screen-" + name + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        return out;
    }

    /** The host's part: the billing stand-in is the service that binding the store's billing intent reaches. */
    static BillingStandIn bindStore() {
        BillingStandIn store = new BillingStandIn();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }
}
