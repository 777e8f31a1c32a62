/*
 * Reads -Dcalls as whitespace-separated pairs of Bridge.method and argument, and calls each one
 * reflectively as a static method taking one String. It prints the return value and every callback
 * that follows. The Purchase bridge gets an InAppBillingService bound in the store's place. After
 * each call it idles the main looper until callbacks have been quiet for 500 ms or 3 s have
 * passed, so a slow or silent call can't hold up the run.
 */
package jp.valbemex.brs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.util.Map;

import jp.valbemex.brs.device.DeviceConfig;
import jp.valbemex.brs.gameservice.GameService;
import jp.valbemex.brs.partytrackwrapper.PartyTrackWrapper;
import jp.valbemex.brs.purchase.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the engine under Robolectric and runs the calls in -Dcalls (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Keys are the bridge names written in -Dcalls. An unknown name gets null and the call throws.
     */
    static final Map<String, Class<?>> BRIDGES = Map.of("DeviceConfig", DeviceConfig.class,
            "Purchase", Purchase.class, "GameService", GameService.class, "PartyTrackWrapper", PartyTrackWrapper.class);
    /**
     * Written by the receiver on each callback and read by the wait loop.
     */
    static volatile long lastEvent;

    @Test
    public void run() throws Exception {
        NativeAndroid.setEngineReceiver((name, json) -> {
            System.out.println("  callback " + name + " " + json);
            lastEvent = System.currentTimeMillis();
        });
        NativeAndroid activity = Robolectric.buildActivity(NativeAndroid.class).setup().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                new InAppBillingService(activity));
        // An empty property gives one empty word, so no call runs. A trailing word without a
        // partner is ignored. Example: "DeviceConfig.isNetworkAvailable android
        // Purchase.canMakePayments 1" makes two calls.
        String[] words = System.getProperty("calls", "").trim().split("\\s+");
        for (int i = 0; i + 1 < words.length; i += 2) {
            String[] call = words[i].split("\\.");
            // The method must be public and take exactly one String, or getMethod throws.
            Method method = BRIDGES.get(call[0]).getMethod(call[1], String.class);
            System.out.println(words[i] + " " + words[i + 1] + " -> " + method.invoke(null, words[i + 1]));
            long started = lastEvent = System.currentTimeMillis();
            // Each callback resets lastEvent, which extends the wait. Example: callbacks at 100 ms
            // and 400 ms end the wait near 900 ms, and a steady stream is cut off at 3000 ms.
            while (System.currentTimeMillis() - lastEvent < 500 && System.currentTimeMillis() - started < 3000) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }
}
