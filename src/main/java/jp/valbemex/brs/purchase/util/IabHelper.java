/*
 * Binds the store's billing service, checks that in-app items are supported, and then lets the
 * caller query owned purchases and product details, start a buy flow, and consume purchases. Every
 * call after setup goes through mService, which is set only in onServiceConnected and cleared in
 * onServiceDisconnected, so setup's connection must come first. Queries and consumes block, so
 * they run on new threads. Query results are posted back through mUiHandler, and a buy's outcome
 * arrives through handleActivityResult, which the activity forwards. launchPurchaseFlow leaves
 * mRequestCode and mPurchaseListener for handleActivityResult to match and clear. A purchase
 * becomes a PurchaseInfo only after verifyPurchase accepts it against the constructor's key.
 */
package jp.valbemex.brs.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (v3). A purchase, bought or owned, whose signature
 * fails the public key's check counts as neither. Listeners are called on the UI thread.
 */
public class IabHelper {
    /**
     * 0 is the success code that IabResult.isSuccess tests for. The helper's own codes below are
     * negative, so they stay apart from the store's response codes, which are passed through
     * unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Sent as the version argument on every call to the service.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = IabHelper.class.getName();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, PurchaseInfo info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<PurchaseInfo> purchases, List<IabResult> results);
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * True only when isBillingSupported answered 0. A refusal such as 3 leaves it false, although
     * the listener still gets that code.
     */
    boolean mSetupDone = false;
    /**
     * Null until the service connects, and null again after a disconnect. Each method below
     * dereferences it without a check.
     */
    IInAppBillingService mService;
    /**
     * Bound to the main looper, so the runnable that queryInventoryAsync posts calls its listener
     * on the UI thread.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by launchPurchaseFlow only when the buy intent is about to start. handleActivityResult
     * compares against it.
     */
    int mRequestCode;
    /**
     * Non-null while a buy flow is pending. handleActivityResult reads it and clears it, so a
     * result is reported to it only once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }
    public boolean isSetupDone() { return mSetupDone; }

    // Binds the store's billing service; a missing one (no bind, or no binder) is BILLING_UNAVAILABLE.
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Shared by both failure paths: bindService returning false, or a connection whose binder
        // gives no interface.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, which leaves result as unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result = unavailable;
                if (mService != null) {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception.");
                    }
                }
                if (mDebugLog) {
                    Log.d(TAG, "Setup finished: " + result.getMessage());
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind fails, the listener is called at once, before startSetup returns, and
        // onServiceConnected never runs.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable);
        }
    }

    // Off the UI thread: the owned purchases whose signature checks and, if asked, the SKUs' details.
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener)
    {
        new Thread(new Runnable() {
            public void run() {
                // Filled on the worker thread before the post and not touched afterwards. The
                // UI-thread listener therefore reads a finished object.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inv, querySkuDetails, skus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON querying the inventory.");
                }
                final IabResult finalResult = result;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus) throws RemoteException, JSONException
    {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        // A non-OK code returns before anything is added to inv.
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying owned items.");
        }
        List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are parallel by index. A purchase that fails verification
        // is skipped without an error. The map is keyed by SKU, so a later purchase of the same
        // SKU replaces an earlier one. For example, data for b carrying a's signature never
        // reaches the map.
        for (int i = 0; i < dataList.size(); ++i) {
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                PurchaseInfo purchase = new PurchaseInfo(dataList.get(i), signatureList.get(i));
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
        if (querySkuDetails) {
            Bundle query = new Bundle();
            // putStringArrayList needs an ArrayList, hence the copy. skus must not be null
            // whenever querySkuDetails is true.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying item details.");
            }
            // Only SKUs the store returns get an entry. An asked-for SKU missing from DETAILS_LIST
            // has none, so hasDetails is false for it.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails d = new SkuDetails(json);
                inv.mSkuMap.put(d.getSku(), d);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
    }

    // A refusal goes straight to the listener; otherwise the outcome comes to handleActivityResult.
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload)
    {
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored only on the OK path, just before the intent starts. A refused request
                // leaves both fields as they were.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception.");
        }
        // Each refusal or exception is reported synchronously with a null PurchaseInfo, and
        // handleActivityResult is never involved.
        listener.onIabPurchaseFinished(result, null);
    }

    // Returns false for a result that is not the purchase under way.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The second condition makes a repeated result with the same code return false once the
        // first has been handled, so the activity passes it on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs. If the listener calls launchPurchaseFlow again, its
        // new listener is not wiped out by this call.
        mPurchaseListener = null;
        Bundle extras = (data == null) ? null : data.getExtras();
        IabResult result;
        PurchaseInfo purchase = null;
        // The checks run in order: a cancel is reported whether or not extras came back, then any
        // other result code or missing extras, then the store's code, then the signature, and last
        // the JSON. Example: a RESULT_OK intent whose purchase data was swapped but whose
        // signature was kept ends at VERIFICATION_FAILED.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || extras == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase response.");
        } else {
            int response = getResponseCode(extras);
            String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
            String signature = extras.getString("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature check failed.");
            } else {
                try {
                    // Parsed only after verification. It throws when productId or purchaseToken is
                    // absent.
                    purchase = new PurchaseInfo(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // Consumes each purchase by its token off the UI thread. The one caller passes no listener.
    public void consumeAsync(final List<PurchaseInfo> purchases, final OnConsumeMultiFinishedListener listener)
    {
        new Thread(new Runnable() {
            public void run() {
                // Purchases are consumed one at a time. A RemoteException is logged and the loop
                // goes on to the next purchase. No result is collected or reported.
                for (PurchaseInfo purchase : purchases) {
                    try {
                        mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        Log.w(TAG, "Consume of " + purchase.getSku() + ": " + e);
                    }
                }
            }
        }).start();
    }

    // The store may send the response code as an int or a long; none means OK.
    static int getResponseCode(Bundle b)
    {
        // Number covers both Integer and Long, so intValue handles either. An absent key counts as
        // OK.
        Object code = b.get("RESPONSE_CODE");
        return (code == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    // RSA with SHA1withRSA against the Base64 X.509 public key given to the constructor.
    boolean verifyPurchase(String signedData, String signature)
    {
        // A missing string can't be verified, so it is rejected before any crypto work.
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call. Bad Base64 in the key raises
            // IllegalArgumentException, which is caught below, so every purchase then fails
            // verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature is checked over the UTF-8 bytes of the exact data string. Changing one
            // character, such as the token, makes verify return false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }
}
