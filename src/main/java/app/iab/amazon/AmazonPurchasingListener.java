/*
 * One shared instance turns PurchasingService responses into the app's IabResult, Inventory,
 * SkuDetails and Purchase types. It keeps no fields of its own. Every callback, pendingPayload and
 * pendingPurchases is read from AmazonIabService's static fields at the moment a response arrives.
 * A product or purchase response that comes while its callback field is null is logged and
 * dropped. Purchase updates still fulfil owned purchases when consumeListener is null; only the
 * report is skipped.
 */
package app.iab.amazon;

import app.iab.AmazonIabService;
import app.iab.IabResult;
import app.iab.Inventory;
import app.iab.Purchase;
import app.iab.SkuDetails;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabLog;

/**
 * Answers the callbacks that AmazonIabService leaves pending in its static fields, from
 * PurchasingService's responses: product data for inventoryCallback, a purchase for
 * purchaseCallback, purchase updates (fulfilment of pendingPurchases) for consumeListener.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static final AmazonPurchasingListener instance = new AmazonPurchasingListener();

    public static AmazonPurchasingListener getInstance() {
        return instance;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // User data is only logged; no field or callback is touched.
        IabLog.log("[AmazonPurchasingListener] onUserDataResponse: " + response.getRequestStatus() + ", userId: " + response.getUserId());
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        IabLog.log("[AmazonPurchasingListener] onProductDataResponse: " + response.getRequestStatus());
        // No listener is waiting for the query, so the product data is dropped after logging.
        if (AmazonIabService.inventoryCallback == null) {
            return;
        }
        // Any status other than SUCCESSFUL is reported as one failure code.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            AmazonIabService.inventoryCallback.onQueryFailed(new IabResult(
                    IabResult.AMAZON_ERROR_GETPRODUXTDATA_FAIL, "AMAZON_ERROR_GETPRODUXTDATA_FAIL"));
            return;
        }
        Inventory inventory = new Inventory();
        try {
            // Every product becomes an "inapp" SkuDetails, whatever its kind, and its price string
            // is stored as returned.
            for (Product product : response.getProductData().values()) {
                JSONObject json = new JSONObject();
                json.put("productId", product.getSku());
                json.put("type", "inapp");
                json.put("title", product.getTitle());
                json.put("price", product.getPrice());
                inventory.addSkuDetails(new SkuDetails("inapp", json.toString()));
            }
        } catch (JSONException e) {
            AmazonIabService.inventoryCallback.onQueryFailed(new IabResult(
                    IabResult.AMAZON_ERROR_JSONEXCEPTION, "AMAZON_ERROR_JSONEXCEPTION"));
            return;
        }
        AmazonIabService.inventoryCallback.onInventoryLoaded(inventory);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        IabLog.log("[AmazonPurchasingListener] onPurchaseResponse: " + response.getRequestStatus());
        if (AmazonIabService.purchaseCallback == null) {
            return;
        }
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                try {
                    JSONObject json = new JSONObject();
                    // The receipt ID is used both as orderId and as purchaseToken.
                    // onPurchaseUpdatesResponse later matches pending purchases' tokens against
                    // receipt IDs.
                    json.put("orderId", receipt.getReceiptId());
                    json.put("productId", receipt.getSku());
                    json.put("purchaseTime", receipt.getPurchaseDate().getTime());
                    // The payload is not part of Amazon's receipt; it comes from
                    // AmazonIabService.pendingPayload, set for the request.
                    json.put("developerPayload", AmazonIabService.pendingPayload);
                    json.put("purchaseToken", receipt.getReceiptId());
                    // The signature is empty because the receipt carries none.
                    AmazonIabService.purchaseCallback.onPurchaseSucceeded(new Purchase("inapp", json.toString(), ""));
                } catch (JSONException e) {
                    AmazonIabService.purchaseCallback.onPurchaseFailed(new IabResult(
                            IabResult.AMAZON_ERROR_JSONEXCEPTION, "AMAZON_ERROR_JSONEXCEPTION"));
                }
                break;
            case ALREADY_PURCHASED:
                AmazonIabService.purchaseCallback.onPurchaseFailed(new IabResult(
                        IabResult.AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED, "AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED"));
                break;
            case INVALID_SKU:
                AmazonIabService.purchaseCallback.onPurchaseFailed(new IabResult(
                        IabResult.AMAZON_ERROR_PURCHASE_INVAILD_SKU, "AMAZON_ERROR_PURCHASE_INVAILD_SKU"));
                break;
            // Every other status, such as FAILED or NOT_SUPPORTED, maps to the default failure
            // code.
            default:
                AmazonIabService.purchaseCallback.onPurchaseFailed(new IabResult(
                        IabResult.AMAZON_ERROR_PURCHASE_DAFAULT_FAIL, "AMAZON_ERROR_PURCHASE_DAFAULT_FAIL"));
                break;
        }
    }

    /**
     * Fulfils each pending purchase whose receipt (its token) is among the updates; one that is
     * not, or a failed request, gets a failure in its place.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        IabLog.log("[AmazonPurchasingListener] onPurchaseUpdatesResponse: " + response.getRequestStatus());
        // A null pendingPurchases is treated as an empty list, so consumeListener is still
        // answered, with two empty lists.
        List<Purchase> purchases = AmazonIabService.pendingPurchases == null ? new ArrayList<Purchase>() : AmazonIabService.pendingPurchases;
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            boolean owned = false;
            // When the request did not succeed, no receipt is checked, so every pending purchase
            // ends up marked not owned.
            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                for (Receipt receipt : response.getReceipts()) {
                    // Matching compares the receipt ID with the purchase token. A null token never
                    // matches because equals(null) is false.
                    owned |= receipt.getReceiptId().equals(purchase.getToken());
                }
            }
            if (owned) {
                // Only a purchase whose receipt was found is reported to Amazon as FULFILLED.
                PurchasingService.notifyFulfillment(purchase.getToken(), FulfillmentResult.FULFILLED);
                results.add(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getProductId()));
            } else {
                results.add(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getProductId()));
            }
        }
        if (AmazonIabService.consumeListener != null) {
            // results holds one entry per purchase, at the same index.
            AmazonIabService.consumeListener.onConsumeFinished(purchases, results);
        }
    }
}
