/*
 * Drives the content provider only through the ContentResolver. One test inserts, queries, updates
 * and deletes on the events and history URIs and shows that an item URI limits a change to its own
 * row. Another checks that insert, update and delete each notify an open cursor, and a third that
 * an unknown path has no type. The last writes a version-one database file, then opens it through
 * EventsDatabaseHelper and checks the upgraded schema and the rows it kept. resetDatabase runs
 * before each test, so ids and counts start fresh.
 */
package app.periodically.database

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import app.periodically.resetDatabase
import app.periodically.writeVersionOneDatabase

@RunWith(RobolectricTestRunner::class)
class MyContentProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver

    @Before
    fun setUp() = resetDatabase()

    /**
     * A complete events row with fixed settings; only the name changes from call to call.
     */
    private fun event(name: String) = ContentValues().apply {
        put("events_name", name)
        put("events_color_index", 2)
        put("events_last_date", "")
        put("events_prediction_date", "")
        put("events_prediction_reminder_days", -1)
        put("events_prediction_reminder_time", "0000")
        put("events_lateness_reminder_days", -1)
        put("events_lateness_reminder_time", "0000")
        put("events_interval_reminder_days", 0)
        put("events_interval_reminder_time", "0000")
        put("events_archived", 0)
    }

    /**
     * Reads events_name from every row in _id order, so rows come back in insert order; use closes
     * the cursor.
     */
    private fun names(uri: Uri): List<String> =
        resolver.query(uri, arrayOf("events_name"), null, null, "_id")!!.use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }

    @Test
    fun eventsAndHistoryGoThroughTheProvider() {
        val events = Uri.parse("content://app.periodically.provider/events")
        // insert returns the new row's item URI, whose last path segment is its id.
        val first = resolver.insert(events, event("Haircut"))!!
        val second = resolver.insert(events, event("Dentist"))!!
        assertEquals(listOf("Haircut", "Dentist"), names(events))

        val history = Uri.parse("content://app.periodically.provider/history")
        resolver.insert(history, ContentValues().apply {
            put("history_event_id", first.lastPathSegment!!.toLong())
            put("history_date", "20261201")
        })
        resolver.query(history, arrayOf("history_date"), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("20261201", it.getString(0))
        }

        // An item URI touches its own row only, even with a selection that matches every row.
        val renamed = ContentValues().apply { put("events_name", "Barber") }
        // The selection "1 or 1" alone would match both events; the count of 1 shows the item URI
        // still limits the update to its own row.
        assertEquals(1, resolver.update(first, renamed, "1 or 1", null))
        assertEquals(listOf("Barber"), names(first))
        assertEquals(listOf("Barber", "Dentist"), names(events))
        assertEquals(1, resolver.delete(second, null, null))
        assertEquals(listOf("Barber"), names(events))
        // A delete on the collection URI with no selection removes every history row, and exactly
        // one exists.
        assertEquals(1, resolver.delete(history, null, null))
    }

    @Test
    fun insertUpdateAndDeleteTellAnOpenCursorToReload() {
        val events = MyContentProvider.eventsUri
        var changes = 0
        resolver.query(events, arrayOf("events_name"), null, null, null)!!.use { cursor ->
            cursor.registerContentObserver(object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) { changes++ }
            })
            val row = resolver.insert(events, event("Haircut"))!!
            resolver.update(row, ContentValues().apply { put("events_name", "Barber") }, null, null)
            resolver.delete(row, null, null)
        }
        // One notification each for the insert, the update and the delete, all sent while the
        // cursor was open.
        assertEquals(3, changes)
    }

    @Test
    fun unknownUriHasNoType() {
        assertThrows(IllegalArgumentException::class.java) {
            resolver.getType(Uri.parse("content://app.periodically.provider/unknown"))
        }
    }

    @Test
    fun olderDatabaseIsMigratedToVersionSix() {
        val file = context.getDatabasePath("periodically.db")
        // The old-schema file must be in place before EventsDatabaseHelper opens it, so that
        // opening it runs the upgrade.
        writeVersionOneDatabase(file)
        val db = EventsDatabaseHelper.getInstance(context).readableDatabase
        assertEquals(6, db.version)
        db.rawQuery("select * from events", null).use {
            // Column order after the upgrade; the positional checks on the row below depend on it.
            assertEquals(
                listOf("_id", "events_name", "events_color_index", "events_last_date", "events_prediction_date",
                    "events_prediction_reminder_days", "events_prediction_reminder_time", "events_lateness_reminder_days",
                    "events_lateness_reminder_time", "events_interval_reminder_days", "events_interval_reminder_time",
                    "events_archived"),
                it.columnNames.toList()
            )
            it.moveToFirst()
            // Every column is read with getString, so numbers compare as text, such as "7" and
            // "-1".
            assertEquals(listOf("7", "Haircut", "3", "20261201", "20261231", "-1", "0000", "-1", "0000", "0", "0000", "0"),
                List(it.columnCount) { i -> it.getString(i) })
        }
        db.rawQuery("select _id, history_event_id, history_date, history_note from history", null).use {
            it.moveToFirst()
            // The history row keeps its own id and its link to event 7, and history_note reads
            // null.
            assertEquals(listOf("11", "7", "20261201", null), List(4) { i -> it.getString(i) })
        }
        // The correlations table exists after the upgrade and starts empty.
        db.rawQuery("select count(*) from correlations", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }
}
