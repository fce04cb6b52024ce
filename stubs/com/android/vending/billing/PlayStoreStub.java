// Stand-in for Google Play's in-app billing service (the "com.android.vending" app), behind
// IInAppBillingService: a product catalog set by the run, owned purchases, consumption and buy intents.
// Its buy screen answers unpaid (user cancelled, RESPONSE_CODE 1) unless a test's own call sets it to pay
// (setPaying(true)). Robolectric does not run the other app, so the run takes the buy screen's result from
// buyResult() and hands it to the game's onActivityResult. A run binds it with Robolectric's
// setComponentNameAndServiceForBindServiceForIntent for bindIntent().
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStub extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    /** Owned purchases per page of getPurchases; small, so a few purchases already need the continuation token. */
    static final int PAGE_SIZE = 2;

    private static final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    /** purchase token -> {item type, purchase data, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static final List<String> consumed = new ArrayList<>();
    private static boolean paying = false;
    private static String[] pendingBuy = null;
    private static int orders = 0;
    /** The package of the app the service runs for (Robolectric runs both in one process). */
    private static String appPackage = "";

    private final Context context;

    public PlayStoreStub(Context context) {
        this.context = context;
        appPackage = context.getPackageName();
    }

    /** The intent IabHelper binds with. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PACKAGE);
    }

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        consumed.clear();
        paying = false;
        pendingBuy = null;
    }

    public static synchronized void addProduct(String sku, String type, long priceMicros, String currency, String title) {
        try {
            JSONObject product = new JSONObject();
            product.put("productId", sku);
            product.put("type", type);
            // The price text is the currency code, a space and the amount with two decimals
            // (990000 micros in USD gives "USD 0.99"), not the store's localized price text such
            // as "$0.99".
            product.put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1000000.0));
            product.put("price_amount_micros", priceMicros);
            product.put("price_currency_code", currency);
            product.put("title", title);
            product.put("description", title);
            catalog.put(sku, product);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void setPaying(boolean pay) {
        paying = pay;
    }

    /** Records a purchase the user owns (bought earlier); returns its order ID. */
    public static synchronized String addPurchase(String sku, String type, String developerPayload) {
        return record(sku, type, developerPayload).optString("orderId");
    }

    /** SKUs of the owned purchases of a type, in purchase order. */
    public static synchronized List<String> ownedSkus(String type) {
        List<String> skus = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                skus.add(productId(purchase));
            }
        }
        return skus;
    }

    /** SKUs consumed so far, in order. */
    public static synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    /**
     * The buy screen's answer to the last buy intent (null if none is open): paid, the purchase is owned and its
     * data and signature come back with RESULT_OK; unpaid, RESULT_CANCELED with response 1.
     */
    public static synchronized Instrumentation.ActivityResult buyResult() {
        if (pendingBuy == null) {
            return null;
        }
        String[] buy = pendingBuy;
        pendingBuy = null;

        Intent data = new Intent();
        if (!paying) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }

        String[] purchase = owned.get(record(buy[0], buy[1], buy[2]).optString("purchaseToken"));
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase[1]);
        data.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static JSONObject record(String sku, String type, String developerPayload) {
        orders++;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format(Locale.US, "GPA.3300-0000-0000-%05d", orders));
            purchase.put("packageName", appPackage);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            String json = purchase.toString();
            owned.put(purchase.getString("purchaseToken"), new String[]{type, json, sign(json)});
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String productId(String[] purchase) {
        try {
            return new JSONObject(purchase[1]).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A digest of the data stands in for Play's RSA signature (nothing here holds Play's key to check it). */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3) {
            return 3;
        }
        return validType(type) ? 0 : 5;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (apiVersion < 3 || !validType(type) || skus == null) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        synchronized (PlayStoreStub.class) {
            for (String sku : skus) {
                JSONObject product = catalog.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        synchronized (PlayStoreStub.class) {
            JSONObject product = catalog.get(sku);
            if (apiVersion < 3 || !validType(type)) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            if (product == null || !type.equals(product.optString("type"))) {
                answer.putInt("RESPONSE_CODE", 4);
                return answer;
            }
            if (ownedSkus(type).contains(sku)) {
                answer.putInt("RESPONSE_CODE", 7);
                return answer;
            }
            pendingBuy = new String[]{sku, type, developerPayload};
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku).putExtra("type", type).putExtra("packageName", packageName);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        if (apiVersion < 3 || !validType(type)) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        // The continuation token is this stub's own decimal offset into the owned purchases of the
        // type, not Play's opaque token, so a token not made here throws NumberFormatException.
        // With five inapp purchases, no token gives the first two and token "2"; token "4" gives
        // only the fifth and no token, since 4 + 1 is not below 5.
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        int index = 0;
        synchronized (PlayStoreStub.class) {
            for (String[] purchase : owned.values()) {
                if (!purchase[0].equals(type)) {
                    continue;
                }
                if (index >= start && data.size() < PAGE_SIZE) {
                    skus.add(productId(purchase));
                    data.add(purchase[1]);
                    signatures.add(purchase[2]);
                }
                index++;
            }
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (start + data.size() < index) {
            answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(start + data.size()));
        }
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (PlayStoreStub.class) {
            String[] purchase = owned.get(purchaseToken);
            if (apiVersion < 3) {
                return 5;
            }
            if (purchase == null || !purchase[0].equals("inapp")) {
                return 8;
            }
            owned.remove(purchaseToken);
            consumed.add(productId(purchase));
            return 0;
        }
    }
}
