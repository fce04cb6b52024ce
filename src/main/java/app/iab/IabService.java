/*
 * Declares the calls each payment backend provides. Each call reports through its callback, and
 * handleActivityResult returns whether that backend handled the result.
 */
package app.iab;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IabService {

    void consumeAsync(List<Purchase> purchases,  ConsumeCallback callback);

    void queryInventoryAsync(
            boolean querySkuDetails,
            List<String> moreSkus,
            QueryInventoryCallback callback
            );

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void launchPurchaseFlow(
            Activity act,
            PurchaseRequest request,
            String extraData,
            PurchaseListener listener
    );

    void setup(SetupCallback callback);
}
