package app.iab;

import org.json.JSONObject;

class FreeProduct extends PurchaseRequest {

    FreeProduct(
            String paymentKey,
            String productId,
            String itemName,
            String price,
            int service,
            String extraData
    ) {

        super(paymentKey,productId, itemName, price, service, extraData);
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
