/*
 * Robolectric tests that launch the app against a local quiz server and the Play Games classes on
 * the classpath, whose static signed-in player, unlocked achievements and submitted scores they
 * set and read. setUp starts the server and clears that static state, and tearDown signs out
 * again, so no test inherits another's sign-in or records. Each test first launches signed in,
 * where launchSignedIn waits for the connection, or signed out, where launchSignedOut waits for
 * the sign-in screen that the failed connection starts. playToWinScreen then plays one category
 * through to the win screen. waitUntil runs the main looper between checks, so delayed connection
 * answers and posted callbacks happen while a test waits.
 */
package com.alnerel.icofradequiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quizserver.AppStart.launch;
import static quizserver.AppStart.startServer;
import static quizserver.AppStart.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import quizserver.AppStart;
import quizserver.QuizServer;

/** The win screen, Play Games' screens, accomplishments and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    QuizServer server;
    ActivityController<MainActivity_> controller;
    MainActivity_ activity;
    /**
     * Its icon URL points at the test server, so the win screen fetches the avatar from there.
     */
    Player player;

    @Before
    public void setUp() throws Exception {
        // startServer also sets the icofrade.server system property, so it must run before launch
        // for the app to reach this server.
        server = startServer(new File(AppStart.DATA_FILE));
        player = new Player("p-7", "Ana", "Nazarena", server.baseUrl() + "pictures/malaga.png");
        // The player, unlocked set and submitted map are static and outlive a test in the same
        // JVM; clearing them makes every test start signed out with nothing recorded.
        GoogleApiClient.signIn(null);
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.submitted.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        GoogleApiClient.signIn(null);
    }

    void launchSignedIn() {
        // Set before launch, so the client's delayed answer finds a player and calls onConnected
        // instead of failing with a sign-in screen.
        GoogleApiClient.signIn(player);
        activity = launch().get();
        // The answer comes 500 ms of looper time after connect(); waitUntil advances 10 ms a turn,
        // so this takes about 50 turns.
        waitUntil("the connection", () -> activity.mGoogleApiClient.isConnected());
    }

    /** Launches signed out and waits for the sign-in screen that the first failure starts. */
    IntentForResult launchSignedOut() {
        controller = launch();
        activity = controller.get();
        // Peeking leaves the start in the list, so the get below can still take and check it.
        waitUntil("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(9001, signIn.requestCode);
        return signIn;
    }

    /** Plays the category, misses the first question and continues to the win screen. */
    View playToWinScreen(int category, int scoreBefore) {
        GameplayFragment game = Game.play(activity, category);
        // Replacing the score first lets one game cross thresholds: from 45 the signed-in test
        // expects achievement_hermano, whose threshold is 50.
        game.mScore = scoreBefore;
        // Answers true, waits for the next question, answers false, then taps the dialog's
        // continue button; the win screen counts only once its fragment is resumed.
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        Game.answer(game, false).performClick();
        Game.tapDialogButton(R.id.tvContinueButton);
        waitUntil("the win screen", () -> activity.mWinFragment.isResumed());
        return activity.mWinFragment.getView();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void winScreenShowsThePlayerAndItsButtonsWork() {
        launchSignedIn();
        View win = playToWinScreen(0, 0);
        assertEquals(String.valueOf(activity.mGameplayFragment.mScore), text(win, R.id.score_display));
        assertEquals("Ana", text(win, R.id.user_name));
        assertEquals("Nazarena", text(win, R.id.user_title));
        // The avatar loads from the server after the screen shows, so this waits for a drawable
        // instead of checking at once.
        waitUntil("the avatar", () -> activity.mWinFragment.avatar.getDrawable() != null);
        assertEquals(View.GONE, win.findViewById(R.id.win_screen_sign_in_bar).getVisibility());
        // AdView keeps the request given to loadAd, so non-null means the screen asked for an ad.
        assertNotNull(((AdView) win.findViewById(R.id.adView)).getLoadedRequest());

        win.findViewById(R.id.createQuestionsButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://quiz.example/web/trivial/createQuestion", browser.getDataString());

        win.findViewById(R.id.play_again).performClick();
        // The second createGame call sends category 0 as sevilla and the player's id as gpg_id.
        waitUntil("the next game", () -> server.calls("createGame").size() == 2);
        assertEquals("sevilla", server.calls("createGame").get(1).get("category"));
        assertEquals("p-7", server.calls("createGame").get(1).get("gpg_id"));
    }

    @Test
    public void cancelledSignInShowsTheErrorAndTheWinScreenOffersSignInAgain() {
        IntentForResult signIn = launchSignedOut();
        // the sign-in screen covered the app, which connects again when it comes back
        controller.pause().stop().restart();
        // The cancelled result goes back with the intent the sign-in screen was started with; the
        // activity answers with the signin_other_error dialog.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitUntil("the failed connection, with no retry after it",
                () -> !activity.mGoogleApiClient.isConnecting());

        View win = playToWinScreen(1, 0);
        // Signed out, the win screen shows the sign-in bar, and its button starts the same sign-in
        // screen as a launch.
        assertEquals(View.VISIBLE, win.findViewById(R.id.win_screen_sign_in_bar).getVisibility());
        win.findViewById(R.id.win_screen_sign_in_button).performClick();
        waitUntil("the sign-in screen again", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(GoogleApiClient.ACTION_SIGN_IN,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        win.findViewById(R.id.win_ok_button).performClick();
        waitUntil("the main menu", () -> activity.mMainMenuFragment.isResumed());
    }

    @Test
    public void achievementsAndLeaderboardsOpenWhenSignedInElseAToastSaysSo() {
        launchSignedIn();
        // Connected, row 0's buttons open achievements with request code 5001 and its leaderboard,
        // leaderboard_sevilla.
        Game.tapRowButton(activity, 0, R.id.achievements_button);
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.Achievements.ACTION_SHOW, shown.intent.getAction());
        assertEquals(5001, shown.requestCode);
        Game.tapRowButton(activity, 0, R.id.leaderboards_button);
        shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("leaderboard_sevilla", shown.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));

        // Once disconnected, a leaderboard tap starts nothing and only shows a toast, whose text
        // sits in R.id.toastText of its view.
        activity.mGoogleApiClient.disconnect();
        Game.tapRowButton(activity, 1, R.id.leaderboards_button);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.leaderboards_not_available),
                text(ShadowToast.getLatestToast().getView(), R.id.toastText));
    }

    @Test
    public void signedInGameUnlocksAndSubmitsItsAccomplishments() {
        launchSignedIn();
        playToWinScreen(0, 45);
        long score = activity.mGameplayFragment.mScore;
        assertEquals(Collections.singleton("achievement_hermano"), Games.Achievements.unlocked);
        assertEquals(Long.valueOf(score), Games.Leaderboards.submitted.get("leaderboard_sevilla"));
        assertTrue(activity.mOutbox.isEmpty());
    }

    @Test
    public void signedOutOutboxKeepsTheLatestScoreAcrossARestartUntilSignIn() {
        launchSignedOut();
        // Two signed-out scores for one leaderboard leave one outbox entry holding the latest, 80,
        // not the higher 120.
        activity.onEnteredScore("leaderboard_sevilla", 120, 6);
        activity.onEnteredScore("leaderboard_sevilla", 80, 4);
        assertEquals(1, activity.mOutbox.categories.size());
        assertTrue(Games.Achievements.unlocked.isEmpty());

        // A second launch builds a new activity whose outbox still holds 80, so the entry outlives
        // the first activity.
        IntentForResult signIn = launchSignedOut();
        assertEquals(80, activity.mOutbox.categories.get(0).mScore);
        // Signing in before the OK result means the reconnect finds a player when its delayed
        // answer runs.
        GoogleApiClient.signIn(player);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitUntil("the connection", () -> activity.mGoogleApiClient.isConnected());

        assertSame(player, activity.mGameplayFragment.player);
        assertSame(player, activity.mWinFragment.player);
        // Connecting sends the outbox: two achievements, and only 80, since submitScore keeps the
        // higher score and would hold 120 had it been sent.
        assertEquals(new HashSet<>(Arrays.asList("achievement_hermano", "achievement_nazareno")),
                Games.Achievements.unlocked);
        assertEquals(Collections.singletonMap("leaderboard_sevilla", 80L), Games.Leaderboards.submitted);
        assertTrue(activity.mOutbox.isEmpty());
    }

    @Test
    public void achievementThresholdsAtTheirEdges() {
        // Signed out, checkForAchievements only sets outbox flags: 49 sets none, 50 sets Hermano
        // without Nazareno, 499 Hermano Mayor without Presidente Agrupacion, 500 that one.
        activity = launch().get();
        activity.checkForAchievements("leaderboard_sevilla", 49);
        assertTrue(activity.mOutbox.isEmpty());
        activity.checkForAchievements("leaderboard_sevilla", 50);
        assertTrue(activity.mOutbox.mHermanoAchievement);
        assertFalse(activity.mOutbox.mNazarenoAchievement);
        activity.checkForAchievements("leaderboard_sevilla", 499);
        assertTrue(activity.mOutbox.mHermanoMayorAchievement);
        assertFalse(activity.mOutbox.mPresidenteAgrupacionAchievement);
        activity.checkForAchievements("leaderboard_sevilla", 500);
        assertTrue(activity.mOutbox.mPresidenteAgrupacionAchievement);
    }

    @Test
    public void resetResultSignsOutAndASuspendedConnectionReconnects() {
        launchSignedIn();
        // onConnectionSuspended must start connecting at once; the player is still signed in, so
        // the answer 500 ms later connects.
        activity.mGoogleApiClient.disconnect();
        activity.onConnectionSuspended(1);
        assertTrue(activity.mGoogleApiClient.isConnecting());
        waitUntil("the connection", () -> activity.mGoogleApiClient.isConnected());

        Game.tapRowButton(activity, 0, R.id.achievements_button);
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Result code 10001 for the achievements screen must disconnect the client and clear the
        // static player.
        shadowOf(activity).receiveResult(achievements, 10001, null);
        assertFalse(activity.mGoogleApiClient.isConnected());
        assertNull(GoogleApiClient.getSignedInPlayer());
    }
}
