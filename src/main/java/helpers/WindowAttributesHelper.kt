/*
 * Writes one window attribute that exists only from API 28 on, so callers must check the SDK level
 * first.
 */
package helpers

import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi

object WindowAttributesHelper {
    /** Sets how the window lays out around a display cutout (API 28 and later). */
    @RequiresApi(Build.VERSION_CODES.P)
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
