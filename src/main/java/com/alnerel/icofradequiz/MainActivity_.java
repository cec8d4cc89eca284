/*
 * Fills MainActivity's categories field from the launching intent and carries the categories and
 * three sign-in flags across recreation through the saved-state bundle. init_ runs before
 * super.onCreate, so the fields are already set when MainActivity's own onCreate runs; the content
 * view is set only afterwards. Saved state is applied after the extras, so a restored list
 * replaces the one from the intent.
 */
package com.alnerel.icofradequiz;

import android.content.Intent;
import android.os.Bundle;

import com.alnerel.icofradequiz.gson.Category;

import java.util.ArrayList;

/**
 * Subclass of MainActivity that sets its content view, injects the categories extra and keeps
 * the @InstanceState fields in the saved state. The manifest starts this class.
 */
public final class MainActivity_
        extends MainActivity {

    /**
     * LauncherActivity uses this key to write the list into the intent and injectExtras_ uses it
     * to read it back; the saved-state bundle uses the same literal.
     */
    public static final String CATEGORIES_EXTRA = "categories";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-injecting means a new intent carrying the extra replaces categories, while one
        // without it leaves the old list in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @SuppressWarnings("unchecked")
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null && extras_.containsKey(CATEGORIES_EXTRA)) {
            categories = (ArrayList<Category>) extras_.getSerializable(CATEGORIES_EXTRA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState_) {
        super.onSaveInstanceState(outState_);
        // Every key written here must match the key read in restoreSavedInstanceState_.
        outState_.putSerializable("categories", categories);
        outState_.putBoolean("mResolvingConnectionFailure", mResolvingConnectionFailure);
        outState_.putBoolean("mSignInClicked", mSignInClicked);
        outState_.putBoolean("mAutoStartSignInFlow", mAutoStartSignInFlow);
    }

    @SuppressWarnings("unchecked")
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key gives null from getSerializable and false from getBoolean, so a bundle
            // without these entries resets the fields.
            categories = (ArrayList<Category>) savedInstanceState.getSerializable("categories");
            mResolvingConnectionFailure = savedInstanceState.getBoolean("mResolvingConnectionFailure");
            mSignInClicked = savedInstanceState.getBoolean("mSignInClicked");
            mAutoStartSignInFlow = savedInstanceState.getBoolean("mAutoStartSignInFlow");
        }
    }

}
