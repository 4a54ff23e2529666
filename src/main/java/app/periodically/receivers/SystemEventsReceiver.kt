/*
 * Forwards every broadcast to the shared handler without filtering; which actions arrive depends
 * on how the receiver is registered.
 */
package app.periodically.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.periodically.broadcast.onReceive

/**
 * Hands the system's boot, app update, exact-alarm permission, clock, time zone and locale
 * broadcasts to the shared handler with their own action.
 */
class SystemEventsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The four arguments pick the imported onReceive rather than this override, so the call
        // does not recurse.
        onReceive(this, context, intent.action, 0)
    }
}
