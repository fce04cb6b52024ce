/*
 * Consumes the single purchase held by a ReceiptCallback through its handler's IabService2;
 * ReceiptCallback posts it to the UI thread.
 */
package app.iab;

import java.util.ArrayList;

class ConsumePurchaseRunnable implements Runnable
{
	final ReceiptCallback receiptCallback;
	ConsumePurchaseRunnable(ReceiptCallback receiptCallback)
	{
		this.receiptCallback = receiptCallback;
	}
	
	public void run() {
    	ArrayList<Purchase> purchases = new ArrayList<>();
    	purchases.add(receiptCallback.purchase);
		this.receiptCallback.handler.iabService.consumePurchases(purchases);
	}
}
