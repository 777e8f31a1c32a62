/*
 * Wraps a Google Play Games client behind static string-in, string-out methods on one shared
 * instance. setContext must come first: it stores the context and builds the GoogleApiClient with
 * the Plus and Games APIs, registering the instance for connection callbacks. connect and signin
 * start a connection, and if it fails, onConnectionFailed may start a resolution through
 * BaseGameUtils under RC_SIGN_IN. The host must pass activity results to handleActivityResult so a
 * finished resolution ends and, on success, reconnects. Three flags decide whether a failure
 * starts a resolution and keep a second one from starting while one is pending. Achievement calls
 * act only while the client is connected.
 */
package jp.valbemex.brs.gameservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import jp.valbemex.brs.gameservice.basegameutils.BaseGameUtils;

public class GameService extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    public final static String kGameServiceUnlockAchievementCallback = "GameServiceUnlockAchievementCallback";
    public final static String kGameServiceAchievementsUIDismissCallback = "GameServiceAchievementsUIDismissCallback";
    public final static String kGameServiceResetAchievementCallback = "GameServiceResetAchievementCallback";
    public final static String kGameServiceLoginCallback = "GameServiceLoginCallback";

    private static final String TAG = GameService.class.getName();
    /**
     * Request code that onConnectionFailed hands to the resolution and that handleActivityResult
     * matches.
     */
    private static int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen; handleActivityResult returns false for it because
     * it differs from RC_SIGN_IN.
     */
    private static final int RC_UNUSED = 5001;
    /**
     * True while a resolution started by onConnectionFailed is pending; cleared by
     * handleActivityResult, by signout, or when the resolution cannot be started.
     */
    private boolean mResolvingConnectionFailure = false;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by signin so that the next connection failure starts a resolution.
     */
    private boolean mSignInClicked = false;
    /**
     * Starts true, so a failure before connect clears it can still start a resolution; connect,
     * signin's resolution path and onConnectionFailed set it false.
     */
    private boolean mAutoStartSignInFlow = true;
    private Context mContext;

    /**
     * Made with new at class load rather than by the system, so it holds only what setContext puts
     * in it.
     */
    public static GameService mInstance = new GameService();

    public static GameService getInstance()
    {
        return mInstance;
    }

    /**
     * The context must be an Activity, because signin, showAchievements, onConnected and
     * onConnectionFailed cast it. Each call builds a new client and replaces the stored one.
     */
    public static void setContext(Context context)
    {
        GameService instance = GameService.getInstance();
        instance.mContext = context;

        GoogleApiClient.Builder builder = new  GoogleApiClient.Builder(context)
                .addConnectionCallbacks(instance)
                .addOnConnectionFailedListener(instance)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES);
        instance.mGoogleApiClient = builder.build();
    }

    public Context getContext()
    {
        // Only logs when no context is set; the caller still gets null.
        if (mContext == null) {
            Log.d(TAG, "no context");
        }
        return mContext;
    }

    private boolean isSignedIn()
    {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Clears both sign-in flags first, so a failure of this connection starts no resolution. Only
     * "1" connects. Any other value, or no client yet, gives "0". "1" means a connection was
     * requested; the outcome arrives later in onConnected or onConnectionFailed.
     */
    public static String connect(String is_auto)
    {
        Log.d(TAG, "connect: " + is_auto);
        GameService instance = GameService.getInstance();
        boolean result = false;
        if (instance.mGoogleApiClient == null) {
            result = false;
        } else {
            instance.mAutoStartSignInFlow = false;
            instance.mSignInClicked = false;
            if (is_auto.equals("1")) {
                instance.mGoogleApiClient.connect();
                result = true;
            } else {
                result = false;
            }
        }
        if (result)
            return "1";
        return "0";
    }


    /**
     * Needs setContext to have built the client. Returns "0" when already connected; otherwise
     * sets mSignInClicked so a failure starts the resolution flow, then connects and returns "1"
     * for an attempt started.
     */
    public static String signin(String is_dummy)
    {
        GameService instance = GameService.getInstance();
        Activity activity = (Activity)instance.getContext();
        if (instance.isSignedIn()) {
            return "0";
        } else {
            instance.mSignInClicked = true;
            instance.mGoogleApiClient.connect();
            return "1";
        }
    }

    /**
     * Returns "0" when not connected. An IllegalStateException from Games.signOut is logged and
     * the client is still disconnected. mAutoStartSignInFlow is left as it is.
     */
    public static String signout(String is_dummy)
    {
        GameService instance = GameService.getInstance();
        if (!instance.isSignedIn()) {
            Log.d(TAG, "already signed out");
            return "0";
        } else {
            instance.mSignInClicked = false;
            instance.mResolvingConnectionFailure = false;
            try {
                Games.signOut(instance.mGoogleApiClient);
            }
            catch (IllegalStateException e) {
                Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            } 
            if (instance.mGoogleApiClient.isConnected()) { instance.mGoogleApiClient.disconnect(); }
        }
        return "1";
    }


    /**
     * Opens the achievements screen from the stored Activity under RC_UNUSED; "0" when not
     * connected.
     */
    public static String showAchievements(String is_deprecated)
    {
        GameService instance = GameService.getInstance();
        final Activity context = (Activity)instance.getContext();
        if (instance.isSignedIn()) {
            Intent intent = Games.Achievements.getAchievementsIntent(instance.mGoogleApiClient);
            context.startActivityForResult(intent, GameService.RC_UNUSED);
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * The argument is the achievement ID, passed to unlock unchanged; "1" means the request was
     * sent while connected, not that the unlock is confirmed.
     */
    public static String unlockAchievement(String is_str_achiv_id)
    {
        GameService instance = GameService.getInstance();
        if (instance.isSignedIn()) {
            Games.Achievements.unlock(instance.mGoogleApiClient, is_str_achiv_id);
            return "1";
        } else {
            Log.d(TAG, "sign in required");
            return "0";
        }
    }

    public static String resetAchievements(String is_dummy)
    {
        Log.d(TAG, "resetAchievements not available for Android.");
        // Always "0"; nothing is reset.
        return "0";
    }

    /**
     * Ends the sign-in resolution: a completed one connects again.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        GameService instance = GameService.getInstance();
        // Results for any other request code are left to the caller, which learns this from the
        // false return.
        if (requestCode != RC_SIGN_IN) {
            return false;
        }
        // Any result for RC_SIGN_IN ends the pending resolution so a later failure may start a new
        // one; only RESULT_OK reconnects.
        instance.mResolvingConnectionFailure = false;
        if (resultCode == RESULT_OK) {
            instance.mGoogleApiClient.connect();
        }
        return true;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        GameService instance = GameService.getInstance();
        Activity activity = (Activity)instance.getContext();
        // Attaches Games popups to the root view of the stored Activity's window, so that Activity
        // must still be live when the connection completes.
        Games.setViewForPopups(instance.mGoogleApiClient, activity.getWindow().getDecorView().getRootView());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended");
        // Reconnects at once after a suspension, with no limit on retries.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve");
        if (mResolvingConnectionFailure) {
            Log.d(TAG, "onConnectionFailed(): already resolving");
        } else if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            final String err_msg = "signin_other_error";
            GameService instance = GameService.getInstance();
            Activity activity = (Activity)instance.getContext();
            if (!BaseGameUtils.resolveConnectionFailure(activity,
                    mGoogleApiClient, result, RC_SIGN_IN, err_msg)) {
                mResolvingConnectionFailure = false;
            }
        }
    }
}
