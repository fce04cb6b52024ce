/*
 * Receives either the loaded Inventory or the IabResult of a failed query.
 */
package app.iab;

public interface QueryInventoryCallback {
    void onQueryFailed(IabResult result);
    void onInventoryLoaded(Inventory inventory);
}
