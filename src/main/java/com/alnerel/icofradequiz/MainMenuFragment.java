/*
 * Shows the categories passed to newInstance as an expandable list; a tap on a row toggles its
 * group with the animated expand or collapse. The list is stored in the fragment's arguments, so
 * it is read again whenever the view is rebuilt. The adapter receives this fragment, and the
 * Listener set by the host carries the play, achievements and leaderboard requests. Back never
 * leaves directly: it asks the activity to open the exit dialog.
 */
package com.alnerel.icofradequiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.alnerel.icofradequiz.gson.Category;
import com.alnerel.icofradequiz.helpers.AnimatedExpandableListView;
import com.alnerel.icofradequiz.helpers.CategoryAdapter;

import java.util.ArrayList;

/**
 * The main menu: one expandable row per category, whose buttons reach mListener.
 */
public class MainMenuFragment extends BackHandledFragment {

    public static final String TAG = "MainMenuFragment";

    public static MainMenuFragment newInstance(ArrayList<Category> categories) {
        MainMenuFragment fragment = new MainMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable("categories", categories);
        fragment.setArguments(args);
        // The retained instance survives activity recreation with its arguments and mListener, but
        // a fresh instance has a null mListener until setListener is called.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public Listener mListener = null;

    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_menu, container, false);
        final AnimatedExpandableListView listView =
                (AnimatedExpandableListView) v.findViewById(R.id.categories_list);
        // The unchecked cast relies on newInstance having stored an ArrayList<Category>; a
        // fragment created without arguments fails here because getArguments() returns null.
        listView.setAdapter(new CategoryAdapter(getActivity(), this,
                (ArrayList<Category>) getArguments().getSerializable("categories")));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition))
                    listView.collapseGroupWithAnimation(groupPosition);
                else
                    listView.expandGroupWithAnimation(groupPosition);
                // Returning true consumes the click, so ExpandableListView does not also toggle
                // the group without animation.
                return true;
            }
        });
        return v;
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).openExitDialog(getString(R.string.exit),
                getString(R.string.exit_sure), TAG);
        // true tells the caller the press was consumed; whether the app closes is decided in the
        // dialog.
        return true;
    }

    public interface Listener {
        public void onStartGameRequested(String category, String categoryId);
        public void onShowAchievementsRequested();
        public void onShowLeaderboardsRequested(String leaderboardId);
    }
}
