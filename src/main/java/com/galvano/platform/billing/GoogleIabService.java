/*
 * Bridges Google Play in-app billing, through IabHelper, to the IIabService callbacks used by the
 * billing layer. startIabService creates one helper and runs its setup; the other operations call
 * that helper, wrapping each IIabCallback listener in a private adapter that turns IabHelper
 * results into success, fail, cancelled or already-owned calls. When the helper is busy, its
 * IabAsyncInProgressException result goes through the same adapter, so the query and purchase
 * callers hear of it by callback. stopIabService disposes the helper and clears it, so a later
 * start builds a new one.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JR;
import com.galvano.platform.billing.googleutil.IabHelper;

import java.util.List;

class GoogleIabService implements IIabService
{
	private static final String TAG = "[GoogleIabService] ";

	/**
	 * Request code handed to IabHelper when a purchase is launched; the host's activity result
	 * reaches the helper through handleActivityResult.
	 */
	public static final int REQUEST_CODE_GOOGLE_PAYMENT = 9998;

	private Context mContext;

	/**
	 * Null until startIabService and again after stopIabService; queryInventoryAsync,
	 * launchPurchaseFlow and consume call it without a null check, so startIabService must come
	 * first.
	 */
	private IabHelper mIabHelper;

	public GoogleIabService(Context context) {
		mContext = context;
	}

	@Override
	public boolean isIabServiceInitialized() {
		// True as soon as the helper object exists, even while its asynchronous setup is still
		// pending.
		return mIabHelper != null;
	}

	@Override
	public void startIabService(IIabCallback.OnInitListener initListener) {
		this.startIabHelper(new OnIabSetupFinishedListener(initListener));
	}

	@Override
	public void stopIabService() {
		JoypleLogger.d(TAG + "Destroying helper.");
		if (mIabHelper != null)
		{
			mIabHelper.disposeWhenFinished();
			// Clearing the field lets a later startIabService build and set up a fresh helper.
			mIabHelper = null;
		}
	}

	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener)
	{
		try
		{
			// With no extra SKUs the plain overload is used; otherwise the same list is passed for
			// both SKU list arguments.
			if (moreSkus == null)
				mIabHelper.queryInventoryAsync(new OnQueryInventoryFinishedListener(queryInventoryListener));
			else
				mIabHelper.queryInventoryAsync(querySkuDetails, moreSkus, moreSkus, new OnQueryInventoryFinishedListener(queryInventoryListener));
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			// If another helper operation is running, the exception's result goes through a fresh
			// adapter, which reports it to the caller as a failure.
			OnQueryInventoryFinishedListener onQueryInventoryFinishedListener = new OnQueryInventoryFinishedListener(queryInventoryListener);
			onQueryInventoryFinishedListener.onQueryInventoryFinished(e.getResult(), null);
		}
	}

	@Override
	public void launchPurchaseFlow(Activity activity, JoypleInAppItem item, String extraData, IIabCallback.OnPurchaseListener purchaseListener)
	{
		try
		{
			mIabHelper.launchPurchaseFlow(activity, item.getProductId(), item.getItemType(), null, REQUEST_CODE_GOOGLE_PAYMENT, extraData, new OnIabPurchaseFinishedListener(
					purchaseListener));
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			// The in-progress result reaches the listener through the adapter, landing in fail
			// unless its code is 0, 1 or 7.
			OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new OnIabPurchaseFinishedListener(purchaseListener);
			onIabPurchaseFinishedListener.onIabPurchaseFinished(e.getResult(), null);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// 구글 인앱 처리 결과 반환
		boolean result = this.isIabServiceInitialized() && mIabHelper.handleActivityResult(requestCode, resultCode, data);
		// False when no helper exists; the && skips the helper call, so a stopped service does not
		// dereference null.
		return result;
	}

	@Override
	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
		try
		{
			mIabHelper.consumeAsync(purchases, new OnIabConsumeFinishedListener(consumeListener));
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
		}
	}

	private void startIabHelper(OnIabSetupFinishedListener onIabSetupFinishedListener) {
		if (this.isIabServiceInitialized())
		{
			JoypleLogger.d(TAG + "The helper is started. Just running the post start function.");

			if (onIabSetupFinishedListener != null && onIabSetupFinishedListener.getIabInitListener() != null)
			{
				// With a helper already present no second setup runs; the init listener gets
				// success with a result carrying code 7 and the message "Already owned".
				IabResult result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Already owned", mContext);
				onIabSetupFinishedListener.getIabInitListener().success(result);
			}
		}
		else
		{
			mIabHelper = new IabHelper(mContext);
			mIabHelper.startSetup(onIabSetupFinishedListener);
		}
	}

	private class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener
	{
		private IIabCallback.OnInitListener mIabInitListener;

		public IIabCallback.OnInitListener getIabInitListener() {
			return mIabInitListener;
		}

		public OnIabSetupFinishedListener(IIabCallback.OnInitListener iabListener)
		{
			mIabInitListener = iabListener;
		}

		public void onIabSetupFinished(IabResult result)
		{
			JoypleLogger.d(TAG + "IAB helper Setup finished. result %s", result.mMessage);
			if (result.isFailure())
			{
				if (mIabInitListener != null)
					mIabInitListener.fail(result);
			}
			else
			{
				if (mIabInitListener != null)
					mIabInitListener.success(result);
			}
		}
	}

	private class OnQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
	{
		private IIabCallback.OnQueryInventoryListener mQueryInventoryListener;

		public OnQueryInventoryFinishedListener(IIabCallback.OnQueryInventoryListener queryInventoryListener)
		{
			this.mQueryInventoryListener = queryInventoryListener;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, IabInventory inventory)
		{
			JoypleLogger.d(TAG + "Query inventory succeeded");

			// Any non-OK code or a missing listener takes this branch; with no listener nothing is
			// reported.
			if (result.getResponse() != IabResult.BILLING_RESPONSE_RESULT_OK || mQueryInventoryListener == null)
			{
				JoypleLogger.d(TAG + "Wither mQueryInventoryListener==null OR Query inventory error: " + result.getMessage());
				if (mQueryInventoryListener != null)
				{
					if (result.getResponse() == IabResult.BILLING_NOT_CONNECT_MARKET)
					{
						mQueryInventoryListener.fail(result);
					}
					else
					{
						// Every failure except code 15 is replaced by code -3118 with the
						// localized restart message; because -3118 is below -2000, IabResult keeps
						// that message without appending a code description.
						mQueryInventoryListener.fail(new IabResult(IabResult.BILLING_ERROR_INVAILD_ITEM,
								mContext.getResources().getString(JR.string("errorui_iab_purchase_restart_label_title")), mContext));
					}
				}
			}
			else
			{
				mQueryInventoryListener.success(inventory);
			}
		}
	}

	private class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
	{
		private IIabCallback.OnPurchaseListener mPurchaseListener;

		public OnIabPurchaseFinishedListener(IIabCallback.OnPurchaseListener purchaseListener)
		{
			mPurchaseListener = purchaseListener;
		}

		public void onIabPurchaseFinished(IabResult result, IabPurchase info)
		{
			JoypleLogger.d(TAG + "Purchase Finished");
			final int response = result.getResponse();
			// Code 0 goes to success, 1 to cancelled with no purchase, 7 to alreadyOwned with the
			// helper's purchase, and every other code to fail with the original result.
			if (response == IabResult.BILLING_RESPONSE_RESULT_OK)
			{
				mPurchaseListener.success(info);
			}
			else if (response == IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED)
			{
				mPurchaseListener.cancelled(null);
			}
			else if (response == IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
			{
				mPurchaseListener.alreadyOwned(info);
			}
			else
			{
				mPurchaseListener.fail(result);
			}
		}
	}

	private class OnIabConsumeFinishedListener implements IabHelper.OnConsumeMultiFinishedListener
	{
		private IIabCallback.OnConsumeListener mConsumeListener;

		public OnIabConsumeFinishedListener(IIabCallback.OnConsumeListener consumeListener)
		{
			mConsumeListener = consumeListener;
		}

		@Override
		public void onConsumeMultiFinished(List<IabPurchase> purchases, List<IabResult> results) {
			JoypleLogger.d(TAG + "onConsumeMultiFinished");
			// Forwards both lists exactly as the helper supplied them.
			mConsumeListener.OnConsumeFinishedListener(purchases, results);
		}
	}
}
