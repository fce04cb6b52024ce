// Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap; no reachable registry serves it as a jar):
// the store service. It answers the registered listener asynchronously on the main looper, from a
// catalog the run sets (setCatalog). A purchase answers unpaid (FAILED, not bought) unless a test's
// own call (payNext) sets the next purchase to pay; a paid purchase gives a receipt that stays in
// the purchase updates until notifyFulfillment(receiptId, FULFILLED).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    private static final String USER_ID = "amzn-stub-user";
    private static PurchasingListener listener;
    private static final Map<String, Product> catalog = new LinkedHashMap<>();
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final List<String> fulfilled = new ArrayList<>();
    private static boolean payNext;
    private static int receiptSeq;

    /** The run's catalog; clears the receipts and fulfilments of earlier runs. */
    public static synchronized void setCatalog(Product... products) {
        catalog.clear();
        receipts.clear();
        fulfilled.clear();
        payNext = false;
        for (Product p : products) {
            catalog.put(p.getSku(), p);
        }
    }

    /** Lets the next purchase pay. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Receipt ids fulfilled so far. */
    public static synchronized List<String> fulfilled() {
        return new ArrayList<>(fulfilled);
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                found.put(sku, catalog.get(sku));
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found));
            }
        });
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!catalog.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!payNext) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            payNext = false;
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt("amzn-receipt-" + (++receiptSeq) + "-" + System.currentTimeMillis(), sku, System.currentTimeMillis());
            receipts.put(receipt.getReceiptId(), receipt);
        }
        final Receipt answerReceipt = receipt;
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(status, answerReceipt));
            }
        });
        return id;
    }

    /** Unfulfilled receipts; with reset, every receipt of the run. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> list = new ArrayList<>();
        for (Receipt r : receipts.values()) {
            if (reset || !fulfilled.contains(r.getReceiptId())) {
                list.add(r);
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list));
            }
        });
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED && receipts.containsKey(receiptId) && !fulfilled.contains(receiptId)) {
            fulfilled.add(receiptId);
        }
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
