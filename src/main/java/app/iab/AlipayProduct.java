/*
 * Describes an Alipay item priced in CNY_P: it rejects a missing item name or a price below 0.01,
 * and serializes id, name, price and currency code into JSON.
 */
package app.iab;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayProduct extends PurchaseRequest {

    @Override
    ValidationResult validate() {

        if (TextUtils.isEmpty(getItemName())) {

            return new ValidationResult(
                    IabResult.ALIPAY_ERROR_PURCHASE_FAIL,
                    "ItemName is null or empty.. Alipay required itemName"
            );
        }

        if (getPrice() < 0.01) {

            return new ValidationResult(
                    IabResult.ALIPAY_ERROR_PURCHASE_FAIL,
                    "Item price < 0.01 .. Alipay required price >= 0.01"
            );
        }

        // Code 0 with an empty message marks a request that passed both checks.
        return new ValidationResult(0, "");
    }

    @Override
    JSONObject buildJson() throws JSONException {

        JSONObject purchaseJson = new JSONObject();

        purchaseJson.put("product_id", getProductId());
        purchaseJson.put("product_name", getItemName());
        purchaseJson.put("product_price", getPrice());
        purchaseJson.put("money_type", getCurrency().getCode());

        return purchaseJson;
    }

    @Override
    Currency getCurrency() {
        return Currency.CNY_P;
    }

    AlipayProduct(
            String appId,
            String type,
            String productId,
            String itemName,
            int price,
            String extraData
    ) {

        // The type argument is ignored, so every AlipayProduct goes up as an inapp item.
        super(appId, "inapp", productId, itemName, price, extraData);
    }

}
