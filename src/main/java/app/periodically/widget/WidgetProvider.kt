/*
 * Drives the event list widgets: it builds each widget's view around a list fed by
 * WidgetRemoteViewsService and routes row taps back to itself as broadcasts. Row taps arrive
 * through the template intent from setItemClickTemplate and carry ITEM_CLICK or ICON_CLICK flags.
 * The first opens the event dashboard in MainActivity, and the second asks for the event's cycle
 * to be renewed. The midnight alarm runs only while at least one widget exists, starting in
 * onEnabled and stopping in onDisabled.
 */
package app.periodically.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import app.periodically.R
import app.periodically.main.MainActivity
import app.periodically.broadcast.onReceive

class WidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmReceiver.scheduleAlarm(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmReceiver.cancelAlarm(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call runs for every intent so the standard widget broadcasts still reach
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent)
        if (intent.action == "app.periodically.ACTION_WIDGET_ITEM_CLICK") {
            if (intent.getBooleanExtra("ITEM_CLICK", false)) {
                openEventDashboard(context, intent)
            }
            // The two flags are checked independently, so an intent with both set does both
            // actions.
            if (intent.getBooleanExtra("ICON_CLICK", false)) {
                handleIconClick(context, intent)
            }
        }
    }

    private fun openEventDashboard(context: Context, intent: Intent) {
        val activityIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK replaces any existing task so the activity starts fresh with the
            // dashboard extras; NEW_TASK is required when starting from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("OPEN_EVENT_DASHBOARD", true)
            // Missing extras fall back to 0 for the id and colour index and to null for the name.
            putExtra("EVENT_ID", intent.getIntExtra("EVENT_ID", 0))
            putExtra("EVENT_NAME", intent.getStringExtra("EVENT_NAME"))
            putExtra("EVENT_COLOR_INDEX", intent.getIntExtra("EVENT_COLOR_INDEX", 0))
        }
        try {
            context.startActivity(activityIntent)
        } catch (e: Exception) {
        }
    }

    private fun handleIconClick(context: Context, intent: Intent) {
        val eventId = intent.getIntExtra("EVENT_ID", 0)
        // An id of 0 is taken as no event, so no renewal is requested.
        if (eventId == 0) return
        // Passes this receiver, the context, the renew action and the id to the imported broadcast
        // helper.
        onReceive(
            this,
            context,
            "app.periodically.ACTION_RENEW_EVENT_CYCLE",
            eventId
        )
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Returns early when no widgets of this provider remain installed, even if appWidgetIds is
        // not empty.
        val installedWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, WidgetProvider::class.java.name)) ?: return
        if (installedWidgetIds.isEmpty()) return
        for (appWidgetId in appWidgetIds) {
            val remoteViews = RemoteViews(context.packageName, R.layout.widget_container)
            bindRemoteAdapter(context, remoteViews, appWidgetId)
            setItemClickTemplate(context, remoteViews)
            bindEmptyView(remoteViews)
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
        // Half a second later, the lists of the same widgets are marked changed so their factories
        // load data again on the new adapters set above.
        Handler(Looper.getMainLooper()).postDelayed({ notifyDataChanged(appWidgetManager, appWidgetIds) }, 500)
    }

    private fun bindRemoteAdapter(context: Context, remoteViews: RemoteViews, appWidgetId: Int) {
        val serviceIntent = Intent(context, WidgetRemoteViewsService::class.java)
        // Read by WidgetRemoteViewsService.onBind, which refuses a binding without it.
        serviceIntent.putExtra("periodically_appwidget_id", appWidgetId)
        // Unique data keeps the service intents of different widgets apart
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.widget_list_view, serviceIntent)
    }

    private fun setItemClickTemplate(context: Context, remoteViews: RemoteViews) {
        val clickIntent = Intent(context, WidgetProvider::class.java).apply {
            action = "app.periodically.ACTION_WIDGET_ITEM_CLICK"
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            clickIntent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        remoteViews.setPendingIntentTemplate(R.id.widget_list_view, pendingIntent)
    }

    private fun bindEmptyView(remoteViews: RemoteViews) {
        // Shown by the launcher in place of the list while the adapter has no items.
        remoteViews.setEmptyView(R.id.widget_list_view, R.id.widget_empty_view)
    }

    companion object {
        /**
         * Used by the midnight alarm: asks every installed widget to reload its list data without
         * rebuilding its views, and does nothing when none are installed.
         */
        fun refreshWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, WidgetProvider::class.java.name)) ?: return
            if (appWidgetIds.isEmpty()) return
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list_view)
        }

        private fun notifyDataChanged(appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list_view)
        }
    }
}
