/*
 * Holds purchases and SKU details keyed by product id, so adding a second entry for the same id
 * replaces the first. Lists come back in HashMap order, not insertion order.
 */
package app.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Map<String, Purchase> purchaseMap = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getProductId(), purchase);
    }

    public void addSkuDetails(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();

        for (Purchase p : purchaseMap.values()) {

            if (p.getItemType().equals(itemType)) {
                result.add(p.getProductId());
            }
        }

        return result;
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so changing it does not change the inventory.
        return new ArrayList<>(purchaseMap.values());
    }

    public SkuDetails getSkuDetails(String productId) {
        return skuDetailsMap.get(productId);
    }

}
