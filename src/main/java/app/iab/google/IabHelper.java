/*
 * startSetup binds the service and checks in-app and subscription support on a new thread. Only a
 * positive in-app check sets setupDone, which flagStartAsync requires before any operation starts.
 * Each operation takes the current service reference and makes its service calls on a new thread.
 * Inventory and consume release the operation flag on their worker. The purchase flow keeps the
 * flag through the buy screen and releases it in endPurchase, reached from handleActivityResult or
 * from any failure on the way. Purchase-flow fields are read and written under the object's lock.
 */
package app.iab.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.iab.IabResult;
import app.iab.Inventory;
import app.iab.Purchase;
import app.iab.SkuDetails;
import util.IabLog;

/**
 * Talks to Google Play's in-app billing service (billing API v3) for GoogleIabService. Service calls run on
 * a worker thread; every listener is answered on the main looper. One asynchronous operation runs at a time
 * (the purchase flow counts as one until handleActivityResult); starting another, or any operation before
 * setup succeeded, throws IabHelperException.
 */
public class IabHelper {

    /**
     * Passed as the API version to every service call.
     */
    static final int API_VERSION = 3;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * RESPONSE_CODE is the key of the result code in service bundles and buy-screen intents; the
     * constants below are the keys of their other entries.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private final Context context;

    /**
     * Every listener answer is posted here, so it runs on the main thread whichever worker
     * produced it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written from the connection callbacks and read by worker threads; null before connecting and
     * after a disconnect.
     */
    private volatile IInAppBillingService service;

    /**
     * Set true on the setup worker only after in-app support is confirmed, and cleared on
     * disconnect.
     */
    private volatile boolean setupDone = false;

    /**
     * Read by launchPurchaseFlow and queryInventoryAsync to decide whether subscription calls are
     * made.
     */
    private volatile boolean subscriptionsSupported = false;

    /** Name of the running asynchronous operation, null when none runs. */
    private String asyncOperation = null;

    /**
     * Together with purchasingItemType and purchaseListener, describes the one purchase flow
     * waiting for its buy-screen result. purchaseListener is non-null exactly while such a flow is
     * open.
     */
    private int requestCode;

    private String purchasingItemType;

    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {

        IabLog.log("[IabHelper] Starting in-app billing setup.");

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents from Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IabLog.log("[IabHelper] Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                final String packageName = context.getPackageName();
                // isBillingSupported is a blocking binder call, so the checks run off the main
                // thread that delivers onServiceConnected.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        IabResult result;
                        try {
                            int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                            // A non-OK in-app answer leaves setupDone false, and the service's own
                            // code is passed to the listener.
                            if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                                result = new IabResult(response, "Error checking for billing v3 support.", context);
                            } else {
                                // Subscriptions are checked only after in-app support is
                                // confirmed. A negative answer only leaves subscriptionsSupported
                                // false and does not fail setup.
                                subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                                        == IabResult.BILLING_RESPONSE_RESULT_OK;
                                setupDone = true;
                                result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful.", context);
                            }
                        } catch (RemoteException e) {
                            // A binder failure during the checks leaves setupDone as it was.
                            result = new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION,
                                    "RemoteException while setting up in-app billing.", context);
                        }
                        answerSetup(listener, result);
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both fields makes every later operation fail in flagStartAsync until
                // setup succeeds again.
                IabLog.log("[IabHelper] Billing service disconnected.");
                setupDone = false;
                service = null;
            }
        };

        // When no service resolves, bindService is not called at all; the listener gets
        // BILLING_UNAVAILABLE if nothing resolves or the bind is refused. After a successful bind,
        // the answer comes from onServiceConnected instead.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()
                || !context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            answerSetup(listener, new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.", context));
        }
    }

    public void launchPurchaseFlow(final Activity act, final String sku, final String itemType, List<String> oldSkus,
                                   final int requestCode, final String extraData,
                                   OnIabPurchaseFinishedListener listener) throws IabHelperException {

        // A rejected call throws here, before the fields below change, so a flow already running
        // keeps its request code and listener.
        flagStartAsync("launchPurchaseFlow");

        // Locked because handleActivityResult and endPurchase read and clear these fields,
        // possibly from other threads.
        synchronized (this) {
            this.requestCode = requestCode;
            this.purchasingItemType = itemType;
            this.purchaseListener = listener;
        }

        // Checked before any service call. endPurchase releases the flag and posts the failure, so
        // the listener is answered even though this method returns normally.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            endPurchase(new IabResult(IabResult.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available.", context), null);
            return;
        }

        final String packageName = context.getPackageName();
        // The worker uses this captured reference, not the field, which onServiceDisconnected may
        // set to null meanwhile.
        final IInAppBillingService billing = service;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IabLog.log("[IabHelper] Constructing buy intent for " + sku + ", item type: " + itemType);
                    Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
                    int response = getResponseCode(buyIntentBundle);
                    if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                        endPurchase(new IabResult(response, "Unable to buy item", context), null);
                        return;
                    }

                    final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    if (pendingIntent == null) {
                        endPurchase(new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Bad response: no buy intent.", context), null);
                        return;
                    }

                    // The buy screen is launched on the main thread. Its answer returns through
                    // the activity's onActivityResult, which must pass it to handleActivityResult
                    // with this requestCode. Until then the operation flag stays set.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                IabLog.log("[IabHelper] Launching buy intent for " + sku + ". Request code: " + requestCode);
                                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                endPurchase(new IabResult(IabResult.IABHELPER_SEND_INTENT_FAILED,
                                        "Failed to send intent.", context), null);
                            }
                        }
                    });
                } catch (RemoteException e) {
                    endPurchase(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while starting purchase flow", context), null);
                }
            }
        }).start();
    }

    /**
     * Hands the buy screen's result to the purchase flow's listener. Returns false when the request code is
     * not the running purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        String itemType;
        synchronized (this) {
            // Returns false for another request code, or when no flow is waiting because an
            // earlier failure already ended it. The caller then keeps the result for itself.
            if (purchaseListener == null || requestCode != this.requestCode) {
                return false;
            }
            // The item type is copied under the lock so the Purchase below is built with the type
            // this flow started with.
            itemType = purchasingItemType;
        }

        IabResult result;
        Purchase purchase = null;

        // With no data, the response starts as OK and becomes USER_CANCELED. Data carrying
        // RESPONSE_CODE 2 keeps 2. An intent with no extras gives getResponseCode(null), which is
        // IABHELPER_BAD_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            // The buy screen reports the user's cancel as response 1; a screen closed without data means the same.
            int response = data == null ? IabResult.BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
            if (response == IabResult.BILLING_RESPONSE_RESULT_OK) {
                response = IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            result = new IabResult(response, "User canceled.", context);
        } else if (data == null) {
            result = new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Null data in IAB result", context);
        } else if (resultCode == Activity.RESULT_OK) {
            // All three are read together. A non-OK code wins over the data checks that follow.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.", context);
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IabResult.IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature", context);
            } else {
                try {
                    // The Purchase constructor parses purchaseData. If it throws, the result
                    // becomes a bad response and purchase stays null.
                    purchase = new Purchase(itemType, purchaseData, dataSignature);
                    result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success", context);
                } catch (JSONException e) {
                    result = new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.", context);
                }
            }
        } else {
            // Any result code other than canceled or OK, such as RESULT_FIRST_USER, is reported
            // with the code in the message.
            result = new IabResult(IabResult.IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: " + resultCode, context);
        }

        IabLog.log("[IabHelper] Purchase result: " + result.getResponse() + " " + purchase);
        // Returns true even for failures, because the request code belonged to this flow and its
        // listener has been answered.
        endPurchase(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabHelperException {
        // Queries only owned purchases; no SKU details are fetched.
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
                                    final List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabHelperException {

        // Setup and busy errors are thrown here on the caller's thread; all later errors reach the
        // listener instead.
        flagStartAsync("refresh inventory");

        final IInAppBillingService billing = service;

        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = new Inventory();
                try {
                    // Steps run in order: in-app purchases, in-app details, then subscriptions
                    // when supported. The first exception skips the rest and becomes the result.
                    queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
                    if (querySkuDetails) {
                        querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, itemSkus);
                    }
                    if (subscriptionsSupported) {
                        queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                        if (querySkuDetails) {
                            querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, subsSkus);
                        }
                    }
                    result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.", context);
                } catch (IabHelperException e) {
                    result = e.getResult();
                } catch (RemoteException e) {
                    result = new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.", context);
                } catch (JSONException e) {
                    result = new IabResult(IabResult.IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.", context);
                }

                // The flag is released before posting, so the listener may start another operation
                // from its callback.
                flagEndAsync();

                final IabResult finalResult = result;
                // On failure the listener gets null, even when the inventory was partly filled.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Purchases are consumed one by one on one worker. A failure does not stop the rest, and
     * results are index-aligned with purchases.
     */
    public void consumeAsync(final List<Purchase> purchases,
                             final OnConsumeMultiFinishedListener listener) throws IabHelperException {

        flagStartAsync("consume");

        final IInAppBillingService billing = service;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    results.add(consume(billing, purchase));
                }

                flagEndAsync();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(IInAppBillingService billing, Purchase purchase) {

        String sku = purchase.getProductId();

        // Only "inapp" purchases can be consumed; other types are refused without a service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IabResult.IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.", context);
        }

        // isEmpty covers a null token as well as an empty one.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IabResult.IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku, context);
        }

        try {
            IabLog.log("[IabHelper] Consuming sku: " + sku + ", token: " + purchase.getToken());
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + sku, context);
            }
            return new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku, context);
        } catch (RemoteException e) {
            return new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + purchase, context);
        }
    }

    /** Adds the owned purchases of one item type, following the continuation token page by page. */
    private void queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabHelperException {

        // The first page is requested with a null token. Paging continues while the service
        // returns a non-empty continuation token.
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
                throw new IabHelperException(new IabResult(response,
                        "Error refreshing inventory (querying owned items).", context));
            }

            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list only has to be present. The data and signature lists must both exist
            // and be the same length, because they are paired by index below.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null
                    || purchaseDataList.size() != signatureList.size()) {
                throw new IabHelperException(new IabResult(IabResult.IABHELPER_BAD_RESPONSE,
                        "Bad response: owned items lists missing.", context));
            }

            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }

            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /** Adds the SKU details of the owned items of one type and of the given SKUs. */
    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType,
                                 List<String> moreSkus) throws RemoteException, JSONException, IabHelperException {

        // Starts from the owned SKUs of this type, so queryPurchases must have run for it first.
        // The given SKUs are then added without duplicates: owned [a] plus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // An empty list makes no service call and adds nothing.
        if (skuList.isEmpty()) {
            return;
        }

        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);

        ArrayList<String> detailsList = details == null ? null : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (detailsList == null) {
            // Without a details list, a non-OK service code is passed on. Otherwise the result is
            // a bad response: a bundle with neither list nor RESPONSE_CODE reads as OK, so it
            // becomes IABHELPER_BAD_RESPONSE.
            int response = getResponseCode(details);
            throw new IabHelperException(response != IabResult.BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Error refreshing inventory (querying prices of items).", context)
                    : new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Bad response: no details list.", context));
        }

        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    /** RESPONSE_CODE of a bundle: missing means OK (as the billing service leaves it out then); no bundle or another type is a bad response. */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IabResult.IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return IabResult.BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        }
        return IabResult.IABHELPER_BAD_RESPONSE;
    }

    /**
     * Synchronized so the check and the claim happen together, and two threads cannot both start
     * an operation. Not set up gives BILLING_NOT_CONNECT_MARKET; busy gives
     * IABHELPER_UNKNOWN_ERROR naming both operations.
     */
    private synchronized void flagStartAsync(String operation) throws IabHelperException {
        if (!setupDone || service == null) {
            throw new IabHelperException(new IabResult(IabResult.BILLING_NOT_CONNECT_MARKET,
                    "IAB helper is not set up. Can't perform operation: " + operation, context));
        }
        if (asyncOperation != null) {
            throw new IabHelperException(new IabResult(IabResult.IABHELPER_UNKNOWN_ERROR,
                    "Can't start async operation (" + operation + ") because another async operation ("
                            + asyncOperation + ") is in progress.", context));
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** Ends the purchase flow and answers its listener on the main looper. */
    private void endPurchase(final IabResult result, final Purchase purchase) {
        final OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            // The listener is taken and cleared under the lock, so a later endPurchase for the
            // same flow finds null and posts nothing. Each flow's listener is answered at most
            // once.
            listener = purchaseListener;
            purchaseListener = null;
            asyncOperation = null;
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            });
        }
    }

    /**
     * Always posted, even from startSetup's failure path on the calling thread, so the listener
     * runs only after startSetup has returned.
     */
    private void answerSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Carries an IabResult, and its message is the result's message. Thrown to callers to reject
     * an operation, and used inside the inventory worker to stop the query and become its result.
     */
    public static class IabHelperException extends Exception {

        private final IabResult result;

        public IabHelperException(IabResult result) {
            super(result.getMessage());
            this.result = result;
        }

        public IabResult getResult() {
            return result;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * purchase is non-null only when the result is success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeMultiFinishedListener {
        /**
         * results has one entry per purchase, at the same index.
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
