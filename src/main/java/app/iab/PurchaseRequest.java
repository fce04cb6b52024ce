/*
 * Base for a store-specific purchase request. create picks the subclass from GameSdk's store type,
 * the constructor keeps the common item fields, and each subclass supplies validation, a currency
 * and its own JSON. toJsonString turns that JSON into a string, adding the developer payload when
 * there is one.
 */
package app.iab;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.iab.event.GameSdk;
import app.iab.event.StoreManager.StoreType;

public abstract class PurchaseRequest {

    /**
     * GOOGLE and any store type not listed both give PlainItem, and extraData becomes the
     * developer payload.
     */
    public static PurchaseRequest create(String appId, String type, String productId, String itemName, int price, String extraData) {
        if (GameSdk.getStoreType() == StoreType.GOOGLE) {
            return new PlainItem(appId, type, productId, itemName, price, extraData);
        } else if (GameSdk.getStoreType() == StoreType.ONESTORE) {
            return new OneStoreItem(appId, type, productId, itemName, price, extraData);
        }else if (GameSdk.getStoreType() == StoreType.MYCARD) {
            return new MyCardItem(appId, type, productId, itemName, price, extraData);
        }else if (GameSdk.getStoreType() == StoreType.ALIPAY) {
            return new AlipayProduct(appId, type, productId, itemName, price, extraData);
        }

        return new PlainItem(appId, type, productId, itemName, price, extraData);
    }

    private String appId;
    private String productId;
    private String itemName;
    private int price;
    /**
     * No getter exposes it; it reaches callers only through toJsonString.
     */
    private String developerPayload;

    private String type;
    protected PurchaseRequest(String appId, String type, String productId, String itemName, int price, String developerPayload) {
        this.appId = appId;
        this.productId = productId;
        this.itemName = itemName;
        this.price = price;
        this.type = type;
        this.developerPayload = developerPayload;
    }

    public String getType() {
        return type;
    }

    public String getItemName() {
        return itemName;
    }

    public int getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getAppId() {
        return appId;
    }

    abstract ValidationResult validate();

    abstract Currency getCurrency();

    abstract JSONObject buildJson() throws JSONException;

    /**
     * Returns "" when buildJson throws, and "{}" when buildJson returns null and there is no
     * payload. With MyCardItem and payload "p", the string holds product_id, product_price,
     * product_name and developer_payload "p".
     */
    public String toJsonString() {
        String json = "";
        try {
            JSONObject obj = buildJson();
            if (obj == null) {
                obj = new JSONObject();
            }

            if (!TextUtils.isEmpty(this.developerPayload)) {
                obj.put("developer_payload", developerPayload);
            }

            json = obj.toString();
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        return json;
    }

    public enum Currency {
        NONE(-1),
        /**
         * Each constant has a fixed code; MyCardItem reports NONE, whose code is -1.
         */
        USD(0), KRW(1), NTD(3), CNY(4), CNY_P(5)
        ;

        int code;
        Currency(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * A non-static inner class, so it is created from within a PurchaseRequest instance, as
     * validate() does; only code 0 counts as success.
     */
    public class ValidationResult {
        private int code = -1;
        private String message;

        public ValidationResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
