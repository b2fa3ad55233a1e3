/*
 * Builds an on-screen letter keyboard when the view is constructed and turns raw touches on it
 * into key callbacks. The init block sizes the keys from the screen width and the widest row. It
 * inflates one view per character of letterRows, plus a back key and an initially invisible edit
 * key, and stacks them under a floating hint bubble. One touch listener hit-tests each DOWN, MOVE
 * and UP against the keys by screen position, reports releases through KeyListener, and moves the
 * hint above the touched key. setIsDecodeur and setAlphaLetters change which presses get through
 * and whether the hint shows.
 */
package fr.fenbelix.crosswords.ui.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.utils.Utils
import kotlin.math.max
import kotlin.math.min

class VirtualKeyboard : FrameLayout {
    private val normalColor: Int = Utils.getColor(resources, R.color.white_special)
    private val selectedColor: Int = Utils.getColor(resources, R.color.key_selected)
    /**
     * Flipped by each UP on the visible edit key and passed with every keyPressed call; the edit
     * key's isSelected mirrors it.
     */
    private var isEditMode: Boolean = false
    /**
     * When true, letters dimmed by setAlphaLetters ignore presses, the edit key is never
     * hit-tested and the hint bubble is never shown.
     */
    private var isDecodeur: Boolean = false
    /**
     * Stays null until setListener is called; presses before that reach no one.
     */
    private var listener: KeyListener? = null
    /**
     * Letter key views in row order as filled by init; the touch handler tests them in this order
     * and stops at the first hit.
     */
    private val letters: ArrayList<View> = ArrayList()

    private var hint: View? = null
    private var backView: View? = null
    private var editView: View? = null

    /**
     * Form that also takes a style resource; both constructors run the same init block.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    init {
        // The widest row sets the key width so that it fits across the screen; with the rows below
        // this is 10.
        var maxRowLength = 0
        for (row in letterRows) {
            maxRowLength = max(
                maxRowLength,
                row.size
            )
        }
        val screenMinorWidth = Utils.getScreenWidth(context) - (resources.getDimensionPixelSize(R.dimen.crossword_keyboard_left_right_space)
                * 2)
        // Each key takes an equal share of the screen width minus both side spaces, capped at
        // crossword_keyboard_max_width; e.g. a 1080 px screen with 16 px side spaces gives (1080 -
        // 32) / 10 = 104 px when the cap is larger.
        val minWidth = min(
            (screenMinorWidth /
                    maxRowLength), resources.getDimensionPixelSize(R.dimen.crossword_keyboard_max_width)
        )
        // Key height and text size are derived from the key width minus its inner spacing
        val minHeight = ((minWidth - resources.getDimensionPixelSize(R.dimen.crossword_keyboard_half_space) * 2) * RATIO_KEY).toInt()
        // For example, a 104 px width with a 4 px half space leaves 96 px, so minHeight is (96 *
        // 1.4).toInt() = 134 and textSize is 23 * 96 / 34, about 64.9 px.
        val textSize = ((23 * (minWidth - resources.getDimensionPixelSize(R.dimen.crossword_keyboard_half_space) * 2)).toFloat() / 34)

        val container = LinearLayout(context)
        container.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        container.orientation = LinearLayout.VERTICAL
        // The side padding repeats the side space subtracted from the screen width above, so a row
        // of maxRowLength keys fits inside it.
        container.setPadding(
            resources.getDimensionPixelSize(R.dimen.crossword_keyboard_left_right_space),
            resources.getDimensionPixelSize(R.dimen.crossword_keyboard_top_space),
            resources.getDimensionPixelSize(R.dimen.crossword_keyboard_left_right_space),
            resources.getDimensionPixelSize(R.dimen.crossword_keyboard_bottom_space)
        )
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so it gets its params just below: one activity margin
        // larger than a key each way, and GONE until a touch lands on a key.
        hint = inflater.inflate(R.layout.view_keyboard_hint, null)
        hint?.layoutParams = LayoutParams(minWidth + resources.getDimensionPixelSize(R.dimen.activity_margin), minHeight + resources.getDimensionPixelSize(R.dimen.activity_margin))
        hint?.findViewById<TextView>(R.id.crossword_keyboard_hint_letter)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        hint?.visibility = View.GONE
        for (i in letterRows.indices) {
            val row = letterRows[i]
            val letterRow = LinearLayout(context)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER_HORIZONTAL
            params.bottomMargin = resources.getDimensionPixelSize(R.dimen.default_items_padding)
            letterRow.layoutParams = params
            letterRow.orientation = LinearLayout.HORIZONTAL
            for (c in row) {
                // Each key gets the computed fixed size, and its TextView holds one character,
                // which the touch handler and setAlphaLetters read back as text[0].
                val letterView = inflater.inflate(R.layout.view_keyboard_single_letter, null)
                letterView.layoutParams =
                    LinearLayout.LayoutParams(
                        minWidth,
                        minHeight
                    )
                (letterView.findViewById(R.id.crossword_keyboard_letter) as TextView).text = c.toString()
                (letterView.findViewById(R.id.crossword_keyboard_letter) as TextView).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    textSize
                )
                letterRow.addView(letterView)
                letters.add(letterView)
            }
            // The last row also holds the back key and, at its start, the hidden edit key
            if (i == letterRows.size - 1) {
                // The back key spans two key widths plus twice the half space and is appended
                // after the last letter.
                val backView = inflater.inflate(R.layout.view_keyboard_back, null)
                backView.layoutParams = LinearLayout.LayoutParams(
                    minWidth * 2 + resources.getDimensionPixelSize(
                        R.dimen.crossword_keyboard_half_space
                    ) * 2, minHeight
                )
                letterRow.addView(backView)
                this.backView = backView
                val editView = inflater.inflate(R.layout.view_keyboard_edit, null)
                editView.layoutParams = LinearLayout.LayoutParams(
                    minWidth * 2 + resources.getDimensionPixelSize(
                        R.dimen.crossword_keyboard_half_space
                    ) * 2, minHeight
                )
                editView.visibility = View.INVISIBLE
                // Index 0 puts the edit key before the first letter; INVISIBLE rather than GONE
                // keeps its space in the row.
                letterRow.addView(editView, 0)
                this.editView = editView
            }
            container.addView(letterRow)
        }
        addView(container)
        // Added after the container so FrameLayout draws the hint on top of the keys; the touch
        // handler positions it through its margins relative to this view.
        addView(hint)
        // Hit-tests the touch against every key on screen and shows the hint bubble above the touched key
        setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP
                || event.action == MotionEvent.ACTION_DOWN
                || event.action == MotionEvent.ACTION_MOVE
            ) {
                // Receives the screen position of each view tested; after a hit it still holds the
                // position of the key that was hit, which the hint placement uses.
                val keyPressCoordinates = intArrayOf(0, 0)
                var pressedButtonFound = false
                var selectedHintWidth = 0
                for (letter in letters) {
                    letter.getLocationOnScreen(keyPressCoordinates)
                    // Bounds are half-open, [left, left + width), so a point on a shared edge
                    // belongs to at most one key.
                    if (keyPressCoordinates[0] <= event.rawX && keyPressCoordinates[0] + letter.width > event.rawX
                        && keyPressCoordinates[1] <= event.rawY && keyPressCoordinates[1] + letter.height > event.rawY
                    ) {
                        // Presses fire only on UP, so sliding across keys just moves the hint, and
                        // the key under the finger at release is the one reported.
                        if(event.action == MotionEvent.ACTION_UP) {
                            if(isDecodeur) {
                                // In decodeur mode a letter dimmed to 0.5 by setAlphaLetters is
                                // ignored.
                                if(letter.alpha == 1f) {
                                    listener?.keyPressed((letter.findViewById<View>(R.id.crossword_keyboard_letter) as TextView).text[0], isEditMode)
                                }
                            }
                            else {
                                listener?.keyPressed((letter.findViewById<View>(R.id.crossword_keyboard_letter) as TextView).text[0], isEditMode)
                            }
                        }
                        if(!isDecodeur) {
                            hint?.findViewById<View>(R.id.crossword_keyboard_hint_gfx)?.visibility = View.GONE
                            hint?.findViewById<View>(R.id.crossword_keyboard_hint_letter)?.visibility = View.VISIBLE
                            (hint?.findViewById<View>(R.id.crossword_keyboard_hint_letter) as TextView?)?.text =
                                (letter.findViewById<View>(R.id.crossword_keyboard_letter) as TextView).text
                            selectedHintWidth = letter.width
                            pressedButtonFound = true
                            break
                        }
                        // In decodeur mode a hit still ends the search but leaves the hint
                        // untouched.
                        selectedHintWidth = letter.width
                        pressedButtonFound = true
                        break
                    }
                }
                if (!pressedButtonFound) {
                    // The back key is checked only when no letter matched; its release is reported
                    // in both modes.
                    backView?.getLocationOnScreen(keyPressCoordinates)
                    if (keyPressCoordinates[0] <= event.rawX && keyPressCoordinates[0] + backView!!.width > event.rawX
                        && keyPressCoordinates[1] <= event.rawY && keyPressCoordinates[1] + backView!!.height > event.rawY
                    ) {
                        if(event.action == MotionEvent.ACTION_UP) {
                            listener?.backPressed()
                        }
                        if(!isDecodeur) {
                            hint?.findViewById<View>(R.id.crossword_keyboard_hint_gfx)?.visibility = View.VISIBLE
                            hint?.findViewById<ImageView>(R.id.crossword_keyboard_hint_gfx)
                                ?.setImageResource(R.drawable.games_clean)
                            hint?.findViewById<View>(R.id.crossword_keyboard_hint_letter)?.visibility = View.GONE
                            selectedHintWidth = backView!!.width
                            pressedButtonFound = true
                        }
                    }
                }
                // Skipped in decodeur mode, and the bounds test below also requires the edit key
                // to be VISIBLE.
                if (!pressedButtonFound && !isDecodeur) {
                    editView?.getLocationOnScreen(keyPressCoordinates)
                    if (editView?.visibility == View.VISIBLE &&
                        keyPressCoordinates[0] <= event.rawX && keyPressCoordinates[0] + editView!!.width > event.rawX
                        && keyPressCoordinates[1] <= event.rawY && keyPressCoordinates[1] + editView!!.height > event.rawY
                    ) {
                        if(event.action == MotionEvent.ACTION_UP) {
                            // Each release on the edit key flips the mode for all later keyPressed
                            // calls.
                            isEditMode = !isEditMode
                            editView?.isSelected = isEditMode
                        }
                        hint?.findViewById<View>(R.id.crossword_keyboard_hint_gfx)?.visibility = View.VISIBLE
                        hint?.findViewById<ImageView>(R.id.crossword_keyboard_hint_gfx)
                            ?.setImageResource(R.drawable.games_edit)
                        hint?.findViewById<View>(R.id.crossword_keyboard_hint_letter)?.visibility = View.GONE
                        selectedHintWidth = editView!!.width
                        pressedButtonFound = true
                    }
                }
                if(!isDecodeur) {
                    // The hint shows only while the finger is down on a key; UP, or a touch
                    // outside every key, falls through and hides it.
                    if (pressedButtonFound && (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE)) {
                        hint?.visibility = View.VISIBLE
                        val referenceLocation = intArrayOf(0, 0)
                        // leftMargin centres the hint over the key: a 124 px hint over a 104 px
                        // key at x = 40 relative to this view gets 40 - (124 - 104) / 2 = 30;
                        // topMargin puts the hint's bottom edge on the key's top.
                        getLocationOnScreen(referenceLocation)
                        (hint?.layoutParams as ViewGroup.MarginLayoutParams).leftMargin =
                            (keyPressCoordinates[0] - referenceLocation[0] - (hint!!.width - selectedHintWidth) / 2)
                        (hint?.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                            keyPressCoordinates[1] - referenceLocation[1] - hint!!.height
                        hint?.requestLayout()
                        return@setOnTouchListener true
                    }
                    hint?.visibility = View.GONE
                }
            }
            // Returning true for every event keeps the gesture on this view, so MOVE and UP keep
            // arriving.
            true
        }
    }

    /**
     * Dims the listed characters to 0.5 alpha and restores every other letter to 1; an empty list
     * undims all. The dimming blocks presses only in decodeur mode.
     */
    fun setAlphaLetters(lettersArgument: List<Char>) {
        this.letters.forEach {
            if(lettersArgument.contains((it.findViewById<View>(R.id.crossword_keyboard_letter) as TextView).text[0])) {
                it.alpha = 0.5f
            }
            else {
                it.alpha = 1f
            }
        }
    }

    /**
     * Read on each touch event, so the change applies from the next event on.
     */
    fun setIsDecodeur(isDecodeur: Boolean) {
        this.isDecodeur = isDecodeur
    }

    /**
     * Replaces any earlier listener; only one is held.
     */
    fun setListener(listener: KeyListener) {
        this.listener = listener
    }

    /**
     * character is the released key's letter and isEditMode the toggle state at that moment;
     * backPressed fires on release over the back key.
     */
    interface KeyListener {
        fun keyPressed(character: Char, isEditMode: Boolean)
        fun backPressed()
    }

    companion object {
        /**
         * Height-to-inner-width ratio applied when computing minHeight.
         */
        private const val RATIO_KEY = 1.4f
        /**
         * Row order and characters of the letter keys; the last row also receives the edit and
         * back keys, and the longest row sets the key width.
         */
        private val letterRows =
            arrayOf(
                charArrayOf(
                    'A',
                    'Z',
                    'E',
                    'R',
                    'T',
                    'Y',
                    'U',
                    'I',
                    'O',
                    'P'
                ),
                charArrayOf(
                    'Q',
                    'S',
                    'D',
                    'F',
                    'G',
                    'H',
                    'J',
                    'K',
                    'L',
                    'M'
                ),
                charArrayOf(
                    'W',
                    'X',
                    'C',
                    'V',
                    'B',
                    'N'
                )
            )
    }
}
