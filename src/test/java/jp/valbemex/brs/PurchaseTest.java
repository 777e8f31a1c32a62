/*
 * Runs Purchase's bridge calls end to end against an InAppBillingService object bound in the
 * store's place, with a generated RSA key pair. The public half goes to Purchase.start and the
 * private half signs the purchase data. The engine receiver is set before the activity is built,
 * and it collects every callEngine call into callbacks. await polls that list while idling the
 * main looper, because IabHelper's worker threads post their results there. Most bridge calls
 * return "1" at once and report their outcome only through a callback.
 */
package jp.valbemex.brs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import jp.valbemex.brs.purchase.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Static, so the key pair is generated once and shared by every test in this class.
     */
    static KeyPair keys;
    final List<String[]> callbacks = new ArrayList<>();
    NativeAndroid activity;
    InAppBillingService store;

    @Before
    public void start() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        NativeAndroid.setEngineReceiver((name, json) -> callbacks.add(new String[] {name, json}));
        activity = Robolectric.buildActivity(NativeAndroid.class).setup().get();
        store = new InAppBillingService(activity);
    }

    JSONObject startPurchase(boolean withStore) throws Exception {
        if (withStore) {
            // Bound only when withStore is true. Without it, bindService finds nothing and start
            // reports failure through the callback.
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        assertEquals("1", Purchase.start(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        return new JSONObject(await(Purchase.kPurchaseStartedCallback));
    }

    String await(String name) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds, before failing. The matched entry is
        // removed and the method returns at once, so the list is never iterated after the removal.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] callback : callbacks) {
                if (callback[0].equals(name)) {
                    callbacks.remove(callback);
                    return callback[1];
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name);
    }

    static String purchaseData(String sku, String token) {
        // Only the two fields PurchaseInfo reads.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * Mirrors verifyPurchase: SHA1withRSA over the UTF-8 bytes, Base64 encoded.
     */
    static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void startReportsWhetherTheBillingServiceIsThere() throws Exception {
        JSONObject missing = startPurchase(false);
        assertEquals(0, missing.getInt("success"));
        // Without a store, success is 0, both error fields are non-empty, and canMakePayments
        // answers "0".
        assertTrue(missing.getString("error").length() > 0 && missing.getString("error_code").length() > 0);
        assertEquals("0", Purchase.canMakePayments("1"));

        assertEquals(1, startPurchase(true).getInt("success"));
        assertEquals("1", Purchase.canMakePayments("1"));
    }

    @Test
    public void requestProductsListsTheDetailsTheStoreHas() throws Exception {
        startPurchase(true);
        String details = "{\"productId\":\"a\",\"price\":\"100\"}";
        store.addProduct("a", details);
        // The store knows only a, so products holds one element, a's detail JSON as a string. c is
        // left out.
        assertEquals("1", Purchase.requestProducts("[\"a\",\"c\"]"));
        JSONObject result = new JSONObject(await(Purchase.kRequestProductsCallback));
        assertEquals(1, result.getInt("success"));
        assertEquals(new JSONArray().put(details).toString(), result.getJSONArray("products").toString());

        // An empty list or text that isn't JSON returns "0" and posts no callback. After idling,
        // the list is still empty.
        assertEquals("0", Purchase.requestProducts("[]"));
        assertEquals("0", Purchase.requestProducts("not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void purchasedProductsListsOnlyValidlySignedPurchases() throws Exception {
        startPurchase(true);
        String a = purchaseData("a", "ta");
        store.addPurchase(a, sign(a));
        // b carries a's signature and so fails verification. c was never bought, so only a is
        // reported.
        store.addPurchase(purchaseData("b", "tb"), sign(a));
        assertEquals("1", Purchase.purchasedProducts("[\"a\",\"b\",\"c\"]"));
        assertEquals("[\"a\"]", await(Purchase.kRequestPurchaseInfoCallback));
    }

    /**
     * Each buy expects the flow to start under 10001, then feeds the chosen result through the
     * activity and returns the reported success value.
     */
    int buy(String sku, int resultCode, Intent data) throws Exception {
        assertEquals("1", Purchase.requestPurchase(sku));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10001, resultCode, data);
        return new JSONObject(await(Purchase.kRequestPurchaseCallback)).getInt("success");
    }

    @Test
    public void requestPurchaseSucceedsOnlyForSignedData() throws Exception {
        startPurchase(true);
        String data = purchaseData("a", "ta");
        Intent signed = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
        assertEquals(1, buy("a", Activity.RESULT_OK, signed));
        assertEquals(0, buy("a", Activity.RESULT_CANCELED, null));
        // Copies the signed intent but swaps the purchase data, so the old signature no longer
        // matches and success is 0.
        Intent forged = new Intent(signed).putExtra("INAPP_PURCHASE_DATA", purchaseData("a", "forged"));
        assertEquals(0, buy("a", Activity.RESULT_OK, forged));

        // Once the store holds a purchase of a, requestPurchase reports success 0 without any
        // activity result.
        store.addPurchase(data, sign(data));
        Purchase.requestPurchase("a");
        assertEquals(0, new JSONObject(await(Purchase.kRequestPurchaseCallback)).getInt("success"));
    }

    @Test
    public void debugConsumeTestProductsMakesThemBuyableAgain() throws Exception {
        startPurchase(true);
        String a = purchaseData("a", "ta");
        store.addPurchase(a, sign(a));
        assertEquals("1", Purchase.debugConsumeTestProducts("[\"a\"]"));
        // Consuming runs on a worker thread and sends no callback, so the test polls the store's
        // purchase list, for up to 250 rounds, until it is empty.
        for (int i = 0; i < 250 && store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Purchase.purchasedProducts("[\"a\"]");
        assertEquals("[]", await(Purchase.kRequestPurchaseInfoCallback));
    }

    @Test
    public void requestRestoreAndSetDownloadDirReturnEmpty() throws Exception {
        // requestRestore returns "" at once but still reports success 1 through its callback.
        // setDownloadDir also returns "".
        assertEquals("", Purchase.requestRestore("1"));
        assertEquals(1, new JSONObject(await(Purchase.kRequestRestoreCallback)).getInt("success"));
        assertEquals("", Purchase.setDownloadDir("/tmp"));
    }
}
