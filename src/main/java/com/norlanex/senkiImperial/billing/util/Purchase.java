/*
 * Parses one purchase's JSON at construction, taking the sku from productId and the token that
 * consumeAsync sends from purchaseToken. A missing key gives an empty string through optString.
 * Text that is not a JSON object throws JSONException, which IabHelper reports as -1002. The JSON
 * text and its signature are kept exactly as received, so they can be passed on unchanged.
 */
package com.norlanex.senkiImperial.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase JSON that the store returns, with its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
