// Stand-in for Alipay's SDK class com.alipay.sdk.app.PayTask (no reachable registry serves the
// Alipay SDK as a jar). payV2 reads the signed order string it is given; it answers unpaid (user
// cancelled, resultStatus 6001) unless a test's own call (payNext) sets the next payment to pay.
// A paid answer (9000) carries the trade response built from the order: a new trade number, the
// order's out trade number and total amount, signed with this stand-in's own RSA key.
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PayTask {

    private static boolean payNext;
    private static int tradeSeq;
    private static KeyPair alipayKey;
    private static String lastOrder;

    public PayTask(Activity activity) {
    }

    /** Lets the next payV2 call pay. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** The order string the last payV2 call got. */
    public static synchronized String lastOrder() {
        return lastOrder;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            lastOrder = orderInfo;
            Map<String, String> answer = new HashMap<>();
            answer.put("result", "");
            try {
                Map<String, String> order = new HashMap<>();
                for (String pair : orderInfo.split("&")) {
                    int eq = pair.indexOf('=');
                    order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                if (!order.containsKey("sign") || !order.containsKey("biz_content")) {
                    answer.put("resultStatus", "4000");
                    answer.put("memo", "订单参数错误");
                    return answer;
                }
                if (!payNext) {
                    answer.put("resultStatus", "6001");
                    answer.put("memo", "用户取消");
                    return answer;
                }
                payNext = false;
                JSONObject biz = new JSONObject(order.get("biz_content"));
                JSONObject response = new JSONObject();
                response.put("code", "10000");
                response.put("msg", "Success");
                response.put("app_id", order.get("app_id"));
                response.put("charset", "utf-8");
                response.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                response.put("out_trade_no", biz.optString("out_trade_no"));
                response.put("trade_no", String.format(Locale.US, "%tY%<tm%<td22%012d", new Date(), ++tradeSeq));
                response.put("total_amount", biz.optString("total_amount"));
                response.put("seller_id", "2088000000000000");
                if (alipayKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    alipayKey = generator.generateKeyPair();
                }
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(alipayKey.getPrivate());
                signer.update(response.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject result = new JSONObject();
                result.put("alipay_trade_app_pay_response", response);
                result.put("sign", Base64.getEncoder().encodeToString(signer.sign()));
                result.put("sign_type", "RSA2");
                answer.put("resultStatus", "9000");
                answer.put("result", result.toString());
                answer.put("memo", "");
            } catch (Exception e) {
                answer.put("resultStatus", "4000");
                answer.put("memo", "订单参数错误: " + e);
            }
            return answer;
        }
    }
}
