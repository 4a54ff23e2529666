/*
 * A test with no assertions: it launches the app, prints the texts found in the window, and draws
 * the window into a PNG, which the native graphics mode renders in real pixels.
 */
package app.periodically

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import app.periodically.main.Screens
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host: `mvn -B -q test -Dtest=Launcher` creates the
 * application and MainActivity as a device's launcher would, prints the texts the screen shows and
 * saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = Screens.launch()
        println(Screens.texts(activity.window.decorView).joinToString("\n", "The screen shows:\n"))
        // drawToBitmap throws IllegalStateException if the view has not been laid out yet.
        val bitmap = activity.window.decorView.drawToBitmap()
        // The path is relative to the working directory, and outputStream does not create a
        // missing target folder.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
