/*
 * Adds subscription billing to the shared app shell. On create it binds the in-app billing
 * service, then loads subscription details into a table, overlays owned purchases onto that table,
 * launches purchase flows and reports orders to the engine. getTable drives loading: loadDetails
 * builds the rows and a map from product id to row, then loadPurchases reads owned subscriptions
 * and fills the purchase columns of the rows that map resolves. put starts a purchase with request
 * code 1001, and onActivityResult handles that code by updating the matching row and sending a
 * subsorder record. The two loaded flags and subscriptionItems are shared state, and loadDetails
 * clears purchasesLoaded so purchases are applied again to fresh rows.
 */
package com.quarania.uk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.quarania.QuaraNia;
import com.quarania.and.BillingConnection;
import com.quarania.and.Config;
import com.quarania.and.Engine;
import com.quarania.and.LoginPanel;
import com.quarania.and.ObjectHashMap;
import com.quarania.and.RatePrompt;
import com.quarania.and.TextBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UKOne extends QuaraNia {
    /**
     * Built in the constructor around this activity, passed to bindService in onCreate and to
     * unbindService in onDestroy.
     */
    ServiceConnection serviceConnection;
    /**
     * The remote billing interface that put, loadDetails and loadPurchases call; this class never
     * assigns it, and onDestroy uses its null state to decide whether to unbind.
     */
    public IInAppBillingService billingService;

    /**
     * Maps both the configured SKU and the store's product id to the 1-based row number, held as a
     * string, of that product in subscriptionItems.
     */
    ObjectHashMap productMap;

    /**
     * One row of 16 strings per subscription: columns 0 to 5 hold id, title, description, display
     * price, numeric price and currency from details; columns 6 to 8 hold purchase state,
     * auto-renew flag and purchase time from purchases.
     */
    String[][] subscriptionItems;

    /**
     * Set once a details query answers with response code 0; until then every getTable call tries
     * the query again.
     */
    boolean detailsLoaded;
    /**
     * Set when a purchases query succeeds, and cleared by loadDetails so that newly built rows
     * receive purchase data.
     */
    boolean purchasesLoaded;

    public UKOne() {
        serviceConnection = new BillingConnection(this);

        Config.appId = "metricuk";
        RatePrompt.appName = "UK Stocks One";
        RatePrompt.packageName = "com.quarania.uk";
        // Billing must be on here, because loadDetails returns early without it.
        Config.showExtraItem = true;
        Config.billingEnabled = true;

        productMap = new ObjectHashMap();
    }

    @Override
    public void put(String productId, String payload) {
        try {
            // Uses API version 3 and item type subs; the payload travels with the purchase and
            // comes back later as developerPayload.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "subs", payload);

            System.out.println("buy: " + productId + "," + payload);

            // The store returns the launch intent under BUY_INTENT, and request code 1001 is the
            // value onActivityResult checks for.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // launch the purchase flow
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0),
                                       Integer.valueOf(0), Integer.valueOf(0));
        } catch (Exception ex) {
            // Any failure, including an unset billing service or a missing intent, is only
            // printed, and no purchase flow starts.
            ex.printStackTrace();
        }
    }

    @Override
    public String[][] getTable() {
        // Captured before loadDetails can set detailsLoaded, so the purchase report is built only
        // on a call that began without details. For example, on the first call false gives true,
        // details load, and loadPurchases(true) sends the report; later calls pass false.
        boolean loadPurchases = !detailsLoaded;

        if (!detailsLoaded) loadDetails();

        // Also runs when loadDetails did not succeed; purchases then match no row but can still be
        // reported.
        if (!purchasesLoaded) loadPurchases(loadPurchases);

        // Stays null until a details query has succeeded.
        return subscriptionItems;
    }

    /**
     * Queries the store for details of the configured subscription SKUs and rebuilds
     * subscriptionItems and productMap from the answer.
     */
    void loadDetails() {
        ArrayList<String> skuList;
        Bundle query;
        Bundle response;

        skuList = new ArrayList<String>();

        String[] skuId = Config.subscriptionSkus;

        // When billing is off or no SKUs are configured, nothing is queried and detailsLoaded
        // stays false.
        if (!Config.billingEnabled || skuId == null || skuId.length == 0) return;

        for (int i = 0; i < skuId.length; i++) {
            skuList.add(skuId[i]);

            System.out.println(skuId[i]);
        }

        query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            response = billingService.getSkuDetails(3, getPackageName(), "subs", query);

            // Response code 0 means success; any other code leaves the table and flags as they
            // were, so the next getTable tries again.
            if (response.getInt("RESPONSE_CODE") == 0) {
                detailsLoaded = true;

                ArrayList<String> responseList = response
                        .getStringArrayList("DETAILS_LIST");

                String[][] newItems;
                int newIndex, thisIndex;

                thisIndex = 0;

                int itemCount = responseList == null ? 0 : responseList.size();

                // Sized for every returned entry; entries that match no configured SKU are
                // dropped, and the array is trimmed further down.
                newItems = new String[itemCount][];
                for (int i = 0; i < itemCount; i++) {
                    newItems[i] = new String[16];
                }

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");

                    if (sku == null) continue;

                    String theSKU = null;
                    boolean found = false;

                    if (skuId != null) {
                        for (int i = 0; i < skuId.length; i++) {
                            // A prefix match lets a store id that extends a configured id map to
                            // that configured entry, and the first configured id that matches
                            // wins.
                            if (sku.startsWith(skuId[i])) {
                                theSKU = skuId[i];
                                found = true;

                                break;
                            }
                        }
                    }

                    // A product that starts with no configured SKU gets no row.
                    if (!found) continue;

                    String tTitle = object.getString("title");
                    String description = object.getString("description");
                    String price = object.getString("price");
                    String priceMicros = object.getString("price_amount_micros");
                    String currency = object.getString("price_currency_code");
                    String index;

                    // Cuts everything from the first parenthesis on, so a title like "Gold (App)"
                    // becomes "Gold".
                    if (tTitle != null && tTitle.indexOf("(") >= 0) {
                        tTitle = tTitle.substring(0, tTitle.indexOf("(")).trim();
                    }

                    // Store prices arrive in millionths of the currency unit, so 4990000 becomes
                    // 4.99; a missing value gives 0.
                    index = priceMicros != null ? Double.toString(Config.parseNumber(priceMicros) / 1000000.0) : "0";

                    // Rows fill densely in match order, so a row's position counts only accepted
                    // products.
                    newIndex = thisIndex;

                    newItems[newIndex][0] = sku;
                    newItems[newIndex][1] = tTitle;
                    newItems[newIndex][2] = description;
                    newItems[newIndex][3] = price;
                    newItems[newIndex][4] = index;
                    newItems[newIndex][5] = currency;

                    // Row numbers are stored 1-based and readers subtract 1, so row 0 is stored as
                    // "1".
                    String theIndex = Integer.toString(newIndex + 1);

                    // Both keys are stored so that a lookup by either store id or configured id
                    // reaches the same row.
                    productMap.put(theSKU, theIndex);
                    productMap.put(sku, theIndex);

                    thisIndex++;
                }

                // Trims the unused trailing slots; for example, 3 returned entries with 1
                // unmatched give a 2-row table.
                if (thisIndex < itemCount) {
                    String[][] tempItems = new String[thisIndex][];

                    for (int i = 0; i < thisIndex; i++) {
                        tempItems[i] = newItems[i];
                    }

                    newItems = tempItems;
                }

                subscriptionItems = newItems;

                // Makes the next getTable run loadPurchases again, because the new rows have empty
                // purchase columns.
                purchasesLoaded = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the owned subscriptions and writes state, auto-renew flag and time into the matching
     * rows. When dbCheck is set, it also sends one subsorder record per purchase to the engine as
     * request 37.
     */
    void loadPurchases(boolean dbCheck) {
        Bundle purchaseBundle;
        int count;
        ArrayList<String> ownedSkus;
        ArrayList<String> purchaseList;
        ArrayList<String> signatureList;
        String continueToken;

        try {
            // Passes a null continuation token, so only the first batch the store returns is read.
            purchaseBundle = billingService.getPurchases(3, getPackageName(), "subs", (String) null);
        } catch (RemoteException e) {
            e.printStackTrace();

            // When the remote call fails nothing is marked loaded, so getTable tries again next
            // time.
            return;
        }

        TextBuilder text = null;

        // The builder exists only when a report is wanted; otherwise it stays null and the send at
        // the end is skipped.
        if (dbCheck) {
            text = new TextBuilder();
        }

        if (purchaseBundle.getInt("RESPONSE_CODE") == 0) {
            purchasesLoaded = true;

            SimpleDateFormat formatter;
            long gmtTime;

            formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            GregorianCalendar c;

            c = new GregorianCalendar(TimeZone.getTimeZone("US/Central"));

            ownedSkus = purchaseBundle
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

            purchaseList = purchaseBundle
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            signatureList = purchaseBundle
                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            continueToken = purchaseBundle
                    .getString("INAPP_CONTINUATION_TOKEN");

            count = purchaseList == null ? 0 : purchaseList.size();

            int index;

            // Rows are changed in place through this reference, so the updates show in
            // subscriptionItems.
            String[][] items = subscriptionItems;

            // 24 days ago, in seconds
            gmtTime = System.currentTimeMillis() / 1000 - 86400 * 24;

            for (int i = 0; i < count; i++) {
                String purchaseData = purchaseList.get(i);
                // Signatures are read at the same position as the purchase data, so the two lists
                // must line up.
                String signature = signatureList.get(i);

                try {
                    JSONObject object = new JSONObject(purchaseData);

                    String orderId = object.getString("orderId");
                    String packageName = object.getString("packageName");
                    String productId = object.getString("productId");
                    String purchaseTime = object.getString("purchaseTime");
                    String purchaseState = object.getString("purchaseState");
                    String purchaseToken = object.getString("purchaseToken");
                    String developerPayload = object.getString("developerPayload");
                    String isAutomatic = object.getString("autoRenewing");

                    // autoRenewing becomes "1" or "0", and any other value passes on unchanged.
                    if ("true".equals(isAutomatic)) {
                        isAutomatic = "1";
                    } else if ("false".equals(isAutomatic)) {
                        isAutomatic = "0";
                    }

                    String numberId = (String) productMap.get(productId);

                    // Without a mapped id or a table the index is -1, which every later range
                    // check rejects, so a null table is never dereferenced.
                    if (numberId != null && items != null) {
                        index = Config.parseInt(numberId) - 1;
                    } else {
                        index = -1;
                    }

                    if (dbCheck) {
                        String thisPrice = "", thisCurrency = "";

                        // Unmatched purchases are still reported, with an empty price and
                        // currency.
                        if (index >= 0 && index < items.length) {
                            thisPrice = items[index][4];
                            thisCurrency = items[index][5];
                        }

                        // Fields are joined by & in a fixed order: store, build id, order,
                        // product, state, auto-renew flag, time, payload, package, price,
                        // currency, the old tag, token and signature.
                        text.append("<subsorder>");
                        text.append("GOOGLE").append("&");
                        text.appendInt(LoginPanel.buildId).append("&");
                        text.append(orderId).append("&");
                        text.append(productId).append("&");
                        text.append(purchaseState).append("&");
                        text.append(isAutomatic).append("&");
                        text.append(purchaseTime).append("&");
                        text.append(developerPayload).append("&");
                        text.append(packageName).append("&");
                        text.append(thisPrice).append("&");
                        text.append(thisCurrency).append("&");
                        text.append("old").append("&");
                        text.append(purchaseToken).append("&");
                        text.append(signature);
                        text.append("</subsorder>");
                    }

                    if (index >= 0 && index < items.length) {
                        // Only state "0" with a time longer than one character can update the row.
                        if ("0".equals(purchaseState) && purchaseTime != null && purchaseTime.trim().length() > 1) {
                            try {
                                long thePurchaseTime;
                                boolean registered = false;

                                thePurchaseTime = Long.parseLong(purchaseTime.trim());

                                // && binds tighter than ||, so the row is updated when the
                                // purchase falls after the 24-day cutoff and the row has no time
                                // yet, or when its time string sorts at or after the stored one.
                                // Digit strings of equal length sort like numbers, so a later
                                // purchase replaces an earlier one; a parse or compare failure
                                // leaves the row unchanged.
                                if (thePurchaseTime > gmtTime && items[index][8] == null || purchaseTime
                                        .compareTo(items[index][8]) >= 0) {
                                    registered = true;
                                }

                                // continue skips to the next purchase and leaves this row
                                // unchanged.
                                if (!registered) continue;

                                items[index][6] = purchaseState;
                                items[index][7] = isAutomatic;
                                items[index][8] = purchaseTime;
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A purchase whose JSON lacks any key read above is skipped entirely and is
                    // not reported.
                    continue;
                }
            }
        }

        // The report goes out only when an engine is configured and at least one purchase was
        // appended.
        Engine engine = Config.engine;

        if (engine != null) {
            if (text != null && text.length() > 0) {
                engine.createRequest(37, null, text.toString(), true, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds by action with the store package set explicitly; BIND_AUTO_CREATE starts the
        // service if it is not already running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // 1001 is the request code that put uses, and any other request code is ignored here.
        if (reqCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                // Only a successful result is parsed, so a cancelled flow sends nothing.
                if (resultCode == RESULT_OK) {
                    JSONObject object = new JSONObject(purchaseData);

                    String orderId = object.getString("orderId");
                    String productId = object.getString("productId");
                    String packageName = object.getString("packageName");
                    String purchaseTime = object.getString("purchaseTime");
                    String purchaseState = object.getString("purchaseState");
                    String purchaseToken = object.getString("purchaseToken");
                    String developerPayload = object.getString("developerPayload");
                    String isAutomatic = object.getString("autoRenewing");
                    int index;
                    String thePrice = "", theCurrency = "";

                    // Unlike loadPurchases, any value other than "true" in any case becomes "0".
                    isAutomatic = "true".equalsIgnoreCase(isAutomatic) ? "1" : "0";

                    index = -1;

                    String[][] items = subscriptionItems;

                    String numberId = (String) productMap.get(productId);

                    if (numberId != null && items != null) {
                        index = Config.parseInt(numberId) - 1;
                    }

                    // The index is -1 whenever items is null, so the length check never runs on a
                    // null table.
                    if (index >= 0 && index < items.length) {
                        thePrice = items[index][4];
                        theCurrency = items[index][5];

                        // There is no recency check here, so a fresh purchase always overwrites
                        // the row's purchase columns.
                        if ("0".equals(purchaseState) && purchaseTime != null && purchaseTime.trim().length() > 1) {
                            try {
                                items[index][6] = purchaseState;
                                items[index][7] = isAutomatic;
                                items[index][8] = purchaseTime;
                            } catch (Exception ex) {
                            }
                        }
                    }

                    Engine engine = Config.engine;

                    // Without an engine the row is still updated, but no record is sent.
                    if (engine != null) {
                        TextBuilder text = new TextBuilder();

                        text.append("<subsorder>");
                        text.append("GOOGLE").append("&");
                        text.appendInt(LoginPanel.buildId).append("&");
                        text.append(orderId).append("&");
                        text.append(productId).append("&");
                        text.append(purchaseState).append("&");
                        text.append(isAutomatic).append("&");
                        text.append(purchaseTime).append("&");
                        text.append(developerPayload).append("&");
                        text.append(packageName).append("&");
                        text.append(thePrice).append("&");
                        text.append(theCurrency).append("&");
                        // Tagged new_ only for an auto-renewing purchase in state 0; for example,
                        // autoRenewing true with state 0 gives new_. The load-time report always
                        // says old.
                        text.append("1".equals(isAutomatic) && "0".equals(purchaseState) ? "new_" : "old").append("&");
                        text.append(purchaseToken).append("&");
                        text.append(signature);
                        text.append("</subsorder>");

                        engine.createRequest(37, null, text.toString(), true, null);
                    }
                }
            } catch (Exception ex) {
                // Malformed purchase data is printed, and nothing is sent.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only when billingService has been set, which is taken as the sign that the
        // connection is bound.
        if (billingService != null) unbindService(serviceConnection);
    }
}
