/*
 * Drives GameService's bridge calls on a Robolectric NativeAndroid and idles the main looper where
 * the outcome depends on posted work. GoogleApiClient.failWith and Games.Achievements.unlocked are
 * static, so they are reset after each test to keep one test's failure mode and unlocks out of the
 * next.
 */
package jp.valbemex.brs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.List;

import jp.valbemex.brs.gameservice.GameService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
    NativeAndroid activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(NativeAndroid.class).setup().get();
    }

    @After
    public void reset() {
        GoogleApiClient.failWith = null;
        Games.Achievements.unlocked.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectHandsTheRootViewForPopups() {
        // connect returns its argument. The root view reaches Games.viewForPopups only after the
        // looper has run.
        assertEquals("0", GameService.connect("0"));
        assertEquals("1", GameService.connect("1"));
        idle();
        assertSame(activity.getWindow().getDecorView().getRootView(), Games.viewForPopups);
    }

    @Test
    public void callsNeedAConnection() {
        // The first signin returns "1". Once the looper has run, a second returns "0", the answer
        // given when already connected.
        assertEquals("1", GameService.signin("0"));
        idle();
        assertEquals("0", GameService.signin("0"));
        assertEquals("1", GameService.unlockAchievement("x"));
        assertEquals(List.of("x"), Games.Achievements.unlocked);
        assertEquals("1", GameService.showAchievements("0"));
        // showAchievements starts an activity for result under request code 5001.
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("1", GameService.signout("0"));

        // After signout, each call that needs a connection returns "0".
        assertEquals("0", GameService.unlockAchievement("y"));
        assertEquals("0", GameService.showAchievements("0"));
        assertEquals("0", GameService.signout("0"));
        assertEquals("0", GameService.resetAchievements("0"));

        // After a suspension and an idle, achievement calls succeed again.
        GameService.getInstance().onConnectionSuspended(1);
        idle();
        assertEquals("1", GameService.unlockAchievement("y"));
    }

    @Test
    public void failedSigninIsResolvedOnce() {
        // A failure with no resolution shows the signin_other_error message in a dialog.
        GoogleApiClient.failWith = new ConnectionResult(4, null);
        GameService.signin("0");
        idle();
        assertEquals("signin_other_error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // A failure with a resolution starts it under 9001. A second signin while that is pending
        // starts nothing new, so the last request is still the same object.
        GoogleApiClient.failWith = new ConnectionResult(4, resolution);
        GameService.signin("0");
        idle();
        Object request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        GameService.signin("0");
        idle();
        assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

        GoogleApiClient.failWith = null;
        // The result under 9001 goes through NativeAndroid.onActivityResult to GameService. After
        // it, signin returns "0" as when connected.
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        idle();
        assertEquals("0", GameService.signin("0"));
    }
}
