package jp.valbemex.brs.gameservice.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for signing in to the game services.
 */
public class BaseGameUtils {
    private static final String TAG = BaseGameUtils.class.getName();

    /**
     * A result with a resolution starts it for result with requestCode and returns true; if it can't
     * be sent, the client connects again and false is returned. Without a resolution, errorMessage
     * is shown to the user in a dialog and false is returned.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String errorMessage)
    {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, "resolution could not be sent: " + e);
                client.connect();
                return false;
            }
        }
        new AlertDialog.Builder(activity).setMessage(errorMessage)
                .setNeutralButton(android.R.string.ok, null).create().show();
        return false;
    }
}
