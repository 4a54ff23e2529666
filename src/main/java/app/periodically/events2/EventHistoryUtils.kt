/*
 * Computes an ORDER BY clause for the event list and records one occurrence per event per day,
 * deriving the event's next predicted date from its recent history. recordOccurrence and
 * recordForMode lead to insertTodayOccurrence, which writes a history row through the content
 * provider, recomputes the prediction from the stored dates and updates the event row, then
 * notifies observers and refreshes widgets and reminders. buildSortOrder combines the private
 * append helpers into one clause per sort mode, and monthsSinceFirst and yearsSinceFirst both read
 * the earliest history date through queryFirstDate.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import app.periodically.widget.WidgetProvider
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

object EventHistoryUtils {

    /**
     * Unlike recordForMode, this always inserts on the calling thread and does not check any
     * counter mode.
     */
    fun recordOccurrence(context: Context,
        eventId: Int
    ) {

        insertTodayOccurrence(
            context,
            eventId
        )
    }

    // Builds ORDER BY
    // using color array order.

    private fun appendColorOrder(
        context: Context,
        sb: StringBuilder
    ) {

        val colors =
            context.resources.getIntArray(
                R.array.sorted_colors
            )

        sb.append("CASE ")
            .append(
                "events_color_index"
            )

        // For an array of three values c0, c1 and c2, this emits CASE events_color_index WHEN c0
        // THEN 0 WHEN c1 THEN 1 WHEN c2 THEN 2 ELSE 0 END, so events follow the array's order
        // rather than the raw stored value.
        for (i in colors.indices) {

            sb.append(" WHEN ")
                .append(colors[i])
                .append(" THEN ")
                .append(i)
        }

        // An index that matches no array entry ranks 0, the same as the first color.
        sb.append(" ELSE 0 END")
    }

    // Orders by last date,
    // with empty values last.

    private fun appendLastDateOrder(
        sb: StringBuilder
    ) {

        // Empty dates map to 1 and all others to 0, so undated events sort after dated ones; ties
        // then sort by the stored date text in ascending order.
        sb.append(
            "CASE WHEN " +
                    "events_last_date" +
                    " = '' THEN " +
                    "1 ELSE 0 END, "
        ).append("events_last_date")
    }

    // Orders by name.

    private fun appendNameOrder(
        sb: StringBuilder
    ) {

        // COLLATE LOCALIZED is the Android SQLite collation that compares by the device locale
        // rather than by byte order.
        sb.append("events_name")
            .append(" COLLATE LOCALIZED")
    }

    // Orders by prediction
    // proximity ratio using SQL expression.

    private fun appendPredictionOrder(
        sb: StringBuilder
    ) {

        val today =
            LocalDate.now()

        // Today's date is written into the SQL as a literal, so the order reflects the day the
        // clause was built; the ratio below reads columns named prediction_date_iso and
        // last_date_iso, which the query using this clause must supply.
        val todayIso =
            today.format(
                DateFormats.instance.isoDate
            )

        // Events with no last date, no prediction, or a prediction equal to the last date get the
        // smallest 32-bit int, which puts them last under DESC. Otherwise the key is (today -
        // predicted) / (predicted - last) in days. Example: a last date 10 days ago and a
        // prediction 5 days ago give 5 / 5 = 1.0, while a last date 5 days ago and a prediction in
        // 5 days give -5 / 10 = -0.5, so the overdue event sorts first; ties fall back to the
        // name.
        sb.append("CASE WHEN ")
            .append(
                "events_last_date"
            )
            .append(
                "='' THEN -2147483648 " +
                        "WHEN " +
                        "events_prediction_date"
            )
            .append(
                "='' THEN -2147483648 " +
                        "WHEN " +
                        "events_last_date"
            )
            .append("=")
            .append(
                "events_prediction_date"
            )
            .append(
                " THEN -2147483648 " +
                        "ELSE (JULIANDAY" +
                        "('"
            )
            .append(todayIso)
            .append(
                "') - JULIANDAY(" +
                        "prediction_date_iso"
            )
            .append(
                ")) / (JULIANDAY(" +
                        "prediction_date_iso"
            )
            .append(
                ") - JULIANDAY(" +
                        "last_date_iso"
            )
            .append(
                ")) END DESC, " +
                        "events_name"
            )
            .append(
                " COLLATE LOCALIZED"
            )
    }

    // Builds the ORDER BY clause.
    // Returns null if no valid mode exists.

    fun buildSortOrder(
        context: Context,
        sortMethod: Int
    ): String? {

        val sb = StringBuilder()

        // Modes 1, 4 and 5 put the color rank first and use the second key only within the same
        // color.
        when (sortMethod) {

            0 -> appendNameOrder(sb)

            1 -> {
                appendColorOrder(context, sb)
                sb.append(",")
                appendNameOrder(sb)
            }

            2 -> appendPredictionOrder(sb)

            3 -> appendLastDateOrder(sb)

            4 -> {
                appendColorOrder(context, sb)
                sb.append(",")
                appendLastDateOrder(sb)
            }

            5 -> {
                appendColorOrder(context, sb)
                sb.append(",")
                appendPredictionOrder(sb)
            }
        }

        // Any mode outside 0 to 5 leaves the builder empty, so null is returned and the caller
        // gets no clause.
        return if (sb.isEmpty()) null
        else sb.toString()
    }

    // Predicts next occurrence date
    // using weighted interval logic.

    fun predictNextDate(
        context: Context,
        eventId: Int
    ): String {

        val resolver = context.contentResolver

        // Rows come newest first, and limit 101 caps the history at 101 dates, that is at most 100
        // intervals.
        val cursor = resolver.query(
            MyContentProvider.historyUri,
            arrayOf(
                "history_date"
            ),
            "history_event_id" +
                    " = " + eventId,
            null,
            "history_date" +
                    " desc limit 101"
        ) ?: return ""

        val count = cursor.count

        // A single date has no interval to average, so zero or one row gives an empty prediction,
        // the same result as a failed query.
        if (count <= 1) {
            cursor.close()
            return ""
        }

        val distances =
            IntArray(count - 1)

        // Interval i is taken between row i and the older row i + 1, so distances[0] is the most
        // recent gap.
        for (i in distances.indices) {

            cursor.moveToPosition(i)

            val currentDate =
                LocalDate.parse(
                    cursor.getString(0),
                    DateFormats
                        .instance.compactDate
                )

            cursor.moveToNext()

            val previousDate =
                LocalDate.parse(
                    cursor.getString(0),
                    DateFormats
                        .instance.compactDate
                )

            distances[i] =
                AppUtils.daysBetweenDates(
                    previousDate,
                    currentDate
                )
        }

        // Row 0 is the newest date, and the prediction is added to it.
        cursor.moveToFirst()

        val lastDate =
            LocalDate.parse(
                cursor.getString(0),
                DateFormats
                    .instance.compactDate
            )

        cursor.close()

        // Recent intervals weigh more: weightedSum gives interval i the weight size - i, and
        // dividing by the triangular number of size makes the weights sum to 1. Example: if the
        // newest interval is 3 days and the one before is 6, the result is (3*2 + 6*1) / 3 = 4, so
        // the next date falls 4 days after the last one, rounded to the nearest whole day.
        val nextDate = lastDate
            .plusDays(
                (
                    weightedSum(distances)
                        .toFloat() /
                            triangularNumber(
                                distances.size
                            )
                ).roundToInt().toLong()
            )

        return nextDate.format(
            DateFormats
                .instance.compactDate
        )
    }

    // Returns number of months
    // since first recorded event,
    // capped at 12.

    fun monthsSinceFirst(
        resolver: ContentResolver,
        eventId: Int
    ): Int {

        // With no history, this also returns the cap of 12.
        val firstDate =
            queryFirstDate(
                resolver,
                eventId
            )
                ?: return 12

        // ChronoUnit.MONTHS counts only complete months, and the current month adds one: a first
        // date 2 months and 10 days ago gives 2 + 1 = 3, while 11 or more complete months give 12.
        return (
            ChronoUnit.MONTHS
                .between(
                    firstDate,
                    LocalDate.now()
                ).toInt() + 1
        ).coerceAtMost(12)
    }

    // Returns number of years
    // since first recorded event,
    // capped at 10.

    fun yearsSinceFirst(
        resolver: ContentResolver,
        eventId: Int
    ): Int {

        // With no history, this returns the cap of 10.
        val firstDate =
            queryFirstDate(
                resolver,
                eventId
            )
                ?: return 10

        // Counts the calendar years touched, not the time elapsed: a first date in December of
        // last year gives 2 in January.
        return (
            LocalDate.now().year -
                    firstDate.year + 1
        ).coerceAtMost(10)
    }

    // Queries earliest recorded
    // occurrence date for an event.

    private fun queryFirstDate(
        resolver: ContentResolver,
        eventId: Int
    ): LocalDate? {

        // MIN returns one row even when no history matches, holding null, so the null check below,
        // not the count check, covers the case of no history.
        val cursor = resolver.query(
            MyContentProvider.historyUri,
            arrayOf(
                "MIN(" +
                        "history_date" +
                        ")"
            ),
            "history_event_id" +
                    " = " + eventId,
            null,
            null
        ) ?: return null

        if (cursor.count == 0) {
            cursor.close()
            return null
        }

        cursor.moveToFirst()

        val dateString =
            cursor.getString(0)

        cursor.close()

        if (dateString == null)
            return null

        return LocalDate.parse(
            dateString,
            DateFormats
                .instance.compactDate
        )
    }

    // Calculates triangular number:
    // n(n+1)/2.

    private fun triangularNumber(
        number: Int
    ): Int {

        // Example: 3 gives 3 * 4 / 2 = 6, the sum of the weights 3, 2 and 1 that weightedSum uses
        // for three intervals.
        return number *
                (number + 1) / 2
    }

    // Computes weighted sum of
    // interval distances.

    private fun weightedSum(
        distances: IntArray
    ): Int {

        var sum = 0

        for (i in distances.indices) {

            // Weights run from size down to 1, so the first and newest interval counts most; for
            // [3, 6] the sum is 3*2 + 6*1 = 12.
            sum += distances[i] *
                    (distances.size - i)
        }

        return sum
    }

    // Inserts occurrence for today once,
    // then updates event stats, widgets
    // and reminders.

    private fun insertTodayOccurrence(
        context: Context,
        eventId: Int
    ) {

        val today =
            LocalDate.now()
                .format(
                    DateFormats
                        .instance.compactDate
                )

        val resolver =
            context.contentResolver

        // Looks for a history row with this event and today's date, so a second call on the same
        // day writes nothing.
        val cursor =
            resolver.query(
                MyContentProvider
                    .historyUri,
                arrayOf("_id"),
                "history_event_id" +
                        " = " + eventId +
                        " and " +
                        "history_date" +
                        " = " + today,
                null,
                null
            ) ?: return

        val exists =
            cursor.count > 0

        cursor.close()

        // An existing row ends the call before anything is written; widgets and reminders are not
        // touched either.
        if (exists) return

        val historyValues =
            ContentValues()

        historyValues.put(
            "history_event_id",
            eventId
        )

        historyValues.put(
            "history_date",
            today
        )

        historyValues.putNull(
            "history_note"
        )

        // The history row is inserted before predictNextDate runs, so today's date is the newest
        // row the prediction reads.
        resolver.insert(
            MyContentProvider
                .historyUri,
            historyValues
        )

        val eventValues =
            ContentValues()

        eventValues.put(
            "events_last_date",
            today
        )

        // An empty string here means fewer than two dates exist; it is stored as the prediction,
        // which the prediction sort places last.
        val predictedDate =
            predictNextDate(
                context,
                eventId
            )

        eventValues.put(
            "events_prediction_date",
            predictedDate
        )

        val where =
            BaseColumns._ID +
                    " = " + eventId

        resolver.update(
            MyContentProvider
                .eventsUri,
            eventValues,
            where,
            null
        )

        resolver.notifyChange(
            MyContentProvider
                .eventsUri,
            null
        )

        WidgetProvider
            .refreshWidgets(context)

        handleReminderAction(
            context,
            0
        )
    }

    // Routes action by mode:
    // immediate insert (0) or background task (1).

    fun recordForMode(
        context: Context,
        counterMode: Int,
        eventId: Int
    ) {

        // Mode 1 hands the work to EventActionTask, mode 0 inserts at once on the calling thread,
        // and any other value does nothing.
        when (counterMode) {

            1 -> {

                EventActionTask(
                    context,
                    eventId
                ).execute()
            }

            0 -> {

                insertTodayOccurrence(
                    context,
                    eventId
                )
            }
        }
    }
}
