package fr.fenbelix.crosswords

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import fr.fenbelix.crosswords.data.waitFor
import fr.fenbelix.crosswords.data.workers.DatabaseInitializationWorker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the app as a user would: from the manifest's launcher activity, following what it starts. */
object AppRun {
    /**
     * Starts the launcher activity and follows the activities it starts; returns the last one once the
     * databases that the first activity warms up in the background are ready, as a user who waits sees it.
     */
    fun start(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes the first activity the manifest lists for the launcher intent. Naming it makes the
        // intent explicit, because follow reads its component and fails without one.
        val activity = follow(launcher.setClassName(app, app.packageManager.queryIntentActivities(launcher, 0)[0].activityInfo.name))!!
        val work = WorkManager.getInstance(app)
        // Waits for every job tagged with the start-up worker's class name to finish. With no such
        // job, all() over the empty list is true and this returns at once.
        waitFor { work.getWorkInfosByTag(DatabaseInitializationWorker::class.java.name).get().all { it.state.isFinished } }
        return activity
    }

    /** Builds the activity of each started intent in turn, from [intent] on (or the next started one); returns the last. */
    fun follow(intent: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity): Activity? {
        var next = intent
        var activity: Activity? = null
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            // Five seconds lets delayed posts fire, such as the splash's hand-over, which comes
            // between three and four seconds after it opens.
            idle(5)
            // Each read takes the intent off the queue, so the loop ends once an activity starts
            // nothing new.
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        return activity
    }

    /** Lets the main looper run for [seconds], delayed posts included. */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps the middle of [view] through its window once it is laid out, as a finger does, and lets the click run. */
    fun tap(view: View) {
        // Runs pending layout first; before it, width and height are zero and the tap would land
        // on the view's corner.
        idle()
        val (x, y) = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Coordinates are window-relative because the event goes to the root view. A view at
            // (100, 200) sized 80 by 40 is touched at (140, 220).
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + view.width / 2f, y + view.height / 2f, 0))
        idle()
    }

    /** Whether [view] shows whole, not cut by the screen or its parents. */
    fun onScreen(view: View) = Rect().let { view.getGlobalVisibleRect(it) && it.width() == view.width && it.height() == view.height }

    /** The colour that a picture of the window shows at the top left of [view] (native graphics only). */
    fun colour(view: View): Int {
        val root = view.rootView
        val (x, y) = IntArray(2).also { view.getLocationInWindow(it) }
        // Reads one pixel inside the corner, away from any border. It throws if the view lies
        // outside the window's bitmap.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }.getPixel(x + 1, y + 1)
    }

    /** The text view under [root] that reads [text]. */
    fun withText(root: View, text: String): View =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text.toString() == text }
}
