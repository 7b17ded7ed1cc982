/*
 * Stand-in billing service, compiled with the app in place of the Play billing service. It
 * answers from its own state: the plans it lists (its catalogue below) and the purchases held
 * below, empty at start, so it reports nothing bought. It has no purchase screen: a buy intent
 * opens nothing that can pay, and only a test's own call (purchase) records a purchase.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

    /** Product id to its details JSON, as getSkuDetails lists them: the store's catalogue. */
    public final LinkedHashMap<String, String> skuDetails = new LinkedHashMap<String, String>();
    /** Bought products: ids, purchase JSON and signatures, index for index. */
    public final ArrayList<String> purchasedSkus = new ArrayList<String>();
    public final ArrayList<String> purchaseData = new ArrayList<String>();
    public final ArrayList<String> signatures = new ArrayList<String>();
    /** The buy intents asked for: product id and developer payload. */
    public final ArrayList<String[]> buyRequests = new ArrayList<String[]>();

    public BillingStandIn() {
        offer("uksl1i_month", "UK quotes, monthly (UK Stocks One)", "Level 1 UK quotes, renewed each month", 4990000L, "GBP");
        offer("uksl6i_year", "UK quotes, yearly (UK Stocks One)", "Level 1 UK quotes, renewed each year", 49990000L, "GBP");
    }

    private void offer(String sku, String title, String description, long micros, String currency) {
        try {
            skuDetails.put(sku, new JSONObject().put("productId", sku).put("type", "subs").put("title", title)
                    .put("description", description).put("price", String.format("£%.2f", micros / 1e6))
                    .put("price_amount_micros", Long.toString(micros)).put("price_currency_code", currency).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A listed plan gets a buy intent that only names it; nothing behind it can take a payment. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!skuDetails.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);   // ITEM_UNAVAILABLE
            return result;
        }
        buyRequests.add(new String[] {sku, developerPayload});
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload).setPackage(packageName);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(),
                buyRequests.size(), buy, PendingIntent.FLAG_IMMUTABLE));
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

    /**
     * For a test's own call only: records the purchase of the product a buy request asked for and
     * returns the result data the store hands back to the activity.
     */
    public Intent purchase(String packageName, String[] request) throws JSONException {
        String data = new JSONObject().put("orderId", "GPA.STAND-IN." + (purchasedSkus.size() + 1))
                .put("packageName", packageName).put("productId", request[0])
                .put("purchaseTime", Long.toString(System.currentTimeMillis())).put("purchaseState", "0")
                .put("purchaseToken", "token-" + request[0] + "-" + purchasedSkus.size())
                .put("developerPayload", request[1]).put("autoRenewing", "true").toString();
        purchasedSkus.add(request[0]);
        purchaseData.add(data);
        signatures.add("");
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
