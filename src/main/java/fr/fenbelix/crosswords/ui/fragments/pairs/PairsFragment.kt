/*
 * Runs a 4x4 sliding and merging tile game. A swipe on the board acts on one row or column: it
 * resolves the first pair, scanned from the edge the swipe points to, that is equal or holds an
 * empty cell, and new random tiles enter from the opposite edge. The grid model lives in items and
 * is copied into the views of itemsView by fillView after every change, so createView must run
 * before any board update. A swipe flows from the touch listener through handleSwipe to makeMove
 * and makeMoveInTable, and once checkIfEnd finds no empty cell and no equal neighbours, showResult
 * scores the board. The board and gold count are saved to shared preferences on pause and reloaded
 * by bigReset, so an unfinished game resumes.
 */
package fr.fenbelix.crosswords.ui.fragments.pairs

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.pairs.PairItem
import fr.fenbelix.crosswords.data.model.pairs.PairSave
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.fragments.lifecycleActivity
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import kotlin.math.abs
import kotlin.random.Random

class PairsFragment : Fragment() {

    /**
     * Pixel sizes computed once in onActivityCreated from the screen width; they stay zero until
     * then, so createView must not run earlier.
     */
    private var screenWidth: Int = 0
    /**
     * Width of one grid slot; cells are placed, and touch positions are mapped to cells, by
     * multiplying or dividing by this value.
     */
    private var sizeWithMargins: Int = 0
    private var cellSize: Int = 0
    private var textSize: Float = 0.0f
    private var gfxSize: Int = 0

    /**
     * Board model indexed as items[x][y], where x is the column (left margin x times the slot) and
     * y the row; this array is filled in place and never replaced.
     */
    private val items = Array(SIZE) { Array(SIZE) { PairItem.EMPTY } }
    /**
     * Views parallel to items with the same indices; null until createView inflates them.
     */
    private val itemsView = Array(SIZE) { Array<View?>(SIZE) { null } }
    /**
     * -1 marks that no ACTION_DOWN has been recorded, and handleSwipe ignores a release in that
     * state.
     */
    private var startX = -1.0f
    private var startY = -1.0f

    /**
     * Number of gold pairs cleared; each one removed two gold cells, which is why scoring doubles
     * it.
     */
    private var goldItems: Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pairs, container, false)

        view.findViewById<View>(R.id.games_back).setOnClickListener {
            lifecycleActivity?.onBackPressed()
        }
        view.findViewById<View>(R.id.pairs_quit).setOnClickListener {
            lifecycleActivity?.onBackPressed()
        }
        // After a finished game showResult has already cleared the save, so bigReset builds a
        // fresh board; the stat is resent because the result screen is now hidden.
        view.findViewById<View>(R.id.pairs_reset).setOnClickListener {
            bigReset()
            sendStat()
        }

        view.findViewById<View>(R.id.pairs_subscribe).setOnClickListener {
            ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "restricted", "paires_ou_perds")
        }

        // Returning true consumes ACTION_DOWN so the view keeps receiving the ACTION_UP that
        // triggers the move; coordinates are relative to the items container, the same space the
        // cells are laid out in.
        view.findViewById<View>(R.id.items).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                startX = motionEvent.x
                startY = motionEvent.y
            }
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                handleSwipe(motionEvent.x, motionEvent.y)
                // Clearing the start means a later ACTION_UP without a fresh ACTION_DOWN makes no
                // move.
                startX = -1.0f
                startY = -1.0f
            }
            true
        }

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        screenWidth = Utils.getScreenWidth(lifecycleActivity)

        // Example: a 1080 px screen with 48 px margins gives (1080 - 96) / 4 = 246 px per slot;
        // with 8 px padding the card is 230 px, the text 87.4 px and the graphic 214 px.
        sizeWithMargins = (screenWidth - (resources.getDimensionPixelSize(R.dimen.activity_margin) * 2)) / SIZE
        cellSize = sizeWithMargins - (resources.getDimensionPixelSize(R.dimen.default_items_padding) * 2)
        textSize = cellSize * 0.38f
        gfxSize = cellSize - (resources.getDimensionPixelSize(R.dimen.default_items_padding) * 2)

        // createView must precede bigReset, because fillView writes into the views it builds.
        createView()
        bigReset()
    }


    override fun onStart() {
        super.onStart()

        // Refreshed on each start so the end buttons follow Utils.canPlayPairs at that moment.
        setEndButtons()
        sendStat()
    }

    override fun onPause() {
        super.onPause()

        // Saving on pause lets bigReset restore the board the next time the fragment is created.
        saveState()
    }


    private fun createView() {
        val inflater = LayoutInflater.from(lifecycleActivity)
        val viewGroup = view?.findViewById<ViewGroup>(R.id.items)

        // Clearing first keeps a repeated call from stacking a second grid.
        viewGroup?.removeAllViews()

        for (x in 0 until SIZE) {
            for (y in 0 until SIZE) {
                val item = inflater.inflate(R.layout.view_pairs_single_item, viewGroup, false)

                item.findViewById<TextView>(R.id.pairs_card_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                item.findViewById<TextView>(R.id.pairs_card_points).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.46f)

                var params = FrameLayout.LayoutParams(gfxSize, gfxSize)
                params.gravity = Gravity.CENTER
                item.findViewById<View>(R.id.pairs_card_gfx).layoutParams = params

                // Each cell gets a slot-sized frame placed by absolute margins; with 246 px slots,
                // x = 2 and y = 1 sits at (492, 246).
                params = FrameLayout.LayoutParams(sizeWithMargins, sizeWithMargins)
                params.leftMargin = sizeWithMargins * x
                params.topMargin = sizeWithMargins * y
                item.layoutParams = params
                itemsView[x][y] = item
                viewGroup?.addView(item)
            }
        }

        // The gold summary card on the result screen is sized like a board card.
        var params = FrameLayout.LayoutParams(cellSize, cellSize)
        params.setMargins(
                resources.getDimensionPixelSize(R.dimen.default_items_padding), 0,
                resources.getDimensionPixelSize(R.dimen.default_items_padding), 0)
        view?.findViewById<View>(R.id.pair_gold_layout)?.findViewById<View>(R.id.pairs_card_view)?.layoutParams = params

        view?.findViewById<View>(R.id.pair_gold_layout)?.findViewById<ImageView>(R.id.pairs_card_gfx)?.setImageResource(R.drawable.pairs_gold)

        params = FrameLayout.LayoutParams(gfxSize, gfxSize)
        params.gravity = Gravity.CENTER
        view?.findViewById<View>(R.id.pair_gold_layout)?.findViewById<View>(R.id.pairs_card_gfx)?.layoutParams = params
    }


    private fun bigReset() {
        // Hiding the result screen here also matters to saveState, which writes the board only
        // while this screen is gone.
        view?.findViewById<View>(R.id.pairs_result_screen)?.visibility = View.GONE
        view?.findViewById<View>(R.id.pairs_result_screen_top)?.visibility = View.GONE
        view?.findViewById<View>(R.id.top_bar)?.visibility = View.VISIBLE

        // A saved unfinished game takes precedence; only without one is Utils.playedPairs called
        // and a new board built.
        if (!loadState()) {

            Utils.playedPairs(lifecycleActivity)

            goldItems = 0
            for (x in items.indices) {
                for (y in items[x].indices) {
                    items[x][y] = PairItem.EMPTY
                }
            }

            // Seed the empty board with a few A items at random free cells
            val toChange = Random.nextInt(3, 7)
            if (toChange > 0) {
                for (i in 1..toChange) {
                    var ok = false
                    while (!ok) {
                        // A flat index from 0 to 15 is split into column and row, e.g. 9 gives
                        // column 2, row 1; occupied cells are redrawn, which ends because at most
                        // 6 of 16 cells are filled.
                        val j = Random.nextInt(SIZE * SIZE)
                        if (items[j / SIZE][j % SIZE] == PairItem.EMPTY) {
                            items[j / SIZE][j % SIZE] = PairItem.A
                            ok = true
                        }
                    }
                }
            }
        }

        fillView()
    }

    private fun fillView() {
        for (x in items.indices) {
            for (y in items[x].indices) {
                itemsView[x][y]?.findViewById<TextView>(R.id.pairs_card_text)?.setText(items[x][y].text)
                itemsView[x][y]?.findViewById<ImageView>(R.id.pairs_card_gfx)?.setImageResource(items[x][y].gfxId)
                // Point labels stay hidden during play; getPoints reveals them on the result
                // screen.
                itemsView[x][y]?.findViewById<TextView>(R.id.pairs_card_points)?.visibility = View.GONE
            }
        }
    }


    private fun saveState() {
        val sharedPreferences = lifecycleActivity?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)

        // While the result screen is hidden the board and gold count are stored as JSON; once it
        // is shown the key is written null, which SharedPreferences treats as removal, so a
        // finished game is not resumed. commit writes synchronously.
        sharedPreferences?.edit()?.putString("fr.fenbelix.crosswords.prefs_save.pairs_saved", if (view?.findViewById<View>(R.id.pairs_result_screen)?.visibility == View.GONE) Commons.sGson.toJson(PairSave(goldItems, items)) else null)?.commit()
    }

    private fun loadState(): Boolean {
        val sharedPreferences = lifecycleActivity?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)

        val itemsJson = sharedPreferences?.getString("fr.fenbelix.crosswords.prefs_save.pairs_saved", null)

        // A null or empty string means no saved game, and the caller builds a fresh board.
        if (!TextUtils.isEmpty(itemsJson)) {
            val save = Commons.sGson.fromJson(itemsJson, PairSave::class.java)
            if (save != null) {
                goldItems = save.goldItems
                // Copying cell by cell keeps the existing items array; the saved grid is read as
                // SIZE by SIZE.
                for (x in 0 until SIZE) {
                    for (y in 0 until SIZE) {
                        items[x][y] = save.items[x][y]
                    }
                }
                return true
            }
        }
        return false
    }


    private fun handleSwipe(newX: Float, newY: Float) {
        // A negative start is the -1 sentinel, meaning no ACTION_DOWN was recorded.
        if (startX >= 0.0f && startY >= 0.0f) {

            val goRight = newX > startX
            // Screen y grows downward, so for a vertical swipe isPositive means a move toward the
            // bottom row, the larger y index.
            val goTop = newY > startY
            val diffX = newX - startX
            val diffY = newY - startY
            // The dominant axis picks the move; a diagonal with equal deltas counts as vertical.
            var absHorizontal = abs(diffX) > abs(diffY)

            val move: Boolean
            val line: Int
            val isPositive: Boolean

            if (absHorizontal) {
                // The swipe counts only if it ends in the row it started in and travels more than
                // MINIMAL_MOVMEMENT px. With 246 px slots, start (100, 300) and end (400, 320)
                // give dx 300 against dy 20, and both y values divide to row 1, so row 1 moves
                // right.
                move = (startY / sizeWithMargins).toInt() == (newY / sizeWithMargins).toInt() && abs(diffX) > MINIMAL_MOVMEMENT
                line = (startY / sizeWithMargins).toInt()
                isPositive = goRight
            } else {
                move = (startX / sizeWithMargins).toInt() == (newX / sizeWithMargins).toInt() && abs(diffY) > MINIMAL_MOVMEMENT
                line = (startX / sizeWithMargins).toInt()
                isPositive = goTop
            }

            if (move) {
                makeMove(absHorizontal, isPositive, line)
            }
        }
    }


    /**
     * Scans pairs from the edge the swipe points to back toward the entry edge: moving right, step
     * 0 tests cells 2 and 3, step 1 cells 1 and 2, step 2 cells 0 and 1. The first pair that is
     * equal or has an empty cell is resolved, the cells behind it shift one place forward, a new
     * tile enters at the entry edge, and scanning stops. If no pair qualifies, the line is
     * unchanged and no tile is added.
     */
    private fun makeMove(isHorizontal: Boolean, isPositive: Boolean, index: Int) {
        var move = true
        var step = 0
        while (move && step < SIZE - 1) {
            if (isHorizontal) {
                if (isPositive) {
                    if (items[SIZE - 2 - step][index] == items[SIZE - 1 - step][index]
                            || items[SIZE - 2 - step][index] == PairItem.EMPTY
                            || items[SIZE - 1 - step][index] == PairItem.EMPTY) {
                        // Both gold tiles are removed: the forward cell takes the tile two places
                        // back (or a new tile at the last step), and the line is shifted twice,
                        // here and again after this chain.
                        if (items[SIZE - 2 - step][index] == PairItem.GOLD
                                && items[SIZE - 1 - step][index] == PairItem.GOLD) {
                            if (step < SIZE - 2) {
                                // At step 0 with c0..c3 = P, Q, G, G, c3 becomes Q, the two shifts
                                // put P in c2 and new tiles in c1 and c0, and goldItems rises by
                                // one.
                                items[SIZE - 1 - step][index] = items[SIZE - 3 - step][index]
                            } else {
                                items[SIZE - 1 - step][index] = getNewItem()
                            }
                            makeMoveInTable(isHorizontal, isPositive, index, step)
                            goldItems++
                        } else if (items[SIZE - 2 - step][index] == items[SIZE - 1 - step][index]
                                && items[SIZE - 2 - step][index] != PairItem.EMPTY) {
                            // An equal non-gold pair merges into the forward cell as its nextItem,
                            // and the shift then overwrites the rear cell; P, Q, A, A becomes new,
                            // P, Q, A.nextItem.
                            items[SIZE - 1 - step][index] = items[SIZE - 1 - step][index].nextItem
                        } else if (items[SIZE - 1 - step][index] == PairItem.EMPTY) {
                            // An empty forward cell takes the rear tile; when the rear cell is the
                            // empty one, nothing is assigned because the shift fills it.
                            items[SIZE - 1 - step][index] = items[SIZE - 2 - step][index]
                        }
                        makeMoveInTable(isHorizontal, isPositive, index, step)
                        move = false
                    }
                } else {
                    // Mirror of the rightward case: pairs are scanned from column 0, and the entry
                    // edge is column SIZE - 1.
                    if (items[0 + step][index] == items[1 + step][index]
                            || items[0 + step][index] == PairItem.EMPTY
                            || items[1 + step][index] == PairItem.EMPTY) {
                        if (items[0 + step][index] == PairItem.GOLD
                                && items[1 + step][index] == PairItem.GOLD) {
                            if (step < SIZE - 2) {
                                items[0 + step][index] = items[2 + step][index]
                            } else {
                                items[0 + step][index] = getNewItem()
                            }
                            makeMoveInTable(isHorizontal, isPositive, index, step)
                            goldItems++
                        } else if (items[0 + step][index] == items[1 + step][index]
                                && items[0 + step][index] != PairItem.EMPTY) {
                            items[0 + step][index] = items[0 + step][index].nextItem
                        } else if (items[0 + step][index] == PairItem.EMPTY) {
                            items[0 + step][index] = items[1 + step][index]
                        }
                        makeMoveInTable(isHorizontal, isPositive, index, step)
                        move = false
                    }
                }
            } else {
                if (isPositive) {
                    // The vertical cases repeat the same logic on items[index][y], toward the
                    // bottom row when positive.
                    if (items[index][SIZE - 2 - step] == items[index][SIZE - 1 - step]
                            || items[index][SIZE - 2 - step] == PairItem.EMPTY
                            || items[index][SIZE - 1 - step] == PairItem.EMPTY) {
                        if (items[index][SIZE - 2 - step] == PairItem.GOLD
                                && items[index][SIZE - 1 - step] == PairItem.GOLD) {
                            if (step < SIZE - 2) {
                                items[index][SIZE - 1 - step] = items[index][SIZE - 3 - step]
                            } else {
                                items[index][SIZE - 1 - step] = getNewItem()
                            }
                            makeMoveInTable(isHorizontal, isPositive, index, step)
                            goldItems++
                        } else if (items[index][SIZE - 2 - step] == items[index][SIZE - 1 - step]
                                && items[index][SIZE - 2 - step] != PairItem.EMPTY) {
                            items[index][SIZE - 1 - step] = items[index][SIZE - 1 - step].nextItem
                        } else if (items[index][SIZE - 1 - step] == PairItem.EMPTY) {
                            items[index][SIZE - 1 - step] = items[index][SIZE - 2 - step]
                        }
                        makeMoveInTable(isHorizontal, isPositive, index, step)
                        move = false
                    }
                } else {
                    if (items[index][0 + step] == items[index][1 + step]
                            || items[index][0 + step] == PairItem.EMPTY
                            || items[index][1 + step] == PairItem.EMPTY) {
                        if (items[index][0 + step] == PairItem.GOLD
                                && items[index][1 + step] == PairItem.GOLD) {
                            if (step < SIZE - 2) {
                                items[index][0 + step] = items[index][2 + step]
                            } else {
                                items[index][0 + step] = getNewItem()
                            }
                            makeMoveInTable(isHorizontal, isPositive, index, step)
                            goldItems++
                        } else if (items[index][0 + step] == items[index][1 + step]
                                && items[index][0 + step] != PairItem.EMPTY) {
                            items[index][0 + step] = items[index][0 + step].nextItem
                        } else if (items[index][0 + step] == PairItem.EMPTY) {
                            items[index][0 + step] = items[index][1 + step]
                        }
                        makeMoveInTable(isHorizontal, isPositive, index, step)
                        move = false
                    }
                }
            }
            step++
        }

        // The view is refreshed and the end checked even when nothing moved.
        fillView()

        if (checkIfEnd()) {
            showResult()
        }
    }

    /**
     * Shifts the cells between the entry edge and the resolved pair one place toward the swipe,
     * then puts a new tile on the entry edge. Moving right at position 1, only c1 = c0 runs before
     * c0 gets a new tile; at position SIZE - 2 the loop is empty and only the entry cell changes.
     */
    private fun makeMoveInTable(isHorizontal: Boolean, isPositive: Boolean, index: Int, position: Int) {
        if (isHorizontal) {
            if (isPositive) {
                for (i in position until SIZE - 2) {
                    items[SIZE - 2 - i][index] = items[SIZE - 3 - i][index]
                }
                items[0][index] = getNewItem()
            } else {
                for (i in position until SIZE - 2) {
                    items[i + 1][index] = items[i + 2][index]
                }
                items[SIZE - 1][index] = getNewItem()
            }
        } else {
            if (isPositive) {
                for (i in position until SIZE - 2) {
                    items[index][SIZE - 2 - i] = items[index][SIZE - 3 - i]
                }
                items[index][0] = getNewItem()
            } else {
                for (i in position until SIZE - 2) {
                    items[index][i + 1] = items[index][i + 2]
                }
                items[index][SIZE - 1] = getNewItem()
            }
        }
    }

    private fun getNewItem(): PairItem {
        // A, B and C are drawn with equal chance.
        val rand = Random.nextInt(3)
        return when (rand) {
            0 -> PairItem.A
            1 -> PairItem.B
            else -> PairItem.C
        }
    }


    /**
     * The game ends only when the board is full and no two horizontally or vertically adjacent
     * cells hold the same item, since such a pair could still be resolved by a swipe.
     */
    private fun checkIfEnd(): Boolean {
        for (column in items) {
            for (item in column) {
                if (item === PairItem.EMPTY) {
                    return false
                }
            }
        }

        // Neighbours within one column, items[x][j] and items[x][j + 1].
        for (column in items) {
            for (j in 0 until column.size - 1) {
                if (column[j] === column[j + 1]) {
                    return false
                }
            }
        }

        // Neighbours within one row, items[i][j] and items[i + 1][j].
        for (i in 0 until items.size - 1) {
            for (j in items[i].indices) {
                if (items[i][j] === items[i + 1][j]) {
                    return false
                }
            }
        }

        return true
    }


    private fun showResult() {
        view?.findViewById<View>(R.id.pairs_result_screen)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.pairs_result_screen_top)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.top_bar)?.visibility = View.GONE

        // getPoints also shows each card's point label, which fillView had hidden.
        val points = getPoints()
        view?.findViewById<TextView>(R.id.pairs_score)?.text = points.toString()
        if (Utils.isNewRecordPairs(points, lifecycleActivity!!)) {
            view?.findViewById<View>(R.id.pairs_new_record)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.pairs_result_text)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.pairs_new_record)?.visibility = View.GONE
            view?.findViewById<View>(R.id.pairs_result_text)?.visibility = View.VISIBLE
        }

        if (goldItems > 0) {
            view?.findViewById<View>(R.id.pair_gold_layout)?.visibility = View.VISIBLE
            // Shows the number of gold cells removed, two per counted pair; goldItems = 3 shows "x
            // 6" and 6 times GOLD.points.
            view?.findViewById<TextView>(R.id.pair_gold_multiply)?.text = ("x " + (goldItems * 2).toString())
            view?.findViewById<TextView>(R.id.pair_gold_points)?.text = ((goldItems * 2) * PairItem.GOLD.points).toString()
        } else {
            view?.findViewById<View>(R.id.pair_gold_layout)?.visibility = View.GONE
        }

        setEndButtons()

        // saveState runs after the result screen is made visible, so it clears the save instead of
        // storing the finished board.
        saveState()

        // sendStat reads the same visibility, so this logs GameEndingView.
        sendStat()
    }

    private fun setEndButtons() {
        // Exactly one of the subscribe and reset layouts is shown, chosen by Utils.canPlayPairs.
        if (Utils.canPlayPairs(lifecycleActivity)) {
            view?.findViewById<View>(R.id.pairs_subscribe_layout)?.visibility = View.GONE
            view?.findViewById<View>(R.id.pairs_reset_layout)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.pairs_subscribe_layout)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.pairs_reset_layout)?.visibility = View.GONE
        }
    }

    private fun sendStat() {
        // Both activity and view are required, since the event name comes from the result screen's
        // visibility.
        if (lifecycleActivity != null && view != null) {
            val bundle = Bundle()
            bundle.putString("gameLabel", "Entrainement")
            bundle.putString("gameType", "paires_ou_perds")
            Stats.logScreenEvent(context, if (view!!.findViewById<View>(R.id.pairs_result_screen).visibility == View.VISIBLE) "GameEndingView" else "GameView", bundle)
        }
    }

    private fun getPoints(): Int {
        var res = 0

        for (i in items.indices) {
            for (j in items[i].indices) {
                res += items[i][j].points

                itemsView[i][j]?.findViewById<TextView>(R.id.pairs_card_points)?.visibility = View.VISIBLE
                itemsView[i][j]?.findViewById<TextView>(R.id.pairs_card_points)?.setTextColor(Utils.getColor(resources, items[i][j].pointsColorId))
                itemsView[i][j]?.findViewById<TextView>(R.id.pairs_card_points)?.text = items[i][j].points.toString()
            }
        }

        // Each gold pair adds two gold tiles; a board total of 40 with goldItems = 2 gives 40 plus
        // 4 times GOLD.points.
        return res + (PairItem.GOLD.points * 2 * goldItems)
    }


    companion object {

        /**
         * Board edge length in cells, giving SIZE times SIZE = 16 cells.
         */
        private const val SIZE = 4
        /**
         * Minimum travel in pixels along the dominant axis for a swipe to count.
         */
        private const val MINIMAL_MOVMEMENT = 100


        fun newInstance(): PairsFragment {
            return PairsFragment()
        }
    }

}
