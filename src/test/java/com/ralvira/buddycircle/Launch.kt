package com.ralvira.buddycircle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the real MainActivity under Robolectric, which stands in for the device, as
 * Android's launcher (or a link) would; prints the URL the WebView loaded and the overlay on top,
 * and writes the window to target/screen.png. Not part of the test run; run by name:
 *   mvn -q test -Dtest=Launch [-Dlink=buddycircle://open/chat/42] [-Dopen_url=/chat/42]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("open_url")?.let { intent.putExtra(MainActivity.EXTRA_OPEN_URL, it) }
        val activity = launch(intent).get()
        println("Loaded URL: ${activity.web.lastLoadedUrl}")
        val overlay = when {
            activity.splashOverlay.visibility == View.VISIBLE -> "splash"
            activity.offlineOverlay.visibility == View.VISIBLE -> "offline"
            else -> "none (the web page)"
        }
        println("Overlay: $overlay")
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        val png = File("target/screen.png")
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }
}
