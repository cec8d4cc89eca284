/*
 * Adds animated expand and collapse to ExpandableListView, using a set of group positions shared
 * with the adapter. expandGroupWithAnimation marks a group, and as the list asks the adapter for
 * that group's child views, each one gets a vertical grow animation until the last child clears
 * the mark. Collapsing runs the other way: the visible child rows shrink first, and the group
 * collapses only when the last animation ends. setAdapter must receive an
 * AnimatedExpandableListAdapter or its cast throws.
 */
package com.alnerel.icofradequiz.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * An ExpandableListView whose groups open with their children growing down into place and close
 * with them shrinking away. Its adapter must be an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Kept as the nested adapter type so this view can reach the adapter's private expanding
        // set.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        // The mark is set before expandGroup, so the child views built for the expanding group
        // already see it.
        adapter.expanding.add(groupPosition);
        return expandGroup(groupPosition);
    }

    /**
     * Shrinks the group's visible children, then collapses the group.
     */
    public void collapseGroupWithAnimation(final int groupPosition) {
        Animation last = null;
        // Only rows on screen are animated; getChildAt indexes count from the first visible flat
        // position, e.g. with first visible 3 and i = 2 the row is flat position 5.
        for (int i = 0; i < getChildCount(); i++) {
            long position = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(position) == groupPosition) {
                last = scaleAnimation(1f, 0f);
                getChildAt(i).startAnimation(last);
            }
        }
        // With no visible child rows (group already closed or scrolled off) there is nothing to
        // wait for, so the group collapses at once.
        if (last == null) {
            collapseGroup(groupPosition);
            return;
        }
        // All shrink animations start together and share one duration, so the end of the last one
        // marks the whole set as finished.
        last.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                collapseGroup(groupPosition);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    static Animation scaleAnimation(float fromY, float toY) {
        // Scales only the height, from fromY to toY, around the default pivot at the top-left, so
        // rows grow down from and shrink up to their top edge.
        Animation animation = new ScaleAnimation(1f, 1f, fromY, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /**
     * Subclasses give their child rows through getRealChildView and getRealChildrenCount; the
     * rows of a group that is being expanded are animated.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Group positions still waiting for their children's grow animation:
         * expandGroupWithAnimation adds them and getChildView removes them.
         */
        private final Set<Integer> expanding = new HashSet<Integer>();

        public abstract View getRealChildView(int groupPosition, int childPosition,
                                              boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (expanding.contains(groupPosition)) {
                view.startAnimation(scaleAnimation(0f, 1f));
                // The mark is cleared at the last child so rows rebuilt later by scrolling don't
                // animate again; if the last child is never built, the group stays marked.
                if (isLastChild) expanding.remove(groupPosition);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
