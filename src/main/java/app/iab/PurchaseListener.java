/*
 * Receives the single outcome of a purchase flow: failed, cancelled, already owned or succeeded.
 */
package app.iab;

public interface PurchaseListener {
    void onPurchaseFailed(IabResult result);
    void onPurchaseCancelled(Purchase purchase);
    void onAlreadyOwned(Purchase purchase);
    void onPurchaseSucceeded(Purchase purchase);
}
