package fr.fenbelix.crosswords

import android.content.ContentProvider
import android.content.pm.PackageManager

/**
 * The app as Robolectric hosts it. Android installs the manifest's content providers (WorkManager's
 * start-up among them) before Application.onCreate; Robolectric doesn't, so this does it first.
 */
class HostCrosswords : Crosswords() {
    override fun onCreate() {
        for (info in packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty())
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, info)
        super.onCreate()
    }
}
