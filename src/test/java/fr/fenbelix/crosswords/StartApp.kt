package fr.fenbelix.crosswords

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.account.AccountServer
import stubs.server.appconsent.AppConsentServer
import stubs.server.assets.AssetsServer
import stubs.server.push.PushServer
import java.io.File

/**
 * The README's start: starts the stand-in servers, then the app from its manifest's launcher
 * activity, follows the activities it starts, prints the visible text of the screen it reaches and
 * writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        // Both properties are set before the app starts, so the consent collector and the assets
        // client are built with these servers' addresses.
        System.setProperty("appconsent.server.collector", AppConsentServer().url)
        System.setProperty("crosswords.server.assets", AssetsServer().url)
        // Only read so that the push and account servers are up before the app's start reaches
        // them.
        PushServer.running
        AccountServer.running
        val activity = AppRun.start()
        val root = activity.window.decorView
        println("screen: ${activity.javaClass.simpleName}")
        printText(root)
        // createBitmap throws on a zero width or height, which a decor view that was never laid
        // out has; at least 1 keeps the PNG step from failing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printText(view: View) {
        // A hidden subtree is skipped as a whole: isShown is false when the view or any of its
        // ancestors isn't visible.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
