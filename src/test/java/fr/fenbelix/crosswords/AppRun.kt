package fr.fenbelix.crosswords

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
        val activity = follow(launcher.setClassName(app, app.packageManager.queryIntentActivities(launcher, 0)[0].activityInfo.name))!!
        val work = WorkManager.getInstance(app)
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
            idle(5)
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        return activity
    }

    /** Lets the main looper run for [seconds], delayed posts included. */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
