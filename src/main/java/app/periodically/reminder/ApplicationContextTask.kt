/*
 * Runs refreshAll on an AsyncTask background thread, holding only the application context taken
 * from the passed context.
 */
package app.periodically.reminder

import android.content.Context
import android.os.AsyncTask

internal class ApplicationContextTask(context: Context) :
    AsyncTask<Unit?, Void?, Unit?>() {
    private val appContext: Context

    override fun doInBackground(vararg params: Unit?): Unit? {
        refreshAll(appContext)
        return null
    }

    init {
        appContext = context.applicationContext
    }
}
