/*
 * Runs Alipay payments behind the IabService interface. The constructor reads the app id and
 * signing key from the service config and decrypts them with the app key. setup switches the SDK
 * to sandbox when service_status is 1 and creates a Handler on the main looper. launchPurchaseFlow
 * signs an order, calls PayTask.payV2 on a new background thread, and posts an AlipayResult back
 * to that Handler. The Handler then turns the result into a Purchase or a failure for the
 * listener. setup must therefore run before any purchase so that the Handler exists. Inventory
 * queries return an empty Inventory, and consuming does nothing.
 */
package app.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.iab.alipay.AlipayOrder;
import app.iab.alipay.AlipayResult;
import app.iab.event.GameSdk;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.Decryptor;
import util.IabLog;

class AlipayIabService implements IabService {

    private Activity activity = null;
    private Handler handler = null;
    private String privateKey;
    /**
     * A value of 1 selects the SDK sandbox in setup. Any other value leaves the SDK environment as
     * it is.
     */
    private int serviceStatus;
    private String callbackUrl;
    private String appId;


    AlipayIabService(Activity act, JSONObject serviceConfig) {

        activity           = act;
        serviceStatus      = serviceConfig.optInt("service_status");
        callbackUrl        = serviceConfig.optString("callbackurl");
        appId              = serviceConfig.optString("appid");
        privateKey         = serviceConfig.optString("appsecret");

        // decrypt
        try {
            // If either call throws, the exception is only logged and the fields keep what they
            // hold at that point. So appId can end up decrypted while privateKey is still the raw
            // config text.
            appId       = Decryptor.decrypt(appId, GameSdk.getAppKey());
            privateKey  = Decryptor.decrypt(privateKey, GameSdk.getAppKey());
        } catch (Exception e) {
            IabLog.log("[AlipayIabService] exception: " + e);
        }

        IabLog.log("[AlipayIabService] mAppId : " + appId);
        // The key itself is masked, so only whether it is empty reaches the log.
        IabLog.log("[AlipayIabService] mPrivateKey : " + (TextUtils.isEmpty(privateKey) ? "empty" : "****"));
        IabLog.log("[AlipayIabService] mCallbackUrl : " + callbackUrl);
    }

    // start purchase flow
    @Override
    public void launchPurchaseFlow(Activity act, PurchaseRequest request, String extraData, final PurchaseListener listener){

        AlipayOrder.Builder orderBuilder = new AlipayOrder.Builder(
                appId,
                callbackUrl,
                extraData,
                request.getItemName(),
                request.getPrice()
        );

        // The signed order string is exactly what payV2 receives later. An empty result is treated
        // as a missing key and reported at once on the caller's thread, before any worker thread
        // starts.
        final String payInfo = orderBuilder.build().sign(privateKey);

        if (TextUtils.isEmpty(payInfo)) {
            listener.onPurchaseFailed(new IabResult(IabResult.ALIPAY_ERROR_PURCHASE_FAIL, "privateKey is null or empty, ", activity));
            return;
        }

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {

                PayTask alipay = new PayTask(activity);

                // payV2 is a blocking call, so it runs here on a worker thread. Its result map is
                // bundled with the request and listener so the main-thread handler has all it
                // needs.
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();

                msg.obj = new AlipayResult(request, result, listener);

                // The handler comes from setup and is bound to the main looper, so listener
                // callbacks run on the main thread.
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);

        payThread.start();
    }

    @Override
    public void setup(SetupCallback callback) {

        if (serviceStatus == 1) {
            IabLog.log("[AlipayIabService] Alipay SandBox Mode");
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }

        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Only payment threads post to this private handler, and each one sends an
                // AlipayResult as obj.
                AlipayResult resultInfo = (AlipayResult) msg.obj;

                IabLog.log("[AlipayIabService] resultInfo : " + resultInfo.toString());

                if (resultInfo.isSuccess()) {
                    try {
                        // Building the Purchase parses the result JSON. If that throws, the stack
                        // trace is printed and the listener hears neither success nor failure.
                        Purchase purchase = new Purchase(resultInfo);

                        if (resultInfo.getListener() != null) {
                            resultInfo.getListener().onPurchaseSucceeded(purchase);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (resultInfo.getListener() != null) {
                        // A failure keeps the SDK's own result code and message.
                        resultInfo.getListener().onPurchaseFailed(new IabResult(resultInfo.getResultCode(), resultInfo.getMessage(), activity));
                    }
                }
            }
        };


        // Tell client that set up successfully
        callback.onSetupSuccess(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", activity));
    }

    //쿼리 이예기 안해도 된다..
    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryCallback listener) {

        // Answers at once, on the caller's thread, with an empty Inventory. No SDK call is made.
        listener.onInventoryLoaded(new Inventory());
    }

    // No use
    @Override
    public void consumeAsync(List<Purchase> purchases, ConsumeCallback callback) {}

    // No use
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning false tells the caller this service did not handle the activity result.
        return false;
    }
}
