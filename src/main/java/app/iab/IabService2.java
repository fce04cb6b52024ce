/*
 * Coordinates in-app purchases across several store back ends: it picks and holds one store
 * service, fetches server-issued payment keys, launches purchase flows, and posts receipts to the
 * server before purchases are consumed or recorded locally. startService must run first; it stores
 * the activity and user key, fetches market info, builds the store service for
 * GameSdk.getStoreType() and, once setup succeeds, may sweep the inventory for purchases whose
 * receipts need re-sending. The static service field is shared by every call and is set back to
 * null when setup fails, the stored user key is empty, or the store reports
 * BILLING_NOT_CONNECT_MARKET; purchase and inventory calls then fail until startService runs
 * again. A purchase runs purchaseItemInternal, requestPaymentToken, launchPurchase,
 * PurchaseFlowHandler, saveReceipt and then ReceiptCallback, which consumes in-app items or saves
 * subscription info. Results reach callers through the nested listener interfaces.
 */
package app.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.iab.event.ApiCallback;
import app.iab.event.ApiResponseHandler;
import app.iab.event.EventDispatcher;
import app.iab.event.EventListener;
import app.iab.event.EventType;
import app.iab.event.GameSdk;
import app.iab.event.LoginPreferences;
import app.iab.event.LoginType;
import app.iab.event.StoreManager.StoreType;
import network.ApiExecutor;
import network.ApiRequest.ApiRequestBuilder;
import network.HttpMethod;
import util.DeviceInfo;
import util.IabLog;

public class IabService2 implements EventListener {
    /**
     * One store service shared by every caller through this static field. startService sets it,
     * and several failure paths null it, after which purchase and inventory calls stop at their
     * null checks, consumePurchases does nothing and handleActivityResult returns false.
     */
    private static IabService service;
    /**
     * activity and userKey are replaced on every startService call, even when a service already
     * exists. userKey is the key used for payment tokens, purchase-flow receipts and subscription
     * checks.
     */
    Activity activity;
    String userKey = null;
    private ItemsConsumedListener itemsConsumedListener = null;
    /**
     * SKUs that checkUnconsumedPurchases treats as promotion grants. setPromotionSkus may replace
     * this with null, and the sweep tolerates that.
     */
    private ArrayList<String> promotionSkus = new ArrayList<>();

    /**
     * The instance is created on the first call, when ServiceHolder is initialized. Every caller
     * shares that one IabService2, which is also registered with the EventDispatcher.
     */
    public static IabService2 getInstance() {
        return ServiceHolder.instance;
    }

    /**
     * Returns -1 only when the package has no meta-data bundle or cannot be found. A bundle
     * without the key yields 0, since Bundle.getInt defaults to 0.
     */
    private int readApiVersion(Activity activity) {
        int apiVersion = -1;

        try {
            Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                // Bundle.getInt also returns 0 when the value under the key is not an int.
                apiVersion = bundle.getInt("iap:api_version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            IabLog.d("[AcmeIabService]  Could not get package name " + e);
        }

        return apiVersion;
    }

    /**
     * Splits on commas and keeps 20 characters of each entry: the first entry skips two leading
     * characters, later ones skip one. Each entry must be at least 22 (first) or 21 (others)
     * characters long, or substring throws. An empty string gives an empty list.
     */
    private List<String> parseItemList(String paymentKeys) {
        // The isEmpty check is needed because "".split(",") yields one empty entry, and its
        // substring would throw.
        String[] items = paymentKeys.isEmpty() ? new String[0] : paymentKeys.split(",");
        List<String> itemList = new LinkedList<>();

        for (int i = 0; i < items.length; ++i) {
            if (i == 0) {
                itemList.add(items[i].substring(2, 22));
            } else {
                itemList.add(items[i].substring(1, 21));
            }
        }

        return itemList;
    }

    /**
     * Sweeps the store inventory after setup. Promotion grants are only reported. In-app purchases
     * have their receipt re-sent. Subscriptions are re-sent or re-checked depending on the order
     * ID saved locally under their payload.
     */
    private void checkUnconsumedPurchases() {
        if (GameSdk.getStoreType() == StoreType.AMAZON) {
            // StoreType.AMAZON skips the inventory query and hands consumePurchases an empty list.
            consumePurchases(new ArrayList<>());
        } else {
            this.queryInventoryAsync(true, null, new InventoryListener() {
                public void onInventoryResult(IabResult result, Inventory inventory) {
                    // A failed query is only logged; nothing is retried and no listener is told.
                    if (result.isFailure()) {
                        IabLog.d("[AcmeIabService]  errorCode : " + result.getResponse() + ", errorMessage : " + result.getMessage());
                    } else {
                        boolean hasPromotionItem = false;
                        boolean isPromotionItem = false;
                        // hasPromotionItem accumulates across the whole loop, while
                        // isPromotionItem is reset for each purchase.
                        boolean hasPromotionSkus = IabService2.this.promotionSkus != null && !IabService2.this.promotionSkus.isEmpty();
                        if (inventory != null && inventory.getAllPurchases() != null) {
                            for (final Purchase purchase : inventory.getAllPurchases()) {
                                String sku = purchase.getProductId();
                                isPromotionItem = false;
                                // A purchase counts as a promotion grant only when its payload is
                                // empty and its SKU equals one of the promotion SKUs. Such
                                // purchases get no receipt retry and are not consumed here.
                                if (hasPromotionSkus && purchase.getPayload().isEmpty()) {
                                    Iterator<String> promotionIterator = IabService2.this.promotionSkus.iterator();

                                    while (promotionIterator.hasNext()) {
                                        String promotion = promotionIterator.next();
                                        IabLog.d("[Promotion]sku =" + sku + " promotion = " + promotion);
                                        if (sku.equals(promotion)) {
                                            IabLog.d("[Promotion]hasPromotionItem!!!");
                                            isPromotionItem = true;
                                            hasPromotionItem = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isPromotionItem) {
                                    boolean needRetryPurchaseFlow = false;
                                    // Every in-app purchase found in inventory that is not a
                                    // promotion grant goes through retryPurchase.
                                    if (purchase.getItemType().equals("inapp")) {
                                        needRetryPurchaseFlow = true;
                                    } else {
                                        // For subscriptions, the saved local pay info maps the
                                        // payload to the order ID last recorded for it. An equal
                                        // order ID means nothing is done. A different one is saved
                                        // and checked with the server. No record at all triggers a
                                        // receipt retry.
                                        KeyValuePair localPayInfo = BillingUtils.getLocalPayInfo(IabService2.this.activity, purchase.getPayload());
                                        if (localPayInfo != null) {
                                            if (!localPayInfo.getValue().equals(purchase.getOrderId())) {
                                                BillingUtils.saveLocalPayInfo(IabService2.this.activity, purchase.getPayload(), purchase.getOrderId());
                                                // The check's outcome is ignored; both callbacks are
                                                // empty.
                                                IabService2.this.checkSubscription(purchase.getToken(), new ApiCallback() {
                                                    public void onSuccess(EventType event, JSONObject response) {
                                                    }

                                                    public void onFailure(EventType event, int errorCode, String errorMessage) {
                                                    }
                                                });
                                            }
                                        } else {
                                            IabLog.d("[AcmeIabService] localPayInfo is null");
                                            needRetryPurchaseFlow = true;
                                        }
                                    }

                                    if (needRetryPurchaseFlow) {
                                        IabService2.this.retryPurchase(purchase, new PurchaseListener() {
                                            public void onIabPurchaseFinished(IabResult result, final Purchase retryPurchase) {
                                                // After a retry, an in-app purchase is consumed on
                                                // the UI thread for any response except -4 and -5,
                                                // whether the save succeeded or failed with another
                                                // code.
                                                if (retryPurchase.getItemType().equals("inapp")) {
                                                    if (result.getResponse() != -4 && result.getResponse() != -5) {
                                                        IabService2.this.activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                ArrayList<Purchase> purchases = new ArrayList<>();
                                                                purchases.add(retryPurchase);
                                                                IabService2.this.consumePurchases(purchases);
                                                            }
                                                        });
                                                    }
                                                } else if (!result.isSuccess()) {
                                                    // For a subscription, a duplicate-receipt failure is
                                                    // handled like a success: the order ID is recorded
                                                    // locally and the subscription is checked with the
                                                    // server. Other failures record nothing, so the next
                                                    // sweep finds no local info and retries.
                                                    if (result.getResponse() == IabResult.BILLING_ERROR_SUBSCRIPTION_DUPLICATE_RECEIPT) {
                                                        BillingUtils.saveLocalPayInfo(IabService2.this.activity, retryPurchase.getPayload(), retryPurchase.getOrderId());
                                                        IabService2.this.checkSubscription(retryPurchase.getToken(), new ApiCallback() {
                                                            public void onSuccess(EventType event, JSONObject response) {
                                                            }

                                                            public void onFailure(EventType event, int errorCode, String errorMessage) {
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // Recording payload to order ID lets later sweeps
                                                    // skip this subscription while its order ID stays
                                                    // the same.
                                                    BillingUtils.saveLocalPayInfo(IabService2.this.activity, retryPurchase.getPayload(), retryPurchase.getOrderId());
                                                }

                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // Runs at most once per sweep, after all purchases, when at least one
                        // promotion SKU matched; the listener is not told which ones.
                        if (hasPromotionItem && IabService2.this.itemsConsumedListener != null) {
                            IabService2.this.itemsConsumedListener.onItemsConsumed();
                        }
                    }

                }
            });
        }

    }

    /**
     * transactionId becomes the PurchaseFlowHandler payload, which fills promo-code purchases that
     * arrive without payload or order ID.
     */
    private void launchPurchase(PurchaseRequest purchaseRequest, String transactionId, String extradata, PurchaseListener listener) {
        service.launchPurchaseFlow(this.activity, purchaseRequest, extradata, new PurchaseFlowHandler(this, transactionId, listener));
    }

    /**
     * Checks run in order. With no service, the result is BILLING_NOT_CONNECT_MARKET. With an
     * empty stored user key, the service is cleared first and the result is -3502. Both report a
     * null inventory.
     */
    private void queryInventory(boolean querySkuDetails, ArrayList<String> moreSkus, InventoryListener listener) {
        if (service == null) {
            listener.onInventoryResult(new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished.", GameSdk.getContext()), null);
        } else if (TextUtils.isEmpty(this.userKey)) {
            service = null;
            listener.onInventoryResult(new IabResult(-3502, "Acme Userkey is null or empty..", GameSdk.getContext()), null);
        } else {
            // A BILLING_NOT_CONNECT_MARKET failure also drops the service. A loaded inventory is
            // wrapped in an OK result built with the stored activity.
            service.queryInventoryAsync(querySkuDetails, moreSkus, new QueryInventoryCallback() {
                public void onQueryFailed(IabResult result) {
                    IabLog.d("[AcmeIabService] failed Query Inventory");
                    if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET) {
                        IabService2.service = null;
                    }

                    listener.onInventoryResult(result, null);
                }

                public void onInventoryLoaded(Inventory inventory) {
                    IabLog.d("[AcmeIabService] success Query Inventory");
                    listener.onInventoryResult(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "success", IabService2.this.activity), inventory);
                }
            });
        }
    }

    /**
     * Blocking POST used only by the retry thread. Unlike the asynchronous requests in
     * saveReceipt, it sends product_price from purchase.getTotalAmount(). The caller treats a null
     * response as a failure with code 5.
     */
    private JSONObject sendReceiptPayload(String userKey, Purchase purchase) {
        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.receiptUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("payment_key", purchase.getPayload()).addParameter("userkey", userKey).addParameter("market_code", GameSdk.getChannelCode()).addParameter("product_id", purchase.getProductId()).addParameter("order_id", purchase.getOrderId()).addParameter("product_price", purchase.getTotalAmount()).addParameter("money_type", purchase.getPurchaseStatus()).addParameter("receipt", purchase.getToken()).addParameter("transaction", purchase.getExtraData()).addParameter("is_subscription", purchase.isSubscription());
        return (new ApiExecutor(paramBuilder)).executeSync();
    }

    /**
     * Posts one purchase's receipt, choosing the request by store type. StoreType.ALIPAY uses the
     * blocking retry thread. GOOGLE and ONESTORE first query SKU details to add the price and
     * purchase metadata. Every other store posts at once. Results arrive on the callback as the
     * SAVE_RECEIPT_IAB or SAVE_RECEIPT_IAB_FAILED event.
     */
    public void saveReceipt(String userKey, final Purchase purchase, final ApiCallback callback) {
        if (GameSdk.getStoreType() == StoreType.ALIPAY) {
            this.saveReceiptWithRetry(userKey, purchase, callback);
        } else if (GameSdk.getStoreType() != StoreType.GOOGLE && GameSdk.getStoreType() != StoreType.ONESTORE) {
            // This branch sends no product_price and no user_purchase_data.
            ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.receiptUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("payment_key", purchase.getPayload()).addParameter("userkey", userKey).addParameter("market_code", GameSdk.getChannelCode()).addParameter("product_id", purchase.getProductId()).addParameter("order_id", purchase.getOrderId()).addParameter("money_type", purchase.getPurchaseStatus()).addParameter("receipt", purchase.getToken()).addParameter("transaction", purchase.getExtraData()).addParameter("is_subscription", purchase.isSubscription());
            (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.SAVE_RECEIPT_IAB, EventType.SAVE_RECEIPT_IAB_FAILED}, callback));
        } else {
            // The inventory query carries only this purchase's SKU, so its SkuDetails can supply
            // the price and currency.
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(purchase.getProductId());
            this.queryInventory(true, skuList, new InventoryListener() {
                public void onInventoryResult(IabResult result, Inventory inventory) {
                    // Any failed query, whatever its code, is reported as ITEM_UNAVAILABLE, and no
                    // receipt is sent.
                    if (!result.isSuccess()) {
                        callback.onFailure(EventType.SAVE_RECEIPT_IAB_FAILED, IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "ITEM_UNAVAILABLE");
                    } else {
                        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.receiptUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("payment_key", purchase.getPayload()).addParameter("userkey", userKey).addParameter("market_code", GameSdk.getChannelCode()).addParameter("product_id", purchase.getProductId()).addParameter("order_id", purchase.getOrderId()).addParameter("money_type", purchase.getPurchaseStatus()).addParameter("receipt", purchase.getToken()).addParameter("transaction", purchase.getExtraData()).addParameter("is_subscription", purchase.isSubscription());
                        SkuDetails skuDetails = inventory.getSkuDetails(purchase.getProductId());
                        if (GameSdk.getStoreType() != StoreType.ONESTORE) {
                            // Price micros are divided by one million, so 1990000 micros is sent
                            // as 1.99. ONESTORE sends getPrice() instead.
                            paramBuilder.addParameter("product_price", skuDetails.getPriceMicros() / 1000000.0D);
                        } else {
                            paramBuilder.addParameter("product_price", skuDetails.getPrice());
                        }

                        // user_purchase_data is sent as a JSON string holding the currency, device
                        // country, purchase time and package name.
                        JSONObject data = new JSONObject();

                        try {
                            data.put("currency", skuDetails.getCurrencyCode());
                            data.put("country", DeviceInfo.getInstance().getCountry());
                            data.put("purchase_time", purchase.getPurchaseTime());
                            data.put("package_name", purchase.getPackageName());
                            // A quantity other than -1 is read as a LoginType code. For
                            // LoginType.KAKAO, the purchase's sign text is sent as uid and the
                            // code as login_type.
                            if (purchase.getQuantity() != -1) {
                                LoginType type = LoginType.fromCode(purchase.getQuantity());
                                IabLog.d("[AcmeIabService] user_purchase_data authType : " + type);
                                if (type == LoginType.KAKAO) {
                                    data.put("uid", purchase.getSignText());
                                    data.put("login_type", purchase.getQuantity());
                                }
                            }

                            paramBuilder.addParameter("user_purchase_data", data.toString());
                        } catch (JSONException e) {
                            // On a JSON error, user_purchase_data is left out but the receipt is
                            // still sent.
                            IabLog.e("[AcmeIabService] JSONException = %s", e.getMessage());
                        }
                        (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.SAVE_RECEIPT_IAB, EventType.SAVE_RECEIPT_IAB_FAILED}, callback));
                    }
                }
            });
        }
    }

    /**
     * Makes up to three attempts on a new thread and retries only when the server answers with
     * error code -117. The outcome is posted back through a Handler bound to the calling thread's
     * Looper, so the caller must be on a thread that has one, such as the main thread.
     */
    public void saveReceiptWithRetry(final String userKey, final Purchase purchase, final ApiCallback callback) {
        final Handler handler = new Handler();
        Thread receiptThread = new Thread(new Runnable() {
            public void run() {
                boolean isSuccess = false;
                JSONObject response = null;
                int errorCode = 0;
                String errorType = "";

                // Trace: three attempts that all return -117 sleep 1000, 2000 and 3000 ms in turn.
                // The loop then ends with isSuccess false, errorCode -117 and the last errorType.
                int count = 0;
                while (count < 3) {
                    response = IabService2.this.sendReceiptPayload(userKey, purchase);
                    // A null response stops at once with error code 5 and an empty error type.
                    if (response == null) {
                        isSuccess = false;
                        errorCode = 5;
                        break;
                    }

                    // Any non-zero status counts as success; a missing status reads as 0 and falls
                    // through to the error fields.
                    if (response.optInt("status") != 0) {
                        isSuccess = true;
                        break;
                    }

                    errorCode = response.optJSONObject("error").optInt("errorCode");
                    errorType = response.optJSONObject("error").optString("errorType");
                    // Any error code other than -117 ends the loop without retrying.
                    if (errorCode != -117) {
                        isSuccess = false;
                        break;
                    }

                    int nextCount = count + 1;
                    IabLog.d("[AcmeIabService] " + String.format("Save Receipt (%d) : Retry Count %d", errorCode, nextCount));
                    int delayTime = nextCount * 1000;

                    try {
                        IabLog.d("[AcmeIabService] Save Receipt " + errorCode + " : Retry count " + count + " delayTime : " + delayTime);
                        // An interrupted sleep is only logged, and the next attempt follows at
                        // once.
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count = nextCount;
                }

                // The results are copied into single-assignment locals so the posted Runnable can
                // capture them. With a null callback, the attempts still run but nobody hears the
                // result.
                if (callback != null) {
                    boolean _isSuccess = isSuccess;
                    JSONObject _response = response;
                    int _errorCode = errorCode;
                    String _errorType = errorType;
                    handler.post(new Runnable() {
                        public void run() {
                            if (_isSuccess) {
                                callback.onSuccess(EventType.SAVE_RECEIPT_IAB, _response);
                            } else {
                                callback.onFailure(EventType.SAVE_RECEIPT_IAB_FAILED, _errorCode, _errorType);
                            }

                        }
                    });
                }

            }
        });
        receiptThread.start();
    }

    /**
     * Always sends the stored userKey and the given token as transaction_id, whoever made the
     * purchase.
     */
    void checkSubscription(String purchaseToken, ApiCallback callback) {
        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.subscriptionCheckUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("userkey", this.userKey).addParameter("market_code", GameSdk.getChannelCode()).addParameter("transaction_id", purchaseToken);
        (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.SUBSCRIPTION_CHECK_IAB, EventType.SUBSCRIPTION_CHECK_IAB_FAILED}, callback));
    }

    public void restorePaymentFailures(String userKey, ApiCallback callback) {
        // Posts the user key and market code to the restore endpoint; restoreItems parses the
        // payment_key string in the answer.
        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.restoreFailUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("userkey", userKey).addParameter("market_code", GameSdk.getChannelCode());
        (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.PAYMENT_FAIL_RESTORE_IAB, EventType.PAYMENT_FAIL_RESTORE_IAB_FAILED}, callback));
    }

    /**
     * Uses the stored userKey. A missing payment_key reads as an empty string, so success then
     * gives an empty list. Failure passes on the server's code and message with a null list.
     */
    public void restoreItems(final RestoreListener listener) {
        this.restorePaymentFailures(this.userKey, new ApiCallback() {
            public void onSuccess(EventType event, JSONObject response) {
                IabLog.e("[AcmeIabService] restoreItems onSuccessEvent = %s, response = %s", event.name(), response);
                String paymentKeys = response.optString("payment_key");
                List<String> itemList = IabService2.this.parseItemList(paymentKeys);
                listener.onRestoreItemsFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", IabService2.this.activity), itemList);
            }

            public void onFailure(EventType event, int errorCode, String errorMessage) {
                IabLog.e("[AcmeIabService] restoreItems onFailedEvent = %s, response = %s", event.name(), errorMessage);
                listener.onRestoreItemsFinished(new IabResult(errorCode, errorMessage, IabService2.this.activity), null);
            }
        });
    }

    /**
     * Does nothing when no service is set, and the consume results are ignored, so callers get no
     * confirmation either way.
     */
    public void consumePurchases(ArrayList<Purchase> purchases) {
        if (service != null) {
            service.consumeAsync(purchases, new ConsumeCallback() {
                public void onConsumeFinished(List<Purchase> purchases, List<IabResult> results) {
                }
            });
        }
    }

    /**
     * Re-sends a purchase's receipt, using the user key from the purchase's payload extra and the
     * stored one only when that is empty. It reports OK or the server error, always with the
     * original purchase.
     */
    public void retryPurchase(final Purchase purchase, final PurchaseListener listener) {
        IabLog.d("[retryPurchaseItem]purchase develop payload : " + purchase.getDeveloperPayload());
        String retryUserKey = purchase.getPayloadExtra();
        if (TextUtils.isEmpty(retryUserKey)) {
            retryUserKey = this.userKey;
        }

        this.saveReceipt(retryUserKey, purchase, new ApiCallback() {
            public void onSuccess(EventType event, JSONObject response) {
                IabLog.e("[AcmeIabService] requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), response);
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", IabService2.this.activity), purchase);
            }

            public void onFailure(EventType event, int errorCode, String errorMessage) {
                IabLog.e("[AcmeIabService] requestSaveReceipt errorCode = %d, message : %s", errorCode, errorMessage);
                listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, IabService2.this.activity), purchase);
            }
        });
    }

    /**
     * When a service already exists, setup reports OK at once after updating the activity and user
     * key, and the unconsumed-purchase sweep does not run.
     */
    public void startService(String userKey, Activity activity, final SetupListener listener) {
        Log.i("[AcmeIabService] ", "startService() ");
        this.activity = activity;
        this.userKey = userKey;
        if (service != null) {
            listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
        } else {
            // Market info is fetched before any store service is built; its market_info object
            // configures the ALIPAY, MYCARD and ONESTORE services.
            this.requestMarketInfo(new ApiCallback() {
                public void onSuccess(EventType event, JSONObject response) {
                    JSONObject marketInfo = response.optJSONObject("market_info");
                    switch (GameSdk.getStoreType()) {
                        case ALIPAY:
                            IabService2.service = new AlipayIabService(IabService2.this.activity, marketInfo);
                            break;
                        case AMAZON:
                            IabService2.service = new AmazonIabService(GameSdk.getContext());
                            break;
                        case GOOGLE:
                            IabService2.service = new GoogleIabService(IabService2.this.activity);
                            break;
                        case MYCARD:
                            IabService2.service = new MyCardService(IabService2.this.activity, marketInfo);
                            break;
                        case ONESTORE:
                            // ONESTORE picks its service by the iap:api_version meta-data. -1
                            // fails setup with BILLING_UNAVAILABLE. 4 builds OneStoreService. Any
                            // other value, including 0 from a bundle without the key, builds
                            // OneStoreBillingService.
                            int apiVersion = IabService2.this.readApiVersion(activity);
                            if (apiVersion == -1) {
                                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Not exist iap:api_version meta data.", activity));
                                return;
                            }

                            if (apiVersion == 4) {
                                IabService2.service = new OneStoreService(IabService2.this.activity, marketInfo, apiVersion);
                            } else {
                                IabService2.service = new OneStoreBillingService(IabService2.this.activity, marketInfo, apiVersion);
                            }
                            break;
                        default:
                            break;
                    }

                    // A setup failure drops the service, so the next startService call rebuilds
                    // it. On success, the listener hears first, and the sweep runs afterwards only
                    // when GameSdk.canRefresh() is true.
                    IabService2.service.setup(new SetupCallback() {
                        public void onSetupFailure(IabResult result) {
                            IabLog.d("[AcmeIabService] billingService startIabService fail!!!");
                            IabService2.service = null;
                            listener.onIabSetupFinished(result);
                        }

                        public void onSetupSuccess(IabResult result) {
                            IabLog.d("[AcmeIabService] billingService startIabService Start Success!!!");
                            listener.onIabSetupFinished(result);
                            if (GameSdk.canRefresh()) {
                                IabService2.this.checkUnconsumedPurchases();
                            }

                        }
                    });
                }

                // A failed market-info request reports the server's error and leaves the service
                // unset.
                public void onFailure(EventType event, int errorCode, String errorMessage) {
                    listener.onIabSetupFinished(new IabResult(errorCode, errorMessage, IabService2.this.activity));
                }
            });
        }
    }

    /**
     * The stored userKey builds the PurchaseRequest and must be non-empty. The userKey argument is
     * passed on and sent as to_userkey with the payment-token request.
     */
    public void purchaseItemWithPayload(String deeplinkurl, int packageSeq, String productId, String userKey, String extradata, PurchaseListener listener) {
        PurchaseRequest purchaseRequest = PurchaseRequest.create(this.userKey, productId, deeplinkurl, productId, packageSeq, extradata);
        this.purchaseItemInternal(userKey, purchaseRequest, listener);
    }

    public void purchaseItem(String deeplinkurl, int packageSeq, String productId, String userKey, PurchaseListener listener) {
        this.purchaseItemWithPayload(deeplinkurl, packageSeq, productId, userKey, "", listener);
    }

    /**
     * Checks run in order. A missing service and an empty stored user key each fail with a null
     * purchase and send an error log, and the second also clears the service. The request is then
     * validated locally before any server call.
     */
    public void purchaseItemInternal(String userKey, final PurchaseRequest purchaseRequest, final PurchaseListener listener) {
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET, "Cannot stop Google Service during async process. Will be stopped when async operation is finished.", GameSdk.getContext()), null);
            HashMap<String, String> logParameters = new HashMap<>();
            logParameters.put("error_api_name", "buyItem");
            logParameters.put("error_api_description", "BillingService is null (not Billing init)");
            GameSdk.sendLog(logParameters);
        } else if (TextUtils.isEmpty(this.userKey)) {
            service = null;
            listener.onIabPurchaseFinished(new IabResult(-3502, "Acme Userkey is null or empty..", GameSdk.getContext()), null);
            HashMap<String, String> logParameters = new HashMap<>();
            logParameters.put("error_api_name", "buyItem");
            logParameters.put("error_api_description", "userKey is null or empty");
            GameSdk.sendLog(logParameters);
        } else {
            PurchaseRequest.ValidationResult validationResult = purchaseRequest.validate();
            if (!validationResult.isSuccess()) {
                listener.onIabPurchaseFinished(new IabResult(validationResult.getCode(), validationResult.getMessage(), this.activity), null);
            } else {
                this.requestPaymentToken(this.userKey, userKey, purchaseRequest, new ApiCallback() {
                    public void onSuccess(EventType event, JSONObject response) {
                        IabLog.e("[AcmeIabService] requestPaymentIabToken onSuccessEvent = %s, response = %s", event.name(), response);
                        // The extradata handed to the store starts with the server's payment_key.
                        // Example for GOOGLE or ONESTORE with payment key pk1, user u1 and product
                        // gem: pk1#u1#gem. For a LoginType.KAKAO login it continues with #, the
                        // login type code, # and the session ID. MYCARD gives pk1 followed by a
                        // comma and auth_code. Other stores send pk1 alone.
                        String paymentKey = response.optString("payment_key");
                        StringBuilder extradata = new StringBuilder(paymentKey);
                        if (GameSdk.getStoreType() == StoreType.GOOGLE || GameSdk.getStoreType() == StoreType.ONESTORE) {
                            extradata.append("#");
                            extradata.append(IabService2.this.userKey);
                            extradata.append("#");
                            extradata.append(purchaseRequest.getProductId());
                            String loginTypeStr = LoginPreferences.getLoginType(GameSdk.appContext);
                            if (!TextUtils.isEmpty(loginTypeStr)) {
                                // valueOf requires the saved string to be the exact name of a
                                // LoginType constant.
                                LoginType type = LoginType.valueOf(loginTypeStr);
                                IabLog.d("[AcmeIabService] user_purchase_data authType : " + type);
                                if (type == LoginType.KAKAO) {
                                    extradata.append("#");
                                    extradata.append(type.getCode());
                                    extradata.append("#");
                                    extradata.append(GameSdk.getSessionId());
                                }
                            }
                        } else if (GameSdk.getStoreType() == StoreType.MYCARD) {
                            extradata.append(",");
                            extradata.append(response.optString("auth_code"));
                        }

                        // The bare payment key becomes PurchaseFlowHandler's payload. A
                        // BILLING_NOT_CONNECT_MARKET result drops the service before the caller's
                        // listener, if any, is told.
                        IabService2.this.launchPurchase(purchaseRequest, paymentKey, extradata.toString(), new PurchaseListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET) {
                                    IabService2.service = null;
                                }

                                if (listener != null) {
                                    listener.onIabPurchaseFinished(result, purchase);
                                }

                            }
                        });
                    }

                    public void onFailure(EventType event, int errorCode, String errorMessage) {
                        IabLog.e("[AcmeIabService] requestPaymentIabToken onFailedEvent = %s, response = %s", event.name(), errorMessage);
                        // Only PAYMENT_IAB_TOKEN_FAILED reaches the listener and the error log. A
                        // rooting rejection passes through unchanged. Other errors become
                        // BILLING_NETWORK_NOT_CONNECTED when there is no active connection, or
                        // response 4 when there is one.
                        if (event == EventType.PAYMENT_IAB_TOKEN_FAILED) {
                            IabResult result = new IabResult(errorCode, errorMessage, IabService2.this.activity);
                            StringBuilder description = new StringBuilder("errorResponse : " + result.getResponse());
                            if (result.getResponse() == IabResult.BILLING_ERROR_ROOTING_NOT_ALLOWED) {
                                listener.onIabPurchaseFinished(result, null);
                            } else {
                                ConnectivityManager cm = (ConnectivityManager) GameSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                // getActiveNetworkInfo returns null when no network is active,
                                // which counts as disconnected.
                                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                                boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
                                if (!isConnected) {
                                    description.append("network not connected");
                                    listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_NETWORK_NOT_CONNECTED, "", IabService2.this.activity), null);
                                } else {
                                    listener.onIabPurchaseFinished(new IabResult(4, "", IabService2.this.activity), null);
                                }
                            }

                            HashMap<String, String> logParameters = new HashMap<>();
                            logParameters.put("error_api_name", "buyItem.requestPaymentIabToken");
                            logParameters.put("error_api_description", description.toString());
                            GameSdk.sendLog(logParameters);
                        }
                    }
                });
            }
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no service is set; otherwise it returns whatever the service returns.
        return service != null && service.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryInventoryAsync(boolean querySkuDetails, ArrayList<String> moreSkus, InventoryListener listener) {
        // Delegates to queryInventory, so the same service and user-key checks apply.
        this.queryInventory(querySkuDetails, moreSkus, listener);
    }

    /**
     * Sends only the app key and channel code. The wrapper logs the response, then passes success
     * or failure to the caller unchanged.
     */
    private void requestMarketInfo(final ApiCallback callback) {
        ApiCallback eventCallback = new ApiCallback() {
            public void onSuccess(EventType event, JSONObject response) {
                IabLog.d("[AcmeIabService]  receiveEvent: event: " + event + " data: " + response);
                callback.onSuccess(event, response);
            }

            public void onFailure(EventType event, int errorCode, String errorMessage) {
                IabLog.e("[AcmeIabService] requestPaymentMarketInfo onFailedEvent = %s, errorCode = %d, errorMessage : %s", event.name(), errorCode, errorMessage);
                callback.onFailure(event, errorCode, errorMessage);
            }
        };
        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.initUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("market_code", GameSdk.getChannelCode());
        (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.MARKET_INFO_IAB, EventType.MARKET_INFO_IAB_FAILED}, eventCallback));
    }

    public void requestPaymentToken(String userKey, String toUserKey, PurchaseRequest purchaseRequest, ApiCallback callback) {
        // Sends both keys, the request as JSON, the device IP, and the rooted flag as 1 or 0.
        // purchaseItemInternal reads payment_key, and for MYCARD auth_code, from the answer.
        ApiRequestBuilder paramBuilder = (new ApiRequestBuilder(PayUrls.keyUrl)).setMethod(HttpMethod.POST).addParameter("client_secret", GameSdk.getAppKey()).addParameter("userkey", userKey).addParameter("market_code", GameSdk.getChannelCode()).addParameter("to_userkey", toUserKey).addParameter("extra_data", purchaseRequest.toJsonString()).addParameter("ip", DeviceInfo.getInstance().getIp()).addParameter("rooting", DeviceInfo.getInstance().isRooted() ? 1 : 0);
        (new ApiExecutor(paramBuilder)).execute(new ApiResponseHandler(new EventType[]{EventType.PAYMENT_IAB_TOKEN, EventType.PAYMENT_IAB_TOKEN_FAILED}, callback));
    }

    @Override
    public void onEvent(EventType event, JSONObject response) {
        // Every event the EventDispatcher delivers is only logged; no state changes.
        IabLog.e("[AcmeIabService] receiveEvent event = %s, response = %s", event.name(), response);
    }

    public void setItemsConsumedListener(ItemsConsumedListener listener) {
        this.itemsConsumedListener = listener;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it affect the next
     * sweep.
     */
    public void setPromotionSkus(ArrayList<String> promotionSkus) {
        this.promotionSkus = promotionSkus;
    }

    /**
     * Its static initializer runs on first access to instance, creating the single IabService2 and
     * adding it as an EventDispatcher listener once.
     */
    private static final class ServiceHolder {
        public static IabService2 instance = new IabService2();

        static {
            EventDispatcher.getInstance().addListener(instance);
        }
    }

    /**
     * itemList is null on failure and may be empty on success.
     */
    public interface RestoreListener {
        void onRestoreItemsFinished(IabResult result, List<String> itemList);
    }

    /**
     * purchase is null when the flow fails before a store purchase exists: no service, an empty
     * key, a failed validation, or a payment-token error.
     */
    public interface PurchaseListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * inventory is null whenever queryInventory reports a failure.
     */
    public interface InventoryListener {
        void onInventoryResult(IabResult result, Inventory inventory);
    }

    public interface SetupListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called at most once per inventory sweep, when at least one promotion SKU matched.
     */
    public interface ItemsConsumedListener {
        void onItemsConsumed();
    }
}
