/*
 * Test helpers that play through the app's real screens. They open a menu row and tap its buttons,
 * wait until the gameplay fragment's first answer button is enabled, pick an answer by its
 * correctness flag, and click buttons in the game's dialogs. Every wait is a condition given to
 * waitUntil, so the helpers can follow asynchronous server replies and animations.
 */
package com.alnerel.icofradequiz;

import static quizserver.AppStart.menuList;
import static quizserver.AppStart.waitUntil;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ExpandableListView;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives a game through the app's own screens. */
class Game {

    /** Opens the category's row on the main menu and taps one of its buttons. */
    static void tapRowButton(MainActivity_ activity, int category, int buttonId) {
        ExpandableListView list = menuList(activity);
        // Converts the group index to its flat list position; the buttons are the child just
        // below, at row + 1. Using these as getChildAt indexes assumes the list isn't scrolled,
        // e.g. category 2 with all groups closed is at 2, with its buttons at 3.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(category));
        // Clicking an open row would collapse it, so only a closed row is tapped.
        if (!list.isGroupExpanded(category))
            list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        waitUntil("the row's buttons", () -> list.getChildAt(row + 1) != null
                && list.getChildAt(row + 1).findViewById(buttonId) != null);
        list.getChildAt(row + 1).findViewById(buttonId).performClick();
    }

    /** Plays the category from the main menu and waits until the first question can be answered. */
    static GameplayFragment play(MainActivity_ activity, int category) {
        tapRowButton(activity, category, R.id.menu_playnow);
        GameplayFragment game = activity.mGameplayFragment;
        waitForQuestion(game);
        return game;
    }

    static void waitForQuestion(GameplayFragment game) {
        waitUntil("a question to answer", () -> game.answer1Btn != null && game.answer1Btn.isEnabled());
    }

    static Button[] buttons(GameplayFragment game) {
        return new Button[] {game.answer1Btn, game.answer2Btn, game.answer3Btn, game.answer4Btn};
    }

    /** The button of the right answer (right = true) or of a wrong one. */
    static Button answer(GameplayFragment game, boolean right) {
        for (int i = 0; i < 4; i++)
            if (game.currentAnswers.get(i).is_correct.equals("true") == right) return buttons(game)[i];
        throw new AssertionError("no such answer");
    }

    /** Waits for the dialog the game opens after a miss or a broken picture. */
    static Dialog waitForDialog(int buttonId) {
        // Requiring the button id separates the wanted dialog from any other dialog still showing.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(buttonId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static void tapDialogButton(int buttonId) {
        waitForDialog(buttonId).findViewById(buttonId).performClick();
    }
}
