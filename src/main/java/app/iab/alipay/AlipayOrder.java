/*
 * Builder gathers every request parameter in one TreeMap. Iteration is therefore in key order, so
 * the signed text and the returned order string list the pairs in the same sequence. build() must
 * run before sign(), because sign() only reads what build() stored; without it the pairs are empty
 * and only "&sign=..." would follow. Values enter the signed text raw and the order string
 * URL-encoded.
 */
package app.iab.alipay;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.IabLog;

/**
 * The order string for Alipay's app payment (method alipay.trade.app.pay): the request
 * parameters sorted by name, the business content (trade number, amount, subject) as JSON in
 * biz_content, signed SHA256withRSA (sign_type RSA2) with the merchant's PKCS8 private key.
 */
public class AlipayOrder {

    public static class Builder {

        private final String appId;
        private final String callbackUrl;
        private final String tid;
        private final String itemName;
        private final int price;
        /**
         * String keys sort in natural order, so "app_id" comes first, followed by "biz_content",
         * "charset" and so on, whatever order put() was called in.
         */
        private final Map<String, String> params = new TreeMap<>();

        public Builder(String appId, String callbackUrl, String tid, String itemName, int price) {
            this.appId = appId;
            this.callbackUrl = callbackUrl;
            this.tid = tid;
            this.itemName = itemName;
            this.price = price;
        }

        /** Fills the request parameters; empty values are left out, as Alipay signs none. */
        public Builder build() {
            JSONObject biz = new JSONObject();
            try {
                biz.put("out_trade_no", tid);
                // With Locale.US the decimal point is always a dot. An int price of 1990 becomes
                // "1990.00", because the int is cast to double before formatting.
                biz.put("total_amount", String.format(Locale.US, "%.2f", (double) price));
                biz.put("subject", itemName);
                biz.put("product_code", "QUICK_MSECURITY_PAY");
                biz.put("timeout_express", "30m");
            } catch (JSONException e) {
                IabLog.e("[AlipayOrder] biz_content: %s", e);
            }
            put("app_id", appId);
            put("biz_content", biz.toString());
            put("charset", "utf-8");
            put("format", "json");
            put("method", "alipay.trade.app.pay");
            put("notify_url", callbackUrl);
            put("sign_type", "RSA2");
            // SimpleDateFormat formats in the device's default time zone.
            put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            put("version", "1.0");
            return this;
        }

        private void put(String key, String value) {
            // TextUtils.isEmpty is true for null as well as "". An empty callbackUrl therefore
            // leaves notify_url out of both the signed text and the order string.
            if (!TextUtils.isEmpty(value)) {
                params.put(key, value);
            }
        }

        /**
         * The signed order string: "k=v&..." (values URL-encoded) plus "&sign=". The signed text
         * is the same pairs unencoded. Empty when the key is empty or cannot sign.
         */
        public String sign(String privateKey) {
            if (TextUtils.isEmpty(privateKey)) {
                return "";
            }
            StringBuilder content = new StringBuilder();
            StringBuilder order = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // An '&' goes before every pair except the first, in both builders.
                if (content.length() > 0) {
                    content.append('&');
                    order.append('&');
                }
                content.append(e.getKey()).append('=').append(e.getValue());
                // Form encoding turns a space into '+' and encodes the JSON in biz_content, so '{'
                // becomes "%7B".
                order.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            try {
                PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(key);
                signer.update(content.toString().getBytes(StandardCharsets.UTF_8));
                String sign = Base64.getEncoder().encodeToString(signer.sign());
                // The Base64 signature may contain '+', '/' and '=', so it is URL-encoded like the
                // other values.
                return order + "&sign=" + URLEncoder.encode(sign, StandardCharsets.UTF_8);
            } catch (Exception e) {
                IabLog.e("[AlipayOrder] sign failed: %s", e);
                return "";
            }
        }
    }
}
