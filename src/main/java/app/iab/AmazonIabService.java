/*
 * Adapts the Amazon PurchasingService to IabService. Replies from the SDK go to the
 * AmazonPurchasingListener singleton registered in setup, not back to these methods. Each request
 * method therefore parks its callback and inputs in public static fields, then fires an
 * asynchronous SDK call and returns. The fields are static and overwritten on every call, so each
 * kind of request holds only the latest callback and inputs. setup must run first so that the
 * listener is registered before any request is sent.
 */
package app.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.iab.amazon.AmazonPurchasingListener;
import com.amazon.device.iap.PurchasingService;

import java.util.HashSet;
import java.util.List;

import util.IabLog;

public class AmazonIabService implements IabService {

    private Context context;

    /**
     * Set by consumeAsync. Each call replaces it, so a second consume before the reply overwrites
     * the first one.
     */
    public static ConsumeCallback consumeListener;

    public static QueryInventoryCallback inventoryCallback;

    public static PurchaseListener purchaseCallback;

    public static List<Purchase> pendingPurchases;

    public static List<String> pendingSkus;

    public static String pendingPayload;

    public AmazonIabService(Context context) { this.context = context; }

    // Method to be called to store ConsumeCallback
    @Override
    public void consumeAsync(List<Purchase> purchases, ConsumeCallback callback) {

        consumeListener = callback;

        pendingPurchases = purchases;

        IabLog.log("[AmazonIabService] consume!!!!!!!!!!!!!!!!");

        // Passing false asks only for updates since the previous request, not the full history.
        // The consume work continues when that reply arrives.
        PurchasingService.getPurchaseUpdates(false);

    }

    // Method to be called to store QueryInventoryCallback
    @Override
    public void queryInventoryAsync(boolean querySkuDetails,
                                    List<String> moreSkus,
                                    QueryInventoryCallback callback) {

        IabLog.log("[AmazonIabService]queryInventoryAsync querySkuDetails::::" + querySkuDetails);

        IabLog.log("[AmazonIabService]queryInventoryAsync mQueryInventoryInputSKUs::::" + moreSkus);

        // A null list fails immediately, while an empty list is still sent on to getProductData.
        if(moreSkus == null) {

            IabResult result = new IabResult(
                    IabResult.AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS,
                    "AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS",
                    context
            );

            callback.onQueryFailed(result);
            return;
        }

        // Store Callback to be called after QueryInventory
        inventoryCallback = callback;

        pendingSkus = moreSkus;

        // The SDK takes a Set, so duplicate SKUs collapse into a single request.
        PurchasingService.getProductData(new HashSet<>(moreSkus));

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No need for this method within Amazon Android SDK
        return false;
    }

    @Override
    public void launchPurchaseFlow(Activity act, PurchaseRequest request, String tid, PurchaseListener listener) {

        if(request != null) {

            // Store Callback to be called after onPurchaseSucceed
            purchaseCallback = listener;

            // tid is stored for the reply side, because the SDK purchase call receives only the
            // product id.
            pendingPayload = tid;

            // purchase returns a RequestId at once, and the outcome arrives later through the
            // registered listener.
            String requestId = String.valueOf(PurchasingService.purchase(request.getProductId()));

            IabLog.log("[AmazonIabService] launchPurchaseFlow requestId:::" + requestId);

        } else {

            IabResult response = new IabResult(
                    IabResult.AMAZON_ERROR_PURCHASE_NULL_ITEM,
                    "AMAZON_ERROR_PURCHASE_NULL_ITEM",
                    context
            );

            // A null request is reported synchronously, without touching the SDK.
            listener.onPurchaseFailed(response);
        }
    }

    // Method that sets up Amazon PurchasingService and responding listener
    @Override
    public void setup(SetupCallback listener) {

        // Register Callback to Amazon PurchasingService
        PurchasingService.registerListener(context, AmazonPurchasingListener.getInstance());

        IabLog.log("[AmazonIabService] Amazon IAP SAND_BOX MODE::::" + PurchasingService.IS_SANDBOX_MODE);

        // The listener is registered just above, before this request, so the user data reply has
        // somewhere to go. Setup success is reported right away without waiting for that reply.
        PurchasingService.getUserData();

        IabLog.log("[AmazonIabService] Amazon PurchasingService.getUserData() CALL!!!");

        // Tell user that setup has been setup successfully
        listener.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", context));
    }

}
