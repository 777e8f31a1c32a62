package jp.valbemex.brs.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the purchase data JSON as the store sent it, with its signature.
 */
public class PurchaseInfo {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public PurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}
