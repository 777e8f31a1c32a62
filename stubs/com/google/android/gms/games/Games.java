// Stand-in for the game services client library, which no registry here serves; see GoogleApiClient.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /** The view last handed to setViewForPopups. */
    public static View viewForPopups;

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static void setViewForPopups(GoogleApiClient client, View view) {
        viewForPopups = view;
    }

    public static final class Achievements {
        /** The achievement ids unlocked so far. */
        public static final List<String> unlocked = new ArrayList<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }
    }
}
