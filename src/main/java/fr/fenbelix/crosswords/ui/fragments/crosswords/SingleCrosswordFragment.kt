/*
 * Loads one crossword from JSON, either a bundled asset or a downloaded file, and builds its grid
 * of cell views on an IO coroutine before the finished containers are passed to addMainViews on
 * the main thread. The grid is held in two parallel tables indexed [x][y]: lettersTable keeps each
 * cell's solution, entry and check or help state, and viewsTable keeps the cell views that mirror
 * it. The keyboard, arrow buttons, clue taps and the question list all move one shared cursor
 * (positionX, positionY, isHorizontal, currentQuestion) through makeSelection, which highlights
 * the word and updates the hint bar. Progress goes to SharedPreferences on every pause and is
 * restored right after the grid is built. The ids must be restored from arguments or saved state
 * before onCreateView, because both the file lookup and the save key are built from them.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import fr.fenbelix.crosswords.Commons
import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.crossword.Crossword
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword
import fr.fenbelix.crosswords.data.model.crossword.HintDisplayType
import fr.fenbelix.crosswords.data.model.crossword.LetterInfo
import fr.fenbelix.crosswords.data.model.crossword.Question
import fr.fenbelix.crosswords.data.model.crossword.helper.CrosswordArrow
import fr.fenbelix.crosswords.data.model.crossword.helper.HintHelper
import fr.fenbelix.crosswords.data.model.crossword.helper.SaveDescriptor
import fr.fenbelix.crosswords.data.model.crossword.helper.SaveInfo
import fr.fenbelix.crosswords.data.stats.Stats
import fr.fenbelix.crosswords.data.workers.SingleCrosswordDownloadWorker
import fr.fenbelix.crosswords.ui.activities.CrosswordActivity
import fr.fenbelix.crosswords.ui.fragments.BaseFragment
import fr.fenbelix.crosswords.ui.views.VirtualKeyboard
import fr.fenbelix.crosswords.utils.ActivityHelper
import fr.fenbelix.crosswords.utils.RateMeUtils
import fr.fenbelix.crosswords.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Also serves as the click listener for every control wired in setClickListeners and as the
 * listener for the virtual keyboard, so one onClick dispatches by view id.
 */
class SingleCrosswordFragment : BaseFragment(), View.OnClickListener, VirtualKeyboard.KeyListener
{

	// Null until createMainView parses the JSON. It stays null when the file is not downloaded
	// yet, and feedbackReceiver relies on that to retry the build.
	internal var crossword: Crossword? = null
	// The question whose cells are highlighted, set only by lookUpHorizontal and lookUpVertical.
	// moveToNextQuestion finds it by indexOf in the list for the current direction, so it must be
	// an element of that list.
	private var currentQuestion: Question? = null

	// Part of the save key "${familyId}_${crosswordId}" and of the asset path. For downloadable
	// grids it is replaced by the type's own familyId in onCreateView.
	private var familyId: Int = 0
	private var crosswordId: Int = 0

	// Sent as "gameLabel" with every screen stat.
	private var familyName: String? = null

	// Direction of the current selection. It is flipped by tapping the selected cell again,
	// tapping the hint bar, or wrapping past the last question of a direction, and it also decides
	// which list the adapter shows.
	private var isHorizontal = true
	// Cell size in pixels, used for cell layout params and for placing the selection overlay at (x
	// * cellWidth, y * cellWidth).
	private var cellWidth: Int = 0
	// Column and row of the focused cell. Keyboard input, check and help for a single letter act
	// on this cell.
	internal var positionX: Int = 0
	internal var positionY: Int = 0

	// -1 means a bundled grid. Any other value is passed to DownloadableCrossword.get.
	private var downloadableType = -1
	internal var downloadableTypeEnum: DownloadableCrossword? = null
	// True when the stored status is 2. It hides the keyboard and the check and help buttons, and
	// saveCrosswordData skips saving.
	private var isViewMode: Boolean = false // finished crosswords are only displayed

	// Clue cells displayed inside the grid
	private val hints = ArrayList<HintHelper>()

	// keyPressed and backPressed ignore input while this is false.
	internal var isCrosswordLoaded = false

	// Cell views in width columns by height rows. Blocked cells keep a disabled letter TextView,
	// and several methods use that to tell them apart from playable cells.
	private var viewsTable: Array<Array<View?>>? = null
	private var lettersTable: Array<Array<LetterInfo>>? = null

	// Square overlay that frames the focused cell. It is moved through its margins in
	// makeSelection.
	private var selectionView: View? = null

	private var isListView: Boolean = false
	// Created on the first switch to the list view and then reused.
	private var adapter: QuestionsAdapter? = null

	// One parent job for both scopes, so cancelling it in onDestroy stops the grid build and any
	// pending main-thread step.
	private val job = Job()
	private val ioScope = CoroutineScope(Dispatchers.IO + job)
	private val uiScope = CoroutineScope(Dispatchers.Main + job)
	// The current build coroutine. feedbackReceiver checks it so that a second build does not
	// start while one is running.
	private var loading: Job? = null

	// Registered in onStart and unregistered in onStop, so it only reacts while the fragment is
	// started.
	private val feedbackReceiver = object : BroadcastReceiver()
	{
		override fun onReceive(context: Context?, intent: Intent?)
		{
			// A download broadcast only triggers a rebuild while no grid has been parsed yet nor
			// is being built, so an open game is not rebuilt.
			if (crossword == null && loading?.isActive != true)
			{
				// createMainView schedules a download and leaves crossword null when the file is
				// missing, so this call is how the grid gets built once the file arrives.
				createMainView()
			}
		}
	}

	// Reads the family name and the view-mode status for the restored ids, sizes the selection
	// overlay, adjusts the controls for view mode and for the FLECHES type, then starts the
	// asynchronous grid build.
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		val view = inflater.inflate(R.layout.fragment_single_crossword, container, false)

		view.findViewById<View>(R.id.games_back).setOnClickListener(this)

		// A non-negative type means the grid comes from downloaded data, otherwise from the
		// bundled families in Commons.sData.
		if (downloadableType > -1)
		{
			downloadableTypeEnum = DownloadableCrossword.get(downloadableType)

			if (downloadableTypeEnum != null)
			{
				familyName = downloadableTypeEnum?.data?.name
				// The downloadable type's familyId replaces the restored one, so the save key and
				// the save descriptors use it.
				familyId = downloadableTypeEnum!!.familyId

				if (downloadableTypeEnum?.data != null)
				{
					// Only the status of the matching crossword is read here; the first match ends
					// the scan.
					for (sc in downloadableTypeEnum?.data!!.crosswords)
					{
						if (sc.id == crosswordId)
						{
							isViewMode = sc.status == 2
							break
						}
					}
				}
			}
			else
			{
				// An unknown downloadable type closes the host activity.
				getLifecycleActivity()?.finish()
			}
		}
		else
		{
			// For bundled grids the family is found by id, and then the crossword inside it.
			for (family in Commons.sData)
			{
				if (family.id == familyId)
				{
					familyName = family.name

					for (simple in family.crosswords)
					{
						if (simple.id == crosswordId)
						{
							isViewMode = simple.status == 2
							break
						}
					}

					break
				}
			}
		}

		cellWidth = resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)

		selectionView = view.findViewById(R.id.crosswords_selection_view)
		// The overlay is half a line wider on each side than a cell so it covers the grid lines.
		// With a 40 px cell and a 1 px half line it is 42 px square.
		selectionView?.layoutParams?.width = cellWidth + resources.getDimensionPixelSize(R.dimen.crosswords_half_line_width) * 2
		selectionView?.layoutParams?.height = cellWidth + resources.getDimensionPixelSize(R.dimen.crosswords_half_line_width) * 2

		if (isViewMode)
		{
			// A height of 0 collapses the keyboard, so no letters can be typed in view mode.
			view.findViewById<View>(R.id.crossword_virtual_keyboard).layoutParams.height = 0
			view.findViewById<View>(R.id.crosswords_check).visibility = View.GONE
			view.findViewById<View>(R.id.crosswords_help).visibility = View.GONE
		}

		// FLECHES grids show no question number in the hint bar and center the hint instead.
		if (downloadableTypeEnum == DownloadableCrossword.FLECHES)
		{
			view.findViewById<View>(R.id.crossword_hint_number).visibility = View.GONE
			view.findViewById<TextView>(R.id.crossword_hint).gravity = Gravity.CENTER
		}

		createMainView()

		return view
	}

	// Runs on the IO scope. It reads the JSON, fills lettersTable and viewsTable, lays out cells,
	// clue cells, arrows, clue edges and dashed separators, restores saved progress, and only then
	// switches to the main scope to attach the three containers. If the content is missing or the
	// metadata is invalid, nothing is built and crossword may stay null.
	private fun createMainView()
	{
		loading = ioScope.launch()
		{
			var content: String? = null

			// A crossword that is not downloaded yet only schedules its download worker. content
			// stays null, so the build stops here until the broadcast triggers another attempt.
			if (downloadableTypeEnum != null)
			{
				for (c in downloadableTypeEnum!!.data!!.crosswords)
				{
					if (c.id == crosswordId)
					{
						if (c.isDownloaded)
						{
							content = Utils.readFile(c.getFile(getLifecycleActivity()!!, downloadableTypeEnum!!))
						}
						else
						{
							SingleCrosswordDownloadWorker.scheduleWork(c.id, downloadableTypeEnum!!.type)
						}
					}
				}
			}
			else
			{
				// Bundled grids are named by the two ids: family 3 and crossword 12 read
				// "crosswords/3_12.json".
				content = Utils.loadFileFromAssets(getLifecycleActivity()!!, "crosswords/${familyId}_${crosswordId}.json")
			}

			if (content != null)
			{
				val inflater = LayoutInflater.from(getLifecycleActivity())
				// A dash inside a horizontal word gives a vertical separator and a dash inside a
				// vertical word gives a horizontal one, so each list is filled by the other
				// direction's loop.
				val framesDashedHorizontal = ArrayList<Point>()
				val framesDashedVertical = ArrayList<Point>()

				// Cleared so that a rebuild after a broadcast does not add the clues twice.
				hints.clear()

				crossword = Commons.sGson.fromJson(content, Crossword::class.java)

				val width = crossword?.meta?.width
				val height = crossword?.meta?.height

				// Width, height and both question lists must be present, and the activity must
				// still be attached. Otherwise nothing is drawn and the fragment keeps only the
				// parsed crossword.
				if (width != null && width > 0 && height != null && height > 0 && crossword?.horizontal != null && crossword?.vertical != null && getLifecycleActivity() != null)
				{
					lettersTable = Array(width) { Array(height) { LetterInfo('\u0000') } }
					viewsTable = Array(width) { arrayOfNulls<View>(height) }

					for (question in crossword!!.horizontal!!)
					{
						if (question.hintInfo != null)
						{
							// A question with hintInfo must carry x, y and type, because they are
							// force-unwrapped here. The clue cell is at hintInfo x and y, while
							// the word starts at the question's own x and y.
							hints.add(HintHelper(question.hint, question.hintInfo!!.x!!, question.hintInfo!!.y!!, HintDisplayType.get(question.hintInfo!!.type!!),
								question.x, question.y, false, question.number))
						}

						if (!question.word.isEmpty())
						{
							var x = 0

							// Dashes take no cell and only record a separator before the next
							// letter. For "AB-CD" at x=2, y=5 the letters go to columns 2, 3, 4
							// and 5, and the dash records Point(4, 5), a line at the left edge of
							// column 4.
							for (i in question.word.indices)
							{
								// The '-' character is used to represent the "dashed frames" for isolated words
								if (question.word[i] != SPACE_CHARACTER)
								{
									lettersTable!![question.x + x][question.y] = LetterInfo(question.word[i])

									x++
								}
								else
								{
									framesDashedVertical.add(Point(question.x + x, question.y))
								}
							}
						}

						// After the dashes are removed, word.length equals the number of cells the
						// word covers, which is what the lookups and the cursor moves rely on.
						question.word = question.word.replace("-", "")
					}

					for (question in crossword!!.vertical!!)
					{
						if (question.hintInfo != null)
						{
							hints.add(HintHelper(question.hint, question.hintInfo!!.x!!, question.hintInfo!!.y!!, HintDisplayType.get(question.hintInfo!!.type!!),
								question.x, question.y, true, question.number))
						}

						if (!question.word.isEmpty())
						{
							var y = 0

							for (i in question.word.indices)
							{
								if (question.word[i] != SPACE_CHARACTER)
								{
									lettersTable!![question.x][question.y + y] = LetterInfo(question.word[i])

									y++
								}
								else
								{
									framesDashedHorizontal.add(Point(question.x, question.y + y))
								}
							}
						}

						question.word = question.word.replace("-", "")
					}

					// Holds the clue-edge overlays, placed by absolute margins over the grid.
					val maskContainer = FrameLayout(getLifecycleActivity()!!)
					maskContainer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

					// Vertical stack of rows. Row y holds the cells for x from 0 to width - 1,
					// while viewsTable is still indexed [x][y].
					val mainLines = LinearLayout(getLifecycleActivity())
					mainLines.orientation = LinearLayout.VERTICAL
					mainLines.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

					for (y in 0 until height)
					{
						// The screen may have been left meanwhile (onDestroy cancels the job).
						ensureActive()

						val layout = LinearLayout(getLifecycleActivity())
						layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

						for (x in 0 until width)
						{
							// Inflated without a parent, so its layout params are set explicitly
							// on the next line.
							val singleView = inflater.inflate(R.layout.view_crossword_single_letter, null)
							singleView.layoutParams = LinearLayout.LayoutParams(cellWidth, cellWidth)
							// Letters take three fifths of the cell height: a 40 px cell gives 24
							// px text.
							singleView.findViewById<TextView>(R.id.crossword_letter).setTextSize(TypedValue.COMPLEX_UNIT_PX, (cellWidth * 3 / 5).toFloat())

							// If no original character has been
							// defined, this is a disabled cell
							if (lettersTable!![x][y].originalCharacter == '\u0000')
							{
								singleView.setBackgroundColor(Utils.getColor(resources, R.color.crosswords_empty_background))
								singleView.findViewById<TextView>(R.id.crossword_letter).isEnabled = false
							}
							else
							{
								// Only playable cells get a click handler. A second tap on the
								// cell tagged as selected flips the direction before the selection
								// is redone.
								singleView.findViewById<TextView>(R.id.crossword_letter).setOnClickListener {

									if (SELECTED_TAG == singleView.tag)
									{
										isHorizontal = !isHorizontal
									}

									// makeSelection takes the row before the column.
									makeSelection(singleView, y, x)
								}
							}

							viewsTable!![x][y] = singleView

							layout.addView(singleView)
						}

						mainLines.addView(layout)
					}

					if (hints.size > 0)
					{
						// Sorted by HintHelper's own ordering. That order decides which of two
						// clues sharing a cell fills the upper part and gets the clue edge.
						hints.sort()

						for (hintHelper in hints)
						{
							ensureActive()

							var needNewLayout = false

							// The first clue placed in a cell inflates the clue layout. A second
							// clue in the same cell finds crossword_hint_1 and only fills
							// crossword_hint_2.
							if (viewsTable!![hintHelper.x][hintHelper.y]?.findViewById<View>(R.id.crossword_hint_1) == null)
							{
								// Clears the blocked-cell color so the clue layout shows through.
								viewsTable!![hintHelper.x][hintHelper.y]?.setBackgroundColor(Color.TRANSPARENT)

								val clue = inflater.inflate(R.layout.view_crossword_hint_cell, null)
								clue.findViewById<TextView>(R.id.crossword_hint_1).text = hintHelper.hint

								if (hintHelper.type != HintDisplayType.SIMPLE)
								{
									clue.findViewById<View>(R.id.crossword_hint_divider).visibility = View.VISIBLE
									clue.findViewById<View>(R.id.crossword_hint_2).visibility = View.VISIBLE

									// The cell height minus the divider is split by the type's
									// ratio. With a 40 px cell, a 2 px divider and ratio 0.5, each
									// part is 19 px, the divider sits at 19 and the second part
									// starts at 21.
									val firstHeight = ((resources.getDimensionPixelSize(R.dimen.crosswords_cell_size) - resources.getDimensionPixelSize(R.dimen.crosswords_hint_divider_height)) * hintHelper.type.ratio)
									val secondHeight = (resources.getDimensionPixelSize(R.dimen.crosswords_cell_size) - resources.getDimensionPixelSize(R.dimen.crosswords_hint_divider_height) - firstHeight)

									clue.findViewById<View>(R.id.crossword_hint_1).layoutParams.height = firstHeight.toInt()
									clue.findViewById<View>(R.id.crossword_hint_2).layoutParams.height = secondHeight.toInt()
									(clue.findViewById<View>(R.id.crossword_hint_2).layoutParams as ViewGroup.MarginLayoutParams).topMargin = firstHeight.toInt() + resources.getDimensionPixelSize(R.dimen.crosswords_hint_divider_height)
									(clue.findViewById<View>(R.id.crossword_hint_divider).layoutParams as ViewGroup.MarginLayoutParams).topMargin = firstHeight.toInt()
								}

								// Tapping a clue cell selects the word it points to; see
								// onHintPressed.
								clue.setOnClickListener {

									onHintPressed(hintHelper.x, hintHelper.y)
								}

								(viewsTable!![hintHelper.x][hintHelper.y] as ViewGroup).addView(clue)

								needNewLayout = true
							}
							else
							{
								viewsTable!![hintHelper.x][hintHelper.y]?.findViewById<TextView>(R.id.crossword_hint_2)?.text = hintHelper.hint
							}

							// The arrow goes into the word's first cell (wordX, wordY), not into
							// the clue cell.
							val arrow = ImageView(getLifecycleActivity())
							val arrowType = hintHelper.arrowType
							arrow.setImageResource(arrowType.gfx)

							val parameters = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

							// A right arrow next to a split clue is centered on its own part of
							// the clue cell instead of using gravity.
							if (arrowType == CrosswordArrow.RIGHT && hintHelper.type != HintDisplayType.SIMPLE)
							{
								val cellWithLine = resources.getDimension(R.dimen.crosswords_cell_size) - resources.getDimension(R.dimen.crosswords_line_width)
								val arrowHeight = resources.getDimension(R.dimen.crosswords_arrow_right_height)
								// Example with cellWithLine 38, arrow height 10, ratio 0.5 and
								// divider 2: top = (19 - 10) / 2 + 2 = 6.5, truncated to 6.
								var top = ((hintHelper.type.ratio * cellWithLine - arrowHeight) / 2 + resources.getDimension(R.dimen.crosswords_hint_divider_height)).toInt()

								// The arrow of the second clue goes in the lower part of the cell
								if (!needNewLayout)
								{
									// A second clue in the cell has no new layout, so its arrow
									// moves down by the first part's height: 0.5 * 38 + 6 = 25.
									top = ((1 - hintHelper.type.ratio) * cellWithLine + top).toInt()
								}

								// Clamped between the divider height and the lowest top that keeps
								// the arrow inside the cell. In the example this is max(min(25,
								// 28), 2) = 25.
								parameters.topMargin = max(min(top, (cellWithLine - arrowHeight).toInt()), resources.getDimension(R.dimen.crosswords_hint_divider_height).toInt())
							}
							else
							{
								parameters.gravity = arrowType.gravity
							}

							arrow.layoutParams = parameters

							(viewsTable!![hintHelper.wordX][hintHelper.wordY] as ViewGroup).addView(arrow)

							// Only the first clue of a cell adds an edge, so a cell shared by two
							// clues gets one edge.
							if (needNewLayout)
							{
								val hintEdge = inflater.inflate(R.layout.view_crossword_hint_edge, maskContainer, false)

								val hintEdgeSize = resources.getDimensionPixelSize(R.dimen.crosswords_cell_size_with_line)

								val edgeParams = FrameLayout.LayoutParams(hintEdgeSize, hintEdgeSize)
								// Placed by cell size only, so edges line up with the grid origin
								// in maskContainer.
								edgeParams.topMargin = hintHelper.y * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)
								edgeParams.leftMargin = hintHelper.x * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)

								hintEdge.layoutParams = edgeParams

								maskContainer.addView(hintEdge)
							}
						}
					}

					// Numbers are written into each word's first cell. When a horizontal and a
					// vertical word start in the same cell, the vertical number is written last
					// and stays.
					if (downloadableTypeEnum != DownloadableCrossword.FLECHES)
					{
						for (question in crossword!!.horizontal!!)
						{
							viewsTable!![question.x][question.y]!!.findViewById<TextView>(R.id.crossword_number).text = question.number.toString()
						}

						for (question in crossword!!.vertical!!)
						{
							viewsTable!![question.x][question.y]!!.findViewById<TextView>(R.id.crossword_number).text = question.number.toString()
						}
					}

					// Holds the dashed separators collected while the words were parsed.
					val finishersContainer = FrameLayout(getLifecycleActivity()!!)
					finishersContainer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

					for (frame in framesDashedHorizontal)
					{
						val dashedFrame = inflater.inflate(R.layout.view_crossword_dotted_horizontal, null)

						var separatorSize = resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)
						var verticalSeperatorSize = resources.getDimensionPixelSize(R.dimen.crosswords_dotted_line)
						val lineParams = ViewGroup.MarginLayoutParams(separatorSize, verticalSeperatorSize)
						// A horizontal separator is one cell wide and sits on the top edge of its
						// cell, raised by one line width.
						lineParams.topMargin = frame.y * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size) - resources.getDimensionPixelSize(R.dimen.crosswords_line_width)
						lineParams.leftMargin = frame.x * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)

						dashedFrame.layoutParams = lineParams

						finishersContainer.addView(dashedFrame)
					}

					for (frame in framesDashedVertical)
					{
						val dashedFrame = inflater.inflate(R.layout.view_crossword_dotted_vertical, null)

						var separatorSize = resources.getDimensionPixelSize(R.dimen.crosswords_dotted_line)
						var vertcalSeperatorSize = resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)
						val lineParams = ViewGroup.MarginLayoutParams(separatorSize, vertcalSeperatorSize)
						lineParams.topMargin = frame.y * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size)
						// A vertical separator is one cell high and sits on the left edge of its
						// cell, shifted left by one line width.
						lineParams.leftMargin = frame.x * resources.getDimensionPixelSize(R.dimen.crosswords_cell_size) - resources.getDimensionPixelSize(R.dimen.crosswords_line_width)

						dashedFrame.layoutParams = lineParams

						finishersContainer.addView(dashedFrame)
					}

					// Needs the finished viewsTable, because restored letters are painted straight
					// into the cell views.
					loadSaveData()

					// Attaching the containers happens on the main scope; this child of the same
					// job is cancelled with it.
					uiScope.launch()
					{
						createMainViewDecorations(maskContainer, mainLines, finishersContainer)
					}
				}
			}
		}
	}

	// Hands the three built containers to addMainViews.
	private fun createMainViewDecorations(maskContainer: FrameLayout, mainLines: LinearLayout, finishersContainer: FrameLayout)
	{
		addMainViews(maskContainer, mainLines, finishersContainer)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)

		// Only the layout manager is set here. The adapter is attached on the first switch to the
		// list view.
		val recyclerView = view?.findViewById<RecyclerView>(R.id.crosswords_questions_recycler)!!
		recyclerView.layoutManager = LinearLayoutManager(getLifecycleActivity())
	}

	override fun onStart()
	{
		super.onStart()

		// Reports an Adjust event each time the fragment starts.
		Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))

		// On a restart the screen stat reflects whichever state is showing: end popup, list or
		// grid.
		sendStat()

		context?.also()
		{

			val intentFilter = IntentFilter()
			intentFilter.addAction("fenbelix.action.SOMETHING_DOWNLOADED")
			LocalBroadcastManager.getInstance(it).registerReceiver(feedbackReceiver, intentFilter)
		}
	}

	override fun onPause()
	{
		super.onPause()

		// Progress is saved on every pause, so leaving the screen in any way keeps the entered
		// letters.
		saveCrosswordData()
	}

	override fun onStop()
	{
		super.onStop()

		context?.also()
		{

			// Pairs with the registration in onStart.
			LocalBroadcastManager.getInstance(it).unregisterReceiver(feedbackReceiver)
		}
	}

	override fun onDestroy()
	{
		super.onDestroy()

		// Stops the build coroutine at its next ensureActive check, and also any main-thread
		// attach not yet run.
		job.cancel()
	}

	// Connects every control of the layout to onClick and the virtual keyboard to keyPressed and
	// backPressed. It reads through view, so it needs the layout to exist.
	internal fun setClickListeners()
	{
		view?.findViewById<View>(R.id.crossword_arrow_right)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crossword_arrow_left)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_help)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_check)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_list)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crossword_hint_layout_clickable)?.setOnClickListener(this)
		view?.findViewById<VirtualKeyboard>(R.id.crossword_virtual_keyboard)?.setListener(this)
		view?.findViewById<View>(R.id.crosswords_pop_up_ok)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_pop_up_return)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_pop_up_subscribe)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_pop_up_background)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_pop_up_rate_me_background)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.rate_me_negative)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.rate_me_positive)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_questions_horizontal)?.setOnClickListener(this)
		view?.findViewById<View>(R.id.crosswords_questions_vertical)?.setOnClickListener(this)
	}

	// Logs one screen event. The end popup gives "GameEndingView"; otherwise the list toggle's
	// selected state picks "list_grid" or "grid_list". Bundled grids report the type
	// "laclos_grid".
	private fun sendStat()
	{
		val statName = downloadableTypeEnum?.statName ?: "laclos_grid"

		val isFinished = view?.findViewById<View>(R.id.crosswords_pop_up_background)?.visibility == View.VISIBLE

		if (isFinished)
		{
			val bundle = Bundle()
			bundle.putString("gameLabel", familyName)
			bundle.putString("gameType", statName)

			Stats.logScreenEvent(context, "GameEndingView", bundle)

			return
		}

		val isDisplayingList = view?.findViewById<View>(R.id.crosswords_list)?.isSelected ?: false

		if (isDisplayingList)
		{
			val bundle = Bundle()
			bundle.putString("gameLabel", familyName)
			bundle.putString("gameType", statName)
			bundle.putString("displayType", "list_grid")

			Stats.logScreenEvent(context, "GameView", bundle)
		}
		else
		{
			val bundle = Bundle()
			bundle.putString("gameLabel", familyName)
			bundle.putString("gameType", statName)
			bundle.putString("displayType", "grid_list")

			Stats.logScreenEvent(context, "GameView", bundle)
		}
	}

	// Returns true when it closes the question list, so the caller knows the back key was handled.
	// Otherwise it returns false and changes nothing.
	fun handleBackKey(): Boolean
	{
		if (view?.findViewById<FrameLayout>(R.id.crossword_questions_list)!!.visibility == View.VISIBLE)
		{
			view?.findViewById<View>(R.id.crosswords_list)?.isSelected = false
			view?.findViewById<FrameLayout>(R.id.crossword_questions_list)!!.visibility = View.GONE

			isListView = false
			return true
		}

		return false
	}

	// Looks up the saved progress under "${familyId}_${crosswordId}". When found and not empty, it
	// replaces the whole lettersTable, solutions included, and repaints each cell. When the key is
	// absent it registers a new descriptor with status 1. A key holding an empty string changes
	// nothing.
	private fun loadSaveData()
	{
		val preferences = getLifecycleActivity()?.getSharedPreferences("fr.fenbelix.crosswords.prefs_started_save", Context.MODE_PRIVATE)

		if (preferences != null && preferences.contains("${familyId}_${crosswordId}"))
		{
			val saveData = preferences.getString("${familyId}_${crosswordId}", "")

			if (!saveData.isNullOrEmpty())
			{
				lettersTable = Commons.sGson.fromJson(saveData, SaveInfo::class.java).lettersTable

				// The loops follow the saved table's sizes, so a saved table must have the same
				// width and height as viewsTable.
				for (x in lettersTable!!.indices)
				{
					for (y in lettersTable!![x].indices)
					{
						fillLetter(x, y, viewsTable!![x][y]!!)
					}
				}
			}
		}
		else
		{
			Commons.sSaveDataDescriptor.add(SaveDescriptor(familyId, crosswordId, 1))
		}
	}

	// Paints a cell from lettersTable; a cell with no entry is left as it is. Pencil entries
	// (isEditMode) use the pencil color. A help mark wins over a check mark: helpStatus 1 means
	// the letter was already right and 2 means it was revealed.
	private fun fillLetter(x: Int, y: Int, singleView: View)
	{
		if (lettersTable!![x][y].currentCharacter != '\u0000')
		{
			singleView.findViewById<TextView>(R.id.crossword_letter).text = lettersTable!![x][y].currentCharacter.toString()
			singleView.findViewById<TextView>(R.id.crossword_letter).setTextColor(Utils.getColor(resources, if (lettersTable!![x][y].isEditMode) R.color.crosswords_pencil else R.color.new_hp_header))

			if (lettersTable!![x][y].helpStatus != 0)
			{
				// Help used, this will override every other status
				singleView.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(if (lettersTable!![x][y].helpStatus == 1) R.drawable.crosswords_checked_ok else R.drawable.crosswords_help)
			}
			else if (lettersTable!![x][y].wasChecked)
			{
				// Check status computed from the current state of the letter
				singleView.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(if (lettersTable!![x][y].originalCharacter == lettersTable!![x][y].currentCharacter) R.drawable.crosswords_checked_ok else R.drawable.crosswords_checked_nok)
			}
		}
	}

	// Does nothing in view mode or before the grid has been parsed. It writes the letter table as
	// JSON, then updates the status of this crossword: 2 when every playable cell matches, else 1.
	// Bundled grids update their save descriptor and family entry; downloadable grids update the
	// downloaded list and the played flag.
	private fun saveCrosswordData()
	{
		// lettersTable and viewsTable are set together in createMainView, so
		// isFullyFilledCorrectly can read viewsTable once this passes.
		if (lettersTable != null && lettersTable!!.isNotEmpty() && !isViewMode)
		{
			val saveInfo = SaveInfo(lettersTable!!)

			// Save current state of the current crossword
			getLifecycleActivity()?.getSharedPreferences("fr.fenbelix.crosswords.prefs_started_save", Context.MODE_PRIVATE)?.edit()?.putString("${familyId}_${crosswordId}", Commons.sGson.toJson(saveInfo))?.apply()

			if (downloadableTypeEnum == null)
			{
				// The labelled breaks leave the descriptor loop after the first descriptor that
				// matches both ids.
				search@ for (descriptor in Commons.sSaveDataDescriptor)
				{
					if (descriptor.familyId == familyId && descriptor.crosswordId == crosswordId)
					{
						descriptor.lastPlayTime = System.currentTimeMillis()
						descriptor.status = if (isFullyFilledCorrectly()) 2 else 1

						for (family in Commons.sData)
						{
							if (family.id == familyId)
							{
								for (simple in family.crosswords)
								{
									if (simple.id == crosswordId)
									{
										simple.status = descriptor.status
										// A finished crossword shows the time it was last played,
										// an unfinished one the time it was started.
										simple.time = if (descriptor.status == 2) descriptor.lastPlayTime else descriptor.startTime

										break@search
									}
								}

								break@search
							}
						}

						break@search
					}
				}

				// Save descriptors
				getLifecycleActivity()?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)
					?.edit()?.putString("fr.fenbelix.crosswords.prefs_save.descriptor_save", Commons.sGson.toJson(Commons.sSaveDataDescriptor))?.apply()
			}
			else
			{
				// The played crossword becomes unrestricted and every other crossword of the same
				// downloadable type becomes restricted.
				for (c in downloadableTypeEnum!!.data!!.crosswords)
				{
					if (c.id == crosswordId)
					{
						c.status = if (isFullyFilledCorrectly()) 2 else 1
						c.time = System.currentTimeMillis()
						c.isRestricted = false
					}
					else
					{
						c.isRestricted = true
					}
				}

				getLifecycleActivity()?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)?.edit()?.putBoolean(downloadableTypeEnum!!.prefsWasPlayed, true)?.apply()

				Utils.saveDownloadedFile(getLifecycleActivity())
			}
		}
	}

	// Does nothing before the grid is built. Note the swapped order: makeSelection takes the row
	// before the column.
	internal fun requestFocus(positionX: Int, positionY: Int)
	{
		if (viewsTable != null)
		{
			makeSelection(viewsTable!![positionX][positionY]!!, positionY, positionX)
		}
	}

	// Clears the highlight and the selected tag on playable cells only, so blocked and clue cells
	// keep their own backgrounds.
	private fun disableAllCells()
	{
		if (view != null)
		{
			for (x in viewsTable!!.indices)
			{
				for (y in viewsTable!![x].indices)
				{
					if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).isEnabled)
					{
						viewsTable!![x][y]!!.setBackgroundColor(Color.TRANSPARENT)
						viewsTable!![x][y]!!.tag = null
					}
				}
			}
		}
	}

	// Highlights the word through the cell in the current direction. If there is none, it flips
	// isHorizontal and tries the other direction; if both fail, the direction stays flipped and
	// nothing is highlighted. It then moves the overlay, stores the position and tags the cell,
	// which makes a second tap flip the direction.
	private fun makeSelection(singleView: View, y: Int, x: Int)
	{
		disableAllCells()

		if (isHorizontal)
		{
			// If the selected word is not found, trying explicitly the other direction
			if (!lookUpHorizontal(y, x))
			{
				isHorizontal = !isHorizontal

				lookUpVertical(y, x)
			}
		}
		else
		{
			if (!lookUpVertical(y, x))
			{
				isHorizontal = !isHorizontal

				lookUpHorizontal(y, x)
			}
		}

		(selectionView?.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = cellWidth * x
		(selectionView?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = cellWidth * y
		selectionView?.requestLayout()

		this.positionX = x
		this.positionY = y

		singleView.tag = SELECTED_TAG

		if (isListView)
		{
			makeTabSelection()
		}
	}

	// Picks the first horizontal question on row y whose span [x, x + length) contains the column:
	// a word at x=2 with 4 letters covers columns 2 to 5. It returns true only if cells were
	// highlighted, which needs an attached view and a non-empty word.
	private fun lookUpHorizontal(y: Int, x: Int): Boolean
	{
		var needReturn = false

		val question = (crossword?.horizontal!!.firstOrNull { it.y == y && x >= it.x && x < it.x + it.word.length }) ?: return false

		val max = question.word.length - 1

		if (view != null)
		{
			for (i in 0..max)
			{
				needReturn = true

				viewsTable!![question.x + i][y]!!.setBackgroundColor(Utils.getColor(resources, R.color.crosswords_word_selection_background))
			}

			currentQuestion = question
			setQuestion()
		}

		return needReturn
	}

	// Same as lookUpHorizontal, but for the vertical question in column x whose span holds row y.
	private fun lookUpVertical(y: Int, x: Int): Boolean
	{
		var needReturn = false

		val question = (crossword?.vertical!!.firstOrNull { it.x == x && y >= it.y && y < it.y + it.word.length }) ?: return false

		if (view != null)
		{
			val max = question.word.length - 1

			for (i in 0..max)
			{
				needReturn = true

				viewsTable!![x][question.y + i]!!.setBackgroundColor(Utils.getColor(resources, R.color.crosswords_word_selection_background))
			}

			currentQuestion = question
			setQuestion()
		}

		return needReturn
	}

	private fun setQuestion()
	{
		if (view != null)
		{
			// Both fields come from currentQuestion, so this must run after it is set.
			view?.findViewById<TextView>(R.id.crossword_hint)?.text = currentQuestion?.formattedHint
			view?.findViewById<TextView>(R.id.crossword_hint_number)?.text = currentQuestion?.number.toString()
		}
	}

	// Moves to the question after or before currentQuestion in the current direction, and wraps
	// into the other direction's first or last question, flipping isHorizontal. If currentQuestion
	// is not in the current list, nothing happens. With prev the last cell of the target is
	// cleared. Otherwise, unless isWon is set, the cursor goes to the first empty cell, and a full
	// word is skipped by recursing from it.
	private fun moveToNextQuestion(next: Boolean, prev: Boolean, isWon: Boolean)
	{
		if (view != null && crossword != null && crossword!!.horizontal != null && crossword!!.vertical != null)
		{
			var questionToShow: Question? = null

			val first: List<Question> = if (isHorizontal) crossword!!.horizontal!! else crossword!!.vertical!!
			val second: List<Question>? = if (isHorizontal) crossword!!.vertical else crossword!!.horizontal

			val firstIndex = first.indexOf(currentQuestion)

			if (firstIndex >= 0)
			{
				if (next)
				{
					if (firstIndex < first.size - 1)
					{
						questionToShow = first[firstIndex + 1]
					}
					else
					{
						isHorizontal = !isHorizontal

						questionToShow = second!![0]
					}
				}
				else
				{
					if (firstIndex > 0)
					{
						questionToShow = first[firstIndex - 1]
					}
					else
					{
						isHorizontal = !isHorizontal

						questionToShow = second!![second.size - 1]
					}
				}
			}

			if (questionToShow != null)
			{
				var px = questionToShow.x
				var py = questionToShow.y

				if (prev)
				{
					// Going backwards lands on the last letter of the previous word, and an
					// editable letter there is erased.
					if (isHorizontal) px += questionToShow.word.length - 1 else py += questionToShow.word.length - 1

					if (isLetterEditable(px, py))
					{
						viewsTable!![px][py]!!.findViewById<TextView>(R.id.crossword_letter).text = ""

						lettersTable!![px][py].apply()
						{
							wasChecked = false
							currentCharacter = '\u0000'
						}
					}
				}

				// With isWon or prev the cursor goes straight to the chosen cell without looking
				// for empty cells.
				if (isWon || prev)
				{
					requestFocus(px, py)
				}
				else
				{
					var foundEmpty = false
					val max = questionToShow.word.length

					if (isHorizontal)
					{
						for (x in 0 until max)
						{
							val focus = viewsTable!![px + x][py]
							if (focus!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
							{
								px += x
								foundEmpty = true
								break
							}
						}
					}
					else
					{
						for (y in 0 until max)
						{
							val focus = viewsTable!![px][py + y]
							if (focus!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
							{
								py += y
								foundEmpty = true
								break
							}
						}
					}

					if (foundEmpty)
					{
						requestFocus(px, py)
					}
					else
					{
						// A full target word becomes the new currentQuestion, so the recursive
						// call continues from it in the same direction.
						currentQuestion = questionToShow

						moveToNextQuestion(next, prev, isWon)
					}
				}
			}
		}
	}

	// When the grid is complete, the end handling runs and the cursor stays where it is; otherwise
	// it advances one letter.
	private fun checkIfAllIsDoneAndMoveToNextLetter(isWon: Boolean)
	{
		if (view != null)
		{
			if (!checkIfAllIsDone())
			{
				moveToNextLetter(true, isWon)
			}
		}
	}

	// Returns true once every playable cell has a letter, whether right or wrong, so callers do
	// not move the cursor then. A correct grid raises the stored solved count and then shows the
	// rating popup, leaves the screen if help was used, or shows the result popup. A wrong grid
	// only shows a dialog.
	private fun checkIfAllIsDone(): Boolean
	{
		if (isFullyFilled())
		{
			if (isFullyFilledCorrectly())
			{
				val preferences = getLifecycleActivity()?.getSharedPreferences("fr.fenbelix.crosswords.prefs_save", Context.MODE_PRIVATE)

				if (preferences != null)
				{
					val totalWon = preferences.getInt("fr.fenbelix.crosswords.prefs_save.total_solved", 0) + 1
					preferences.edit().putInt("fr.fenbelix.crosswords.prefs_save.total_solved", totalWon).apply()

					// The rating popup is limited to families 3 and 4, and only when RateMeUtils
					// allows it after a game.
					if ((familyId == 3 || familyId == 4) && RateMeUtils.canShowAfterGame(getLifecycleActivity()))
					{
						view?.findViewById<View>(R.id.crosswords_pop_up_rate_me_background)?.visibility = View.VISIBLE
					}
					else
					{
						if (hasUserUsedHelp())
						{
							getLifecycleActivity()?.onBackPressed()
						}
						else
						{
							val titles = resources.getStringArray(R.array.crosswords_result_title)
							// The title changes with the running solved count. With 3 titles and a
							// count of 4, titles[1] is used.
							val title = titles[totalWon % titles.size]
							// The message and the buttons depend on Utils.isPremium(): premium
							// users get an OK button, others the subscribe layout.
							val message = resources.getString(if (Utils.isPremium()) R.string.crosswords_result else R.string.crosswords_result_free)

							view?.findViewById<TextView>(R.id.crosswords_pop_up_title)?.text = title
							view?.findViewById<TextView>(R.id.crosswords_pop_up_info)?.text = message
							view?.findViewById<View>(R.id.crosswords_pop_up_background)?.visibility = View.VISIBLE
							view?.findViewById<View>(R.id.crosswords_pop_up_ok)?.visibility = if (Utils.isPremium()) View.VISIBLE else View.GONE
							view?.findViewById<View>(R.id.crosswords_pop_up_subscribe_layout)?.visibility = if (Utils.isPremium()) View.GONE else View.VISIBLE

							sendStat()
						}
					}
				}
			}
			else
			{
				AlertDialog.Builder(getLifecycleActivity()!!).setMessage(R.string.crosswords_loose).setPositiveButton(R.string.ok) { _, _ -> }.show()
			}

			return true
		}

		return false
	}

	// Counts only playable cells (enabled letter views) and reads the displayed text, not
	// lettersTable. With no view it returns true without scanning.
	private fun isFullyFilled(): Boolean
	{
		var isFullyFilled = true

		if (view == null)
		{
			return isFullyFilled
		}

		search@ for (x in viewsTable!!.indices)
		{
			for (y in viewsTable!![x].indices)
			{
				if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).isEnabled)
				{
					if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
					{
						isFullyFilled = false
						break@search
					}
				}
			}
		}

		return isFullyFilled
	}

	// Compares the first character shown in each playable cell with its originalCharacter. The
	// first empty or different cell ends the scan with false.
	private fun isFullyFilledCorrectly(): Boolean
	{
		var isFullyFilledCorrectly = true

		search@ for (x in viewsTable!!.indices)
		{
			for (y in viewsTable!![x].indices)
			{
				if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).isEnabled)
				{
					if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
					{
						isFullyFilledCorrectly = false
						break@search
					}

					if (viewsTable!![x][y]!!.findViewById<TextView>(R.id.crossword_letter).text[0] != lettersTable!![x][y].originalCharacter)
					{
						isFullyFilledCorrectly = false
						break@search
					}
				}
			}
		}

		return isFullyFilledCorrectly
	}

	// True when any cell has a helpStatus above 0. The break only leaves the current column, which
	// does not change the result.
	private fun hasUserUsedHelp(): Boolean
	{
		var hasUserUsedHelp = false

		for (column in lettersTable!!)
		{
			for (letter in column)
			{
				if (letter.helpStatus > 0)
				{
					hasUserUsedHelp = true
					break
				}
			}
		}

		return hasUserUsedHelp
	}

	// Moves the cursor one step within currentQuestion. Going forward, with isWon false it skips
	// to the next empty cell of the word; with isWon true it takes the very next cell. Leaving
	// either end of the word hands over to moveToNextQuestion, and the -1 position stops the focus
	// below because that call has already moved the cursor.
	private fun moveToNextLetter(next: Boolean, isWon: Boolean)
	{
		var px = positionX
		var py = positionY

		if (next)
		{
			if (isHorizontal)
			{
				// The word's last cell is x + length - 1: a 4-letter word at x=2 ends at 5, so
				// from 5 the next question is taken.
				var shouldGoToNextQuestion = px >= currentQuestion!!.x + currentQuestion!!.word.length - 1

				if (!shouldGoToNextQuestion)
				{
					px++

					if (!isWon)
					{
						// Without an empty cell left in the word, the next question is selected
						shouldGoToNextQuestion = true

						// Example: word at x=2 of length 4, cursor at 3, cell 4 filled and cell 5
						// empty, so the cursor lands on 5. With no empty cell left, the next
						// question is chosen.
						for (x in px until currentQuestion!!.x + currentQuestion!!.word.length)
						{
							val focus = viewsTable!![x][py]
							if (focus!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
							{
								px = x
								shouldGoToNextQuestion = false
								break
							}
						}
					}
				}

				if (shouldGoToNextQuestion)
				{
					moveToNextQuestion(true, false, false)

					px = -1
					py = -1
				}
			}
			else
			{
				var shouldGoToNextQuestion = py >= currentQuestion!!.y + currentQuestion!!.word.length - 1

				if (!shouldGoToNextQuestion)
				{
					py++

					if (!isWon)
					{
						shouldGoToNextQuestion = true

						for (y in py until currentQuestion!!.y + currentQuestion!!.word.length)
						{
							val focus = viewsTable!![px][y]
							if (focus!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
							{
								py = y
								shouldGoToNextQuestion = false
								break
							}
						}
					}
				}

				if (shouldGoToNextQuestion)
				{
					moveToNextQuestion(true, false, false)

					px = -1
					py = -1
				}
			}
		}
		else
		{
			if (isHorizontal)
			{
				if (px > currentQuestion!!.x)
				{
					px--
				}
				else
				{
					// At the first letter, going back moves to the last letter of the previous
					// question and erases it there.
					moveToNextQuestion(false, true, false)

					px = -1
					py = -1
				}
			}
			else
			{
				if (py > currentQuestion!!.y)
				{
					py--
				}
				else
				{
					moveToNextQuestion(false, true, false)

					px = -1
					py = -1
				}
			}
		}

		if (px != -1 && py != -1)
		{
			// A backward step inside the word erases the letter it lands on, like a backspace.
			if (!next && isLetterEditable(px, py))
			{
				viewsTable!![px][py]!!.findViewById<TextView>(R.id.crossword_letter).text = ""

				lettersTable!![px][py].apply()
				{
					wasChecked = false
					currentCharacter = '\u0000'
				}
			}

			requestFocus(px, py)
		}
	}

	// When the grid is full, the arrows go straight to the first cell of the next or previous word
	// instead of looking for an empty one.
	private fun checkIfAllIsFilledAndMoveToNextQuestion(next: Boolean, prev: Boolean)
	{
		moveToNextQuestion(next, prev, isFullyFilled())
	}

	override fun onClick(v: View?)
	{
		when (v?.id)
		{
			R.id.crossword_arrow_left ->
			{
				// The left arrow is not a prev move, so it looks for an empty cell in the previous
				// word and does not erase anything.
				checkIfAllIsFilledAndMoveToNextQuestion(false, false)
			}
			R.id.crossword_arrow_right ->
			{
				checkIfAllIsFilledAndMoveToNextQuestion(true, false)
			}
			R.id.crosswords_check ->
			{
				if (getLifecycleActivity() != null)
				{
					Stats.logActionEvent(context, "ClickCheckButton", null)

					AlertDialog.Builder(getLifecycleActivity()!!).apply()
					{
						setTitle(R.string.crosswords_check)
						// The item index follows the order of R.array.crosswords_check: 0 is the
						// focused letter, 1 the selected word, 2 the whole grid.
						setItems(R.array.crosswords_check) { _, which ->

							var option: String? = null

							when (which)
							{
								0 ->
								{
									option = "letter"

									checkLetter(positionX, positionY)
								}
								1 ->
								{
									option = "word"

									if (currentQuestion != null)
									{
										if (isHorizontal)
										{
											for (x in currentQuestion!!.x until currentQuestion!!.x + currentQuestion!!.word.length)
											{
												checkLetter(x, currentQuestion!!.y)
											}
										}
										else
										{
											for (y in currentQuestion!!.y until currentQuestion!!.y + currentQuestion!!.word.length)
											{
												checkLetter(currentQuestion!!.x, y)
											}
										}
									}
								}
								2 ->
								{
									option = "grid"

									for (x in lettersTable!!.indices)
									{
										for (y in lettersTable!![x].indices)
										{
											checkLetter(x, y)
										}
									}
								}
							}

							val bundle = Bundle()
							bundle.putString("option", option)

							Stats.logActionEvent(context, "Check", bundle)

							// A check can complete the grid, so the end handling runs after every
							// check.
							checkIfAllIsDone()

							if (isListView)
							{
								makeTabSelection()
							}

						}.show().setOnDismissListener()
						{
							// Closing the dialog restores immersive mode when the host is a
							// CrosswordActivity.
							if (getLifecycleActivity() != null && getLifecycleActivity() is CrosswordActivity)
							{
								(getLifecycleActivity() as CrosswordActivity).enableImmersiveMode()
							}
						}
					}
				}
			}
			R.id.crosswords_help ->
			{
				if (getLifecycleActivity() != null)
				{
					Stats.logActionEvent(context, "ClickHelpButton", null)

					AlertDialog.Builder(getLifecycleActivity()!!).apply()
					{
						setTitle(R.string.crosswords_help)
						// Same indexes as the check dialog, but each affected cell is marked or
						// revealed by helpLetter.
						setItems(R.array.crosswords_help) { _, which ->

							var option: String? = null

							when (which)
							{
								0 ->
								{
									option = "letter"

									helpLetter(positionX, positionY)
								}
								1 ->
								{
									option = "word"

									if (currentQuestion != null)
									{
										if (isHorizontal)
										{
											for (x in currentQuestion!!.x until currentQuestion!!.x + currentQuestion!!.word.length)
											{
												helpLetter(x, currentQuestion!!.y)
											}
										}
										else
										{
											for (y in currentQuestion!!.y until currentQuestion!!.y + currentQuestion!!.word.length)
											{
												helpLetter(currentQuestion!!.x, y)
											}
										}
									}
								}
								2 ->
								{
									option = "grid"

									for (x in lettersTable!!.indices)
									{
										for (y in lettersTable!![x].indices)
										{
											helpLetter(x, y)
										}
									}
								}
							}

							val bundle = Bundle()
							bundle.putString("option", option)

							Stats.logActionEvent(context, "Help", bundle)

							// Revealing letters can complete the grid, so the end handling runs
							// after each help.
							checkIfAllIsDone()

							if (isListView)
							{
								makeTabSelection()
							}

						}.show().setOnDismissListener()
						{
							if (getLifecycleActivity() != null && getLifecycleActivity() is CrosswordActivity)
							{
								(getLifecycleActivity() as CrosswordActivity).enableImmersiveMode()
							}
						}
					}

				}
			}
			R.id.crosswords_list ->
			{
				Stats.logActionEvent(context, "ClickSwitchButton", null)

				// The toggle's selected state is the source of isListView and of the stat sent
				// below.
				v!!.isSelected = !v.isSelected

				isListView = v.isSelected

				if (isListView)
				{
					view?.findViewById<FrameLayout>(R.id.crossword_questions_list)!!.visibility = View.VISIBLE

					if (adapter == null)
					{
						adapter = QuestionsAdapter()
						view?.findViewById<RecyclerView>(R.id.crosswords_questions_recycler)!!.adapter = adapter
					}

					makeTabSelection()
				}
				else
				{
					view?.findViewById<FrameLayout>(R.id.crossword_questions_list)!!.visibility = View.GONE
				}

				sendStat()
			}
			R.id.crossword_hint_layout_clickable ->
			{
				// Tapping the hint bar flips the direction and selects the same cell again;
				// makeSelection falls back if no word runs that way.
				isHorizontal = !isHorizontal

				makeSelection(viewsTable!![positionX][positionY]!!, positionY, positionX)
			}
			R.id.games_back ->
			{
				getLifecycleActivity()?.onBackPressed()
			}
			R.id.crosswords_pop_up_background, R.id.crosswords_pop_up_rate_me_background ->
			{
				getLifecycleActivity()?.onBackPressed()
			}
			R.id.rate_me_negative, R.id.crosswords_pop_up_ok, R.id.crosswords_pop_up_return ->
			{
				getLifecycleActivity()?.onBackPressed()
			}
			R.id.crosswords_pop_up_subscribe ->
			{
				// The back press comes first, then the subscription screen opens with the
				// "restricted" source and the grid's stat type.
				getLifecycleActivity()?.onBackPressed()

				ActivityHelper.openPremiumSubscribeActivity(getLifecycleActivity(), "restricted", downloadableTypeEnum?.statName ?: "laclos_grid")
			}
			R.id.rate_me_positive ->
			{
				getLifecycleActivity()?.onBackPressed()

				RateMeUtils.openGooglePlay(getLifecycleActivity())
			}
			// A tab only acts when it switches direction, and then selects the start of that
			// direction's first question.
			R.id.crosswords_questions_horizontal ->
			{
				if (!isHorizontal)
				{
					isHorizontal = true

					positionX = crossword!!.horizontal!![0].x
					positionY = crossword!!.horizontal!![0].y

					makeSelection(viewsTable!![positionX][positionY]!!, positionY, positionX)
				}
			}
			R.id.crosswords_questions_vertical ->
			{
				if (isHorizontal)
				{
					isHorizontal = false

					positionX = crossword!!.vertical!![0].x
					positionY = crossword!!.vertical!![0].y

					makeSelection(viewsTable!![positionX][positionY]!!, positionY, positionX)
				}
			}
		}
	}

	// Marks the tab for the current direction, rebinds the list (its content follows isHorizontal)
	// and scrolls to currentQuestion when it is in that list.
	private fun makeTabSelection()
	{
		val selectedTab = if (isHorizontal) HORIZONTAL_TAB else VERTICAL_TAB

		// TEXT_IDS and LAYOUT_IDS are parallel arrays indexed by HORIZONTAL_TAB and VERTICAL_TAB.
		for (i in TEXT_IDS.indices)
		{
			view?.findViewById<View>(TEXT_IDS[i])?.isSelected = i == selectedTab
			view?.findViewById<View>(LAYOUT_IDS[i])?.isSelected = i == selectedTab
		}

		adapter?.notifyDataSetChanged()

		if (crossword != null)
		{
			val questions = if (isHorizontal) crossword!!.horizontal else crossword!!.vertical

			val index = questions!!.indexOfFirst { it == currentQuestion }

			if (index >= 0)
			{
				view?.findViewById<RecyclerView>(R.id.crosswords_questions_recycler)!!.smoothScrollToPosition(index)
			}
		}
	}

	// Only editable cells with an entry are checked. A right letter becomes a normal entry, no
	// longer pencil, with an ok mark. A wrong one gets a nok mark and, through wasChecked, stays
	// editable.
	private fun checkLetter(positionX: Int, positionY: Int)
	{
		if (isLetterEditable(positionX, positionY))
		{
			if (lettersTable!![positionX][positionY].currentCharacter != '\u0000')
			{
				lettersTable!![positionX][positionY].wasChecked = true

				if (lettersTable!![positionX][positionY].originalCharacter == lettersTable!![positionX][positionY].currentCharacter)
				{
					lettersTable!![positionX][positionY].isEditMode = false

					viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).setTextColor(Utils.getColor(resources, R.color.new_hp_header))
					viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.crosswords_checked_ok)
				}
				else
				{
					viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.crosswords_checked_nok)
				}
			}
		}
	}

	// A right entry gets helpStatus 1 and an ok mark. Any other cell, empty ones included, gets
	// the solution revealed and helpStatus 2. Either way the letter is no longer pencil, and after
	// help the cell cannot be edited, because it now matches its solution.
	private fun helpLetter(positionX: Int, positionY: Int)
	{
		if (isLetterEditable(positionX, positionY))
		{
			if (lettersTable!![positionX][positionY].originalCharacter == lettersTable!![positionX][positionY].currentCharacter)
			{
				lettersTable!![positionX][positionY].helpStatus = 1

				viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.crosswords_checked_ok)
			}
			else
			{
				lettersTable!![positionX][positionY].helpStatus = 2
				lettersTable!![positionX][positionY].currentCharacter = lettersTable!![positionX][positionY].originalCharacter

				viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).text = lettersTable!![positionX][positionY].originalCharacter.toString()
				viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.crosswords_help)
			}

			lettersTable!![positionX][positionY].isEditMode = false

			viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).setTextColor(Utils.getColor(resources, R.color.new_hp_header))
		}
	}

	// Editable means playable and not helped, or checked and still wrong. && binds tighter than
	// ||, so blocked cells are never editable, since they are never checked.
	private fun isLetterEditable(positionX: Int, positionY: Int): Boolean
	{
		return (viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).isEnabled && lettersTable!![positionX][positionY].helpStatus == 0) || lettersTable!![positionX][positionY].wasChecked && lettersTable!![positionX][positionY].originalCharacter != lettersTable!![positionX][positionY].currentCharacter
	}

	// isWon records whether the cell already had a letter. In that case moveToNextLetter steps to
	// the very next cell, so retyping a word overwrites it letter by letter instead of jumping to
	// empty cells. Each new entry clears the check mark and the wasChecked flag.
	override fun keyPressed(character: Char, isEditMode: Boolean)
	{
		if (isCrosswordLoaded && isLetterEditable(positionX, positionY))
		{
			val isWon = viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).text.isNotEmpty()

			viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).text = character.toString()
			lettersTable!![positionX][positionY].currentCharacter = character
			lettersTable!![positionX][positionY].isEditMode = isEditMode
			viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).setTextColor(Utils.getColor(resources, if (isEditMode) R.color.crosswords_pencil else R.color.new_hp_header))
			lettersTable!![positionX][positionY].wasChecked = false
			viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.transparent_image)

			checkIfAllIsDoneAndMoveToNextLetter(isWon)

			if (isListView)
			{
				makeTabSelection()
			}
		}
	}

	// Finds the clue at the tapped clue cell and selects its word in the direction that clue
	// gives.
	internal fun onHintPressed(x: Int, y: Int)
	{
		for (hint in hints)
		{
			if (hint.x == x && hint.y == y)
			{
				if (hint.type == HintDisplayType.SIMPLE)
				{
					isHorizontal = !hint.isVertical

					requestFocus(hint.wordX, hint.wordY)

					break
				}
				else
				{
					// The clue of the question already selected is skipped
					if (hint.number == currentQuestion?.number)
					{
						// Two clues can share one split cell, so skipping the one already selected
						// makes repeated taps alternate between the two words.
						continue
					}

					isHorizontal = !hint.isVertical

					requestFocus(hint.wordX, hint.wordY)

					break
				}
			}
		}
	}

	// On an empty cell it steps back, and the step erases the letter it lands on. On a filled cell
	// it erases that letter in place when editable, and the cursor stays.
	override fun backPressed()
	{
		if (isCrosswordLoaded)
		{
			if (viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).text.isEmpty())
			{
				moveToNextLetter(false, false)
			}
			else
			{
				if (isLetterEditable(positionX, positionY))
				{
					viewsTable!![positionX][positionY]!!.findViewById<TextView>(R.id.crossword_letter).text = ""
					lettersTable!![positionX][positionY].wasChecked = false
					lettersTable!![positionX][positionY].currentCharacter = '\u0000'
					viewsTable!![positionX][positionY]!!.findViewById<ImageView>(R.id.crosswords_gfx).setImageResource(R.drawable.transparent_image)
				}
			}

			if (isListView)
			{
				makeTabSelection()
			}
		}
	}

	// Uses the same keys as newInstance, so restoreState reads arguments and saved state alike.
	override fun saveState(outState: Bundle?)
	{
		outState?.putInt("family_id", familyId)
		outState?.putInt("crossword_id", crosswordId)
		outState?.putInt("downloadable_type", downloadableType)
	}

	override fun restoreState(savedInstanceState: Bundle?)
	{
		// The fallbacks only apply when the bundle itself is null; Bundle.getInt yields 0 for a
		// missing key.
		familyId = savedInstanceState?.getInt("family_id") ?: 0
		crosswordId = savedInstanceState?.getInt("crossword_id") ?: 0
		downloadableType = savedInstanceState?.getInt("downloadable_type") ?: -1
	}

	override fun populateArguments(savedInstanceState: Bundle?)
	{
		restoreState(savedInstanceState)
	}

	// Lists the questions of the current direction. getItemCount and onBindViewHolder both read
	// isHorizontal, so a direction change needs notifyDataSetChanged, which makeTabSelection
	// calls.
	inner class QuestionsAdapter : RecyclerView.Adapter<QuestionsAdapter.ViewHolder>()
	{
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
		{
			val viewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_single_question_item, parent, false))

			with(viewHolder)
			{
				// Sized like the grid's selection overlay so that it frames one mini cell.
				itemView.findViewById<View>(R.id.crossword_question_selection_view)?.layoutParams?.width = cellWidth + resources.getDimensionPixelSize(R.dimen.crosswords_half_line_width) * 2
				itemView.findViewById<View>(R.id.crossword_question_selection_view)?.layoutParams?.height = cellWidth + resources.getDimensionPixelSize(R.dimen.crosswords_half_line_width) * 2
			}

			return viewHolder
		}

		/**
		 * Rebuilds the row's mini cells on each bind. removeAllViews keeps recycled holders from
		 * collecting old cells. Letters are painted from lettersTable, and tapping a mini cell
		 * selects the matching grid cell.
		 */
		override fun onBindViewHolder(holder: ViewHolder, position: Int)
		{
			val question = (if (isHorizontal) crossword!!.horizontal!! else crossword!!.vertical!!)[position]

			with(holder)
			{
				itemView.findViewById<TextView>(R.id.crossword_question_number).text = question.number.toString() + "."
				itemView.findViewById<TextView>(R.id.crossword_question_question).text = question.formattedHint
			}

			val inflater = LayoutInflater.from(getLifecycleActivity())
			val mainLines = holder.itemView.findViewById<ViewGroup>(R.id.crossword_question_letters)

			mainLines.removeAllViews()

			if (currentQuestion == question)
			{
				holder.itemView.findViewById<View>(R.id.crossword_question_selection_view).visibility = View.VISIBLE
			}
			else
			{
				holder.itemView.findViewById<View>(R.id.crossword_question_selection_view).visibility = View.GONE
			}

			for (i in 0..question.word.length - 1)
			{
				val singleView = inflater.inflate(R.layout.view_crossword_single_letter, null)
				singleView.layoutParams = LinearLayout.LayoutParams(cellWidth, cellWidth)
				// Mini cells use text half the cell size, for example 20 px in a 40 px cell.
				singleView.findViewById<TextView>(R.id.crossword_letter).setTextSize(TypedValue.COMPLEX_UNIT_PX, (cellWidth / 2).toFloat())

				val x = if (isHorizontal) question.x + i else question.x
				val y = if (isHorizontal) question.y else question.y + i

				fillLetter(x, y, singleView)

				if (question == currentQuestion)
				{
					singleView.setBackgroundColor(Utils.getColor(resources, R.color.crosswords_word_selection_background))

					// The frame moves to the focused letter's index: the third letter with 40 px
					// cells gives a left margin of 80.
					if (positionX == x && positionY == y)
					{
						(holder.itemView.findViewById<View>(R.id.crossword_question_selection_view).layoutParams as ViewGroup.MarginLayoutParams).leftMargin = cellWidth * i
					}
				}

				singleView.setOnClickListener { makeSelection(viewsTable!![x][y]!!, y, x) }

				mainLines.addView(singleView)
			}
		}

		override fun getItemCount(): Int
		{
			if (crossword == null)
			{
				return 0
			}

			val questions = if (isHorizontal) crossword!!.horizontal else crossword!!.vertical

			return questions?.size ?: 0
		}

		inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
	}

	companion object
	{

		// Tag put on the focused cell view; a tap on a cell with this tag flips the direction.
		const val SELECTED_TAG = "Selected"

		// Marks a separator inside a word in the JSON. It takes no cell and is removed from the
		// words once parsed.
		const val SPACE_CHARACTER = '-'

		// Stores the ids under the keys that restoreState reads. Pass -1 as downloadableType for a
		// bundled grid.
		fun newInstance(familyId: Int, crosswordId: Int, downloadableType: Int) = SingleCrosswordFragment().apply()
		{
			arguments = Bundle().apply()
			{
				this.putInt("family_id", familyId)
				this.putInt("crossword_id", crosswordId)
				this.putInt("downloadable_type", downloadableType)
			}
		}

		val TEXT_IDS = intArrayOf(R.id.crosswords_questions_horizontal, R.id.crosswords_questions_vertical)
		val LAYOUT_IDS = intArrayOf(R.id.crosswords_questions_horizontal_layout, R.id.crosswords_questions_vertical_layout)

		const val HORIZONTAL_TAB = 0
		const val VERTICAL_TAB = 1
	}
}
