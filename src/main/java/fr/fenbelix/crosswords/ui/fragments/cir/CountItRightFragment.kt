/*
 * Runs a timed number game in which the player combines six number tiles with +, -, ÷ and x, one
 * operation at a time, to reach a goal from a question loaded through CountDatabaseHelper, then
 * sees a scored summary. Every click goes through onClick, which moves a phase machine from
 * PHASE_EMPTY through PHASE_FIRST_NUMBER and PHASE_OPERATION to PHASE_SECOND_NUMBER. After each
 * step, setEnabledButtons works out again from the phase which controls can be pressed. Each
 * validated operation is pushed onto three parallel histories: tile snapshots, operation text and
 * results. The clean button pops these histories to undo an operation, and endSingleGame reads
 * them to score. A Handler-driven runnable counts currentTime down once per second while the
 * fragment is started, and restartGame resets all state, so it needs the fragment's view to exist
 * first.
 */
package fr.fenbelix.crosswords.ui.fragments.cir

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.model.count.CountQuestion
import kotlin.math.max

/**
 * The fragment is itself the click listener for every view wired in onCreateView, and onClick
 * dispatches on the clicked view's id.
 */
class CountItRightFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Ids of the six number TextViews. The parent of each one is the tile whose visibility
         * marks whether that number is still available, and index i lines up with
         * question.numbers[i] and with position i of every historyOfNumbers snapshot.
         */
        val NUMBERS = intArrayOf(R.id.games_number_1, R.id.games_number_2, R.id.games_number_3, R.id.games_number_4, R.id.games_number_5, R.id.games_number_6)
        /**
         * The order matters because the index of a clicked button is stored as currentOperation.
         * It must match the OPERATION_* constants, OPERATIONS_GFX and OPERATIONS_TEXT, so the
         * divide button at index 2 equals OPERATION_DIVIDE and shows "÷".
         */
        val OPERATIONS = intArrayOf(R.id.games_plus_clickable, R.id.games_minus_clickable, R.id.games_divide_clickable, R.id.games_multiple_clickable)
        val OPERATIONS_GFX = intArrayOf(R.drawable.cir_plus, R.drawable.cir_minus, R.drawable.cir_divide, R.drawable.cir_multiple)
        val OPERATIONS_TEXT = arrayOf("+", "-", "÷", "x")
        /**
         * setDimensions gives these layouts a height of baseHeight and a width of
         * BIG_TILE_MULTIPLE times baseWidth.
         */
        val BIG_TILES = intArrayOf(R.id.games_number_1_layout, R.id.games_number_2_layout, R.id.games_number_3_layout, R.id.games_number_4_layout,
                R.id.games_number_5_layout, R.id.games_number_6_layout, R.id.games_operation_number_1_layout, R.id.games_operation_number_2_layout,
                R.id.games_operation_result_layout)
        /**
         * setDimensions sets the text of these views to 60% of baseHeight, in pixels.
         */
        val BIG_TILES_TEXT = intArrayOf(R.id.games_number_1, R.id.games_number_2, R.id.games_number_3, R.id.games_number_4,
                R.id.games_number_5, R.id.games_number_6, R.id.games_operation_number_1, R.id.games_operation_number_2, R.id.games_operation_result)
        /**
         * setDimensions makes these tiles square, baseWidth by baseHeight.
         */
        val SMALL_TILES = intArrayOf(R.id.games_operation_layout, R.id.games_operation_equal_layout, R.id.games_plus_layout, R.id.games_minus_layout,
                R.id.games_multiple_layout, R.id.games_divide_layout, R.id.games_refresh_layout, R.id.games_clean_layout)
        /**
         * The phase records how far the player has got in the operation being built, and
         * setEnabledButtons reads it to choose which controls are enabled.
         */
        const val PHASE_EMPTY = 0
        const val PHASE_FIRST_NUMBER = 1
        const val PHASE_OPERATION = 2
        const val PHASE_SECOND_NUMBER = 3
        const val OPERATION_PLUS = 0
        const val OPERATION_MINUS = 1
        const val OPERATION_DIVIDE = 2
        const val OPERATION_MULTIPLE = 3
        const val BIG_TILE_MULTIPLE = 1.6f

        /**
         * Length of a game in seconds, which setTime shows as "1:00".
         */
        const val TIME = 60

        /**
         * Use this factory method to create a new instance of [CountItRightFragment]
         */
        fun newInstance(gameType: Int): CountItRightFragment {
            // The game type is stored under "game_type", the same key that restoreState reads
            // back.
            val fragment = CountItRightFragment()
            val args = Bundle()
            args.putInt("game_type", gameType)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set by getQuestion on every restart and null before that; endSingleGame dereferences it with
     * !!.
     */
    private var question: CountQuestion? = null
    private var currentPhase: Int = PHASE_EMPTY
    private var currentOperation: Int = 0
    /**
     * View ids of the number tiles picked as operands. makeClean uses them to put values back, and
     * addOperation writes the result into the second one.
     */
    private var firstNumberViewId: Int = 0
    private var secondNumberViewId: Int = 0
    /**
     * Seconds left in the game. endSingleGame sets it to 0, so startTimer does not resume the
     * countdown on a later onStart.
     */
    private var currentTime = TIME
    /**
     * Number of clean presses in this game; endSingleGame subtracts a penalty that grows with each
     * press.
     */
    private var numberOfCleaning: Int = 0

    /**
     * Pixel size of one tile unit, computed by calculateDimension from the screen width.
     */
    private var baseHeight = 0
    private var baseWidth = 0


    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, so the
     * timer runnable runs on that thread.
     */
    private val timerHandler = Handler()

    // 1 training / 2 daily challenge
    private var gameType: Int = 1

    /**
     * One snapshot per validated operation, holding six strings in NUMBERS order, with an empty
     * string for each tile that was hidden at that moment.
     */
    private val historyOfNumbers = ArrayList<ArrayList<String>>()
    /**
     * Text of each validated operation, such as "12 ÷ 3 = 4", parallel to historyOfResults.
     */
    private val historyOfOperations = ArrayList<String>()
    private val historyOfResults = ArrayList<Int>()

    /**
     * Each tick first decrements the time and reschedules itself only while time remains. When
     * currentTime goes from 1 to 0, it calls endSingleGame instead, so no further tick is posted.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            currentTime--
            if (currentTime > 0) {
                timerHandler.postDelayed(this, 1000)
                setTime()
            } else {
                //time is up
                endSingleGame()
            }
        }
    }

    /**
     * Only gameType is written to the bundle; the phase, the histories and the remaining time are
     * not.
     */
    override fun saveState(outState: Bundle?) {
        outState?.putInt("game_type", gameType)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // A missing bundle yields 0, which is neither 1 nor 2, and restartGame and sendStat treat
        // every value other than 2 the same way as training.
        gameType = if (savedInstanceState == null) 0 else savedInstanceState.getInt("game_type")
    }

    override fun populateArguments(savedInstanceState: Bundle?) {
        // Arguments are read through restoreState, using the same "game_type" key that newInstance
        // writes.
        restoreState(savedInstanceState)
    }

    /**
     * Every id wired below must exist in the inflated layout, because each findViewById result is
     * used directly without a null check.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_count_it_right, container, false)

        for (id in NUMBERS) {
            view.findViewById<View>(id).setOnClickListener(this)
        }

        for (id in OPERATIONS) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        view.findViewById<View>(R.id.games_refresh_clickable).setOnClickListener(this)
        view.findViewById<View>(R.id.games_validate_clickable).setOnClickListener(this)

        view.findViewById<View>(R.id.end_single_game).setOnClickListener(this)

        view.findViewById<View>(R.id.games_clean_clickable).setOnClickListener(this)

        view.findViewById<View>(R.id.games_back).setOnClickListener(this)
        view.findViewById<View>(R.id.games_replay).setOnClickListener(this)
        view.findViewById<View>(R.id.games_subscribe).setOnClickListener(this)
        view.findViewById<View>(R.id.games_quite).setOnClickListener(this)

        return view
    }

    /**
     * The sizes must be computed before they are applied, and restartGame runs here because it
     * reads and writes views through view, which exists only once onCreateView has returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        calculateDimension()
        setDimensions()
        restartGame()
    }

    /**
     * startTimer resumes the countdown only when time remains. sendStat logs either the launch
     * screen or the ending screen, depending on whether end_part is visible.
     */
    override fun onStart() {
        super.onStart()
        calculateDimension()
        startTimer()
        sendStat()
        handleBottomResultButtons()
    }

    override fun onStop() {
        super.onStop()
        // Removing the pending tick pauses the countdown while the fragment is stopped.
        // currentTime is kept, so the next onStart continues from the same second.
        timerHandler.removeCallbacks(timerRunnable)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        calculateDimension()
    }

    // region initialisation
    private fun initialFillNumbers() {
        // Tiles are refilled and made visible again only when the question has exactly six
        // numbers, which also reopens tiles hidden during a previous game. The goal text is set
        // whenever a question is present.
        question?.let {
            if (question?.numbers != null && question?.numbers!!.size == NUMBERS.size) {
                for (i in 0..NUMBERS.size - 1) {
                    view?.findViewById<TextView>(NUMBERS[i])?.let {
                        it.text = question?.numbers!![i].toString()
                    }
                    (view?.findViewById<TextView>(NUMBERS[i])?.parent as View).visibility = View.VISIBLE
                }
            }
            view?.findViewById<TextView>(R.id.games_goal)?.let {
                it.text = question?.result.toString()
            }
        }
    }
    // endregion

    // region dimensionning of the activity
    private fun calculateDimension() {
        // For example, if getScreenWidth returns 1080 and the margin is 24, the result is (1080 −
        // 48) / 6.8 = 151.76, truncated to 151.
        baseHeight = ((Utils.getScreenWidth(lifecycleActivity) - resources.getDimensionPixelSize(R.dimen.activity_one_and_half_margin) * 2) / 6.8f).toInt()
        baseWidth = baseHeight
    }

    private fun setDimensions() {
        view?.findViewById<View>(R.id.games_validate_layout)?.layoutParams?.height = baseHeight
        BIG_TILES.forEach {
            view?.findViewById<View>(it)?.layoutParams?.height = baseHeight
            // With a baseHeight of 151, a big tile is 241 pixels wide (151 × 1.6 = 241.6,
            // truncated) and its text is 90.6 pixels high.
            view?.findViewById<View>(it)?.layoutParams?.width = (baseWidth * BIG_TILE_MULTIPLE).toInt()
        }
        BIG_TILES_TEXT.forEach {
            view?.findViewById<TextView>(it)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHeight * 0.6f)
        }
        SMALL_TILES.forEach {
            view?.findViewById<View>(it)?.layoutParams?.height = baseHeight
            view?.findViewById<View>(it)?.layoutParams?.width = baseWidth
        }
    }
    // endregion

    // region game play
    private fun startTimer() {
        // The guard stops a finished game, where currentTime is 0, from restarting. Removing
        // callbacks first keeps two chains of ticks from running at once, which would make the
        // time drop twice per second.
        if (currentTime > 0) {
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.postDelayed(timerRunnable, 1000)
        }
    }

    private fun setTime() {
        // For example, 60 becomes "1:00" and 59 becomes "0:59".
        val seconds = currentTime % 60
        val minutes = currentTime / 60
        if (view?.findViewById<View>(R.id.time) != null) {
            (view?.findViewById<View>(R.id.time) as TextView).text = String.format("%d:%02d", minutes, seconds)
        }
    }

    private fun getQuestion() {
        // A new question is loaded on every restart, chosen by the index that Utils.getGameIndex
        // derives from gameType.
        question = CountDatabaseHelper.getData(lifecycleActivity, Utils.getGameIndex(gameType, 1))
    }

    private fun handleBottomResultButtons() {
        // Exactly one of the two layouts is shown: replay when Utils.canPlayToday allows it,
        // subscribe otherwise.
        if (Utils.canPlayToday(lifecycleActivity, 5)) {
            view?.findViewById<View>(R.id.games_replay_layout)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.games_subscribe_layout)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.games_replay_layout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.games_subscribe_layout)?.visibility = View.VISIBLE
        }
    }

    /**
     * Reached when the timer runs out, when the end button is pressed, or from addOperation once
     * the solution is reached or five operations are done.
     */
    private fun endSingleGame() {
        view?.findViewById<View>(R.id.end_part)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.games_result)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.games_result_goal)?.let {
            it.text = question?.result?.toString()
        }

        // Both lists are emptied first, so that replaying does not stack rows from an earlier
        // game.
        view?.findViewById<ViewGroup>(R.id.your_calculations)?.removeAllViews()
        view?.findViewById<ViewGroup>(R.id.quickest_calculations)?.removeAllViews()

        handleBottomResultButtons()
        addOperationsInEndingScreen(view?.findViewById<ViewGroup>(R.id.your_calculations), historyOfOperations)
        addOperationsInEndingScreen(view?.findViewById<ViewGroup>(R.id.quickest_calculations), question!!.allOperations)

        // Scoring uses the last validated result, or 0 when no operation was validated, which
        // happens when the timer runs out first.
        var lastResult = 0
        if (historyOfResults.size > 0) {
            lastResult = historyOfResults.last()
        }

        val diff = Math.abs(lastResult - (question?.closestSolution ?: 0)).toLong()

        //add calculation for the result
        var score = 1000 - (5 * diff * (diff + 1)) + if (lastResult == question?.closestSolution) {
            currentTime * 10 //bonus if we finished to solution
        } else {
            currentTime * 8
        }
        score -= (numberOfCleaning * (numberOfCleaning + 1) * 5)

        // Large misses would go negative: a diff of 20 takes 2100 off, so the score is clamped at
        // 0.
        score = max(score, 0)

        view?.findViewById<TextView>(R.id.result_points)?.text = score.toString()
        lifecycleActivity?.let {
            // A new record shows the record panel in place of the regular result panel; otherwise
            // the regular panel stays.
            if (Utils.isNewRecord(score.toInt(), it, -1, 1)) {
                view?.findViewById<View>(R.id.games_new_record)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.games_result)?.visibility = View.GONE
            } else {
                view?.findViewById<View>(R.id.games_new_record)?.visibility = View.GONE
                view?.findViewById<View>(R.id.games_result)?.visibility = View.VISIBLE
            }
        }

        // Stopping the ticks and zeroing the time means that neither a pending tick nor the next
        // onStart can restart the countdown.
        timerHandler.removeCallbacks(timerRunnable)
        currentTime = 0 //timer stopped

        // end_part is now visible, so the event is logged as "GameEndingView".
        sendStat()
    }

    /**
     * Adds one inflated row per line, and an empty list adds nothing.
     */
    private fun addOperationsInEndingScreen(viewGroup: ViewGroup?, operations: List<String>) {
        lifecycleActivity?.let { activity ->
            for (i in 0..operations.size - 1) {
                val currentLine = operations[i]
                val operationView = LayoutInflater.from(activity).inflate(R.layout.view_games_operation_line, viewGroup, false)
                if (i != operations.size - 1) { //result is already displayed in the goal
                    operationView.findViewById<TextView>(R.id.games_count_operation).text = currentLine
                } else {
                    // The last line is split around " = " so that its value appears in the
                    // separate result view. For "25 x 4 = 100", index is 6, part1 is "25 x 4 ="
                    // and part2 is "100".
                    val index = currentLine.indexOf(" = ")
                    val part1 = currentLine.substring(0, index + 2)
                    val part2 = currentLine.substring(index + 3)
                    operationView.findViewById<TextView>(R.id.games_count_operation).text = part1
                    operationView.findViewById<TextView>(R.id.games_count_result).text = part2
                    operationView.findViewById<TextView>(R.id.games_count_result).visibility = View.VISIBLE
                }
                viewGroup?.addView(operationView)
            }
        }
    }

    /**
     * Everything is disabled first and then only the controls allowed in the current phase are
     * enabled again: numbers, refresh and clean when empty; operators and clean after the first
     * number; numbers and clean after the operator; clean and validate after the second number.
     */
    private fun setEnabledButtons() {
        view?.let {
            NUMBERS.forEach {
                enableWithParent(view?.findViewById(it), false)
            }
            OPERATIONS.forEach {
                enableWithParent(view?.findViewById(it), false)
            }
            enableWithParent(view?.findViewById(R.id.games_validate_clickable), false)
            enableWithParent(view?.findViewById(R.id.games_refresh_clickable), false)
            enableWithParent(view?.findViewById(R.id.games_clean_clickable), false)
            when (currentPhase) {
                PHASE_EMPTY -> {
                    NUMBERS.forEach {
                        enableWithParent(view?.findViewById(it), true)
                    }
                    enableWithParent(view?.findViewById(R.id.games_refresh_clickable), true)
                    // In the empty phase, clean is enabled only when there is a validated
                    // operation to undo.
                    enableWithParent(view?.findViewById(R.id.games_clean_clickable), historyOfNumbers.size > 0)
                }
                PHASE_FIRST_NUMBER -> {
                    OPERATIONS.forEach {
                        enableWithParent(view?.findViewById(it), true)
                    }
                    enableWithParent(view?.findViewById(R.id.games_clean_clickable), true)
                }
                PHASE_OPERATION -> {
                    NUMBERS.forEach {
                        // With divide selected, only numbers that divide the first operand exactly
                        // and are not 0 stay enabled, so with 12 as the first operand, 3 is
                        // enabled while 5 and 0 are not.
                        enableWithParent(view?.findViewById(it), if (currentOperation == OPERATION_DIVIDE) {
                            val number1 = view?.findViewById<TextView>(R.id.games_operation_number_1)?.text?.toString()?.toInt()
                            val number2 = view?.findViewById<TextView>(it)?.text?.toString()?.toInt()
                            number1 == null || number2 == null || (number2 != 0 && number1 % number2 == 0) //only healthy divisions allowed
                        } else {
                            true
                        })
                    }
                    enableWithParent(view?.findViewById(R.id.games_clean_clickable), true)
                }
                PHASE_SECOND_NUMBER -> {
                    enableWithParent(view?.findViewById(R.id.games_clean_clickable), true)
                    enableWithParent(view?.findViewById(R.id.games_validate_clickable), true)
                }
            }
            // The end button is refreshed on every state change, because it depends on
            // historyOfResults.
            handleEndGameButton()
        }
    }
    // endregion

    // region application specific methos

    private fun sendStat(){
        // Nothing is logged unless the fragment is attached. gameType 2 is labelled as the daily
        // challenge, and any other value as training.
        lifecycleActivity?.let {
            val bundle = Bundle()
            bundle.putString("gameLabel", if(gameType == 2) { "ChallengeQuotidien"} else { "Entrainement" })
            bundle.putString("gameType", "count_it_right")
            bundle.putString("source", "InGame")
            Stats.logScreenEvent(context, if (view?.findViewById<View>(R.id.end_part)?.visibility == View.VISIBLE) "GameEndingView" else "LaunchGame", bundle)
        }
    }

    /**
     * Both the clickable view and its parent tile are toggled, and the tile is faded to half
     * opacity when disabled; a null view is ignored.
     */
    private fun enableWithParent(view: View?, isEnable: Boolean) {
        if (view != null) {
            view.isEnabled = isEnable
            (view.parent as View).isEnabled = isEnable
            (view.parent as View).alpha = if (isEnable) {
                1.0f
            } else {
                0.5f
            }
        }
    }

    private fun addOperation() {
        view?.let {
            // The snapshot must be taken before the operand fields are cleared. At this point both
            // operand tiles are hidden but still recorded as present, so the snapshot holds the
            // board as it was before this operation, which makeClean restores.
            saveToHistory()
            val number1 = view?.findViewById<TextView>(R.id.games_operation_number_1)?.text?.toString()
            val number2 = view?.findViewById<TextView>(R.id.games_operation_number_2)?.text?.toString()
            val result = view?.findViewById<TextView>(R.id.games_operation_result)?.text?.toString()
            // Builds a line such as "12 ÷ 3 = 4", which goes into both the on-screen history and
            // historyOfOperations.
            val operation = "$number1 ${OPERATIONS_TEXT[currentOperation]} $number2 = $result"
            val inflatedView = LayoutInflater.from(lifecycleActivity).inflate(R.layout.view_games_operation_line_simple, view?.findViewById<ViewGroup>(R.id.games_history_operations), false)
            inflatedView.findViewById<TextView>(R.id.games_count_operation).text = operation
            historyOfOperations.add(operation)
            // A null result text is stored as 0.
            historyOfResults.add(result?.toInt() ?: 0)
            view?.findViewById<ViewGroup>(R.id.games_history_operations)?.addView(inflatedView)

            view?.findViewById<TextView>(R.id.games_operation_number_1)?.text = ""
            view?.findViewById<TextView>(R.id.games_operation_number_2)?.text = ""
            view?.findViewById<TextView>(R.id.games_operation_result)?.text = ""
            view?.findViewById<ImageView>(R.id.games_operation)?.setImageResource(R.drawable.transparent_image)

            // The result replaces the value of the second operand's tile and that tile is shown
            // again, while the first operand's tile stays hidden. Each operation therefore leaves
            // one tile fewer.
            view?.findViewById<TextView>(secondNumberViewId)?.text = result
            (view?.findViewById<TextView>(secondNumberViewId)?.parent as View).visibility = View.VISIBLE

            // Six tiles drop to one after five operations, so after the fifth no pair of numbers
            // is left to combine.
            if (result?.toInt() == question?.closestSolution || historyOfOperations.size == 5) {
                //game over: solution reached or no operations left
                endSingleGame()
            }
        }
    }

    /**
     * Only the values on visible tiles are shuffled, and hidden tiles keep their places.
     */
    private fun makeRefresh() {
        val visibleNumbers = ArrayList<String>()
        NUMBERS.forEach { numberId ->
            view?.findViewById<TextView>(numberId)?.text?.let {
                if ((view?.findViewById<View>(numberId)?.parent as View).visibility == View.VISIBLE) {

                    visibleNumbers.add(view?.findViewById<TextView>(numberId)?.text!!.toString())
                }
            }
        }
        visibleNumbers.shuffle()

        // Both loops test the same visibility, so i never goes past the end of visibleNumbers.
        var i = 0
        NUMBERS.forEach {
            if ((view?.findViewById<View>(it)?.parent as View).visibility == View.VISIBLE) {
                view?.findViewById<TextView>(it)?.text = visibleNumbers[i]
                i++
            }
        }
    }

    private fun restartGame() {
        // The play is counted through Utils before the reset, and lifecycleActivity!! requires the
        // fragment to be attached.
        if (gameType == 2) {
            Utils.playedDailyChallenge(lifecycleActivity!!, 1)
        } else {
            Utils.increaseGamesPlayed(lifecycleActivity!!, 5)
        }


        view?.findViewById<View>(R.id.end_part)?.visibility = View.GONE

        view?.findViewById<ViewGroup>(R.id.games_history_operations)?.removeAllViews()
        view?.findViewById<TextView>(R.id.games_operation_number_1)?.text = ""
        view?.findViewById<TextView>(R.id.games_operation_number_2)?.text = ""
        view?.findViewById<TextView>(R.id.games_operation_result)?.text = ""
        view?.findViewById<ImageView>(R.id.games_operation)?.setImageResource(R.drawable.transparent_image)
        // The remaining steps have to run in this order: setTime shows "1:00", getQuestion loads
        // the question that initialFillNumbers reads, and startTimer begins the countdown last.
        currentTime = TIME
        currentPhase = PHASE_EMPTY
        numberOfCleaning = 0
        historyOfOperations.clear()
        historyOfNumbers.clear()
        historyOfResults.clear()
        setTime()
        getQuestion()
        setEnabledButtons()
        initialFillNumbers()
        startTimer()
    }

    private fun handleEndGameButton() {
        // The end button is usable only once at least one operation has been validated.
        view?.findViewById<View>(R.id.end_single_game)?.isEnabled = historyOfResults.size > 0
        view?.findViewById<View>(R.id.end_single_game)?.alpha = if (historyOfResults.size > 0) {
            1.0f
        } else {
            0.5f
        }
    }

    private fun saveToHistory() {
        view?.let {
            val currentNumbers = ArrayList<String>()
            // A tile counts as present if it is visible or is one of the current operands, which
            // are hidden while they sit in the operation row. An absent tile is stored as an empty
            // string, and makeClean later reads that as "hide this tile".
            NUMBERS.forEach {
                if (!((view?.findViewById<View>(it)?.parent as View).visibility == View.VISIBLE
                                || firstNumberViewId == it
                                || secondNumberViewId == it)) {
                    currentNumbers.add("")
                } else {
                    currentNumbers.add(view!!.findViewById<TextView>(it).text.toString())
                }
            }
            historyOfNumbers.add(currentNumbers)
        }
    }

    /**
     * Works in two modes. With the operation row empty, it undoes the last validated operation;
     * otherwise it cancels the operation in progress. Every press increments numberOfCleaning,
     * even when there is nothing to undo.
     */
    private fun makeClean() {
        view?.let {
            if (TextUtils.isEmpty(view?.findViewById<TextView>(R.id.games_operation_number_1)?.text.toString())) {
                // All three histories and the on-screen list must have an entry, so a press at the
                // start of a game changes nothing.
                if (historyOfNumbers.size > 0 && view!!.findViewById<ViewGroup>(R.id.games_history_operations).childCount > 0 && historyOfOperations.size > 0) { //cannot undo past created state
                    view!!.findViewById<ViewGroup>(R.id.games_history_operations).removeViewAt(view!!.findViewById<ViewGroup>(R.id.games_history_operations).childCount - 1)
                    val last = historyOfNumbers[historyOfNumbers.size - 1]
                    historyOfNumbers.removeAt(historyOfNumbers.size - 1)

                    for (i in 0..NUMBERS.size - 1) {
                        // An empty entry hides its tile. Any other entry restores the tile's
                        // value, which also returns the tile that received the result to its
                        // earlier number.
                        if (TextUtils.isEmpty(last[i])) {
                            (view?.findViewById<View>(NUMBERS[i])?.parent as View).visibility = View.INVISIBLE
                        } else {
                            (view?.findViewById<View>(NUMBERS[i])?.parent as View).visibility = View.VISIBLE
                            view?.findViewById<TextView>(NUMBERS[i])?.text = last[i]
                        }
                    }
                    historyOfOperations.removeAt(historyOfOperations.size - 1)
                    historyOfResults.removeAt(historyOfResults.size - 1)
                }
            } else {

                // Cancelling the operation in progress clears the result and the operator image
                // first.
                view?.findViewById<TextView>(R.id.games_operation_result)?.text = ""
                view?.findViewById<ImageView>(R.id.games_operation)?.setImageResource(R.drawable.transparent_image)

                // Only when a second operand was picked is its value returned to its tile.
                if (!TextUtils.isEmpty(view?.findViewById<TextView>(R.id.games_operation_number_2)?.text.toString())) {
                    view?.findViewById<TextView>(secondNumberViewId)?.text = view?.findViewById<TextView>(R.id.games_operation_number_2)?.text;
                    (view?.findViewById<View>(secondNumberViewId)?.parent as View).visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.games_operation_number_2)?.text = ""
                }
                // The first operand goes back to its tile, and returning to PHASE_EMPTY discards
                // the chosen operator.
                view?.findViewById<TextView>(firstNumberViewId)?.text = view?.findViewById<TextView>(R.id.games_operation_number_1)?.text
                (view?.findViewById<View>(firstNumberViewId)?.parent as View).visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.games_operation_number_1)?.text = ""
                currentPhase = PHASE_EMPTY
            }
            numberOfCleaning++
            setEnabledButtons()
        }

    }

    override fun onClick(v: View?) {
        // Dispatch order: number tiles first, then operators, then the remaining buttons, and each
        // match returns at once.
        for (numberId in NUMBERS) {
            if (v?.id != null && numberId == v.id) {
                // Numbers are enabled only in PHASE_EMPTY and PHASE_OPERATION, so in this else
                // branch the click supplies the second operand.
                if (currentPhase == PHASE_EMPTY) {
                    view?.findViewById<TextView>(R.id.games_operation_number_1)?.text = view?.findViewById<TextView>(numberId)?.text
                    (view?.findViewById<View>(numberId)?.parent as ViewGroup).visibility = View.INVISIBLE
                    firstNumberViewId = numberId
                    currentPhase = PHASE_FIRST_NUMBER
                } else {
                    view?.findViewById<TextView>(R.id.games_operation_number_2)?.text = view?.findViewById<TextView>(numberId)?.text
                    (view?.findViewById<View>(numberId)?.parent as ViewGroup).visibility = View.INVISIBLE
                    secondNumberViewId = numberId
                    currentPhase = PHASE_SECOND_NUMBER

                    val number1 = view?.findViewById<TextView>(R.id.games_operation_number_1)?.text?.toString()?.toInt()
                    val number2 = view?.findViewById<TextView>(R.id.games_operation_number_2)?.text?.toString()?.toInt()

                    // Division is always exact, because setEnabledButtons disables divisors that
                    // are not exact. Subtraction can go negative, as 3 − 7 gives −4. The result
                    // stays 0 if either operand text is missing.
                    var result = 0
                    if (number1 != null && number2 != null) {
                        when (currentOperation) {
                            OPERATION_PLUS -> {
                                result = number1 + number2
                            }
                            OPERATION_MINUS -> {
                                result = number1 - number2
                            }
                            OPERATION_DIVIDE -> {
                                result = number1 / number2
                            }
                            OPERATION_MULTIPLE -> {
                                result = number1 * number2
                            }
                        }
                    }
                    view?.findViewById<TextView>(R.id.games_operation_result)?.text = result.toString()
                }
                setEnabledButtons()
                return
            }
        }
        for (i in OPERATIONS.indices) {
            if (v?.id != null && v.id == OPERATIONS[i]) {
                // The index i takes one of the OPERATION_* values, and operators can be clicked
                // only in PHASE_FIRST_NUMBER.
                currentOperation = i
                view?.findViewById<ImageView>(R.id.games_operation)?.setImageResource(OPERATIONS_GFX[i])
                currentPhase = PHASE_OPERATION
                setEnabledButtons()
                return
            }
        }

        when (v?.id) {
            R.id.games_validate_clickable -> {
                // addOperation may already have ended the game, but the phase is still reset and
                // the controls updated afterwards.
                addOperation()
                currentPhase = PHASE_EMPTY
                setEnabledButtons()
            }
            R.id.games_refresh_clickable -> {
                // Only the values on visible tiles move, so the enabled states stay correct
                // without a refresh.
                makeRefresh()
            }
            R.id.games_clean_clickable -> {
                makeClean()
                setEnabledButtons()
            }
            R.id.end_single_game -> {
                endSingleGame()
            }
            R.id.games_back -> {
                lifecycleActivity?.onBackPressed()
            }
            R.id.games_quite -> {
                lifecycleActivity?.onBackPressed()
            }
            R.id.games_replay -> {
                // Replay always restarts in training mode, whatever the previous type was. It logs
                // a launch action, and sendStat then logs the launch screen because restartGame
                // has hidden end_part.
                gameType = 1
                val bundle = Bundle()
                bundle.putString("gameLabel", "Entrainement")
                bundle.putString("gameType", "count_it_right")
                bundle.putString("source", "InGame")
                Stats.logActionEvent(context, "LaunchGame", bundle)
                restartGame()
                sendStat()
            }
            R.id.games_subscribe -> {
                ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "restricted", "count_it_right")
            }
        }
    }
    // endregion

}
