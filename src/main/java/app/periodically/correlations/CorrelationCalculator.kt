/*
 * Rebuilds the stored correlations between event pairs from their history rows. recalculate
 * deletes all existing correlations, loads a base date for each non-archived event, then checks
 * every ordered pair of them. Both events need at least two history entries since the later of
 * their two base dates, and the most common forward day gap from A to the next B must cover at
 * least 80% of A's entries. A row is stored only when the backward check from B to the preceding A
 * finds the same gap under the same threshold; the run time is then saved to preferences.
 */
package app.periodically.correlations

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils

import androidx.preference.PreferenceManager

import app.periodically.database.EventsDatabaseHelper
import app.periodically.database.MyContentProvider

import app.periodically.util.DateFormats

import java.time.LocalDateTime

class CorrelationCalculator(private val context: Context) {
    private val database: EventsDatabaseHelper = EventsDatabaseHelper.getInstance(context)
    private val resolver = context.contentResolver
    private val values = ContentValues()
    /**
     * Filled by loadBaseDates before any pair is checked; holds event id to base date, or null
     * when the event has no history, and such events are skipped by checkPair.
     */
    private lateinit var baseDates: HashMap<Int, String?>

    private fun checkPair(eventA: Int, eventB: Int) {
        val baseA = baseDates[eventA]
        if (baseA == null) {
            return
        }

        val baseB = baseDates[eventB]
        if (baseB == null) {
            return
        }

        // the start date of the search is whichever has the latest start date - eventA or eventB
        val startDate = if (baseA > baseB) {
            baseA
        } else {
            baseB
        }
        // Only A's count is checked here; B's count is checked in verifyBackward.
        val historyCount = countHistorySince(eventA, startDate)

        // Do not calculate correlation if fewer than 2 events since the start date
        if (historyCount < 2) {
            return
        }
        searchForward(eventA, eventB, historyCount, startDate)
    }

    private fun clearCorrelations() {
        resolver.delete(MyContentProvider.correlationsUri, null, null)
    }

    private fun countHistorySince(eventId: Int, startDate: String?): Int {
        if (startDate == null) {
            return 0
        }
        val db = database.readableDatabase
        val query = "select count(*) from history where history_event_id = $eventId" +
                " and history_date >= " + DatabaseUtils.sqlEscapeString(startDate)
        val cursor = db.rawQuery(query, null)
        if (cursor.count == 0) {
            cursor.close()
            return 0
        }
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    private fun searchForward(eventA: Int, eventB: Int, countA: Int, startDate: String) {
        // For each distinct A date since the start, the left join takes the earliest B date on or
        // after it; when no B follows, min gives null, so that A row still appears with a null
        // date_b.
        val getDates = "select t1.history_date as date_a, min(t2.history_date) as date_b" +
                " from history t1 left join history t2 on t2.history_date >= t1.history_date" +
                " and t2.history_event_id = $eventB" +
                " where t1.history_event_id = $eventA" +
                " and t1.history_date >= " + DatabaseUtils.sqlEscapeString(startDate) +
                " group by t1.history_date"

        // Calculate date differences
        val getDiff = "select case when date_b is null then -1 else" +
                " julianday(substr(date_b,1,4)||'-'||substr(date_b,5,2)||'-'||substr(date_b,7,2)) -" +
                " julianday(substr(date_a,1,4)||'-'||substr(date_a,5,2)||'-'||substr(date_a,7,2)) end" +
                " as diff, count(*) as amount from (" +
                getDates + ") group by diff order by amount desc limit 1"

        val db = database.readableDatabase
        val cursor = db.rawQuery(getDiff, null)
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        val diff = cursor.getInt(0)
        val amount = cursor.getInt(1)
        cursor.close()
        if (!meetsThreshold(diff, amount, countA)) {
            return
        }
        verifyBackward(eventA, eventB, startDate, diff)
    }

    private fun verifyBackward(eventA: Int, eventB: Int, startDate: String, diff: Int) {
        val countB = countHistorySince(eventB, startDate)
        if (countB < 2) return
        // Mirror of the forward query: for each B date, the latest A date on or before it, so the
        // gap is measured back from B.
        val getDates = "select t1.history_date as date_b, max(t2.history_date) as date_a" +
                " from history t1 left join history t2 on t2.history_date <= t1.history_date" +
                " and t2.history_event_id = $eventA" +
                " where t1.history_event_id = $eventB" +
                " and t1.history_date >= " + DatabaseUtils.sqlEscapeString(startDate) +
                " group by t1.history_date"
        val getDiff = "select case when date_a is null then -1 else" +
                " julianday(substr(date_b,1,4)||'-'||substr(date_b,5,2)||'-'||substr(date_b,7,2)) -" +
                " julianday(substr(date_a,1,4)||'-'||substr(date_a,5,2)||'-'||substr(date_a,7,2)) end" +
                " as diff, count(*) as amount from (" +
                getDates + ") group by diff order by amount desc limit 1"
        val db = database.readableDatabase
        val cursor = db.rawQuery(getDiff, null)
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        val newDiff = cursor.getInt(0)
        val amount = cursor.getInt(1)
        cursor.close()
        // Both directions must agree, e.g. a forward gap of 3 but a backward gap of 5 stores
        // nothing, which rejects pairs where many B occur without a preceding A.
        if (meetsThreshold(newDiff, amount, countB)
            && newDiff == diff) { // compare to the forward analysis
            storeCorrelation(eventA, eventB, diff)
        }
    }

    /**
     * Clearing comes first, so a run that stops early in loadBaseDates leaves no correlations, and
     * the timestamp is saved either way.
     */
    fun recalculate() {
        clearCorrelations()
        loadBaseDates()
        saveLastCalculation()
    }

    private fun saveLastCalculation() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
            "PREF_CORRELATION_LAST", LocalDateTime.now().format(DateFormats.compactDateTime)).apply()
    }

    /**
     * -1 marks A rows with no partner, so a dominant "no match" group never passes. Example:
     * amount 8 of count 10 gives 80.0 and passes; 7 of 10 gives 70.0 and fails.
     */
    private fun meetsThreshold(diff: Int, amount: Int, countA: Int): Boolean {
        if (diff == -1) {
            return false
        }
        val percentage = amount * 100.0f / countA
        // The most common day difference must cover at least 80% of the occurrences
        return percentage >= 80.0f
    }

    private fun storeCorrelation(eventA: Int, eventB: Int, diff: Int) {
        // One ContentValues is reused for every insert, so it is cleared first.
        values.clear()
        values.put("correlations_event_a", eventA)
        values.put("correlations_event_b", eventB)
        values.put("correlations_days", diff)
        resolver.insert(MyContentProvider.correlationsUri, values)
    }

    private fun loadBaseDates() {
        val columns = arrayOf("_id")
        val query: Cursor = resolver.query(
            MyContentProvider.eventsUri,
            columns,
            "events_archived = 0",
            null,
            null
        )?: return
        val numberOfEvents = query.count
        // With fewer than two events no pair exists and baseDates stays uninitialized; nothing
        // reads it on this path.
        if (numberOfEvents < 2) {
            query.close()
            return
        }

        baseDates = HashMap(numberOfEvents)
        // 1st run to get base dates of all events
        for (i in 0 until numberOfEvents) {
            // The cursor starts before the first row, so moveToNext visits positions 0 to n-1 in
            // order.
            query.moveToNext()
            val eventId = query.getInt(0)
            baseDates[eventId] = findBaseDate(eventId)
        }

        // 2nd run to compare event pairs
        for (i in 0 until numberOfEvents) {
            // The position is set explicitly because comparePairs moves the same cursor; the id is
            // read before that happens.
            query.moveToPosition(i)
            val eventId = query.getInt(0)
            comparePairs(eventId, query, numberOfEvents)
        }

        query.close()
    }

    /**
     * Every ordered pair is checked, so A,B and B,A are analysed separately and may each store a
     * row.
     */
    private fun comparePairs(eventA: Int, query: Cursor, numberOfEvents: Int) {
        for (j in 0 until numberOfEvents) {
            query.moveToPosition(j)
            val eventB = query.getInt(0)
            if (eventB == eventA) continue
            checkPair(eventA, eventB)
        }
    }

    // The base date is the oldest of the last 100 history entries of the event

    private fun findBaseDate(eventId: Int): String? {
        val columns = arrayOf("history_date")
        val selection = "history_event_id = $eventId"
        // The limit clause rides on the sort argument, so at most the 100 newest dates come back
        // and moveToLast lands on the oldest of them.
        val query: Cursor = resolver.query(
            MyContentProvider.historyUri,
            columns,
            selection,
            null,
            "history_date desc limit 100"
        )?: return null
        if (query.count == 0) {
            query.close()
            return null
        }
        query.moveToLast()
        val baseDate = query.getString(0)
        query.close()
        return baseDate
    }

    companion object
}
