package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStandIn;
import com.quarania.and.Config;
import com.quarania.uk.UKOne;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** UKOne lists the billing stand-in's plans, unpaid; a pick asks for a buy intent; a purchase goes to the data server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void plansShowUnpaidAndATestsPurchaseIsReported() throws Exception {
        LogonTest.logon(UKOne.class, "demo", "demo", null);   // as the start command, which binds the billing stand-in
        BillingStandIn store = LogonTest.store;
        Activity app = LogonTest.started.get();
        View view = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Subscriptions");
        for (int i = 0; i < 100 && MenuTest.find(view, "Subscribe for £49.99 /year") < 0; i++) {
            LogonTest.idle(1);   // the list loads on its own thread, then shows itself
        }
        assertTrue(store.purchasedSkus.isEmpty());   // both plans listed as unpaid: neither owned nor on trial
        MenuTest.tap(view, "Subscribe for £4.99 /month");
        assertEquals("uksl1i_month", store.buyRequests.get(0)[0]);
        ShadowActivity.IntentForResult buy = Shadows.shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", buy.intent.getAction());
        Shadows.shadowOf(app).receiveResult(buy.intent, Activity.RESULT_OK, store.purchase(app.getPackageName(), store.buyRequests.get(0)));
        List<String[]> orders = standIn.server.subscriptionOrders("demo");
        for (int i = 0; i < 100 && orders.isEmpty(); i++) {
            LogonTest.idle(1);
            orders = standIn.server.subscriptionOrders("demo");
        }
        assertEquals("uksl1i_month", orders.get(0)[1]);
    }
}
