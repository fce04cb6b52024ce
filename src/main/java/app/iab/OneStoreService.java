package app.iab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.iab.event.GameSdk;
import command.CommandType;
import permission.Permission;
import permission.PermissionCallback;
import permission.PermissionException;
import permission.PermissionHelper;
import permission.PermissionState;
import request.CommandBuilder;
import util.Decryptor;
import util.IabLog;

/**
 * Setup needs a matching API version and the RECEIVE_SMS permission. The IapPlugin and the
 * inventory callback are static, so all instances share them.
 */
class OneStoreService implements IabService {
	final Activity activity;
	private CommandBuilder commandBuilder;

	private String[] productIds;
	private Purchase purchase;
	private boolean versionMatches;
	boolean initialized;
	private final String appId;

	/**
	 * Set only in queryInventoryAsync, yet sendCommand reports every failure through it, including
	 * failures of consume commands.
	 */
	private static QueryInventoryCallback inventoryListener;

	static IapPlugin plugin;

	private int lastErrorCode;
	private int lastResultCode;


	// ONE Store IAP API commands
	private final String requestProductInfoCommand = "request_product_info";
	private final String requestPurchaseHistoryCommand = "request_purchase_history";
	private final String changePropertiesCommand = "change_product_properties";
	private final String checkPurchasabilityCommand = "check_purchasability";
	private final String cancelSubscriptionCommand = "cancel_subscription";
	private final String subtractPointsCommand = "subtract_points";
	private final String placeholderCode = "0000";


	/**
	 * appid and api_version arrive encrypted and are decrypted with GameSdk.getAppKey().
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
		appId = encryptedAppId;
		// the service is usable only when the decrypted API version matches the client's
		versionMatches = Integer.parseInt(encryptedApiVersion) == apiVersion;

	}

	final String getEnvironment() {

		// Uses "release" only when GameSdk.isEnabled(), otherwise "development".
		return GameSdk.isEnabled() ? "release" : "development";
	}

	/**
	 * Each purchase runs startService again, so the version and permission checks repeat every
	 * time.
	 */
	private void launchPurchaseFlow(final String sku, final String itemType, final PurchaseListener listener, final String extraData) {
		IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow sku =" + sku);
		IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow extraData =" + extraData);

		startService(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				sendPaymentRequest(sku, itemType, extraData, result, listener);
				IabLog.log("[OneStoreIabService_v4] launchPurchaseFlow sendPaymentResCode =" + lastResultCode);
			}

			@Override
			public void onSetupFailed(IabResult result) {
				listener.onPurchaseFailed(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", activity));
			}
		});

	}

	/**
	 * Returns null for an unrecognised command. All commands except request_product_info read
	 * productIds, so productIds must be filled first. parameter is used only by
	 * change_product_properties.
	 */
	private String buildCommandJson(String key, String parameter) {
		String reqType = null;

		if (CommandType.request_product_info.getCommand().equals(key)) {
			reqType = commandBuilder.requestProductInfo(appId);
		} else if (CommandType.request_purchase_history.getCommand().equals(key)) {
			reqType = commandBuilder.requestPurchaseHistory(appId, productIds);
		} else if (CommandType.change_product_properties.getCommand().equals(key)) {
			reqType = commandBuilder.changeProductProperties(appId,  parameter, productIds);
		} else if (CommandType.check_purchasability.getCommand().equals(key)) {
			reqType = commandBuilder.checkPurchasability(appId, productIds);
		}

		return reqType;
	}

	/**
	 * Failures go to inventoryListener with -2000 (no plugin), -2013 (null bundle) or -2014 (empty
	 * request id). On success the codes are only logged.
	 */
	private void sendCommand(String command, String packageName) {
		String json = buildCommandJson(command, packageName);
		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : json :" + json);
		if(plugin == null) {
			inventoryListener.onQueryFailed(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR(IapPlugin null)", activity));
			return;
		}
		Bundle req = plugin.sendCommandRequest(json, new IapPlugin.RequestCallback(){
		});

		if (req == null) {
			IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : req == null");

			lastErrorCode = -2013;

			inventoryListener.onQueryFailed(new IabResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", activity));
			return;
		}

		String mRequestId = req.getString("req.id");
		if (mRequestId == null || mRequestId.length() == 0) {
			IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : id null");

			lastErrorCode = -2014;

			inventoryListener.onQueryFailed(new IabResult(-2014,"ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", activity));
			return;
		}

		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : mRequestId :" + mRequestId);

		Object resCode = req.get("req.rescode");
		String resMsg = req.getString("req.resmsg");

		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : resCodeStr :" + resCode);
		IabLog.log("[OneStoreIabService_v4]  onestoreSendCommand : ResMsg :" + resMsg);
	}

	private void sendPaymentRequest(final String sku, final String itemType, final String extraData, IabResult result, final PurchaseListener listener) {
		// extraData is sent as the tid of the payment.
		PaymentParams param = new PaymentParams
				.Builder(appId, sku)
				.addTid(extraData)
				.build();

		String req = plugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
		}, param);

		if (req == null) {
			IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow Bundle req null");
			listener.onPurchaseFailed(new IabResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", activity));
			return;
		}

		IabLog.log("[OneStoreIabService_v4]  launchPurchaseFlow mRequestId : " + req);
	}
	@Override
	public void launchPurchase(Activity activity, final PurchaseRequest sku, final String purchasePayload, final PurchaseListener purchaseListener) {
		// Only the text before the first '#' is sent. "abc#xyz" sends "abc", and a payload with no
		// '#' is sent whole.
		String [] payUseArr = purchasePayload.split("#");
		String extraData = payUseArr[0]; // Parsing extra_data
		this.launchPurchaseFlow(sku.getProductId(), sku.getType(), purchaseListener, extraData);
	}

	@Override
	public void startService(final SetupCallback setupCallback) {
		IabLog.log("[OneStoreIabService_v4]  : startIabService : sInitialized : " + initialized);

		// The version check runs before the permission prompt, so a mismatch never asks the user.
		if (!versionMatches) {
			setupCallback.onSetupFailed(new IabResult(3, "API Version data do not match."));
			return;
		}


		SmsPermissionCallback permissionCallback = new SmsPermissionCallback(setupCallback);


		PermissionHelper.requestPermission(activity, Manifest.permission.RECEIVE_SMS, permissionCallback);

	}


	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach this service through plugin callbacks, not activity results.
		return false;
	}


	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryCallback callback) {
		// A null list returns without calling the callback.
		if (moreSkus == null) {
			return;
		}

		startService(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				// Must be assigned before sendCommand, which reports its failures through this
				// static field.
				inventoryListener = callback;

				IabLog.log("[OneStoreIabService_v4] queryInventoryAsync success : IabResult :" + result);

				int count = moreSkus.size();
				// Copied into productIds because buildCommandJson reads the field, not the list.
				productIds = new String[count];

				for (int i = 0; i < count; i++) {
					productIds[i] = moreSkus.get(i);
				}

				IabLog.log("[OneStoreIabService_v4]  queryInventoryAsync success : mProductIds :" + productIds);

				sendCommand(requestProductInfoCommand, "");

			}

			@Override
			public void onSetupFailed(IabResult result) {

				IabLog.log("[OneStoreIabService_v4] queryInventoryAsync fail : IabResult :" + result);
				callback.onQueryFailed(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", activity));

			}
		});

	}

	@Override
	public void consumeAsync(final List<Purchase> purchaseList, final ConsumeCallback consumeCallback) {
		startService(new SetupCallback() {
			@Override
			public void onSetupSuccess(IabResult result) {
				IabLog.log("[OneStoreIabService_v4]  consume success : IabResult :" + result);

				int count = purchaseList.size();
				productIds = new String[count];

				for (int i = 0; i < count; i++) {
					productIds[i] = purchaseList.get(i).getProductId();
				}
				IabLog.log("[OneStoreIabService_v4]  consume success : mProductIds :" + productIds);
				// subtract_points is passed as the parameter of the change_product_properties
				// command.
				sendCommand(changePropertiesCommand, subtractPointsCommand);


				// Reports one stored purchase and the setup result, whatever the size of
				// purchaseList. It is called right after sending, without waiting for the plugin's
				// reply.
				List<Purchase> purchases = new ArrayList<Purchase>();
				purchases.add(purchase);

				List<IabResult> results = new ArrayList<IabResult>();
				results.add(result);
				consumeCallback.onConsumeFinished(purchases, results);
			}

			@Override
			public void onSetupFailed(IabResult result) {
				IabLog.log("[OneStoreIabService_v4]  consume fail : IabResult :" + result);

				List<IabResult> results = new ArrayList<IabResult>();
				results.add(result);
				// On setup failure the purchase list is null and only the failure result is given.
				consumeCallback.onConsumeFinished(null, results);
			}
		});
	}

	/**
	 * Any state other than USER_ALLOWED fails setup with code 14 and shows a toast.
	 */
	class SmsPermissionCallback implements PermissionCallback {
		final SetupCallback callback;
		SmsPermissionCallback(final SetupCallback callback) {
			this.callback = callback;
		}
		@Override
		public void onResult(PermissionState state, Permission[] permissions, PermissionException e) {
			if(PermissionState.USER_ALLOWED == state) {
				// Skips creating the plugin again once one has been set up.
				if(initialized) { // the plugin is already set up
					callback.onSetupSuccess(new IabResult(0, "", activity));
				} else {
					// The plugin is created on the UI thread, so the setup callback fires later,
					// from that thread.
					activity.runOnUiThread(new StartServiceTask());
				}
			} else {
				IabLog.log("[OneStoreIabService_v4] ONE Store required SMS_PERMISSION. But user denied permission");

				callback.onSetupFailed(new IabResult(14,"BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED", activity));
				// Posted to the UI thread so the toast is shown from the main thread, whatever
				// thread delivered the permission result.
				activity.runOnUiThread(new SmsPermissionToast());
			}
		}


		class StartServiceTask implements Runnable {
			@Override
			public void run() {
				// A null plugin fails with 6 and leaves initialized false, so the next call tries
				// again.
				plugin = IapPlugin.getPlugin(activity, getEnvironment());
				IabLog.log("[OneStoreIabService_v4] startIabService : mIapPlugin : " + plugin);

				if (plugin == null) {
					callback.onSetupFailed(new IabResult(6, "BILLING_RESPONSE_RESULT_ERROR", activity));
					initialized = false;
				} else {
					callback.onSetupSuccess(new IabResult(0, "", activity));
					initialized = true;
				}
			}
		}

		class SmsPermissionToast implements Runnable {
			@Override
			public void run() {
				Toast.makeText(activity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();

			}
		}
	}
}
