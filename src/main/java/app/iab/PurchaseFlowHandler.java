/*
 * Adapts the store service's purchase callbacks for one purchase flow into a single
 * IabService2.PurchaseListener result. Failures, cancellations and already-owned items are passed
 * on at once. A successful purchase first has its receipt saved, and only ReceiptCallback tells
 * the listener, so the caller hears of success after the server's answer.
 */
package app.iab;

import util.IabLog;
import util.StringUtils;

class PurchaseFlowHandler implements PurchaseListener {

    final String payload;

    final IabService2 iabService;

    final IabService2.PurchaseListener listener;


    PurchaseFlowHandler(IabService2 iabService, String payload, IabService2.PurchaseListener listener)
    {
        this.iabService = iabService;
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public void onPurchaseFailed(IabResult result) {

        this.listener.onIabPurchaseFinished(result, null);
    }

    @Override
    public void onPurchaseCancelled(final Purchase purchase) {
        IabLog.d("[AcmeIabService] Cancelled!!!");
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "", iabService.activity), purchase);
    }

    @Override
    public void onAlreadyOwned(Purchase purchase) {
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "", iabService.activity), purchase);
    }

    @Override
    public void onPurchaseSucceeded(final Purchase purchase)
    {
        String devPayload = purchase.getDeveloperPayload();
        String orderId = purchase.getOrderId();
        IabLog.d("[AcmeIabService] For Promo code payload:" + devPayload + " , orderId:" + orderId);


        // Promo-code purchases arrive without payload and order ID. They get the payment key as
        // payload and an order ID made of payment key, dot and user key, for example pk1.u1.
        if (StringUtils.isEmpty(devPayload) && StringUtils.isEmpty(orderId)) {
            IabLog.d("[AcmeIabService] For Promo code");
            purchase.setPayload(payload);
            purchase.setOrderId(payload + "." + iabService.userKey);
        }

        // Save the receipt
        iabService.saveReceipt(iabService.userKey, purchase, new ReceiptCallback(this, purchase));

        IabLog.d("[AcmeIabService] launchPurchaseFlow!!!");

    }
}
