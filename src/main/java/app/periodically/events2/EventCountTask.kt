/*
 * Counts correlation rows on a background thread through the content resolver and reports the
 * number to a callback on the main thread. doInBackground stores the count in a field, and
 * onPostExecute reads it afterward.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

class EventCountTask : AsyncTask<Unit?, Unit, Unit?> {
    private val appContext: Context
    private val callback: WeakReference<CountCallback>
    private val resolver: ContentResolver
    /**
     * Remains 0 when the resolver returns null or no rows, so the callback then receives 0.
     */
    private var count = 0

    constructor(context: Context, callback: CountCallback) {
        appContext = context.getApplicationContext()
        this.callback = WeakReference<CountCallback>(callback)
        this.resolver = appContext.getContentResolver()
    }

    private fun queryCorrelationCount() {
        // An aggregate projection, so the result is a single row with a single column.
        val projection = arrayOf("count(*)")
        val cursor = resolver.query(
            MyContentProvider.getCorrelationsUri(),
            projection, null, null, null
        ) ?: return

        if (cursor.count == 0) {
            cursor.close()
            return
        }

        cursor.moveToFirst()
        count = cursor.getInt(0)
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit?): Unit? {
        queryCorrelationCount()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // Nothing is reported when the callback has already been collected.
        val cb = callback.get() ?: return
        cb.onCountReady(count)
    }

    interface CountCallback {
        fun onCountReady(count: Int)
    }

}
