/*
 * Base for fragments that take the back key: each one hands itself to its activity through
 * BackHandlerInterface when started, so the activity learns which fragment started last.
 */
package com.alnerel.icofradequiz;

import android.support.v4.app.Fragment;

/**
 * A fragment that gets the back key first: it registers itself with its activity when it starts.
 */
public abstract class BackHandledFragment extends Fragment {

    public abstract String getTagText();

    /**
     * @return true when the fragment consumed the back press
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        // The cast throws ClassCastException if the host activity doesn't implement
        // BackHandlerInterface.
        super.onStart();
        ((BackHandlerInterface) getActivity()).setSelectedFragment(this);
    }

    public interface BackHandlerInterface {
        public void setSelectedFragment(BackHandledFragment backHandledFragment);
    }
}
