/*
 * Finishes a purchase once the server has answered its receipt: the listener always hears first,
 * with OK or the server error. On success, in-app items are then consumed on the UI thread, while
 * subscriptions have their payload and order ID saved locally for later inventory sweeps to
 * compare. On failure nothing is consumed or saved.
 */
package app.iab;

import app.iab.event.ApiCallback;
import app.iab.event.EventType;
import org.json.JSONObject;
import util.IabLog;

class ReceiptCallback implements ApiCallback
{
	final PurchaseFlowHandler handler;
	final Purchase purchase;
	ReceiptCallback(PurchaseFlowHandler handler, Purchase purchase)
	{
		this.handler = handler;
		this.purchase = purchase;
	}
	
	@Override
	 public void onSuccess(EventType event, JSONObject response) 
	{

		IabLog.e("[AcmeIabService] requestSaveReceipt onSuccessEvent = %s, response = %s", event.name(), response);
		handler.listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", handler.iabService.activity), purchase);

		if (purchase.getItemType().equals("inapp")) {
			handler.iabService.activity.runOnUiThread(new ConsumePurchaseRunnable(this));
		} else {
			BillingUtils.saveLocalPayInfo(handler.iabService.activity, purchase.getPayload(), purchase.getOrderId());
		}

	}

	@Override
	public void onFailure(EventType event, int errorCode, String errorMessage)
	{
		IabLog.e("[AcmeIabService] requestSaveReceipt onFailedEvent = %s, response = %s", event.name(), errorMessage);
		handler.listener.onIabPurchaseFinished(new IabResult(errorCode, errorMessage, handler.iabService.activity), purchase);
	}
}
