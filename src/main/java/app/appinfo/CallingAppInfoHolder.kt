/*
 * Wraps a CallingAppInfo in a private property; nothing reads it, and the companion object is
 * empty.
 */
package app.appinfo

import androidx.credentials.provider.CallingAppInfo

class CallingAppInfoHolder(private val callingAppInfo: CallingAppInfo) {
    companion object

}
