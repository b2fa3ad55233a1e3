package fr.fenbelix.crosswords

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl

/**
 * The app as Robolectric hosts it. Android installs the manifest's content providers (WorkManager's
 * start-up among them) before Application.onCreate; Robolectric doesn't, so this does it first.
 */
class HostCrosswords : Crosswords() {
    override fun onCreate() {
        // Each test is a new process: the start-up and WorkManager singletons of the test before, bound to its app, go.
        for ((owner, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            // Clears the statics through reflection by their field names, so WorkManager binds to
            // this test's app instead of the last one.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // A null provider list, when the manifest declares none, becomes empty. Attaching each
        // provider also runs its onCreate.
        for (info in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty())
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        super.onCreate()
    }
}
