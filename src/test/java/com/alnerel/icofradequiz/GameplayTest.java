/*
 * Robolectric tests that play games through the UI against a local QuizServer loaded from the data
 * file. They check both what the app shows and which requests reach the server. setUp launches
 * MainActivity_ once the server is up, and tearDown stops it along with any failing server a test
 * started. Some tests point the app elsewhere with the icofrade.server property, which RestClient
 * reads on every request, switching between a server that answers with plain-text 503 errors and
 * the quiz server to check retries.
 */
package com.alnerel.icofradequiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quizserver.AppStart.launch;
import static quizserver.AppStart.startServer;
import static quizserver.AppStart.waitUntil;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.todddavies.components.progressbar.ProgressWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import quizserver.AppStart;
import quizserver.QuizServer;

/** Playing against the stand-in quiz server. */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

    QuizServer server;
    MainActivity_ activity;
    /**
     * Set only by tests that call plainTextErrors, which is why tearDown checks it for null.
     */
    HttpServer failing;

    @Before
    public void setUp() throws Exception {
        server = startServer(new File(AppStart.DATA_FILE));
        activity = launch().get();
    }

    @After
    public void tearDown() {
        server.stop();
        if (failing != null) failing.stop(0);
    }

    @Test
    public void playShowsRoundsAndARightAnswerScores() {
        GameplayFragment game = Game.play(activity, 0);

        // The first createGame carries the project, the first row's category and gpg_id, and the
        // first question request asks for 30 questions with 0 points.
        Map<String, String> created = server.calls("createGame").get(0);
        assertEquals("icofrade", created.get("project"));
        assertEquals("sevilla", created.get("category"));
        assertEquals("1", created.get("gpg_id"));
        Map<String, String> asked = questionCalls(game.gameId).get(0);
        assertEquals("30", asked.get("amount"));
        assertEquals("0", asked.get("points"));

        assertEquals("Round 1", game.tvRoundTitle.getText().toString());
        assertEquals("Sevilla #1: which brotherhood walks in this picture?", game.tvQuestion.getText().toString());
        assertNotNull(game.ivImageQuestion.getDrawable());
        assertEquals(View.VISIBLE, game.flContent.getVisibility());
        ProgressWheel wheel = game.secondsWheel;
        // The wheel counts down after the question appears, so the test waits for 8 rather than
        // reading it at once.
        waitUntil("the countdown to show 8", () -> wheel.getText().equals("8"));

        Button right = Game.answer(game, true);
        right.performClick();
        assertEquals("08", game.gamePoints.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), right.getCurrentTextColor());
        Game.waitForQuestion(game);
        assertEquals("Round 2", game.tvRoundTitle.getText().toString());
        assertEquals("Sevilla #2: which brotherhood walks in this picture?", game.tvQuestion.getText().toString());
    }

    static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    String winText(int id) {
        // The win fragment appears only after the game ends asynchronously, so reading its texts
        // waits for it to be resumed.
        waitUntil("the win screen", () -> activity.mWinFragment.isResumed());
        return ((TextView) activity.mWinFragment.getView().findViewById(id)).getText().toString();
    }

    /** The getQuestions calls of one game (games of earlier tests may still be asking). */
    List<Map<String, String>> questionCalls(String gameId) {
        List<Map<String, String>> calls = server.calls("getQuestions");
        // removeIf changes the returned list in place, so server.calls must return a mutable list.
        calls.removeIf(call -> !call.get("game_id").equals(gameId));
        return calls;
    }

    int storedPoints() {
        // -1 means no points were ever stored, which can't be mistaken for a stored score of 0.
        return activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("points", -1);
    }

    @Test
    public void wrongAnswerMarksTheAnswersAndContinueShowsTheWinScreen() {
        GameplayFragment game = Game.play(activity, 0);
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        // Taken after one right answer, so the stored and shown points below must equal the points
        // from that answer.
        int score = game.mScore;

        Button right = Game.answer(game, true);
        Game.answer(game, false).performClick();
        // After a miss every button is coloured: green for the right answer and red for all
        // others, including the one tapped.
        for (Button button : Game.buttons(game))
            assertEquals(activity.getResources().getColor(button == right ? R.color.green : R.color.red),
                    button.getCurrentTextColor());
        // The points are stored as soon as the answer is missed, before the dialog is closed.
        assertEquals(score, storedPoints());

        Game.tapDialogButton(R.id.tvContinueButton);
        // The win screen shows one right question, the first round.
        assertEquals(String.valueOf(score), winText(R.id.score_display));
        assertEquals("1", winText(R.id.rightQuestionsTv));
    }

    @Test
    public void countdownRunningOutIsAMissAndBackOpensTheWinScreen() {
        // No answer is given, so the countdown runs out and the miss dialog opens.
        GameplayFragment game = Game.play(activity, 1);
        Button right = Game.answer(game, true);
        Dialog report = Game.waitForDialog(R.id.tvContinueButton);
        assertTrue(game.youFail);
        assertEquals(activity.getResources().getColor(R.color.green), right.getCurrentTextColor());
        // 0 rather than -1: running out of time stores the zero score too.
        assertEquals(0, storedPoints());

        pressBack(report);
        assertEquals("0", winText(R.id.score_display));
        assertEquals("0", winText(R.id.rightQuestionsTv));
    }

    @Test
    public void reportErrorSendsTheQuestionAndPlayAgainKeepsCategoryAndPoints() {
        GameplayFragment game = Game.play(activity, 2);
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        // Index 1 holds the round-2 question, which is the one about to be failed.
        String failedQuestion = game.questions.get(1).id;
        Game.answer(game, false).performClick();

        Game.tapDialogButton(R.id.tvIncorrectButton);
        waitUntil("the report", () -> !server.calls("reportError").isEmpty());
        Map<String, String> report = server.calls("reportError").get(0);
        assertEquals(game.gameId, report.get("game_id"));
        assertEquals(failedQuestion, report.get("question_id"));
        String points = winText(R.id.score_display);

        String firstGame = game.gameId;
        activity.mWinFragment.getView().findViewById(R.id.play_again).performClick();
        // gameId changes once the replay's createGame returns, and the test waits for that game's
        // first getQuestions call before reading the points it sent.
        waitUntil("the next game", () -> !firstGame.equals(game.gameId) && !questionCalls(game.gameId).isEmpty());
        // The second createGame, from play again, keeps the category of row 2, and its first
        // question request sends the score shown on the win screen.
        assertEquals("cordoba", server.calls("createGame").get(1).get("category"));
        assertEquals(points, questionCalls(game.gameId).get(0).get("points"));
    }

    @Test
    public void moreQuestionsAreFetchedWhenFewerThanFiveRemain() {
        GameplayFragment game = Game.play(activity, 0);
        // Jumping to round 25 of a 30-question batch leaves fewer than five questions, so the next
        // answer must trigger a second getQuestions call that brings the list to 60.
        game.mGameRound = 25;
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        assertEquals(2, questionCalls(game.gameId).size());
        assertEquals(60, game.questions.size());
        assertEquals("Round 26", game.tvRoundTitle.getText().toString());
    }

    @Test
    public void brokenPictureIsSkippedWithNoPoints() throws Exception {
        // Here the data file is copied alone into a new temporary directory, and the game shows
        // the dialog with tvContinueErrorButton instead of a usable picture.
        server.stop();
        Path data = Files.createTempDirectory("quiz").resolve("quiz.json");
        Files.copy(new File(AppStart.DATA_FILE).toPath(), data);
        server = startServer(data.toFile());

        Game.tapRowButton(activity, 0, R.id.menu_playnow);
        GameplayFragment game = activity.mGameplayFragment;
        // Both ways out of that dialog, its button and the back key, move on one round with no
        // points and no miss.
        Game.tapDialogButton(R.id.tvContinueErrorButton);
        waitUntil("round 2", () -> game.mGameRound == 2);
        pressBack(Game.waitForDialog(R.id.tvContinueErrorButton));
        waitUntil("round 3", () -> game.mGameRound == 3);
        assertEquals("00", game.gamePoints.getText().toString());
        assertEquals(false, game.youFail);
    }

    /** Starts a server on 127.0.0.1 that answers every call with a plain-text error, counted. */
    String plainTextErrors(AtomicInteger errors) throws Exception {
        // Port 0 takes any free loopback port, and the real port is read back for the URL after
        // start.
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "Server error".getBytes(StandardCharsets.UTF_8);
            errors.incrementAndGet();
            // Because the body is not JSON, JsonHttpResponseHandler reports the failure through
            // its String overload, as LauncherActivity handles.
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        return "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
    }

    static void pointAppAt(String baseUrl) {
        // RestClient appends the endpoint paths directly after this value, so the base needs the
        // web/trivial/ prefix and a trailing slash.
        System.setProperty("icofrade.server", baseUrl + "web/trivial/");
    }

    @Test
    public void plainTextErrorsAreRetriedAndAQuestionShownMeanwhileIsNotRestarted() throws Exception {
        AtomicInteger errors = new AtomicInteger();
        String failingUrl = plainTextErrors(errors);
        pointAppAt(failingUrl);
        Game.tapRowButton(activity, 0, R.id.menu_playnow);
        GameplayFragment game = activity.mGameplayFragment;
        // After exactly one refused createGame the quiz server is restored, so the question
        // appearing proves the call was retried.
        waitUntil("the failed createGame", () -> errors.get() == 1);
        pointAppAt(server.baseUrl());
        Game.waitForQuestion(game);

        // fewer than five questions left while the server fails
        game.mGameRound = 25;
        pointAppAt(failingUrl);
        Game.answer(game, true).performClick();
        Game.waitForQuestion(game);
        assertEquals("Round 26", game.tvRoundTitle.getText().toString());
        // The question shown while the fetch keeps failing is left to run out instead of being
        // restarted by the retries.
        waitUntil("the countdown to run out", () -> game.youFail);

        pointAppAt(server.baseUrl());
        // A list of 60 shows that the retried fetch finally appended its batch once the server
        // answered.
        waitUntil("the next questions", () -> game.questions.size() == 60);
        // The round banner stays hidden, so the batch arriving did not restart the question
        // already shown.
        assertEquals(View.GONE, game.llRoundTitle.getVisibility());
    }
}
