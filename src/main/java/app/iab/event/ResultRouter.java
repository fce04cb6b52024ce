package app.iab.event;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes activity results to callbacks keyed by request code. startForResult registers the
 * callback before launching. Callbacks run only when dispatch is called with each result; dispatch
 * removes the match and runs it.
 */
public class ResultRouter {

    /**
     * Registering a request code again replaces the earlier callback; entries stay until
     * dispatched.
     */
    public static ConcurrentHashMap<Integer, ResultCallback> handlers = new ConcurrentHashMap<Integer, ResultCallback>();


    public static void startForResult(Activity activity, int requestCode, Intent intent, ResultCallback callback) {
        // Registered first, so a result arriving right after launch already finds its callback.
        register(requestCode,callback);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void register(int requestCode, ResultCallback callback) {
        handlers.put(requestCode, callback);
    }

    /**
     * Hands an activity result to the callback registered for its request code, once; false when
     * none is registered.
     */
    public static boolean dispatch(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = handlers.remove(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onResult(resultCode, data);
        return true;
    }

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
