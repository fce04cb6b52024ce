/*
 * Turns a completed purchase from several payment backends into one object holding the fields the
 * rest of the SDK reads. Each constructor parses one kind of reply: a JSON record with a
 * signature, a JSON record carrying purchaseId, a card-payment result object, or an Alipay result.
 * Fields a reply does not supply keep their defaults. Those are empty strings, -1 for time, state
 * and quantity, and 0 for purchaseStatus. After construction, only orderId and payload can be
 * changed.
 */
package app.iab;

import org.json.JSONException;
import org.json.JSONObject;

import app.iab.alipay.AlipayResult;
import app.iab.event.GameSdk;

public class Purchase {

    private String itemType;
    private String orderId = "";
    private String packageName = "";
    private String productId = "";
    private long purchaseTime = -1;
    private int purchaseState = -1;
    private String developerPayload = "";
    private String token = "";
    private String originalJson = "";
    private String signature = "";
    private String extraData = "";
    private String payload = "";
    private String payloadExtra = "";
    private int quantity  = -1;
    private String signText = "";
    private int purchaseStatus = 0;
    private String totalAmount = "";
    private boolean autoRenewing = false;

    // For Google Play Purchase item initialize
    public Purchase(String itemType, String jsonPurchaseInfo, String signature)
            throws JSONException {

        payloadExtra = "";
        this.itemType = itemType;
        originalJson = jsonPurchaseInfo;
        extraData = "";

        JSONObject jsonObjectPurchaseInfo = new JSONObject(originalJson);

        orderId = jsonObjectPurchaseInfo.optString("orderId");
        packageName = jsonObjectPurchaseInfo.optString("packageName");
        productId = jsonObjectPurchaseInfo.optString("productId");
        purchaseTime = jsonObjectPurchaseInfo.optLong("purchaseTime");
        purchaseState = jsonObjectPurchaseInfo.optInt("purchaseState");
        developerPayload = jsonObjectPurchaseInfo.optString("developerPayload");

        // The payload is split on #. With more than three parts, the first two become payload and
        // payloadExtra, the fourth is parsed as quantity, the fifth becomes signText, and the
        // third is not kept. Exactly three parts give payload and payloadExtra, and fewer give
        // only payload. For example, a#b#c#2#s gives a, b, 2 and s.
        String[] payloadParts = developerPayload.split("#");

        if (payloadParts.length > 3) {

            payload = payloadParts[0];

            payloadExtra = payloadParts[1];
            quantity = Integer.parseInt(payloadParts[3]);
            signText = payloadParts[4];

        } else if (payloadParts.length == 3) {

            payload = payloadParts[0];
            payloadExtra = payloadParts[1];

        } else {

            payload = payloadParts[0];
        }

        // Token 얻기
        token = jsonObjectPurchaseInfo.optString(
                "token",
                jsonObjectPurchaseInfo.optString("purchaseToken")
        );

        this.signature = signature;
        autoRenewing = jsonObjectPurchaseInfo.optBoolean("autoRenewing");
    }

    public String getDeveloperPayload() {

        return developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSignText() {
        return signText;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPurchaseStatus() {
        return purchaseStatus;
    }

    /**
     * Only the exact type subs counts. Of the other constructors, two set inapp and one sets an
     * empty type.
     */
    public boolean isSubscription() {
        return itemType != null && itemType.equals("subs");
    }

    public String getOrderId() {

        return orderId;
    }

    public String getPackageName() {

        return packageName;
    }

    public String getPayload() {

        return payload;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getProductId() {

        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getExtraData() {

        return extraData;
    }

    public String getToken() {
        return token;
    }

    public String getPayloadExtra() {
        return payloadExtra;
    }

    public void setOrderId(String orderId) {

        this.orderId = orderId;
    }

    public void setPayload(String payload) {

        this.payload = payload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }


    public Purchase(String jsonPurchaseInfo) throws JSONException {

        // Always treated as inapp, with the token taken from purchaseId. developerPayload must
        // contain a #, because its second part is read unconditionally.
        itemType = "inapp";
        originalJson = jsonPurchaseInfo;

        JSONObject jsonObjectPurchaseInfo = new JSONObject(originalJson);

        packageName = jsonObjectPurchaseInfo.optString("packageName");
        productId = jsonObjectPurchaseInfo.optString("productId");
        orderId = jsonObjectPurchaseInfo.optString("orderId");
        token = jsonObjectPurchaseInfo.optString("purchaseId");
        purchaseTime = jsonObjectPurchaseInfo.optLong("purchaseTime");
        developerPayload = jsonObjectPurchaseInfo.optString("developerPayload");

        String[] payloadParts = developerPayload.split("#");

        payload = payloadParts[0];
        payloadExtra = payloadParts[1];
    }

    // For My Card Purchase item initialize
    public Purchase(JSONObject resultInfo, String productId, String sdkPayload, int flag)  {

        itemType = "";
        originalJson = resultInfo.toString();
        this.productId = productId;
        orderId = resultInfo.optString("myCardTradeNO");
        // The facTradeSeq value fills both payload and developerPayload. The token is the SDK
        // payload passed in, and extraData is paymentType followed by #.
        payload = developerPayload = resultInfo.optString("facTradeSeq");

        token = sdkPayload;
        extraData = resultInfo.optString("paymentType") + "#";
    }

    // For Alipay Purchase item initialize
    public Purchase(AlipayResult resultInfo) throws JSONException {

        itemType = "inapp";
        originalJson = resultInfo.getResult();

        PurchaseRequest purchaseRequest = resultInfo.getRequest();

        JSONObject infoObject = new JSONObject(originalJson);

        // Reads the trade object under alipay_trade_app_pay_response. trade_no becomes orderId,
        // and out_trade_no becomes both payload and developerPayload.
        JSONObject resultObject = infoObject.optJSONObject("alipay_trade_app_pay_response");

        orderId = resultObject.optString("trade_no");
        developerPayload = payload = resultObject.optString("out_trade_no");

        totalAmount = resultObject.optString("total_amount");
        productId = purchaseRequest.getProductId();
        // Here purchaseStatus takes the request currency's code rather than a state reported by
        // the payment.
        purchaseStatus = purchaseRequest.getCurrency().getCode();

        // 토큰값 생성
        token  = purchaseRequest.getAppId() + "#";
        // The token is built as appId#code#orderId. For example, app id A, code C and trade number
        // T give A#C#T.
        token += (GameSdk.getCode() + "#");
        token += orderId;

        // Joins the trade object's JSON and the top-level sign with #, keeping the signed content
        // and its signature side by side.
        extraData = resultObject.toString() + "#" + infoObject.optString("sign");
    }
}
