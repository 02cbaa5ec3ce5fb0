/*
 * Holds one subscription purchase as the billing service reports it. The JSON text and its
 * signature are kept exactly as passed, and the product id, order id, token and payload are read
 * from that JSON once, in the constructor. Inventory keys owned purchases by getSku.
 */
package com.dalsatro.freevipvpn.screen.subscribe.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned subscription as the billing service reports it: the purchase's JSON and its signature.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Text that is not a JSON object throws JSONException here; optString does not throw for a
        // missing field, so only unparseable text fails construction.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(sku: " + mSku + ", order: " + mOrderId + ", token: " + mToken
                + ", payload: " + mDeveloperPayload + ")";
    }
}
