package app.periodically.reminder

import android.content.Context
import android.os.AsyncTask
import t8.w_2

internal class ApplicationContextTask(context: Context) :
    AsyncTask<w_2?, Void?, w_2?>() {
    private val appContext: Context

    override fun doInBackground(vararg params: w_2?): w_2? {
        refreshAll(appContext)
        return null
    }

    init {
        // Keeps only the application context, not the caller's context, while the background work
        // runs.
        appContext = context.applicationContext
    }
}
