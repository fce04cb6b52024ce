/*
 * Wraps IabHelper behind IabService, turning its listener callbacks into the SetupCallback,
 * QueryInventoryCallback, PurchaseListener and ConsumeCallback used elsewhere in the SDK. setup
 * creates the helper once, and the helper field doubles as the set-up flag, so a later setup call
 * only reports success again. Purchase and inventory calls catch IabHelperException and feed its
 * result through the same listener wrapper as a normal reply. Callers therefore see one route for
 * both outcomes. setup must run before any purchase, query or consume, since all of them use
 * iabHelper.
 */
package app.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import app.iab.event.ResourceUtil;
import app.iab.google.IabHelper;
import util.IabLog;

class GoogleIabService implements IabService {

    private IabHelper iabHelper;

    private Context context;

    public GoogleIabService(Context context) { this.context = context; }

    private void startSetup(SetupListener listener) {

        if (isSetUp()) {

            IabLog.log("[GoogleIabService] The helper is started. Just running the post start function.");

            if (listener != null && listener.getCallback() != null) {

                // A repeat call reports success, but with the ITEM_ALREADY_OWNED code and message
                // rather than the helper's own setup result.
                IabResult result = new IabResult(
                        IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                        "Already owned",
                        context
                );

                listener.getCallback().onSetupSuccess(result);
            }

            return;
        }

        iabHelper = new IabHelper(context);

        iabHelper.startSetup(listener);

    }

    /**
     * True as soon as a helper has been created, whether or not its setup has finished or
     * succeeded.
     */
    public boolean isSetUp() {
        return iabHelper != null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when there is no helper. Otherwise the helper decides whether the result
        // belongs to it.
        return isSetUp() && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setup(SetupCallback callback) {

        startSetup(new SetupListener(callback));
    }

    @Override
    public void launchPurchaseFlow(
            Activity act,
            PurchaseRequest request,
            String developerPayload,
            PurchaseListener listener
    ) {

        try {

            PurchaseResultListener resultListener = new PurchaseResultListener(listener);

            // Passes the request's product id and item type along with the developer payload. 9998
            // is the request code given to the helper for this purchase.
            iabHelper.launchPurchaseFlow(
                    act,
                    request.getProductId(),
                    request.getType(),
                    null,
                    9998,
                    developerPayload,
                    resultListener
            );

        } catch (IabHelper.IabHelperException e) {

            // The exception's result goes through a fresh wrapper, so the same response-code
            // mapping applies to it, with a null purchase.
            new PurchaseResultListener(listener).onIabPurchaseFinished(e.getResult(), null);
        }
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails,
                                    List<String> moreSkus,
                                    QueryInventoryCallback callback) {

        try {

            // With no SKU list, the helper's one-argument query runs. Otherwise the same list
            // fills both SKU positions of the four-argument overload.
            if (moreSkus == null) {

                iabHelper.queryInventoryAsync(new QueryInventoryListener(callback));

            } else {

                iabHelper.queryInventoryAsync(
                        querySkuDetails,
                        moreSkus,
                        moreSkus,
                        new QueryInventoryListener(callback)
                );
            }

        } catch (IabHelper.IabHelperException e) {

            new QueryInventoryListener(callback).onQueryInventoryFinished(e.getResult(), null);
        }

    }

    @Override
    public void consumeAsync(List<Purchase> purchases, ConsumeCallback callback) {

        try {
            // An IabHelperException here is dropped, and callback is not called for it.
            iabHelper.consumeAsync(purchases, new ConsumeMultiListener(callback));
        } catch (IabHelper.IabHelperException ignored) {}

    }


    private class SetupListener implements IabHelper.OnIabSetupFinishedListener {

        private SetupCallback callback;

        public SetupCallback getCallback() { return callback; }

        public SetupListener(SetupCallback callback) { this.callback = callback; }

        // After iabHelper finish setup, do what the caller wanted
        @Override
        public void onIabSetupFinished(IabResult result) {

            IabLog.logFormat("[GoogleIabService] IAB helper Setup finished. result %s", result.getResponse());

            // With a null callback, neither outcome is reported.
            if (result.isFailure()) {

                if (callback != null) {

                    callback.onSetupFailure(result);
                }
            } else {

                if (callback != null) {

                    callback.onSetupSuccess(result);
                }
            }
        }

    }

    private class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {

        private QueryInventoryCallback callback;

        public QueryInventoryListener(QueryInventoryCallback callback) {

            this.callback = callback;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            IabLog.log("[GoogleIabService] Query inventory succeeded");

            // Success needs both an OK response and a callback. Otherwise control falls through to
            // the failure path, where a null callback means nothing is reported.
            if (result.getResponse() == IabResult.BILLING_RESPONSE_RESULT_OK) {

                if (callback != null) {

                    callback.onInventoryLoaded(inventory);

                    return;
                }
            }

            IabLog.log("[GoogleIabService] Wither mQueryInventoryListener==null OR Query inventory error: " +result.getMessage());

            if (callback != null) {

                // Only BILLING_NOT_CONNECT_MARKET keeps its original result. Every other failure
                // is replaced by code -3118, with the localized
                // errorui_iab_purchase_restart_label_title text as its message.
                if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET) {

                    callback.onQueryFailed(result);

                } else {

                    String msg = context.getResources().getString(
                            ResourceUtil.getStringResource("errorui_iab_purchase_restart_label_title")
                    );

                    IabResult updatedResult = new IabResult(
                            -3118,
                            msg,
                            context
                    );

                    callback.onQueryFailed(updatedResult);
                }
            }
        }

    }

    private class PurchaseResultListener implements IabHelper.OnIabPurchaseFinishedListener {

        private PurchaseListener listener;

        public PurchaseResultListener(PurchaseListener listener) {

            this.listener = listener;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            IabLog.log("[GoogleIabService] Purchase Finished");

            // Picks exactly one listener method. OK maps to succeeded, USER_CANCELED to cancelled
            // with a null purchase, ITEM_ALREADY_OWNED to already owned with whatever purchase
            // came back, and anything else to failed.
            int resultCode = result.getResponse();

            if (resultCode == IabResult.BILLING_RESPONSE_RESULT_OK) {

                listener.onPurchaseSucceeded(purchase);

            } else if (resultCode == IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED) {

                listener.onPurchaseCancelled(null);

            } else if (resultCode == IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {

                listener.onAlreadyOwned(purchase);

            } else {

                listener.onPurchaseFailed(result);
            }

        }
    }

    private class ConsumeMultiListener implements IabHelper.OnConsumeMultiFinishedListener {

        private ConsumeCallback callback;

        public ConsumeMultiListener(ConsumeCallback callback) { this.callback = callback; }

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

            IabLog.log("[GoogleIabService] onConsumeMultiFinished");

            // Passes the helper's two lists through unchanged.
            callback.onConsumeFinished(purchases, results);
        }
    }

}
