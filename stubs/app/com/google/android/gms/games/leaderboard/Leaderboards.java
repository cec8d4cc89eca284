// Stand-in for Google Play Games' Leaderboards (not served here): submitted scores are kept in
// submitted (leaderboard id to its best score) for tests to read.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class Leaderboards {

    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public final Map<String, Long> submitted = new LinkedHashMap<String, Long>();

    public static class LoadPlayerScoreResult {
        private final Long mScore;

        LoadPlayerScoreResult(Long score) {
            mScore = score;
        }

        /** The player's best score on the leaderboard, null when there is none. */
        public Long getScore() {
            return mScore;
        }
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Long best = submitted.get(leaderboardId);
        if (best == null || score > best) submitted.put(leaderboardId, score);
    }

    /**
     * Ignores span and collection and returns the Long kept in submitted; the real call asks the
     * service, and its result holds a LeaderboardScore.
     */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
            GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
        return new PendingResult<LoadPlayerScoreResult>(
                new LoadPlayerScoreResult(submitted.get(leaderboardId)));
    }
}
