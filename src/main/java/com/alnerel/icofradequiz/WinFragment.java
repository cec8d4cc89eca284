/*
 * Shows the results screen after a game: the final score, the number of right answers, the
 * signed-in player's name, title and avatar, a sign-in bar, a banner ad, and buttons that open a
 * create-questions web page, start a new game or dismiss the screen. The host passes data in
 * through setFinalScore, setPlayer, setCategory, setListener and setShowSignInButton. updateUi
 * copies that state into the views and runs from onCreateView and setShowSignInButton, skipping
 * any view not yet inflated. Play again goes straight to MainActivity.startGame with the stored
 * category, while OK and sign-in go to the Listener, which must be set before those buttons are
 * tapped.
 */
package com.alnerel.icofradequiz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Player;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;

@EFragment
public class WinFragment extends BackHandledFragment implements View.OnClickListener {

    /**
     * Score and right-answer count are not saved as instance state; they survive configuration
     * changes only because newInstance calls setRetainInstance.
     */
    long mScore = 0;

    int mRightQuestions = 0;

    Listener mListener = null;

    /**
     * When true, updateUi hides the sign-in bar with View.GONE; when false, it shows the bar.
     */
    @InstanceState
    boolean mShowSignIn = false;

    // The signed-in player
    @InstanceState
    Player player;

    @InstanceState
    String category;
    @InstanceState
    String categoryId;

    /**
     * The arguments bundle stays empty because all data comes through the setters, and retaining
     * the instance keeps those fields when the activity is recreated.
     */
    public static WinFragment newInstance() {
        WinFragment fragment = new WinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * On play again, category is passed as the first argument of startGame and categoryId as the
     * second.
     */
    public void setCategory(String category, String categoryId) {
        this.category = category;
        this.categoryId = categoryId;
    }

    TextView user_name;
    TextView user_title;
    TextView rightQuestionsTv;
    TextView scoreTv;
    LinearLayout win_screen_sign_in_bar;
    RoundedImageView avatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win, container, false);

        v.findViewById(R.id.win_ok_button).setOnClickListener(this);
        v.findViewById(R.id.play_again).setOnClickListener(this);
        v.findViewById(R.id.win_screen_sign_in_button).setOnClickListener(this);

        /*
        Execute a transition between the parts: player, results and buttons
         */
        LinearLayout llUser = (LinearLayout) v.findViewById(R.id.llUser);
        LinearLayout llResults = (LinearLayout) v.findViewById(R.id.llResults);
        LinearLayout llLine1 = (LinearLayout) v.findViewById(R.id.llLine1);
        LinearLayout llLine2 = (LinearLayout) v.findViewById(R.id.llLine2);

        /*
        Initialize user variables
         */
        user_name = (TextView) v.findViewById(R.id.user_name);
        user_title = (TextView) v.findViewById(R.id.user_title);
        rightQuestionsTv = (TextView) v.findViewById(R.id.rightQuestionsTv);
        scoreTv = (TextView) v.findViewById(R.id.score_display);

        // initialize views
        win_screen_sign_in_bar = (LinearLayout) v.findViewById(R.id.win_screen_sign_in_bar);
        avatar = (RoundedImageView) v.findViewById(R.id.avatar);

        // Opens the question-submission web page through an ACTION_VIEW intent, so whichever app
        // handles the link shows it.
        Button createQuestionsButton = (Button) v.findViewById(R.id.createQuestionsButton);
        createQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://quiz.example/web/trivial/createQuestion";
                Intent i = new Intent(Intent.ACTION_VIEW);
                try {
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // set up sign-in bar
        v.findViewById(R.id.win_screen_sign_in_button).setOnClickListener(this);

        // load the banner ad
        AdView adView = (AdView)v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // initialize view contents
        updateUi();

        // animate contents
        Animation llUserSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_enter);
        // The offsets stagger the entrances half a second apart: the player block at 1000 ms, the
        // results at 1500 ms, then the two button lines at 2000 ms and 2500 ms.
        llUserSlide.setStartOffset(1000);
        llUser.setVisibility(View.VISIBLE);
        llUser.startAnimation(llUserSlide);

        Animation llResultsSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_enter);
        llResultsSlide.setStartOffset(1500);
        llResults.setVisibility(View.VISIBLE);
        llResults.startAnimation(llResultsSlide);

        Animation llLine1Fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        llLine1Fade.setStartOffset(2000);
        llLine1.setVisibility(View.VISIBLE);
        llLine1.startAnimation(llLine1Fade);

        Animation llLine2Fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        llLine2Fade.setStartOffset(2500);
        llLine2.setVisibility(View.VISIBLE);
        llLine2.startAnimation(llLine2Fade);

        return v;
    }

    /**
     * Only stores the values; they reach the screen at the next updateUi, so calling this before
     * the view is created is enough.
     */
    public void setFinalScore(long finalScore, int rightQuestions) {
        mScore = finalScore;
        mRightQuestions = rightQuestions;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Each view is null-checked because this can run before onCreateView has inflated the layout,
     * for example from setShowSignInButton.
     */
    void updateUi() {
        if (getActivity() == null) return; // not attached to an activity

        if (rightQuestionsTv != null)
            rightQuestionsTv.setText(String.valueOf(mRightQuestions));

        if (scoreTv != null)
            scoreTv.setText(String.valueOf(mScore));

        if (win_screen_sign_in_bar != null)
            win_screen_sign_in_bar.setVisibility(mShowSignIn ? View.GONE : View.VISIBLE);

        // Player details are filled in only once a player is set and all three views exist;
        // Picasso loads the icon URL in the background, and fit() scales the image to the avatar's
        // size.
        if (player != null && user_name != null &&
                user_title != null && avatar != null) {
            user_name.setText(player.getDisplayName());
            user_title.setText(player.getTitle());
            Picasso.with(getActivity())
                    .load(player.getIconImageUrl()).fit()
                    .into(avatar);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // The three checks are independent; since the ids differ, at most one matches a given
        // click.
        if (id == R.id.play_again) {
            // play again!
            ((MainActivity)getActivity()).startGame(category, categoryId);
        }

        if (id == R.id.win_ok_button) {
            // dismissed!
            mListener.onWinScreenDismissed();
        }

        if (view.getId() == R.id.win_screen_sign_in_button) {
            // player wants to sign in
            mListener.onWinScreenSignInClicked();
        }
    }

    /**
     * Unlike the other setters, this one refreshes the views at once.
     */
    public void setShowSignInButton(boolean showSignIn) {
        mShowSignIn = showSignIn;
        updateUi();
    }

    public interface Listener {
        public void onWinScreenDismissed();
        public void onWinScreenSignInClicked();
    }

    public static final String TAG = "WinFragment";

    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
