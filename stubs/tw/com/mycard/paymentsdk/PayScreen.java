// Stand-in for MyCard's payment SDK (tw.com.mycard.paymentsdk; no reachable registry serves it):
// the payment screen MyCardSDK starts. It answers unpaid (RESULT_CANCELED) unless a test's own
// call (payNext) sets the next payment to pay; then it answers RESULT_OK with the JSON result in
// Config.PaySDK_Result, built from the auth code it got. The stand-in payment server issues auth
// codes as "AUTH-" + payment key, so the trade sequence (facTradeSeq) is that payment key; any
// other auth code is refused (returnCode "0"). Robolectric starts no other activity: a run builds
// this screen from the started intent (Robolectric.buildActivity) and hands its result on.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class PayScreen extends Activity {

    public static final String EXTRA_TEST_MODE = "testMode";
    public static final String EXTRA_AUTH_CODE = "authCode";
    private static final String AUTH_PREFIX = "AUTH-";

    private static boolean payNext;
    private static int tradeSeq;

    /** Lets the next payment pay. */
    public static synchronized void payNext() {
        payNext = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (PayScreen.class) {
            if (!payNext) {
                setResult(RESULT_CANCELED);
            } else {
                payNext = false;
                String authCode = getIntent().getStringExtra(EXTRA_AUTH_CODE);
                JSONObject result = new JSONObject();
                try {
                    if (authCode == null || !authCode.startsWith(AUTH_PREFIX)) {
                        result.put("returnCode", "0");
                        result.put("returnMsg", "AuthCode error");
                        result.put("payResult", "0");
                    } else {
                        result.put("returnCode", "1");
                        result.put("returnMsg", "Success");
                        result.put("payResult", "3");
                        result.put("facTradeSeq", authCode.substring(AUTH_PREFIX.length()));
                        result.put("myCardTradeNO", "MC" + System.currentTimeMillis() + (++tradeSeq));
                        result.put("paymentType", "INGAME");
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                setResult(RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result.toString()));
            }
        }
        finish();
    }
}
