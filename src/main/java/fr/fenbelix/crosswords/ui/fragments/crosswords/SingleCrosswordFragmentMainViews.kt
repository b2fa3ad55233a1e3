/*
 * Extends SingleCrosswordFragment to install the built grid views once loading is done and then
 * zoom the grid to a preset level. addMainViews attaches the views and swaps the spinner for the
 * zoom layout. It then restores focus and the hint at the stored position, sets isCrosswordLoaded,
 * and posts zoomToFit to run 100 ms later.
 */
package fr.fenbelix.crosswords.ui.fragments.crosswords

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.otaliastudios.zoom.ZoomLayout

import fr.fenbelix.crosswords.R
import fr.fenbelix.crosswords.data.model.crossword.DownloadableCrossword

internal fun SingleCrosswordFragment.addMainViews(
        hintEdges: FrameLayout,
        vertical: LinearLayout,
        dottedLayout: FrameLayout) {

    view?.findViewById<ViewGroup>(R.id.hint_edges_layout)?.addView(hintEdges)
    view?.findViewById<ViewGroup>(R.id.crossword_main_layout)?.addView(vertical)
    view?.findViewById<ViewGroup>(R.id.crossword_main_layout)?.addView(dottedLayout)

    view?.findViewById<View>(R.id.crossword_zoom_layout)?.visibility = View.VISIBLE
    view?.findViewById<View>(R.id.crossword_spinner)?.visibility = View.GONE

    setClickListeners()
    requestFocus(positionX, positionY)
    onHintPressed(positionX, positionY)

    isCrosswordLoaded = true

    // Handler() uses the calling thread's looper, so zoomToFit runs on that thread after the
    // delay.
    Handler().postDelayed({
        zoomToFit()

    }, 100)
}

private fun SingleCrosswordFragment.zoomToFit() {
    val width = crossword?.meta?.width ?: 0
    val height = crossword?.meta?.height ?: 0
    // Missing meta counts as a 0x0 grid and takes the first branch, while a width over 15 uses the
    // tall levels whatever the height; for example, a 20x10 normal grid gives 4.0.
    val zoom = if (width <= 15) {
        if (height <= 15) {
            if (downloadableTypeEnum == DownloadableCrossword.FLECHES) {
                //SMALL ARROWS
                2.0f
            } else {
                //SMALL NORMAL
                1.0f
            }
        } else {
            if (downloadableTypeEnum == DownloadableCrossword.FLECHES) {
                //SMALL TALL ARROWS
                5.0f
            } else {
                //SMALL TALL NORMAL
                4.0f
            }
        }
    } else {
        if (downloadableTypeEnum == DownloadableCrossword.FLECHES) {
            //TALL ARROWS
            5.0f
        } else {
            //TALL NORMAL
            4.0f
        }
    }

    // Moves to the chosen zoom level at pan 0,0 with animation.
    view?.findViewById<ZoomLayout>(R.id.crossword_zoom_layout)?.moveTo(zoom, 0f, 0f, true)
}
