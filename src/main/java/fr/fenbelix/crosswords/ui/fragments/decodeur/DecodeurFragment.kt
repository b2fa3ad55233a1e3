/*
 * Runs one quotation-decoding puzzle. The grid is built from a Quotation: cells for letters in
 * quotation.letters are filled in from the start, and every other A–Z cell keeps its true letter
 * as a tag and shows a hint character taken from quotation.permutation. The player selects a cell
 * with viewPressed, which selects every cell of that letter, then types on the VirtualKeyboard.
 * internalKeyPress fills all those cells, and letterStatus, keyed by letter, drives the check and
 * help marks drawn by setGfx. When every cell matches its tag, gameState moves from STATE_GAME to
 * STATE_QUOTE, which shows the quote and saves progress, and then after TIMER to STATE_DIALOG, the
 * result pop-up, whose continue button advances position and rebuilds everything through bigReset.
 */
package fr.fenbelix.crosswords.ui.fragments.decodeur

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.flexbox.FlexboxLayout

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.model.decodeur.DecodeurLetterStatus
import fr.fenbelix.crosswords.data.model.decodeur.Quotation
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.ui.activities.DecodeurActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.ui.views.VirtualKeyboard
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.Utils

class DecodeurFragment : BaseFragment(), View.OnClickListener, VirtualKeyboard.KeyListener {
    /**
     * Together with position, this picks the quote through DecodeurDatabaseHelper.getQuoteId. Its
     * string form is also the shared-preferences key under which the solved position is stored.
     */
    private var categoryId = 0
    private var categoryName = ""
    /**
     * Index of the current quote within the category. It is also used by canPlayNextGame, by
     * isThereMoreGames and to pick the result title.
     */
    private var position = 0
    private var totalQuotes = 0

    /**
     * Wall-clock ms when play last resumed. The time between this and a pause or a win is added to
     * lastSpendTimeOnStop, which the time getter formats.
     */
    private var lastStartTimestamp = 0L
    private var lastSpendTimeOnStop: Long = 0

    /**
     * Uses the same keys as newInstance, so restoreState can read either a saved state or the
     * creation arguments.
     */
    override fun saveState(outState: Bundle?) {
        outState?.putInt("category_id", categoryId)
        outState?.putString("category_name", categoryName)
        outState?.putInt("position", position)
        outState?.putInt("total_quotes", totalQuotes)
    }

    override fun restoreState(inState: Bundle?) {
        // A missing bundle or key gives 0, or "" for the name. With totalQuotes 0,
        // isThereMoreGames is false, so neither end-game button is shown.
        categoryId = inState?.getInt("category_id", 0) ?: 0
        categoryName = inState?.getString("category_name", "") ?: ""
        position = inState?.getInt("position", 0) ?: 0
        totalQuotes = inState?.getInt("total_quotes", 0) ?: 0
    }

    override fun populateArguments(bundle: Bundle?) {
        // The arguments from newInstance use the saveState keys, so they can be read the same way.
        restoreState(bundle)
    }

    private var quotation: Quotation? = null

    /**
     * Holds only the cells the player must fill. Cells revealed from the start are never added, so
     * the check, help and end-game loops ignore them.
     */
    private val letterViews = ArrayList<View>()
    /**
     * Status per true letter (the first char of a cell's tag), not per cell, so every cell of one
     * letter shares a mark. Having no entry means there is no mark.
     */
    private val letterStatus = HashMap<Char, DecodeurLetterStatus>()
    /**
     * A list with duplicates, not a set. Each typed letter adds one entry and each overwrite or
     * erase removes one, so a letter used for two different tags stays listed until both are
     * changed.
     */
    private val usedLetters = ArrayList<Char>()
    /**
     * Tag of the selected cell, a one-character string. It stays null until a cell is tapped, and
     * while it is null, typing, erasing and the letter-level check and help do nothing.
     */
    private var currentLetter: String? = null

    private lateinit var virtualKeyboard: VirtualKeyboard

    /**
     * Moves STATE_GAME → STATE_QUOTE → STATE_DIALOG, and bigReset sets it back to STATE_GAME.
     * Input and the check and help dialogs only act in STATE_GAME.
     */
    private var gameState = STATE_GAME

    var timerHandler: Handler = Handler()
    /**
     * Posted by moveToQuoteView so the quote stays on screen for TIMER ms before the result
     * pop-up.
     */
    var timerRunnable: Runnable = Runnable { moveToResultScreen() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_decodeur, container, false)

        // The back arrow leaves through the activity, and so does the return button of the pop-up
        // in onClick.
        view.findViewById<View>(R.id.games_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        view.findViewById<View>(R.id.games_check).setOnClickListener(this)
        view.findViewById<View>(R.id.games_help).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_pop_up_return).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_pop_up_continue).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_pop_up_subscribe).setOnClickListener(this)
        view.findViewById<View>(R.id.crosswords_pop_up_background).setOnClickListener(this)

        // Must be set before bigReset runs from onActivityCreated, because bigReset configures
        // this lateinit keyboard.
        virtualKeyboard = view.findViewById(R.id.decodeur_virtual_keyboard)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so the view lookups in bigReset and buildView find the inflated
        // layout.
        bigReset()
    }

    override fun onStart() {
        super.onStart()
        lastStartTimestamp = System.currentTimeMillis()

        // Recomputed each time the screen becomes visible again, from isThereMoreGames and
        // canPlayNextGame.
        updateEndGameButtons()
        sendStat()

        // onStop removes the pending timer, so a game stopped while the quote was shown would
        // otherwise stay on the quote view. It goes straight to the result screen instead.
        if (gameState == STATE_QUOTE) {
            moveToResultScreen()
        }
    }

    override fun onStop() {
        super.onStop()

        // Prevents moveToResultScreen from firing while the fragment is stopped.
        timerHandler.removeCallbacks(timerRunnable)
        // Play time is banked only while the game is played. After a win, moveToQuoteView has
        // already added the elapsed time.
        if (gameState == STATE_GAME) {
            lastSpendTimeOnStop += System.currentTimeMillis() - lastStartTimestamp
        }
    }

    private fun moveToQuoteView() {
        gameState = STATE_QUOTE

        // Stores the solved position for this category, overwriting any earlier value. For
        // example, solving position 4 of category 3 stores 4 under key "3".
        lifecycleActivity?.getSharedPreferences("fr.fenbelix.crosswords.prefs_decodeur_solved_quotes", Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt(categoryId.toString(), position)
                ?.apply()

        // Banks the final play time here, and onStop skips banking once gameState is no longer
        // STATE_GAME, so it is not counted twice.
        lastSpendTimeOnStop += System.currentTimeMillis() - lastStartTimestamp

        view?.findViewById<View>(R.id.quote_view)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.scroll_view)?.visibility = View.GONE
        // Clears any earlier post, so only one timer is pending.
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.postDelayed(timerRunnable, TIMER)
    }

    private fun moveToResultScreen() {
        // Clears animations before hiding, so a running animation does not keep the quote view on
        // screen.
        view?.findViewById<View>(R.id.quote_view)?.clearAnimation()
        view?.findViewById<View>(R.id.scroll_view)?.clearAnimation()

        view?.findViewById<View>(R.id.quote_view)?.visibility = View.GONE
        gameState = STATE_DIALOG

        val results = resources.getStringArray(R.array.crosswords_result_title)
        // The title cycles with position: for example, with 5 titles, position 7 uses title 2.
        val result = results[position % resources.getStringArray(R.array.crosswords_result_title).size]
        // The message embeds the formatted play time; which variant is used depends on
        // canPlayNextGame.
        val text = resources.getString(
            if (canPlayNextGame()) {
                R.string.decodeur_end_game_normal
            } else {
                R.string.decodeur_end_game_subscribe
            }, time)

        view?.findViewById<TextView>(R.id.crosswords_pop_up_title)?.text = result
        view?.findViewById<TextView>(R.id.crosswords_pop_up_info)?.text = Html.fromHtml(text)
        view?.findViewById<View>(R.id.crosswords_pop_up_background)?.visibility = View.VISIBLE
        // The same three-way choice as updateEndGameButtons: no more quotes hides both buttons,
        // otherwise continue or subscribe depending on canPlayNextGame.
        if (isThereMoreGames()) {
            if (canPlayNextGame()) {
                view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.GONE
            } else {
                view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.GONE
                view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.VISIBLE
            }
        } else {
            view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.GONE
            view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.GONE
        }

        // The pop-up is already visible here, so sendStat logs the ending screen.
        sendStat()
    }

    private fun bigReset() {
        // Returns to play mode and hides the pop-up and quote view, so the same fragment can start
        // a new quote after continue.
        gameState = STATE_GAME

        view?.findViewById<View>(R.id.crosswords_pop_up_background)?.visibility = View.GONE
        view?.findViewById<View>(R.id.quote_view)?.visibility = View.GONE
        view?.findViewById<View>(R.id.scroll_view)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.scroll_view)?.alpha = 1f

        // All game state is cleared before buildView refills it from the new quotation. Stale
        // cells in letterViews would otherwise still count in the end-game checks.
        usedLetters.clear()
        currentLetter = null
        letterStatus.clear()
        letterViews.clear()
        // The timer restarts from zero for each quote.
        lastSpendTimeOnStop = 0
        lastStartTimestamp = System.currentTimeMillis()

        // The quote id is looked up from categoryId and the current position, so position must be
        // changed before this call.
        quotation = DecodeurDatabaseHelper.getQuote(lifecycleActivity, DecodeurDatabaseHelper.getQuoteId(context, categoryId, position))

        virtualKeyboard.setIsDecodeur(true)
        virtualKeyboard.setListener(this)

        buildView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.crosswords_pop_up_return -> lifecycleActivity?.onBackPressed()
            R.id.crosswords_pop_up_background -> lifecycleActivity?.onBackPressed()
            R.id.crosswords_pop_up_continue -> {
                // Advances first, so bigReset loads the next quote.
                position++
                bigReset()

                val bundle = Bundle()
                bundle.putString("gameLabel", categoryName)
                bundle.putString("gameType", "decodeur")
                bundle.putString("source", "InGame")
                Stats.logActionEvent(context, "LaunchGame", bundle)
                // Runs after bigReset has hidden the pop-up, so the game view is logged.
                sendStat()
            }
            R.id.crosswords_pop_up_subscribe -> {
                ActivityHelper.openPremiumSubscribeActivity(lifecycleActivity, "restricted", "decodeur")
            }
            R.id.games_check -> {
                if (lifecycleActivity != null && gameState == STATE_GAME) {
                    Stats.logActionEvent(context, "ClickCheckButton", null)
                    // Built only in STATE_GAME, so checking is blocked while the quote or result
                    // is shown.
                    val builder = AlertDialog.Builder(lifecycleActivity!!)
                    builder
                            .setTitle(R.string.games_decodeur_check)
                            .setItems(R.array.games_decodeur_check) { _, which ->
                                var checkType: String? = null
                                // Item 0 of the games_decodeur_check array checks the selected
                                // letter, and item 1 checks the whole grid. Any other index only
                                // logs a null option.
                                when (which) {
                                    0 -> {
                                        checkType = "letter"
                                        checkLetter()
                                    }
                                    1 -> {
                                        checkType = "grid"
                                        checkGrid()
                                    }
                                }
                                val bundle = Bundle()
                                bundle.putString("option", checkType)
                                Stats.logActionEvent(context, "Check", bundle)
                                // Redraws the marks from the new statuses, then tests for a
                                // finished grid.
                                setGfx()
                                checkEndGame()
                            }
                            .show().setOnDismissListener {
                                // Closing the dialog turns immersive mode back on when the host is
                                // a DecodeurActivity.
                                if (lifecycleActivity != null && lifecycleActivity is DecodeurActivity) {
                                    (lifecycleActivity as DecodeurActivity).enableImmersiveMode()
                                }
                            }
                }
            }
            R.id.games_help -> {
                if (lifecycleActivity != null && gameState == STATE_GAME) {
                    Stats.logActionEvent(context, "ClickHelpButton", null)
                    val builder = AlertDialog.Builder(lifecycleActivity!!)
                    builder
                            .setTitle(R.string.games_decodeur_help)
                            .setItems(R.array.games_decodeur_help) { _, which ->
                                var helpType: String? = null
                                // Same layout as the check dialog: item 0 reveals the selected
                                // letter and item 1 reveals every letter still open.
                                when (which) {
                                    0 -> {
                                        helpType = "letter"
                                        helpLetter()
                                    }
                                    1 -> {
                                        helpType = "grid"
                                        helpGrid()
                                    }
                                }
                                val bundle = Bundle()
                                bundle.putString("option", helpType)
                                Stats.logActionEvent(context, "Help", bundle)
                                setGfx()
                                // A help can fill the last empty cells, so the end-game check must
                                // follow.
                                checkEndGame()
                            }
                            .show().setOnDismissListener {
                                if (lifecycleActivity != null && lifecycleActivity is DecodeurActivity) {
                                    (lifecycleActivity as DecodeurActivity).enableImmersiveMode()
                                }
                            }
                }
            }
        }
    }

    private val time: String
        get() {
            // Example: 125000 ms gives 2 min and 5 sec, so "2min 05sec". 45000 ms gives "45sec",
            // because the minutes part is left out when it is 0.
            val minutes = lastSpendTimeOnStop / 60000
            val sec = lastSpendTimeOnStop / 1000 % 60
            return (if (minutes > 0) "${minutes}min " else "") + String.format("%02dsec", sec)
        }

    //region Game
    private fun buildView() {
        // If no quotation was loaded, nothing is built.
        val quotation = quotation ?: return

        usedLetters.clear()
        // Letters revealed from the start are listed from the beginning, as if already typed.
        usedLetters.addAll(quotation.letters.toList())
        virtualKeyboard.setAlphaLetters(usedLetters)

        // Words are split only on spaces. Each word becomes one FlexboxLayout child, so a word is
        // never broken across lines.
        val words = quotation.processedQuotation.split(" ")

        view?.findViewById<TextView>(R.id.author)?.text = "- ${quotation.author}"

        view?.findViewById<TextView>(R.id.quote_author)?.text = "- ${quotation.author}"
        view?.findViewById<TextView>(R.id.quote_quote)?.text = quotation.quotation

        val permutation = quotation.permutation.toList()
        val inflater = LayoutInflater.from(lifecycleActivity)

        val itemsContainer = view?.findViewById<ViewGroup>(R.id.items)
        // Removes the previous quote's cells before adding the new ones.
        itemsContainer?.removeAllViews()

        var newLine = false
        for (word in words) {
            val wordView = inflater.inflate(R.layout.view_decodeur_word, itemsContainer, false) as ViewGroup

            // A newline only sets the flag, so the wrap happens before the next word, not inside
            // the word that held the newline.
            if (newLine) {
                val params = wordView.layoutParams as FlexboxLayout.LayoutParams
                params.setWrapBefore(true)
                newLine = false
            }

            for (letter in word) {
                val strLetter = letter.toString()

                // Only uppercase A–Z become playable cells. Any other character except a newline
                // is shown as fixed text.
                if (ALLOWED_LETTERS.contains(strLetter)) {
                    val letterView = inflater.inflate(R.layout.view_decodeur_normal_letter, wordView, false)

                    // A revealed letter is shown as it is with its hint hidden. It gets no tag or
                    // click listener and is not added to letterViews.
                    if (quotation.letters.contains(strLetter)) {
                        (letterView.findViewById<View>(R.id.letter) as TextView).text = strLetter
                        letterView.findViewById<TextView>(R.id.hint).visibility = View.INVISIBLE
                    } else {
                        letterViews.add(letterView)

                        (letterView.findViewById<View>(R.id.letter) as TextView).tag = strLetter
                        letterView.setOnClickListener { viewPressed(strLetter) }

                        val letterIndex = ALLOWED_LETTERS.indexOf(strLetter)

                        // The hint is taken by alphabet index: for "C" (index 2) it is
                        // permutation[2]. Every cell of one letter shows the same hint.
                        val hint = permutation[letterIndex].toString()

                        letterView.findViewById<TextView>(R.id.hint).text = hint
                    }

                    wordView.addView(letterView)
                } else if (strLetter != NEW_LINE) {
                    val letterView = inflater.inflate(R.layout.view_decodeur_empty_letter, wordView, false)
                    (letterView.findViewById<View>(R.id.text) as TextView).text = strLetter
                    wordView.addView(letterView)
                } else {
                    newLine = true
                }
            }

            itemsContainer?.addView(wordView)
        }
    }

    private fun checkLetter() {
        // Nothing is selected, so there is nothing to check.
        currentLetter ?: return
        // Letters already revealed or validated keep their status.
        if (letterStatus[currentLetter!!.first()] !== DecodeurLetterStatus.STATUS_HINT && letterStatus[currentLetter!!.first()] !== DecodeurLetterStatus.STATUS_OK) {
            for (view in letterViews) {
                if (view.findViewById<TextView>(R.id.letter).tag == currentLetter!!) {
                    // internalKeyPress fills every cell of a letter with the same text, so the
                    // first filled cell decides for all of them. If none is filled, no status is
                    // set.
                    if (view.findViewById<TextView>(R.id.letter).text.isNotEmpty()) {
                        if (view.findViewById<TextView>(R.id.letter).tag == view.findViewById<TextView>(R.id.letter).text) {
                            letterStatus[currentLetter!!.first()] = DecodeurLetterStatus.STATUS_OK
                        } else {
                            letterStatus[currentLetter!!.first()] = DecodeurLetterStatus.STATUS_NOK
                        }
                        return
                    }
                }
            }
        }
    }

    private fun checkGrid() {
        for (view in letterViews) {
            // Empty cells and letters already marked as hint or OK are skipped. Each remaining
            // filled cell writes OK or NOK for its letter, and cells of the same letter agree.
            if (view.findViewById<TextView>(R.id.letter).text.isNotEmpty() && letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] != DecodeurLetterStatus.STATUS_HINT && letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] != DecodeurLetterStatus.STATUS_OK) {
                if (view.findViewById<TextView>(R.id.letter).tag == view.findViewById<TextView>(R.id.letter).text) {
                    letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] = DecodeurLetterStatus.STATUS_OK
                } else {
                    letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] = DecodeurLetterStatus.STATUS_NOK
                }
            }
        }
    }


    private fun helpLetter() {
        // Nothing is selected, so there is nothing to reveal.
        currentLetter ?: return
        if (letterStatus[currentLetter!!.first()] !== DecodeurLetterStatus.STATUS_HINT && letterStatus[currentLetter!!.first()] !== DecodeurLetterStatus.STATUS_OK) {
            for (view in letterViews) {
                if (view.findViewById<TextView>(R.id.letter).tag == currentLetter!!) {
                    // The status is decided before internalKeyPress overwrites the cell. A cell the
                    // player had already got right becomes OK, and any other cell becomes a hint.
                    val hint = if (view.findViewById<TextView>(R.id.letter).tag == view.findViewById<TextView>(R.id.letter).text) DecodeurLetterStatus.STATUS_OK else DecodeurLetterStatus.STATUS_HINT

                    // This calls internalKeyPress directly and not keyPressed, so the end-game check
                    // runs only once, from the dialog callback. internalKeyPress clears the status
                    // for the letter, so the hint status has to be written after this call, not before.
                    internalKeyPress(currentLetter!!.first(), currentLetter!!)
                    letterStatus[currentLetter!!.first()] = hint

                    return
                }
            }
        }
    }

    private fun helpGrid() {
        for (view in letterViews) {
            // After the first cell of a letter is handled, its status is HINT or OK, so the other
            // cells of that letter fail this test and are skipped.
            if (letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] !== DecodeurLetterStatus.STATUS_HINT && letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] !== DecodeurLetterStatus.STATUS_OK) {
                // Decided before internalKeyPress overwrites the cell: a letter the player had
                // right counts as OK, anything else, empty or wrong, as a hint.
                val hint = if (view.findViewById<TextView>(R.id.letter).tag == view.findViewById<TextView>(R.id.letter).text) DecodeurLetterStatus.STATUS_OK else DecodeurLetterStatus.STATUS_HINT

                internalKeyPress(view.findViewById<TextView>(R.id.letter).tag.toString().first(), view.findViewById<TextView>(R.id.letter).tag.toString())
                // Written after internalKeyPress, which clears the status for the letter.
                letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()] = hint
            }
        }
    }

    private fun checkIfAllIsFilled(): Boolean {
        // With no playable cells, this returns true.
        for (view in letterViews) {
            if (view.findViewById<TextView>(R.id.letter).text.isEmpty()) {
                return false
            }
        }
        return true
    }

    private fun checkIfAllIsFilledCorrectly(): Boolean {
        for (view in letterViews) {
            // With no playable cells, this is also true. A quote whose letters are all revealed
            // from the start is therefore solved at the first key press, check or help.
            if (view.findViewById<TextView>(R.id.letter).text != view.findViewById<TextView>(R.id.letter).tag) {
                return false
            }
        }
        return true
    }

    private fun setGfx() {
        for (view in letterViews) {
            // Only cells the player fills get a mark. A letter with no status entry shows the
            // transparent image, which clears an earlier mark.
            val status = letterStatus[view.findViewById<TextView>(R.id.letter).tag.toString().first()]
            val gfxId = when (status) {
                DecodeurLetterStatus.STATUS_HINT -> R.drawable.crosswords_help
                DecodeurLetterStatus.STATUS_OK -> R.drawable.crosswords_checked_ok
                DecodeurLetterStatus.STATUS_NOK -> R.drawable.crosswords_checked_nok
                else -> R.drawable.transparent_image
            }

            view.findViewById<ImageView>(R.id.decodeur_gfx).setImageResource(gfxId)
        }
    }

    private fun viewPressed(letter: String) {
        // Taps are ignored once the quote or result is shown.
        if (gameState == STATE_GAME) {
            currentLetter = letter
            for (letterView in letterViews) {
                // Selects every cell of the tapped letter and clears the selection on all others.
                letterView.findViewById<TextView>(R.id.letter).isSelected = letterView.findViewById<TextView>(R.id.letter).tag == currentLetter!!
            }
        }
    }

    override fun keyPressed(character: Char, isEditMode: Boolean) {
        if (gameState == STATE_GAME) {
            // With no selection, the key does nothing, but the redraw and end-game test still run.
            if (currentLetter != null) {
                internalKeyPress(character, currentLetter!!)
            }

            setGfx()
            checkEndGame()
        }
    }

    /**
     * Fills every cell whose tag matches currentLetter with the typed letter and clears its
     * status. The typed letter is added to usedLetters before the old value of the matching cells
     * is removed once, so retyping the same letter leaves one copy in the list rather than none.
     */
    private fun internalKeyPress(letter: Char, currentLetter: String) {
        // Letters already revealed or validated can no longer be changed
        if (letterStatus[currentLetter.first()] == DecodeurLetterStatus.STATUS_HINT || letterStatus[currentLetter.first()] == DecodeurLetterStatus.STATUS_OK) {
            return
        }

        usedLetters.add(letter)
        var oldLetterRemoved = false
        for (view in letterViews) {
            if (view.findViewById<TextView>(R.id.letter).tag == currentLetter) {
                if (!oldLetterRemoved && view.findViewById<TextView>(R.id.letter).text.isNotEmpty()) {
                    // Removes one occurrence of the letter that was there before, so the keyboard
                    // no longer greys it out. This runs once for all the matching cells, which
                    // balances the one add made when the letter was typed.
                    usedLetters.remove(view.findViewById<TextView>(R.id.letter).text[0])
                    oldLetterRemoved = true
                }

                (view.findViewById<View>(R.id.letter) as TextView).text = letter.toString()
                view.findViewById<TextView>(R.id.hint).visibility = View.INVISIBLE

                // Clears the status, so an earlier NOK mark disappears at the next setGfx.
                letterStatus.remove(view.findViewById<TextView>(R.id.letter).tag.toString().first())
            }
        }

        // Passes the updated list to the keyboard after every change, so it reflects the current
        // letters.
        virtualKeyboard.setAlphaLetters(usedLetters)
    }

    override fun backPressed() {
        // Null when nothing is selected or the letter has no status. Either way, erasing is
        // allowed.
        val status = currentLetter?.let { letterStatus[it.first()] }
        if (gameState == STATE_GAME && status != DecodeurLetterStatus.STATUS_HINT && status != DecodeurLetterStatus.STATUS_OK) {
            var oldLetterRemoved = false
            for (view in letterViews) {
                // With currentLetter null, no tag matches, so nothing is erased.
                if (view.findViewById<TextView>(R.id.letter).tag == currentLetter) {
                    // The letter was added once when typed, so it is removed once for all the cells.
                    if (!oldLetterRemoved && view.findViewById<TextView>(R.id.letter).text.isNotEmpty()) {
                        usedLetters.remove(view.findViewById<TextView>(R.id.letter).text.first())
                        virtualKeyboard.setAlphaLetters(usedLetters)
                        oldLetterRemoved = true
                    }

                    // Clears every cell of the selected letter and shows its hint again. A letter
                    // revealed or validated is left as it is, as internalKeyPress leaves it.
                    view.findViewById<TextView>(R.id.letter).text = ""
                    view.findViewById<TextView>(R.id.hint).visibility = View.VISIBLE
                }
            }
        }
    }
    //endregion

    //region Stats
    private fun sendStat() {
        // The screen name depends on whether the result pop-up is visible at the time of the call.
        val bundle = Bundle()
        bundle.putString("gameLabel", categoryName)
        bundle.putString("gameType", "decodeur")
        Stats.logScreenEvent(
                context,
                if (view?.findViewById<View>(R.id.crosswords_pop_up_background)?.visibility == View.VISIBLE) "GameEndingView" else "GameView",
                bundle)
    }
    //endregion

    //region Helpers
    private fun updateEndGameButtons() {
        // As in moveToResultScreen, neither button is shown once the last quote is reached.
        if (!isThereMoreGames()) {
            view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.GONE
            view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.GONE
        } else if (canPlayNextGame()) {
            view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.crosswords_pop_up_continue)?.visibility = View.GONE
            view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.visibility = View.VISIBLE
        }
    }

    private fun canPlayNextGame(): Boolean {
        // Example: position 9 can go on; position 10 can go on only if Utils.isPremium() is true.
        return Utils.isPremium() || position < 10
    }

    private fun isThereMoreGames(): Boolean {
        // Compares the raw position with totalQuotes from the arguments.
        return position < totalQuotes
    }

    private fun checkEndGame() {
        // Nothing happens until every playable cell has a letter. A full but wrong grid shows the
        // loose message and play goes on.
        if (checkIfAllIsFilled()) {
            if (checkIfAllIsFilledCorrectly()) {
                moveToQuoteView()
            } else {
                AlertDialog.Builder(lifecycleActivity!!)
                        .setMessage(R.string.crosswords_loose)
                        .setPositiveButton(R.string.ok) { dialog, which -> }
                        .show()
            }
        }
    }
    //endregion

    fun handleBackKey(): Boolean {
        // Always returns false.
        return false
    }

    companion object {
        /**
         * The index in this list selects the hint from quotation.permutation in buildView.
         */
        private val ALLOWED_LETTERS = arrayListOf(
                "A", "B", "C", "D", "E", "F", "G", "H", "I",
                "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z")

        private const val NEW_LINE = "\n"

        private const val STATE_GAME = 1
        private const val STATE_QUOTE = 2
        private const val STATE_DIALOG = 3

        /**
         * Delay in ms before the result pop-up, passed to postDelayed.
         */
        private const val TIMER: Long = 8000

        /**
         * The argument keys match those read by restoreState through populateArguments.
         */
        fun newInstance(categoryId: Int, categoryName: String, position: Int, totalQuotes: Int): DecodeurFragment {
            val f = DecodeurFragment()
            val bundle = Bundle()

            bundle.putInt("category_id", categoryId)
            bundle.putString("category_name", categoryName)
            bundle.putInt("position", position)
            bundle.putInt("total_quotes", totalQuotes)
            f.arguments = bundle

            return f
        }
    }
}
