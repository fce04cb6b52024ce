/*
 * Describes a request that needs no checks or payment data: validate always passes with code 0,
 * buildJson returns null, and the currency is NONE.
 */
package app.iab;

import org.json.JSONObject;

class FreeProduct extends PurchaseRequest {

    FreeProduct(
            String appId,
            String type,
            String productId,
            String itemName,
            int price,
            String developerPayload
    ) {

        super(appId, type, productId, itemName, price, developerPayload);
    }

    @Override
    ValidationResult validate() {

        return new ValidationResult(0, "");
    }

    @Override
    JSONObject buildJson() {
        return null;
    }

    @Override
    Currency getCurrency() {
        return Currency.NONE;
    }
}
