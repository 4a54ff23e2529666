/*
 * Checks off the main thread whether an event name is unused, then reports the answer to the
 * activity that started it. The name is escaped and compared with SQLite's LOCALIZED collation, so
 * matching follows the device locale's rules rather than byte equality.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

class EventNameCheckTask(context: Context, private val eventName: String) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val activityRef: WeakReference<FragmentActivity>
    private val resolver: ContentResolver
    private var nameAvailable = false

    /**
     * query events table for event name (localized collation)
     */
    private fun checkNameTaken() {
        val where = "events_name" + " = " + DatabaseUtils.sqlEscapeString(eventName) + " COLLATE LOCALIZED"
        val cursor = resolver.query(MyContentProvider.eventsUri, null, where, null, null)
                ?: return
        // The name is available only when no row matches; if the query returns null the flag stays
        // false and the name is reported as taken.
        nameAvailable = cursor.count == 0
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        checkNameTaken()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val activity = activityRef.get() ?: return
        // The starting context must be a FragmentActivity that implements NameCheckListener, or
        // the constructor or this cast throws. If the activity is gone, the result is dropped.
        val listener = activity as NameCheckListener
        listener.onNameChecked(nameAvailable)
    }

    interface NameCheckListener {
        fun onNameChecked(nameAvailable: Boolean)
    }

    init {
        appContext = context.applicationContext
        activityRef = WeakReference(context as FragmentActivity)
        resolver = appContext.contentResolver
    }
}
