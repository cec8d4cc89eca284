/*
 * Extends GameplayFragment to keep the game's progress across recreation and to resolve view
 * lookups against the view the parent inflates. onCreate restores the saved fields before the
 * parent's onCreate runs, with this fragment's notifier installed only for that span.
 * onViewCreated then tells registered listeners the views exist. onSaveInstanceState and
 * restoreSavedInstanceState_ write and read the same thirteen keys and must stay in step.
 * FragmentBuilder_ creates instances carrying the builder's arguments.
 */
package com.alnerel.icofradequiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.games.Player;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GameplayFragment_
        extends GameplayFragment
        implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes this fragment's notifier the active one only while its fields are
        // restored and the parent's onCreate runs; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is only
        // set between those two calls.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference first stops findViewById from reaching a view that is being torn
        // down.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GameplayFragment_.FragmentBuilder_ builder() {
        return new GameplayFragment_.FragmentBuilder_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState_) {
        super.onSaveInstanceState(outState_);
        // mScore is stored under the key "mRequestedScore", and the restore reads that same key,
        // so changing the key on one side alone loses the score.
        outState_.putInt("mRequestedScore", mScore);
        outState_.putInt("mDisplaySeconds", mDisplaySeconds);
        outState_.putBoolean("startGame", startGame);
        outState_.putInt("mQuestionCounter", mQuestionCounter);
        outState_.putInt("secondsChanged", secondsChanged);
        outState_.putString("gameId", gameId);
        outState_.putParcelable("player", player);
        outState_.putSerializable("questions", questions);
        outState_.putInt("mGameRound", mGameRound);
        outState_.putSerializable("currentAnswers", currentAnswers);
        outState_.putString("mCategory", mCategory);
        outState_.putString("mCategoryId", mCategoryId);
        outState_.putBoolean("youFail", youFail);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no bundle, and every field keeps the value the parent gave
        // it.
        if (savedInstanceState!= null) {
            mScore = savedInstanceState.getInt("mRequestedScore");
            mDisplaySeconds = savedInstanceState.getInt("mDisplaySeconds");
            startGame = savedInstanceState.getBoolean("startGame");
            mQuestionCounter = savedInstanceState.getInt("mQuestionCounter");
            secondsChanged = savedInstanceState.getInt("secondsChanged");
            gameId = savedInstanceState.getString("gameId");
            player = ((Player) savedInstanceState.getParcelable("player"));
            // The cast back to ArrayList is unchecked, so the element type depends on what was
            // saved under "questions".
            questions = ((ArrayList) savedInstanceState.getSerializable("questions"));
            mGameRound = savedInstanceState.getInt("mGameRound");
            currentAnswers = ((ArrayList) savedInstanceState.getSerializable("currentAnswers"));
            mCategory = savedInstanceState.getString("mCategory");
            mCategoryId = savedInstanceState.getString("mCategoryId");
            youFail = savedInstanceState.getBoolean("youFail");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<GameplayFragment_.FragmentBuilder_, GameplayFragment> {


        @Override
        public GameplayFragment build() {
            GameplayFragment_ fragment_ = new GameplayFragment_();
            // args holds whatever the builder collected, so the new fragment receives it as its
            // arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
