// Stand-in for ONE store's in-app billing service (v5) behind aidl.InAppBillingService, and for the
// login and purchase screens that its intents open (Robolectric runs no other app, so a run asks
// loginScreen / purchaseScreen for the result those screens would give). The run sets the catalog,
// the owned purchases and the login state; a buy answers unpaid (cancelled) unless a test's own call
// setPay(true) sets it to pay. Response codes are ONE store's (0 ok, 1 cancelled, 4 unavailable,
// 7 already owned, 8 not owned, 10 login needed); OneStoreBillingService adds 1000 to them.
package aidl;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreStub extends InAppBillingService.Stub {

    /** Owned purchases are answered in pages of this size, each with the key of the next page. */
    public static final int PAGE_SIZE = 2;

    private static final Map<String, String> catalog = new LinkedHashMap<>();   // productId -> product JSON
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>(); // purchaseId -> purchase
    private static final AtomicInteger orders = new AtomicInteger();
    private static boolean loggedIn;
    private static boolean pay;

    public static synchronized void reset() {
        catalog.clear();
        purchases.clear();
        loggedIn = false;
        pay = false;
    }

    public static synchronized void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public static synchronized void setPay(boolean value) {
        pay = value;
    }

    public static synchronized void setProduct(String productId, String title, String price) {
        try {
            catalog.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                    .put("title", title).put("price", price).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records an owned purchase, as a finished buy would; returns its purchase JSON. */
    public static synchronized String addPurchase(String productId, String developerPayload) {
        return own("", productId, developerPayload);
    }

    private static String own(String packageName, String productId, String developerPayload) {
        int n = orders.incrementAndGet();
        try {
            JSONObject purchase = new JSONObject().put("orderId", "ONESTORE-ORDER-" + n).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseId", "PURCHASE-" + n).put("developerPayload", developerPayload);
            purchases.put("PURCHASE-" + n, purchase);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Product ids of the owned (not consumed) purchases. */
    public static synchronized List<String> ownedProducts() {
        List<String> ids = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) {
            ids.add(purchase.optString("productId"));
        }
        return ids;
    }

    /** What the login screen gives back when the user logs in: the user is logged in from then on. */
    public static synchronized ActivityResult loginScreen(Intent loginIntent) {
        loggedIn = true;
        return new ActivityResult(Activity.RESULT_OK, new Intent());
    }

    /** What the purchase screen gives back: cancelled unless setPay(true); a paid buy is owned until consumed. */
    public static synchronized ActivityResult purchaseScreen(Intent purchaseIntent) {
        Intent data = new Intent();
        if (!pay) {
            data.putExtra("responseCode", 1);
            return new ActivityResult(Activity.RESULT_CANCELED, data);
        }
        data.putExtra("responseCode", 0);
        data.putExtra("purchaseData", own(purchaseIntent.getStringExtra("packageName"), purchaseIntent.getStringExtra("productId"),
                purchaseIntent.getStringExtra("developerPayload")));
        return new ActivityResult(Activity.RESULT_OK, data);
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName) {
        synchronized (OneStoreStub.class) {
            return loggedIn ? 0 : 10;
        }
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
        synchronized (OneStoreStub.class) {
            if (!loggedIn) {
                return answer(10);
            }
            List<String> all = new ArrayList<>();
            for (JSONObject purchase : purchases.values()) {
                all.add(purchase.toString());
            }
            int from = continuationKey == null || continuationKey.isEmpty() ? 0 : Integer.parseInt(continuationKey);
            int to = Math.min(from + PAGE_SIZE, all.size());
            Bundle bundle = answer(0);
            bundle.putStringArrayList("purchaseDetailList", new ArrayList<>(all.subList(Math.min(from, to), to)));
            bundle.putString("continuationKey", to < all.size() ? String.valueOf(to) : "");
            return bundle;
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String productType, Bundle skusBundle) {
        synchronized (OneStoreStub.class) {
            ArrayList<String> details = new ArrayList<>();
            for (String productId : skusBundle.getStringArrayList("productDetailList")) {
                if (catalog.containsKey(productId)) {
                    details.add(catalog.get(productId));
                }
            }
            Bundle bundle = answer(0);
            bundle.putStringArrayList("productDetailList", details);
            return bundle;
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType,
                               String developerPayload) {
        synchronized (OneStoreStub.class) {
            if (!loggedIn) {
                return answer(10);
            }
            if (!catalog.containsKey(productId)) {
                return answer(4);
            }
            if (ownedProducts().contains(productId)) {
                return answer(7);
            }
            Intent intent = new Intent("com.onestore.extern.iap.PURCHASE");
            intent.putExtra("packageName", packageName);
            intent.putExtra("productId", productId);
            intent.putExtra("developerPayload", developerPayload);
            Bundle bundle = answer(0);
            bundle.putParcelable("purchaseIntent", intent);
            return bundle;
        }
    }

    @Override
    public Bundle getLoginIntent(int apiVersion, String packageName) {
        Bundle bundle = answer(0);
        bundle.putParcelable("loginIntent", new Intent("com.onestore.extern.iap.LOGIN"));
        return bundle;
    }

    @Override
    public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
        synchronized (OneStoreStub.class) {
            return answer(purchases.remove(purchaseId) != null ? 0 : 8);
        }
    }
}
