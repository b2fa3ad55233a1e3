/*
 * Runs one 9x9 sudoku game inside a fragment. It builds the grid views by hand with margins and
 * loads the board from a saved JSON entry or, failing that, from an asset file. It also handles
 * the number, pencil, erase and pop-up buttons. sudokuItems (the model) and sudokuItemsViews (the
 * cell views) are parallel 9x9 lists indexed [y][x], and each edit writes to both. Cell selection
 * goes through the private onClick(y, x, ...), which clears and redraws highlights and, in pen
 * mode, checks conflicts and counts mistakes. Play time is summed between onResume and onPause,
 * and progress is written to shared preferences and to the grid state in Commons.sSudoku. When a
 * full, valid grid is found, the saved entry is cleared and a pop-up offers the next unfinished
 * grid.
 */
package fr.fenbelix.crosswords.ui.fragments.sudoku

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.sudoku.SudokuGrid
import fr.fenbelix.crosswords.data.model.sudoku.helper.SudokuSavedData
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.SudokuActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils
import fr.fentefen.lefigarov3.data.model.sudoku.Position
import fr.fentefen.lefigarov3.data.model.sudoku.SudokuItem
import kotlin.math.min

/**
 * Acts as the click listener for every button wired in onCreateView; grid cells use their own
 * lambdas that call the private onClick(y, x, makeSelection, wrongEntry) overload instead.
 */
class SudokuFragment : BaseFragment(), View.OnClickListener {

    // Data
    private var difficultyId: String? = null
    /**
     * Together with difficultyId this forms the key "${difficultyId}_$number", used both for the
     * shared preferences entry and for the asset path of the grid.
     */
    private var number: Int = 0
    /**
     * Model rows indexed [y][x]. It stays empty if neither a save nor an asset supplied data, and
     * then no game is started.
     */
    private val sudokuItems = ArrayList<ArrayList<SudokuItem>>()
    /**
     * Views matching sudokuItems cell for cell. They are rebuilt by buildGrid before any data is
     * filled in.
     */
    private val sudokuItemsViews = ArrayList<ArrayList<View>>()

    /**
     * Milliseconds played up to the last onPause. It is restored from a save and reset to zero by
     * startNewGame.
     */
    private var timeOfPlayTillLastResume: Long = 0
    /**
     * Wall-clock milliseconds at the last onResume or new game, subtracted from the current time
     * to get the running segment.
     */
    private var lastResumeTime: Long = 0
    /**
     * Total play time captured when a grid is solved. handlePopUp splits it into minutes and
     * seconds.
     */
    private var finalTimeResult: Long = 0
    private var colorDefault: Int = 0
    private var colorNormal: Int = 0
    private var colorWrong: Int = 0
    /**
     * -1 in either coordinate means no cell is selected. Cells with isInitial set are never stored
     * here.
     */
    private var selectedX = -1
    private var selectedY = -1
    /**
     * Name of the Commons.sSudoku entry whose id matches difficultyId. When it is null, no stats
     * events are logged.
     */
    private var statDifficulty: String? = null
    /**
     * Counts erased player numbers, numbers overwritten by a new pen entry (through erase), and
     * player numbers dropped by reset while a game is running.
     */
    private var returns: Int = 0
    /**
     * Incremented only when a pen entry produces a row, column or box conflict.
     */
    private var mistakes: Int = 0
    /**
     * Set once a board is loaded and cleared when a grid is solved. saveProgress uses it to choose
     * between saving and clearing the entry.
     */
    private var isGameOnGoing: Boolean = false
    /**
     * Outer cell size including a line thickness on each side. buildGrid sets it, and
     * buildSingleItem and addEditLayoutIfNeeded read it, so buildGrid must run first.
     */
    private var fullCellSize: Int = 0

    /**
     * Pencil mode: number buttons toggle small notes in the selected cell instead of placing a
     * digit.
     */
    private var isEditMode = false

    /**
     * Only the grid identity is kept in the bundle; the board itself is persisted in shared
     * preferences by saveProgress.
     */
    override fun saveState(outState: Bundle?) {
        outState?.putString("difficulty_id", difficultyId)
        outState?.putInt("number", number)
    }

    /**
     * With a null bundle difficultyId becomes null and number 0. statDifficulty is then null too
     * unless an entry has a null id.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        difficultyId = savedInstanceState?.getString("difficulty_id")
        number = savedInstanceState?.getInt("number") ?: 0
        statDifficulty = Commons.sSudoku.firstOrNull { it.id == difficultyId }?.name
    }

    /**
     * Reads the same two keys that newInstance puts into the arguments and saveState stores.
     */
    override fun populateArguments(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
    }

    /**
     * createView must run before initialFillData, because initialFillViews writes into the cell
     * views that buildGrid creates.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_sudoku, container, false)
        colorNormal = Utils.getColor(resources, R.color.sudoku_normal_text)
        colorDefault = Utils.getColor(resources, R.color.sudoku_default_text)
        colorWrong = Utils.getColor(resources, R.color.sudoku_wrong_text)
        v.findViewById<View>(R.id.games_back).setOnClickListener(this)
        v.findViewById<View>(R.id.sudoku_pop_up_background).setOnClickListener(this)
        v.findViewById<View>(R.id.sudoku_pop_up_return).setOnClickListener(this)
        v.findViewById<View>(R.id.sudoku_pop_up_subscribe).setOnClickListener(this)
        v.findViewById<View>(R.id.sudoku_pop_up_continue).setOnClickListener(this)
        // The pen starts selected, matching isEditMode being false.
        v.findViewById<View>(R.id.sudoku_pen).isSelected = true
        for (id in ACTION_LAYOUT_IDS) {
            v.findViewById<View>(id).setOnClickListener(this)
        }
        for (id in NUMBER_IDS) {
            v.findViewById<View>(id).setOnClickListener(this)
        }
        createView(v)

        initialFillData()
        return v
    }

    /**
     * Dispatches by view id. Number buttons are matched by index i in NUMBER_IDS, which stands for
     * digit i + 1; notes store i itself, and fillEditNumbers adds 1 when showing them.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.games_back || id == R.id.sudoku_pop_up_background || id == R.id.sudoku_pop_up_return) {
            lifecycleActivity?.onBackPressed()
        } else if (id == R.id.sudoku_pop_up_subscribe) {
            ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "restricted", "sudoku")
        } else if (id == R.id.sudoku_pop_up_continue) {
            startNewGame()
        } else if (id == R.id.sudoku_pen_layout) {
            if (isEditMode) {
                switchModes()
            }
        } else if (id == R.id.sudoku_pencil_layout) {
            if (!isEditMode) {
                switchModes()
            }
        } else {
            if (id == R.id.sudoku_erase_layout) {
                erase()
            } else {
                for ((i, numberId) in NUMBER_IDS.withIndex()) {
                    if (v != null && numberId == v.id) {
                        // Number presses do nothing until a player cell has been selected.
                        if (selectedX < 0 || selectedY < 0) {
                            return
                        }
                        // An existing digit goes through erase first, so replacing a digit or
                        // adding a note over it counts one return and leaves the cell with notes
                        // only or a digit only.
                        if (sudokuItems[selectedY][selectedX].number.isNotEmpty()) {
                            erase()
                        }
                        if (isEditMode) {
                            // Toggles the note. Sorting keeps the slots in ascending order; for
                            // example, edit [4, 1] becomes [1, 4] and shows "2" then "5".
                            if (sudokuItems[selectedY][selectedX].edit.contains(i)) {
                                sudokuItems[selectedY][selectedX].edit.remove(i)
                            } else {
                                sudokuItems[selectedY][selectedX].edit.add(i)
                            }
                            sudokuItems[selectedY][selectedX].edit.sort()
                            fillEditNumbers(selectedY, selectedX)
                        } else {
                            // Placing a digit wipes the notes from both the views and the model.
                            if (sudokuItems[selectedY][selectedX].edit.isNotEmpty()) {
                                for (editId in EDIT_NUMBER_IDS) {
                                    (sudokuItemsViews[selectedY][selectedX].findViewById(editId) as TextView).text = ""
                                }
                                sudokuItems[selectedY][selectedX].edit.clear()
                            }
                            sudokuItems[selectedY][selectedX].number = (i + 1).toString()
                            (sudokuItemsViews[selectedY][selectedX].findViewById(R.id.sudoku_single_number) as TextView).text = (i + 1).toString()
                            // Reselects the cell with wrongEntry true so a resulting conflict
                            // counts as a mistake. makeSelection is false, so matching digits are
                            // not highlighted when there is no conflict.
                            onClick(selectedY, selectedX, false, true)
                            // Every pen entry may complete the board, so the finish check runs
                            // right after it.
                            checkIfGameIsFinished()
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Logs the screen event and, if the end pop-up is already visible, rebuilds its text so
     * premium status is read again.
     */
    override fun onStart() {
        super.onStart()
        sendStat()
        handlePopUp()
    }

    override fun onResume() {
        super.onResume()
        // Starts a new timing segment; onPause adds it to timeOfPlayTillLastResume.
        lastResumeTime = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        // Only the time since the last onResume is added. onResume resets lastResumeTime, so paused
        // time is never counted.
        timeOfPlayTillLastResume += System.currentTimeMillis() - lastResumeTime
        // Progress is saved on each pause, so an unfinished board resumes from shared preferences
        // next time.
        saveProgress()
    }

    /**
     * Sizes the number and action buttons from screen width. For example, availableSpace 640 and
     * sudoku_max_button_size 180 give size min(100, 100) = 100, so number buttons are 180 wide and
     * 140 plus the padding high, and the text is 70 px.
     */
    private fun createView(v: View) {
        val availableSpace = Utils.getScreenWidth(lifecycleActivity) - 3 * resources.getDimensionPixelSize(R.dimen.activity_double_margin) - 2 * resources.getDimensionPixelSize(R.dimen.half_items_padding)
        val size = min((availableSpace / 6.4f).toInt(), (resources.getDimensionPixelSize(R.dimen.sudoku_max_button_size) / 1.8f).toInt())
        val sizeWidth = (size * 1.8f).toInt()
        val sizeHeight = (size * 1.4f).toInt() + resources.getDimensionPixelSize(R.dimen.half_items_padding)
        val textSize = size * 0.7f
        for (id in NUMBER_LAYOUT_IDS) {
            v.findViewById<View>(id).layoutParams.width = sizeWidth
            v.findViewById<View>(id).layoutParams.height = sizeHeight
        }

        for (id in ACTION_LAYOUT_IDS) {
            v.findViewById<View>(id).layoutParams.width = size
            v.findViewById<View>(id).layoutParams.height = sizeHeight
        }

        for (id in NUMBER_IDS) {
            (v.findViewById(id) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        buildGrid(v.findViewById(R.id.games_sudoku_ingame))
    }

    private fun buildGrid(grid: ViewGroup) {
        val spaceSize = resources.getDimensionPixelSize(R.dimen.sudoku_line_thick)
        val mathSize = (Utils.getScreenWidth(lifecycleActivity) - resources.getDimensionPixelSize(R.dimen.activity_one_and_half_margin) * 2
                - spaceSize * 10)
        val cellInsideSize = min(mathSize / 9, resources.getDimensionPixelSize(R.dimen.sudoku_max_cell_size))
        fullCellSize = spaceSize * 2 + cellInsideSize
        val fullMathSize = cellInsideSize * 9 + spaceSize * 10

        val innerLineColor = Utils.getColor(resources, R.color.sudoku_inner_line)
        val mainLineColor = Utils.getColor(resources, R.color.sudoku_main_line)

        val inflater = LayoutInflater.from(lifecycleActivity)

        // Let's add borders
        for (i in 1..8) {
            if (i % 3 != 0) {
                addLine(grid, innerLineColor, true, i, spaceSize, fullMathSize, cellInsideSize)
                addLine(grid, innerLineColor, false, i, spaceSize, fullMathSize, cellInsideSize)
            }
        }

        // Thick lines at 0, 3, 6 and 9 frame the grid and the 3x3 boxes.
        for (i in 0..3) {
            addLine(grid, mainLineColor, true, i * 3, spaceSize, fullMathSize, cellInsideSize)
            addLine(grid, mainLineColor, false, i * 3, spaceSize, fullMathSize, cellInsideSize)
        }

        // add single items
        sudokuItemsViews.clear()
        for (y in 0..8) {
            val list = ArrayList<View>()
            for (x in 0..8) {
                val item = buildSingleItem(grid, inflater, y, x, spaceSize)
                list.add(item)
                val clickable = item.findViewById<View>(R.id.sudoku_single_clickable)
                // Tapping a cell selects it with makeSelection true, so matching digits are
                // highlighted, and wrongEntry false, so no mistake is counted.
                clickable.setOnClickListener { onClick(y, x, true, false) }
                grid.addView(item)
            }
            sudokuItemsViews.add(list)
        }
    }

    /**
     * Places one line at itemPosition * (cellInsideSize + lineThick); with cell 111 and thickness
     * 3, index 3 sits at 342. The view is added first so it gets layout params, which are then
     * cast to margin params.
     */
    private fun addLine(grid: ViewGroup, color: Int, vertical: Boolean, itemPosition: Int, lineThick: Int, fullMathSize: Int, cellInsideSize: Int) {
        val line = View(lifecycleActivity)
        grid.addView(line)
        val position = itemPosition * (cellInsideSize + lineThick)
        line.setBackgroundColor(color)
        line.layoutParams.width = if (vertical) lineThick else fullMathSize
        line.layoutParams.height = if (vertical) fullMathSize else lineThick
        if (vertical) {
            (line.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = position
        } else {
            (line.layoutParams as ViewGroup.MarginLayoutParams).topMargin = position
        }
    }

    private fun buildSingleItem(grid: ViewGroup, inflater: LayoutInflater, y: Int, x: Int, lineThick: Int): View {
        val item = inflater.inflate(R.layout.view_single_sudoku_item, grid, false)

        item.layoutParams.width = fullCellSize
        item.layoutParams.height = fullCellSize

        (item.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = (fullCellSize - lineThick) * x
        (item.layoutParams as ViewGroup.MarginLayoutParams).topMargin = (fullCellSize - lineThick) * y

        (item.findViewById(R.id.sudoku_single_number) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, fullCellSize.toFloat() * 2 / 3)

        return item
    }

    /**
     * The notes layout is inflated only on first use and attached into sudoku_edit_items_layout.
     * The first note id serves as the marker that it already exists.
     */
    private fun addEditLayoutIfNeeded(item: View) {
        if (item.findViewById<View>(EDIT_NUMBER_IDS[0]) == null) {
            val inflater = LayoutInflater.from(lifecycleActivity)
            // Note text is a third of the cell, with a negative top margin of fullCellSize / 24
            // (for 117, that is -4) to pack the three rows.
            val editLayout = inflater.inflate(R.layout.view_sudoku_edit_layout, item.findViewById(R.id.sudoku_edit_items_layout), true)
            for (id in EDIT_NUMBER_IDS) {
                (editLayout.findViewById(id) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, fullCellSize.toFloat() / 3)
                (editLayout.findViewById<View>(id).layoutParams as LinearLayout.LayoutParams).topMargin = -(fullCellSize / 24)
            }
        }
    }

    /**
     * A saved board wins over the asset. The asset is read as 81 row-major characters, index x + y
     * * 9, where '.' is an empty player cell and any other character is an initial digit. The
     * activity must be attached here, because of the !! on lifecycleActivity.
     */
    private fun initialFillData() {
        sudokuItems.clear()
        getDataFromSave()
        if (sudokuItems.isEmpty()) {
            val fileContent = Utils.loadFileFromAssets(lifecycleActivity!!, "sudoku/$difficultyId/${difficultyId}_$number")
            if (!TextUtils.isEmpty(fileContent)) {
                for (y in 0..8) {
                    val list = ArrayList<SudokuItem>()
                    for (x in 0..8) {
                        list.add(if (fileContent!![x + y * 9] == '.') SudokuItem("", false) else SudokuItem(fileContent[x + y * 9].toString(), true))
                    }
                    sudokuItems.add(list)
                }
            }

        }
        if (sudokuItems.isNotEmpty()) {
            initialFillViews()
            isGameOnGoing = true
        }
    }

    /**
     * Looks up the entry under "${difficultyId}_$number". If it parses, it replaces the board and
     * restores time, mistakes and returns; otherwise the counters are left as they are.
     */
    private fun getDataFromSave() {
        val sharedPreferences = lifecycleActivity?.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Activity.MODE_PRIVATE)
        val save = sharedPreferences?.getString("${difficultyId}_$number", null)
        if (!TextUtils.isEmpty(save)) {
            val saveObject = Commons.sGson.fromJson<SudokuSavedData>(save, SudokuSavedData::class.java)
            if (saveObject != null) {
                sudokuItems.clear()
                sudokuItems.addAll(saveObject.data)
                timeOfPlayTillLastResume = saveObject.time
                mistakes = saveObject.mistakes
                returns = saveObject.returns
            }
        }
    }

    /**
     * Initial digits use colorDefault and player digits colorNormal. Cells without notes blank any
     * notes layout left from an earlier board.
     */
    private fun initialFillViews() {
        for (y in 0..8) {
            for (x in 0..8) {
                sudokuItemsViews[y][x].findViewById<TextView>(R.id.sudoku_single_number).text = sudokuItems[y][x].number
                sudokuItemsViews[y][x].findViewById<TextView>(R.id.sudoku_single_number).setTextColor(if (sudokuItems[y][x].isInitial) colorDefault else colorNormal)
                if (sudokuItems[y][x].edit.isNotEmpty()) {
                    addEditLayoutIfNeeded(sudokuItemsViews[y][x])
                    fillEditNumbers(y, x)
                } else if (sudokuItemsViews[y][x].findViewById<View>(EDIT_NUMBER_IDS[0]) != null) {
                    for (editId in EDIT_NUMBER_IDS) {
                        (sudokuItemsViews[y][x].findViewById(editId) as TextView).text = ""
                    }
                }
            }
        }
    }

    /**
     * Selection and highlights are cleared first because they refer to the old board. After
     * reloading, the fragment switches back to pen mode if pencil mode was on.
     */
    private fun reset() {
        makeSelectionBackground(-1, -1, false)
        removeHighlight()
        selectedX = -1
        selectedY = -1
        for (y in 0..8) {
            for (x in 0..8) {
                // Every number the player has placed in a game still going counts as a return
                // before the board is reloaded. A finished board's numbers are not returns.
                if (isGameOnGoing && sudokuItems[y][x].number.isNotEmpty() && !sudokuItems[y][x].isInitial) {
                    returns++
                }
            }
        }
        initialFillData()
        if (isEditMode) {
            switchModes()
        }
    }

    /**
     * Removes either the digit or the notes, whichever the cell has. Only removing a digit counts
     * a return, and reselecting the cell refreshes the conflict colours of the remaining cells.
     */
    private fun erase() {
        if (selectedY >= 0 && selectedX >= 0) {
            if (sudokuItems[selectedY][selectedX].number.isNotEmpty()) {
                (sudokuItemsViews[selectedY][selectedX].findViewById(R.id.sudoku_single_number) as TextView).text = ""
                sudokuItems[selectedY][selectedX].number = ""
                onClick(selectedY, selectedX, false, false)
                returns++
            } else if (sudokuItems[selectedY][selectedX].edit.isNotEmpty()) {
                sudokuItems[selectedY][selectedX].edit.clear()
                fillEditNumbers(selectedY, selectedX)
            }
            view?.findViewById<View>(R.id.sudoku_erase)?.isSelected = false
        }
    }

    /**
     * With select false all 81 backgrounds are cleared. Otherwise the row, column and box of (y,
     * x) are marked; for example, y = 5 starts its box at row 5 / 3 * 3 = 3.
     */
    private fun makeSelectionBackground(y: Int, x: Int, select: Boolean) {
        if (!select) {
            for (iy in 0..8) {
                for (ix in 0..8) {
                    sudokuItemsViews[iy][ix].findViewById<View>(R.id.sudoku_single_background).isSelected = false
                }
            }
            return
        }
        if (x < 0 || y < 0) {
            return
        }
        for (ix in 0..8) {
            sudokuItemsViews[y][ix].findViewById<View>(R.id.sudoku_single_background).isSelected = true
            sudokuItemsViews[ix][x].findViewById<View>(R.id.sudoku_single_background).isSelected = true
        }
        for (ix in 0..2) {
            for (iy in 0..2) {
                sudokuItemsViews[y / 3 * 3 + iy][x / 3 * 3 + ix].findViewById<View>(R.id.sudoku_single_background).isSelected = true
            }
        }
    }

    /**
     * Only cells marked MODE_SELECTED are reset. Player digits get colorNormal back, which undoes
     * any colorWrong set by checkConflicts.
     */
    private fun removeHighlight() {
        for (y in 0..8) {
            for (x in 0..8) {
                if (sudokuItems[y][x].mode == MODE_SELECTED) {
                    sudokuItems[y][x].mode = MODE_NORMAL
                    sudokuItemsViews[y][x].findViewById<View>(R.id.sudoku_single_highlight).setBackgroundResource(R.drawable.games_sudoku_highlight_transparent)
                    if (!sudokuItems[y][x].isInitial) {
                        sudokuItemsViews[y][x].findViewById<TextView>(R.id.sudoku_single_number).setTextColor(colorNormal)
                    }
                }
            }
        }
    }

    /**
     * An initial cell clears the selection but still shows its row, column and box, and can still
     * show conflicts for its digit. The erase button is enabled only for a player cell that has a
     * digit or notes.
     */
    private fun onClick(y: Int, x: Int, makeSelection: Boolean, wrongEntry: Boolean) {
        makeSelectionBackground(-1, -1, false)
        removeHighlight()
        if (sudokuItems[y][x].isInitial) {
            selectedX = -1
            selectedY = -1
        } else {
            selectedX = x
            selectedY = y
            sudokuItemsViews[y][x].findViewById<View>(R.id.sudoku_single_highlight).setBackgroundResource(if (isEditMode) R.drawable.games_sudoku_highlight_edit else R.drawable.games_sudoku_highlight_current)
            sudokuItems[y][x].mode = MODE_SELECTED
            if (isEditMode) {
                addEditLayoutIfNeeded(sudokuItemsViews[y][x])
            }
        }

        view?.findViewById<View>(R.id.sudoku_erase)?.isSelected = !sudokuItems[y][x].isInitial && (sudokuItems[y][x].edit.size > 0 || !TextUtils.isEmpty(sudokuItems[y][x].number))

        makeSelectionBackground(y, x, true)

        if (!isEditMode) {
            checkConflicts(y, x, makeSelection, wrongEntry)
        }
    }

    /**
     * Collects every cell holding the tapped cell's digit and compares all pairs. With one match
     * the pair loop is empty and there can be no conflict. For example, 4 at (x 0, y 0) and at (x
     * 5, y 0) share a row, so both land in conflictList.
     */
    private fun checkConflicts(positionY: Int, positionX: Int, makeSelection: Boolean, wrongEntry: Boolean) {
        if (sudokuItems[positionY][positionX].number.isNotEmpty()) {
            val sameList = ArrayList<Position>()
            for (y in 0..8) {
                for (x in 0..8) {
                    if (sudokuItems[y][x].number == sudokuItems[positionY][positionX].number) {
                        sameList.add(Position(x, y))
                    }
                }
            }
            val conflictList = ArrayList<Position>()
            for (i in 0 until sameList.size - 1) {
                for (j in i + 1 until sameList.size) {
                    if (areItemsCorrelated(sameList[i], sameList[j])) {
                        if (!conflictList.contains(sameList[i])) {
                            conflictList.add(sameList[i])
                        }
                        if (!conflictList.contains(sameList[j])) {
                            conflictList.add(sameList[j])
                        }
                    }
                }
            }
            // With no conflict, matching digits are highlighted only when makeSelection is set.
            // The selected cell keeps its current-cell drawable.
            if (conflictList.size == 0) {
                if (makeSelection) {
                    for (position in sameList) {
                        sudokuItems[position.y][position.x].mode = MODE_SELECTED
                        if (selectedX != position.x || selectedY != position.y) {
                            sudokuItemsViews[position.y][position.x].findViewById<View>(R.id.sudoku_single_highlight).setBackgroundResource(R.drawable.games_sudoku_highlight_selected)
                        }
                    }
                }
            } else {
                // On conflict, every cell with that digit gets the error drawable, but only
                // conflicting player cells turn colorWrong; initial digits keep their colour.
                for (position in sameList) {
                    sudokuItems[position.y][position.x].mode = MODE_SELECTED
                    sudokuItemsViews[position.y][position.x].findViewById<View>(R.id.sudoku_single_highlight).setBackgroundResource(R.drawable.games_sudoku_highlight_error)
                }
                for (position in conflictList) {
                    if (!sudokuItems[position.y][position.x].isInitial) {
                        sudokuItemsViews[position.y][position.x].findViewById<TextView>(R.id.sudoku_single_number).setTextColor(colorWrong)
                    }
                }
                if (wrongEntry) {
                    mistakes++
                }
            }
        }
    }

    /**
     * Two positions relate when they share a row or a column, or when the second falls inside the
     * 3x3 box of the first. For example, (x 1, y 1) and (x 2, y 0) share the box starting at (0,
     * 0).
     */
    private fun areItemsCorrelated(position1: Position, position2: Position): Boolean {
        var areCorrelated = position1.x == position2.x || position1.y == position2.y
        if (!areCorrelated) {
            outerloop@ for (y in 0..2) {
                for (x in 0..2) {
                    if (position1.y / 3 * 3 + y == position2.y && position1.x / 3 * 3 + x == position2.x) {
                        areCorrelated = true
                        break@outerloop
                    }
                }
            }
        }
        return areCorrelated
    }

    private fun checkIfGameIsFinished() {
        var isFull = true
        for (y in 0..8) {
            for (x in 0..8) {
                if (sudokuItems[y][x].number.isEmpty()) {
                    isFull = false
                    break
                }
            }
            if (!isFull) {
                break
            }
        }
        // The row, column and box checks below run only on a full grid, unless
        // Commons.sSudokuFastSolving is set. Each check copies the digits "1".."9" and removes
        // each cell's digit as it is met. An empty cell, or a digit seen twice, is not in the copy
        // and clears isFull.
        if (isFull || Commons.sSudokuFastSolving) {
            // The digits "1" to "9" as strings, matching how SudokuItem.number stores values.
            val rule = ArrayList<String>()
            for (i in 1..9) {
                rule.add(i.toString())
            }

            for (y in 0..8) {
                val list = ArrayList(rule)
                for (x in 0..8) {
                    if (!list.contains(sudokuItems[y][x].number)) {
                        isFull = false
                    } else {
                        list.remove(sudokuItems[y][x].number)
                    }
                }
            }

            for (x in 0..8) {
                val list = ArrayList(rule)
                for (y in 0..8) {
                    if (!list.contains(sudokuItems[y][x].number)) {
                        isFull = false
                    } else {
                        list.remove(sudokuItems[y][x].number)
                    }
                }
            }

            for (x in 0..2) {
                for (y in 0..2) {
                    val list = ArrayList(rule)
                    for (iy in 0..2) {
                        for (ix in 0..2) {
                            if (!list.contains(sudokuItems[y * 3 + iy][x * 3 + ix].number)) {
                                isFull = false
                            } else {
                                list.remove(sudokuItems[y * 3 + iy][x * 3 + ix].number)
                            }
                        }
                    }
                }
            }
            // When Commons.sSudokuFastSolving is set, this branch is taken even for an incomplete
            // or invalid board. saveProgress runs before lookForNewGame, so clearProgress has
            // already set this grid to state 2 and it is skipped.
            if (isFull || Commons.sSudokuFastSolving) {
                isGameOnGoing = false
                saveProgress()
                if (lookForNewGame() != null) {
                    view?.findViewById<View>(R.id.sudoku_pop_up_background)?.visibility = View.VISIBLE
                    // The segment since the last resume is added. For example, 120000 saved plus
                    // 5000 since resume gives 125000.
                    finalTimeResult = timeOfPlayTillLastResume + (System.currentTimeMillis() - lastResumeTime)
                    sendStat()
                    handlePopUp()
                } else {
                    AlertDialog.Builder(lifecycleActivity)
                            .setMessage(getString(R.string.games_sudoku_all_games_played))
                            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                            .setOnDismissListener {
                                (lifecycleActivity as? SudokuActivity)?.enableImmersiveMode()
                                // When the dialog closes, immersive mode is restored and the
                                // fragment leaves, because no grid of this difficulty remains
                                // unfinished.
                                lifecycleActivity?.onBackPressed() }
                }
            } else {
                // The board is full but breaks a rule. Only a dialog is shown, and play continues.
                AlertDialog.Builder(lifecycleActivity)
                        .setMessage(getString(R.string.games_sudoku_mistake))
                        .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                        .setOnDismissListener { (lifecycleActivity as? SudokuActivity)?.enableImmersiveMode() }
            }
        }
    }

    /**
     * Acts only while the end pop-up is visible. For example, finalTimeResult 125000 gives minutes
     * 2 and seconds 5.
     */
    private fun handlePopUp() {
        val background = view?.findViewById<View>(R.id.sudoku_pop_up_background)
        if (background != null && background.visibility == View.VISIBLE) {
            val item = lookForNewGame()
            if (item != null) {
                val minutes = finalTimeResult / 60000
                val seconds = finalTimeResult / 1000 % 60
                val title = resources.getStringArray(R.array.crosswords_result_title)[
                        (System.currentTimeMillis() % resources.getStringArray(R.array.crosswords_result_title).size).toInt()]
                view?.findViewById<TextView>(R.id.sudoku_pop_up_title)?.text = title
                // A restricted next grid for a non-premium user swaps the continue button for the
                // subscribe button and uses the subscribe message.
                if (item.isRestricted && !Utils.isPremium()) {
                    view?.findViewById<View>(R.id.sudoku_pop_up_subscribe)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.sudoku_pop_up_continue)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.sudoku_pop_up_info)?.text = Html.fromHtml(getString(R.string.games_sudoku_finish_subscribe, minutes, seconds))
                } else {
                    view?.findViewById<View>(R.id.sudoku_pop_up_subscribe)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.sudoku_pop_up_continue)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.sudoku_pop_up_info)?.text = Html.fromHtml(getString(R.string.games_sudoku_finish_normal, minutes, seconds))
                }
            }
        }
    }

    private fun startNewGame() {
        val newGame = lookForNewGame()
        if (newGame != null) {
            view?.findViewById<View>(R.id.sudoku_pop_up_background)?.visibility = View.GONE

            // number must change before reset, because reset reloads through initialFillData using
            // difficultyId and number.
            number = newGame.number
            lastResumeTime = System.currentTimeMillis()
            // The new game restarts time and counters before reset. The old board is finished, so
            // reset adds no returns from its player digits.
            timeOfPlayTillLastResume = 0
            mistakes = 0
            returns = 0
            reset()
            if (statDifficulty != null) {
                val statsBundle: Bundle = Bundle()
                statsBundle.putString("gameLabel", statDifficulty!!)
                statsBundle.putString("gameType", "sudoku")
                statsBundle.putString("source", "InGame")
                Stats.logActionEvent(context, "LaunchGame", statsBundle)
            }
            sendStat()
        }
    }

    /**
     * Reselects the current cell so its highlight switches between the edit and current drawables,
     * and the notes layout is added when entering pencil mode.
     */
    private fun switchModes() {
        isEditMode = !isEditMode
        view?.findViewById<View>(R.id.sudoku_pencil)?.isSelected = isEditMode
        view?.findViewById<View>(R.id.sudoku_pen)?.isSelected = !isEditMode
        if (selectedX >= 0 && selectedY >= 0) {
            onClick(selectedY, selectedX, true, false)
        }
    }

    /**
     * Blanks all nine note slots, then fills the first edit.size slots in order with each stored
     * index plus 1; for example, edit [0, 4] shows "1" and "5". The notes layout must already
     * exist in the cell.
     */
    private fun fillEditNumbers(y: Int, x: Int) {
        if (x < 0 || y < 0) {
            return
        }
        for (id in EDIT_NUMBER_IDS) {
            (sudokuItemsViews[y][x].findViewById(id) as TextView).text = ""
        }
        val size = sudokuItems[y][x].edit.size
        if (size > 0) {
            for (i in 0 until size) {
                (sudokuItemsViews[y][x].findViewById(EDIT_NUMBER_IDS[i]) as TextView).text = (sudokuItems[y][x].edit[i] + 1).toString()
            }
        }
    }

    /**
     * Returns the first grid of this difficulty, in list order, whose state is below 2.
     * saveProgress marks grids 1 and clearProgress marks them 2, so this can return the grid being
     * played if it is unfinished.
     */
    private fun lookForNewGame(): SudokuGrid? {
        for (sudoku in Commons.sSudoku) {
            if (sudoku.id == difficultyId) {
                for (grid in sudoku.grids) {
                    if (grid.state < 2) {
                        return grid
                    }
                }
            }
        }
        return null
    }

    /**
     * Does nothing before a board is loaded. A running game is stored as JSON with a synchronous
     * commit and its grid marked 1; a finished one has its entry removed and its grid marked 2.
     */
    private fun saveProgress() {
        if (sudokuItems.isNotEmpty()) {
            if (isGameOnGoing) {
                val saveObject = SudokuSavedData(timeOfPlayTillLastResume, returns, mistakes, sudokuItems)
                val sharedPreferences = lifecycleActivity?.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Activity.MODE_PRIVATE)
                sharedPreferences?.edit()?.putString("${difficultyId}_$number", Commons.sGson.toJson(saveObject))?.commit()
                setStateAndSave(1)
            } else {
                clearProgress()
            }
        }
    }

    private fun clearProgress() {
        val sharedPreferences = lifecycleActivity?.getSharedPreferences(Commons.PREFS_GAME_SUDOKU, Activity.MODE_PRIVATE)
        sharedPreferences?.edit()?.remove("${difficultyId}_$number")?.commit()
        setStateAndSave(2)
    }

    /**
     * Updates the first grid matching difficultyId and number, stamping lastPlayTime.
     * Utils.saveSudoku is called even when no grid matched.
     */
    private fun setStateAndSave(value: Int) {
        outerloop@ for (sudoku in Commons.sSudoku) {
            if (sudoku.id == difficultyId) {
                for (grid in sudoku.grids) {
                    if (grid.number == number) {
                        grid.state = value
                        grid.lastPlayTime = System.currentTimeMillis()
                        break@outerloop
                    }
                }
            }
        }
        Utils.saveSudoku(lifecycleActivity)
    }

    /**
     * The screen name is "GameEndingView" while the end pop-up is visible, and "GameView"
     * otherwise.
     */
    private fun sendStat() {
        if (statDifficulty != null) {
            val statsBundle: Bundle = Bundle()
            statsBundle.putString("gameLabel", statDifficulty)
            statsBundle.putString("gameType", "sudoku")
            val isEnd = view?.findViewById<View>(R.id.sudoku_pop_up_background)?.visibility == View.VISIBLE
            Stats.logScreenEvent(context, if (isEnd) "GameEndingView" else "GameView", statsBundle)
        }
    }

    companion object {
        /**
         * Note slots in display order. fillEditNumbers writes the sorted notes into them from the
         * first slot onward.
         */
        val EDIT_NUMBER_IDS = arrayOf(
                R.id.sudoku_edit_number_1,
                R.id.sudoku_edit_number_2,
                R.id.sudoku_edit_number_3,
                R.id.sudoku_edit_number_4,
                R.id.sudoku_edit_number_5,
                R.id.sudoku_edit_number_6,
                R.id.sudoku_edit_number_7,
                R.id.sudoku_edit_number_8,
                R.id.sudoku_edit_number_9)
        /**
         * Index i stands for digit i + 1 in onClick; createView also sizes their text.
         */
        val NUMBER_IDS = arrayOf(
                R.id.sudoku_number_1,
                R.id.sudoku_number_2,
                R.id.sudoku_number_3,
                R.id.sudoku_number_4,
                R.id.sudoku_number_5,
                R.id.sudoku_number_6,
                R.id.sudoku_number_7,
                R.id.sudoku_number_8,
                R.id.sudoku_number_9)

        /**
         * Containers resized to the number button width and height in createView.
         */
        val NUMBER_LAYOUT_IDS = arrayOf(
                R.id.sudoku_number_1_layout,
                R.id.sudoku_number_2_layout,
                R.id.sudoku_number_3_layout,
                R.id.sudoku_number_4_layout,
                R.id.sudoku_number_5_layout,
                R.id.sudoku_number_6_layout,
                R.id.sudoku_number_7_layout,
                R.id.sudoku_number_8_layout,
                R.id.sudoku_number_9_layout
        )
        /**
         * Pen, pencil and erase containers. They are clickable and share the action width computed
         * in createView.
         */
        val ACTION_LAYOUT_IDS = arrayOf(
                R.id.sudoku_pen_layout,
                R.id.sudoku_pencil_layout,
                R.id.sudoku_erase_layout
        )

        /**
         * Values for SudokuItem.mode. MODE_SELECTED marks the cells whose highlight and text
         * colour removeHighlight must restore.
         */
        const val MODE_NORMAL = 0
        const val MODE_SELECTED = 1

        /**
         * Stores the same keys that restoreState reads, so populateArguments can recover the grid
         * identity.
         */
        fun newInstance(difficultyId: String, number: Int): SudokuFragment {
            val fragment = SudokuFragment()
            val args = Bundle()
            args.putString("difficulty_id", difficultyId)
            args.putInt("number", number)
            fragment.arguments = args
            return fragment
        }
    }
}
