/*
 * Parses one purchase JSON string from Play and keeps the string exactly as received, which is the
 * text the signature covers.
 */
package com.gm.wzsgdcz.sdk.googleutil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * productId is required and throws JSONException when absent. The payload and token fall back
     * to an empty string, which consumeAsync treats as no token.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getToken() { return mToken; }
}
