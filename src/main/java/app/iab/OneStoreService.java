/*
 * Connects the app's billing interface to the ONE store IAP plugin. Purchases go through
 * sendPaymentRequest, while inventory queries and consumption go through sendCommand, and each
 * reports back through callbacks. Every public operation first runs setup. Setup refuses when the
 * decrypted API version differs from the client's, asks for the RECEIVE_SMS permission, and
 * creates the plugin on the UI thread if this instance has not done so. The plugin and the
 * inventory listener are static and so are shared by all instances. A parsed purchase response or
 * purchase error shuts the plugin down, so the next call creates it again.
 */
package app.iab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.iab.event.GameSdk;
import command.CommandType;
import permission.Permission;
import permission.PermissionCallback;
import permission.PermissionException;
import permission.PermissionHelper;
import permission.PermissionState;
import request.CommandBuilder;
import tstoreutil.helper.ConverterFactory;
import tstoreutil.pdu.Response;
import util.Decryptor;
import util.IabLog;

class OneStoreService implements IabService {
	final Activity activity;
	private CommandBuilder commandBuilder;

	/**
	 * Overwritten by queryInventoryAsync and consumeAsync just before their command is sent; the
	 * last writer wins.
	 */
	private String[] productIds;
	/**
	 * Holds the purchase built from the last successful property change.
	 */
	private Purchase purchase;
	/**
	 * Rebuilt from each successful product-info response and null until the first one arrives.
	 */
	private Inventory inventory;
	/**
	 * Set once in the constructor; when false, every setup call fails.
	 */
	private boolean versionMatches;
	/**
	 * Set by StartServiceTask when it gets a plugin and cleared by exitPlugin. It is per instance,
	 * while plugin is static.
	 */
	boolean initialized;
	private final String appId;

	/**
	 * Set in queryInventoryAsync, and by consumeAsync for its own command; sendCommand reports every
	 * failure through it.
	 */
	private static QueryInventoryCallback inventoryListener;

	/** Told by sendCommand once the store has answered consumeAsync's property change. */
	private ConsumeCallback consumeListener;

	/**
	 * Static, so one plugin is shared by every instance; it is null until StartServiceTask runs
	 * and again after exitPlugin.
	 */
	static IapPlugin plugin;

	/**
	 * lastErrorCode is written on the sendCommand failure paths and lastResultCode on the purchase
	 * failure paths; neither is reset on success.
	 */
	private int lastErrorCode;
	private int lastResultCode;


	// ONE Store IAP API commands
	private final String requestProductInfoCommand = "request_product_info";
	private final String requestPurchaseHistoryCommand = "request_purchase_history";
	private final String changePropertiesCommand = "change_product_properties";
	private final String checkPurchasabilityCommand = "check_purchasability";
	private final String cancelSubscriptionAction = "cancel_subscription";
	private final String subtractPointsAction = "subtract_points";
	/**
	 * Result code the store returns on success, compared as a string, so "0" does not match.
	 */
	private final String successCode = "0000";


	/**
	 * storeInfo carries the encrypted "appid" and "api_version", which are decrypted with
	 * GameSdk.getAppKey(). If decryption throws, the exception is logged and the still-encrypted
	 * strings are kept.
	 */
	OneStoreService(Activity activity, JSONObject storeInfo, int apiVersion) {
		commandBuilder = new CommandBuilder();

		this.activity = activity;

		String encryptedAppId = storeInfo.optString("appid");
		String encryptedApiVersion = storeInfo.optString("api_version");
		IabLog.log("[OneStoreIabService_v4] XORtAppId : " + encryptedAppId + ", XORtApiVersion : " + encryptedApiVersion);

		try {
			// decrypt the app id and the API version with the app key
			encryptedAppId = Decryptor.decrypt(encryptedAppId, GameSdk.getAppKey());
			encryptedApiVersion = Decryptor.decrypt(encryptedApiVersion, GameSdk.getAppKey());
		} catch (Exception e) {
			IabLog.log("[OneStoreIabService_v4] exception: " + e);
		}

		IabLog.log("[OneStoreIabService_v4]  decryptTAppId : " + encryptedAppId + ", decryptApiVersion :" + encryptedApiVersion + ", clientApiVersion : " + apiVersion);
		// The Integer.parseInt below throws NumberFormatException out of the constructor when the
		// version string is not a plain integer.
		appId = encryptedAppId;
		// the service is usable only when the decrypted API version matches the client's
		versionMatches = Integer.parseInt(encryptedApiVersion) == apiVersion;

	}

	final String getEnvironment() {

		// The development environment is used whenever GameSdk.isEnabled() is false.
		return GameSdk.isEnabled() ? "release" : "development";
	}

	/**
	 * Each purchase runs setup again, so the version and permission checks repeat every
	 * time.
	 */
	private void launchPurchaseFlow(final String sku, final String itemType, final PurchaseListener listener, final String extraData) {
		IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow sku =" + sku);
		IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow extraData =" + extraData);

		// Any setup failure, such as a version mismatch or a denied SMS permission, reaches the
		// listener as BILLING_UNAVAILABLE; the original result is dropped.
		setup(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				sendPaymentRequest(sku, itemType, extraData, result, listener);
				// sendPaymentRequest only starts the request, so the value logged here may still
				// be an earlier purchase's code.
				IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow sendPaymentResCode =" + lastResultCode);
			}

			@Override
			public void onSetupFailure(IabResult result) {
				listener.onPurchaseFailed(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", activity));
			}
		});

	}

	/**
	 * Returns null for an unrecognised command. All commands except request_product_info read
	 * productIds, so productIds must be filled first. action is used only by
	 * change_product_properties.
	 */
	private String buildCommandJson(String command, String action) {
		String json = null;

		if (CommandType.request_product_info.getCommand().equals(command)) {
			json = commandBuilder.requestProductInfo(appId);
		} else if (CommandType.request_purchase_history.getCommand().equals(command)) {
			json = commandBuilder.requestPurchaseHistory(appId, productIds);
		} else if (CommandType.change_product_properties.getCommand().equals(command)) {
			json = commandBuilder.changeProductProperties(appId,  action, productIds);
		} else if (CommandType.check_purchasability.getCommand().equals(command)) {
			json = commandBuilder.checkPurchasability(appId, productIds);
		}

		return json;
	}

	/**
	 * Builds the command JSON and hands it to the plugin, and the answer arrives later in the
	 * callback. There it either stores an inventory or reports a consumed purchase to
	 * consumeListener. Refusals detected at once (no plugin, no Bundle, empty request id) are
	 * reported before returning. Unlike the purchase path, the plugin is left running.
	 */
	private void sendCommand(final String command, String action) {
		String json = buildCommandJson(command, action);
		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : json :" + json);
		// With no plugin nothing is sent; this happens when setup has not run or a purchase
		// response has since shut the plugin down.
		if(plugin == null) {
			inventoryListener.onQueryFailed(new IabResult(IabResult.ONESTORE_DEFAULT_ERROR, "ONESTORE_DEFAULT_ERROR(IapPlugin null)", activity));
			return;
		}
		Bundle req = plugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
			@Override
			public void onResponse(IapResponse data) {
				// A missing or empty body is a failure before any parsing is tried.
				if (data == null || data.getContentLength() == 0) {
					IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : Unusual error case");
					lastErrorCode = IabResult.ONESTORE_UNUSUAL_ERROR_CASE;
					inventoryListener.onQueryFailed(new IabResult(lastErrorCode, "ONESTORE_UNUSUAL_ERROR_CASE", activity));
					return;
				}
				// A null Response from the converter means the body could not be read.
				Response resData = ConverterFactory.getConverter().fromJson(data.getContentToString());
				if (resData == null) {
					IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : invaild response data");
					lastErrorCode = IabResult.ONESTORE_INVAILD_RESPONSE_DATA;
					inventoryListener.onQueryFailed(new IabResult(lastErrorCode, "ONESTORE_INVAILD_RESPONSE_DATA", activity));
				} else if (resData.result.code.equals(successCode)) {
					if (command.equals(requestProductInfoCommand)) {
						// The new Inventory replaces the previous one. Control then falls through
						// to the inventory check below, so a product-info success ends in
						// onInventoryLoaded even when no product passed the filter.
						inventory = new Inventory();
						for (Response.Product product : resData.result.product) {
							// Only products with validity 0 and kind "consumable" enter the
							// inventory. The price becomes a string by concatenation, so 1100
							// becomes "1100".
							if (product.validity == 0 && "consumable".equals(product.kind)) {
								inventory.addSkuDetails(new SkuDetails(product.type, product.id, product.name, product.kind, "" + product.price, product.validity));
							}
						}
					} else if (command.equals(changePropertiesCommand)) {
						// A successful property change stores the purchase and reports it to the
						// consume listener.
						purchase = toPurchase(resData.result.product.get(0), "", "", "", "");
						// Only the first product becomes the purchase, and identifier, txid,
						// receipt and payload are passed as empty strings. The Purchase therefore
						// has an empty orderId, token and developerPayload.
						List<Purchase> purchases = new ArrayList<Purchase>();
						purchases.add(purchase);
						List<IabResult> results = new ArrayList<IabResult>();
						results.add(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
						consumeListener.onConsumeFinished(purchases, results);
						// Returning here skips the inventory check, so inventoryListener hears
						// nothing after a successful consume.
						return;
					}
					// For history or purchasability results, the inventory from an earlier
					// product-info response is reported; without one, -2000.
					if (inventory == null) {
						inventoryListener.onQueryFailed(new IabResult(IabResult.ONESTORE_DEFAULT_ERROR, "ONESTORE_DEFAULT_ERROR", activity));
					} else {
						IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand success json data ::" + data.getContentToString());
						inventoryListener.onInventoryLoaded(inventory);
					}
				} else {
					IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : response.result.code : " + resData.result.code);
					// Any other result code is passed on unchanged after parsing, so "9100" is
					// reported as 9100. A non-numeric code makes parseInt throw inside the
					// callback.
					lastErrorCode = Integer.parseInt(resData.result.code);
					inventoryListener.onQueryFailed(new IabResult(lastErrorCode, resData.result.message, activity));
				}
			}

			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : error : onError() identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);
				// errcode must be numeric for this parse. Positive codes fall into the 2000 shift
				// below too, so "5" becomes -1995.
				lastErrorCode = Integer.parseInt(errcode);
				// Codes from -1 to -6 move 2200 down (-3 becomes -2203); all others 2000 down (-11
				// becomes -2011).
				if (lastErrorCode <= -1 && -7 < lastErrorCode)
					lastErrorCode -= 2200;
				else
					lastErrorCode -= 2000;
				// Mapped codes -2011 to -2014 match the local codes and get their fixed names.
				if (lastErrorCode == IabResult.ONESTORE_UNUSUAL_ERROR_CASE) {
					errmsg = "ONESTORE_UNUSUAL_ERROR_CASE";
				} else if (lastErrorCode == IabResult.ONESTORE_INVAILD_RESPONSE_DATA) {
					errmsg = "ONESTORE_INVAILD_RESPONSE_DATA";
				} else if (lastErrorCode == IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL) {
					errmsg = "ONESTORE_REQUEST_FAILED_BUNDLE_NULL";
				} else if (lastErrorCode == IabResult.ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL) {
					errmsg = "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL";
				}
				// The plugin's errmsg is passed on unless one of the four fixed names above
				// replaced it.
				inventoryListener.onQueryFailed(new IabResult(lastErrorCode, errmsg, activity));
			}
		});

		// A null Bundle is reported at once as its own failure code.
		if (req == null) {
			IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : req == null");

			lastErrorCode = IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL;

			inventoryListener.onQueryFailed(new IabResult(IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", activity));
			return;
		}

		// The Bundle's "req.id" identifies the request; a missing or empty id is treated like a
		// refused request.
		String requestId = req.getString("req.id");
		if (requestId == null || requestId.length() == 0) {
			IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : id null");

			lastErrorCode = IabResult.ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL;

			inventoryListener.onQueryFailed(new IabResult(IabResult.ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", activity));
			return;
		}

		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : mRequestId :" + requestId);

		// The code and message in the Bundle are only logged; the outcome is decided in the
		// callback.
		Object resCode = req.get("req.rescode");
		String resMsg = req.getString("req.resmsg");

		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : resCodeStr :" + resCode);
		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : ResMsg :" + resMsg);
	}

	/**
	 * Sends a payment for sku with extraData added through addTid; itemType and result are not
	 * used. It is called only from a successful setup, which is what leaves plugin set.
	 */
	private void sendPaymentRequest(final String sku, final String itemType, final String extraData, IabResult result, final PurchaseListener listener) {
		PaymentParams param = new PaymentParams
				.Builder(appId, sku)
				.addTid(extraData)
				.build();

		String requestId = plugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse data) {
				// These two early returns skip exitPlugin, so the plugin stays up after an empty
				// or unreadable response.
				if (data == null || data.getContentLength() == 0) {
					IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow : Unusual error case");
					listener.onPurchaseFailed(new IabResult(IabResult.ONESTORE_UNUSUAL_ERROR_CASE, "ONESTORE_UNUSUAL_ERROR_CASE", activity));
					return;
				}
				Response resData = ConverterFactory.getConverter().fromJson(data.getContentToString());
				if (resData == null) {
					IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow : invaild response data");
					listener.onPurchaseFailed(new IabResult(IabResult.ONESTORE_INVAILD_RESPONSE_DATA, "ONESTORE_INVAILD_RESPONSE_DATA", activity));
					return;
				}
				if (resData.result.code.equals(successCode)) {
					// txid and receipt become the Purchase's orderId and token, and the response
					// identifier becomes its signature.
					IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow : txid : " + resData.result.txid + ", receipt : " + resData.result.receipt);
					// Only the first product in the result is used.
					listener.onPurchaseSucceeded(toPurchase(resData.result.product.get(0), resData.identifier, resData.result.txid, resData.result.receipt, extraData));
				} else {
					IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow : response.result.code : " + resData.result.code);
					lastResultCode = Integer.parseInt(resData.result.code);
					// Store code 9100 (the user cancelled) is reported as 1; other codes pass unchanged.
					if (lastResultCode == 9100)
						lastResultCode = 1;
					listener.onPurchaseFailed(new IabResult(lastResultCode, resData.result.message, activity));
				}
				// The plugin is shut down after every parsed response; the next call sets it up again.
				exitPlugin();
			}

			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow onError() identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);
				// errcode must be numeric here as well.
				lastResultCode = Integer.parseInt(errcode);
				// Codes from -1 to -6 move 2200 down (-3 becomes -2203), codes below -6 2000 down (-9
				// becomes -2009); a mapped code outside (-2207, -2000) is reported as -2000.
				if (lastResultCode <= -1 && -7 < lastResultCode)
					lastResultCode -= 2200;
				else if (lastResultCode < -6)
					lastResultCode -= 2000;
				// Traced cases: "5" is changed by neither branch above, lies outside the range and
				// becomes -2000. "-300" becomes -2300 and is likewise reported as -2000.
				if (!(-2207 < lastResultCode && lastResultCode < -2000))
					lastResultCode = -2000;
				listener.onPurchaseFailed(new IabResult(lastResultCode, errmsg, activity));
				exitPlugin();
			}
		}, param);

		// A null request id is reported at once, and the plugin is left running.
		if (requestId == null) {
			IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow Bundle req null");
			listener.onPurchaseFailed(new IabResult(IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", activity));
			return;
		}

		IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow mRequestId : " + requestId);
	}
	/**
	 * ONE store's consumable kind is app.iab's one-time type "inapp"; the response identifier is
	 * kept as the signature.
	 */
	private Purchase toPurchase(Response.Product product, String identifier, String txid, String receipt, String extraData) {
		// The info JSON has keys productId, orderId, token and developerPayload. If building it
		// throws, null is returned, and both callers pass that null on.
		try {
			JSONObject info = new JSONObject().put("productId", product.id).put("orderId", txid).put("token", receipt).put("developerPayload", extraData);
			return new Purchase("consumable".equals(product.kind) ? "inapp" : product.kind, info.toString(), identifier);
		} catch (JSONException e) {
			IabLog.log("[OneStoreIabService_v4] purchase exception: " + e);
			return null;
		}
	}

	/**
	 * Releases the shared plugin and clears this instance's flag so the next setup creates a new
	 * plugin; with no plugin it does nothing.
	 */
	private void exitPlugin() {
		if (plugin != null) {
			plugin.exit();
			plugin = null;
			initialized = false;
		}
	}

	@Override
	public void launchPurchaseFlow(Activity activity, final PurchaseRequest purchaseRequest, final String purchasePayload, final PurchaseListener purchaseListener) {
		// Only the text before the first "#" is used: "ORD1#abc" gives extraData "ORD1", and a
		// payload without "#" is used whole.
		String [] payloadParts = purchasePayload.split("#");
		String extraData = payloadParts[0]; // Parsing extra_data
		this.launchPurchaseFlow(purchaseRequest.getProductId(), purchaseRequest.getType(), purchaseListener, extraData);
	}

	@Override
	public void setup(final SetupCallback setupCallback) {
		IabLog.log("[OneStoreIabService_v4]  : startIabService : sInitialized : " + initialized);

		// A version mismatch fails before any permission prompt is shown.
		if (!versionMatches) {
			setupCallback.onSetupFailure(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "API Version data do not match."));
			return;
		}


		// Setup finishes asynchronously in SmsPermissionCallback, which calls setupCallback once
		// for each permission result.
		PermissionHelper.requestPermission(activity, Manifest.permission.RECEIVE_SMS, new SmsPermissionCallback(setupCallback));

	}


	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for every request code, since this service takes its results from plugin
		// callbacks.
		return false;
	}


	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryCallback callback) {
		// A null sku list returns without calling callback at all.
		if (moreSkus == null) {
			return;
		}

		setup(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				// Stored in the static field, replacing whatever listener an earlier query or
				// consume set.
				inventoryListener = callback;

				IabLog.log("[OneStoreIabService_v4] queryInventoryAsync success : IabResult :" + result);

				int count = moreSkus.size();
				// productIds is copied from moreSkus, but the product-info command built next uses
				// only appId.
				productIds = new String[count];

				for (int i = 0; i < count; i++) {
					productIds[i] = moreSkus.get(i);
				}

				IabLog.log("[OneStoreIabService_v4]  queryInventoryAsync success : mProductIds :" + productIds);

				// Both the loaded inventory and any failure reach callback through
				// inventoryListener.
				sendCommand(requestProductInfoCommand, "");

			}

			@Override
			public void onSetupFailure(IabResult result) {

				IabLog.log("[OneStoreIabService_v4] queryInventoryAsync fail : IabResult :" + result);
				// The setup failure is replaced by BILLING_UNAVAILABLE before callback sees it.
				callback.onQueryFailed(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", activity));

			}
		});

	}

	@Override
	public void consumeAsync(final List<Purchase> purchaseList, final ConsumeCallback consumeCallback) {
		setup(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				IabLog.log("[OneStoreIabService_v4]  consume success : IabResult :" + result);

				int count = purchaseList.size();
				productIds = new String[count];

				for (int i = 0; i < count; i++) {
					// The ids of every purchase are sent in one command.
					productIds[i] = purchaseList.get(i).getProductId();
				}
				IabLog.log("[OneStoreIabService_v4]  consume success : mProductIds :" + productIds);
				// The store's answer reports one purchase, whatever the size of purchaseList; a
				// failure reports a null purchase list.
				consumeListener = consumeCallback;
				// Because inventoryListener is static, this replaces it for every instance until
				// the next query or consume. An inventory answer reaching it is dropped, since
				// onInventoryLoaded is empty.
				inventoryListener = new QueryInventoryCallback() {
					@Override
					public void onQueryFailed(IabResult failure) {
						List<IabResult> results = new ArrayList<IabResult>();
						results.add(failure);
						consumeCallback.onConsumeFinished(null, results);
					}

					@Override
					public void onInventoryLoaded(Inventory inventory) {
					}
				};
				// Sends change_product_properties with the subtract_points action; a success
				// reaches consumeListener.
				sendCommand(changePropertiesCommand, subtractPointsAction);
			}

			@Override
			public void onSetupFailure(IabResult result) {
				IabLog.log("[OneStoreIabService_v4]  consume fail : IabResult :" + result);

				List<IabResult> results = new ArrayList<IabResult>();
				results.add(result);
				// Unlike the query path, the original setup result is passed on unchanged.
				consumeCallback.onConsumeFinished(null, results);
			}
		});
	}

	/**
	 * Finishes setup once the user has answered the RECEIVE_SMS request; callback is the
	 * SetupCallback of the operation waiting on setup.
	 */
	class SmsPermissionCallback implements PermissionCallback {
		final SetupCallback callback;
		SmsPermissionCallback(final SetupCallback callback) {
			this.callback = callback;
		}
		@Override
		public void onResult(PermissionState state, Permission[] permissions, PermissionException e) {
			if(PermissionState.USER_ALLOWED == state) {
				if(initialized) { // the plugin is already set up
					callback.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
				} else {
					// The plugin is created on the UI thread.
					activity.runOnUiThread(new StartServiceTask());
				}
			} else {
				IabLog.log("[OneStoreIabService_v4] ONE Store required SMS_PERMISSION. But user denied permission");

				callback.onSetupFailure(new IabResult(IabResult.BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED, "BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED", activity));
				// The toast runs on the UI thread after the failure has already been reported.
				activity.runOnUiThread(new SmsPermissionToast());
			}
		}


		class StartServiceTask implements Runnable {
			@Override
			public void run() {
				// A null plugin from getPlugin makes setup fail with
				// BILLING_RESPONSE_RESULT_ERROR.
				plugin = IapPlugin.getPlugin(activity, getEnvironment());
				IabLog.log("[OneStoreIabService_v4] startIabService : mIapPlugin : " + plugin);

				if (plugin == null) {
					callback.onSetupFailure(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "BILLING_RESPONSE_RESULT_ERROR", activity));
					initialized = false;
				} else {
					callback.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
					initialized = true;
				}
			}
		}

		class SmsPermissionToast implements Runnable {
			@Override
			public void run() {
				// The Korean message tells the user that SMS receive permission is required for
				// ONE store payment.
				Toast.makeText(activity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();

			}
		}
	}
}
