package com.dalsatro.freevipvpn.screen.subscribe.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them (one JSON object of DETAILS_LIST).
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return mSku;
    }

    /** The formatted price, currency included, e.g. "$4.99". */
    public String getPrice() {
        return mPrice;
    }

    /** The price in millionths of the currency unit. */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /** The ISO 4217 code of the price's currency, e.g. "USD". */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
