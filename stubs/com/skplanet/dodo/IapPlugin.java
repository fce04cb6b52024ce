// Stand-in for ONE store's v4 IAP plug-in (com.skplanet.dodo.IapPlugin), with the members that
// app.iab.OneStoreService calls. It answers each request once, posted to the main looper, from the
// product list the run sets with setProduct: request_product_info lists every product; the other
// commands answer the products named in param.product_id (result code 0000) or "1001" if one is
// unknown. A payment answers unpaid (ONE store's user-cancel code 9100) unless a test's own call
// setPay(true) sets it to pay; a paid answer carries a new txid and receipt. failNext(code, msg)
// makes the next request answer through onError, as the plug-in does for its own failures. Requests
// after exit() are refused (null).
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    public static final String USER_CANCEL = "9100";
    public static final String UNKNOWN_PRODUCT = "1001";

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<String> commands = new ArrayList<>();
    private static final List<PaymentParams> payments = new ArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static boolean pay;
    private static String[] nextError;

    private final String environment;
    private boolean exited;

    private IapPlugin(Context context, String environment) {
        this.environment = environment;
    }

    /** Clears products, recorded requests, the pay switch and a pending failNext. */
    public static synchronized void reset() {
        products.clear();
        commands.clear();
        payments.clear();
        pay = false;
        nextError = null;
    }

    public static synchronized void setProduct(String id, String name, String kind, String type, int price, int validity) {
        try {
            products.put(id, new JSONObject().put("id", id).put("name", name).put("kind", kind).put("type", type)
                    .put("price", price).put("validity", validity));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void setPay(boolean value) {
        pay = value;
    }

    public static synchronized void failNext(String errcode, String errmsg) {
        nextError = new String[]{errcode, errmsg};
    }

    /** The command JSON of each accepted sendCommandRequest, in order. */
    public static synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The params of each accepted sendPaymentRequest, in order. */
    public static synchronized List<PaymentParams> payments() {
        return new ArrayList<>(payments);
    }

    public static IapPlugin getPlugin(Context context, String environment) {
        return new IapPlugin(context, environment);
    }

    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        JSONObject result;
        synchronized (IapPlugin.class) {
            if (exited) {
                return null;
            }
            commands.add(json);
            JSONObject param = request.optJSONObject("param");
            JSONArray named = param == null ? null : param.optJSONArray("product_id");
            if ("request_product_info".equals(request.optString("method"))) {
                result = ok(new JSONArray(products.values()));
            } else {
                result = named(named);
            }
        }
        String id = answer(callback, result);
        Bundle req = new Bundle();
        req.putString("req.id", id);
        req.putString("req.rescode", "0");
        req.putString("req.resmsg", "");
        return req;
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        JSONObject result;
        synchronized (IapPlugin.class) {
            if (exited) {
                return null;
            }
            payments.add(params);
            if (!pay) {
                result = resultOf(USER_CANCEL, "user cancelled the payment");
            } else {
                result = named(new JSONArray().put(params.getProductId()));
                if (result.has("product")) {
                    put(result, "txid", "TX" + UUID.randomUUID().toString().replace("-", ""));
                    put(result, "receipt", environment + ":" + params.getAppId() + ":" + params.getProductId() + ":" + params.getTid());
                }
            }
        }
        return answer(callback, result);
    }

    public void exit() {
        synchronized (IapPlugin.class) {
            exited = true;
        }
    }

    private static JSONObject named(JSONArray named) {
        JSONArray found = new JSONArray();
        for (int i = 0; named != null && i < named.length(); i++) {
            JSONObject product = products.get(named.optString(i));
            if (product == null) {
                return resultOf(UNKNOWN_PRODUCT, "unknown product " + named.optString(i));
            }
            found.put(product);
        }
        return ok(found);
    }

    private static JSONObject ok(JSONArray list) {
        JSONObject result = resultOf("0000", "success");
        put(result, "product", list);
        return result;
    }

    private static JSONObject resultOf(String code, String message) {
        JSONObject result = new JSONObject();
        put(result, "code", code);
        put(result, "message", message);
        return result;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts the answer (or the pending failNext error) to the main looper; returns the request id. */
    private static String answer(final RequestCallback callback, JSONObject result) {
        final String id = "REQ" + ids.incrementAndGet();
        final String[] error;
        synchronized (IapPlugin.class) {
            error = nextError;
            nextError = null;
        }
        JSONObject response = new JSONObject();
        put(response, "identifier", id);
        put(response, "result", result);
        final IapResponse data = new IapResponse(response.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(id, error[0], error[1]);
                } else {
                    callback.onResponse(data);
                }
            }
        });
        return id;
    }
}
