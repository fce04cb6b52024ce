/*
 * Parses the plug-in's answer text into a Response through one shared Converter. fromJson reads
 * the identifier and the result fields, then adds one Product per element of the result's product
 * array. Any missing required part makes the whole parse return null.
 */
package tstoreutil.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tstoreutil.pdu.Response;

/**
 * Turns the plug-in's answer text into a Response.
 */
public class ConverterFactory {
    /**
     * Converter keeps no state, so this one instance serves every caller.
     */
    private static final Converter converter = new Converter();

    public static Converter getConverter() {
        return converter;
    }

    public static class Converter {
        /**
         * Returns null when the text is not JSON or has no result code.
         */
        public Response fromJson(String json) {
            try {
                JSONObject root = new JSONObject(json);
                // A missing "result" object throws here, so the answer is treated as unparsable.
                JSONObject result = root.getJSONObject("result");
                Response response = new Response();
                response.identifier = root.optString("identifier");
                // code is the only required result field; message, txid, receipt and the
                // identifier use optString and become "" when absent, never null.
                response.result.code = result.getString("code");
                response.result.message = result.optString("message");
                response.result.txid = result.optString("txid");
                response.result.receipt = result.optString("receipt");
                JSONArray products = result.optJSONArray("product");
                // A missing or non-array "product" leaves the product list empty instead of
                // failing.
                for (int i = 0; products != null && i < products.length(); i++) {
                    // An element that is not an object throws and discards the whole response, not
                    // only that product.
                    JSONObject item = products.getJSONObject(i);
                    Response.Product product = new Response.Product();
                    product.kind = item.optString("kind");
                    product.id = item.optString("id");
                    product.name = item.optString("name");
                    product.type = item.optString("type");
                    // optInt gives 0 when price or validity is missing or cannot be read as a
                    // number.
                    product.price = item.optInt("price");
                    product.validity = item.optInt("validity");
                    response.result.product.add(product);
                }
                return response;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
