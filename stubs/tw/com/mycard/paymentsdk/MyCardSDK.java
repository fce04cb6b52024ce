// Stand-in for MyCard's payment SDK (tw.com.mycard.paymentsdk; no reachable registry serves it):
// StartPayActivityForResult starts the payment screen (PayScreen) for request code 9999.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {

    private static final int REQUEST_CODE = 9999;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean testMode, String[] authCodes) {
        Intent intent = new Intent(activity, PayScreen.class);
        intent.putExtra(PayScreen.EXTRA_TEST_MODE, testMode);
        intent.putExtra(PayScreen.EXTRA_AUTH_CODE, authCodes.length > 0 ? authCodes[0] : "");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
