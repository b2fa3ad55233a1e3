package fr.fenbelix.crosswords

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

/**
 * The app as Robolectric hosts it. Android installs the manifest's content providers (WorkManager's
 * start-up among them) before Application.onCreate; Robolectric doesn't, so this does it first.
 */
class HostCrosswords : Crosswords() {
    override fun onCreate() {
        for (info in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty())
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        // The start-up providers run once a JVM: a later test's app gets its own WorkManager, as a new process would.
        if (WorkManagerImpl.getInstance()?.applicationContext != this)
            WorkManagerImpl.setDelegate(Configuration.Builder().build().let { WorkManagerImpl(this, it, WorkManagerTaskExecutor(it.taskExecutor)) })
        super.onCreate()
    }
}
