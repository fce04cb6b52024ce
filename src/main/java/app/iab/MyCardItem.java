/*
 * Describes a MyCard purchase: it requires an item name, reports no currency and serializes
 * product id, price and name.
 */
package app.iab;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class MyCardItem extends PurchaseRequest {
	MyCardItem(String appId, String type, String productId, String itemName, int price, String developerPayload) {
		// The type argument is ignored; every MyCard item gets type "inapp".
		super(appId, "inapp", productId, itemName, price, developerPayload);
	}

	@Override
	ValidationResult validate() {
		// A null or empty name fails with code 4000; otherwise code 0 marks success.
		if (TextUtils.isEmpty(getItemName())) {
			return new ValidationResult(4000,
					"ItemName is null or empty.. MyCard required itemName");
		}

		return new ValidationResult(0, "");
	}

	@Override
	Currency getCurrency() {
		return PurchaseRequest.Currency.NONE;
	}

    @Override
	JSONObject buildJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("product_id", getProductId());
		json.put("product_price", getPrice());
		json.put("product_name", getItemName());

        return json;
	}
}
