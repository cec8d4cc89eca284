/*
 * Runs one quiz game: onCreate asks the server to create a game, then fetches a batch of questions
 * and shows them one round at a time. Each round plays a round-title animation, shows four
 * shuffled answer buttons, and starts the countdown only once the question's picture has loaded. A
 * right answer adds the whole seconds left to the score and moves to the next round, fetching more
 * questions when few remain; a wrong answer or a timeout ends the game, stores the score and opens
 * a report dialog whose buttons hand the result to the Listener. Every step reads the current
 * question as questions.get(mGameRound - 1), so mGameRound is 1-based. setCategory and setPlayer
 * must be called before the fragment is created, because onCreate already sends their values to
 * the server.
 */
package com.alnerel.icofradequiz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.games.Player;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.alnerel.icofradequiz.gson.Answer;
import com.alnerel.icofradequiz.gson.Game;
import com.alnerel.icofradequiz.gson.Question;
import com.alnerel.icofradequiz.helpers.Constants;
import com.alnerel.icofradequiz.helpers.RestClient;
import com.squareup.picasso.Picasso;
import com.todddavies.components.progressbar.ProgressWheel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the four answer buttons itself through onClick, and takes the back key through
 * BackHandledFragment so a running game asks before surrendering.
 */
@EFragment
public class GameplayFragment extends BackHandledFragment implements
        View.OnClickListener {

    public static final String TAG = "GameplayFragment";

    /**
     * Retaining the instance keeps the running game, its timer and its pending network callbacks
     * across a configuration change; a retained fragment does not run onCreate again, so no second
     * game is created.
     */
    public static GameplayFragment newInstance() {
        GameplayFragment fragment = new GameplayFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    /**
     * Receives the final result from the report dialog. It must be set before the game ends, since
     * all three ways of closing that dialog call it.
     */
    Listener mListener = null;

    public void setListener(Listener l) {
        mListener = l;
    }

    TextView gamePoints;
    ProgressWheel secondsWheel;
    LinearLayout gameplay_bk, gameplay_progress, llHeaderGame, llRoundTitle;
    FrameLayout flContent, flRound;
    TextView tvQuestion, tvGameRound, tvRoundTitle;
    RoundedImageView ivImageQuestion;
    Button answer1Btn, answer2Btn, answer3Btn, answer4Btn;

    /**
     * Once youFail is true, the back key no longer opens the surrender dialog and is passed on
     * instead.
     */
    @InstanceState
    boolean startGame, youFail;
    /**
     * secondsChanged holds the lowest whole second the timer has shown this round; showQuestion
     * resets it to 10 and a right answer adds it to mScore. mGameRound counts from 1 and is one
     * more than the index of the current question.
     */
    @InstanceState
    int secondsChanged, mGameRound, mQuestionCounter, mScore, mDisplaySeconds;
    @InstanceState
    String gameId, mCategory, mCategoryId;
    @InstanceState
    ArrayList<Question> questions;
    @InstanceState
    ArrayList<Answer> currentAnswers;
    /**
     * Not saved with the instance state: built once in onCreate and reused every round through
     * start and cancel.
     */
    CountDownTimer counter;
    /**
     * The "points" key holds the score stored when the previous game ended, and every question
     * request sends it.
     */
    SharedPreferences myPrefs;
    @InstanceState
    Player player;

    /**
     * The player's id is sent as gpg_id on every request; with no player the literal "1" is sent.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setCategory(String category, String categoryId) {
        mCategory = category;
        mCategoryId = categoryId;
    }

    /**
     * Resets the game state and starts the server calls; on a retained fragment this runs once per
     * game.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScore = 0;
        mQuestionCounter = 0;
        mGameRound = 1;
        startGame = true;
        youFail = false;
        questions = new ArrayList<Question>();

        myPrefs = getActivity().getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        counter = getCounter();

        // Must come after questions and counter are set, because the network callbacks that follow
        // use both.
        createGame();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gameplay, container, false);

        llRoundTitle = (LinearLayout) v.findViewById(R.id.llRoundTitle);
        tvRoundTitle = (TextView) v.findViewById(R.id.tvRoundTitle);
        llHeaderGame = (LinearLayout) v.findViewById(R.id.llHeaderGame);
        gamePoints = (TextView) v.findViewById(R.id.game_points);
        gameplay_progress = (LinearLayout) v.findViewById(R.id.gameplay_progress);
        tvQuestion = (TextView) v.findViewById(R.id.question);
        tvGameRound = (TextView) v.findViewById(R.id.game_round);
        ivImageQuestion = (RoundedImageView) v.findViewById(R.id.imageQuestion);
        secondsWheel = (ProgressWheel) v.findViewById(R.id.activity_countdown_timer_seconds);
        gameplay_bk = (LinearLayout) v.findViewById(R.id.gameplay_bk);
        flContent = (FrameLayout) v.findViewById(R.id.flContent);
        flRound = (FrameLayout) v.findViewById(R.id.flRound);

        answer1Btn = (Button) v.findViewById(R.id.answer1Btn);
        answer2Btn = (Button) v.findViewById(R.id.answer2Btn);
        answer3Btn = (Button) v.findViewById(R.id.answer3Btn);
        answer4Btn = (Button) v.findViewById(R.id.answer4Btn);

        answer1Btn.setOnClickListener(this);
        answer2Btn.setOnClickListener(this);
        answer3Btn.setOnClickListener(this);
        answer4Btn.setOnClickListener(this);

        // Buttons stay off until the question image has loaded. showQuestion enables them together
        // with the timer. A view that comes back with the app keeps the state its buttons had.
        answer1Btn.setEnabled(false);
        answer2Btn.setEnabled(false);
        answer3Btn.setEnabled(false);
        answer4Btn.setEnabled(false);

        // Shows the raw score here; updateUi in onStart then rewrites it with two-digit padding.
        gamePoints.setText(String.valueOf(mScore));
        // Content stays hidden and the progress view shows until the first question arrives and
        // showQuestion takes over.
        flContent.setVisibility(View.GONE);
        flRound.setVisibility(View.VISIBLE);
        gameplay_progress.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public String getTagText() {
        return "GamePlayFragment";
    }

    /**
     * Returning true consumes the key and lets MainActivity show the surrender dialog; after a
     * fail, false lets the key go on to the next handler.
     */
    @Override
    public boolean onBackPressed() {
        if (!youFail) {
            ((MainActivity) getActivity()).openExitDialog(getString(R.string.surrender),
                    getString(R.string.surrender_sure), "GamePlayFragment");
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A game left mid-question must not time out later, with no screen to show the miss on.
        counter.cancel();
    }

    /**
     * Maps the tapped button to a position in currentAnswers and judges the answer.
     */
    @Override
    public void onClick(View view) {

        // Disabling first means a second tap during the reveal cannot judge the same question
        // again.
        answer1Btn.setEnabled(false);
        answer2Btn.setEnabled(false);
        answer3Btn.setEnabled(false);
        answer4Btn.setEnabled(false);

        int btnClick = -1;

        switch (view.getId()) {
            case android.R.id.home:
                updateUi();
                break;
            case R.id.answer1Btn:
                btnClick = 0;
                break;
            case R.id.answer2Btn:
                btnClick = 1;
                break;
            case R.id.answer3Btn:
                btnClick = 2;
                break;
            case R.id.answer4Btn:
                btnClick = 3;
                break;
        }

        // The index matches the button texts because showQuestion shuffles the question's own
        // answers list in place, so currentAnswers and the list the texts are read from are the
        // same object. is_correct is a string, and only the exact text "true" counts as right.
        if (currentAnswers.get(btnClick).is_correct.equals("true")) {
            youGuessed(true);
        } else {
            youFail();
        }
    }

    /**
     * Asks the server to open a game for mCategory and stores its id; on success it moves straight
     * on to fetching questions.
     */
    private void createGame() {
        RequestParams params = new RequestParams();
        params.put("project", Constants.PROJECT);
        params.put("category", mCategory);
        params.put("gpg_id", player != null ? player.getPlayerId() : "1");

        RestClient.post(RestClient.URL_API_CREATEGAME, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String result = response.getString("data");
                    Type type = new TypeToken<Game>() {
                    }.getType();
                    Game game = new Gson().fromJson(result, type);
                    gameId = game.id;
                    // Questions are fetched only after gameId is known, since getParams sends it.
                    getQuestions(getParams());

                    return;

                } catch (final JSONException e) {
                }
                // Reached only when "data" is missing from a successful reply, and it retries at
                // once, with no delay.
                createGame();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("ERROR", "creategame error");
                // Retries every 3 s until the server answers. A failure with a plain-text body
                // comes here too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createGame();
                    }
                }, 3000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("ERROR", "Server error: " + responseString);
                // Passes on to the JSON variant so both kinds of failure share the same delayed
                // retry.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches a batch of questions and appends it to questions, so rounds keep their indexes while
     * more are loaded.
     */
    private void getQuestions(RequestParams requestParams) {
        RestClient.post(RestClient.URL_API_GETQUESTIONS, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String result = null;
                try {
                    result = response.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Type type = new TypeToken<ArrayList<Question>>() {
                }.getType();
                // When "data" was missing, result is null and Gson returns null for it; addAll
                // then throws the NullPointerException caught below, which returns to the main
                // menu.
                ArrayList<Question> nQuestions = new Gson().fromJson(result, type);
                try {
                    questions.addAll(nQuestions);
                    // An empty batch shows nothing and leaves the progress view up. A question
                    // already shown (while an earlier request failed) is not started again.
                    if (!questions.isEmpty() && currentAnswers != questions.get(mGameRound - 1).answers)
                        showQuestion();

                } catch (NullPointerException ex) {
                    // Any null reached while storing or showing the batch ends the game and slides
                    // back to the main menu.
                    ex.printStackTrace();
                    ((MainActivity) getActivity()).switchToFragmentSlideLeft(
                            ((MainActivity) getActivity()).mMainMenuFragment, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("ERROR", "questions get error. Retrying...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // While waiting, show the current question if one is loaded and not shown
                        // yet, then ask again.
                        if (!questions.isEmpty() && currentAnswers != questions.get(mGameRound - 1).answers)
                            showQuestion();
                        getQuestions(getParams());
                    }
                }, 3000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("ERROR", "Server error: " + responseString);
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Closes the current round: stops the timer, scores and marks a right answer, then moves to
     * the next round, with answeredRight false from the error dialog giving no points.
     */
    private void youGuessed(boolean answeredRight) {
        counter.cancel();

        if (answeredRight) {
            // Example: a right answer while the wheel last showed 4 adds 4 points; since
            // showQuestion resets secondsChanged to 10, one question gives at most 10.
            mScore += secondsChanged;
            for (int i = 0; i < currentAnswers.size(); i++) {
                if (currentAnswers.get(i).is_correct.equals("true")) {
                    switch (i) {
                        case 0:
                            answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                            break;
                        case 1:
                            answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                            break;
                        case 2:
                            answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                            break;
                        case 3:
                            answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                            break;
                    }
                }
            }
        }

        // From here on the current question is the next one, which is also why the identity check
        // in getQuestions lets it be shown.
        mGameRound++;
        updateUi();
        // More questions are fetched once the new round comes within
        // Constants.UPDATE_QUESTIONS_BEFORE of the end of the list; for example, with 10 loaded
        // and that constant at 3, round 8 fetches. In that case the fetch's success handler shows
        // the question instead of the delayed step below.
        if (mGameRound > (questions.size() - Constants.UPDATE_QUESTIONS_BEFORE)) {
            getQuestions(getParams());
        } else new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation localAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                tvRoundTitle.setAnimation(localAnimationFadeOut);
                showQuestion();
            }
        }, 1500);
    }

    /**
     * Builds the parameters shared by every question request; amount is sent as text.
     */
    private RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("game_id", gameId);
        // Falls back to 0 when no earlier game has stored a score.
        params.put("points", myPrefs.getInt("points", 0));
        params.put("amount", String.valueOf(Constants.AMOUNT_QUESTIONS));
        params.put("gpg_id", player != null ? player.getPlayerId() : "1");

        return params;
    }

    /**
     * Ends the game after a wrong answer or a timeout: saves the score, shows the right answer and
     * then the report dialog.
     */
    private void youFail() {

        youFail = true;

        // The score is written before anything else, so it is kept even if the dialog never opens;
        // apply writes to disk in the background.
        myPrefs.edit().putInt("points", mScore).apply();
        counter.cancel();

        setButtonColors();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The one-second delay leaves the coloured answers on screen before the dialog
                // covers them.
                openReportDialog(questions.get(mGameRound - 1).id);
            }
        }, 1000);
    }

    /**
     * Returns quietly before the view exists or after the fragment is detached. The format pads to
     * two digits: 5 becomes "05", while 123 stays "123".
     */
    void updateUi() {
        if (getActivity() == null || gamePoints == null) return;

        gamePoints.setText(String.format("%02d", mScore));
    }

    /**
     * Marks the correct answer green and the other three red. If no answer is marked correct, the
     * buttons keep their grey; if several are, the last one's colouring wins.
     */
    private void setButtonColors() {
        /* Pintamos la respuesta correcta - empezamos */
        for (int i = 0; i < currentAnswers.size(); i++) {
            if (currentAnswers.get(i).is_correct.equals("true")) {
                switch (i) {
                    case 0:
                        answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                        answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        break;
                    case 1:
                        answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                        answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        break;
                    case 2:
                        answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                        answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        break;
                    case 3:
                        answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.red));
                        answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.green));
                        break;
                }
            }
        }
    }

    /**
     * Plays the round: the round title for 2000 ms, then cross-fades to the question, fades the
     * buttons in one by one, loads the picture, and only after it loads starts the timer and
     * enables the buttons. Each question needs at least four answers.
     */
    private void showQuestion() {
        currentAnswers = questions.get(mGameRound - 1).answers;
        // Shuffles the question's own list, so the answer order is reordered in questions too and
        // the button texts below follow the same order.
        Collections.shuffle(currentAnswers);

        ivImageQuestion.setImageDrawable(null);

        /* Restablecer el formato de la pregunta */
        gameplay_progress.setVisibility(View.GONE);

        flContent.setVisibility(View.GONE);
        flRound.setVisibility(View.VISIBLE);
        // Resets the wheel and the score counter to their full 10 before the timer starts.
        secondsWheel.setText("10");
        secondsWheel.setProgress(0);
        secondsChanged = 10;

        /*  Asignar el número de ronda correspondiente */
        if (tvGameRound != null)
            tvGameRound.setText(String.valueOf(mGameRound));

        llRoundTitle.setVisibility(View.VISIBLE);

        Animation localAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fade_in);
        localAnimationFadeIn.setDuration(400);
        tvRoundTitle.setAnimation(localAnimationFadeIn);
        tvRoundTitle.setText(getString(R.string.round_big_title) + String.valueOf(mGameRound));

        // After the title has shown for 2000 ms, the round panel scales out over 700 ms, and
        // everything after it hangs off that animation's end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flRound.setVisibility(View.GONE);
                Animation localAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fade_out);
                localAnimationFadeOut.setDuration(700);
                localAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llRoundTitle.setVisibility(View.GONE);
                        // The round panel fades out over 1000 ms while flContent fades in
                        // alongside it, started from this animation's start.
                        Animation localAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        localAnimation.setDuration(1000);
                        localAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                flContent.setVisibility(View.VISIBLE);
                                Animation localAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                localAnimation.setDuration(1000);
                                flContent.startAnimation(localAnimation);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                flRound.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        flRound.startAnimation(localAnimation);

                        /* Cabecera del juego (puntos) */
                        Animation localAnimationHeaderGame = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_enter);
                        localAnimationHeaderGame.setDuration(300);
                        localAnimationHeaderGame.setStartOffset(600 );
                        llHeaderGame.startAnimation(localAnimationHeaderGame);

                        /* Asignar el texto de la pregunta + animación */
                        Animation localAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        // Offsets are counted from the start of this step: header at 600 ms,
                        // question text at 1000 ms, buttons at 1500, 1700, 1900 and 2100 ms.
                        localAnimationFadeIn.setStartOffset(1000);
                        tvQuestion.startAnimation(localAnimationFadeIn);
                        tvQuestion.setText(questions.get(mGameRound - 1).title);

                        answer1Btn.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));
                        answer2Btn.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));
                        answer3Btn.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));
                        answer4Btn.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));

                        /* Asignar los textos a los botones */
                        answer1Btn.setText(questions.get(mGameRound - 1).answers.get(0).title);
                        answer2Btn.setText(questions.get(mGameRound - 1).answers.get(1).title);
                        answer3Btn.setText(questions.get(mGameRound - 1).answers.get(2).title);
                        answer4Btn.setText(questions.get(mGameRound - 1).answers.get(3).title);

                        /* Botones aparecen gradualmente */
                        Animation buttons1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        buttons1.setStartOffset(1500);
                        answer1Btn.startAnimation(buttons1);

                        Animation buttons2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        buttons2.setStartOffset(1700);
                        answer2Btn.startAnimation(buttons2);

                        Animation buttons3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        buttons3.setStartOffset(1900);
                        answer3Btn.startAnimation(buttons3);

                        Animation buttons4 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        buttons4.setStartOffset(2100);
                        buttons4.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The picture is loaded only when the last button has finished
                                // appearing, so the timer never runs during the animations.
                                ivImageQuestion.setBorderColor(getResources().getColor(R.color.white));

                                Animation localAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                ivImageQuestion.setAnimation(localAnimationFadeIn);

                                try {
                                    String question_image = questions.get(mGameRound - 1).image_url;

                                    Picasso.with(getActivity()).load(question_image).into(ivImageQuestion, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // Waits 500 ms after the picture appears, then starts
                                            // the countdown and enables answering together.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    /* Contador - empezamos */
                                                    counter.start();

                                                    answer1Btn.setEnabled(true);
                                                    answer2Btn.setEnabled(true);
                                                    answer3Btn.setEnabled(true);
                                                    answer4Btn.setEnabled(true);
                                                }
                                            }, 500);
                                        }

                                        @Override
                                        public void onError() {
                                            // Posting with no delay opens the dialog on a later
                                            // turn of the main loop rather than inside Picasso's
                                            // callback.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    openErrorDialog();
                                                }
                                            }, 0);
                                        }
                                    });
                                }
                                catch (final Exception e) {
                                    // A failure thrown while starting the load also opens the
                                    // error dialog, from which the round can be skipped.
                                    openErrorDialog();
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        answer4Btn.startAnimation(buttons4);


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                flRound.startAnimation(localAnimationFadeOut);
            }
        }, 2000);
    }

    /**
     * Counts down Constants.TIMER_COUNTER ms and ticks every 27 ms; each tick advances the wheel
     * by one step and shows the whole seconds left.
     */
    private CountDownTimer getCounter() {
        return new CountDownTimer(Constants.TIMER_COUNTER, 27) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 7400 ms left gives 7; the modulo keeps the value under 60.
                mDisplaySeconds = (int) (millisUntilFinished / 1000) % 60;

                secondsWheel.incrementProgress();
                secondsWheel.setText(String.valueOf(mDisplaySeconds));

                // Only smaller values are taken, so if the timer runs longer than 10 s the first
                // ticks cannot raise the score above the 10 set by showQuestion.
                if (mDisplaySeconds < secondsChanged)
                    secondsChanged = mDisplaySeconds;

            }

            @Override
            public void onFinish() {
                // If the timer ends before any view was inflated, or after the game was left (a
                // start queued by the picture's load), the miss is not applied.
                if (answer1Btn != null && isAdded()) {
                    youFail();
                }
            }
        };
    }

    /**
     * Sends a report that a question is wrong; the reply and any failure are ignored and nothing
     * is retried.
     */
    private void reportError(String idPregunta) {
        RequestParams params = new RequestParams();
        params.put("game_id", gameId);
        params.put("question_id", idPregunta);
        params.put("gpg_id", player != null ? player.getPlayerId() : "1");

        RestClient.post(RestClient.URL_API_REPORTERROR, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Shows the end-of-game dialog for the question that was missed. The back key, "continue" and
     * "report" all close it, set the category on the win screen, and pass the category id, score
     * and completed rounds to the listener.
     */
    public void openReportDialog(final String idPregunta) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View customDialogView = factory.inflate(R.layout.dialog_report,
                (ViewGroup) getActivity().findViewById(R.id.dialog_layout_root));

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(customDialogView);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;

        final TextView btnReportarError = (TextView) dialog.getWindow().findViewById(R.id.tvIncorrectButton);
        final TextView btnContinuar = (TextView) dialog.getWindow().findViewById(R.id.tvContinueButton);

        // Taps outside do not close it, so it can only close through one of the paths that pass
        // the result on.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0,
                                 int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    ((MainActivity)getActivity()).mWinFragment.setCategory(mCategory, mCategoryId);
                    // mGameRound - 1 is the number of rounds completed: a game lost in round 5
                    // reports 4.
                    mListener.onEnteredScore(mCategoryId, mScore, mGameRound - 1);
                }
                return false;
            }
        });

        btnReportarError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is sent before the result is passed on; its outcome does not hold up
                // the rest of this path.
                reportError(idPregunta);
                dialog.dismiss();
                ((MainActivity)getActivity()).mWinFragment.setCategory(mCategory, mCategoryId);
                mListener.onEnteredScore(mCategoryId, mScore, mGameRound - 1);
            }
        });

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            dialog.dismiss();
            ((MainActivity)getActivity()).mWinFragment.setCategory(mCategory, mCategoryId);
            mListener.onEnteredScore(mCategoryId, mScore, mGameRound - 1);
            }
        });

        dialog.show();
    }

    /**
     * Shows a dialog when the question's picture cannot be loaded; closing it by back key or
     * button skips the round with no points.
     */
    public void openErrorDialog() {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View customDialogView = factory.inflate(R.layout.dialog_error_gameplay,
                                        (ViewGroup) getActivity().findViewById(R.id.dialog_layout_root));

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.setContentView(customDialogView);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;

        final TextView btnContinuarError = (TextView) dialog.getWindow().findViewById(R.id.tvContinueErrorButton);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    // Skipping goes through youGuessed with false, so the round advances and more
                    // questions are fetched as for a right answer.
                    youGuessed(false);
                }
                return false;
            }
        });

        btnContinuarError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                youGuessed(false);
            }
        });

        dialog.show();
    }

    /**
     * Gets the result once a game ends: the category id, the final score and the number of rounds
     * completed.
     */
    public interface Listener {
        public void onEnteredScore(String catID, int score, int questions);
    }
}
