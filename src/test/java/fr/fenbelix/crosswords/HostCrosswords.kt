package fr.fenbelix.crosswords

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import fr.fenbelix.crosswords.data.AssetDatabaseHelper
import fr.fenbelix.crosswords.data.CountDatabaseHelper
import fr.fenbelix.crosswords.data.DecodeurDatabaseHelper
import fr.fenbelix.crosswords.data.FreshDatabaseHelper
import fr.fenbelix.crosswords.data.SevenDatabaseHelper
import fr.fenbelix.crosswords.data.workers.DatabaseInitializationWorker
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric hosts it. Android installs the manifest's content providers (WorkManager's
 * start-up among them) before Application.onCreate; Robolectric doesn't, so this does it first.
 */
class HostCrosswords : Crosswords() {
    override fun onCreate() {
        forgetProcess()
        for (info in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty())
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        super.onCreate()
    }

    /** The end of a test stands for the end of the process: the copy of the databases ends, other work stops. */
    override fun onTerminate() {
        val work = WorkManager.getInstance(this)
        for (i in 0 until 600) {
            if (work.getWorkInfosByTag(DatabaseInitializationWorker::class.java.name).get().all { it.state.isFinished }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        work.cancelAllWork().result.get()
        forgetProcess()
        super.onTerminate()
    }

    /**
     * Robolectric runs every test's app in one process: the start-up record, WorkManager and open
     * databases of an app before go, as a new process starts without them.
     */
    private fun forgetProcess() {
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        for (helper in listOf(SevenDatabaseHelper, FreshDatabaseHelper, CountDatabaseHelper, DecodeurDatabaseHelper))
            AssetDatabaseHelper::class.java.getDeclaredField("database").apply { isAccessible = true }.set(helper, null)
    }
}
