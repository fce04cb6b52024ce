/*
 * Builds the request JSON strings for the four plug-in commands. Each public method fixes the
 * command and which of action and product_id it passes, and the shared build puts them into a
 * param object under the command's method name.
 */
package request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import command.CommandType;

/**
 * Request JSON for the ONE store v4 plug-in's sendCommandRequest:
 * {"method": command, "param": {"appid": ..., "action": ..., "product_id": [...]}}; action and
 * product_id only where the command takes them.
 */
public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return build(CommandType.request_product_info, appId, null, null);
    }

    public String requestPurchaseHistory(String appId, String[] productIds) {
        return build(CommandType.request_purchase_history, appId, null, productIds);
    }

    public String changeProductProperties(String appId, String action, String[] productIds) {
        return build(CommandType.change_product_properties, appId, action, productIds);
    }

    public String checkPurchasability(String appId, String[] productIds) {
        return build(CommandType.check_purchasability, appId, null, productIds);
    }

    /**
     * A null action or productIds leaves that key out, so checkPurchasability("app", {"p1"}) gives
     * {"method":"check_purchasability","param":{"appid":"app","product_id":["p1"]}}, and
     * requestProductInfo sends appid alone. An empty array gives "product_id":[], and a null appId
     * drops "appid", because org.json removes null values.
     */
    private String build(CommandType command, String appId, String action, String[] productIds) {
        try {
            JSONObject param = new JSONObject().put("appid", appId);
            if (action != null) {
                param.put("action", action);
            }
            if (productIds != null) {
                param.put("product_id", new JSONArray(Arrays.asList(productIds)));
            }
            return new JSONObject().put("method", command.getCommand()).put("param", param).toString();
        } catch (JSONException e) {
            // A JSONException yields null rather than a string, so callers must check for null
            // before sending.
            return null;
        }
    }
}
