/*
 * Starts MainActivity under Robolectric with native graphics, prints the first screen's full
 * semantics tree and saves a PNG of the window. The bitmap is sized to the decor view. PixelCopy
 * hands its result back through a handler on the main looper, so that looper is idled before the
 * file is written.
 */
package com.example

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test suite: starts MainActivity under Robolectric,
 * prints what its first screen shows and writes it to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // Int.MAX_VALUE as the depth prints the whole tree, not just its top levels.
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/screenshots/start.png")
        // mkdirs creates target/screenshots when it is missing; the path is relative to the
        // working directory.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
