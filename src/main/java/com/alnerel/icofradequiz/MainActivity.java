package com.alnerel.icofradequiz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;

/**
 * Hosts the menu, gameplay and win fragments in one container and owns the game services client.
 * Achievements and scores wait in mOutbox until they can be sent.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends ActionBarActivity
        implements MainMenuFragment.Listener, GameplayFragment.Listener, WinFragment.Listener,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
        BackHandledFragment.BackHandlerInterface {

    // The game fragments
    GoogleApiClient mGoogleApiClient;
    MainMenuFragment mMainMenuFragment;
    GameplayFragment mGameplayFragment;
    WinFragment mWinFragment;

    /*
     * API INTEGRATION SECTION. This section contains the code that integrates
     * the game with the Google Play game services API.
     */
@Extra @InstanceState
    ArrayList<com.alnerel.icofradequiz.gson.Category> categories;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the Google Api Client with access to Plus and Games
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();


        // create fragments
        mMainMenuFragment = MainMenuFragment.newInstance(categories);
        // Each fragment is created once per onCreate and reused on every switch, so state set on
        // it (category, player) carries over between switches.
        mGameplayFragment = GameplayFragment.newInstance();
        mWinFragment = WinFragment.newInstance() ;
        // A recreation (as a rotation does) hands back the retained fragment that was shown.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof MainMenuFragment) mMainMenuFragment = (MainMenuFragment) shown;
        if (shown instanceof GameplayFragment) mGameplayFragment = (GameplayFragment) shown;
        if (shown instanceof WinFragment) mWinFragment = (WinFragment) shown;
        mMainMenuFragment.setListener(this);
        mGameplayFragment.setListener(this);
        mWinFragment.setListener(this);

        // add initial fragment (welcome fragment)
        if (shown == null) getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mMainMenuFragment)
                .commit();

        // load outbox
        mOutbox.loadLocal(this);
    }

    /**
     * Replaces the current fragment with the given one, using a horizontal
     * slide animation.
     * @param newFrag The fragment to switch to.
     * @param inverse true to slide in the opposite direction
     */
    void switchToFragmentSlideLeft(Fragment newFrag, boolean inverse) {
        // inverse swaps to the mirrored pair of enter and exit animations; returns to the main
        // menu pass true.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        !inverse ? R.anim.slide_left_enter : R.anim.slide_right_enter,
                        !inverse ? R.anim.slide_right_exit : R.anim.slide_left_exit)
                .replace(R.id.fragment_container, newFrag)
                .commit();
    }
    /**
     * Replaces the current fragment with the given one, using a vertical
     * slide animation.
     * @param newFrag the new fragment
     * @param inverse true to slide the new fragment down instead of up
     */
    void switchToFragmentSlideIn(Fragment newFrag, boolean inverse) {
        // The exit animation is slide_out_down whatever inverse is; only the enter animation
        // changes.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        !inverse ? R.anim.slide_in_up : R.anim.slide_out_down,
                        R.anim.slide_out_down)
                .replace(R.id.fragment_container, newFrag)
                .commit();
    }

    // Are we currently resolving a connection failure?
    @InstanceState
    boolean mResolvingConnectionFailure = false;

    // Has the user clicked the sign-in button?
    @InstanceState
    boolean mSignInClicked = false;

    // Set to true to automatically start the sign in flow when the Activity starts.
    // Set to false to require the user to click the button in order to sign in.
    @InstanceState
    boolean mAutoStartSignInFlow = true;

    // Request codes for the UIs that we show with startActivityForResult:
    private static final int RC_SIGN_IN = 9001;
    /**
     * Results from the achievements and leaderboards screens use RC_UNUSED and get no
     * request-specific handling in onActivityResult.
     */
    private static final int RC_RESOLVE = 5000, RC_UNUSED = 5001;

    // Tag for the Google Plus Games log messages
    final static String TAG = "iCofrade";
    //The Back Button event manager
    private BackHandledFragment selectedFragment;

    // Connection to Google Play Services
    private boolean isSignedIn() {
        // Counts as signed in only when connected and no connection attempt is in progress.
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && !mGoogleApiClient.isConnecting());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect to Google Plus Games
        Log.d(TAG, "onStart(): connecting");
        // Connects on every start; onStop disconnects, or cancels an attempt still under way.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnect from Google Plus Games
        Log.d(TAG, "onStop(): disconnecting");
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onStartGameRequested(String category, String categoryId) {
        startGame(category, categoryId);
    }

    @Override
    public void onShowAchievementsRequested() {
        if (isSignedIn()) {
            try {
                // On SecurityException the client is disconnected and the sign-in state is reset,
                // the same as the not-signed-in branch.
                startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                        RC_UNUSED);
            } catch (SecurityException e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
                mSignInClicked = false;
                mWinFragment.setShowSignInButton(false);
            }
        } else {
            // Alert the user that the achievements are not available
            openToast(getString(R.string.achievements_not_available));
            mSignInClicked = false;
            mWinFragment.setShowSignInButton(false);
        }
    }

    @Override
    public void onShowLeaderboardsRequested(String leaderboardId) {

        if (isSignedIn()) {
            try {
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardId),
                        RC_UNUSED);
            } catch (SecurityException e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
                mSignInClicked = false;
                mWinFragment.setShowSignInButton(false);
            }
        } else {
            // Alert the user that the leaderboards are not available
            openToast(getString(R.string.leaderboards_not_available));
            mSignInClicked = false;
            mWinFragment.setShowSignInButton(false);
        }
    }

    /**
     * The leaderboard score is loaded only when signed in. The switch to gameplay below happens
     * either way, even after a SecurityException.
     */
    void startGame(final String category, final String categoryId) {
        if (isSignedIn()) {
            try {
                PendingResult<Leaderboards.LoadPlayerScoreResult> result =
                        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                                mGoogleApiClient,
                                categoryId,
                                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                LeaderboardVariant.COLLECTION_PUBLIC
                        );
                result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                        loadPlayerScoreResult.getScore();

                    }
                });
            } catch (SecurityException e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
                mSignInClicked = false;
                mWinFragment.setShowSignInButton(false);
            }
        }
        // set the category and categoryId of the GamePlay
        mGameplayFragment.setCategory(category, categoryId);
        switchToFragmentSlideLeft(mGameplayFragment, false);
    }

    @Override
    public void onEnteredScore(String categoryId, int score, int rightQuestions) {
        // write correct questions and show score to the user
        mWinFragment.setFinalScore(score, rightQuestions);
        // The outbox keeps one score per categoryId, and the latest score replaces the queued one
        // even if lower. For example, 120 then 80 queues 80.
        boolean needNewCategory = true;
        for (AccomplishmentsOutbox.Category category: mOutbox.categories) {
            if(category.mCategoryId.equals(categoryId)) {
                category.mScore = score;
                needNewCategory = false;
            }
        }
        // A new entry is appended only when no queued entry has this categoryId.
        if(needNewCategory)
            mOutbox.categories.add(new AccomplishmentsOutbox.Category(categoryId, score));
        // Put accomplishments to send them when the user has connected to Google Play Services
        checkForAchievements(categoryId, score);
        pushAccomplishments();
        switchToFragmentSlideIn(mWinFragment, false);
    }

    @Override
    public void onWinScreenSignInClicked() {
        // Let's resume the sign-in process, which can include showing
        // the account picker and asking for consents
        if (mGoogleApiClient != null) {
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    // The outbox holds the achievements and scores that still have to be
    // pushed to the game services once we connect.
    AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

    static class AccomplishmentsOutbox {
        boolean mHermanoAchievement = false;
        boolean mNazarenoAchievement = false;
        boolean mCargoIntermedioAchievement = false;
        boolean mJuntaGobiernoAchievement = false;
        boolean mTertulianoAchievement = false;
        boolean mHermanoMayorAchievement = false;
        boolean mPresidenteAgrupacionAchievement = false;
        ArrayList<Category> categories = new ArrayList<Category>();

        public static class Category {
            String mCategoryId = "";
            long mScore = 0L;
            public Category(String categoryId, long score) {
                mCategoryId = categoryId;
                mScore = score;
            }
        }

        /**
         * Empty means no flag set and no score queued; onConnected then skips pushing.
         */
        boolean isEmpty() {
            return !mHermanoAchievement && !mNazarenoAchievement && !mCargoIntermedioAchievement && !mJuntaGobiernoAchievement
                    && !mTertulianoAchievement && !mHermanoMayorAchievement && !mPresidenteAgrupacionAchievement &&
                    categories.size() == 0;
        }

        public void saveLocal(Context ctx) {
            // Stores the contents of this object in the preferences, so loadLocal can read them
            // back on the next run of the app.
            ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                    .putString("outbox", new Gson().toJson(this)).apply();
        }

        public void loadLocal(Context ctx) {
            // Populates this object from what saveLocal stored, if anything.
            String saved = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                    .getString("outbox", null);
            if (saved == null) return;
            AccomplishmentsOutbox outbox = new Gson().fromJson(saved, AccomplishmentsOutbox.class);
            mHermanoAchievement = outbox.mHermanoAchievement;
            mNazarenoAchievement = outbox.mNazarenoAchievement;
            mCargoIntermedioAchievement = outbox.mCargoIntermedioAchievement;
            mJuntaGobiernoAchievement = outbox.mJuntaGobiernoAchievement;
            mTertulianoAchievement = outbox.mTertulianoAchievement;
            mHermanoMayorAchievement = outbox.mHermanoMayorAchievement;
            mPresidenteAgrupacionAchievement = outbox.mPresidenteAgrupacionAchievement;
            categories = outbox.categories;
        }

    }
    
    /**
     * Thresholds are cumulative, so a score of 260 sets the five flags for 50 through 250. Flags
     * are only set here and only cleared in pushAccomplishments.
     */
    void checkForAchievements(String categoryId, long score) {
        // Check if each condition is met; if so, unlock the corresponding
        // achievement.
        if (score >= 50) {
            mOutbox.mHermanoAchievement = true;
        }
        if (score >= 100) {
            mOutbox.mNazarenoAchievement = true;
        }
        if (score >= 150) {
            mOutbox.mCargoIntermedioAchievement = true;
        }
        if (score >= 200) {
            mOutbox.mJuntaGobiernoAchievement = true;
        }
        if (score >= 250) {
            mOutbox.mTertulianoAchievement = true;
        }
        if (score >= 300) {
            mOutbox.mHermanoMayorAchievement = true;
        }
        if (score >= 500) {
            mOutbox.mPresidenteAgrupacionAchievement = true;
        }
    }

    void achievementToast(String achievement) {
        // Only show toast if not signed in. If signed in, the standard Google Play
        // toasts will appear, so we don't need to show our own.
        if (!isSignedIn()) {
            openToast(getString(R.string.achievement) + ": " + achievement);
        }
    }

    /**
     * Each flag is cleared right after its unlock call. If a SecurityException interrupts, the
     * flags already handled stay cleared, while the rest and all queued scores remain for the next
     * push.
     */
    void pushAccomplishments() {
        if (!isSignedIn()) {
            // can't push to the cloud, so save locally
            mOutbox.saveLocal(this);
            return;
        }
        try {
            if (mOutbox.mHermanoAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_hermano));
                mOutbox.mHermanoAchievement = false;
            }
            if (mOutbox.mNazarenoAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_nazareno));
                mOutbox.mNazarenoAchievement = false;
            }
            if (mOutbox.mCargoIntermedioAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_cargo_intermedio));
                mOutbox.mCargoIntermedioAchievement = false;
            }
            if (mOutbox.mJuntaGobiernoAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_junta_de_gobierno));
                mOutbox.mJuntaGobiernoAchievement = false;
            }
            if (mOutbox.mTertulianoAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_tertuliano));
                mOutbox.mTertulianoAchievement = false;
            }
            if (mOutbox.mHermanoMayorAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_hermano_mayor));
                mOutbox.mHermanoMayorAchievement = false;
            }
            if (mOutbox.mPresidenteAgrupacionAchievement) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_presidente_de_agrupacin));
                mOutbox.mPresidenteAgrupacionAchievement = false;
            }
            for (AccomplishmentsOutbox.Category category: mOutbox.categories)
                Games.Leaderboards.submitScore(mGoogleApiClient, category.mCategoryId, category.mScore);
            // Scores are cleared only after every queued category has been submitted.
            mOutbox.categories.clear();

            // save the outbox
            mOutbox.saveLocal(this);
        } catch (SecurityException e) {
            e.printStackTrace();
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onWinScreenDismissed() {
        switchToFragmentSlideLeft(mMainMenuFragment, true);
    }
    
    // [START on_activity_result]
    /**
     * Handles the results of the sign-in resolution and of the game services UIs.
     * @param requestCode the request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode the integer result code returned by the child activity through its setResult().*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("ICOFRADE", "ResultCode: " + resultCode + ", RequestCode: " + requestCode);

        // Checked before requestCode, so this applies to a result from any request.
        if (resultCode == 10001) {
            // The game services need a new connection: reset the account and disconnect
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
        }
        // Both flags are cleared whatever the result, allowing a later failure to start a new
        // resolution.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) mGoogleApiClient.connect();
            else BaseGameUtils.showActivityResultError(this,
                    requestCode, resultCode, R.string.signin_other_error);
        }
    }
    // [END on_activity_result]

    // [START on_connected]
    /**
     * Called when we are connected to the Services.*/

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // getCurrentPlayer can return null; the fragments then keep any player set earlier.
        Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
        mWinFragment.setShowSignInButton(true);
        mSignInClicked = true;

        if (p == null) {
            Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
        } else {
            // Set player for win screen and gameplay view
            mWinFragment.setPlayer(p);
            mGameplayFragment.setPlayer(p);
        }
        
        // Try to push accomplishments (Achievements and Leaderboards scores)
        if (!mOutbox.isEmpty()) pushAccomplishments();
    }
    // [END on_connected]

    // [START on_connection_suspended]
    /**
     * Called when we are disconnected to the Services.*/
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately, without limit or delay.
        Log.d(TAG, "onConnectionSuspended(): attempting to connect");
        //We are disconnected, so let's try to reconnect
        mGoogleApiClient.connect();
    }
    // [END on_connection_suspended]

    // [START on_connection_failed]
    /*Called when the attempt to connect the client to the service fails.*/
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve");

        // Prevents starting a second resolution while one is pending; the flag is cleared in
        // onActivityResult for RC_SIGN_IN.
        if (mResolvingConnectionFailure) {
            // already resolving
            Log.d(TAG, "onConnectionFailed(): already resolving");
            return;
        }

        // if the sign-in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInFlow) {
            // The automatic flow runs at most once. The flag is saved with instance state, so it
            // stays false after recreation.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // Attempt to resolve the connection failure using BaseGameUtils.
            // The R.string.signin_other_error value should reference a generic
            // error string in your strings.xml file, such as "There was
            // an issue with sign-in, please try again later."
            if (!BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error))) {
                // False means no resolution was started, so a later failure may try again. The
                // code below still shows the sign-in bar in every case.
                mResolvingConnectionFailure = false;
            }
        }
        // Put code here to display the sign-in button
        mWinFragment.setShowSignInButton(false);
        // Retry to connect to the service only while a resolution is under way: its failure
        // ends at "already resolving". Any other retry would fail again, in an endless loop; the
        // win screen's sign-in button starts a new attempt.
        if (mResolvingConnectionFailure) mGoogleApiClient.connect();
    }
    // [END on_connection_failed]

    // [START custom_dialog]
    public void openExitDialog(String title, String message, final String fragmentId) {
        // if exit not show
        if(!mGameplayFragment.youFail || fragmentId.equals("MainMenuFragment")) {
            // A lost game blocks only the surrender dialog: the main menu's exit always shows.
            LayoutInflater factory = LayoutInflater.from(this);
            View customDialogView = factory.inflate(R.layout.dialog_exit,
                    (ViewGroup) findViewById(R.id.dialog_layout_root));
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.setContentView(customDialogView);
            dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;

            TextView btnAccept = (TextView) dialog.getWindow().findViewById(R.id.tvAcceptButton);
            TextView btnCancel = (TextView) dialog.getWindow().findViewById(R.id.tvCancelButton);
            TextView tvTitle = (TextView) dialog.getWindow().findViewById(R.id.tvTitleExit);
            TextView tvMessage = (TextView) dialog.getWindow().findViewById(R.id.tvMessageExit);

            tvTitle.setText(title);
            tvMessage.setText(message);

            // Listeners
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fragmentId must match one of these strings exactly; any other value leaves
                    // the dialog open. A null fragmentId throws NullPointerException on switch.
                    switch (fragmentId) {
                        case "MainMenuFragment":
                            dialog.dismiss();
                            finish();
                            break;
                        case "GamePlayFragment":
                            dialog.dismiss();
                            // The gameplay timer is cancelled before leaving, so it does not keep
                            // running behind the menu.
                            mGameplayFragment.counter.cancel();
                            switchToFragmentSlideLeft(mMainMenuFragment, true);
                            break;
                    }
                }
            });

            // Cancel and close the dialog
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Show the dialog
            dialog.show();
        }
    }
    // [END custom_dialog]

    // [START open_toas]
    private void openToast(String message) {
        // Inflate the custom layout
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_message,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        // Set the message
        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText(message);
        // Set the toast and duration
        Toast toast = new Toast(getApplicationContext());
        // Offset of 50 pixels up from the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    // [END open_toas]


    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // Unless the selected fragment consumes the press, back always goes to the main menu, even
        // when it is already shown. The activity is only finished through the exit dialog.
        if(selectedFragment == null || !selectedFragment.onBackPressed())
            // Selected fragment did not consume the back press event.
            switchToFragmentSlideLeft(mMainMenuFragment, true);
    }
}
