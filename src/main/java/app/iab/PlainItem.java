package app.iab;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request for Google Play, and for any store without its own request class. The type is kept
 * as given ("inapp" or "subs"); the price and currency come from the store's SKU details.
 */
class PlainItem extends PurchaseRequest {

    PlainItem(String appId, String type, String productId, String itemName, int price, String developerPayload) {
        super(appId, type, productId, itemName, price, developerPayload);
    }

    @Override
    ValidationResult validate() {
        // The product ID is the store's SKU, the one field the store needs.
        if (TextUtils.isEmpty(getProductId())) {
            return new ValidationResult(5, "ProductId is null or empty.. Google required productId");
        }

        return new ValidationResult(0, "");
    }

    @Override
    Currency getCurrency() {
        return Currency.NONE;
    }

    @Override
    JSONObject buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("product_id", getProductId());

        return json;
    }
}
