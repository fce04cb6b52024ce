package app.iab;

import org.json.JSONObject;

class StubBillingRequest extends PurchaseRequest {
	StubBillingRequest(String productId, String productName, String type, String price, int quantity, String payload) {
		super(productId, productName, type, price, quantity, payload);
	}

	@Override
	ValidationResult validate() {
		return new ValidationResult(0, "");
	}

	@Override
	Currency getCurrency() {
		return Currency.NONE;
	}

	@Override
	JSONObject buildJson() {
		return null;
	}
}
