/*
 * Runs a timed seven-letter word game inside a fragment: shuffled letter tiles are tapped into a
 * row of answer slots, and validating checks the assembled word against the drawn entry's list of
 * possible words. bigReset draws a word, builds the per-length counters, tiles and slots, and
 * starts a one-second Handler tick that counts down from 90 seconds. Correct words add time and
 * points, and when the clock reaches zero endSingleGame swaps to the results screen. Game type 3
 * scores letters from a JSON table and draws a new word after each correct answer; other types
 * score by word length times a combo multiplier. The order of mWordChars is kept in step with the
 * tile views, which is how a removed letter finds its tile again.
 */
package fr.fenbelix.crosswords.ui.fragments.seven;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.data.SevenDatabaseHelper;
import fr.fenbelix.crosswords.data.model.fresh.LetterInfo;
import fr.fenbelix.crosswords.data.model.seven.SevenLettersComparator;
import fr.fenbelix.crosswords.data.model.seven.WordInfo;
import fr.fenbelix.crosswords.data.model.seven.Words;
import fr.fenbelix.crosswords.data.stats.Stats;
import fr.fenbelix.crosswords.ui.fragments.BaseFragment;
import fr.fenbelix.crosswords.ui.views.RowLayout;
import fr.fenbelix.crosswords.utils.ActivityHelper;
import fr.fenbelix.crosswords.utils.RateMeUtils;
import fr.fenbelix.crosswords.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fragment holding one game at a time; the word being assembled is not kept in a field but read
 * back from the text of the slot views in mWordLayout, so those slot views are the only record of
 * the current attempt.
 */
public class SevenLettersFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Number of characters copied from the drawn word into mWordChars; getWord reads exactly this
     * many, and createLettersView loops over the word's length while reading this list, so the
     * drawn word must be exactly seven characters long.
     */
    private static final int NB_LETTERS = 7;
    /**
     * Shortest accepted word; also the offset that turns a word length into an index for the
     * five-entry per-length arrays (length 3 is index 0, length 7 is index 4).
     */
    private static final int MINIMAL_CHARACTERS = 3;
    /**
     * Starting countdown in seconds, which setTime shows as 1:30.
     */
    private static final int TIME = 90;
    /**
     * Milliseconds the end-of-game buttons stay disabled after the results screen appears.
     */
    private static final int END_GAME_DELAY = 500;
    /**
     * Alpha of a tile whose letter already sits in a slot; onClick ignores taps on views not at
     * NORMAL_ALPHA and looks for tiles below full alpha when restoring a letter.
     */
    private static final float DISABLED_ALPHA = 0.2f;
    private static final float NORMAL_ALPHA = 1f;

    private static final String LETTER_TAG = "LETTER";
    private static final String LETTER_CHOSEN_TAG = "LETTER_CHOSEN";

    /**
     * Per-length colours, indexed by length minus three, used for word chips and for the counters
     * panel.
     */
    private static final int[] COLOR_BACKGROUND = {R.color.three_background, R.color.four_background, R.color.five_background, R.color.six_background, R.color.seven_background};
    /**
     * Base points per word length in non-type-3 games, multiplied by mComboIndicator; a
     * five-letter word uses index 2, so 15 points at combo 1 and 30 at combo 2.
     */
    private static final int[] POINTS = {3, 8, 15, 24, 35};
    /**
     * Seconds added to the clock for a correct word, indexed by length minus three, so a
     * seven-letter word adds 5.
     */
    private static final int[] TIME_BONUS = {1, 2, 3, 4, 5};
    /**
     * Base multiplier per word length in type 3 games, to which the accumulated mBonusIndicator is
     * added.
     */
    private static final float[] RANDOM_BONUS = {1f, 1.5f, 2f, 3f, 4f};

    /**
     * Result codes of checkWord; each is also the index into the three CHECK_WORD arrays below, so
     * the array orders must match these values.
     */
    private static final int CHECK_WORD_CORRECT = 0;
    private static final int CHECK_WORD_INCORRECT = 1;
    private static final int CHECK_WORD_REPEAT = 2;
    private static final int[] CHECK_WORD_GFX = {R.drawable.games_correct, R.drawable.games_wrong, R.drawable.games_neutral};
    private static final int[] CHECK_WORD_TEXT = {R.string.games_correct, R.string.games_wrong, R.string.games_duplicate};
    private static final int[] CHECK_WORD_BACKGROUND = {R.drawable.seven_letters_info_correct, R.drawable.seven_letters_info_wrong, R.drawable.seven_letters_info_duplicate};
    /**
     * Shared comparator used to order found words and leftover possible words before they are
     * listed.
     */
    private static final SevenLettersComparator comparator = new SevenLettersComparator();

    /**
     * Game mode from the arguments: 1 and 3 count as ordinary played games, 2 is recorded as the
     * daily challenge and becomes 1 on replay, and 3 adds letter values and a new draw after each
     * correct word.
     */
    private int mGameType;
    ViewGroup mLetterLayout;
    ViewGroup mWordLayout;
    ViewGroup mMainLayout;
    /**
     * Per-length counters of total and guessed words, five entries for lengths three to seven,
     * rebuilt by bigReset.
     */
    private WordInfo[] mWordsInfo;
    /**
     * Counter views matching mWordsInfo by index, kept so checkWord can update and animate the
     * remaining count.
     */
    private View[] mWordsNbViews;
    /**
     * Currently drawn entry; its possible-word list shrinks as words are found, so at the end of a
     * non-type-3 game it holds only the words not guessed.
     */
    private Words mWords;
    /**
     * Letters of the drawn word in tile order: createLettersView shuffles this list and builds
     * tiles in the same order, so index i here corresponds to child i of mLetterLayout.
     */
    private List<Character> mWordChars;
    /**
     * Words found this game; type 3 stores each as word, colon, points so endSingleGame can
     * recover per-word scores.
     */
    private List<String> mUserWords;
    private int mTotalPoints;
    private int mComboMade = 0;
    /**
     * Multiplier for the next correct word in non-type-3 games: starts at 1, rises by one per
     * correct word and drops back to 1 after an incorrect one.
     */
    private int mComboIndicator;
    /**
     * Extra multiplier for type 3 that grows over consecutive correct words and is cleared by an
     * incorrect one.
     */
    private float mBonusIndicator;
    /**
     * Length of the previous correct word in type 3, or 0 at start and after an incorrect word,
     * which marks the next word as not consecutive.
     */
    private int mLastWordLength;
    private int mMaxComboIndicator;
    /**
     * Seconds left; a positive value means a game is running, which gates letter taps and the
     * timer restart in onStart.
     */
    private int mCurrentTime;
    /**
     * Width in pixels of one tile, computed so seven tiles fit in a single row.
     */
    private int mBigCubeSize;
    /**
     * Letter-to-points table loaded from assets only for type 3; it stays null otherwise, so
     * getLetterValue falls back to 1.
     */
    private Map<String, LetterInfo> mLettersInfo;
    /**
     * Re-enables the end-of-game buttons after END_GAME_DELAY; posted by endSingleGame and
     * cancelled in onStop.
     */
    Runnable mEndGameRunnable = this::enableEndGameButtons;
    Handler mTimerHandler = new Handler();
    /**
     * Countdown tick: decrements the time, redraws it and reposts itself one second later while
     * time remains, ending the game on reaching zero; if the view is gone it stops without
     * reposting, and onStart restarts it.
     */
    Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) {
                mCurrentTime--;
                setTime();
                if (mCurrentTime > 0) {
                    mTimerHandler.postDelayed(this, 1000);
                } else {
                    // End the game!
                    endSingleGame();
                }
            }
        }
    };

    /**
     * Five entries per array cover lengths three to seven; the lists are created once and reused
     * across games.
     */
    public SevenLettersFragment() {
        mWordsInfo = new WordInfo[5];
        mWordsNbViews = new View[5];
        mWordChars = new ArrayList<>();
        mUserWords = new ArrayList<>();
    }

    /**
     * Stores the game type under game_type, the key populateArguments reads back.
     */
    public static SevenLettersFragment newInstance(int type) {
        SevenLettersFragment fragment = new SevenLettersFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("game_type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only the game type goes into the bundle; score, time and found words are not saved.
     */
    @Override
    protected void saveState(Bundle bundle) {
        bundle.putInt("game_type", mGameType);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        mGameType = bundle.getInt("game_type");
    }

    @Override
    protected void populateArguments(Bundle args) {
        mGameType = args.getInt("game_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //To show the cubes in one row only
        mBigCubeSize = (Utils.getScreenWidth(getLifecycleActivity()) - getResources().getDimensionPixelSize(R.dimen.activity_double_margin) * 2) / NB_LETTERS;
        // The tile width computed above is the screen width less the double margin on each side,
        // divided by seven with integer division; a 1080-pixel screen with a 32-pixel margin gives
        // (1080 - 64) / 7 = 145. The slot row keeps that height even while every slot is
        // invisible.
        mWordLayout.setMinimumHeight(mBigCubeSize);
        // Types 1 and 3 count a played game; any other type records the daily challenge as played.
        if (mGameType == 1 || mGameType == 3) {
            Utils.increaseGamesPlayed(getLifecycleActivity(), mGameType);
        } else {
            Utils.playedDailyChallenge(getLifecycleActivity(), 0);
        }
        // Game type 3 scores each letter with the values from the configuration file
        if (mGameType == 3) {
            // The counters panel is hidden for type 3, and the letter table is loaded before
            // bigReset so the first tiles already show their values.
            getView().findViewById(R.id.possible_words_layout).setVisibility(View.GONE);
            final Gson gson = new Gson();
            final String json = Utils.loadFileFromAssets(getLifecycleActivity(), "word_fresh/configuration.json");
            mLettersInfo = gson.fromJson(json, new TypeToken<Map<String, LetterInfo>>() {
            }.getType());
        }
        // Starts the first game once the views exist and the tile size is known; bigReset does
        // nothing without a view.
        bigReset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The seven buttons share this fragment as listener; onClick tells them apart by id, and
        // the dynamically built tiles and slots by tag.
        View v = inflater.inflate(R.layout.fragment_seven_letters, container, false);
        mLetterLayout = v.findViewById(R.id.letters);
        mWordLayout = v.findViewById(R.id.possible_word);
        mMainLayout = v.findViewById(R.id.main_part);

        v.findViewById(R.id.games_validate_clickable).setOnClickListener(this);
        v.findViewById(R.id.games_refresh_clickable).setOnClickListener(this);
        v.findViewById(R.id.games_cancel_clickable).setOnClickListener(this);
        v.findViewById(R.id.games_back).setOnClickListener(this);
        v.findViewById(R.id.games_replay).setOnClickListener(this);
        v.findViewById(R.id.games_subscribe).setOnClickListener(this);
        v.findViewById(R.id.games_quite).setOnClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a paused countdown after one second; removing any pending tick first keeps two
        // ticks from running at once.
        if (mCurrentTime > 0) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler.postDelayed(mTimerRunnable, 1000);
        }
        // Logs the screen as game or results depending on which part is visible, then refreshes
        // replay versus subscribe.
        sendStat();
        handleBottomResultButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the tick freezes the clock while the fragment is stopped. The delayed button
        // enable is cancelled too, so the buttons are enabled here directly rather than left
        // disabled.
        mTimerHandler.removeCallbacks(mTimerRunnable);
        mTimerHandler.removeCallbacks(mEndGameRunnable);
        enableEndGameButtons();
    }

    /**
     * Shows the replay button when Utils.INSTANCE.canPlayToday allows another game of this type,
     * otherwise the subscribe button in its place.
     */
    private void handleBottomResultButtons() {
        int gameType = mGameType;
        // The daily challenge is checked as a single game
        if (gameType == 2) {
            gameType = 1;
        }
        if (getView() != null) {
            if (Utils.INSTANCE.canPlayToday(getLifecycleActivity(), gameType)) {
                getView().findViewById(R.id.games_replay_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.games_subscribe_layout).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.games_replay_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.games_subscribe_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void sendStat() {
        if (getLifecycleActivity() != null && getView() != null) {
            Bundle bundle = new Bundle();
            // Labels the event by game type; anything but 2 or 3 uses the Entrainement label.
            bundle.putString("gameLabel", mGameType == 2 ? "ChallengeQuotidien" : mGameType == 3 ? "SeptLettresPlus" : "Entrainement");
            bundle.putString("gameType", "7_letter");
            Stats.INSTANCE.logScreenEvent(getContext(), getView().findViewById(R.id.end_part).getVisibility() == View.VISIBLE ? "GameEndingView" : "GameView", bundle);
        }
    }

    /**
     * Reshuffles mWordChars and builds one tile per character in that shuffled order, keeping tile
     * index and list index aligned; in type 3 each tile also shows its letter value.
     */
    private void createLettersView() {
        if (getView() != null) {
            Collections.shuffle(mWordChars);
            mLetterLayout.removeAllViews();
            for (int i = 0; i < mWords.getWord().length(); i++) {
                String character = String.valueOf(mWordChars.get(i));
                View view = createLetterTextView(character);
                view.setTag(LETTER_TAG);
                view.setOnClickListener(this);
                view.setClickable(true);
                if (mGameType == 3) {
                    TextView number = view.findViewById(R.id.number);
                    number.setText(String.valueOf(getLetterValue(character)));
                }
                mLetterLayout.addView(view);
            }
        }
    }

    /**
     * Builds one empty, invisible slot per letter of the word; slots become visible as letters are
     * placed, and their text is what checkWord reads.
     */
    private void createPossibleLettersView() {
        if (getView() != null) {
            mWordLayout.removeAllViews();
            for (int i = 0; i < mWords.getWord().length(); i++) {
                View view = createPossibleLetterTextView();
                view.setTag(LETTER_CHOSEN_TAG);
                view.setVisibility(View.INVISIBLE);
                view.setOnClickListener(this);
                mWordLayout.addView(view);
            }
        }
    }

    /**
     * Tile and slot taps are handled only while time remains and only for views at full alpha;
     * every other click is dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() != null && (view.getTag().equals(LETTER_TAG) || view.getTag().equals(LETTER_CHOSEN_TAG)) && mCurrentTime > 0) {
            //The letter is not chosen yet or the letter is chosen but it can be removed
            if (view.getAlpha() == NORMAL_ALPHA) {
                // Any letter tap hides the result and bonus messages left from the previous
                // validation.
                getView().findViewById(R.id.games_message_layout).clearAnimation();
                getView().findViewById(R.id.games_message_layout).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.bonus_message).clearAnimation();
                getView().findViewById(R.id.bonus_message).setVisibility(View.INVISIBLE);
                String letter = ((TextView) view.findViewById(R.id.text)).getText().toString();
                if (view.getTag().equals(LETTER_TAG)) {
                    //We still add characters
                    view.setAlpha(DISABLED_ALPHA);
                    // Slots fill left to right with no gaps, so after the loop filled is the
                    // number of filled slots: placing a third letter lands at index 2 and gives 3,
                    // which enables validation.
                    int filled = 0;
                    for (int i = 0; i < mWordLayout.getChildCount(); i++) {
                        if (TextUtils.isEmpty(((TextView) mWordLayout.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                            ((TextView) mWordLayout.getChildAt(i).findViewById(R.id.text)).setText(letter);
                            // The value is set in every game type, but the number view is visible
                            // only in type 3.
                            TextView number = mWordLayout.getChildAt(i).findViewById(R.id.number);
                            number.setText(String.valueOf(getLetterValue(letter)));
                            mWordLayout.getChildAt(i).setVisibility(View.VISIBLE);
                            filled = i + 1;
                            break;
                        }
                    }
                    // We check if the word has the minimal length required before enabling the validate button
                    if (filled >= MINIMAL_CHARACTERS) {
                        getView().findViewById(R.id.games_validate_layout).setEnabled(true);
                        getView().findViewById(R.id.games_validate_clickable).setEnabled(true);
                    }
                    // We can cancel here
                    getView().findViewById(R.id.games_cancel_clickable).setEnabled(true);
                } else {
                    //We remove only the last character
                    int index = 0;
                    // Finds the tapped slot's position among the slots.
                    for (int i = 0; i < mWordLayout.getChildCount(); i++) {
                        if (mWordLayout.getChildAt(i).equals(view)) {
                            index = i;
                            break;
                        }
                    }
                    // A slot is cleared only when it is the last slot or the next one is empty, so
                    // letters come off the end; tapping an earlier filled slot does nothing.
                    if (index == mWordLayout.getChildCount() - 1 || TextUtils.isEmpty(((TextView) mWordLayout.getChildAt(index + 1).findViewById(R.id.text)).getText().toString())) {
                        ((TextView) view.findViewById(R.id.text)).setText("");
                        view.setVisibility(View.INVISIBLE);
                        // Restores the tile for the removed letter by matching on mWordChars,
                        // whose order mirrors the tiles; taking the first dimmed match handles a
                        // letter that appears twice.
                        for (int i = 0; i < mWordChars.size(); i++) {
                            //We find the first matching character which is not enabled (useful if we have a double character)
                            if (letter.equals(String.valueOf(mWordChars.get(i))) && mLetterLayout.getChildAt(i).getAlpha() != NORMAL_ALPHA) {
                                mLetterLayout.getChildAt(i).setAlpha(NORMAL_ALPHA);
                                break;
                            }
                        }
                        if (index == 0) {
                            //If we remove the last character (the word is empty), we cannot cancel anymore
                            getView().findViewById(R.id.games_validate_layout).setEnabled(false);
                            getView().findViewById(R.id.games_validate_clickable).setEnabled(false);
                            getView().findViewById(R.id.games_cancel_clickable).setEnabled(false);
                        }
                        // Clearing slot 0, 1 or 2 leaves fewer than three letters, so validation
                        // is turned off; clearing slot 3 leaves three and keeps it on.
                        if (index < MINIMAL_CHARACTERS) {
                            getView().findViewById(R.id.games_validate_layout).setEnabled(false);
                            getView().findViewById(R.id.games_validate_clickable).setEnabled(false);
                        }
                    }
                }
            }
        } else {
            int id = view.getId();
            if (id == R.id.games_back) {
                getLifecycleActivity().onBackPressed();
            } else if (id == R.id.games_validate_clickable) {
                checkWord();
            } else if (id == R.id.games_refresh_clickable) {
                // A new shuffle moves the tiles, so the slots are emptied and every tile restored
                // to stay consistent with the new order.
                createLettersView();
                smallReset();
            } else if (id == R.id.games_cancel_clickable) {
                // Empties the slots and restores every tile without touching score or time.
                smallReset();
            } else if (id == R.id.games_replay) {
                // A replayed daily challenge continues as a single game
                if (mGameType == 2) {
                    mGameType = 1;
                }
                // Counts the replay as a played game and logs the launch before bigReset starts a
                // fresh game.
                Utils.increaseGamesPlayed(getLifecycleActivity(), mGameType);
                Bundle bundle = new Bundle();
                bundle.putString("gameLabel", mGameType == 3 ? "SeptLettresPlus" : "Entrainement");
                bundle.putString("gameType", "7_letter");
                bundle.putString("source", "InGame");
                Stats.INSTANCE.logActionEvent(getContext(), "LaunchGame", bundle);
                bigReset();
                sendStat();
            } else if (id == R.id.games_quite) {
                getLifecycleActivity().onBackPressed();
            } else if (id == R.id.games_subscribe) {
                ActivityHelper.INSTANCE.openPremiumSubscribeActivity(getLifecycleActivity(), "restricted", "7_letter");
            }

        }
    }

    /*
     * To create a regular letter
     * @param character The letter
     */
    private View createLetterTextView(String character) {
        View view = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.view_seven_letter, null, false);
        int letterMargin = (int) getResources().getDimension(R.dimen.letter_margin);
        // Sizes are integer pixel maths on the tile width: with a 145-pixel tile and an 8-pixel
        // margin, size is 129, the letter is 129 * 7 / 10 = 90 px, the value label 129 / 4 = 32 px
        // and the text width 145 * 4 / 5 = 116 px.
        int size = mBigCubeSize - (letterMargin * 2);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(String.valueOf(character));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 7 / 10);
        textView.getLayoutParams().width = mBigCubeSize * 4/5;
        TextView textViewNumber = view.findViewById(R.id.number);
        textViewNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 4);
        if (mGameType == 3) {
            textViewNumber.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /*
     * To create a letter in the chosen "area"
     */
    private View createPossibleLetterTextView() {
        // Same sizing as the tiles but with no text, so each slot starts empty; an empty text is
        // how onClick finds a free slot.
        View view = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.view_seven_letter, null, false);
        int letterMargin = (int) getResources().getDimension(R.dimen.letter_margin);
        int size = mBigCubeSize - (letterMargin * 2);
        TextView textView = view.findViewById(R.id.text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 7 / 10);
        textView.getLayoutParams().width = mBigCubeSize * 4/5;
        TextView textViewNumber = view.findViewById(R.id.number);
        textViewNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 4);
        if (mGameType == 3) {
            textViewNumber.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Validates the assembled word: reads and hides every slot, classifies the word as correct,
     * repeated or incorrect, updates score, time, counters and bonus display, shows the matching
     * message, and finishes with smallReset.
     */
    private void checkWord() {
        if (getView() != null) {
            String chosen;
            StringBuilder builder = new StringBuilder();
            // Empty slots contribute empty text, so the word is the filled slots joined in order.
            for (int i = 0; i < mWordLayout.getChildCount(); i++) {
                builder.append(((TextView) mWordLayout.getChildAt(i).findViewById(R.id.text)).getText().toString());
                mWordLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            chosen = builder.toString();
            int wordGood = CHECK_WORD_CORRECT;
            // Check that the word is not empty and greater than the minimal length
            if (chosen.length() >= MINIMAL_CHARACTERS) {
                if (mWords.getPossible().contains(chosen)) {
                    // Word is good
                    wordGood = CHECK_WORD_CORRECT;
                    // Removing the word from the possible list sends a second entry of it to the
                    // else branch, where non-type-3 games report a repeat without losing the
                    // combo.
                    mWords.getPossible().remove(chosen);
                    mWordsInfo[chosen.length() - MINIMAL_CHARACTERS].increaseGuessed();
                    TextView remainingView = mWordsNbViews[chosen.length() - MINIMAL_CHARACTERS].findViewById(R.id.letters_nb_info);
                    remainingView.setText(String.valueOf(mWordsInfo[chosen.length() - MINIMAL_CHARACTERS].getRemaining()));
                    mWordsNbViews[chosen.length() - MINIMAL_CHARACTERS].findViewById(R.id.letters_nb_info).startAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.words_left_animation));
                    // Time can rise above the starting 90 seconds; a five-letter word adds 3
                    // seconds.
                    mCurrentTime += TIME_BONUS[chosen.length() - MINIMAL_CHARACTERS];
                    float randomBonus = 0f;
                    if (mGameType == 3) {
                        // A previous length above zero means the last validation was correct, so
                        // the bonus grows by 2 for two seven-letter words in a row and by 0.5
                        // otherwise; the first correct word after a reset adds nothing.
                        if (mLastWordLength > 0) {
                            if (mLastWordLength == 7 && chosen.length() == 7) {
                                mBonusIndicator += 2f;
                            } else {
                                mBonusIndicator += 0.5f;
                            }
                        }
                        // Example: a first four-letter word whose letters sum to 6 gets 1.5 + 0
                        // and scores round(6 * 1.5) = 9; a following five-letter word summing to 8
                        // gets 2 + 0.5 and scores 20.
                        randomBonus = RANDOM_BONUS[chosen.length() - MINIMAL_CHARACTERS] + mBonusIndicator;
                        int wordPoints = Math.round(getWordValue(chosen) * randomBonus);
                        mTotalPoints += wordPoints;
                        mLastWordLength = chosen.length();
                        // Stored with its points so the results screen can total the points per
                        // length.
                        mUserWords.add(chosen + ":" + wordPoints);
                        // Type 3 appends chips in the order found, each showing its points.
                        mMainLayout.addView(createWordTextView(chosen, true, wordPoints));
                    } else {
                        // Example: a five-letter word at combo 1 adds 15 and raises the combo to
                        // 2; a following three-letter word adds 3 * 2 = 6.
                        mTotalPoints += POINTS[chosen.length() - MINIMAL_CHARACTERS] * mComboIndicator;
                        if (mComboIndicator > 1) {
                            mComboMade++;
                        }
                        mComboIndicator++;
                        if (mComboIndicator > mMaxComboIndicator) {
                            mMaxComboIndicator = mComboIndicator;
                        }
                        mUserWords.add(chosen);
                        // The found-words list is rebuilt from scratch, sorted, on each correct
                        // word.
                        mMainLayout.removeAllViews();
                        Collections.sort(mUserWords, comparator);
                        for (String word : mUserWords) {
                            mMainLayout.addView(createWordTextView(word, true, 0));
                        }
                    }
                    setPoints();
                    setTime();
                    // Type 3 shows the multiplier just applied with at most one decimal, such as
                    // 2.5; other types show the combo after the increment, which is the one for
                    // the next word.
                    String bonus = mGameType == 3 ? new DecimalFormat("#.#").format(randomBonus) : String.valueOf(mComboIndicator);
                    ((TextView) getView().findViewById(R.id.bonus_message)).setText(getString(R.string.games_seven_letters_bonus, bonus));
                    ((TextView) getView().findViewById(R.id.bonus_message)).setTextColor(Utils.getColor(getResources(), R.color.four_background));
                    getView().findViewById(R.id.bonus_message).startAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.seven_letters_bonus_animation));
                } else {
                    //Word is not good
                    if (mUserWords.contains(chosen) && mGameType != 3) {
                        // Only non-type-3 games report a repeat, which leaves the combo intact; in
                        // type 3 a miss takes the incorrect path below, which resets the combo and
                        // the bonus chain.
                        wordGood = CHECK_WORD_REPEAT;
                    } else {
                        wordGood = CHECK_WORD_INCORRECT;
                        mComboIndicator = 1;
                        mBonusIndicator = 0f;
                        mLastWordLength = 0;
                    }
                    getView().findViewById(R.id.bonus_message).clearAnimation();
                    getView().findViewById(R.id.bonus_message).setVisibility(View.INVISIBLE);
                }
            }
            // The result code indexes the three CHECK_WORD arrays for background, text and icon.
            getView().findViewById(R.id.games_message_layout).setBackgroundResource(CHECK_WORD_BACKGROUND[wordGood]);
            ((TextView) getView().findViewById(R.id.games_message)).setText(CHECK_WORD_TEXT[wordGood]);
            ((ImageView) getView().findViewById(R.id.games_message_gfx)).setImageResource(CHECK_WORD_GFX[wordGood]);
            getView().findViewById(R.id.games_message_layout).startAnimation(AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.game_fade_in_out));
            // Type 3 replaces the letters after each correct word: a new entry is drawn and the
            // tiles rebuilt, while the existing slots are reused.
            if (mGameType == 3 && wordGood == CHECK_WORD_CORRECT) {
                getWord();
                createLettersView();
            }
            // Clears the slots and restores the tiles, leaving validate and cancel disabled for
            // the next attempt.
            smallReset();
        }
    }

    /**
     * Builds a coloured chip for a word; the colour index is length minus three, so the word must
     * be three to seven letters. Points appear only in type 3 and only when canBeEdited is true,
     * which the results screen passes as false.
     */
    private View createWordTextView(String word, boolean canBeEdited, int value) {
        View view = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.view_seven_letters_word, null, false);
        TextView wordName = view.findViewById(R.id.word);
        if (mGameType == 3 && canBeEdited) {
            wordName.setText(word + ": " + value);
        } else {
            wordName.setText(word);
        }
        Drawable drawable = Utils.getDrawable(getLifecycleActivity(), R.drawable.word_background);
        drawable.setColorFilter(getResources().getColor(COLOR_BACKGROUND[word.length() - MINIMAL_CHARACTERS]), PorterDuff.Mode.SRC_IN);
        Utils.setBackground(wordName, drawable);
        return view;
    }

    /*
     * Remove points and set letters to the default state
     */
    private void smallReset() {
        // Leaves score, time and found words untouched; also clears the slot value labels that
        // onClick filled.
        if (getView() != null) {
            //We reset all letters
            for (int i = 0; i < mLetterLayout.getChildCount(); i++) {
                mLetterLayout.getChildAt(i).setAlpha(NORMAL_ALPHA);
            }
            for (int i = 0; i < mWordLayout.getChildCount(); i++) {
                ((TextView) mWordLayout.getChildAt(i).findViewById(R.id.text)).setText("");
                ((TextView) mWordLayout.getChildAt(i).findViewById(R.id.number)).setText("");
                mWordLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            getView().findViewById(R.id.games_validate_layout).setEnabled(false);
            getView().findViewById(R.id.games_validate_clickable).setEnabled(false);
            getView().findViewById(R.id.games_cancel_clickable).setEnabled(false);
        }
    }

    /**
     * Shows mTotalPoints; called after each correct word and on reset.
     */
    private void setPoints() {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.points)).setText(String.valueOf(mTotalPoints));
        }
    }

    /**
     * Reset all stats and start a new game
     */
    private void bigReset() {
        // Order matters: getWord runs before the counters are built from the possible list and
        // before tiles and slots are created from the drawn word. The method ends by restarting
        // the one-second tick after removing any pending one.
        if (getView() != null) {
            getView().findViewById(R.id.end_part).setVisibility(View.GONE);
            getView().findViewById(R.id.game_part).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.bonus_message).clearAnimation();
            getView().findViewById(R.id.bonus_message).setVisibility(View.INVISIBLE);
            getWord();
            mUserWords.clear();
            // Counters are rebuilt for lengths three to seven, then each possible word increments
            // the total for its length, so every possible word must be three to seven letters
            // long.
            for (int i = MINIMAL_CHARACTERS; i <= 7; i++) {
                mWordsInfo[i - MINIMAL_CHARACTERS] = new WordInfo();
            }
            for (String word : mWords.getPossible()) {
                mWordsInfo[word.length() - MINIMAL_CHARACTERS].increaseTotal();
            }
            ((ViewGroup) getView().findViewById(R.id.words)).removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getLifecycleActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One counter view per length, showing the total at start; checkWord later replaces it
            // with the remaining count.
            for (int i = MINIMAL_CHARACTERS; i <= 7; i++) {
                View view = inflater.inflate(R.layout.view_letters_info, (ViewGroup) getView().findViewById(R.id.words), false);
                ((TextView) view.findViewById(R.id.letters_nb)).setText(getString(R.string.letters, i));
                ((TextView) view.findViewById(R.id.letters_nb_info)).setText(String.valueOf(mWordsInfo[i - MINIMAL_CHARACTERS].getTotal()));
                Drawable drawable = Utils.getDrawable(getLifecycleActivity(), R.drawable.word_background);
                drawable.setColorFilter(getResources().getColor(COLOR_BACKGROUND[i - MINIMAL_CHARACTERS]), PorterDuff.Mode.SRC_IN);
                Utils.setBackground(view.findViewById(R.id.letters_nb_info_layout), drawable);
                ((ViewGroup) getView().findViewById(R.id.words)).addView(view);
                mWordsNbViews[i - MINIMAL_CHARACTERS] = view;
            }
            mTotalPoints = 0;
            mComboIndicator = 1;
            mBonusIndicator = 0f;
            mLastWordLength = 0;
            mMaxComboIndicator = 1;
            mComboMade = 0;
            // Scoring state returns to its start: combo 1, no bonus chain, 90 seconds.
            mCurrentTime = TIME;
            mMainLayout.removeAllViews();
            getView().findViewById(R.id.games_validate_layout).setEnabled(false);
            getView().findViewById(R.id.games_validate_clickable).setEnabled(false);
            getView().findViewById(R.id.games_cancel_clickable).setEnabled(false);
            setPoints();
            setTime();
            createLettersView();
            createPossibleLettersView();
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler.postDelayed(mTimerRunnable, 1000);
        }
    }

    /**
     * Fetches a Words entry through SevenDatabaseHelper for this game type's index and copies its
     * first seven characters into mWordChars in word order; createLettersView shuffles them
     * afterwards.
     */
    private void getWord() {
        mWords = SevenDatabaseHelper.getData(getLifecycleActivity(), Utils.getGameIndex(mGameType, 0));
        mWordChars.clear();
        for (int i = 0; i < NB_LETTERS; i++) {
            mWordChars.add(mWords.getWord().charAt(i));
        }
    }

    private void setTime() {
        if (getView() != null) {
            // Formats minutes and zero-padded seconds: 90 shows 1:30, 65 shows 1:05 and a
            // bonus-raised 125 shows 2:05.
            int seconds = mCurrentTime % 60;
            int minutes = mCurrentTime / 60;
            ((TextView) getView().findViewById(R.id.time)).setText(String.format("%d:%02d", minutes, seconds));
        }
    }

    /**
     * Undoes the disabling done by endSingleGame; also called directly from onStop.
     */
    private void enableEndGameButtons() {
        if (getView() != null) {
            getView().findViewById(R.id.games_replay).setEnabled(true);
            getView().findViewById(R.id.games_subscribe).setEnabled(true);
            getView().findViewById(R.id.games_quite).setEnabled(true);
        }
    }

    /*
     * Show the end of the game !
     */
    private void endSingleGame() {
        // Builds the results screen: chooses record or plain result, lists found words in rows,
        // lists remaining possible words in non-type-3 games, and keeps the end buttons disabled
        // for END_GAME_DELAY before enabling them.
        if (getView() != null) {
            //Ask for rate me !
            RateMeUtils.INSTANCE.sevenLettersFinished(getLifecycleActivity());
            handleBottomResultButtons();
            getView().findViewById(R.id.end_part).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.game_part).setVisibility(View.GONE);
            if (Utils.isNewRecord(mTotalPoints, getLifecycleActivity(), mGameType, 0)) {
                getView().findViewById(R.id.games_new_record).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.games_result).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.games_new_record).setVisibility(View.GONE);
                getView().findViewById(R.id.games_result).setVisibility(View.VISIBLE);
            }
            ((TextView) getView().findViewById(R.id.result_points)).setText(String.valueOf(mTotalPoints));
            ViewGroup rowLayout = getView().findViewById(R.id.your_words_row);
            rowLayout.removeAllViews();
            RowLayout layout = null;
            int currentValue = 0;
            int cptValue = 0;
            Collections.sort(mUserWords, comparator);
            for (String word : mUserWords) {
                int wordValue = 0;
                if (mGameType == 3) {
                    // Type 3 entries are split at the first colon; the text after it is the word's
                    // points, summed into cptValue for the row title.
                    wordValue = Integer.parseInt(word.substring(word.indexOf(":") + 1));
                    word = word.substring(0, word.indexOf(":"));
                }
                // A new row starts whenever a word's length differs from the previous word's, so
                // rows group by length only as far as the sort keeps equal lengths together.
                if (word.length() != currentValue) {
                    if (layout != null) {
                        // Flushes the finished row with its point total, then restarts the total
                        // for the next length.
                        addWords(rowLayout, layout, cptValue, currentValue);
                        cptValue = 0;
                    }
                    currentValue = word.length();
                    layout = createSingleRowLayout();
                }
                cptValue += wordValue;
                layout.addView(createWordTextView(word, false, 0));
            }
            // Flushes the last row, which the loop never closes.
            if (layout != null) {
                addWords(rowLayout, layout, cptValue, currentValue);
            }
            if (mUserWords.size() == 0) {
                ((TextView) getView().findViewById(R.id.your_words_text)).setText(R.string.your_words_zero);
            } else {
                ((TextView) getView().findViewById(R.id.your_words_text)).setText(R.string.your_words);
            }
            if (mGameType != 3) {
                // The possible list now holds only words not found, since checkWord removed each
                // found one; they are grouped into rows the same way but without point totals.
                Collections.sort(mWords.getPossible(), comparator);
                rowLayout = getView().findViewById(R.id.not_guessed_words_row);
                rowLayout.removeAllViews();
                layout = null;
                currentValue = 0;
                for (String word : mWords.getPossible()) {
                    if (word.length() != currentValue) {
                        if (layout != null) {
                            rowLayout.addView(layout);
                        }
                        currentValue = word.length();
                        layout = createSingleRowLayout();
                    }
                    layout.addView(createWordTextView(word, false, 0));
                }
                if (layout != null) {
                    rowLayout.addView(layout);
                }
            } else {
                // Type 3 draws a new entry after each correct word, so the leftover section is
                // hidden instead.
                getView().findViewById(R.id.not_guessed_words_row_layout).setVisibility(View.GONE);
                ((TextView) getView().findViewById(R.id.your_words_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.game_default_font_size));
            }
            smallReset();
            // The buttons stay disabled until mEndGameRunnable runs, so taps in the first half
            // second after the game ends do nothing.
            getView().findViewById(R.id.games_replay).setEnabled(false);
            getView().findViewById(R.id.games_quite).setEnabled(false);
            getView().findViewById(R.id.games_subscribe).setEnabled(false);
            mTimerHandler.postDelayed(mEndGameRunnable, END_GAME_DELAY);
            sendStat();
        }
    }

    /**
     * Type 3 wraps each row in a titled block showing the length and its point total; other types
     * add the row directly.
     */
    private void addWords(ViewGroup rowLayout, RowLayout layout, int cptValue, int currentValue) {
        if (mGameType == 3) {
            //add points and words.
            View view = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.view_seven_letters_end_single_random, rowLayout, false);
            ((TextView) view.findViewById(R.id.seven_letters_random_title)).setText(getString(R.string.games_seven_letters_random_title, currentValue, cptValue));
            ((ViewGroup) view.findViewById(R.id.seven_letters_random_layout)).addView(layout);
            rowLayout.addView(view);
        } else {
            rowLayout.addView(layout);
        }
    }

    /**
     * Rows get half-item spacing; non-type-3 rows, which are added without a titled wrapper, also
     * get vertical padding.
     */
    private RowLayout createSingleRowLayout() {
        RowLayout layout = new RowLayout(getLifecycleActivity(), null);
        layout.setSpacing(getResources().getDimensionPixelSize(R.dimen.half_items_padding), getResources().getDimensionPixelSize(R.dimen.half_items_padding));
        if (mGameType != 3) {
            layout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.small_activity_margin), 0, getResources().getDimensionPixelSize(R.dimen.small_activity_margin));
        }
        return layout;
    }

    /**
     * Looks the letter up in the type 3 table; returns 1 for an empty letter, when no table is
     * loaded, or when the letter has no entry.
     */
    private int getLetterValue(String letter) {
        if (!TextUtils.isEmpty(letter) && mLettersInfo != null && mLettersInfo.get(letter) != null) {
            return mLettersInfo.get(letter).getPoints();
        }
        // Default is 1 point if not found
        return 1;
    }

    /**
     * Sums letter values character by character; an empty word scores 0, and outside type 3 every
     * letter counts 1, so the value equals the length.
     */
    private int getWordValue(String word) {
        int wordValue = 0;
        if (!TextUtils.isEmpty(word)) {
            for (int i = 0; i < word.length(); i++) {
                wordValue += getLetterValue(String.valueOf(word.charAt(i)));
            }
        }
        return wordValue;
    }
}
