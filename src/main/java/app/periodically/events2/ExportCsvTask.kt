/*
 * Writes a CSV file of history rows, each with its event name, date and note, to the app's files
 * directory off the main thread and hands a content URI for it to the launching activity.
 * doInBackground runs exportCsv, which queries through queryHistory with an optional event filter
 * from buildEventFilter and streams the rows into the file. onPostExecute then passes exportUri to
 * the activity as an ExportListener, and that value is null if the export did not finish.
 */
package app.periodically.events2

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.database.EventsDatabaseHelper
import app.periodically.util.AppUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.lang.ref.WeakReference

// Exports event history data to a CSV file, optionally
// filtered to specific event IDs.

class ExportCsvTask(
    context: Context,
    private val eventIds: ArrayList<*>?
) : AsyncTask<Unit, Unit, Unit>() {

    // Listener interface for export completion
    interface ExportListener {
        fun onExportFinished(exportUri: Uri?)
    }

    private var exportUri: Uri? = null
    private val activityRef: WeakReference<FragmentActivity>
    private val appContext: Context

    init {
        // Localized copy of the
        // application context
        appContext = AppUtils.createLocalizedContext(
            context.applicationContext
        )

        // The constructor's context must be a FragmentActivity, or this cast throws; only a weak
        // reference is kept, so the activity can be collected while the task runs.
        activityRef = WeakReference(
            context as FragmentActivity
        )
    }

    // Builds the CSV export file and
    // generates its content URI.

    private fun exportCsv() {

        val cursor = queryHistory()

        try {

            AppUtils.clearFiles(appContext)

            val file = File(
                appContext.filesDir,
                "Periodically.csv"
            )

            // The header row holds localized column names, each quoted, and every line ends with
            // println.
            val fos: OutputStream = FileOutputStream(file)

            val ps = PrintStream(fos)

            // Write CSV header row
            ps.print(
                "\"" +
                        appContext.getString(
                            R.string.event_noun
                        ) +
                        "\","
            )

            ps.print(
                "\"" +
                        appContext.getString(
                            R.string.occurrence_noun
                        ) +
                        "\","
            )

            ps.print(
                "\"" +
                        appContext.getString(
                            R.string.note_noun
                        ) +
                        "\""
            )

            ps.println()

            // Write each row of history data
            val rows = cursor.count

            for (i in 0 until rows) {

                cursor.moveToNext()

                // Quotes inside a value are doubled, so a name Say "hi" is written as "Say
                // ""hi""".
                val eventName =
                    cursor.getString(0)
                        .replace("\"", "\"\"")

                val historyDate =
                    cursor.getString(1)

                var historyNote =
                    cursor.getString(2)

                if (historyNote != null) {
                    historyNote =
                        historyNote
                            .replace("\"", "\"\"")
                }

                ps.print("\"$eventName\",")
                ps.print("\"$historyDate\",")

                // A null note leaves the third field empty after the trailing comma, while an
                // empty note is written as "".
                if (historyNote != null) {
                    ps.print("\"$historyNote\"")
                }

                ps.println()
            }

            // exportUri is set only after both streams are closed; if any step in the try block
            // throws, it stays null.
            ps.close()
            fos.close()

            // Content URI through the FileProvider
            exportUri = FileProvider.getUriForFile(
                appContext,
                "app.periodically.fileprovider",
                file
            )

        } catch (e: Exception) {
        }

        cursor.close()
    }

    // Builds and executes the history query.

    private fun queryHistory(): Cursor {

        // The left join keeps every history row even without a matching event, and rows sort by
        // event name, then by date text.
        val query =
            "select e.events_name, " +
                    "h.history_date, " +
                    "h.history_note from history h " +
                    "left join events e on e._id = h.history_event_id" +
                    buildEventFilter() +
                    " order by 1,2"

        return EventsDatabaseHelper
            .getInstance(appContext)
            .readableDatabase
            .rawQuery(query, null)
    }

    // Builds the "where history_event_id in (...)"
    // clause when filtering by events.

    private fun buildEventFilter(): String {

        // A null or empty list adds no filter, so all history is exported.
        if (eventIds == null ||
            eventIds.isEmpty()
        ) {
            return ""
        }

        val sb = StringBuilder()

        sb.append(" where ")
            .append("history_event_id")
            .append(" in (")

        for (eventId in eventIds) {
            // Each id is cast to Number, so an element of any other type throws here; ids 3 and 7
            // produce " where history_event_id in (3,7)" once the trailing comma is removed.
            sb.append((eventId as Number).toInt())
            sb.append(",")
        }

        // Remove trailing comma
        sb.setLength(sb.length - 1)

        sb.append(")")

        return sb.toString()
    }

    protected override fun doInBackground(
        vararg args: Unit
    ): Unit? {

        exportCsv()

        return null
    }

    protected override fun onPostExecute(
        result: Unit?
    ) {

        // If the activity is gone, the result is dropped; otherwise it must implement
        // ExportListener, or the cast below throws.
        val activity =
            activityRef.get() ?: return

        // Notify activity export is complete
        (activity as ExportListener)
            .onExportFinished(exportUri)
    }
}
