package jp.valbemex.brs.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, kept as the JSON text the store sent.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String json) throws JSONException
    {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() { return mSku; }
    public String getJson() { return mJson; }
}
