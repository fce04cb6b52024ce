/*
 * Defines the in-app billing operations a store back end provides: start and stop, inventory
 * query, purchase, activity-result handling and consumption, each reporting through IIabCallback
 * listeners.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IIabService
{
	boolean isIabServiceInitialized();

	void startIabService(IIabCallback.OnInitListener iabListener);

	void stopIabService();

	void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener);

	void launchPurchaseFlow(Activity act, JoypleInAppItem item, String devPayload, IIabCallback.OnPurchaseListener purchaseListener);

	/**
	 * Returns whether the service handled the activity result.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener iabConsumeListener);
}
