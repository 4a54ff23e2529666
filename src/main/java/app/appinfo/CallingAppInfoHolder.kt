package app.appinfo

/**
 * Wraps the CallingAppInfo given at construction; the reference is never reassigned.
 */
class CallingAppInfoHolder(private val callingAppInfo: CallingAppInfo) {
    companion object

}
