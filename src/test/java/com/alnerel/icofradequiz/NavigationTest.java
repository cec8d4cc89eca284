/*
 * Robolectric tests of the back key and of activity recreation, each launching MainActivity_
 * through a controller against a local QuizServer. backDialog presses back on the activity and
 * returns the dialog that opened, so tests can read its title and message and press accept or
 * cancel. Other tests drive the lifecycle through the controller. They check that a shown question
 * survives stop and restart, that countdowns stop once the game is left or the activity is
 * destroyed, and that saved state brings back the categories, the sign-in flags and a gameplay
 * fragment.
 */
package com.alnerel.icofradequiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static quizserver.AppStart.launch;
import static quizserver.AppStart.menuList;
import static quizserver.AppStart.startServer;
import static quizserver.AppStart.waitUntil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import quizserver.AppStart;
import quizserver.QuizServer;

/** The back key, its dialogs, and recreation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    QuizServer server;
    ActivityController<MainActivity_> controller;
    MainActivity_ activity;

    @Before
    public void setUp() throws Exception {
        server = startServer(new File(AppStart.DATA_FILE));
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Dialog backDialog() {
        activity.onBackPressed();
        // The latest dialog is the one the back press just opened, and the isShowing check
        // confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void backOnTheMainMenuAsksBeforeClosingTheApp() {
        Dialog exit = backDialog();
        assertEquals("Exit", text(exit, R.id.tvTitleExit));
        assertEquals(activity.getString(R.string.exit_sure), text(exit, R.id.tvMessageExit));
        exit.findViewById(R.id.tvCancelButton).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // A miss followed by continue reaches the win screen; OK there returns to the menu, where
        // back must ask again.
        Game.answer(Game.play(activity, 0), false).performClick();
        Game.tapDialogButton(R.id.tvContinueButton);
        waitUntil("the win screen", () -> activity.mWinFragment.isResumed());
        activity.mWinFragment.getView().findViewById(R.id.win_ok_button).performClick();
        waitUntil("the main menu", () -> activity.mMainMenuFragment.isResumed());
        backDialog().findViewById(R.id.tvAcceptButton).performClick();
        // Accepting the exit dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringAGameAsksToSurrenderAndBackOnTheWinScreenReturnsToTheMenu() {
        GameplayFragment game = Game.play(activity, 0);
        Dialog surrender = backDialog();
        assertEquals(activity.getString(R.string.surrender), text(surrender, R.id.tvTitleExit));
        surrender.findViewById(R.id.tvCancelButton).performClick();
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        int score = game.mScore;

        backDialog().findViewById(R.id.tvAcceptButton).performClick();
        waitUntil("the main menu", () -> activity.mMainMenuFragment.isResumed());
        // Read after leaving the game; 12 s of idle looper time is longer than the countdown, so
        // an unchanged wheel and no miss show the timer was stopped.
        String secondsLeft = game.secondsWheel.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(secondsLeft, game.secondsWheel.getText());
        assertFalse(game.youFail);
        assertEquals(score, game.mScore);

        // onEnteredScore is called with a leaderboard id and zeros to open the win screen
        // directly; back there returns to the menu.
        activity.onEnteredScore("leaderboard_sevilla", 0, 0);
        waitUntil("the win screen", () -> activity.mWinFragment.isResumed());
        activity.onBackPressed();
        waitUntil("the main menu", () -> activity.mMainMenuFragment.isResumed());
    }

    @Test
    public void aQuestionCanBeAnsweredAfterTheAppComesBackAndItsCountdownEndsWithTheApp() {
        GameplayFragment game = Game.play(activity, 0);
        // After a full stop and restart the question stays answerable and its buttons remain
        // enabled.
        controller.pause().stop().restart().resume();
        assertTrue(game.answer1Btn.isEnabled());
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        assertEquals(2, game.mGameRound);

        // Once the activity is destroyed, the countdown must neither advance nor record a miss.
        controller.pause().stop().destroy();
        String secondsLeft = game.secondsWheel.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(secondsLeft, game.secondsWheel.getText());
        assertFalse(game.youFail);
    }

    @Test
    public void surrenderingWhileThePictureArrivesLeavesNoCountdownToRunOut() {
        Game.tapRowButton(activity, 0, R.id.menu_playnow);
        GameplayFragment game = activity.mGameplayFragment;
        // The test surrenders as soon as the picture is shown, and 12 s later no miss may have
        // been recorded.
        waitUntil("the picture", () -> game.ivImageQuestion != null && game.ivImageQuestion.getDrawable() != null);
        backDialog().findViewById(R.id.tvAcceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(game.youFail);
    }

    @Test
    public void recreationKeepsTheCategoriesTheSignInFlagsAndAGameUnderWay() {
        // These values must come back from the bundle written by onSaveInstanceState.
        activity.mAutoStartSignInFlow = false;
        activity.mSignInClicked = true;
        MainActivity_ recreated = controller.recreate().get();
        assertNotSame(activity, recreated);
        // All 4 served categories are back in the new activity.
        assertEquals(4, recreated.categories.size());
        assertFalse(recreated.mAutoStartSignInFlow);
        assertTrue(recreated.mSignInClicked);
        waitUntil("the menu's rows", () -> menuList(recreated).getChildCount() == 4);

        GameplayFragment game = Game.play(recreated, 0);
        MainActivity_ again = controller.recreate().get();
        // The same gameplay fragment instance survives recreation, is attached to the new activity
        // and is still resumed.
        assertSame(game, again.mGameplayFragment);
        assertSame(again, game.getActivity());
        assertTrue(game.isResumed());
        Game.tapDialogButton(R.id.tvContinueButton);
        waitUntil("the win screen", () -> again.mWinFragment.isResumed());
    }

    @Test
    public void builtGameplayFragmentGetsItsSavedStateBack() {
        // Built through GameplayFragment_.builder() instead of newInstance, and given its category
        // and player by setters.
        GameplayFragment built = GameplayFragment_.builder().build();
        built.setCategory("granada", "leaderboard_granada");
        built.setPlayer(new Player("p-9", "Luis", "Costalero", ""));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, built).commitNow();
        Game.waitForQuestion(built);

        // This time recreation yields a new GameplayFragment_, so its category, leaderboard id and
        // player can only come from saved state.
        GameplayFragment restored = controller.recreate().get().mGameplayFragment;
        assertNotSame(built, restored);
        assertTrue(restored instanceof GameplayFragment_);
        assertEquals("granada", restored.mCategory);
        assertEquals("leaderboard_granada", restored.mCategoryId);
        assertEquals("p-9", restored.player.getPlayerId());
        // its onCreate starts the game again with what it got back
        Map<String, String> created = server.calls("createGame").get(1);
        assertEquals("granada", created.get("category"));
        assertEquals("p-9", created.get("gpg_id"));
    }
}
