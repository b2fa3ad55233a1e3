package fr.fenbelix.crosswords.data

import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import fr.fenbelix.crosswords.AppRun
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Firebase Analytics as the tests see it: the events and user properties that the app hands it.
 * Under the host, without Play services, the library itself collects nothing.
 */
@Implements(FirebaseAnalytics::class, isInAndroidSdk = false)
class ShadowFirebaseAnalytics {
    /**
     * Kept in call order, so event() finds the last one of a name.
     */
    @Implementation fun logEvent(name: String, params: Bundle?) { events += name to params }
    @Implementation fun setUserProperty(name: String, value: String?) { properties[name] = value }

    companion object {
        /**
         * Concurrent collections: workers log from background threads while the test thread reads.
         */
        val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()
        val properties: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())
        /**
         * Null when no event of that name was logged, and also when it was logged without params.
         */
        fun event(name: String) = events.lastOrNull { it.first == name }?.second
    }
}

/** Runs the main looper until [condition] holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    // 600 rounds of a 50 ms sleep: about 30 seconds, plus the looper's time, before failing.
    repeat(600) {
        if (condition()) return
        AppRun.idle()
        Thread.sleep(50)
    }
    fail("timed out")
}

/** The states of the [count] runs of this worker class, once they all have run. */
fun finishedWork(worker: Class<*>, count: Int = 1): List<WorkInfo.State> {
    val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    fun work() = workManager.getWorkInfosByTag(worker.name).get()
    // Exactly count runs: with fewer, the finished runs from before the latest scheduling would
    // already pass.
    waitFor { work().let { runs -> runs.size == count && runs.all { it.state.isFinished } } }
    return work().map { it.state }
}
