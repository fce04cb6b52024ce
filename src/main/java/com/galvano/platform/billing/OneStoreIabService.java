/*
 * Adapts a store's in-app payment plugin to the IIabService interface. Each public operation first
 * runs startIabService, which builds the plugin on the UI thread, and then sends either a payment
 * request or a JSON command. Inventory queries send a product-info command and answer with
 * consumable, zero-validity products. Consume sends a property-change command with the
 * subtract-points action for the given product ids. Command replies arrive in
 * onestoreSendCommand's callback, which sends failures to the static query listener and consume
 * successes to the consume listener, so the calling operation sets those listeners and mProductIds
 * before the command goes out. Store error codes are shifted into a negative range before being
 * reported, and the plugin is exited after most payment outcomes.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.Logger;
import com.galvano.platform.JR;
import com.galvano.platform.billing.tstoreutil.helper.CommandBuilder;
import com.galvano.platform.billing.tstoreutil.helper.ConverterFactory;
import com.galvano.platform.billing.tstoreutil.helper.ParamsBuilder;
import com.galvano.platform.billing.tstoreutil.pdu.Command;
import com.galvano.platform.billing.tstoreutil.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.List;

class OneStoreIabService implements IIabService {

	private static final String TAG = "[OneStoreIabService]";
	/**
	 * Success is the exact string "0000"; any other code text, such as "0", counts as a failure.
	 */
	private final String RESPONSE_SUCCESS_CODE = "0000";

	/**
	 * Builds the JSON for every command sent by this instance.
	 */
	private CommandBuilder mBuilder = new CommandBuilder();
	/**
	 * The reply callback compares its method against these names: product info builds the
	 * inventory, and property change finishes a consume.
	 */
	private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO = "request_product_info";
	private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY = "request_purchase_history";
	private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES = "change_product_properties";
	private final String COMMAND_METHOD_CHECK_PURCHASABILITY = "check_purchasability";
	private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION = "cancel_subscription";
	private final String COMMAND_ACTION_SUBTRACT_POINTS = "subtract_points";

	/**
	 * Rebuilt by each successful product-info reply and kept afterwards, so a later success for
	 * another command reports the last inventory built, or -2000 if none was built.
	 */
	private IabInventory iabInventory;
	private IabPurchase paymentPurchase;
	private IabPurchase consumePurchase;
	/**
	 * Last code seen on the command path: 1 on success, a store code, or a mapped negative code;
	 * the payment error path writes here too.
	 */
	private int sendCommandResCode;
	private String sendCommandResMsg;
	
	/**
	 * Holds the store's failure code from the last payment reply, after 9100 is turned into 1.
	 */
	private int sendPaymentResCode;
	private String sendPaymentResMsg;
	
	/**
	 * Static, so it is shared by every instance; the last query or consume to run decides who
	 * hears command failures.
	 */
	private static IIabCallback.OnQueryInventoryListener mQueryInventoryListener;
	// Told once the store has answered consume's property change.
	private IIabCallback.OnConsumeListener mConsumeListener;
	/**
	 * Static like the listener above: one plugin is shared by every instance, and any instance's
	 * stop or exit clears it for all of them.
	 */
	private static IapPlugin mIapPlugin;
	// 결제모듈 초기화 성공 여부
	private boolean sInitialized;
	private String mRequestId; 
	/**
	 * Product ids for the next command, set by queryInventoryAsync from moreSkus or by consume
	 * from the purchases, and read when the command JSON is built.
	 */
	private String[] mProductIds;
	private final String mAppId;
	private final Activity mActivity;
	
	public OneStoreIabService(Activity activity, String appId) {
		mActivity = activity;
		mAppId = appId;
	}

	@Override
	public boolean isIabServiceInitialized() {
		// Reports readiness from the static plugin, not from sInitialized, so it can be true for
		// an instance that never started the service itself.
		Logger.d(TAG + " isIabServiceInitialized : " + (mIapPlugin != null));
		return mIapPlugin != null;
	}

	@Override
	public void startIabService(final IIabCallback.OnInitListener initListener) {
		Logger.d(TAG + " : startIabService : sInitialized : " + sInitialized);

		// An already initialized instance answers at once on the caller's thread; otherwise the
		// answer comes later on the UI thread, so callers must not rely on which thread calls
		// back.
		if (sInitialized) { // when initialized
			initListener.success(new IabResult(0, "", mActivity));
		}

		else { // when uninitialized
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/**
					 * onestore iap initialize setup.
					 * "use_onestore_release_server" bool 값으로 결제 서버 변경
					 * 1) true  : release
					 * 2) false : development
					 */
					mIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());
					
					Logger.d(TAG + " : startIabService : mIapPlugin : " + mIapPlugin);
					// A null plugin reports code 6 and leaves the service uninitialized, so the
					// next call tries again.
					if (mIapPlugin == null) {
						initListener.fail(new IabResult(6, "BILLING_RESPONSE_RESULT_ERROR", mActivity));
						sInitialized = false;
						
					} else {
						initListener.success(new IabResult(0, "", mActivity));
						sInitialized = true;
					}
				}
			});
		}
	}

	@Override
	public void stopIabService(IIabCallback.OnInitListener initListener) {
		Logger.d(TAG + " : stopIabService : sInitialized : " + sInitialized);
		// initListener is never called here; the flag is reset even when no plugin existed.
		if (mIapPlugin != null)
			mIapPlugin.exit();
		mIapPlugin = null;
		sInitialized = false;
	}

	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		startIabService(new IIabCallback.OnInitListener() {
			
			@Override
			public void success(IabResult result) {
				
				// Every command callback reports its failures through this static listener. Each
				// query or consume replaces it.
				mQueryInventoryListener = queryInventoryListener;
				
				Logger.d(TAG + " queryInventoryAsync success : IabResult :" + result);
				
				// moreSkus must be non-null. The ids are copied into mProductIds, though the
				// product-info command built from them takes only the app id.
				final int size = moreSkus.size();
				mProductIds = new String[size];
				for (int i = 0; i < size; i++) {
					mProductIds[i] = moreSkus.get(i);
				}
				
				Logger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);
				// The action is empty because only the property-change command uses one.
				onestoreSendCommand(COMMAND_METHOD_REQUEST_PRODUCT_INFO, "");
			}
			
			@Override
			public void fail(IabResult result) {
				Logger.d(TAG + " queryInventoryAsync fail : IabResult :" + result);
				// Any init failure is reported as code 3, dropping the init result's own code.
				queryInventoryListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", mActivity));
			}
		});
	}

	@Override
	public void launchPurchaseFlow(Activity activity, final JoypleInAppItem itemInfo, final String extraData, final IIabCallback.OnPurchaseListener purchaseListener) {
		final String sku = itemInfo.getProductId();
		final String itemType = itemInfo.getItemType();
		// The activity argument is not used; mActivity from the constructor is used for all
		// results.
		launchPurchaseFlow(sku, itemType, purchaseListener, extraData);
	}

	public void launchPurchaseFlow(final String sku, final String itemType, final IIabCallback.OnPurchaseListener purchaseListener, final String extraData) {

		Logger.d(TAG + "launchPurchaseFlow sku =" + sku);
		Logger.d(TAG + "launchPurchaseFlow extraData =" + extraData);

		startIabService(new IIabCallback.OnInitListener() {

			@Override
			public void success(IabResult result) {
				// onestoreSendPayment returns once the request is sent and the purchase result
				// comes later through purchaseListener, so the code logged next is from an earlier
				// payment, if any.
				onestoreSendPayment(sku, itemType, extraData, result, purchaseListener);
				Logger.d(TAG + "launchPurchaseFlow sendPaymentResCode =" + sendPaymentResCode);
			}

			@Override
			public void fail(IabResult result) {
				purchaseListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", mActivity));
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false: replies come through plugin callbacks, not through activity results.
		return false;
	}

	public void consume(IabPurchase itemInfo) {
	}

	@Override
	public void consume(final List<IabPurchase> skus, final IIabCallback.OnConsumeListener consumeListener) {

		startIabService(new IIabCallback.OnInitListener() {
			
			@Override
			public void success(IabResult result) {
				Logger.d(TAG + " consume success : IabResult :" + result);
				
				// Only the product ids are kept; nothing else in each IabPurchase is sent to the
				// store.
				final int size = skus.size();
				mProductIds = new String[size];
				for (int i = 0; i < size; i++) {
					mProductIds[i] = skus.get(i).getProductId();
				}
				
				Logger.d(TAG + " consume success : mProductIds :" + mProductIds);
				
				// The store's answer is reported by onestoreSendCommand; a failure reports a null
				// purchase list.
				mConsumeListener = consumeListener;
				// success is left empty because a consume reply is handled by the property-change
				// branch in onestoreSendCommand, not through this listener.
				mQueryInventoryListener = new IIabCallback.OnQueryInventoryListener() {
					@Override
					public void success(IabInventory inventory) {
					}

					@Override
					public void fail(IabResult failure) {
						final ArrayList<IabResult> results = new ArrayList<IabResult>();
						results.add(failure);
						consumeListener.OnConsumeFinishedListener(null, results);
					}
				};
				// Sends a property change with the subtract-points action for every id gathered
				// above.
				onestoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES, COMMAND_ACTION_SUBTRACT_POINTS);
			}
			
			@Override
			public void fail(IabResult result) {
				
				Logger.d(TAG + " consume fail : IabResult :" + result);
				
				final ArrayList<IabResult> results = new ArrayList<IabResult>();
				results.add(result);
				// The init failure is reported with its own code, unlike queryInventoryAsync,
				// which replaces it with 3.
				consumeListener.OnConsumeFinishedListener(null, results);
			}
		});
	}

	@Override
	public void callThirdpartyAPI(Activity activity) {
	}

	private void iabPluginExit() {
		// With no plugin this does nothing, so a second call after the same payment has no effect.
		if (mIapPlugin != null) {
			mIapPlugin.exit();
			mIapPlugin = null;
			sInitialized = false;
		}
	}
	
	/**
	 * iabplugin mode, "release" or "development".
	 * @return mode
	 */
	private String getIabPluginMode() {
		boolean useReleaseServer = mActivity.getResources().getBoolean(JR.bool("use_onestore_release_server"));
		return useReleaseServer ? "release" : "development";
	}
	
	/**
	 * Null or empty name, tid and bpinfo are each written as an empty string, so every key is
	 * present in the built parameters.
	 */
	private String makePaymentRequestParams(final String productId, final String productName, final String tid, final String bpinfo) {
		ParamsBuilder pb = new ParamsBuilder();
		pb.put("appid", mAppId).put("product_id", productId);
		if (!TextUtils.isEmpty(productName)) {
			pb.put("product_name", productName);
		} else {
			pb.put("product_name", "");
		}
		if (!TextUtils.isEmpty(tid)) {
			pb.put("tid", tid);
		} else {
			pb.put("tid", "");
		}
		if(!TextUtils.isEmpty(bpinfo)) {
			pb.put("bpinfo", bpinfo);
		} else {
			pb.put("bpinfo", "");
		}

		return pb.build();
	}
	
	private String makeCommandRequestParams(final String mMethodParam, final String mActionParam) {
		
		// Picks the builder call whose Command method name equals mMethodParam; any other name
		// yields null. The action is used only for property change, and each branch except product
		// info reads mProductIds, so it must be set first.
		return (Command.request_product_info.method().equals(mMethodParam)) ? mBuilder.requestProductInfo(mAppId) :
			   (Command.request_purchase_history.method().equals(mMethodParam)) ? mBuilder.requestPurchaseHistory(mAppId, mProductIds) :
			   (Command.change_product_properties.method().equals(mMethodParam)) ? mBuilder.chnageProductProperties(mAppId, mActionParam, mProductIds) :
			   (Command.check_purchasability.method().equals(mMethodParam)) ? mBuilder.checkPurchasability(mAppId, mProductIds) : null;
	}

	private void onestoreSendPayment(final String sku, final String itemType, final String extraData, IabResult result, final IIabCallback.OnPurchaseListener purchaseListener) {
		// extraData travels as the payment's tid and is also stored as the last field of the
		// resulting purchase.
		PaymentParams params = new PaymentParams.Builder(mAppId, sku).addTid(extraData).build();
		String mRequestId = mIapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {
				// Only a non-null reply with content is parsed; otherwise -2011 is reported and
				// the plugin is kept.
				if (null != data && data.getContentLength() > 0) {
					Response resData = ConverterFactory.getConverter().fromJson(data.getContentToString());
					if (resData == null) { // 예외케이스 (resData 데이터 유효성이 상이한 경우)
						Logger.d(TAG + " launchPurchaseFlow : invaild response data");
						purchaseListener.fail(new IabResult(-2012, "ONESTORE_INVAILD_RESPONSE_DATA", mActivity));
					} else { 
						// The purchase is built from the first product in the reply, so the reply
						// must list at least one.
						if (resData.result.code.equals(RESPONSE_SUCCESS_CODE)) { 
							Logger.d(TAG + " launchPurchaseFlow : response.result.txid : " + resData.result.txid);
							Logger.d(TAG + " launchPurchaseFlow : response.result.receipt : " + resData.result.receipt);
							
							paymentPurchase = new IabPurchase(resData.result.product.get(0).kind, resData.result.product.get(0).id , resData.identifier, resData.result.txid, resData.result.receipt, extraData);
							Logger.d(TAG + " onestoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);
							purchaseListener.success(paymentPurchase);
						} else {
							Logger.d(TAG + " launchPurchaseFlow : response.result.code : " + resData.result.code);
							
							// The code text must be numeric or parseInt throws. For example "9100"
							// is reported as 1 with the store's message; other codes pass through
							// unchanged.
							sendPaymentResCode = Integer.parseInt(resData.result.code);
							sendPaymentResMsg = resData.result.message;
							
							if(sendPaymentResCode == 9100)
								sendPaymentResCode = 1;
							purchaseListener.fail(new IabResult(sendPaymentResCode, sendPaymentResMsg, mActivity));
						}
						
						// Reached after any parsed reply, success or failure, so the next payment
						// builds a new plugin.
						iabPluginExit();
					}
				} else {
					Logger.d(TAG + " launchPurchaseFlow : Unusual error case");
					purchaseListener.fail(new IabResult(-2011, "ONESTORE_UNUSUAL_ERROR_CASE", mActivity));
				}
			}
			@Override
			public void onError(String reqid, String errcode, String errmsg) {

				Logger.d(TAG + " launchPurchaseFlow onError() identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);

				// Codes -1 to -6 shift by 2200 and codes below -6 by 2000, while zero and positive
				// codes stay as they are. For example -3 becomes -2203 and -8 becomes -2008.
				sendCommandResCode = Integer.parseInt(errcode);
				if (sendCommandResCode <= -1 && -7 < sendCommandResCode)
					sendCommandResCode -= 2200; 
				else if(sendCommandResCode < -6)
					sendCommandResCode -= 2000;

				sendPaymentResMsg = errmsg;
				// Only mapped codes strictly between -2207 and -2000 are reported as they stand;
				// anything else, such as an unshifted 5 or -300 mapped to -2300, is reported as
				// -2000 with the store's message.
				if(!(-2207 < sendCommandResCode && sendCommandResCode < -2000)){
					purchaseListener.fail(new IabResult(-2000, sendPaymentResMsg, mActivity));
				}else{
					purchaseListener.fail(new IabResult(sendCommandResCode, sendPaymentResMsg, mActivity));
				}
				iabPluginExit();
			}
		}, params);

		// A null request id is reported as -2013 and the plugin is exited at once.
		if(null == mRequestId) {
			Logger.d(TAG + " launchPurchaseFlow Bundle req null");
			purchaseListener.fail(new IabResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", mActivity));
			iabPluginExit();
		} else {
			Logger.d(TAG + " launchPurchaseFlow mRequestId : " + mRequestId);
		}
	}

	private void onestoreSendCommand(final String mMethodParam, final String mActionParam) {
		
		final String json = makeCommandRequestParams(mMethodParam, mActionParam);
		
		Logger.d(TAG + " onestoreSendCommand : json :" + json);
		
		// Without a plugin nothing is sent and -2000 goes to the static listener, which by then is
		// the caller's own listener or consume's wrapper.
		if (mIapPlugin == null) {
			mQueryInventoryListener.fail(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR(IapPlugin null)", mActivity));
		} else {
			
			Bundle req = mIapPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
				@Override
				public void onResponse(IapResponse data) {
					if (data == null || data.getContentLength() == 0 ) { // 예외케이스 (응답 데이터가 없는 경우)
						Logger.d(TAG + " launchPurchaseFlow : Unusual error case");
						sendCommandResCode = -2011;
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE", mActivity));
					} else {
						Response resData = ConverterFactory.getConverter().fromJson(data.getContentToString());
						if (resData == null) { // 예외케이스 (resData 데이터 유효성이 상이한 경우)
							Logger.d(TAG + " onestoreSendCommand : invaild response data");
							sendCommandResCode = -2012;
							mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA", mActivity));
						} else {

							// Only "0000" counts as success; every other code goes to the static
							// listener.
							if (resData.result.code.equals(RESPONSE_SUCCESS_CODE)) { 

								if (mMethodParam.equals(COMMAND_METHOD_REQUEST_PRODUCT_INFO)) {
									
									iabInventory = new IabInventory();
									
									for (Response.Product product: resData.result.product) {
										
										// Only consumables with validity 0 enter the inventory; a
										// reply listing none still yields an empty inventory that
										// is reported as success.
										if (product.validity == 0 && "consumable".equals(product.kind)) {
											IabSkuDetails iabSkuDetail = new IabSkuDetails(product.type, product.id, product.name, product.kind, "" + product.price, product.validity);
											iabInventory.addSkuDetails(iabSkuDetail);
										}
									}
									
								} else if (mMethodParam.equals(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES)) {
									// A successful property change returns here. It stores the
									// purchase and reports it to the consume listener.
									consumePurchase = new IabPurchase(resData.result.product.get(0).kind, resData.result.product.get(0).id , "", "", "", "");
									final ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
									purchases.add(consumePurchase);
									final ArrayList<IabResult> results = new ArrayList<IabResult>();
									results.add(new IabResult(0, "", mActivity));
									mConsumeListener.OnConsumeFinishedListener(purchases, results);
									// Returning here skips the inventory step below, so the query
									// listener is not called for a successful consume.
									return;
								}
								
								// Reached for product info and for any other successful command
								// except property change.
								sendCommandResCode = 1;
								sendCommandResMsg = resData.result.message;

								// Null only if no product-info reply has succeeded on this
								// instance yet.
								if (iabInventory == null) {
									mQueryInventoryListener.fail(new IabResult(-2000, "ONESTORE_DEFAULT_ERROR", mActivity));
								} else {
									Logger.d(TAG + " onestoreSendCommand queryInventoryAsync success : sendCommandResCode :" + sendCommandResCode);
									Logger.d(TAG + " onestoreSendCommand success json data ::" + data.getContentToString());
									mQueryInventoryListener.success(iabInventory);
								}
								
							} else {
								Logger.d(TAG + " onestoreSendCommand : response.result.code : " + resData.result.code);
								// A non-numeric code makes parseInt throw inside the callback.
								sendCommandResCode = Integer.parseInt(resData.result.code);
								sendCommandResMsg = resData.result.message;
								mQueryInventoryListener.fail(new IabResult(sendCommandResCode, sendCommandResMsg, mActivity));
							}
						}
					}
				}

				@Override
				public void onError(String reqid, String errcode, String errmsg) {

					Logger.d(TAG + " onestoreSendCommand : error : onError() identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);

					// errcode must be numeric text or parseInt throws; unlike the payment path, no
					// code is left unshifted.
					sendCommandResCode = Integer.parseInt(errcode);
					// Codes from -1 to -6 shift by 2200. All other codes, including zero and
					// positive ones, shift by 2000. For example, -11 becomes -2011, and 0 becomes
					// -2000.
					if (sendCommandResCode <= -1 && -7 < sendCommandResCode)
						sendCommandResCode -= 2200;
					else
						sendCommandResCode -= 2000;

					sendCommandResMsg = errmsg;

					// The four codes that this method also raises itself get the same fixed
					// messages; for example errcode "-12" becomes -2012 and is reported as invalid
					// response data. Other codes keep the store's message.
					if(sendCommandResCode == -2011){
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE", mActivity));
					}else if(sendCommandResCode == -2012){
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA", mActivity));
					}else if(sendCommandResCode == -2013){
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", mActivity));
					}else if(sendCommandResCode == -2014){
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", mActivity));
					}else{
						mQueryInventoryListener.fail(new IabResult(sendCommandResCode, sendCommandResMsg, mActivity));
					}

				}
			});
			
			// A null bundle is reported as -2013 to the static listener.
			if (req == null) {
				Logger.d(TAG + " onestoreSendCommand : req == null");
				sendCommandResCode = -2013;
				mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL", mActivity));
			} else {
				
				// The request id is read from the "req.id" key of the returned bundle; null or
				// empty is reported as -2014.
				final String mRequestId = req.getString("req.id");
				
				if (mRequestId == null || mRequestId.length() == 0) {
					Logger.d(TAG + " onestoreSendCommand : id null");
					sendCommandResCode = -2014;
					mQueryInventoryListener.fail(new IabResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL", mActivity));
				} else {
					Logger.d(TAG + " onestoreSendCommand : mRequestId :" + mRequestId);
					Logger.d(TAG + " onestoreSendCommand : resCodeStr :" + req.get("req.rescode"));
					Logger.d(TAG + " onestoreSendCommand : ResMsg :" + req.getString("req.resmsg"));
				}
			}
		}	
	}
}
