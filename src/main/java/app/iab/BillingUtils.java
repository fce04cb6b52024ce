/*
 * Keeps a small local map from payment key to order id in the SDK preferences. The map is stored
 * under local_save_payinfo as a JSON array string of objects with payment_key and order_id.
 * saveLocalPayInfo inserts or replaces the entry for a key, and getLocalPayInfo looks it up. Both
 * do nothing for a null or empty key.
 */
package app.iab;

import android.content.Context;
import android.content.SharedPreferences;

import app.iab.event.GameSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.IabLog;

public class BillingUtils {

    public static KeyValuePair getLocalPayInfo(Context context, String paymentKey) {

        // Returns null for a null or empty key, an empty store, or no matching entry. A stored
        // string that fails to parse, or an entry lacking either field, also ends with null
        // because the JSONException is swallowed.
        if (paymentKey != null && paymentKey.length() > 0) {

            SharedPreferences settings = GameSdk.getPreferences(context);
            String localPayInfo = settings.getString("local_save_payinfo", "");

            if (localPayInfo.length() == 0) {
                return null;
            }
            IabLog.log("[BillingUtils] localPayInfo : " + localPayInfo);

            try {
                JSONArray localPayArray = new JSONArray(localPayInfo);
                // The scan runs from the newest entry backwards, so if a key appears twice the
                // later one wins.
                for (int i = localPayArray.length() - 1; i >= 0; i--) {
                    JSONObject payObj = localPayArray.optJSONObject(i);

                    if (payObj != null) {
                        String currentPaymentKey = payObj.getString("payment_key");

                        if (currentPaymentKey.equals(paymentKey)) {
                            String orderId = payObj.getString("order_id");
                            return new KeyValuePair(currentPaymentKey, orderId);
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }

        return null;
    }

    public static void saveLocalPayInfo(Context context, String paymentKey, String orderId) {

        if (paymentKey != null && paymentKey.length() > 0) {

            SharedPreferences settings = GameSdk.getPreferences(context);
            String localPayInfo = settings.getString("local_save_payinfo", "");

            JSONArray localPayArray = null;

            try {

                if (localPayInfo.length() != 0) {
                    localPayArray = new JSONArray(localPayInfo); // [{key1, key2}, {key1, key2}]

                    for (int i = localPayArray.length() - 1; i >= 0; i--) {
                        JSONObject payObj = localPayArray.optJSONObject(i);

                        if (payObj != null) {
                            String currentPaymentKey = payObj.getString("payment_key");
                            String currentOrderId = payObj.getString("order_id");

                            // The same key with the same order id means nothing to write. The same
                            // key with a new order id removes the old entry, and the new one is
                            // appended at the end. For example, [{A,1}] saved with (A,2) becomes
                            // [{A,2}].
                            if (currentPaymentKey.equals(paymentKey)) {
                                if (currentOrderId.equals(orderId)) {
                                    return;
                                } else {
                                    localPayArray.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    localPayArray = new JSONArray();
                }

                JSONObject newPayInfo = new JSONObject();
                newPayInfo.put("payment_key", paymentKey);
                newPayInfo.put("order_id", orderId);
                localPayArray.put(newPayInfo);
            } catch (JSONException e) {
               IabLog.log("[BillingUtils] exception: " + e);
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("local_save_payinfo", localPayArray.toString());

            // commit writes synchronously and blocks until the preference file is saved.
            editor.commit();
        }
    }
}
