package app.iab.alipay;

import java.util.Map;

import app.iab.IabResult;
import app.iab.PurchaseListener;
import app.iab.PurchaseRequest;

/**
 * Alipay's payV2 answer (resultStatus, result, memo) with the request and listener it belongs
 * to. Status 9000 is a paid order; result then holds the signed trade response as JSON.
 */
public class AlipayResult {

    private final PurchaseRequest request;
    private final PurchaseListener listener;
    private final String resultStatus;
    private final String result;
    private final String memo;

    public AlipayResult(PurchaseRequest request, Map<String, String> resultMap, PurchaseListener listener) {
        this.request = request;
        this.listener = listener;
        this.resultStatus = textOf(resultMap.get("resultStatus"));
        this.result = textOf(resultMap.get("result"));
        this.memo = textOf(resultMap.get("memo"));
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }

    /** resultStatus as a number; one that is not a number is an unknown outcome (6004). */
    public int getResultCode() {
        try {
            return Integer.parseInt(resultStatus.trim());
        } catch (NumberFormatException e) {
            return IabResult.ALIPAY_ERROR_PURCHASE_UNKNOW;
        }
    }

    public boolean isSuccess() {
        return getResultCode() == IabResult.ALIPAY_PURCHASE_SUCCESS;
    }

    public String getMessage() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public PurchaseRequest getRequest() {
        return request;
    }

    public PurchaseListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
