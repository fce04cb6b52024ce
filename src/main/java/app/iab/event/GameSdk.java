/*
 * Static entry point for the SDK. initialize sets the log level, keeps an application context,
 * configures StoreManager with the store type and keys, and initializes DeviceInfo. The getters
 * for app key, code, store type, channel code and refresh support read from StoreManager. Those
 * that read the channel need initialize to have run first, since the channel is only created
 * there. sendLog posts key-value data with device fields added, and its response goes through
 * ApiResponseHandler.
 */
package app.iab.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import app.iab.event.StoreManager.StoreType;
import network.ApiExecutor;
import network.ApiRequest;
import network.ContentType;
import network.HttpMethod;
import util.DeviceInfo;
import util.IabLog;

public class GameSdk {


    /**
     * Set once by initAppContext and read by ResourceUtil for resource lookups; volatile, so other
     * threads see the write.
     */
    public static volatile Context appContext;

    private static String sessionId = "";
    private static boolean enabled = true;


    /**
     * Looks up a private preferences file on each call; this file is separate from the one
     * LoginPreferences uses.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.galvano.platform.pref",Context.MODE_PRIVATE);
    }

    public static void initialize(final Context context, String appKey, int code, StoreType storeType, LogLevel logLevel) {
        Log.i("[Examplesoft]", "EXAMPLESOFT AOS SDK VERSION : 1.9.8.1");
        applyLogLevel(logLevel);
        // The context is stored before StoreManager.init and DeviceInfo.init run; ResourceUtil
        // returns -1 until it is set.
        getInstance().initAppContext(context);
        StoreManager.getInstance().init(code, StoreManager.Platform.GALVANO, storeType, appKey, context);
        DeviceInfo.getInstance().init(context);

    }

    public static String getAppKey() {
        return StoreManager.getInstance().getAppKey();
    }

    public static int getCode() {
        return StoreManager.getInstance().getCode();
    }

    private static GameSdk getInstance() {
        return Holder.instance;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static StoreType getStoreType() {
        return StoreManager.getInstance().getStoreType();
    }

    public static int getChannelCode() {
        return StoreManager.getInstance().getChannelCode();
    }

    public static boolean canRefresh() {
        return StoreManager.getInstance().canRefresh();
    }

    public static Context getContext() {
        return GameSdk.appContext;
    }

    private void initAppContext(Context context) {
        IabLog.debug("[Examplesoft]applicationContext start");
        // Only the first non-null context is kept; later initialize calls leave it unchanged.
        if (context != null && GameSdk.appContext == null) {
            final Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                IabLog.debug("[Examplesoft]applicationContext not null");
            } else {
                IabLog.debug("[Examplesoft]applicationContext is null");
            }
            // Prefers the application context, which outlives the context passed in; falls back to
            // the given context when it is null.
            GameSdk.appContext = applicationContext != null ? applicationContext : context;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void sendLog(Map<String, String> data) {
        ApiRequest.ApiRequestBuilder builder = new ApiRequest.ApiRequestBuilder("https://logs.example/clients")
                .setMethod(HttpMethod.POST).setEnabled(true).setContentType(ContentType.JSON)
                .addParameter("stage", "live")
                .addParameter("device_os_type", "Android")
                .addParameter("device_model", DeviceInfo.getInstance().getDeviceModel());
        // The caller's entries are added after the fixed device fields.
        for (String key : data.keySet()) {
            builder.addParameter(key, data.get(key));
        }

        // The callbacks ignore the outcome, but a successful response is still broadcast as
        // GLOBAL_ACCESS_BRANCH through EventDispatcher.
        new ApiExecutor(builder).execute(new ApiResponseHandler(new EventType[]{EventType.GLOBAL_ACCESS_BRANCH, EventType.GLOBAL_ACCESS_BRANCH_FAILED}, new ApiCallback() {
            @Override
            public void onSuccess(EventType eventType, JSONObject result) {

            }

            @Override
            public void onFailure(EventType eventType, int errorCode, String message) {

            }

        }));

    }

    public static void applyLogLevel(LogLevel level) {
        LogManager.setLevel(level);
    }

    private static final class Holder {
        public static final GameSdk instance = new GameSdk();
    }
}
