/*
 * Checks DeviceConfig's string-in, string-out calls against a Robolectric NativeAndroid, whose
 * onCreate handed DeviceConfig its context.
 */
package jp.valbemex.brs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.WindowManager;

import jp.valbemex.brs.device.DeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    NativeAndroid activity;

    @Before
    public void start() {
        // A new activity for each test, so the context DeviceConfig uses is this test's activity.
        activity = Robolectric.buildActivity(NativeAndroid.class).setup().get();
    }

    @Test
    public void keepDisplayOnSetsAndClearsTheFlag() {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // keepDisplayOn returns "1" for both arguments. Only the window flag shows the effect: "1"
        // sets FLAG_KEEP_SCREEN_ON and "0" clears it.
        assertEquals("1", DeviceConfig.keepDisplayOn("1"));
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        assertEquals("1", DeviceConfig.keepDisplayOn("0"));
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void isNetworkAvailableFollowsTheActiveNetwork() {
        assertEquals("1", DeviceConfig.isNetworkAvailable("android"));
        // Removing the active network turns isNetworkAvailable from "1" to "0".
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("0", DeviceConfig.isNetworkAvailable("android"));
    }

    @Test
    public void versionsComeFromTheManifest() {
        assertEquals("1.2.3", DeviceConfig.bundleVersion("android"));
        assertEquals("12", DeviceConfig.buildVersion("android"));
    }
}
