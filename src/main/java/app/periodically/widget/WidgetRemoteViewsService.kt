/*
 * Supplies each widget's list with an EventWidgetFactory built from the binding intent, and
 * refuses any binding whose intent lacks the widget id extra by returning a null binder.
 */
package app.periodically.widget

import android.content.Intent
import android.os.IBinder
import android.widget.RemoteViewsService
import app.periodically.widget2.EventWidgetFactory

class WidgetRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return EventWidgetFactory(this, intent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return if (intent.getIntExtra("periodically_appwidget_id", -1) == -1) {
            null
        } else {
            super.onBind(intent)
        }
    }
}
