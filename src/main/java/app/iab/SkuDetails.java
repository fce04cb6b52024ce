/*
 * Holds one product's store listing, built either by parsing a JSON detail record or from explicit
 * fields. The JSON path fills the id, type, price text, title, description, price in micros and
 * currency code. The field path sets priceCurrency and fixes the currency code to KRW, leaving
 * description, priceMicros and rawJson unset. toString prints the raw JSON when there is one and a
 * short field list otherwise.
 */
package app.iab;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SkuDetails {

    private String itemType;
    private String productId;
    private String title;
    private String description;
    /**
     * itemType is the category the caller passes in, while skuType is the type field read from the
     * record.
     */
    private String skuType;
    private long priceMicros;
    private String currencyCode;
    private String price;
    private int priceCurrency;
    private String rawJson;

    public SkuDetails(
            String itemType,
            String jsonSkuDetails) throws JSONException {

        this.itemType = itemType;
        rawJson = jsonSkuDetails;

        JSONObject jsonObjectSkuDetails = new JSONObject(rawJson);

        productId = jsonObjectSkuDetails.optString("productId");
        skuType = jsonObjectSkuDetails.optString("type");
        price = jsonObjectSkuDetails.optString("price");
        title = jsonObjectSkuDetails.optString("title");
        description = jsonObjectSkuDetails.optString("description");
        // Micros are millionths of the currency unit, so 1990000 stands for 1.99. A missing field
        // gives 0.
        priceMicros = jsonObjectSkuDetails.optLong("price_amount_micros");
        currencyCode = jsonObjectSkuDetails.optString("price_currency_code");
    }

    public SkuDetails(
            String itemType,
            String productId,
            String title,
            String skuType,
            String price,
            int priceCurrency
    ) {

        this.itemType = itemType;
        this.productId = productId;
        this.title = title;
        this.skuType = skuType;
        this.price = price;
        this.priceCurrency = priceCurrency;
        currencyCode = "KRW";
    }

    public String getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        if (rawJson != null) {
            return "IabSkuDetails :" + rawJson;
        } else {
            return "IabSkuDetails : \n"
                    + "productId: " + getProductId() + "\n"
                    + "type: " + getItemType() + "\n"
                    + "price: " + getPrice() + "\n"
                    + "title: " + getTitle();
        }
    }

}
