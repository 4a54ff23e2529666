/*
 * Attaches suppressed exceptions with Throwable.addSuppressed when the runtime SDK level is at
 * least 19, or when that level could not be read, and otherwise defers to the base handler. The
 * level is read once by reflection in a holder object that initializes on first use.
 */
package app.periodically.compat

import app.periodically.platform.BaseExceptionHandler

abstract class ThrowableSuppressor : BaseExceptionHandler() {

    /**
     * An unknown level (null) counts as new enough, so addSuppressed is tried.
     */
    private fun isSdkAtLeast(version: Int): Boolean =
        SdkVersionHolder.sdkVersion?.let { it >= version } ?: true

    override fun addSuppressedException(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressedException(cause, exception)
        }
    }

    // SDK level read by reflection once; null when it is unavailable or not positive.
    private object SdkVersionHolder {
        val sdkVersion: Int? = try {
            val field = Class.forName("android.os.Build\$VERSION").getField("SDK_INT")
            field.get(null) as? Int
        } catch (ignored: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
