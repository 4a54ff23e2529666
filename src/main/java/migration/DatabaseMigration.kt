/*
 * Reads every table's old columns first, then renames the existing tables aside and lets the
 * helper create fresh ones. Each old table's rows are then copied across, and the old table is
 * dropped.
 */
package migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import app.periodically.database.EventsDatabaseHelper

/**
 * Brings a database of any older version to the version-6 schema. Every table is rebuilt by the
 * helper's own onCreate, so events keep the v6 column order that readers rely on; rows and ids are
 * copied over, and a column that the old table lacks gets the value the app writes for a new event.
 */
class DatabaseMigration(private val context: Context) {
    fun migrate(db: SQLiteDatabase, oldVersion: Int) {
        val oldColumns = TABLES.associateWith { columns(db, it) }
        // A renamed table keeps its indexes under their old names, so those indexes are dropped
        // first to free the names for the new tables.
        db.execSQL("drop index if exists history_idx_01")
        db.execSQL("drop index if exists history_idx_02")
        for (table in TABLES) {
            if (oldColumns.getValue(table).isNotEmpty()) {
                db.execSQL("alter table $table rename to ${table}_old")
            }
        }
        EventsDatabaseHelper.getInstance(context).onCreate(db)
        for (table in TABLES) {
            val old = oldColumns.getValue(table)
            if (old.isEmpty()) {
                continue
            }
            // Kept in the new table's column order. A new column with neither an old counterpart
            // nor a default is left out, and gets whatever its own definition gives it.
            val copied = columns(db, table).filter { it in old || it in DEFAULTS }
            val sources = copied.map { if (it in old) it else "?" }
            // These values follow the same order as the "?" marks in sources, so each one binds to
            // its column. For example, an old events table without events_archived gives each
            // copied row 0 there, if the new table has that column.
            val values = copied.filter { it !in old }.map { DEFAULTS.getValue(it) }
            db.execSQL(
                "insert into $table (${copied.joinToString()}) select ${sources.joinToString()} from ${table}_old",
                values.toTypedArray()
            )
            db.execSQL("drop table ${table}_old")
        }
    }

    private fun columns(db: SQLiteDatabase, table: String): List<String> {
        return db.rawQuery("pragma table_info($table)", null).use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(1) }
        }
    }

    companion object {
        private val TABLES = listOf("events", "history", "correlations")

        // The values InsertEventTask and EventEditFragment write for a new event.
        private val DEFAULTS = mapOf<String, Any>(
            "events_color_index" to 0,
            "events_last_date" to "",
            "events_prediction_date" to "",
            "events_prediction_reminder_days" to -1,
            "events_prediction_reminder_time" to "0000",
            "events_lateness_reminder_days" to -1,
            "events_lateness_reminder_time" to "0000",
            "events_interval_reminder_days" to 0,
            "events_interval_reminder_time" to "0000",
            "events_archived" to 0
        )
    }
}
