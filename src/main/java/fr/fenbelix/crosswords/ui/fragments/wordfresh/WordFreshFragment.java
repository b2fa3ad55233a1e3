/*
 * Runs a word-search game on a 6 by 7 grid of letter cells, built in code as six bottom-aligned
 * column layouts. bigReset seeds a letter queue with randomly chosen words laid along a chain of
 * neighbouring cells, then adds weighted random letters; createLetterView uses up that queue
 * through mCurrentPointer. Finger movement over the grid goes through convertPositionToId and
 * handleNewSelection, which grow or shrink mWordPath and mCurrentSelection. Lifting the finger
 * calls checkWord, which scores a valid word, removes its cells and refills their columns half a
 * second later, or may take a life for a wrong one. The countdown Runnable or the last life calls
 * endGame, which swaps in the result screen; smallReset clears only the current selection, while
 * bigReset starts a new game.
 */
package fr.fenbelix.crosswords.ui.fragments.wordfresh;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.fenbelix.crosswords.R;
import fr.fenbelix.crosswords.data.FreshDatabaseHelper;
import fr.fenbelix.crosswords.data.model.fresh.LetterInfo;
import fr.fenbelix.crosswords.data.stats.Stats;
import fr.fenbelix.crosswords.ui.fragments.BaseFragment;
import fr.fenbelix.crosswords.utils.ActivityHelper;
import fr.fenbelix.crosswords.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Game state is held in the fields below and in the grid views themselves: cell ids run from 0
 * upward through mLastUsedIndex, and a cell's tag marks it as a joker or a bonus. mType selects
 * the mode: 0 has lives but no timer, 1 has a timer but no lives, and any other value has both.
 */
public class WordFreshFragment extends BaseFragment implements View.OnClickListener {

    /**
     * A grid position p is column p / 7 and row p % 7, because bigReset creates cells column by
     * column, top to bottom.
     */
    private static final int GRID_SIZE_WIDTH = 6;
    private static final int GRID_SIZE_HEIGHT = 7;

    /**
     * The life lost is LIFE_IDS[remaining lives after the decrement], so with 3 lives the first
     * mistake unselects life_3.
     */
    private static final int[] LIFE_IDS = new int[]{R.id.life_1, R.id.life_2, R.id.life_3};
    private static final String JOKER_TAG = "JOKER";
    private static final int MINIMAL_CHARACTERS = 3;
    /**
     * Values placed in the first slot of convertPositionToId's result. -1 means a touch inside the
     * grid but off every cell's circle, which is ignored, and -2 means a touch outside the grid,
     * which drops the selection. mCurrentIndex also uses -1 for no selected cell.
     */
    private static final int UNDEFINED_MOVE_INSIDE = -1;
    private static final int MOVE_OUTSIDE = -2;
    /**
     * Starting countdown in seconds, shown as 2:00.
     */
    private static final int TIME = 2 * 60;
    private static final int GAME_RUNNING = 0;
    private static final int GAME_FINISHED = 1;
    /**
     * Bonus codes passed to createLetterView. Only codes above NO_BONUS get a bonus label and tag,
     * and BONUS_MULTIPLE_2 is raised to BONUS_MULTIPLE_4 on letters worth 4 or more.
     */
    private static final int NO_BONUS = 1;
    private static final int BONUS_TIME = 1;
    private static final int BONUS_MULTIPLE_2 = 2;
    private static final int BONUS_MULTIPLE_4 = 4;
    private static final int BONUS_JOKER = 8;
    private static final String MULTIPLE_2_TAG = "MULTIPLE_2";
    private static final String MULTIPLE_4_TAG = "MULTIPLE_4";
    private static final String TIME_TAG = "TIME";
    private static final String LETTERS_TAG ="LETTERS";
    /**
     * Result-row colours for words of 3, 4, and 5 or more letters, indexed by length minus 3.
     */
    private static final int[] RESULT_BACKGROUND_COLOR_IDS = {R.color.word_fresh_3_background, R.color.word_fresh_4_background, R.color.word_fresh_more_background};

    // Grid positions in which the letters of the chosen words are laid out, one after the other
    private static final int[] LETTERS_SCHEMA = {
            16, 24, 32, 33, 34, 41, 40, 39, 31, 23, 15, 7,
            0, 1, 9, 17, 18, 25, 19, 26, 27, 20, 12, 6, 13,
            5, 11, 10, 4, 3, 2, 8, 14, 22, 28, 35, 36, 30,
            38, 37, 29, 21
    };

    /**
     * Drives the countdown on the main thread; mTimerRunnable reposts itself here every second.
     */
    Handler mTimerHandler = new Handler();
    /**
     * Next id to give a new cell. Ids keep rising across refills, and smallReset walks 0 through
     * this value to clear highlights.
     */
    private int mLastUsedIndex;
    /**
     * Letters of the current selection in touch order; a joker contributes an underscore.
     */
    private StringBuilder mCurrentSelection;
    /**
     * Id of the last selected cell, or -1 when nothing is selected.
     */
    private int mCurrentIndex;
    /**
     * Previously selected cell ids, oldest first, starting with the -1 that mCurrentIndex held
     * before the first touch; the current cell stays out until checkWord appends it. Example:
     * touching cells 5, 12 then 13 leaves [-1, 5, 12] with mCurrentIndex 13.
     */
    private List<Integer> mWordPath;
    /**
     * Words accepted during this game, in the form the database returned them, listed on the
     * result screen.
     */
    private List<String> mAllWordsFound;
    private int mTotalPoints;
    private int mCurrentTime;
    /**
     * Counts down once per second. It stops without reposting when the view is gone or the mode is
     * untimed, and at zero it ends the game. Time bonuses raise mCurrentTime, which simply
     * lengthens the chain of reposts.
     */
    Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() == null || mType == 0) {
                return;
            }
            mCurrentTime--;
            setTime();
            if (mCurrentTime > 0) {
                mTimerHandler.postDelayed(this, 1000);
            } else {
                mCurrentTime = 0;
                endGame();
            }
        }
    };

    private ViewGroup mLettersLayout;
    /**
     * Lives left in modes other than 1; reaching 0 ends the game.
     */
    private int mCurrentNumberOfLife;
    /**
     * Side of one grid cell in pixels, shared by touch mapping, cell sizing and text sizes.
     */
    private int mCubeSize;
    /**
     * GAME_RUNNING or GAME_FINISHED. Once finished, new selections are ignored and onStart does
     * not restart the timer.
     */
    private int mState;
    private Random mRandom;
    private int mType;

    /**
     * Queue of letters for new cells: 42 seeded letters in grid-position order, followed by 1000
     * weighted random letters. mCurrentPointer is the index of the next one to use.
     */
    private List<String> mLettersToUse = new ArrayList<>();
    private int mCurrentPointer;

    /**
     * Per-letter configuration from the assets: getPoints gives a letter's score and
     * getProbability its weight in mLetters.
     */
    private Map<String, LetterInfo> mLettersInfo;
    /**
     * Weighted draw pool in which each letter appears as many times as its probability, so a
     * uniform index picks letters in proportion to it. Example: weights A=3 and B=1 give four
     * slots, three of them A, so A comes up 3 times in 4.
     */
    private String[] mLetters;
    /**
     * Word list from which the starting grid is built.
     */
    private String[] mTopWords;

    /**
     * Stores the mode under "game_type", the same key that populateArguments reads back.
     */
    public static WordFreshFragment newInstance(int type) {

        Bundle args = new Bundle();
        args.putInt("game_type", type);
        WordFreshFragment fragment = new WordFreshFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public WordFreshFragment() {
        mLastUsedIndex = 0;
        mWordPath = new ArrayList<>();
        mAllWordsFound = new ArrayList<>();
        mCurrentSelection = new StringBuilder();
        mRandom = new Random();
    }

    /**
     * Only the mode is saved, under the key that restoreState passes on to populateArguments.
     */
    @Override
    protected void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("game_type", mType);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        populateArguments(savedInstanceState);
    }

    @Override
    protected void populateArguments(Bundle args) {
        mType = args.getInt("game_type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cell side is the screen width minus the left and right activity margins, split over 6
        // columns with integer division. Example: a 1080 px screen with 48 px margins gives (1080
        // - 96) / 6 = 164 px.
        mCubeSize = (Utils.getScreenWidth(getLifecycleActivity()) - getResources().getDimensionPixelSize(R.dimen.activity_margin) * 2) / GRID_SIZE_WIDTH;
        try {
            Gson gson = new Gson();
            Type lettersType = new TypeToken<Map<String, LetterInfo>>() {
            }.getType();
            // The TypeToken keeps the map's generic types so that Gson builds LetterInfo values
            // rather than plain maps.
            mLettersInfo = gson.fromJson(Utils.loadFileFromAssets(getLifecycleActivity(), "word_fresh/configuration.json"), lettersType);

            mTopWords = gson.fromJson(Utils.loadFileFromAssets(getLifecycleActivity(), "word_fresh/top1000fr.json"), String[].class);

            // Builds mLetters: its length is the sum of all weights, and each letter fills as many
            // consecutive slots as its weight.
            int totalProba = 0;
            for (String s : mLettersInfo.keySet()) {
                totalProba += mLettersInfo.get(s).getProbability();
            }
            mLetters = new String[totalProba];
            int index = 0;
            for (String s : mLettersInfo.keySet()) {
                for (int i = 0; i < mLettersInfo.get(s).getProbability(); i++) {
                    mLetters[index++] = s;
                }
            }
        } catch (Exception e) {
            // A failed load is only printed, and bigReset still runs afterwards.
            e.printStackTrace();
        }
        // Starts the first game here because onCreateView has already created the grid container
        // that bigReset fills.
        bigReset();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_word_fresh, container, false);
        mLettersLayout = v.findViewById(R.id.letters);
        v.findViewById(R.id.word_fresh_reset).setOnClickListener(this);
        v.findViewById(R.id.word_fresh_subscribe).setOnClickListener(this);
        v.findViewById(R.id.word_fresh_quit).setOnClickListener(this);
        v.findViewById(R.id.games_back).setOnClickListener(this);

        // One listener on the whole grid handles the drag. Each event is mapped to a cell: a new
        // cell extends or shortens the selection, leaving the grid clears it, and lifting the
        // finger submits the word. Returning true keeps the following move and up events coming to
        // this listener.
        mLettersLayout.setOnTouchListener((view, motionEvent) -> {
            int[] id = convertPositionToId((int) motionEvent.getX(), (int) motionEvent.getY());
            if (id[0] >= 0) {
                handleNewSelection(id);
            } else if (id[0] == MOVE_OUTSIDE) {
                smallReset();
            }
            // This runs even when the finger lifts outside the grid; the selection was cleared
            // just above, so nothing is scored.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                checkWord();
            }
            return true;
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes the countdown on return from onStop. Removing callbacks first keeps two chains
        // from running at once.
        if (mState == GAME_RUNNING) {
            if (mType != 0) {
                mTimerHandler.removeCallbacks(mTimerRunnable);
                mTimerHandler.postDelayed(mTimerRunnable, 1000);
            }
        }
        sendStat();
        handleBottomResultButtons();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the countdown; mCurrentTime keeps its value until onStart reposts.
        if (mType != 0) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    private void handleBottomResultButtons() {
        if (getView() != null) {
            // The 4 matches the key bigReset counts plays under. When canPlayToday is false, the
            // replay button gives way to the subscribe button.
            if (Utils.INSTANCE.canPlayToday(getLifecycleActivity(), 4)) {
                getView().findViewById(R.id.word_fresh_reset_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.word_fresh_subscribe_layout).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.word_fresh_reset_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.word_fresh_subscribe_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void sendStat() {
        if (getView() == null || getLifecycleActivity() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("gameLabel", mType == 0 ? "Entrainement" : mType == 1 ? "TimeLimit" : "Expert");
        bundle.putString("gameType", "mixwords");
        String event;
        // The event name follows whichever panel is showing: the result panel when visible,
        // otherwise the game panel.
        if (getView().findViewById(R.id.word_fresh_result).getVisibility() == View.VISIBLE) {
            event = "GameEndingView";
        } else {
            event = "GameView";
        }
        Stats.INSTANCE.logScreenEvent(getContext(), event, bundle);
    }

    /**
     * id holds the column index, then the row index, as convertPositionToId returns them. Touching
     * the cell just before the current one undoes the last step. Touching any other new cell adds
     * it, first dropping the whole selection if that cell was already on the path.
     */
    private void handleNewSelection(int[] id) {
        if (mState == GAME_RUNNING) {
            // Cells are looked up by child position, so a column still waiting for its refill has
            // fewer than 7 children, and a touch past its end is ignored.
            if (id[0] < 0 || id[1] < 0 || mLettersLayout.getChildCount() <= id[0] || ((ViewGroup) mLettersLayout.getChildAt(id[0])).getChildCount() <= id[1]) {
                return;
            }
            View view = ((ViewGroup) mLettersLayout.getChildAt(id[0])).getChildAt(id[1]);
            int viewId = view.getId();
            // Repeated move events over the current cell change nothing.
            if (viewId != mCurrentIndex) {
                // Backtracking makes the previous cell current again and removes the last letter.
                // Example: with path [-1, 5, 12] and current 13, touching 12 gives path [-1, 5]
                // and current 12.
                if (mWordPath.size() > 0 && mWordPath.get(mWordPath.size() - 1) == viewId) {
                    mLettersLayout.findViewById(mCurrentIndex).setSelected(false);
                    mLettersLayout.findViewById(mCurrentIndex).setBackgroundColor(Utils.getColor(getResources(), R.color.new_hp_card_background));
                    mCurrentIndex = mWordPath.get(mWordPath.size() - 1);
                    mWordPath.remove(mWordPath.size() - 1);
                    mCurrentSelection.deleteCharAt(mCurrentSelection.length() - 1);
                } else {
                    // Revisiting an older cell restarts the selection from that cell alone.
                    if (mWordPath.contains(viewId)) {
                        smallReset();
                    }
                    view.setSelected(true);
                    view.setBackgroundColor(getResources().getColor(R.color.word_fresh_standard_selection));
                    // The old current id, which is -1 on a first touch, moves into the path before
                    // the new cell takes its place.
                    mWordPath.add(mCurrentIndex);
                    mCurrentIndex = viewId;
                    // A joker cell has no letters_id text, so it is written as an underscore, and
                    // that underscore reaches isWordExisting as part of the selection.
                    if (view.getTag() != null && view.getTag().equals(JOKER_TAG)) {
                        mCurrentSelection.append("_");
                    } else {
                        mCurrentSelection.append(((TextView) view.findViewById(R.id.letters_id)).getText().toString());
                    }
                }
                // Shows the selection so far, then recolours the whole path.
                getView().findViewById(R.id.message).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.message)).setText(mCurrentSelection.toString());
                makeBackgroundColours();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.games_back:
            case R.id.word_fresh_quit:
                getLifecycleActivity().onBackPressed();
                break;
            // A replay is logged as a new launch from inside the game before bigReset rebuilds the
            // grid; sendStat then logs the game screen again.
            case R.id.word_fresh_reset:
                Bundle bundle = new Bundle();
                bundle.putString("gameLabel", mType == 0 ? "Entrainement" : mType == 1 ? "TimeLimit" : "Expert");
                bundle.putString("gameType", "mixwords");
                bundle.putString("source", "InGame");
                Stats.INSTANCE.logActionEvent(getContext(), "LaunchGame", bundle);
                bigReset();
                sendStat();
                break;
            case R.id.word_fresh_subscribe:
                ActivityHelper.INSTANCE.openPremiumSubscribeActivity(getLifecycleActivity(), "restricted", "mixwords");
                break;
        }
    }

    /**
     * Picks one colour for the whole path. The last bonus-tagged cell on the path sets it, and
     * then the current cell overrides it if that cell is a bonus. Example: a path over an x2 cell
     * and then an x4 cell shows every selected cell in the light x4 colour. Jokers and plain cells
     * leave the standard selection colour.
     */
    private void makeBackgroundColours() {
        if (getView() == null) {
            return;
        }
        int colorId = R.color.word_fresh_standard_selection;
        // The cellId > -1 test skips the -1 at the head of the path.
        for (Integer cellId : mWordPath) {
            if (cellId > -1 && getView().findViewById(cellId).getTag() != null) {
                String type = getView().findViewById(cellId).getTag().toString();
                if (type.equals(MULTIPLE_2_TAG)) {
                    colorId = R.color.word_fresh_multiple_2_light;
                } else if (type.equals(MULTIPLE_4_TAG)) {
                    colorId = R.color.word_fresh_multiple_4_light;
                } else if (type.equals(TIME_TAG)) {
                    colorId = R.color.word_fresh_seconds_light;
                }
            }
        }
        if (mCurrentIndex > 0 && getView().findViewById(mCurrentIndex).getTag() != null) {
            String type = getView().findViewById(mCurrentIndex).getTag().toString();
            if (type.equals(MULTIPLE_2_TAG)) {
                colorId = R.color.word_fresh_multiple_2_light;
            } else if (type.equals(MULTIPLE_4_TAG)) {
                colorId = R.color.word_fresh_multiple_4_light;
            } else if (type.equals(TIME_TAG)) {
                colorId = R.color.word_fresh_seconds_light;
            }
        }

        // Paints every path cell, then the current cell, with the chosen colour.
        for (Integer cellId : mWordPath) {
            if (cellId > -1) {
                getView().findViewById(cellId).setBackgroundColor(getResources().getColor(colorId));
            }
        }

        if (mCurrentIndex > 0) {
            getView().findViewById(mCurrentIndex).setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * Submits the selection when the finger lifts. Selections shorter than 3 letters are dropped
     * with no lookup and no penalty. A word found by FreshDatabaseHelper is scored, and its cells
     * are removed now and refilled later. Any other selection shows the wrong message and may cost
     * a life. The selection is cleared at the end in every case.
     */
    private void checkWord() {
        if (getView() == null) {
            return;
        }

        if (mCurrentSelection.length() >= MINIMAL_CHARACTERS) {
            // The lookup returns the word to record, or an empty result when the selection is not
            // a word.
            String word = FreshDatabaseHelper.isWordExisting(getLifecycleActivity(), mCurrentSelection.toString());
            if (!TextUtils.isEmpty(word)) {
                mAllWordsFound.add(word);

                // The score starts at the selection length, is multiplied by each x2 or x4 cell,
                // then by every letter's point value. Example: 4 letters worth 1, 2, 1 and 1 with
                // one x2 cell give 4 x 2 = 8, then 8 x 1 x 2 x 1 x 1 = 16.
                int points = mCurrentSelection.length();
                // Appends the current cell, so the path now holds every selected cell after its
                // leading -1.
                mWordPath.add(mCurrentIndex);

                List<ViewGroup> toEmpty = new ArrayList<>();

                // Starting at 1 skips the leading -1. Each cell's bonus is applied, its column is
                // recorded once per removed cell, and the cell is removed, so the cells above it
                // drop down in their bottom-aligned column.
                for (int index = 1; index < mWordPath.size(); index++) {
                    if (mWordPath.get(index) <= -1) {
                        continue;
                    }
                    Object tag = getView().findViewById(mWordPath.get(index)).getTag();
                    if (tag != null) {
                        if (tag.equals(MULTIPLE_2_TAG)) {
                            points *= 2;
                        } else if (tag.equals(MULTIPLE_4_TAG)) {
                            points *= 4;
                        } else if (tag.equals(TIME_TAG)) {
                            // Each time cell adds 5 seconds to the countdown.
                            mCurrentTime += 5;
                        }
                    }
                    // The parent is captured before removeView detaches the cell from it.
                    ViewGroup viewGroup = (ViewGroup) getView().findViewById(mWordPath.get(index)).getParent();
                    toEmpty.add(viewGroup);
                    viewGroup.removeView(getView().findViewById(mWordPath.get(index)));
                }

                // Characters with no configuration entry leave the score unchanged.
                for (int index = 0; index < mCurrentSelection.length(); index++) {
                    if (mLettersInfo.get(String.valueOf(mCurrentSelection.charAt(index))) != null) {
                        points *= mLettersInfo.get(String.valueOf(mCurrentSelection.charAt(index))).getPoints();
                    }
                }

                int currentSize = mCurrentSelection.length();
                mTotalPoints += points;

                int jokerProba;
                int bonusProba;
                // Longer words raise the percent chances that a refill brings a joker or a bonus.
                // Example: a 6-letter word gives a 25% joker chance and a 35% bonus chance; 9
                // letters or more give 50% each.
                switch (currentSize) {
                    case 0:
                    case 1:
                    case 2:
                        jokerProba = 0;
                        bonusProba = 0;
                        break;
                    case 3:
                        jokerProba = 0;
                        bonusProba = 10;
                        break;
                    case 4:
                        jokerProba = 10;
                        bonusProba = 15;
                        break;
                    case 5:
                        jokerProba = 15;
                        bonusProba = 25;
                        break;
                    case 6:
                        jokerProba = 25;
                        bonusProba = 35;
                        break;
                    case 7:
                        jokerProba = 35;
                        bonusProba = 50;
                        break;
                    case 8:
                        jokerProba = 45;
                        bonusProba = 50;
                        break;
                    case 9:
                    case 10:
                    default:
                        jokerProba = 50;
                        bonusProba = 50;
                        break;
                }

                // A new joker is drawn only while fewer than two jokers remain on the grid after
                // the removal.
                boolean canAddJoker = Utils.INSTANCE.getViewsByTag(mLettersLayout, JOKER_TAG).size() < 2;
                // nextInt(100) returns 0 to 99, so a chance of p succeeds in p cases out of 100,
                // and a chance of 0 never succeeds.
                boolean shouldAddJoker = canAddJoker && mRandom.nextInt(100) < jokerProba;
                boolean shouldAddBonus = mRandom.nextInt(100) < bonusProba;

                Runnable r = () -> {
                    // The screen may have been left in the meantime: its grid is gone with it.
                    if (getView() == null) {
                        return;
                    }
                    int index = 0;
                    for (ViewGroup viewGroup : toEmpty) {
                        int bonus = NO_BONUS;
                        // One new cell goes back into each emptied column slot. Only the first may
                        // be a joker and only the second may be an x2 bonus; the rest are plain
                        // letters.
                        if (index == 0 && shouldAddJoker) {
                            bonus = BONUS_JOKER;
                        }
                        if (index == 1 && shouldAddBonus) {
                            bonus = BONUS_MULTIPLE_2;
                        }
                        // Index 0 is the top of the column, so new cells appear above the ones
                        // that dropped.
                        viewGroup.addView(createLetterView(false, bonus), 0);
                        index++;
                    }
                };
                // Refilling waits 500 ms. The posted Runnable is not tied to the fragment's
                // lifecycle, which is why it checks the view.
                new Handler().postDelayed(r, 500);

            } else {
                // The wrong-word text replaces the empty lookup result so that the message below
                // shows it.
                word = getString(R.string.sudoku_wrong);

                // Mode 1 has no lives, so there a wrong word only shows the message.
                if (mType != 1) {
                    mCurrentNumberOfLife--;
                    // The life index is read after the decrement, so it ranges from 2 down to 0.
                    getView().findViewById(LIFE_IDS[mCurrentNumberOfLife]).setSelected(false);
                    if (mCurrentNumberOfLife == 0) {
                        // In timed modes the clock is zeroed so that the result screen shows 0:00.
                        if (mType != 0) {
                            mCurrentTime = 0;
                        }
                        endGame();
                    }
                }
            }
            // After endGame has run, the message stays hidden instead of showing the last word.
            if (mState != GAME_FINISHED) {
                getView().findViewById(R.id.message).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.message)).setText(word);
            } else {
                getView().findViewById(R.id.message).setVisibility(View.INVISIBLE);
            }
        }
        // Clears the selection and highlights for every outcome, including selections too short to
        // check.
        smallReset();
    }

    /**
     * Called by the timer at zero or by checkWord on the last life. Both callers have already
     * checked that the view exists, which the unguarded getView calls here rely on. It stops the
     * countdown, replaces the game panel with the result panel and logs the ending screen.
     */
    private void endGame() {
        mState = GAME_FINISHED;
        mTimerHandler.removeCallbacks(mTimerRunnable);
        getView().findViewById(R.id.message).clearAnimation();
        getView().findViewById(R.id.message).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.word_fresh_game).setVisibility(View.GONE);
        getView().findViewById(R.id.word_fresh_result).setVisibility(View.VISIBLE);
        handleBottomResultButtons();
        smallReset();
        setTime();
        setupResultScreen();
        sendStat();
    }

    /**
     * Shows the score and a new-record banner when Utils reports one. It then lists the found
     * words in rows for 3, 4, and 5-or-more letters; a group with no words gets no row.
     */
    private void setupResultScreen() {
        ((TextView) getView().findViewById(R.id.word_fresh_score)).setText(String.valueOf(mTotalPoints));
        if (Utils.isNewRecordWordFresh(mTotalPoints, getLifecycleActivity())) {
            getView().findViewById(R.id.word_fresh_new_record).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.word_fresh_result_text).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.word_fresh_new_record).setVisibility(View.GONE);
            getView().findViewById(R.id.word_fresh_result_text).setVisibility(View.VISIBLE);
        }

        Map<Integer, List<String>> wordMap = new HashMap<>();
        for (int index = 3; index <= 5; index++) {
            wordMap.put(index, new ArrayList<>());
        }

        // Words longer than 5 letters share the 5 group. The group comes from the length of the
        // word as the database returned it.
        for (String word : mAllWordsFound) {
            int size = word.length();
            if (size > 5) {
                wordMap.get(5).add(word);
            } else {
                wordMap.get(size).add(word);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getLifecycleActivity());
        ViewGroup wordsHolder = getView().findViewById(R.id.word_fresh_words);
        wordsHolder.removeAllViews();
        for (Integer index : wordMap.keySet()) {
            if (wordMap.get(index).size() > 0) {
                View wordContainer = inflater.inflate(R.layout.view_word_fresh_result_single_layout, null, false);
                for (String word : wordMap.get(index)) {
                    View wordView = inflater.inflate(R.layout.view_word_fresh_word, null, false);
                    ((TextView) wordView.findViewById(R.id.word)).setText(word);
                    Drawable drawable = Utils.getDrawable(getLifecycleActivity(), R.drawable.word_background);
                    // The word background is tinted with its group's colour,
                    // RESULT_BACKGROUND_COLOR_IDS[length - 3].
                    drawable.setColorFilter(Utils.getColor(getResources(), RESULT_BACKGROUND_COLOR_IDS[index - 3]), PorterDuff.Mode.SRC_IN);
                    Utils.setBackground(wordView.findViewById(R.id.word), drawable);
                    ((ViewGroup) wordContainer.findViewById(R.id.word_fresh_words_row)).addView(wordView);
                }

                wordsHolder.addView(wordContainer);
            }
        }
    }

    /**
     * Clears only the current selection. It resets the selection fields, unhighlights every cell
     * id from 0 to mLastUsedIndex (ids of removed cells find no view and are skipped) and
     * refreshes the score display.
     */
    private void smallReset() {
        if (getView() == null) {
            return;
        }
        mCurrentIndex = UNDEFINED_MOVE_INSIDE;
        mWordPath.clear();
        mCurrentSelection.setLength(0);
        for (int index = 0; index <= mLastUsedIndex; index++) {
            if (getView().findViewById(index) != null) {
                getView().findViewById(index).setSelected(false);
                getView().findViewById(index).setBackgroundColor(Utils.getColor(getResources(), R.color.new_hp_card_background));
            }
        }

        ((TextView) getView().findViewById(R.id.points)).setText(String.valueOf(mTotalPoints));
    }

    /**
     * Maps a touch point in grid pixels to {column, row}. A point outside the grid gives
     * MOVE_OUTSIDE. A point inside a cell but outside its inscribed circle gives -1, so a drag can
     * cross a cell corner without picking the neighbouring cell.
     */
    private int[] convertPositionToId(int x, int y) {
        int[] ids = new int[2];
        ids[0] = -1;
        if (x < 0 || y < 0 || x >= mCubeSize * GRID_SIZE_WIDTH || y >= mCubeSize * GRID_SIZE_HEIGHT) {
            ids[0] = MOVE_OUTSIDE;
            return ids;
        }
        // Example with 100 px cells: (250, 130) is column 2, row 1, with centre (250, 150) at
        // distance 20 <= 50, so the result is {2, 1}. For (205, 105) the same centre lies about
        // 63.6 away, so the result is {-1, 0}.
        int indexX = x / mCubeSize;
        int indexY = y / mCubeSize;

        int middleX = indexX * mCubeSize + mCubeSize / 2;
        int middleY = indexY * mCubeSize + mCubeSize / 2;

        // only touches inside the circle inscribed in the cell select it
        if (Math.sqrt(Math.pow(middleX - x, 2) + Math.pow(middleY - y, 2)) <= mCubeSize / 2) {
            ids[0] = indexX;
            ids[1] = indexY;
        }
        return ids;
    }

    /**
     * Starts a new game: builds the letter queue, recreates all 42 cells, resets score, time,
     * state and lives, and starts the countdown in timed modes. The play count is raised before
     * the view check, so the game is counted even when there is no view.
     */
    private void bigReset() {
        Utils.increaseGamesPlayed(getLifecycleActivity(), 4);
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.word_fresh_game).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.word_fresh_result).setVisibility(View.GONE);

        // The id counter and queue pointer restart at 0, so the 42 cells built below get ids 0 to
        // 41 and queue letters 0 to 41, matching the grid positions filled by createLettersToUse.
        mLastUsedIndex = 0;
        mTotalPoints = 0;
        mCurrentPointer = 0;
        mAllWordsFound.clear();
        getView().findViewById(R.id.message).setVisibility(View.INVISIBLE);
        createLettersToUse();

        mLettersLayout.setMinimumHeight(mCubeSize * GRID_SIZE_HEIGHT);
        mLettersLayout.removeAllViews();
        // Each column is a vertical, bottom-aligned LinearLayout whose transition scales cells up
        // from nothing when they are added and down to nothing when they are removed.
        for (int w = 0; w < GRID_SIZE_WIDTH; w++) {
            LinearLayout linearLayout = new LinearLayout(getLifecycleActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.BOTTOM);
            LayoutTransition transition = new LayoutTransition();
            ObjectAnimator appearX = ObjectAnimator.ofFloat(null, View.SCALE_X, 0f, 1f);
            ObjectAnimator appearY = ObjectAnimator.ofFloat(null, View.SCALE_Y, 0f, 1f);

            AnimatorSet appearing = new AnimatorSet();
            appearing.playTogether(appearX, appearY);

            ObjectAnimator disappearX = ObjectAnimator.ofFloat(null, View.SCALE_X, 1f, 0f);
            ObjectAnimator disappearY = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1f, 0f);
            AnimatorSet disappearing = new AnimatorSet();
            disappearing.playTogether(disappearX, disappearY);

            transition.setAnimator(LayoutTransition.APPEARING, appearing);
            transition.setStartDelay(LayoutTransition.APPEARING, 0);
            transition.setAnimator(LayoutTransition.DISAPPEARING, disappearing);
            linearLayout.setLayoutTransition(transition);

            linearLayout.setMinimumHeight(mCubeSize * GRID_SIZE_HEIGHT);
            linearLayout.setMinimumWidth(mCubeSize);
            linearLayout.setWeightSum(1);

            mLettersLayout.addView(linearLayout);

            for (int h = 0; h < GRID_SIZE_HEIGHT; h++) {
                View view = createLetterView(true, NO_BONUS);
                linearLayout.addView(view);
            }
        }

        mCurrentTime = TIME;
        mState = GAME_RUNNING;
        setTime();
        smallReset();

        // Only modes other than 0 show the time and start the countdown chain; mode 0 shows an
        // infinity sign instead.
        if (mType != 0) {
            getView().findViewById(R.id.time).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.infinity).setVisibility(View.GONE);
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler.postDelayed(mTimerRunnable, 1000);
        } else {
            getView().findViewById(R.id.time).setVisibility(View.GONE);
            getView().findViewById(R.id.infinity).setVisibility(View.VISIBLE);
        }

        // Every mode except 1 starts with all three lives lit.
        if (mType != 1) {
            getView().findViewById(R.id.life_layout).setVisibility(View.VISIBLE);

            mCurrentNumberOfLife = LIFE_IDS.length;
            for (int id : LIFE_IDS) {
                getView().findViewById(id).setSelected(true);
            }
        } else {
            getView().findViewById(R.id.life_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Seeds the letter queue. Random distinct words are drawn until their letters number at least
     * 42, and the first 42 letters of their concatenation are laid along LETTERS_SCHEMA.
     * Consecutive schema positions are horizontal, vertical or diagonal neighbours, so each
     * complete word starts out on a chain of neighbouring cells. Any letters past the 42nd are
     * dropped.
     */
    private void createLettersToUse() {
        mLettersToUse.clear();
        List<String> words = new ArrayList<>();

        int currentSize = 0;
        // Example: words of 5, 7 and 6 letters bring the count to 18, and drawing continues until
        // the count reaches 42 or more.
        while (currentSize < LETTERS_SCHEMA.length) {
            // pick distinct random words until they fill the grid
            String word = mTopWords[mRandom.nextInt(mTopWords.length)];
            if (!words.contains(word)) {
                currentSize += word.length();
                words.add(word);
            }
        }
        //then mix it
        StringBuilder builder = new StringBuilder();

        for (String word : words) {
            builder.append(word);
        }
        String wordsCombined = builder.toString();
        String[] lettersByPosition = new String[LETTERS_SCHEMA.length];
        int index = 0;
        // The i-th combined letter goes to grid position LETTERS_SCHEMA[i]. Example: the first
        // three letters land on positions 16, 24 and 32, which are column 2 row 2, column 3 row 3
        // and column 4 row 4, a diagonal line.
        for (int value : LETTERS_SCHEMA) {
            lettersByPosition[value] = wordsCombined.substring(index, index + 1);
            index++;
        }

        // lettersByPosition is indexed by grid position, so this adds the schema letters in position order,
        // which is the order the cells are created in.
        for (int i = 0; i < LETTERS_SCHEMA.length; i++) {
            mLettersToUse.add(lettersByPosition[i]);
        }

        //add 1000 pseudo-random letters
        for (int i = 0; i < 1000; i++) {
            // Refill letters come from the weighted pool; each new non-joker cell uses one queue
            // entry.
            mLettersToUse.add(mLetters[mRandom.nextInt(mLetters.length)]);
        }
    }

    private void setTime() {
        if (getView() == null) {
            return;
        }
        // Splits the remaining seconds into minutes and two-digit seconds. Example: 125 shows as
        // 2:05.
        int seconds = mCurrentTime % 60;
        int minutes = mCurrentTime / 60;
        ((TextView) getView().findViewById(R.id.time)).setText(String.format("%d:%02d", minutes, seconds));
    }

    /**
     * Builds one cell sized to mCubeSize minus its margins, gives it the next id, and fills it
     * either as a joker or with the next queued letter. In the shown calls, first is true only for
     * the starting grid.
     */
    private View createLetterView(boolean first, int bonus) {
        FrameLayout frameLayout = new FrameLayout(getLifecycleActivity());
        int margin = (int) getResources().getDimension(R.dimen.letter_margin_fresh);
        int size = mCubeSize - margin * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        frameLayout.setLayoutParams(params);
        // Ids come from a counter, so each cell created in a game has a distinct id that
        // handleNewSelection and checkWord find through findViewById.
        frameLayout.setId(mLastUsedIndex++);
        frameLayout.setBackgroundColor(Utils.getColor(getResources(), R.color.new_hp_card_background));
        // A joker shows a star and a label, takes no letter from the queue and is tagged JOKER,
        // which handleNewSelection reads.
        if (bonus == BONUS_JOKER) {
            frameLayout.setTag(JOKER_TAG);
            LinearLayout linearLayout = new LinearLayout(getLifecycleActivity());
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(linearParams);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(getLifecycleActivity());
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(mCubeSize / 2, mCubeSize / 2);
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(imageParams);
            imageView.setImageResource(R.drawable.star);
            linearLayout.addView(imageView);
            TextView textView = new TextView(getLifecycleActivity());
            LinearLayout.LayoutParams jokerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            jokerParams.gravity = Gravity.CENTER_HORIZONTAL;
            textView.setLayoutParams(jokerParams);
            textView.setText(R.string.word_fresh_joker);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCubeSize / 5);
            textView.setTypeface(ResourcesCompat.getFont(getLifecycleActivity(), R.font.sourcesanspro_semibold));
            textView.setTextColor(getResources().getColor(R.color.games_points_color));
            linearLayout.addView(textView);
            frameLayout.addView(linearLayout);
        } else {
            String letter = mLettersToUse.get(mCurrentPointer);
            // In timed modes, refilled cells with Q, Z, J or X never get a bonus.
            if ((letter.equals("Q") || letter.equals("Z") || letter.equals("J") || letter.equals("X")) && !first && mType != 0) {
                bonus = NO_BONUS;
            }
            // The pointer advances only for letter cells, so jokers leave the queue untouched.
            mCurrentPointer++;

            TextView letterText = new TextView(getLifecycleActivity());
            letterText.setText(letter);
            letterText.setGravity(Gravity.CENTER);
            letterText.setId(R.id.letters_id);
            letterText.setTextColor(Utils.getColor(getResources(), R.color.new_hp_header));
            letterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCubeSize / 2);
            letterText.setTypeface(ResourcesCompat.getFont(getLifecycleActivity(), R.font.sourcesanspro_regular));
            frameLayout.addView(letterText);
            TextView score = new TextView(getLifecycleActivity());
            // The corner score shows the letter's configured points, or 6 when the letter has no
            // entry.
            if (mLettersInfo.get(letter) != null) {
                score.setText(String.valueOf(mLettersInfo.get(letter).getPoints()));
            } else {
                score.setText("6");
                Log.d("Missing letter",letter);
            }
            score.setTextColor(Utils.getColor(getResources(), R.color.games_points_color));
            score.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCubeSize / 5);
            score.setTypeface(ResourcesCompat.getFont(getLifecycleActivity(), R.font.sourcesanspro_semibold));
            FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scoreParams.setMargins(0, 0, 8 * margin, 5 * margin);
            score.setLayoutParams(scoreParams);
            score.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            frameLayout.addView(score);
            // A bonus cell gets a coloured label in its top corner and a tag that checkWord and
            // makeBackgroundColours read.
            if (bonus > NO_BONUS) {
                // Example: an x2 draw on a letter worth 4 or more becomes x4.
                if (bonus == BONUS_MULTIPLE_2 && mLettersInfo.get(letter) != null && mLettersInfo.get(letter).getPoints() >= 4) {
                    bonus = BONUS_MULTIPLE_4;
                }
                int bonusBackground;
                String tag;
                String text;
                int color;

                // x2 is the default label, drawable and tag; the switch below changes them for the
                // other codes.
                color = getResources().getColor(R.color.word_fresh_multiple_2);
                bonusBackground = R.drawable.bonus_multiple_2;
                tag = MULTIPLE_2_TAG;
                text = "x2";

                switch (bonus) {
                    case BONUS_MULTIPLE_4:
                        bonusBackground = R.drawable.bonus_multiple_4;
                        tag = MULTIPLE_4_TAG;
                        text = "x4";
                        color = getResources().getColor(R.color.word_fresh_multiple_4);
                        break;
                    case BONUS_TIME:
                        bonusBackground = R.drawable.bonus_time;
                        tag = TIME_TAG;
                        text = "+5s";
                        color = getResources().getColor(R.color.word_fresh_seconds);
                        break;
                }

                TextView points = new TextView(getLifecycleActivity());
                points.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCubeSize / 5);
                points.setTypeface(ResourcesCompat.getFont(getLifecycleActivity(), R.font.sourcesanspro_semibold));
                points.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                points.setPadding(0, 5 * margin, 8 * margin, 0);
                points.setGravity(Gravity.TOP | Gravity.RIGHT);
                points.setTextColor(color);
                frameLayout.setTag(tag);
                points.setText(text);
                points.setBackgroundResource(bonusBackground);
                frameLayout.addView(points);
            }
        }
        return frameLayout;
    }

}
