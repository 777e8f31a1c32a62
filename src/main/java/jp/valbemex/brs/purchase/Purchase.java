/*
 * Bridges in-app billing through IabHelper to the engine. Static methods take one string, often a
 * JSON array of SKUs, return "1" or "0" at once, and report the outcome later as JSON through
 * NativeAndroid.callEngine under one of the callback names. setContext must be called, then start,
 * which builds the helper; every other billing method dereferences mHelper, so it fails before
 * start. The host must pass activity results to handleActivityResult so a purchase flow launched
 * under RC_PURCHASE can finish.
 */
package jp.valbemex.brs.purchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.valbemex.brs.NativeAndroid;
import jp.valbemex.brs.purchase.util.IabHelper;
import jp.valbemex.brs.purchase.util.IabResult;
import jp.valbemex.brs.purchase.util.Inventory;
import jp.valbemex.brs.purchase.util.PurchaseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends Activity {

    /**
     * Names handed to NativeAndroid.callEngine so the engine knows which result the JSON string
     * carries.
     */
    public final static String kRequestProductsCallback = "RequestProductsCallback";
    public final static String kRequestRestoreCallback  = "RequestRestoreCallback";
    public final static String kPurchaseStartedCallback = "PurchaseStartedCallback";
    public final static String kRequestPurchaseCallback = "RequestPurchaseCallback";
    public final static String kRequestPurchaseInfoCallback = "RequestPurchaseInfoCallback";

    Activity mContext;
    IabHelper mHelper;
    boolean mCanMakePayments = false;

    static final String TAG        = Purchase.class.getName();
    static final int RC_PURCHASE   = 10001;

    /**
     * One shared instance made at class load; the private constructor allows no other, so mContext
     * and mHelper are shared by all static methods.
     */
    private static Purchase mInstance = new Purchase();


    private Purchase()
    {
    }

    private static Purchase getInstance()
    {
        return mInstance;
    }

    public static  void setContext(Activity context)
    {
        Purchase instance = getInstance();
        instance.mContext = context;
    }

    private Activity getContext()
    {
        return mContext;
    }

    /**
     * Parses a JSON array such as ["a","b"] into the list [a, b]. A JSONException is logged and
     * the list keeps whatever was added before it, so malformed JSON gives an empty list, which
     * callers turn into "0".
     */
    private static List<String> JSONArrayString2StringList(String json_str)
    {
        List<String> ret = new ArrayList<String>();
        try {
            JSONArray json_arr = new JSONArray(json_str);
            for (int i = 0; i < json_arr.length(); i++) {
                ret.add(json_arr.getString(i));
            }
        }
        catch (JSONException e) {
            Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        return ret;
    }

    /**
     * Creates a new helper with the given public key and starts setup; the "1" return does not
     * wait for setup. The outcome goes to kPurchaseStartedCallback as
     * {"success":1,"error":"","error_code":""} on success, or with success 0, the message and the
     * numeric response code as text.
     */
    public static String start(String android_PublicKey)
    {
        final Purchase instance = Purchase.getInstance();
        final String android_pub_key = android_PublicKey;

        instance.mHelper = new IabHelper(instance.getContext(), android_pub_key);
        instance.mHelper.enableDebugLogging(true);
        instance.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                boolean ok = result.isSuccess();
                JSONObject json_obj = new JSONObject();
                try {
                    json_obj.put("success", ok ? 1 : 0);
                    json_obj.put("error",  ok ? "" : result.getMessage());
                    json_obj.put("error_code", ok ? "" : String.valueOf(result.getResponse()));
                }
                catch (JSONException e) {
                    Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                NativeAndroid.callEngine(Purchase.kPurchaseStartedCallback, json_obj.toString());
            }
        });
        return (instance.mHelper != null) ? "1" : "0";
    }

    /**
     * Reads the helper's setup state only; the argument is not used.
     */
    public static String canMakePayments(String is_partial_check)
    {
        Purchase instance = Purchase.getInstance();
        if (instance.mHelper.isSetupDone()) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * An empty or unparsable list returns "0" with no callback. Otherwise it returns "1" and later
     * sends a JSON array of the SKUs the inventory holds a purchase for, so ["a","b"] with only
     * "b" owned sends ["b"]. A failed query sends an empty array, the same as owning none.
     */
    public static String purchasedProducts(String json_array_str_sku_list)
    {
        final Purchase instance = Purchase.getInstance();
        final List<String> skuList = JSONArrayString2StringList(json_array_str_sku_list);

        if (skuList.size() == 0) {
            return "0";
        } else {
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            boolean ok = !result.isFailure();
                            JSONArray json_arr = new JSONArray();
                            if (ok) {
                                for (int i = 0; i < skuList.size(); ++i) {
                                    String sku = skuList.get(i);
                                    if (inv.hasPurchase(sku)) {
                                        json_arr.put(sku);
                                    }
                                }
                            }
                            NativeAndroid.callEngine(Purchase.kRequestPurchaseInfoCallback, json_arr.toString());
                        }
                    });
                }
            });
            return "1";
        }
    }

    /**
     * Like purchasedProducts, but the callback object carries success, the JSON details of each
     * SKU the inventory has details for, and error fields; SKUs with no details are left out of
     * "products".
     */
    public static String requestProducts(String json_array_str_sku_list)
    {
        final Purchase instance = Purchase.getInstance();
        final List<String> skuList = JSONArrayString2StringList(json_array_str_sku_list);

        if (skuList.size() == 0) {
            return "0";
        } else {
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            boolean ok = result.isSuccess();
                            JSONArray json_arr = new JSONArray();
                            if (ok) {
                                for (int i = 0; i < skuList.size(); ++i) {
                                    String sku = skuList.get(i);
                                    if (inv.hasDetails(sku)) {
                                        json_arr.put(inv.getSkuDetails(sku).getJson());
                                    }
                                }
                            }
                            JSONObject ret_json = new JSONObject();
                            try {
                                ret_json.put("success", ok ? 1 : 0);
                                ret_json.put("products", json_arr);
                                ret_json.put("error", ok ? "" : result.getMessage());
                                ret_json.put("error_code", ok ? "" : String.valueOf(result.getResponse()));
                            }
                            catch (JSONException e) {
                                Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
                            }
                            NativeAndroid.callEngine(Purchase.kRequestProductsCallback, ret_json.toString());
                        }
                    });
                }
            });

            return "1";
        }
    }

    /**
     * Does not check that setup finished. The flow is launched from the stored Activity with an
     * empty developer payload under RC_PURCHASE. The callback JSON holds only success and error
     * fields; the PurchaseInfo is not passed on.
     */
    public static String requestPurchase(String product_id)
    {
        Log.d(TAG, "Purchase.requestPurchase");
        final Purchase instance = Purchase.getInstance();
        final String productId = product_id;

        instance.runOnUiThread(new Runnable() {
            public void run() {

                String developerPayload =  "";
                instance.mHelper.launchPurchaseFlow(instance.getContext(), productId, RC_PURCHASE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, PurchaseInfo info) {
                                boolean ok = result.isSuccess();
                                JSONObject ret_json = new JSONObject();
                                try {
                                    ret_json.put("success", ok ? 1 : 0);
                                    ret_json.put("error", ok ? "" : result.getMessage());
                                    ret_json.put("error_code", ok ? "" : String.valueOf(result.getResponse()));
                                } catch (JSONException e) {
                                    Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
                                }
                                NativeAndroid.callEngine(Purchase.kRequestPurchaseCallback, ret_json.toString());
                            }
                        }, developerPayload);
            }
        });
        return "1";
    }

    public static String requestRestore(String is_deprecated)
    {
        Log.d(TAG, "Purchase.requestRestore");
        // Performs no restore: it reports success at once with a fixed JSON string, whose key
        // "error_msg" differs from the "error" key used by the other callbacks, and returns an
        // empty string.
        NativeAndroid.callEngine(Purchase.kRequestRestoreCallback, "{\"success\":1, \"error_msg\":\"\"}");
        return "";
    }

    public static String setDownloadDir(String path)
    {
        // Ignores the path and returns an empty string.
        return "";
    }

    /**
     * The argument is a JSON array of SKUs. Each one the inventory shows as purchased is consumed,
     * with no completion listener, so nothing is reported to the engine.
     */
    public static String debugConsumeTestProducts(String json_array_str_purchase_info_list)
    {
        final Purchase instance = Purchase.getInstance();
        final List<String> skuList = JSONArrayString2StringList(json_array_str_purchase_info_list);

        if (skuList.size() == 0) {
            return "0";
        } else {
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            List<PurchaseInfo> consume_list = new ArrayList<PurchaseInfo>();
                            for (String sku : skuList) {
                                if (inv.hasPurchase(sku)) {
                                    consume_list.add(inv.getPurchase(sku));
                                }
                            }
                            instance.mHelper.consumeAsync(consume_list, null);
                        }
                    });
                }
            });
            return "1";
        }
    }

    // Passes an activity result on to the billing helper.
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Requires start to have run, since mHelper is read directly; the boolean is the helper's
        // own answer on whether it handled the result.
        return Purchase.getInstance().mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
