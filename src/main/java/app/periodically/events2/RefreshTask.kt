/*
 * Runs CorrelationCalculator.recalculate on a background thread using the application context,
 * then notifies the callback on the UI thread.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import app.periodically.correlations.CorrelationCalculator
import java.lang.ref.WeakReference

class RefreshTask(context: Context, callback: RefreshCallback) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<RefreshCallback> =
        WeakReference<RefreshCallback>(callback)

    interface RefreshCallback {
        fun onRefreshDone()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        CorrelationCalculator(this.appContext).recalculate()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // The callback is held weakly; if it has been collected, completion is not reported.
        val callback: RefreshCallback? = callbackRef.get()
        if (callback == null) {
            return
        }
        callback.onRefreshDone()
    }
}
