package app.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

import util.IabLog;

/**
 * Setup, inventory and consume do no work here. Only purchase and its activity result talk to
 * MyCardSDK.
 */
public class MyCardService implements IabService {
	PurchaseListener listener;

	private String paymentKey;

	private WeakReference<Context> appContext;
	private Activity activity;
	private String authCode;
	private String productId;
	private boolean testMode = false;   // true when the web URL points to the MyCard development server
	
	public MyCardService(Activity activity, JSONObject storeJsonParam) {
		this.activity = activity;
		appContext = new WeakReference<Context>(activity.getApplicationContext());

		// Test mode is on only when "weburl" contains "dev-mycard". A missing key gives "" and
		// leaves it off.
		if (storeJsonParam.optString("weburl").contains("dev-mycard")) {
			testMode = true;		// MyCard 개발서버
		}
	}
	
	@Override
	public void setup(SetupCallback setupCallback) {
		// No setup step, so success is reported at once.
		setupCallback.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", appContext.get()));
	}
	
	@Override
	public void launchPurchaseFlow(Activity activity, PurchaseRequest request, String purchasePayload, PurchaseListener listener) {
		this.listener = listener;
		this.productId = request.getProductId();
		// MyCard SDK
		String[] payloadFields = purchasePayload.split(",");
		ArrayList<String> payloadFieldList = new ArrayList<String>(Arrays.asList(payloadFields));

		// Payload is comma-separated: field 0 is the payment key and field 1 the auth code.
		// "K1,A1" gives paymentKey "K1" and authCode "A1". Fewer than two fields throws
		// IndexOutOfBoundsException.
		this.paymentKey = payloadFieldList.get(0);

		this.authCode = payloadFieldList.get(1);

		// Uses the activity passed to the constructor, not the one given to this method.
		MyCardSDK myCardSDK = new MyCardSDK(this.activity);
		myCardSDK.StartPayActivityForResult(testMode, new String[] {authCode});
	}

	// MyCard専用REQ_CODE
	private static final int REQUESTCODE_MYCARD = 9999;
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		IabLog.log("[MyCardIabService] MY CARD --- handleActivityResult!!!");
		// Returning false lets other handlers take results with other request codes.
		if(requestCode != REQUESTCODE_MYCARD) {
			return false;
		}

		if (Activity.RESULT_OK == resultCode) { // RESULT_OK : 결제 성공시 Return 결과값
			try {
				JSONObject result = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
				// Only returnCode "1" together with payResult "3" counts as paid. Anything else
				// fails with code 6 and the SDK's returnMsg.
				if ("1".equals(result.optString("returnCode")) && "3".equals(result.optString("payResult"))) {
					Purchase purchase = new Purchase(result, productId, authCode, 1); // mycard result, productId, authCode
					listener.onPurchaseSucceeded(purchase);
				} else {
					listener.onPurchaseFailed(new IabResult(
							IabResult.BILLING_RESPONSE_RESULT_ERROR,
							result.optString("returnMsg"), activity));

				}
			} catch (JSONException e) {
				// 파라미터 convert fail case
				e.printStackTrace();
				// An unparsable result string fails with code 4.
				listener.onPurchaseFailed(new IabResult(
						4, "", activity));
			}
		} else if (Activity.RESULT_CANCELED == resultCode) {
			//user cancelled - 취소시 Return 결과값
			listener.onPurchaseFailed(new IabResult(
					IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "", activity));
		}

		// Any resultCode other than OK or CANCELED notifies no listener but is still reported as
		// handled.
		IabLog.logTagged("mycardsdksample onActivityResult", "End");

		return true; // true when the request code matched
	}

	/**
	 * Neither callback is ever invoked.
	 */
	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryCallback callback) {
	}

	@Override
	public void consumeAsync(List<Purchase> purchaseList, ConsumeCallback consumeCallback) {
	}
}
