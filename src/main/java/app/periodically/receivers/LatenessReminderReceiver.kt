/*
 * Handles the lateness reminder broadcast by calling the shared onReceive function with itself,
 * the context, the lateness action string and 0; the received intent is not passed on.
 */
package app.periodically.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.periodically.broadcast.onReceive

public class LatenessReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        onReceive(
            this@LatenessReminderReceiver,
            context,
            "app.periodically.ACTION_LATENESS_NOTIFICATION",
            0
        )
    }
}
