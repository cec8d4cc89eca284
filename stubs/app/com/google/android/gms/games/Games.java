// Stand-in for Google Play Games' Games entry point (not served here): the achievements,
// leaderboards and players of the stand-in service. Unlocked achievements are kept in
// Achievements.unlocked for tests to read.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Games {

    public static final String API = "games";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Leaderboards Leaderboards = new Leaderboards();

    public static final class Achievements {
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
        public static final Set<String> unlocked = new LinkedHashSet<String>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW);
        }

        /**
         * Only adds the id, with no connection check; in Play Games this is an instance method
         * that needs a connected client.
         */
        public static void unlock(GoogleApiClient client, String achievementId) {
            unlocked.add(achievementId);
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.getSignedInPlayer() : null;
        }
    }
}
