/*
 * Exposes device queries and a keep-screen-on toggle as static methods on one shared instance,
 * each taking a single string and returning a string flag or value. setContext must be called
 * first with the Activity, because every other method reads it through getInstance().getContext()
 * with no null check.
 */
package jp.valbemex.brs.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;

public class DeviceConfig {
    /**
     * Created at class load; the private constructor allows no other instance, so the Activity
     * stored by setContext is the one every static method uses.
     */
    private static DeviceConfig mInstance = new DeviceConfig();
    Activity mContext;

    private DeviceConfig()
    {
    }

    private static DeviceConfig getInstance()
    {
        return mInstance;
    }

    /**
     * Must run before any other static method here, since they all dereference the stored
     * Activity.
     */
    public static void setContext(Activity context)
    {
        DeviceConfig instance = DeviceConfig.getInstance();
        instance.mContext = context;
    }

    private Activity getContext()
    {
        return mContext;
    }

    /**
     * Only the exact string "1" turns the flag on; any other value, "true" included, clears it.
     * The window change is posted to the UI thread, so "1" comes back before the flag is applied,
     * and it comes back whatever the argument was.
     */
    public static String keepDisplayOn(String on)
    {
        final boolean isOn = on.equals("1");
        getInstance().getContext().runOnUiThread(new Runnable() {
            public void run() {
                Window window = DeviceConfig.getInstance().getContext().getWindow();
                if (isOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        return "1";
    }

    /**
     * Returns "1" when an active network exists and is connected or connecting, and "0" when there
     * is none (null) or it is down; the argument is not read.
     */
    public static String isNetworkAvailable(String is_android)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean is_available = false;
        if (activeNetInfo != null)
        {
            is_available = activeNetInfo.isConnectedOrConnecting();
        }
        if (is_available)
           return "1";
        return "0";
    }

    /**
     * Looks up this app's own package and returns its versionName, or "0" if the lookup throws
     * NameNotFoundException, which is only logged.
     */
    public static String bundleVersion(String is_android)
    {
        Context context = getInstance().getContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        String version = "0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Same lookup as bundleVersion, but returns the integer versionCode as text, so 12 becomes
     * "12"; "0" if the lookup fails.
     */
    public static String buildVersion(String is_android)
    {
        Context context = getInstance().getContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        String version = "0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = String.valueOf(packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
        
    }

}
