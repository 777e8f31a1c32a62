package jp.valbemex.brs.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the details of the asked-for products and the owned purchases.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, PurchaseInfo> mPurchaseMap = new HashMap<String, PurchaseInfo>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public PurchaseInfo getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
}
