/*
 * Stand-in billing service, compiled with the app in place of the Play billing service. It
 * answers from its own state: the product details and purchases held below, empty at start, so
 * it reports nothing bought and sells nothing. Only a test's own code fills the purchase lists.
 */
package com.android.vending.billing;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;

public class BillingStandIn extends IInAppBillingService.Stub {

    /** Product id to its details JSON, as getSkuDetails lists them. */
    public final HashMap<String, String> skuDetails = new HashMap<String, String>();
    /** Bought products: ids, purchase JSON and signatures, index for index. */
    public final ArrayList<String> purchasedSkus = new ArrayList<String>();
    public final ArrayList<String> purchaseData = new ArrayList<String>();
    public final ArrayList<String> signatures = new ArrayList<String>();

    /** No purchase flow exists here: answers BILLING_UNAVAILABLE (3) with no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3);
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                String json = skuDetails.get(id);
                if (json != null) details.add(json);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchasedSkus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return result;
    }
}
